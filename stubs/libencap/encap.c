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
 *
 * GM SSL connection (sendGmCertPath, sendGmCertPwd, gmssl_connect, send_message, read_message,
 * read_message_length, get_server_ip, get_client_ip, clearNativeScvpn, as BYODSSLConnection,
 * SslSendThread and SslReceiveThread call them): stands in for the product's GM (SM2/SM3/SM4)
 * SSL stack, which is not served here. It opens a plain TLS session with Debian's OpenSSL to the
 * same server stand-in. The server is verified against the trust store the Java side uses: the
 * PKCS12 file named by the system properties javax.net.ssl.trustStore / trustStorePassword (the
 * tests set them to target/stubs/trust.p12). With gmclient != 0 the client certificate comes from
 * the .pfx given by sendGmCertPath and its password (sendGmCertPwd). The socket is non-blocking
 * after the handshake, so that SslSendThread's send_message and SslReceiveThread's read_message
 * (waits at most ~1 s, returns byte[0] when no whole frame came) never hold the SSL object's lock
 * while waiting; read_message returns one control frame (header length) per call. */
#include <jni.h>
#include <arpa/inet.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/pkcs12.h>
#include <openssl/rand.h>
#include <openssl/ssl.h>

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

/* ---- GM SSL connection stand-in (plain TLS, see the top) ---- */

#define FRAME_MAX 65536

static pthread_mutex_t gm_lock = PTHREAD_MUTEX_INITIALIZER;
static SSL *gm_ssl;
static int gm_fd = -1;
static unsigned gm_gen;                      /* counts connections, so a waiter sees a change */
static char gm_path[4096], gm_pwd[1024], gm_server_ip[INET_ADDRSTRLEN], gm_client_ip[INET_ADDRSTRLEN];
static unsigned char gm_rbuf[FRAME_MAX + 16384];
static size_t gm_rlen;
static __thread jint gm_last_len;

static void jcopy(JNIEnv *env, jstring s, char *dst, size_t cap)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(dst, cap, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

/* System.getProperty(name) into dst; 0 when unset. */
static int jprop(JNIEnv *env, const char *name, char *dst, size_t cap)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
    jcopy(env, v, dst, cap);
    return v != NULL;
}

static PKCS12 *read_p12(const char *path)
{
    FILE *f = fopen(path, "rb");
    PKCS12 *p12 = f ? d2i_PKCS12_fp(f, NULL) : NULL;
    if (f) fclose(f);
    return p12;
}

static void gm_close(void)
{
    if (gm_ssl) {
        SSL_shutdown(gm_ssl);
        SSL_free(gm_ssl);
    }
    if (gm_fd >= 0) close(gm_fd);
    gm_ssl = NULL;
    gm_fd = -1;
    gm_rlen = 0;
    gm_gen++;
}

/* Waits until the connection of generation gen may go on after SSL error err; 0 when it can't. */
static int gm_wait(unsigned gen, int fd, int err, int ms)
{
    struct pollfd p = {fd, err == SSL_ERROR_WANT_WRITE ? POLLOUT : POLLIN, 0};
    if (err != SSL_ERROR_WANT_READ && err != SSL_ERROR_WANT_WRITE) return 0;
    return ms > 0 && poll(&p, 1, ms) >= 0 && !(p.revents & POLLNVAL) && gen == gm_gen;
}

static long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

JNIEXPORT void JNICALL Java_com_lorverio_vpn_NativeClass_sendGmCertPath(JNIEnv *env, jclass cls, jstring s)
{
    pthread_mutex_lock(&gm_lock);
    jcopy(env, s, gm_path, sizeof gm_path);
    pthread_mutex_unlock(&gm_lock);
}

JNIEXPORT void JNICALL Java_com_lorverio_vpn_NativeClass_sendGmCertPwd(JNIEnv *env, jclass cls, jstring s)
{
    pthread_mutex_lock(&gm_lock);
    jcopy(env, s, gm_pwd, sizeof gm_pwd);
    pthread_mutex_unlock(&gm_lock);
}

/* 0 = connected; -1 trust store, -2 client certificate (.pfx or password), -3 connection, -4 TLS
 * handshake (e.g. server not trusted). usegm is taken as given: there are no GM cipher suites. */
JNIEXPORT jint JNICALL Java_com_lorverio_vpn_NativeClass_gmssl_1connect(JNIEnv *env, jclass cls,
    jstring host, jint usegm, jint gmclient, jint port)
{
    char name[256], service[16], trust[4096], trust_pwd[256];
    struct addrinfo hints = {0}, *ai = NULL;
    struct sockaddr_in a;
    socklen_t alen;
    struct timeval tv = {10, 0};
    EVP_PKEY *key = NULL;
    X509 *cert = NULL;
    STACK_OF(X509) *chain = NULL;
    PKCS12 *p12 = NULL;
    SSL_CTX *ctx = NULL;
    SSL *ssl = NULL;
    int fd = -1, ret = -1, i;

    jcopy(env, host, name, sizeof name);
    snprintf(service, sizeof service, "%d", (int)port);
    jprop(env, "javax.net.ssl.trustStorePassword", trust_pwd, sizeof trust_pwd);
    i = jprop(env, "javax.net.ssl.trustStore", trust, sizeof trust);
    pthread_mutex_lock(&gm_lock);
    gm_close();
    if (!i || !(p12 = read_p12(trust))
        || !PKCS12_parse(p12, trust_pwd, &key, &cert, &chain) || !(ctx = SSL_CTX_new(TLS_client_method())))
        goto end;
    for (i = 0; chain && i < sk_X509_num(chain); i++) X509_STORE_add_cert(SSL_CTX_get_cert_store(ctx), sk_X509_value(chain, i));
    if (cert) X509_STORE_add_cert(SSL_CTX_get_cert_store(ctx), cert);
    SSL_CTX_set_verify(ctx, SSL_VERIFY_PEER, NULL);
    EVP_PKEY_free(key);
    X509_free(cert);
    sk_X509_pop_free(chain, X509_free);
    PKCS12_free(p12);
    key = NULL;
    cert = NULL;
    chain = NULL;
    p12 = NULL;
    ret = -2;
    if (gmclient && gm_path[0]) {
        if (!(p12 = read_p12(gm_path)) || !PKCS12_parse(p12, gm_pwd, &key, &cert, &chain) || !key || !cert
            || !SSL_CTX_use_certificate(ctx, cert) || !SSL_CTX_use_PrivateKey(ctx, key)) goto end;
        for (i = 0; chain && i < sk_X509_num(chain); i++) SSL_CTX_add1_chain_cert(ctx, sk_X509_value(chain, i));
    }
    ret = -3;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(name, service, &hints, &ai) || (fd = socket(AF_INET, SOCK_STREAM, 0)) < 0) goto end;
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    if (connect(fd, ai->ai_addr, ai->ai_addrlen)) goto end;
    ret = -4;
    if (!(ssl = SSL_new(ctx)) || !SSL_set_fd(ssl, fd) || SSL_connect(ssl) != 1) goto end;
    alen = sizeof a;
    getpeername(fd, (struct sockaddr *)&a, &alen);
    inet_ntop(AF_INET, &a.sin_addr, gm_server_ip, sizeof gm_server_ip);
    alen = sizeof a;
    getsockname(fd, (struct sockaddr *)&a, &alen);
    inet_ntop(AF_INET, &a.sin_addr, gm_client_ip, sizeof gm_client_ip);
    fcntl(fd, F_SETFL, fcntl(fd, F_GETFL) | O_NONBLOCK);
    gm_ssl = ssl;
    gm_fd = fd;
    ssl = NULL;
    fd = -1;
    ret = 0;
end:
    pthread_mutex_unlock(&gm_lock);
    if (ssl) SSL_free(ssl);
    if (fd >= 0) close(fd);
    if (ai) freeaddrinfo(ai);
    SSL_CTX_free(ctx);
    EVP_PKEY_free(key);
    X509_free(cert);
    sk_X509_pop_free(chain, X509_free);
    PKCS12_free(p12);
    return ret;
}

/* Writes the whole frame; 0 = ok, -1 = no connection or it failed. */
JNIEXPORT jint JNICALL Java_com_lorverio_vpn_NativeClass_send_1message(JNIEnv *env, jclass cls,
    jbyteArray m, jint len)
{
    unsigned char *p = take(env, m, len);
    unsigned gen;
    int fd, r, err, ret = -1;
    if (!p) return -1;
    pthread_mutex_lock(&gm_lock);
    gen = gm_gen;
    while (gm_ssl && gen == gm_gen) {
        ERR_clear_error();
        if ((r = SSL_write(gm_ssl, p, len)) > 0) {
            ret = 0;
            break;
        }
        err = SSL_get_error(gm_ssl, r);
        fd = gm_fd;
        pthread_mutex_unlock(&gm_lock);
        r = gm_wait(gen, fd, err, 1000);
        pthread_mutex_lock(&gm_lock);
        if (!r) break;
    }
    pthread_mutex_unlock(&gm_lock);
    free(p);
    return ret;
}

/* The next whole frame (version nibble 2, total length in bytes 4-7); byte[0] when none came within
 * about a second or there is no connection. Bytes that can't start a frame are returned as they
 * are, for the caller to drop. */
JNIEXPORT jbyteArray JNICALL Java_com_lorverio_vpn_NativeClass_read_1message(JNIEnv *env, jclass cls)
{
    long end = now_ms() + 1000;
    unsigned char *frame = NULL;
    size_t n = 0, flen;
    unsigned gen;
    int fd, r, err;
    jbyteArray out;
    pthread_mutex_lock(&gm_lock);
    gen = gm_gen;
    while (gm_ssl && gen == gm_gen) {
        if (gm_rlen >= HDR) {
            flen = get32(gm_rbuf + 4);
            if ((gm_rbuf[0] & 0xF0) != 0x20 || flen < HDR || flen > FRAME_MAX) flen = gm_rlen;
            if (gm_rlen >= flen && (frame = malloc(flen))) {
                n = flen;
                memcpy(frame, gm_rbuf, n);
                memmove(gm_rbuf, gm_rbuf + n, gm_rlen - n);
                gm_rlen -= n;
                break;
            }
        }
        ERR_clear_error();
        if ((r = SSL_read(gm_ssl, gm_rbuf + gm_rlen, sizeof gm_rbuf - gm_rlen)) > 0) {
            gm_rlen += r;
            continue;
        }
        err = SSL_get_error(gm_ssl, r);
        fd = gm_fd;
        pthread_mutex_unlock(&gm_lock);
        r = gm_wait(gen, fd, err, (int)(end - now_ms()));
        pthread_mutex_lock(&gm_lock);
        if (!r) break;
    }
    pthread_mutex_unlock(&gm_lock);
    gm_last_len = (jint)n;
    out = (*env)->NewByteArray(env, (jsize)n);
    if (out && n) (*env)->SetByteArrayRegion(env, out, 0, (jsize)n, (jbyte *)frame);
    free(frame);
    return out;
}

/* Length of the array read_message last returned on this thread. */
JNIEXPORT jint JNICALL Java_com_lorverio_vpn_NativeClass_read_1message_1length(JNIEnv *env, jclass cls)
{
    return gm_last_len;
}

static jstring gm_ip(JNIEnv *env, const char *ip)
{
    jstring s;
    pthread_mutex_lock(&gm_lock);
    s = gm_ssl ? (*env)->NewStringUTF(env, ip) : NULL;
    pthread_mutex_unlock(&gm_lock);
    return s;
}

JNIEXPORT jstring JNICALL Java_com_lorverio_vpn_NativeClass_get_1server_1ip(JNIEnv *env, jclass cls)
{
    return gm_ip(env, gm_server_ip);
}

JNIEXPORT jstring JNICALL Java_com_lorverio_vpn_NativeClass_get_1client_1ip(JNIEnv *env, jclass cls)
{
    return gm_ip(env, gm_client_ip);
}

/* Closes the GM connection (a waiting read_message returns within its second); 0. */
JNIEXPORT jint JNICALL Java_com_lorverio_vpn_NativeClass_clearNativeScvpn(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&gm_lock);
    gm_close();
    pthread_mutex_unlock(&gm_lock);
    return 0;
}
