/*
 * Stores one saved VPN connection profile as a database row. It holds the server, the port as
 * text, the login options stored as ints, the account credentials, and certificate details. Being
 * Serializable, it can be passed between screens inside an Intent or Bundle. toString returns only
 * the connection name, so lists and adapters that show the object display that name.
 */
package com.lorverio.vpn.ui.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable
public class VpnConfigInfo implements Serializable {

	/**
	 * Changing this value makes instances serialized with the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	private int vpnId;

	@DatabaseField
	private String connactionName;

	@DatabaseField
	private String vpnServer;

	/**
	 * Kept as a String, so nothing here checks that it is numeric or in the valid port range.
	 */
	@DatabaseField
	private String vpnPort;

	@DatabaseField
	private int autoLoginMe;  //是否启用自动登录

	@DatabaseField
	private int rememberMe;   //是否记住密码

	@DatabaseField
	private String userName;

	@DatabaseField
	private String password;

	@DatabaseField
	private int loginType;

	@DatabaseField
	private String isVisit;

	@DatabaseField
	private String cerAlias;  //证书别名

	@DatabaseField
	private String gmCertPwd;  //证书密码

	@DatabaseField
	private int gmLogin;

	public int getAutoLoginMe() {
		return autoLoginMe;
	}

	public String getCerAlias() {
		return cerAlias;
	}

	public String getConnactionName() {
		return connactionName;
	}

	public String getGmCertPwd() {
		return gmCertPwd;
	}

	public int getGmLogin() {
		return gmLogin;
	}

	public String getIsVisit() {
		return isVisit;
	}

	public int getLoginType() {
		return loginType;
	}

	public String getPassword() {
		return password;
	}

	public int getRememberMe() {
		return rememberMe;
	}

	public String getUserName() {
		return userName;
	}

	public int getVpnId() {
		return vpnId;
	}

	public String getVpnPort() {
		return vpnPort;
	}

	public String getVpnServer() {
		return vpnServer;
	}

	public void setAutoLoginMe(int autoLoginMe) {
		this.autoLoginMe = autoLoginMe;
	}

	public void setCerAlias(String cerAlias) {
		this.cerAlias = cerAlias;
	}

	public void setConnactionName(String connactionName) {
		this.connactionName = connactionName;
	}

	public void setGmCertPwd(String gmCertPwd) {
		this.gmCertPwd = gmCertPwd;
	}

	public void setGmLogin(int gmLogin) {
		this.gmLogin = gmLogin;
	}

	public void setIsVisit(String isVisit) {
		this.isVisit = isVisit;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setRememberMe(int rememberMe) {
		this.rememberMe = rememberMe;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setVpnId(int vpnId) {
		this.vpnId = vpnId;
	}

	public void setVpnPort(String vpnPort) {
		this.vpnPort = vpnPort;
	}

	public void setVpnServer(String vpnServer) {
		this.vpnServer = vpnServer;
	}

	@Override
	public String toString() {
		// Returns null when no name is set, so a widget showing this object shows nothing or
		// "null".
		return connactionName;
	}
}
