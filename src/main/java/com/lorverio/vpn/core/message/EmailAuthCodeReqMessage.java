/*
 * Builds the outgoing e-mail auth code request. encode writes version 0x21, flag 0, the
 * BYOD_EMAIL_AUTH_CODE_REQ type and the total length as an 8-byte header, followed by the payload.
 * MessageDecoder also builds this class when a packet of that type arrives.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;
import java.nio.ByteBuffer;

public class EmailAuthCodeReqMessage extends BYODMessage {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public EmailAuthCodeReqMessage() {
        super();
        this.setType(BYODMessage.BYOD_EMAIL_AUTH_CODE_REQ);
    }

    @Override
    public byte[] encode() throws SecureVpnException {
        ByteBuffer outBuf = ByteBuffer.allocate(1024 * 64);
        outBuf.put((byte) 0x21);// version
        outBuf.put((byte) 0x0);// flag
        outBuf.putShort((short) this.getType());
        // A 30-byte payload, for example, yields a length of 38.
        outBuf.putInt((short) (this.data.length + 8));// 包头分2部分，8+LEN
        outBuf.put(this.data);
        outBuf.flip();
        byte[] outArray = new byte[outBuf.limit()];
        outBuf.get(outArray);
        return outArray;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

}
