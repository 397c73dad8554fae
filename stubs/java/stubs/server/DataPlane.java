// Part of the VPN server stand-in (stands in for the VPN server this client logs in to; see VpnServerStandIn).
package stubs.server;

import com.lorverio.vpn.core.tlv.TlvByteUtil;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * UDP data plane of the VPN server stand-in: the server end of the client's VpnTunnelSender and
 * VpnTunnelReceiver, packets protected as in TunnelCrypto. Echoes heartbeats (ICMP echo requests
 * 0.0.0.0 -> 0.0.0.0, as HeartbeatService builds them), answers pings to the server's tunnel
 * address and ends the session on the client's logout datagram (CoreInterface.logout). Other
 * inner packets are counted and not routed. Heartbeat answers carry the session's host check value
 * in ICMP bytes 16..23 (as VpnTunnelReceiver reads it); a silenced user gets no answers at all.
 * Also sends the server's control commands (VpnTunnelReceiver, CtrlMessage) through the tunnel.
 */
final class DataPlane implements Runnable {
    private final VpnServerStandIn server;
    private final DatagramSocket socket;
    private final long serverTunnel;

    DataPlane(VpnServerStandIn server, DatagramSocket socket) {
        this.server = server;
        this.socket = socket;
        this.serverTunnel = TlvByteUtil.ipToLong(server.settings.serverTunnel);
    }

    @Override
    public void run() {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
                receive(p, Arrays.copyOf(buf, p.getLength()));
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) server.event("udp error: " + e);
            }
        }
    }

    private void receive(DatagramPacket p, byte[] data) throws IOException {
        Session s = server.sessionBySpi(TunnelCrypto.spiOf(data, data.length));
        byte[] in = s == null ? null : s.crypto.decap(data, data.length);
        if (in == null) {
            server.dropped.incrementAndGet();
            server.event("drop " + data.length + " bytes from " + p.getSocketAddress()
                    + (s == null ? ": unknown SPI" : ": verification failed"));
            return;
        }
        server.decrypted.incrementAndGet();
        if (!p.getSocketAddress().equals(s.udpPeer)) {
            s.udpPeer = p.getSocketAddress();
            server.event("udp peer of " + s.user + " is " + s.udpPeer);
        }
        ByteBuffer b = ByteBuffer.wrap(in);
        int ihl = (in[0] & 0x0F) * 4;
        boolean ipv4 = in.length >= 20 && (in[0] & 0xF0) == 0x40 && ihl >= 20 && in.length >= ihl + 8
                && (b.getShort(2) & 0xFFFF) == in.length;
        int proto = ipv4 ? in[9] : -1;
        long src = ipv4 ? b.getInt(12) & 0xFFFFFFFFL : -1, dst = ipv4 ? b.getInt(16) & 0xFFFFFFFFL : -1;
        if (proto == 1 && server.silenced.contains(s.user)) {
            server.event("icmp from " + s.user + " not answered (silence)");
        } else if (proto == 1 && in[ihl] == 8 && src == 0 && dst == 0) {
            if (s.hostCheck != 0 && in.length >= ihl + 24) b.putLong(ihl + 16, s.hostCheck);
            send(s, in);
            server.heartbeats.incrementAndGet();
            server.event("heartbeat from " + s.user + " echoed");
        } else if (proto == 1 && in[ihl] == 8 && dst == serverTunnel) {
            send(s, echoReply(in, ihl));
            server.pings.incrementAndGet();
            server.event("ping " + TlvByteUtil.longToIp(src) + " -> " + TlvByteUtil.longToIp(dst) + " answered");
        } else if (proto == 17 && in.length == ihl + 12 && b.getInt(ihl) == 0 && b.getShort(ihl + 4) == 12
                && b.getInt(ihl + 8) == 2) {
            server.endSession(s, "logout");
        } else {
            server.event("data from " + s.user + ": " + in.length + " bytes, protocol " + proto + ", not routed");
        }
    }

    /** Encrypts an inner packet for the session's client and sends it to its UDP source. */
    void send(Session s, byte[] inner) throws IOException {
        byte[] p = s.crypto.encap(inner, inner.length);
        socket.send(new DatagramPacket(p, p.length, s.udpPeer));
    }

    /** Control command cmd: IPv4 header (UDP, 0.0.0.0 -> 0.0.0.0), ports 0, length 16, type 1, cmd. */
    void command(Session s, int cmd) throws IOException {
        ByteBuffer p = ByteBuffer.allocate(36).put(new byte[] {0x45, 0, 0, 36, 0, 0, 0, 0, 64, 17});
        p.putShort(10, checksum(p.array(), 0, 20)).position(20);
        p.putInt(0).putShort((short) 16).putShort((short) 0).putInt(1).putInt(cmd);
        send(s, p.array());
    }

    /** Echo reply to an echo request: addresses swapped, type 0, IP and ICMP checksums redone. */
    static byte[] echoReply(byte[] req, int ihl) {
        byte[] r = req.clone();
        System.arraycopy(req, 12, r, 16, 4);
        System.arraycopy(req, 16, r, 12, 4);
        r[8] = 64;
        r[ihl] = 0;
        ByteBuffer b = ByteBuffer.wrap(r).putShort(10, (short) 0).putShort(ihl + 2, (short) 0);
        b.putShort(10, checksum(r, 0, ihl)).putShort(ihl + 2, checksum(r, ihl, r.length - ihl));
        return r;
    }

    static short checksum(byte[] b, int off, int len) {
        int sum = 0;
        for (int i = 0; i < len; i += 2) {
            sum += (b[off + i] & 255) << 8 | (i + 1 < len ? b[off + i + 1] & 255 : 0);
        }
        while (sum >>> 16 != 0) sum = (sum & 0xFFFF) + (sum >>> 16);
        return (short) ~sum;
    }
}
