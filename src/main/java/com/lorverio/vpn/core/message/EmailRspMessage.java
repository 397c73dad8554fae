/*
 * Holds the payload of a received BYOD_EMAIL_RSP packet, which MessageDecoder sets through
 * setData. encode returns null instead of packet bytes.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

public class EmailRspMessage extends BYODMessage {
    private byte[] data;

    public EmailRspMessage() {
        super();
        this.setType(BYODMessage.BYOD_EMAIL_RSP);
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
