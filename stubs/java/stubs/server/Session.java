// Part of the VPN server stand-in (stands in for the VPN server this client logs in to; see VpnServerStandIn).
package stubs.server;

import java.net.SocketAddress;

/**
 * One client login on the VPN server stand-in: from a successful AUTH until the logout datagram
 * (or the control connection closing before keys were agreed).
 */
public final class Session {
    final int id;
    final String user;
    volatile String address;
    volatile long clientSpi, serverSpi;
    volatile TunnelCrypto crypto;
    volatile SocketAddress udpPeer;
    volatile boolean ended;
    /** Host check value sent at login (0 = none); heartbeat answers carry it. */
    volatile long hostCheck;

    Session(int id, String user) {
        this.id = id;
        this.user = user;
    }

    public int id() { return id; }
    public String user() { return user; }
    /** Tunnel address from the pool, null before CLT_INFO or after the session ended. */
    public String address() { return address; }
    public long clientSpi() { return clientSpi; }
    public long serverSpi() { return serverSpi; }
    public boolean keysReady() { return crypto != null; }
    /** The client's UDP source, learnt from its first verified datagram. */
    public SocketAddress udpPeer() { return udpPeer; }
    public boolean ended() { return ended; }
}
