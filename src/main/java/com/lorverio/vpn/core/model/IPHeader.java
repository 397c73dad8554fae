/*
 * Parses the start of an IPv4 packet. It checks the version nibble, takes the header length from
 * the low nibble and copies that many bytes. From that copy it reads the total length, the
 * protocol and the source and destination addresses at their IPv4 offsets. It returns null for
 * input that is not IPv4 or for an array shorter than the declared header.
 */
package com.lorverio.vpn.core.model;

import com.lorverio.vpn.core.tlv.TlvByteUtil;

public class IPHeader {
	int ipVersion;
	long length;
	long messageLength;
	long protocolType;
	long srcIp;
	long destIp;

	public static IPHeader createIPHeader(byte[] b) {
		// The byte is widened with sign extension before the shift. 0x45 gives 4, but a first byte
		// with its top bit set gives a large value and fails the check below.
		int v = (b[0] >>> 4);
		if (v != 4) {
			return null;
		}
		// IHL counts 32-bit words, so 0x45 gives 5 * 4 = 20 header bytes.
		long ihl = (b[0] & 0xF) * 4;
		if (b.length < ihl) {
			return null;
		}
		byte[] headerByte = TlvByteUtil.copyOfRange(b, 0, ihl);
		// Offset 2 holds the total packet length, header included, and protocol, source and
		// destination follow at offsets 9, 12 and 16.
		long messageLength = TlvByteUtil.readUnsigned(headerByte, 2, 2);

		long protocolType = TlvByteUtil.readUnsigned(headerByte, 9, 1);
		long srcIp = TlvByteUtil.readUnsigned(headerByte, 12, 4);
		long destIp = TlvByteUtil.readUnsigned(headerByte, 16, 4);
		IPHeader ipHeader = new IPHeader();
		ipHeader.setDestIp(destIp);
		ipHeader.setIpVersion(v);
		ipHeader.setLength(ihl);
		ipHeader.setMessageLength(messageLength);
		ipHeader.setProtocolType(protocolType);
		ipHeader.setSrcIp(srcIp);
		return ipHeader;
	}

	public long getDestIp() {
		return destIp;
	}

	public int getIpVersion() {
		return ipVersion;
	}

	public long getLength() {
		return length;
	}

	public long getMessageLength() {
		return messageLength;
	}

	public long getProtocolType() {
		return protocolType;
	}

	public long getSrcIp() {
		return srcIp;
	}

	public void setDestIp(long destIp) {
		this.destIp = destIp;
	}

	public void setIpVersion(int ipVersion) {
		this.ipVersion = ipVersion;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setMessageLength(long messageLength) {
		this.messageLength = messageLength;
	}

	public void setProtocolType(long protocolType) {
		this.protocolType = protocolType;
	}

	public void setSrcIp(long srcIp) {
		this.srcIp = srcIp;
	}

}
