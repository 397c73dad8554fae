/*
 * Builds the outgoing new key packet. encode writes an 8-byte header of version 0x21, a flag, type
 * BYOD_NEW_KEY and total length, followed by the setData payload.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;
import java.nio.ByteBuffer;

public class NewKeyMessage extends BYODMessage {
    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public NewKeyMessage() {
        super();
        this.setType(BYODMessage.BYOD_NEW_KEY);
    }

    @Override
    public byte[] encode() throws SecureVpnException {
        ByteBuffer outBuf = ByteBuffer.allocate(1024 * 64);
        outBuf.put((byte) 0x21);// version
        // This is the only outgoing message here that sends flag 1, while the others send 0.
        outBuf.put((byte) 0x1);// flag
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
