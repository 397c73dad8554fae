/*
 * Host check packet used in both directions. MessageDecoder fills it from an incoming
 * BYOD_HOST_CHECK, and encode sends one with an 8-byte header (version 0x21, flag 0, type, total
 * length) ahead of the setData payload.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;
import java.nio.ByteBuffer;

public class HostCheckMessage extends BYODMessage {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public HostCheckMessage() {
        super();
        this.setType(BYODMessage.BYOD_HOST_CHECK);
    }

    @Override
    public byte[] encode() throws SecureVpnException {
        // setData must be called first, because a null payload makes encode throw
        // NullPointerException.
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
