/*
 * Reads ICMP-style header fields from a byte array into plain values. Type and code come from the
 * first two bytes, a two-byte crc from offset 2, and the payload from a 16-byte readUnsigned call
 * at offset 8.
 */
package com.lorverio.vpn.core.model;

import com.lorverio.vpn.core.tlv.TlvByteUtil;

public class ICMPHeader {
	long type;
	long code;
	long crc;
	long payload;

	public static ICMPHeader createICMPHeader(byte[] b) {
		// Type and code keep Java's signed byte range of -128 to 127, while crc is read as
		// unsigned.
		long type = b[0];
		long code = b[1];
		long crc = TlvByteUtil.readUnsigned(b, 2, 2);
		long payload = TlvByteUtil.readUnsigned(b, 8, 16);
		ICMPHeader icmpHeader = new ICMPHeader();
		icmpHeader.setCode(code);
		icmpHeader.setCrc(crc);
		icmpHeader.setPayload(payload);
		icmpHeader.setType(type);
		return icmpHeader;
	}

	public long getCode() {
		return code;
	}

	public long getCrc() {
		return crc;
	}

	public long getPayload() {
		return payload;
	}

	public long getType() {
		return type;
	}

	public void setCode(long code) {
		this.code = code;
	}

	public void setCrc(long crc) {
		this.crc = crc;
	}

	public void setPayload(long payload) {
		this.payload = payload;
	}

	public void setType(long type) {
		this.type = type;
	}
}
