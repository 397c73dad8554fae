package com.lorverio.vpn.core.ssl;

import android.content.Context;
import android.security.KeyChain;
import android.util.Log;

import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.NativeClass;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.AuthMessage;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.ReKeyMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.task.HeartbeatService;
import com.lorverio.vpn.core.tlv.TlvBuilder;
import com.lorverio.vpn.core.tlv.TlvByteUtil;
import com.lorverio.vpn.core.tlv.TlvContainer;
import com.lorverio.vpn.core.tlv.TlvItem;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.PhoneMessageUtil;
import com.lorverio.vpn.util.PollingUtils;
import com.lorverio.vpnapi.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The SSL control channel to the VPN server. One connection at a time, with its three threads:
 * SslSendThread writes the queued messages, SslReceiveThread reads frames and hands them to
 * receive(), BYODSSLRecieverAllocation decodes them and runs their handlers. GM mode keeps the
 * connection in the native library. disconnect() is called from those threads themselves, so it
 * never joins them and never throws.
 */
public class BYODSSLConnection {
	private static final int RECEIVE_BUFFER_SIZE = 64 * 1024;
	private static BYODSSLConnection instance;

	private Socket socket;
	private boolean gm;
	private SslSendThread sendThread;
	private SslReceiveThread receiveThread;
	private BYODSSLRecieverAllocation allocation;

	public static synchronized BYODSSLConnection getInstance() {
		if (instance == null) {
			instance = new BYODSSLConnection();
		}
		return instance;
	}

	/**
	 * Closes the GM connection held by the native library.
	 */
	public static int clearScvpn() {
		try {
			return NativeClass.clearNativeScvpn();
		} catch (Throwable e) {
			Log.w("VPN", "clearScvpn", e);
			return -1;
		}
	}

	/**
	 * Opens the connection and sends the authentication request; a failure is reported to the
	 * observers as an SSL connect failure.
	 */
	public void connect(BYODSSLConnectionConfig config) {
		if (tryLogin(config)) {
			finishLogin(config);
		} else {
			for (BYODObserver observer : BYODObserverManager.observerList) {
				observer.msgFeedback(BYODMessage.BYOD_SSL_CONNECT, BYODVPNConnectionConfig.FAILURE,
						HSVpnApi.getContext().getString(R.string.connect_failure));
			}
		}
	}

	/**
	 * Opens a new SSL connection to the configured server and fills the addresses and user values
	 * of the VPN config. True when the connection is up.
	 */
	public boolean tryLogin(BYODSSLConnectionConfig config) {
		// Any earlier connection is closed first; its threads are told to stop, and their later
		// disconnect calls are ignored because they are no longer the current threads.
		disconnect();
		VpnConfigInfo info = config.getVpnConfig();
		if (info == null) {
			return false;
		}
		try {
			// A port that is missing or not a number throws here, lands in the catch and makes the
			// login return false.
			config.setPort(Integer.parseInt(info.getVpnPort().trim()));
			// This timeout bounds both the TCP connect and the TLS handshake in open().
			config.setTimeout(BYODSSLConnectionConfig.SHORT_DELAY_MS);
			String serverAddress;
			String localAddress;
			Socket newSocket = null;
			// In GM mode the native library holds the connection, so newSocket stays null; that
			// null is what sets gm below.
			if (info.getGmLogin() == 1) {
				// The certificate path and password are only handed over for certificate logins
				// that have a password.
				if (info.getLoginType() != 0 && info.getGmCertPwd() != null) {
					NativeClass.sendGmCertPath(HSVpnApi.getGmCertPath());
					NativeClass.sendGmCertPwd(info.getGmCertPwd());
				}
				// A nonzero result is a failure, and throwing sends it through the catch below.
				if (NativeClass.gmssl_connect(info.getVpnServer(), 1, info.getLoginType() != 0 ? 1 : 0,
						config.getPort()) != 0) {
					throw new IOException("gmssl_connect failed");
				}
				serverAddress = NativeClass.get_server_ip();
				localAddress = NativeClass.get_client_ip();
			} else {
				newSocket = open(info, config);
				serverAddress = newSocket.getInetAddress().getHostAddress();
				localAddress = newSocket.getLocalAddress().getHostAddress();
			}
			// socket and gm change together under the lock, so disconnect and startThreads always
			// see a matching pair.
			synchronized (this) {
				socket = newSocket;
				gm = newSocket == null;
			}
			BYODVPNConnectionConfig vpnConfig = BYODVPNConnectionConfig.getInstance();
			vpnConfig.setServerAddress(serverAddress);
			vpnConfig.setLocalAddress(localAddress);
			vpnConfig.setUserName(info.getUserName());
			vpnConfig.setPassword(info.getPassword());
			vpnConfig.setConnectName(info.getConnactionName());
			vpnConfig.setRememberMe(info.getRememberMe());
			vpnConfig.setUrl(info.getVpnServer());
			PhoneMessageUtil.addLog(HSVpnApi.getContext().getString(R.string.establish_an_ssl_connection_success));
			return true;
		} catch (Exception e) {
			Log.w("VPN", "SSL connection failed", e);
			PhoneMessageUtil.addLog(HSVpnApi.getContext().getString(R.string.establish_an_ssl_connection_failed));
			disconnect();
			return false;
		}
	}

	/**
	 * Starts the threads on the connection tryLogin opened and sends the authentication request.
	 */
	public void finishLogin(BYODSSLConnectionConfig config) {
		BYODSSLRecieverAllocation.flag = true;
		if (!startThreads(config)) {
			return;
		}
		VpnConfigInfo info = config.getVpnConfig();
		TlvContainer container = new TlvContainer();
		container.addEntry(item(1L, info.getUserName()));
		container.addEntry(item(2L, info.getPassword()));
		AuthMessage auth = new AuthMessage();
		auth.setData(TlvBuilder.encodeContainer(container));
		sendMessage(auth);
	}

	/**
	 * Changes the session's password on a new connection without authentication; the reply goes
	 * to PasswordChangeHandler, which closes the connection again.
	 */
	public void changePassword(String oldPwd, String newPwd) {
		BYODSSLConnectionConfig config = BYODSSLConnectionConfig.getInstance();
		// startThreads only runs when tryLogin succeeded. No authentication request is sent on
		// this connection.
		if (tryLogin(config) && startThreads(config)) {
			CoreInterface.firstChangePwd(oldPwd, newPwd);
		} else {
			for (BYODObserver observer : BYODObserverManager.observerList) {
				observer.msgFeedback(BYODMessage.BYOD_CHANGE_PWD_RSP, BYODVPNConnectionConfig.FAILURE,
						HSVpnApi.getContext().getString(R.string.connect_failure));
			}
		}
	}

	/**
	 * Sends a new key exchange on a new connection, off the calling (main) thread; the reply goes
	 * to RekeyHandler. When the server can't be reached the heartbeat polling that RekeyService
	 * stopped is started again.
	 */
	public void rekey(final BYODSSLConnectionConfig config) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!tryLogin(config) || !startThreads(config)) {
					// The heartbeat polling is started again only on this failure path.
					PollingUtils.startPollingService(HSVpnApi.getContext(), 0, HeartbeatService.class,
							HeartbeatService.class.getName());
					return;
				}
				PhoneMessageUtil.addLog(HSVpnApi.getContext().getString(R.string.send_rekey_msg));
				byte[] data = CoreInterface.keyExchangeData();
				String sessionId = BYODVPNConnectionConfig.getInstance().getSessionId();
				// The session id is appended as a tag-51 item only when one is known; otherwise
				// only the key exchange data is sent.
				if (sessionId != null) {
					TlvContainer container = new TlvContainer();
					container.addEntry(item(51L, sessionId));
					data = TlvByteUtil.concat(data, TlvBuilder.encodeContainer(container));
				}
				ReKeyMessage msg = new ReKeyMessage();
				msg.setData(data);
				sendMessage(msg);
			}
		}, "rekey").start();
	}

	/**
	 * Queues a message for the send thread; without one the message is dropped.
	 */
	public void send(BYODMessage msg) throws InterruptedException {
		// The field is read once, so a disconnect on another thread can't null it between the
		// check and the call.
		SslSendThread sender = sendThread;
		if (sender == null) {
			Log.w("VPN", "no SSL connection, message dropped: " + msg.getType());
			return;
		}
		sender.enqueue(msg);
	}

	public void sendMessage(BYODMessage msg) {
		try {
			send(msg);
		} catch (InterruptedException e) {
			Log.w("VPN", "send interrupted", e);
		}
	}

	/**
	 * Hands one whole frame from the receive thread to the allocation thread.
	 */
	public void receive(byte[] frame) throws InterruptedException {
		// The field is read once, as in send(). Frames that arrive after a disconnect are dropped.
		BYODSSLRecieverAllocation receiver = allocation;
		if (receiver != null) {
			receiver.enqueue(frame);
		}
	}

	/**
	 * Stops the three threads and closes the SSL side only; the configs stay. A call from a thread
	 * of an older connection is ignored, so it can't close a newer one.
	 */
	public void disconnect() {
		Thread current = Thread.currentThread();
		Socket oldSocket;
		boolean oldGm;
		synchronized (this) {
			// A stopping thread of an older connection may still call disconnect; without this
			// check it would tear down the connection that replaced it.
			if ((current instanceof SslSendThread && current != sendThread)
					|| (current instanceof SslReceiveThread && current != receiveThread)
					|| (current instanceof BYODSSLRecieverAllocation && current != allocation)) {
				return;
			}
			if (sendThread != null) {
				sendThread.running = false;
			}
			if (receiveThread != null) {
				receiveThread.running = false;
			}
			if (allocation != null) {
				allocation.running = false;
			}
			sendThread = null;
			receiveThread = null;
			allocation = null;
			// The socket is taken under the lock but closed outside it. Closing it also makes a
			// read blocked in the receive thread fail, so that thread can end.
			oldSocket = socket;
			oldGm = gm;
			socket = null;
			gm = false;
		}
		try {
			if (oldSocket != null) {
				oldSocket.close();
			}
		} catch (Throwable e) {
			Log.w("VPN", "close", e);
		}
		// GM has no Java socket, so the native side is cleared instead.
		if (oldGm) {
			clearScvpn();
		}
	}

	/**
	 * Call this only after tryLogin succeeded. If a disconnect got in between, the null socket
	 * throws here and the method returns false.
	 */
	private synchronized boolean startThreads(BYODSSLConnectionConfig config) {
		try {
			allocation = new BYODSSLRecieverAllocation();
			// GM mode has no Java streams, so null is passed instead.
			sendThread = new SslSendThread(gm ? null : socket.getOutputStream(), config);
			receiveThread = new SslReceiveThread(gm ? null : new BufferedInputStream(socket.getInputStream()),
					RECEIVE_BUFFER_SIZE, config);
		} catch (Exception e) {
			Log.w("VPN", "SSL threads", e);
			allocation = null;
			sendThread = null;
			receiveThread = null;
			return false;
		}
		// The allocation thread starts before the receive thread that feeds it, and both start
		// before the send thread whose messages draw the replies.
		allocation.start();
		receiveThread.start();
		sendThread.start();
		return true;
	}

	private static Socket open(VpnConfigInfo info, BYODSSLConnectionConfig config) throws Exception {
		InetAddress address = null;
		// Only the first IPv4 address is used. A host with only IPv6 addresses fails below.
		for (InetAddress candidate : InetAddress.getAllByName(info.getVpnServer().trim())) {
			if (candidate instanceof Inet4Address) {
				address = candidate;
				break;
			}
		}
		if (address == null) {
			throw new IOException("no IPv4 address for " + info.getVpnServer());
		}
		Socket plain = new Socket();
		plain.connect(new InetSocketAddress(address, config.getPort()), config.getTimeout());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers select the platform default. Null key managers, used for password
		// logins, present no client certificate.
		context.init(keyManagers(info), null, null);
		// autoClose is true, so closing the SSL socket also closes plain.
		SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(plain, address.getHostAddress(),
				config.getPort(), true);
		ssl.setSoTimeout(config.getTimeout());
		ssl.startHandshake();
		// The receive thread treats a read timeout as a lost connection.
		ssl.setSoTimeout(0);
		return ssl;
	}

	/**
	 * Certificate logins present the key and chain that the user chose from the credential store.
	 */
	private static KeyManager[] keyManagers(VpnConfigInfo info) throws Exception {
		// Password logins (type 0), or certificate logins without an alias, present no client
		// certificate.
		if (info.getLoginType() == 0 || info.getCerAlias() == null) {
			return null;
		}
		Context context = HSVpnApi.getContext();
		// KeyChain lookups may block and must not run on the main thread.
		PrivateKey key = KeyChain.getPrivateKey(context, info.getCerAlias());
		X509Certificate[] chain = KeyChain.getCertificateChain(context, info.getCerAlias());
		if (key == null || chain == null) {
			throw new IOException("no certificate for " + info.getCerAlias());
		}
		// This in-memory store only wraps the chosen key for KeyManagerFactory. load(null, null)
		// must run first, or setKeyEntry throws.
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("client", key, new char[0], chain);
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// This password must match the empty one given to setKeyEntry.
		factory.init(store, new char[0]);
		return factory.getKeyManagers();
	}

	private static TlvItem item(long tag, String value) {
		TlvItem item = new TlvItem();
		item.setTag(tag);
		item.setValue(value);
		return item;
	}
}
