/*
 * Runs one rekey round per start and schedules the next one. Each start stops the heartbeat
 * polling and HeartbeatService, may take a wake lock, and calls rekey on the shared SSL connection
 * with its config. It then asks PollingUtils to start this service again after REKEYPERIOD
 * seconds. Heartbeats are not restarted in this class.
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
import com.lorverio.vpn.ui.model.SystemConfigModel;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.PollingUtils;
import com.lorverio.vpn.util.WakeLockUtil;

import java.sql.SQLException;

public class RekeyService extends Service {
	private Dao<SystemConfigModel, Long> configDao;
	private WakeLockUtil wakeLock = null;
	/**
	 * Identifier given to PollingUtils so this service's own schedule can be told apart from the
	 * heartbeat one.
	 */
	public static final String CLASS_NAME = "com.lorverio.vpn.core.task.RekeyService";

	@Override
	public void onCreate() {
		try {
			configDao = new DaoHelper(HSVpnApi.getContext()).getDao(SystemConfigModel.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		wakeLock = new WakeLockUtil();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		wakeLock.releaseWakeLock();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d("RekeyService", "RekeyService");
		// 重协商时要关闭心跳包服务
		PollingUtils.stopPollingService(HSVpnApi.getContext(), HeartbeatService.class, HeartbeatService.CLASS_NAME);
		// Both the heartbeat schedule above and any running HeartbeatService are stopped, so no
		// new heartbeat round is started during the rekey.
		try {
			Intent heartService = new Intent(HSVpnApi.getContext(), HeartbeatService.class);
			HSVpnApi.getContext().stopService(heartService);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// The wake lock is taken only when a wakeLock row with value no exists; onDestroy
			// releases it.
			SystemConfigModel configModel = configDao.queryBuilder().where().eq("systemcfgKey", "wakeLock").and()
					.eq("systemcfgValue", "no").queryForFirst();
			if (configModel != null) {
				wakeLock.acquireWakeLock();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		final BYODSSLConnectionConfig config = BYODSSLConnectionConfig.getInstance();
		BYODSSLConnection.getInstance().rekey(config);
		// Scheduling happens after rekey returns, so the next round is timed from the end of this
		// one.
		PollingUtils.startPollingService(HSVpnApi.getContext(), BYODVPNConnectionConfig.REKEYPERIOD * 1000,
				RekeyService.class, CLASS_NAME);
	}
}
