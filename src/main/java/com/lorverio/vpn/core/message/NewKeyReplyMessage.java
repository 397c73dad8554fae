/*
 * Holds the payload of a received BYOD_NEW_KEY packet, which MessageDecoder sets through setData.
 * encode returns null instead of packet bytes.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

public class NewKeyReplyMessage extends BYODMessage {
    private byte[] data;

    public NewKeyReplyMessage() {
        super();
        this.setType(BYODMessage.BYOD_NEW_KEY);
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
