/*
 * Holds the payload of a received BYOD_AUTH packet, which MessageDecoder fills through setData.
 * encode returns null instead of packet bytes.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

public class AuthReplyMessage extends BYODMessage {

    private byte[] data;

    public AuthReplyMessage() {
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
