/*
 * SMS auth code packet used in both directions. encode sends it with an 8-byte header (version
 * 0x21, flag 0, type BYOD_SMS_AUTH, total length) before the setData payload. MessageDecoder
 * builds one from an incoming packet of the same type.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;
import java.nio.ByteBuffer;

public class SmsAuthMessage extends BYODMessage {

    private byte[] data;

    public byte[] getData() {
        return data;
    }

    public SmsAuthMessage() {
        super();
        this.setType(BYODMessage.BYOD_SMS_AUTH);
    }

    @Override
    public byte[] encode() throws SecureVpnException {
        // setData must be called before encode, because a null payload throws NullPointerException
        // when the length is computed.
        ByteBuffer outBuf = ByteBuffer.allocate(1024 * 64);
        outBuf.put((byte) 0x21);// version
        // Flag
        outBuf.put((byte) 0x0);// flag
        // 消息类型
        outBuf.putShort((short) this.getType());
        // 整个消息的长度
        outBuf.putInt((short) (this.data.length + 8));//包头分2部分，8+LEN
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
