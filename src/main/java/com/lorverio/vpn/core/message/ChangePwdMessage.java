/*
 * Builds the outgoing password change packet. encode writes an 8-byte header (version 0x21, flag
 * 0, type BYOD_CHANGE_PWD, total length) followed by the payload given to setData, and returns
 * only the bytes written.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;
import java.nio.ByteBuffer;

public class ChangePwdMessage extends BYODMessage {

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public ChangePwdMessage() {
        super();
        this.setType(BYODMessage.BYOD_CHANGE_PWD);
    }

    @Override
    public byte[] encode() throws SecureVpnException {
        ByteBuffer outBuf = ByteBuffer.allocate(1024 * 64);
        outBuf.put((byte) 0x21);// version
        outBuf.put((byte) 0x0);// flag
        outBuf.putShort((short) this.getType());
        // The length counts header plus payload, so a 12-byte payload gives 20.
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
