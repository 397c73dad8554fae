/*
 * Holds the payload of a received BYOD_KEY_DONE packet, which MessageDecoder sets through setData.
 * encode returns null instead of packet bytes.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

/**
 * KEY_DONE报文，用于通知SC key更新完成。
 *
 */
public class KeyDoneReplyMessage extends BYODMessage {
    private byte[] data;

    public KeyDoneReplyMessage() {
        super();
        this.setType(BYODMessage.BYOD_KEY_DONE);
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
