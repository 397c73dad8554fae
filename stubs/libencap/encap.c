/* Stand-in for the closed native library libencap, written from its callers in this repo
 * (NativeClass, NewKeyHandler, RekeyHandler, SecurityUtil). The server stand-in mirrors the data
 * plane in stubs/java/stubs/server/TunnelCrypto.java: keep the two in step.
 *
 * Data plane (encap/decap), all integers big-endian:
 *   SPI(4) | seq(4) | IV(16) | AES-CBC ciphertext, PKCS#7 padded | ICV(16)
 *   ICV = first 16 bytes of HMAC-SHA256(auth key, SPI | seq | IV | ciphertext).
 *   encap labels with `spi` (the server's SPI) and a sequence number counting from 1 after each
 *   init; decap accepts only `localSpi` (the client's SPI) and checks the ICV in constant time
 *   before decrypting. No replay window.
 * Algorithm numbers (NEW_KEY reply tags 49/50): enc 1 = AES-128-CBC, 2 = AES-256-CBC;
 *   auth 1 = HMAC-SHA256-128. Anything else: ipsec_tunnel_init returns -2.
 * Key slicing from the 256-byte key buffer (SHA-1 chain over the keymat, 200 bytes filled):
 *   [0,32) enc key client->server  [32,64) auth key client->server
 *   [64,96) enc key server->client [96,128) auth key server->client
 *   AES-128 uses the first 16 bytes of its 32-byte slot. This library is always the client:
 *   encap uses the client->server keys, decap the server->client keys.
 * Return values: encap/decap give the output length, <= 0 on failure, -1 before init.
 * The GM/TLS natives are not implemented yet: they return failure values (see the end). */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>

#define HDR 8
#define IVLEN 16
#define ICVLEN 16
#define SLOT 32

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static struct {
    int ready;
    uint32_t local_spi, spi, seq;
    const EVP_CIPHER *cipher;
    unsigned char enc_out[SLOT], mac_out[SLOT], enc_in[SLOT], mac_in[SLOT];
} st;

static void put32(unsigned char *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static uint32_t get32(const unsigned char *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

static void icv(const unsigned char *key, const unsigned char *p, size_t n, unsigned char *out)
{
    unsigned char md[32];
    unsigned int mdlen = sizeof md;
    HMAC(EVP_sha256(), key, SLOT, p, n, md, &mdlen);
    memcpy(out, md, ICVLEN);
}

/* AES-CBC with PKCS#7 padding; returns the output length or -1. */
static int cbc(int enc, const unsigned char *key, const unsigned char *iv, const unsigned char *in,
               int n, unsigned char *out)
{
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int l1 = 0, l2 = 0, ok = c && EVP_CipherInit_ex(c, st.cipher, NULL, key, iv, enc)
        && EVP_CipherUpdate(c, out, &l1, in, n) && EVP_CipherFinal_ex(c, out + l1, &l2);
    EVP_CIPHER_CTX_free(c);
    return ok ? l1 + l2 : -1;
}

/* Copies in[0..inLen) out of Java; NULL when inLen is out of range. */
static unsigned char *take(JNIEnv *env, jbyteArray in, jlong inLen)
{
    if (!in || inLen <= 0 || inLen > (*env)->GetArrayLength(env, in)) return NULL;
    unsigned char *b = malloc((size_t)inLen);
    if (b) (*env)->GetByteArrayRegion(env, in, 0, (jsize)inLen, (jbyte *)b);
    return b;
}

static int room(JNIEnv *env, jbyteArray out, jlong cap, jlong need)
{
    return out && need <= cap && need <= (*env)->GetArrayLength(env, out);
}

JNIEXPORT jint JNICALL Java_com_lorverio_vpn_NativeClass_ipsec_1tunnel_1init(JNIEnv *env, jclass cls,
    jlong localSpi, jlong spi, jbyteArray keys, jshort enc, jshort auth, jlong laddr, jlong raddr)
{
    const EVP_CIPHER *cipher = enc == 1 ? EVP_aes_128_cbc() : enc == 2 ? EVP_aes_256_cbc() : NULL;
    unsigned char k[4 * SLOT];
    if (!cipher || auth != 1) return -2;
    if (!keys || (*env)->GetArrayLength(env, keys) < (jsize)sizeof k) return -3;
    (*env)->GetByteArrayRegion(env, keys, 0, sizeof k, (jbyte *)k);
    pthread_mutex_lock(&lock);
    st.cipher = cipher;
    st.local_spi = (uint32_t)localSpi;
    st.spi = (uint32_t)spi;
    st.seq = 0;
    memcpy(st.enc_out, k, SLOT);
    memcpy(st.mac_out, k + SLOT, SLOT);
    memcpy(st.enc_in, k + 2 * SLOT, SLOT);
    memcpy(st.mac_in, k + 3 * SLOT, SLOT);
    st.ready = 1;
    pthread_mutex_unlock(&lock);
    OPENSSL_cleanse(k, sizeof k);
    return 0;
}

JNIEXPORT void JNICALL Java_com_lorverio_vpn_NativeClass_ipsec_1tunnel_1clean(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    OPENSSL_cleanse(&st, sizeof st);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_lorverio_vpn_NativeClass_encap(JNIEnv *env, jclass cls,
    jbyteArray in, jlong inLen, jbyteArray out, jlong cap)
{
    unsigned char *p = NULL, *o = NULL;
    jlong total = HDR + IVLEN + (inLen / 16 + 1) * 16 + ICVLEN;
    int n, ret = -1;
    pthread_mutex_lock(&lock);
    if (!st.ready) goto end;
    ret = -2;
    if (!(p = take(env, in, inLen)) || !room(env, out, cap, total) || !(o = malloc((size_t)total)))
        goto end;
    put32(o, st.spi);
    put32(o + 4, ++st.seq);
    if (RAND_bytes(o + HDR, IVLEN) != 1
        || (n = cbc(1, st.enc_out, o + HDR, p, (int)inLen, o + HDR + IVLEN)) < 0) goto end;
    icv(st.mac_out, o, HDR + IVLEN + n, o + HDR + IVLEN + n);
    ret = HDR + IVLEN + n + ICVLEN;
    (*env)->SetByteArrayRegion(env, out, 0, ret, (jbyte *)o);
end:
    pthread_mutex_unlock(&lock);
    free(p);
    free(o);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_lorverio_vpn_NativeClass_decap(JNIEnv *env, jclass cls,
    jbyteArray in, jlong inLen, jbyteArray out, jlong cap)
{
    unsigned char *p = NULL, *o = NULL, mac[ICVLEN];
    jlong clen = inLen - HDR - IVLEN - ICVLEN;
    int n, ret = -1;
    pthread_mutex_lock(&lock);
    if (!st.ready) goto end;
    ret = -2;
    if (clen < 16 || clen % 16 || !(p = take(env, in, inLen)) || get32(p) != st.local_spi) goto end;
    icv(st.mac_in, p, HDR + IVLEN + clen, mac);
    if (CRYPTO_memcmp(mac, p + HDR + IVLEN + clen, ICVLEN) || !(o = malloc((size_t)clen))) goto end;
    n = cbc(0, st.enc_in, p + HDR, p + HDR + IVLEN, (int)clen, o);
    if (n > 0 && room(env, out, cap, n)) {
        (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *)o);
        ret = n;
    }
end:
    pthread_mutex_unlock(&lock);
    free(p);
    free(o);
    return ret;
}

/* GM/TLS natives: not implemented yet (a later task makes them an OpenSSL TLS client). They only
 * report failure: -1, an empty array, or null. */
JNIEXPORT jint JNICALL Java_com_lorverio_vpn_NativeClass_send_1message(JNIEnv *env, jclass cls,
    jbyteArray m, jint len) { return -1; }
JNIEXPORT jbyteArray JNICALL Java_com_lorverio_vpn_NativeClass_read_1message(JNIEnv *env, jclass cls)
{ return (*env)->NewByteArray(env, 0); }
JNIEXPORT jint JNICALL Java_com_lorverio_vpn_NativeClass_read_1message_1length(JNIEnv *env, jclass cls)
{ return -1; }
JNIEXPORT jint JNICALL Java_com_lorverio_vpn_NativeClass_gmssl_1connect(JNIEnv *env, jclass cls,
    jstring host, jint usegm, jint gmclient, jint port) { return -1; }
JNIEXPORT void JNICALL Java_com_lorverio_vpn_NativeClass_sendGmCertPath(JNIEnv *env, jclass cls, jstring s) {}
JNIEXPORT void JNICALL Java_com_lorverio_vpn_NativeClass_sendGmCertPwd(JNIEnv *env, jclass cls, jstring s) {}
JNIEXPORT jstring JNICALL Java_com_lorverio_vpn_NativeClass_get_1server_1ip(JNIEnv *env, jclass cls) { return NULL; }
JNIEXPORT jstring JNICALL Java_com_lorverio_vpn_NativeClass_get_1client_1ip(JNIEnv *env, jclass cls) { return NULL; }
/* Nothing to close while there is no GM connection: 0. */
JNIEXPORT jint JNICALL Java_com_lorverio_vpn_NativeClass_clearNativeScvpn(JNIEnv *env, jclass cls) { return 0; }
