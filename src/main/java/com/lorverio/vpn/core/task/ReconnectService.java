/*
 * Reconnects the VPN after a drop. Each start command reloads the DAOs and launches a reconnect
 * run on its own thread unless one is already alive. A run may take a wake lock, waits 5 seconds
 * before the very first attempt and 60 seconds otherwise, then loops login attempts through
 * BYODSSLConnection under the user's auto-connect settings. A run ends on success, at the attempt
 * limit, when reConnectFlag goes false, or when the service is destroyed.
 */
package com.lorverio.vpn.core.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.ui.model.SystemConfigModel;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.WakeLockUtil;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class ReconnectService extends Service {
	private Dao<LogModel, Long> logDao = null;
	private Dao<SystemConfigModel, Long> configDao = null;
	private WakeLockUtil wakeLock = null;
	/**
	 * Static attempt count that lasts across runs and service instances and is never reset here.
	 * It picks the initial delay, appears in the log text and is compared with the auto-connect
	 * limit.
	 */
	public static int count = 0;// reconnect count
	/**
	 * Set back to true at the start of each reconnect loop and reached through the static
	 * accessors below.
	 */
	private static boolean firstRedirectUrlFlag = true;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * One run of reconnect attempts; startReconnect gives each run its own thread.
	 */
	Runnable reconnectRun = new Runnable() {
		@Override
		public void run() {
			try {
				SystemConfigModel configModel = configDao.queryBuilder().where().eq("systemcfgKey", "wakeLock").and()
						.eq("systemcfgValue", "no").queryForFirst();
				if (configModel != null) {
					wakeLock.acquireWakeLock();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
			Log.i("VPN", "Reconnect service start");
			// count is 0 only before the first attempt in the process, so every later run waits 60
			// seconds.
			if (count == 0) {
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				try {
					Thread.sleep(60 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			reconnectLoop(BYODSSLConnectionConfig.getInstance());
		}
	};
	volatile Thread reconnectThread = new Thread(reconnectRun);

	/**
	 * 尝试重连，在线程中尝试
	 */
	private synchronized void reconnectLoop(BYODSSLConnectionConfig config) {
		// Synchronized on the service, so two runs never loop at once. Each run first restores the
		// 15-second heartbeat period and zero count.
		BYODVPNConnectionConfig.heartPeriod = 15;
		BYODVPNConnectionConfig.second = 0;
		setFirstRedirectUrlFlag(true);
		// 用户设置需要自动重连次数
		int autoConnectNumber = BYODVPNConnectionConfig.getInstance().getAutoConnect();
		List<SystemConfigModel> systemConfigList = queryAutoConnectConfigs();

		// A null list from a failed query is treated the same as having no autoConnection row set
		// to yes, so no reconnect happens.
		if (systemConfigList == null || systemConfigList.isEmpty()) {
			return;
		} else {
			Log.i("Reconnect", "User config allow reconnect");
		}
		// reConnectFlag为true表示需要重连
		// A run ends when the service stops (onDestroy clears reconnectThread).
		while (BYODSSLConnectionConfig.getInstance().reConnectFlag && reconnectThread == Thread.currentThread()) {
			Log.i("Reconnect", "reConnectFlag is true, count " + count);
			// count rises before each attempt, so the first attempt is logged as 1.
			count++;
			// if smsflag, always try to reconnect. ignore the autoconnect
			if (BYODVPNConnectionConfig.getInstance().isSMS) {
				try {
					if (tryReconnect(config))
						return;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			// autoConnectNumber大于0表示尝试重连到指定的次数
			if (autoConnectNumber > 0) {
				try {
					logReconnectAttempt();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					if (!BYODSSLConnection.getInstance().tryLogin(config)) {
						// With a limit of 3 and count starting at 0, attempts 1 and 2 fail and
						// wait 60 s, then attempt 3 fails and the run ends without waiting.
						// Because count is kept, a later run starting at 3 makes one attempt,
						// since count becomes 4.
						if (count >= autoConnectNumber) {
							Log.d("Reconnect", "reconnect count >= autoConnectNumber");
							return;
						}
						Thread.sleep(60 * 1000);
					} else {
						BYODSSLConnection.getInstance().finishLogin(config);
						return;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// autoConnectNumber小于0表示断线后立马尝试重连，直到成功
			else if (autoConnectNumber < 0) {
				Log.d("Reconnect", "autoConnectNumber < 0");
				try {
					if (tryReconnect(config))
						return;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// autoConnectNumber等于0表示不尝试重连
			else {
				Log.d("Reconnect", "autoConnectNumber = 0");
				return;
			}
		}
	}

	public static boolean getFirstRedirectUrlFlag() {
		return firstRedirectUrlFlag;
	}

	public static void setFirstRedirectUrlFlag(boolean flag) {
		firstRedirectUrlFlag = flag;
	}

	public void startReconnect() {
		// A start during a run joins that run; a start after it begins a new run, as a Thread can be
		// started only once.
		if (!reconnectThread.isAlive()) {
			reconnectThread = new Thread(reconnectRun);
			reconnectThread.start();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		wakeLock.releaseWakeLock();
		// The interrupt cuts a sleep short; the loop then ends, as this is no longer its thread.
		reconnectThread.interrupt();
		reconnectThread = null;
		Log.i("VPN", "Reconnect service stop");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// The DAOs and wake lock helper are rebuilt on every start command; a run already
			// going reads these fields, so it uses the new objects.
			logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
			configDao = new DaoHelper(HSVpnApi.getContext()).getDao(SystemConfigModel.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		wakeLock = new WakeLockUtil();
		startReconnect();
		return Service.START_NOT_STICKY;
	}

	/**
	 * Returns true after finishLogin on success; on failure it waits 60 seconds and returns false.
	 * An interrupt during that wait reaches the loop, whose catch prints it and then checks the
	 * loop condition again.
	 */
	private boolean tryReconnect(BYODSSLConnectionConfig config) throws InterruptedException {
		try {
			logReconnectAttempt();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 尝试重连login
		if (!BYODSSLConnection.getInstance().tryLogin(config)) {
			Thread.sleep(60000);
			return false;
		}
		BYODSSLConnection.getInstance().finishLogin(config);
		return true;
	}

	/**
	 * Writes one log row with the current count; both callers catch its exceptions, so a logging
	 * failure does not skip the attempt.
	 */
	private void logReconnectAttempt() throws SQLException {
		String logContent = HSVpnApi.getContext().getString(R.string.auto_reconnect) + " " + count + " "
				+ HSVpnApi.getContext().getString(R.string.auto_reconnect_number);
		final LogModel log = new LogModel();
		log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
		log.setLogContent(logContent);
		logDao.create(log);
	}

	/**
	 * Returns the rows with key autoConnection and value yes, or null if the query throws.
	 */
	private List<SystemConfigModel> queryAutoConnectConfigs() {
		List<SystemConfigModel> systemConfigModels = null;
		try {
			systemConfigModels = configDao.queryBuilder().where().eq("systemcfgKey", "autoConnection").and().eq("systemcfgvalue",
					"yes").query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return systemConfigModels;

	}

}
