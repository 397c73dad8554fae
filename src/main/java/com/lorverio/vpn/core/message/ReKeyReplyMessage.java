/*
 * Holds the payload of a received BYOD_RE_KEY packet, which MessageDecoder sets through setData.
 * encode returns null instead of packet bytes.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

/**
 * REKEY报文，用于通知SC key更新。
 *
 */
public class ReKeyReplyMessage extends BYODMessage {
    private byte[] data;

    public ReKeyReplyMessage() {
        super();
        this.setType(BYODMessage.BYOD_RE_KEY);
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
