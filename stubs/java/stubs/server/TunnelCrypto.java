// Part of the VPN server stand-in: the data-plane protection of the libencap stand-in (stubs/libencap/encap.c), in Java.
package stubs.server;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Server side of the data-plane packet protection that the closed native library libencap does on
 * the client; mirrors stubs/libencap/encap.c (packet format, algorithm numbers and key slicing are
 * documented there): SPI(4) | seq(4) | IV(16) | AES-CBC ciphertext | ICV(16). The server encrypts
 * with the client's SPI and the server-to-client keys, and decrypts what carries its own SPI with
 * the client-to-server keys.
 */
public final class TunnelCrypto {
    public static final int ENC_AES128_CBC = 1, ENC_AES256_CBC = 2, AUTH_HMAC_SHA256_128 = 1;
    private static final int HDR = 8, IV = 16, ICV = 16, SLOT = 32;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int outSpi, inSpi;
    private final SecretKeySpec encOut, macOut, encIn, macIn;
    private final AtomicInteger seq = new AtomicInteger();

    /** The server's view: outbound labelled with clientSpi, inbound expected with serverSpi. */
    public TunnelCrypto(long clientSpi, long serverSpi, byte[] keyBuffer, int enc, int auth) {
        int keyLen = enc == ENC_AES128_CBC ? 16 : enc == ENC_AES256_CBC ? 32 : -1;
        if (keyLen < 0 || auth != AUTH_HMAC_SHA256_128) {
            throw new IllegalArgumentException("unknown algorithm enc=" + enc + " auth=" + auth);
        }
        outSpi = (int) clientSpi;
        inSpi = (int) serverSpi;
        encIn = new SecretKeySpec(keyBuffer, 0, keyLen, "AES");
        macIn = new SecretKeySpec(keyBuffer, SLOT, SLOT, "HmacSHA256");
        encOut = new SecretKeySpec(keyBuffer, 2 * SLOT, keyLen, "AES");
        macOut = new SecretKeySpec(keyBuffer, 3 * SLOT, SLOT, "HmacSHA256");
    }

    /** The 256-byte key buffer both ends derive from the keymat text (NewKeyHandler). */
    public static byte[] keyBuffer(String keymat) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[256];
            md.update(keymat.getBytes(StandardCharsets.US_ASCII));
            md.digest(buf, 0, 20);
            for (int i = 1; i < 10; i++) {
                md.update(buf, 0, 20 * i);
                md.digest(buf, 20 * i, 20);
            }
            return buf;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The SPI a received datagram is labelled with (first 4 bytes). */
    public static long spiOf(byte[] p, int len) {
        return len < 4 ? -1 : ByteBuffer.wrap(p).getInt() & 0xFFFFFFFFL;
    }

    public byte[] encap(byte[] in, int len) {
        try {
            byte[] iv = new byte[IV];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, encOut, new IvParameterSpec(iv));
            byte[] ct = c.doFinal(in, 0, len);
            ByteBuffer b = ByteBuffer.allocate(HDR + IV + ct.length + ICV);
            b.putInt(outSpi).putInt(seq.incrementAndGet()).put(iv).put(ct);
            b.put(icv(macOut, b.array(), b.position()));
            return b.array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The inner packet, or null if the SPI, the ICV or the padding is wrong. */
    public byte[] decap(byte[] p, int len) {
        int clen = len - HDR - IV - ICV;
        if (clen < 16 || clen % 16 != 0 || ByteBuffer.wrap(p).getInt() != inSpi) return null;
        try {
            byte[] mac = icv(macIn, p, HDR + IV + clen);
            if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(p, HDR + IV + clen, len))) return null;
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, encIn, new IvParameterSpec(p, HDR, IV));
            return c.doFinal(p, HDR + IV, clen);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] icv(SecretKeySpec key, byte[] p, int len) throws GeneralSecurityException {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(key);
        m.update(p, 0, len);
        return Arrays.copyOf(m.doFinal(), ICV);
    }
}
