package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

/**
 * Carries a raw payload under message type 16 through getData and setData.
 */
public class ServerDataMessage extends BYODMessage {
	private byte[] data;

	public ServerDataMessage() {
		this.setType(16L);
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
