/*
 * Holds a raw payload under type BYOD_TOKEN_AUTH, the same type TokenAuthMessage sends. encode
 * returns null, so this class yields no bytes to send.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

public class TokenAuthReplyMessage extends BYODMessage {
	private byte[] data;

	public TokenAuthReplyMessage() {
		this.setType(BYODMessage.BYOD_TOKEN_AUTH);
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	@Override
	public byte[] encode() throws SecureVpnException {
		return null;
	}
}
