/*
 * Holds the payload of a received BYOD_SMS_AUTH_RSP packet, which MessageDecoder sets through
 * setData. encode returns null instead of packet bytes.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

public class SmsAuthRspMessage extends BYODMessage {
    private byte[] data;

    public SmsAuthRspMessage(){
        super();
        this.setType(BYODMessage.BYOD_SMS_AUTH_RSP);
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
