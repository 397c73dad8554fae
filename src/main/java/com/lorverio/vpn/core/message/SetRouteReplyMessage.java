/*
 * Holds the payload of a received BYOD_SET_ROUTE packet, which MessageDecoder fills and then gives
 * the header's type. encode returns null.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

public class SetRouteReplyMessage extends BYODMessage{
	private byte[] data;
	
	public SetRouteReplyMessage(){
		super();
		this.setType(BYODMessage.BYOD_AUTH);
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
