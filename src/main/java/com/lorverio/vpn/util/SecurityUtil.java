/*
 * Converts text to and from a form of two base-36 characters per byte, and wraps native calls that
 * pack and unpack message bytes. Each native call writes into a fresh 65535-byte buffer and runs
 * under one shared lock. A non-positive length from native code gives an empty array, and a
 * positive length gives a copy trimmed to that length.
 */
package com.lorverio.vpn.util;

import com.lorverio.vpn.NativeClass;
import com.lorverio.vpn.core.tlv.TlvByteUtil;

public class SecurityUtil {
    private static final Object lock = new Object();

    /**
     * Decodes a string made of two-character base-36 byte values back into UTF-8 text.
     */
    public static String decrypt(String encrypted) throws Exception {
        if (encrypted == null || "".equals(encrypted))
            return "";
        // Each byte takes exactly two characters, so an input of odd length makes the last
        // substring run past the end and throw.
        byte[] bytes = new byte[encrypted.length() / 2];

        StringBuffer sb = new StringBuffer(encrypted);
        for (int i = 0, j = 0; j < encrypted.length(); i++, j += 2) {

            String digits = sb.substring(j, j + 2);
            // For example the pair 6x parses as 6*36+33 = 249, which the byte cast stores as -7.
            int value = Integer.parseInt(digits, 36);
            bytes[i] = (byte) value;
        }
        return new String(bytes, "UTF-8");

    }

    /**
     * Encodes each UTF-8 byte of the text as a two-character base-36 value.
     */
    public static String encrypt(String clear) throws Exception {
        StringBuffer sb = new StringBuffer();
        byte[] bytes = clear.getBytes("UTF-8");
        for (byte value : bytes) {
            // Masking with 0xff makes bytes above 127 non-negative, so 0xE4 becomes 228, written
            // as 6c (6*36+12). Values under 36 get a leading zero, so 10 becomes 0a.
            String digits = Integer.toString(value & 0xff, 36);

            if (digits.length() == 1) {
                sb.append("0");
            }

            sb.append(digits);
        }
        return sb.toString();
    }


    public static byte[] msgDecrypt(byte[] data, long nonceval) throws Exception {
        byte[] out = new byte[65535];
        int outLength;
        // Native calls from all threads are serialized on the same lock object, for both
        // msgDecrypt and msgEncrypt.
        synchronized (lock) {
            outLength = NativeClass.decap(data, data.length, out, out.length);
        }
        if (outLength > 0) {
            return TlvByteUtil.copyOfRange(out, 0, outLength);
        } else {
            return new byte[0];
        }
    }

    public static byte[] msgEncrypt(byte[] data, long nonceval) throws Exception {
        byte[] out = new byte[65535];
        int outLength;
        synchronized (lock) {
            outLength = NativeClass.encap(data, nonceval, out, out.length);
        }
        if (outLength > 0) {
            return TlvByteUtil.copyOfRange(out, 0, outLength);
        } else {
            return new byte[0];
        }
    }
}
