/*
 * Holds the payload of a received BYOD_SET_IP packet. MessageDecoder sets it through setData and
 * then stamps the received command ID as the type. encode returns null.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

public class SetIpReplyMessage extends BYODMessage {
    private byte[] data;

    public SetIpReplyMessage() {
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
