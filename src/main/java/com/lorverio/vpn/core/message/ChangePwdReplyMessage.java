/*
 * Carries the payload of a received BYOD_CHANGE_PWD_RSP packet, which MessageDecoder sets through
 * setData. encode returns null instead of packet bytes.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

public class ChangePwdReplyMessage extends BYODMessage {

    private byte[] data;

    public ChangePwdReplyMessage() {
        super();
        this.setType(BYODMessage.BYOD_CHANGE_PWD_RSP);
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
