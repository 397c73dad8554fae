/*
 * Outgoing e-mail request packet, which MessageDecoder also builds for an incoming BYOD_EMAIL_REQ.
 * encode puts an 8-byte header (version 0x21, flag 0, type, total length) before the setData
 * payload.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;
import java.nio.ByteBuffer;

public class EmailReqMessage extends BYODMessage {

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public EmailReqMessage() {
        super();
        this.setType(BYODMessage.BYOD_EMAIL_REQ);
    }

    @Override
    public byte[] encode() throws SecureVpnException {
        // flip sets the limit to the written size, so the returned array holds only header and
        // payload rather than the whole 64 KiB.
        ByteBuffer outBuf = ByteBuffer.allocate(1024 * 64);
        outBuf.put((byte) 0x21);// version
        outBuf.put((byte) 0x0);// flag
        outBuf.putShort((short) this.getType());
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
