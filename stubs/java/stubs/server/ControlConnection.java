// Part of the VPN server stand-in (stands in for the VPN server this client logs in to; see VpnServerStandIn).
package stubs.server;

import com.lorverio.vpn.core.ResultCode;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.tlv.TlvBuilder;
import com.lorverio.vpn.core.tlv.TlvContainer;
import com.lorverio.vpn.core.tlv.TlvItem;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * One TLS control connection of the VPN server stand-in (the server side of what the client's
 * BYODSSLConnection and handlers speak): reads frames (version 0x21, flag, type u16, total length
 * u32, then TLVs), dispatches each to the handler registered for its type, writes one frame per
 * write. Add a message type by registering a handler in the constructor.
 */
final class ControlConnection implements Runnable {
    interface Handler {
        void handle(TlvContainer request) throws IOException;
    }

    private final VpnServerStandIn server;
    private final Settings settings;
    private final Socket socket;
    private final Map<Integer, Handler> handlers = new HashMap<>();
    private OutputStream out;
    private Session session;
    private boolean closing;

    ControlConnection(VpnServerStandIn server, Socket socket) {
        this.server = server;
        this.settings = server.settings;
        this.socket = socket;
        handlers.put((int) BYODMessage.BYOD_AUTH, this::auth);
        handlers.put((int) BYODMessage.BYOD_CLT_INFO, this::clientInfo);
        handlers.put((int) BYODMessage.BYOD_NEW_KEY, this::newKey);
    }

    @Override
    public void run() {
        server.event("control connection from " + socket.getRemoteSocketAddress());
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = s.getOutputStream();
            while (!closing) {
                byte[] head = new byte[8];
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head);
                int type = h.getShort(2) & 0xFFFF;
                long len = h.getInt(4) & 0xFFFFFFFFL;
                if ((head[0] & 0xF0) != 0x20 || len < 8 || len > 65536) {
                    throw new IOException("bad frame header " + Long.toHexString(h.getLong(0)));
                }
                byte[] payload = new byte[(int) len - 8];
                in.readFully(payload);
                TlvContainer request = TlvBuilder.decodeAll(payload);
                Handler handler = handlers.get(type);
                if (request == null || handler == null) {
                    server.event("ignored message type " + type + (request == null ? " (bad TLVs)" : ""));
                } else {
                    handler.handle(request);
                }
            }
        } catch (EOFException e) {
            // client closed
        } catch (Exception | LinkageError e) {
            server.event("control connection error: " + e);
        } finally {
            if (session != null && !session.keysReady()) {
                server.endSession(session, "control connection closed before keys");
            }
            server.event("control connection closed");
        }
    }

    /** AUTH {1 user, 2 password}: checked against account.USER.password. */
    private void auth(TlvContainer req) throws IOException {
        String user = req.getStringValue(1L), pwd = req.getStringValue(2L);
        String want = user == null ? null : settings.account(user, "password");
        if (want == null || pwd == null || !MessageDigest.isEqual(want.getBytes(StandardCharsets.UTF_8),
                pwd.getBytes(StandardCharsets.UTF_8))) {
            server.event("user " + user + " rejected");
            send(BYODMessage.BYOD_AUTH, tlv(4, ResultCode.USER_OR_PASSWORD_ERROR));
            closing = true;
            return;
        }
        session = server.newSession(user);
        TlvContainer reply = tlv(4, ResultCode.SUCCESS);
        String allow = settings.account(user, "allowPwdChange");
        if ("true".equalsIgnoreCase(allow) || "1".equals(allow)) put(reply, 132, 1);
        if (settings.autoconnect != null) put(reply, 136, settings.autoconnect);
        String forgotPasswordUrl = settings.account(user, "forgotPasswordUrl");
        if (forgotPasswordUrl != null) put(reply, 150, forgotPasswordUrl);
        send(BYODMessage.BYOD_AUTH, reply);
    }

    /** CLT_INFO {5, 6}: answer, then push SET_IP, SET_ROUTE and KEY_DONE. */
    private void clientInfo(TlvContainer req) throws IOException {
        if (!loggedIn(BYODMessage.BYOD_CLT_INFO)) return;
        server.event("client info local=" + req.getStringValue(5L) + " server=" + req.getStringValue(6L));
        send(BYODMessage.BYOD_CLT_INFO, tlv(4, ResultCode.SUCCESS));
        String address = server.assignAddress(session);
        if (address == null) {
            send(BYODMessage.BYOD_SET_IP, tlv(4, ResultCode.RESULT_MINUS_11));
            return;
        }
        TlvContainer ip = tlv(7, address, 8, settings.serverTunnel, 11, settings.netmask);
        if (settings.dnsBytes != null) put(ip, 17, settings.dnsBytes);
        // Tag 9 is registered as a number of width 0, which TlvBuilder cannot encode: written here.
        byte[] port = ByteBuffer.allocate(8).putShort((short) 9).putShort((short) 2)
                .putShort((short) server.udpPort()).array();
        send(BYODMessage.BYOD_SET_IP, ip, port);
        send(BYODMessage.BYOD_SET_ROUTE, tlv(19, settings.routeBytes));
        String resources = settings.account(session.user, "resources");
        if (resources != null) send(BYODMessage.BYOD_RESOURCE_LIST, tlv(32792, resourceList(resources)));
        send(BYODMessage.BYOD_KEY_DONE, tlv(4, ResultCode.SUCCESS));
    }

    /**
     * NEW_KEY {32, 16 keymat, 48 client SPI, 128}: data-plane keys, reply {4, 48, 49, 50, 51}, plus
     * the portal's URL and title {130, 131} when portal.url and portal.title are set.
     */
    private void newKey(TlvContainer req) throws IOException {
        String keymat = req.getStringValue(16L), spi = req.getStringValue(48L);
        if (!loggedIn(BYODMessage.BYOD_NEW_KEY) || session.address == null || keymat == null || spi == null) {
            server.event("NEW_KEY refused");
            send(BYODMessage.BYOD_NEW_KEY, tlv(4, ResultCode.CM_AUTH_FAILED));
            closing = true;
            return;
        }
        server.installKeys(session, Long.parseLong(spi), keymat);
        TlvContainer reply = tlv(4, ResultCode.SUCCESS, 48, session.serverSpi,
                49, settings.enc, 50, settings.auth, 51, session.id);
        String portalUrl = settings.props.getProperty("portal.url"), portalTitle = settings.props.getProperty("portal.title");
        if (portalUrl != null && portalTitle != null) { put(reply, 130, portalUrl); put(reply, 131, portalTitle); }
        send(BYODMessage.BYOD_NEW_KEY, reply);
    }

    /**
     * Tag 32792 from "GROUP:NAME=URL,NAME=URL;GROUP:..." in the layout ResourceListHandler reads:
     * two bytes, the group count, then per group byte 1, its name, 0, two bytes, its item count,
     * byte 1 and per item its name, 0, its URL, 0; byte 1 ends the list.
     */
    static String resourceList(String groups) {
        String[] list = groups.split(";");
        StringBuilder b = new StringBuilder("\1\1").append((char) list.length);
        for (String group : list) {
            String[] name = group.split(":", 2), items = name[1].split(",");
            b.append('\1').append(name[0]).append("\0\1\1").append((char) items.length).append('\1');
            for (String item : items) b.append(item.replaceFirst("=", "\0")).append('\0');
        }
        return b.append('\1').toString();
    }

    private boolean loggedIn(int type) {
        if (session == null) {
            server.event("message type " + type + " before AUTH");
            closing = true;
        }
        return session != null;
    }

    /** Writes one whole frame: header, TlvBuilder-encoded container, then any raw TLV bytes. */
    private void send(int type, TlvContainer body, byte[]... raw) throws IOException {
        byte[] tlvs = TlvBuilder.encodeContainer(body);
        int len = 8 + tlvs.length;
        for (byte[] r : raw) len += r.length;
        ByteBuffer f = ByteBuffer.allocate(len).put((byte) 0x21).put((byte) 0).putShort((short) type)
                .putInt(len).put(tlvs);
        for (byte[] r : raw) f.put(r);
        out.write(f.array());
        out.flush();
    }

    /** A container from tag, value pairs; values go through String.valueOf. */
    static TlvContainer tlv(Object... tagValue) {
        TlvContainer c = new TlvContainer();
        for (int i = 0; i < tagValue.length; i += 2) put(c, ((Number) tagValue[i]).longValue(), tagValue[i + 1]);
        return c;
    }

    static void put(TlvContainer c, long tag, Object value) {
        TlvItem item = new TlvItem();
        item.setTag(tag);
        item.setValue(String.valueOf(value));
        c.addEntry(item);
    }
}
