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
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.SSLSocket;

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
    /** The second step (account.USER.secondStep) the AUTH reply asked for and not yet passed. */
    private String pending;
    private boolean closing;
    private String certificateCn;
    private static final String USB_KEY = "USBKey";

    ControlConnection(VpnServerStandIn server, Socket socket) {
        this.server = server;
        this.settings = server.settings;
        this.socket = socket;
        handlers.put((int) BYODMessage.BYOD_AUTH, this::auth);
        handlers.put((int) BYODMessage.BYOD_CLT_INFO, this::clientInfo);
        handlers.put((int) BYODMessage.BYOD_NEW_KEY, this::newKey);
        handlers.put((int) BYODMessage.BYOD_SMS_AUTH_REQ, r -> sendCode("sms", BYODMessage.BYOD_SMS_AUTH_REQ_RSP));
        handlers.put((int) BYODMessage.BYOD_SMS_AUTH, r -> checkCode("sms", r.getStringValue(134L),
                BYODMessage.BYOD_SMS_AUTH_RSP, 4, ResultCode.RESULT_MINUS_16));
        handlers.put((int) BYODMessage.BYOD_EMAIL_REQ, r -> sendCode("email", BYODMessage.BYOD_EMAIL_RSP));
        handlers.put((int) BYODMessage.BYOD_EMAIL_AUTH_CODE_REQ, r -> checkCode("email", r.getStringValue(139L),
                BYODMessage.BYOD_EMAIL_AUTH_CODE_RSP, 4, ResultCode.RESULT_MINUS_33));
        handlers.put((int) BYODMessage.BYOD_TOKEN_AUTH, r -> checkCode("token", r.getStringValue(161L),
                BYODMessage.BYOD_TOKEN_AUTH, 162, ResultCode.CM_AUTH_FAILED));
        handlers.put((int) BYODMessage.BYOD_CHANGE_PWD, this::changePassword);
        handlers.put((int) BYODMessage.BYOD_HOST_CHECK, this::hostCheckReply);
        handlers.put((int) BYODMessage.BYOD_RE_KEY, this::rekey);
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

    /** AUTH {1 user, 2 password}: checked against account.USER.password. Certificate login (type 1)
     *  sends the certificate's name and the fixed password "USBKey": the trusted client certificate
     *  alone logs in, as the account its CN names (account.CN.certificate=true). Other logins to
     *  an account with certificate=true also need a trusted client certificate naming the user. */
    private void auth(TlvContainer req) throws IOException {
        String user = req.getStringValue(1L), pwd = req.getStringValue(2L);
        boolean byCertificate = USB_KEY.equals(pwd);
        int status = byCertificate ? checkCertificate() : ResultCode.SUCCESS;
        if (byCertificate && status == ResultCode.SUCCESS) {
            user = certificateCn;
            if (!certificateAccount(user)) status = ResultCode.CLIENT_CERT_SUBJECT_VERIFY_FAILED;
        }
        String want = user == null ? null : settings.account(user, "password");
        if (!byCertificate && (want == null || pwd == null || !MessageDigest.isEqual(want.getBytes(StandardCharsets.UTF_8),
                pwd.getBytes(StandardCharsets.UTF_8)))) {
            status = ResultCode.USER_OR_PASSWORD_ERROR;
        } else if (!byCertificate && certificateAccount(user)) {
            status = checkCertificate();
            if (status == ResultCode.SUCCESS && !user.equals(certificateCn)) status = ResultCode.CLIENT_CERT_SUBJECT_VERIFY_FAILED;
        }
        if (status != ResultCode.SUCCESS) {
            server.event("user " + user + " rejected, status " + status);
            send(BYODMessage.BYOD_AUTH, tlv(4, status));
            closing = true;
            return;
        }
        session = server.newSession(user);
        TlvContainer reply = tlv(4, ResultCode.SUCCESS);
        String allow = settings.account(user, "allowPwdChange");
        if ("true".equalsIgnoreCase(allow) || "1".equals(allow)) put(reply, 132, 1);
        if (settings.autoconnect != null) put(reply, 136, settings.autoconnect);
        pending = settings.account(user, "secondStep");
        if ("sms".equals(pending)) put(reply, 133, 1);
        if ("email".equals(pending)) {
            put(reply, 138, 1);
            put(reply, 140, settings.account(user, "email"));
        }
        if ("token".equals(pending)) {
            put(reply, 160, "token");
            put(reply, 163, "Code shown on your token");
            server.event("token of " + user + " shows " + VpnServerStandIn.tokenCode(
                    settings.account(user, "tokenSecret"), System.currentTimeMillis()));
        }
        if ("firstlogin".equals(pending)) put(reply, 176, 1);
        String forgotPasswordUrl = settings.account(user, "forgotPasswordUrl");
        if (forgotPasswordUrl != null) put(reply, 150, forgotPasswordUrl);
        send(BYODMessage.BYOD_AUTH, reply);
    }

    /** SMS or email code request: a fresh code to the user's phone or mailbox (the output), 0. */
    private void sendCode(String step, int replyType) throws IOException {
        if (!loggedIn(replyType) || !step.equals(pending)) {
            send(replyType, tlv(4, ResultCode.CM_AUTH_FAILED));
            return;
        }
        server.sendCode(session.user, step);
        send(replyType, tlv(4, ResultCode.SUCCESS));
    }

    /** The second step's code: status 0 lets CLT_INFO through, else the handler's failure status. */
    private void checkCode(String step, String code, int replyType, int statusTag, int failure) throws IOException {
        boolean ok = loggedIn(replyType) && step.equals(pending) && code != null && ("token".equals(step)
                ? server.tokenValid(settings.account(session.user, "tokenSecret"), code.trim())
                : server.useCode(session.user, code.trim()));
        server.event(step + " code of " + (session == null ? null : session.user) + (ok ? " accepted" : " refused"));
        if (ok) pending = null;
        send(replyType, tlv(statusTag, ok ? ResultCode.SUCCESS : failure));
    }

    /**
     * CHANGE_PWD {1 user, 2 old, 3 new}, also on a connection without AUTH: with the right old
     * password and allowPwdChange or a pending first-login change, the new one replaces it.
     */
    private void changePassword(TlvContainer req) throws IOException {
        String user = req.getStringValue(1L), old = req.getStringValue(2L), pwd = req.getStringValue(3L);
        String want = user == null ? null : settings.account(user, "password");
        String allow = user == null ? null : settings.account(user, "allowPwdChange");
        boolean first = user != null && "firstlogin".equals(settings.account(user, "secondStep"));
        int status = ResultCode.SUCCESS;
        if (want == null || old == null || pwd == null || !want.equals(old)) {
            status = ResultCode.USER_OR_PASSWORD_ERROR;
        } else if (!first && !("true".equalsIgnoreCase(allow) || "1".equals(allow))) {
            status = ResultCode.RESULT_MINUS_14;
        } else {
            settings.props.setProperty("account." + user + ".password", pwd);
            if (first) settings.props.remove("account." + user + ".secondStep");
        }
        server.event("password change of " + user + (status == 0 ? " done" : " refused, status " + status));
        send(BYODMessage.BYOD_CHANGE_PWD_RSP, tlv(4, status));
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
        String check = settings.account(session.user, "hostcheck");
        if (check != null) {
            session.hostCheck = Long.parseLong(check.trim());
            send(BYODMessage.BYOD_HOST_CHECK, tlv(112, session.hostCheck));
            server.event("host check " + session.hostCheck + " sent to " + session.user);
        }
        send(BYODMessage.BYOD_KEY_DONE, tlv(4, ResultCode.SUCCESS));
    }

    /**
     * NEW_KEY {32, 16 keymat, 48 client SPI, 128}: data-plane keys, reply {4, 48, 49, 50, 51}, plus
     * the portal's URL and title {130, 131} when portal.url and portal.title are set.
     */
    private void newKey(TlvContainer req) throws IOException {
        String keymat = req.getStringValue(16L), spi = req.getStringValue(48L);
        if (!loggedIn(BYODMessage.BYOD_NEW_KEY) || session.address == null || keymat == null || spi == null
                || "newkey".equals(settings.account(session.user, "refuseKeys"))) {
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

    /** HOST_CHECK replies from the client: {112 "1"}, then {116 "0"}. */
    private void hostCheckReply(TlvContainer req) {
        if (!loggedIn(BYODMessage.BYOD_HOST_CHECK)) return;
        String v112 = req.getStringValue(112L), v116 = req.getStringValue(116L);
        server.event("host check reply from " + session.user + ": " + (v112 != null ? "112=" + v112 : "116=" + v116));
    }

    /**
     * RE_KEY {32, 16 keymat, 48 client SPI, 128, 51 session id} on a new connection: new server
     * SPI and keys from the new keymat, reply {4, 48, 49, 50, 51}.
     */
    private void rekey(TlvContainer req) throws IOException {
        String keymat = req.getStringValue(16L), spi = req.getStringValue(48L), id = req.getStringValue(51L);
        Session s = id == null ? null : server.sessionById(Integer.parseInt(id));
        boolean refused = s != null && "rekey".equals(settings.account(s.user, "refuseKeys"));
        if (s == null || s.ended || keymat == null || spi == null || refused) {
            server.event("RE_KEY refused, session " + id);
            send(BYODMessage.BYOD_RE_KEY, refused ? tlv(4, ResultCode.CM_AUTH_FAILED)
                    : tlv(4, ResultCode.CM_AUTH_FAILED, 48, 0, 49, 0, 50, 0));
            closing = true;
            return;
        }
        server.installKeys(s, Long.parseLong(spi), keymat);
        server.event("rekey of session " + s.id + ", user " + s.user);
        send(BYODMessage.BYOD_RE_KEY, tlv(4, ResultCode.SUCCESS, 48, s.serverSpi,
                49, settings.enc, 50, settings.auth, 51, s.id));
    }

    private boolean certificateAccount(String user) {
        return user != null && "true".equalsIgnoreCase(settings.account(user, "certificate"));
    }

    /** SUCCESS, with certificateCn set, when the client sent a certificate that chains to
     *  tls.clientca; CERTIFICATE_ERROR when it sent none or an untrusted one. */
    private int checkCertificate() {
        try {
            Certificate[] peer = ((SSLSocket) socket).getSession().getPeerCertificates();
            X509Certificate[] chain = Arrays.copyOf(peer, peer.length, X509Certificate[].class);
            server.clientCa.checkClientTrusted(chain, chain[0].getPublicKey().getAlgorithm());
            for (Rdn rdn : new LdapName(chain[0].getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) certificateCn = rdn.getValue().toString();
            }
            return ResultCode.SUCCESS;
        } catch (Exception e) {
            server.event("client certificate refused: " + e);
            return ResultCode.CERTIFICATE_ERROR;
        }
    }

    private boolean loggedIn(int type) {
        if (session == null) {
            server.event("message type " + type + " before AUTH");
            closing = true;
        } else if (pending != null && type == BYODMessage.BYOD_CLT_INFO) {
            server.event("CLT_INFO before the " + pending + " step");
            closing = true;
            return false;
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
