// Part of the VPN server stand-in (stands in for the VPN server this client logs in to; see VpnServerStandIn).
package stubs.server;

import com.lorverio.vpn.core.tlv.TlvByteUtil;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * The VPN server stand-in's settings (keys documented in stubs/server/server.properties), parsed
 * once at start so a bad file fails there. Lists are kept in the comma-separated byte form the
 * project's TLV list encoding (type 4) takes.
 */
final class Settings {
    final Properties props;
    final InetAddress listen;
    final int tcpPort, udpPort, enc, auth;
    final String keystore, keystorePassword, serverTunnel, netmask, autoconnect;
    /** CA certificate (PEM) that client certificates must chain to; null = no client certificates. */
    final String clientCa;
    final long poolFirst, poolLast;
    /** Tag 17 and tag 19 values: "a,b,c,d,..." bytes; dns may be null. */
    final String dnsBytes, routeBytes;

    Settings(Properties p) throws UnknownHostException {
        props = p;
        listen = InetAddress.getByName(get("listen.address", "127.0.0.1"));
        tcpPort = Integer.parseInt(get("tcp.port", "0"));
        udpPort = Integer.parseInt(get("udp.port", "0"));
        keystore = get("tls.keystore", null);
        keystorePassword = get("tls.password", "changeit");
        clientCa = get("tls.clientca", null);
        enc = Integer.parseInt(get("tunnel.enc", String.valueOf(TunnelCrypto.ENC_AES256_CBC)));
        auth = Integer.parseInt(get("tunnel.auth", String.valueOf(TunnelCrypto.AUTH_HMAC_SHA256_128)));
        autoconnect = get("autoconnect", null);
        String[] pool = get("tunnel.pool", "10.8.0.2-10.8.0.50").split("-");
        poolFirst = TlvByteUtil.ipToLong(pool[0].trim());
        poolLast = TlvByteUtil.ipToLong(pool[1].trim());
        serverTunnel = get("tunnel.server", "10.8.0.1");
        netmask = get("tunnel.netmask", "255.255.255.0");
        String dns = get("tunnel.dns", "");
        dnsBytes = dns.isEmpty() ? null : dns.replaceAll("\\s", "").replace('.', ',');
        StringBuilder r = new StringBuilder();
        for (String route : get("tunnel.routes", "").split(",")) {
            String[] f = route.trim().split("/");
            if (f.length != 3) throw new IllegalArgumentException("tunnel.routes: net/mask/metric, got " + route);
            int m = Integer.parseInt(f[2]);
            r.append(r.length() == 0 ? "" : ",").append(f[0].replace('.', ',')).append(',')
                    .append(f[1].replace('.', ',')).append(',')
                    .append(m >>> 24).append(',').append(m >>> 16 & 255).append(',')
                    .append(m >>> 8 & 255).append(',').append(m & 255);
        }
        routeBytes = r.toString();
        new TunnelCrypto(0, 0, new byte[256], enc, auth); // rejects unknown algorithm numbers
    }

    /** account.USER.KEY, e.g. account.alice.password; null when absent. */
    String account(String user, String key) {
        return props.getProperty("account." + user + "." + key);
    }

    private String get(String key, String dflt) {
        String v = props.getProperty(key);
        return v == null ? dflt : v.trim();
    }
}
