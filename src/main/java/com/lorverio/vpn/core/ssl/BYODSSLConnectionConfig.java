/*
 * Holds the settings for the SSL link in one lazily created instance: timeout, ports, the VPN
 * config and a reconnect flag. blank drops the instance, so the next getInstance starts again from
 * default field values.
 */
package com.lorverio.vpn.core.ssl;

import com.lorverio.vpn.ui.model.VpnConfigInfo;

public class BYODSSLConnectionConfig {
	public static final int SHORT_DELAY_MS = 5000;
	/**
	 * The receiver allocation thread treats the server as unresponsive after this many
	 * milliseconds (60 s) with no received frame.
	 */
	public static final int LONG_DELAY_MS = 60000;
	private static BYODSSLConnectionConfig instance;
	private int timeout;
	private int port;
	private int tcpPort;
	private VpnConfigInfo vpnConfig;
	/**
	 * This flag starts true in each new instance, including one created after blank.
	 */
	public boolean reConnectFlag=true;

	public static void blank() {
		instance = null;
	}

	public static BYODSSLConnectionConfig getInstance() {
		if (instance == null) {
			instance = new BYODSSLConnectionConfig();
		}
		return instance;
	}

	public int getTimeout() {
		return timeout;
	}

	public int getPort() {
		return port;
	}

	public VpnConfigInfo getVpnConfig() {
		return vpnConfig;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setTcpPort(int tcpPort) {
		this.tcpPort = tcpPort;
	}

	public void setVpnConfig(VpnConfigInfo vpnConfig) {
		this.vpnConfig = vpnConfig;
	}

}
