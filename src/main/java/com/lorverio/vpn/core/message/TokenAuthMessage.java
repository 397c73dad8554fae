/*
 * Builds an outgoing BYOD_TOKEN_AUTH message from a raw payload. encode puts the same 8-byte
 * header as the SMS code request (bytes 33 and 0, the type, the total length) in front of the
 * payload.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class TokenAuthMessage extends BYODMessage {
	private byte[] data;

	public TokenAuthMessage() {
		this.setType(BYODMessage.BYOD_TOKEN_AUTH);
	}

	public byte[] getData() {
		return data;
	}

	@Override
	public byte[] encode() throws SecureVpnException {
		// A payload over 65528 bytes does not fit beside the header in this 65536-byte buffer, and
		// put then throws BufferOverflowException.
		ByteBuffer buf = ByteBuffer.allocate(1 << 16);
		buf.put((byte) 33);
		buf.put((byte) 0);
		buf.putShort((short) this.getType());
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
