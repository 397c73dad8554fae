package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

/**
 * Carries a raw payload through getData and setData: message type 16, and the types 7, 8, 9 and 13
 * that have no message class of their own.
 */
public class ServerDataMessage extends BYODMessage {
	private byte[] data;

	public ServerDataMessage() {
		this.setType(BYODMessage.BYOD_SMS_AUTH_REQ_RSP);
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
