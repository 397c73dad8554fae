/*
 * Parses a fixed 16-byte control record into six unsigned fields. Source port, destination port,
 * length and crc take two bytes each, and type and command take four bytes each. createCtrlMessage
 * returns null unless the array is exactly 16 bytes long and its own length field also says 16.
 */
package com.lorverio.vpn.core.model;

import com.lorverio.vpn.core.tlv.TlvByteUtil;

public class CtrlMessage {
	long destPort;
	long length;
	long srcPort;
	long crc;
	long type;
	long command;

	public static CtrlMessage createCtrlMessage(byte[] b) {
		// This check comes first, so the reads below, which reach offset 15, never start on a
		// shorter or longer array.
		if (b.length != 16) {
			return null;
		}
		long srcPort = TlvByteUtil.readUnsigned(b, 0, 2);
		long destPort = TlvByteUtil.readUnsigned(b, 2, 2);
		long length = TlvByteUtil.readUnsigned(b, 4, 2);
		// The length field at offset 4 must equal the array size, and the size is fixed at 16, so
		// a record that declares any other length is rejected.
		if (length != b.length) {
			return null;
		}
		long crc = TlvByteUtil.readUnsigned(b, 6, 2);
		long type = TlvByteUtil.readUnsigned(b, 8, 4);
		long command = TlvByteUtil.readUnsigned(b, 12, 4);
		CtrlMessage ctrlMessage = new CtrlMessage();
		ctrlMessage.setDestPort(destPort);
		ctrlMessage.setLength(length);
		ctrlMessage.setType(type);
		ctrlMessage.setCommand(command);
		ctrlMessage.setSrcPort(srcPort);
		ctrlMessage.setCrc(crc);
		return ctrlMessage;
	}

	public long getCommand() {
		return command;
	}

	public long getCrc() {
		return crc;
	}

	public long getDestPort() {
		return destPort;
	}

	public long getLength() {
		return length;
	}

	public long getSrcPort() {
		return srcPort;
	}

	public long getType() {
		return type;
	}

	public void setCommand(long command) {
		this.command = command;
	}

	public void setCrc(long crc) {
		this.crc = crc;
	}

	public void setDestPort(long destPort) {
		this.destPort = destPort;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public void setSrcPort(long srcPort) {
		this.srcPort = srcPort;
	}

	public void setType(long type) {
		this.type = type;
	}

}
