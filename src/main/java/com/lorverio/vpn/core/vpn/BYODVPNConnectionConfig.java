/*
 * Holds the state of one VPN session in a single shared instance. The state covers login details,
 * server address and port, tunnel addresses and mask, DNS and route lists, keying values such as
 * algorithms, key material and SPIs, and traffic counters. getInstance creates the instance on
 * first use, and every caller then reads and writes the same object; blank discards it so the next
 * call starts from default values. Static fields for heartbeat timing and other counters sit
 * beside it and keep their values through blank. The tunnel threads in this package add to the
 * byte counters, read md5 to recognise heartbeats, and clear connectState and vpnId when the
 * server sends control commands.
 */
package com.lorverio.vpn.core.vpn;

import com.lorverio.vpn.core.model.RouteModel;

import java.util.List;

public class BYODVPNConnectionConfig {

    /**
     * String codes kept as constants. SUCCESS is passed as the status to observers' msgFeedback
     * when VpnTunnelReceiver handles a logon disconnect.
     */
    public static final String LOGIN = "firstLogin";
    public static final String EMAIL = "email";
    public static final String SMS = "sms";
    public static final String REVALIDATE = "revalidate";
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";


    public static final int VPNMONITORSERVICE = 60;

    /**
     * Static and not final, so it can be changed at run time; blank does not restore it to 60 * 60
     * (3600).
     */
    public static int REKEYPERIOD = 60 * 60;

    public static int count = 0;

    /**
     * Running traffic totals. VpnTunnelReceiver adds the length of each plain data packet it
     * writes toward the device, and VpnAppMessageSender adds each read before sending it on. blank
     * zeroes both.
     */
    public long recieverBytes = 0;
    public long senderBytes = 0;

    //for heartbeat
    public static int heartPeriod = 15;

    /**
     * Heartbeat timing is shared statically. On every heartbeat VpnTunnelReceiver sets second to 0
     * and heartPeriod to 15, and heartPeriod * 1000 is the polling interval in milliseconds handed
     * to PollingUtils, so 15 gives 15000. A heartPeriod of 5 marks the shortened interval, which
     * the receiver restores to 15.
     */
    public static int second = 0;

    public static boolean isLogout = false;

    private long connectTime;
    /**
     * Public, and also reachable through isConnectState and setConnectState. VpnTunnelReceiver
     * sets it false before notifying observers on server commands 3, 4 and 5.
     */
    public boolean connectState = false;
    private boolean isSms = false;
    public boolean isSMS = false;
    private int autoConnect = 0;
    private int allowPwd = 0;
    private String userName;
    private String password;
    private String newPwd;
    private String serverAddress;
    private String port;
    private String connectName;
    private String localAddress;

    private List<String> dnsList;

    /**
     * Set to 0 by VpnTunnelReceiver when the server sends command 3.
     */
    private int vpnId;

    private List<RouteModel> routeList;

    private int rememberMe;

    private boolean isVpnEditPageOuted = false;

    /**
     * Lazily created shared instance. It is null until the first getInstance call and null again
     * after blank.
     */
    private static BYODVPNConnectionConfig config = null;

    public static BYODVPNConnectionConfig getInstance() {
        if (config == null) {
            config = new BYODVPNConnectionConfig();
        }
        return config;
    }

    /**
     * Zeroes the counters on the current instance, which getInstance creates if none exists, and
     * then drops the reference. The next getInstance therefore returns a new object with every
     * field at its default, such as connectState false and md5 0. References already held
     * elsewhere keep pointing at the old object, and static fields like heartPeriod, second, count
     * and isLogout keep their values.
     */
    public static void blank() {
        getInstance().recieverBytes = 0;
        getInstance().senderBytes = 0;
        config = null;
    }



    public int getAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(int autoConnect) {
        this.autoConnect = autoConnect;
    }

    public int getAllowPwd() {
        return allowPwd;
    }

    public void setAllowPwd(int allowPwd) {
        this.allowPwd = allowPwd;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private String sessionId;


    public int getRememberMe() {
        return rememberMe;
    }

    public void setRememberMe(int rememberMe) {
        this.rememberMe = rememberMe;
    }

    public List<RouteModel> getRouteList() {
        return routeList;
    }

    public void setRouteList(List<RouteModel> routeList) {
        this.routeList = routeList;
    }

    public List<String> getDnsList() {
        return dnsList;
    }

    public void setDnsList(List<String> dnsList) {
        this.dnsList = dnsList;
    }

    public int getVpnId() {
        return vpnId;
    }

    public void setVpnId(int vpnId) {
        this.vpnId = vpnId;
    }

    public boolean isVpnEditPageOuted() {
        return isVpnEditPageOuted;
    }

    public void setVpnEditPageOuted(boolean vpnEditPageOuted) {
        isVpnEditPageOuted = vpnEditPageOuted;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public String getConnectName() {
        return connectName;
    }

    public void setConnectName(String connectName) {
        this.connectName = connectName;
    }

    public String getSvrUdpPort() {
        return svrUdpPort;
    }

    public void setSvrUdpPort(String svrUdpPort) {
        this.svrUdpPort = svrUdpPort;
    }

    public boolean isConnectState() {
        return connectState;
    }

    public void setConnectState(boolean connectState) {
        this.connectState = connectState;
    }

    private String netmaskIpv4;

    public String getNetmaskIpv4() {
        return netmaskIpv4;
    }

    public void setNetmaskIpv4(String netmaskIpv4) {
        this.netmaskIpv4 = netmaskIpv4;
    }

    private int cltMaskPrefixLength;

    private String cltPrivIpv4;

    private String svrPrivIpv4;

    public int getCltMaskPrefixLength() {
        return cltMaskPrefixLength;
    }

    public void setCltMaskPrefixLength(int cltMaskPrefixLength) {
        this.cltMaskPrefixLength = cltMaskPrefixLength;
    }

    public String getCltPrivIpv4() {
        return cltPrivIpv4;
    }

    public void setCltPrivIpv4(String cltPrivIpv4) {
        this.cltPrivIpv4 = cltPrivIpv4;
    }

    public String getSvrPrivIpv4() {
        return svrPrivIpv4;
    }

    public void setSvrPrivIpv4(String svrPrivIpv4) {
        this.svrPrivIpv4 = svrPrivIpv4;
    }

    private String svrUdpPort;

    private String ipcompAlg;
    private String ipcompCpi;
    private short authAlg;
    private short encAlg;
    private String keymat;
    /**
     * These are boxed, so getSpi and getLocalSpi return null until a value is set.
     */
    private Long spi;
    private Long localSpi;

    /**
     * VpnTunnelReceiver treats an ICMP echo request as a heartbeat only if its payload is 0 or
     * equals this value.
     */
    private long md5;

    private String url;

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public boolean isSms() {
        return isSms;
    }

    public void setSms(boolean sms) {
        isSms = sms;
    }


    public long getMd5() {
        return md5;
    }

    public void setMd5(long md5) {
        this.md5 = md5;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIpcompAlg() {
        return ipcompAlg;
    }

    public void setIpcompAlg(String ipcompAlg) {
        this.ipcompAlg = ipcompAlg;
    }

    public String getIpcompCpi() {
        return ipcompCpi;
    }

    public void setIpcompCpi(String ipcompCpi) {
        this.ipcompCpi = ipcompCpi;
    }

    public short getAuthAlg() {
        return authAlg;
    }

    public void setAuthAlg(short authAlg) {
        this.authAlg = authAlg;
    }

    public short getEncAlg() {
        return encAlg;
    }

    public void setEncAlg(short encAlg) {
        this.encAlg = encAlg;
    }

    public String getKeymat() {
        return keymat;
    }

    public void setKeymat(String keymat) {
        this.keymat = keymat;
    }

    public Long getSpi() {
        return spi;
    }

    public void setSpi(Long spi) {
        this.spi = spi;
    }

    public Long getLocalSpi() {
        return localSpi;
    }

    public void setLocalSpi(Long localSpi) {
        this.localSpi = localSpi;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getNewPwd() {
        return newPwd;
    }

    public void setNewPwd(String newPwd) {
        this.newPwd = newPwd;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }


}
