/*
 * Holds the payload of a received BYOD_CLT_INFO packet, which MessageDecoder supplies through
 * setData. encode returns null instead of packet bytes.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

public class CltInfoReplyMessage extends BYODMessage {
    private byte[] data;

    public CltInfoReplyMessage() {
        super();
        this.setType(BYODMessage.BYOD_CLT_INFO);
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
