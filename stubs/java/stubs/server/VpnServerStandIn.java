// Stand-in for the VPN server this client logs in to, written from the client code in this repo.
package stubs.server;

import com.lorverio.vpn.core.tlv.TlvByteUtil;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for the VPN server this client logs in to, written from the client code in this repo:
 * TLS control channel (ControlConnection: AUTH, with client certificates checked against the CA
 * in tls.clientca for certificate accounts, CLT_INFO then SET_IP/SET_ROUTE/[HOST_CHECK]/KEY_DONE,
 * NEW_KEY, RE_KEY) and UDP data plane (DataPlane, TunnelCrypto). Settings:
 * stubs/server/server.properties. Run as a program with the settings path, or in-process with
 * {@link #start(Properties)}. Prints one line per event to stdout and keeps them for
 * {@link #awaitEvent}. Told at run time through {@link #admin} (as a program: one command a line
 * on standard input) or the methods it calls.
 */
public final class VpnServerStandIn implements AutoCloseable {
    private static final SecureRandom RANDOM = new SecureRandom();

    final Settings settings;
    /** Checks client certificates against tls.clientca; null when that is not set. */
    final X509TrustManager clientCa;
    final AtomicLong decrypted = new AtomicLong(), heartbeats = new AtomicLong(),
            pings = new AtomicLong(), dropped = new AtomicLong();
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final DataPlane dataPlane;
    private final Map<Long, Session> bySpi = new ConcurrentHashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    final Set<String> silenced = ConcurrentHashMap.newKeySet();
    private final BitSet usedAddresses = new BitSet();
    private final AtomicInteger sessionIds = new AtomicInteger();
    private final List<String> events = new ArrayList<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private volatile String lastAssignedAddress;

    private VpnServerStandIn(Settings s) throws IOException, GeneralSecurityException {
        settings = s;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(s.keystore)) {
            ks.load(in, s.keystorePassword.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, s.keystorePassword.toCharArray());
        clientCa = s.clientCa == null ? null : caTrust(s.clientCa);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), clientCa == null ? null : new TrustManager[] {ANY_CLIENT}, null);
        tcp = tls.getServerSocketFactory().createServerSocket(s.tcpPort, 50, s.listen);
        // Asks for a client certificate; ControlConnection checks it for certificate accounts.
        if (clientCa != null) ((SSLServerSocket) tcp).setWantClientAuth(true);
        udp = new DatagramSocket(new InetSocketAddress(s.listen, s.udpPort));
        dataPlane = new DataPlane(this, udp);
    }

    private static X509TrustManager caTrust(String caFile) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        try (InputStream in = new FileInputStream(caFile)) {
            ks.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(ks);
        return (X509TrustManager) tmf.getTrustManagers()[0];
    }

    /** Takes any client certificate in the handshake (no CA list asked for), so that a missing or
     *  untrusted one reaches AUTH and gets its status there (ControlConnection). */
    private static final X509TrustManager ANY_CLIENT = new X509TrustManager() {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    };

    /** Binds both sockets (port 0 = ephemeral) and starts the accept and UDP threads. */
    public static VpnServerStandIn start(Properties props) throws IOException, GeneralSecurityException {
        VpnServerStandIn s = new VpnServerStandIn(new Settings(props));
        daemon(s::acceptLoop, "vpn-standin-tcp");
        daemon(s.dataPlane, "vpn-standin-udp");
        s.event("listening tls " + s.settings.listen.getHostAddress() + ":" + s.tcpPort() + " udp " + s.udpPort());
        return s;
    }

    /** Usage: VpnServerStandIn SETTINGS_FILE */
    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(Paths.get(args[0]))) {
            p.load(r);
        }
        VpnServerStandIn s = start(p);
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                s.admin(line);
            } catch (RuntimeException | IOException e) {
                s.event("command failed: " + line + ": " + e);
            }
        }
        Thread.currentThread().join();
    }

    /**
     * One admin command: kick USER, logoff USER, reconnect USER [1|2|6..9], config USER,
     * hostcheck USER VALUE (sent at the user's next login, 0 = none), silence USER on|off,
     * refusekeys USER newkey|rekey|off (account.USER.refuseKeys).
     */
    public void admin(String line) throws IOException {
        String[] w = line.trim().split("\\s+");
        if (w.length < 2) {
            if (!w[0].isEmpty()) event("unknown command: " + line);
            return;
        }
        switch (w[0]) {
            case "kick": command(w[1], 5); break;
            case "logoff": command(w[1], 4); break;
            case "reconnect": command(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 1); break;
            case "config": command(w[1], 3); break;
            case "hostcheck": hostCheck(w[1], Long.parseLong(w[2])); break;
            case "silence": silence(w[1], w.length < 3 || "on".equals(w[2])); break;
            case "refusekeys": settings.props.setProperty("account." + w[1] + ".refuseKeys", w[2]); break;
            default: event("unknown command: " + line);
        }
    }

    /**
     * Sends control command cmd (VpnTunnelReceiver: 1, 2, 6..9 reconnect, 3 changed configuration,
     * 4 log off, 5 kick out) through the tunnel to the user's newest session; 4 and 5 end it here
     * too. False when the user has no session with a tunnel.
     */
    public boolean command(String user, int cmd) throws IOException {
        Session s = null;
        for (Session c : sessions) if (c.user.equals(user) && !c.ended && c.keysReady() && c.udpPeer != null) s = c;
        if (s == null) {
            event("command " + cmd + ": no tunnel of " + user);
            return false;
        }
        dataPlane.command(s, cmd);
        event("command " + cmd + " sent to " + user);
        if (cmd == 4 || cmd == 5) endSession(s, cmd == 4 ? "log off" : "kick out");
        return true;
    }

    /** The host check value sent at the user's next login, before KEY_DONE (0 = none). */
    public void hostCheck(String user, long value) {
        if (value == 0) settings.props.remove("account." + user + ".hostcheck");
        else settings.props.setProperty("account." + user + ".hostcheck", String.valueOf(value));
        event("host check " + value + " set for " + user);
    }

    /** While on, the user's heartbeats and pings get no answer. */
    public void silence(String user, boolean on) {
        if (on) silenced.add(user);
        else silenced.remove(user);
        event("silence " + (on ? "on" : "off") + " for " + user);
    }

    public int tcpPort() { return tcp.getLocalPort(); }
    public int udpPort() { return udp.getLocalPort(); }
    public String lastAssignedAddress() { return lastAssignedAddress; }
    /** Every session since start, oldest first. */
    public List<Session> sessions() { return new ArrayList<>(sessions); }
    public long decryptedPackets() { return decrypted.get(); }
    public long heartbeatsAnswered() { return heartbeats.get(); }
    public long pingsAnswered() { return pings.get(); }
    /** Datagrams dropped for an unknown SPI or a failed check. */
    public long droppedPackets() { return dropped.get(); }

    /** The last SMS or email code sent to the user and not used yet, null when none. */
    public String lastCodeSent(String user) { return codes.get(user); }

    /**
     * The token account's code: HMAC-SHA256 of the 30 s window number (8 bytes) keyed with the
     * secret (account.USER.tokenSecret), as 6 decimal digits; what the user's token shows.
     */
    public static String tokenCode(String secret, long epochMillis) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(epochMillis / 30000).array());
            return String.format("%06d", (ByteBuffer.wrap(h).getInt() & 0x7FFFFFFF) % 1000000);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public List<String> events() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    /** Waits until some event line since start contains text; false on timeout. */
    public boolean awaitEvent(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (events) {
            for (int seen = 0; ; ) {
                for (; seen < events.size(); seen++) if (events.get(seen).contains(text)) return true;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                events.wait(left);
            }
        }
    }

    @Override
    public void close() {
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
        udp.close();
        for (Socket s : open) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    void event(String text) {
        System.out.println("[vpn-standin] " + text);
        synchronized (events) {
            events.add(text);
            events.notifyAll();
        }
    }

    /** Makes a fresh 6-digit code for the user and "delivers" it (SMS gateway, mail server) to the output. */
    void sendCode(String user, String via) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        codes.put(user, code);
        event(via + " code for " + user + ": " + code);
    }

    /** True when code is the one last sent to the user; it is then used up. */
    boolean useCode(String user, String code) {
        return codes.remove(user, code);
    }

    /** The token code of this or the previous 30 s window. */
    boolean tokenValid(String secret, String code) {
        long now = System.currentTimeMillis();
        return secret != null && (code.equals(tokenCode(secret, now)) || code.equals(tokenCode(secret, now - 30000)));
    }

    Session newSession(String user) {
        Session s = new Session(sessionIds.incrementAndGet(), user);
        sessions.add(s);
        event("session " + s.id + " start, user " + user);
        return s;
    }

    /** The session's pool address, assigned on first call; null when the pool is exhausted. */
    synchronized String assignAddress(Session s) {
        if (s.address == null) {
            int i = usedAddresses.nextClearBit(0);
            if (settings.poolFirst + i > settings.poolLast) {
                event("address pool exhausted, user " + s.user);
                return null;
            }
            usedAddresses.set(i);
            s.address = lastAssignedAddress = TlvByteUtil.longToIp(settings.poolFirst + i);
            event("address " + s.address + " assigned to " + s.user);
        }
        return s.address;
    }

    /** Picks the server SPI, derives the data-plane keys from the client's keymat, registers. */
    synchronized void installKeys(Session s, long clientSpi, String keymat) {
        long spi;
        do {
            spi = 1 + RANDOM.nextInt(Integer.MAX_VALUE - 1);
        } while (bySpi.containsKey(spi));
        bySpi.remove(s.serverSpi);
        s.clientSpi = clientSpi;
        s.serverSpi = spi;
        s.crypto = new TunnelCrypto(clientSpi, spi, TunnelCrypto.keyBuffer(keymat), settings.enc, settings.auth);
        bySpi.put(spi, s);
        event("keys ready, user " + s.user + " client SPI " + clientSpi + " server SPI " + spi);
    }

    Session sessionById(int id) {
        for (Session s : sessions) if (s.id == id) return s;
        return null;
    }

    Session sessionBySpi(long spi) {
        return bySpi.get(spi);
    }

    synchronized void endSession(Session s, String why) {
        if (s.ended) return;
        s.ended = true;
        bySpi.remove(s.serverSpi);
        String address = s.address;
        s.address = null;
        if (address != null) usedAddresses.clear((int) (TlvByteUtil.ipToLong(address) - settings.poolFirst));
        event("session " + s.id + " end (" + why + "), user " + s.user + ", address " + address + " released");
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket c = tcp.accept();
                open.add(c);
                daemon(() -> {
                    try {
                        new ControlConnection(this, c).run();
                    } finally {
                        open.remove(c);
                    }
                }, "vpn-standin-control");
            } catch (IOException e) {
                if (!tcp.isClosed()) event("accept error: " + e);
            }
        }
    }

    private static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }
}
