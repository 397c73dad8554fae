/*
 * Builds an outgoing message of type BYOD_SMS_AUTH_REQ from a raw payload. encode writes an 8-byte
 * header (byte 33, byte 0, the type as a short, the total length as an int) and then the payload.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AuthCodeMessage  extends BYODMessage {
	private byte[] data;

	public AuthCodeMessage() {
		this.setType(BYODMessage.BYOD_SMS_AUTH_REQ);
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public byte[] encode() throws SecureVpnException {
		ByteBuffer buf = ByteBuffer.allocate(1 << 16);
		buf.put((byte) 33);
		buf.put((byte) 0);
		buf.putShort((short) this.getType());
		// The length counts the 8 header bytes plus the payload, so a 5-byte payload gives 13.
		buf.putInt((short) (8 + data.length));
		buf.put(data);
		((Buffer) buf).flip();
		byte[] buffer = new byte[buf.limit()];
		buf.get(buffer);
		return buffer;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

}
