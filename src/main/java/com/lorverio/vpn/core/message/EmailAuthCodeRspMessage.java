/*
 * Holds the payload of a received BYOD_EMAIL_AUTH_CODE_RSP packet, which MessageDecoder sets
 * through setData. encode returns null instead of packet bytes.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

public class EmailAuthCodeRspMessage extends BYODMessage {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }


    public EmailAuthCodeRspMessage() {
        super();
        this.setType(BYODMessage.BYOD_EMAIL_AUTH_CODE_RSP);

    }

    @Override
    public byte[] encode() throws SecureVpnException {
        return null;
    }


}
