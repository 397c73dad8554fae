/*
 * Builds the outgoing rekey packet. encode lays out version 0x21, flag 0, type BYOD_RE_KEY and
 * total length as an 8-byte header, followed by the payload passed to setData.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;
import java.nio.ByteBuffer;

/**
 * Re-KEY报文，用于重新协商加密KEY。
 *
 */
public class ReKeyMessage extends BYODMessage {
    private byte[] data;


    public byte[] getData() {
        return data;
    }


    public ReKeyMessage() {
        super();
        this.setType(BYODMessage.BYOD_RE_KEY);
    }

    @Override
    public byte[] encode() throws SecureVpnException {
        // Header and payload must fit in 64 KiB, and setData must be called first, or encode
        // throws.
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
