package com.lorverio.vpn.core.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.vpn.BYODVPNConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.ui.model.SystemConfigModel;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.PollingUtils;
import com.lorverio.vpn.util.WakeLockUtil;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.sql.SQLException;
import java.util.Date;

/**
 * The class is a service of querying vpnState
 * 
 * 
 */
public class VpnStateService extends Service {

	/** Class name of this service, used as the polling action <br> */
	public static final String SERVICE_CLASS_NAME = "com.lorverio.vpn.core.task.VpnStateService";

	/** Wake lock helper */
	private WakeLockUtil wakeLock = null;

	private Dao<LogModel, Long> logDao;

	private Dao<SystemConfigModel, Long> configDao;

	/*
	 * Called by the system when the service is first created. Do not call this method directly.
	 */
	@Override
	public void onCreate() {

		// log
		try {
			// A failure here also skips the next line, leaving both DAOs null.
			logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
			configDao = new DaoHelper(HSVpnApi.getContext()).getDao(SystemConfigModel.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// Create a wake lock
		wakeLock = new WakeLockUtil();
	}

	/*
	 * Called by the system to notify a Service that it is no longer used and is being removed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// release wake lock
		wakeLock.releaseWakeLock();
		System.out.println("Service:onDestroy");
	}

	/*
	 * The implementation of this method will be called by the framework to ask the global scheduler to schedule service. (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// Each start request spawns a new thread, so the database query and the disconnect run off
		// the main thread.
		new VpnStatePollThread().start();
	}

	/**
	 * Return the communication channel to the service
	 * 
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Null means the service cannot be bound; it is driven only through start requests.
		return null;
	}

	class VpnStatePollThread extends Thread {

		@Override
		public void run() {
			try {

				// acquire the wake lock depending on the "wakeLock" setting
				SystemConfigModel systemConfigModel = configDao.queryBuilder().where().eq("systemcfgKey", "wakeLock").and().eq("systemcfgValue", "no").queryForFirst();
				// The wake lock is taken only when a config row has key "wakeLock" and value "no";
				// with no such row, or after a query error, the poll runs without it.
				if (systemConfigModel != null) {
					wakeLock.acquireWakeLock();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			// if not isConnected, stop service VPN and call disConnect()
			boolean isConnected = WisdombudUtil.isServiceWorked("com.lorverio.vpn.core.vpn.BYODVPNConnection");

			if (!isConnected) {
				// stop VpnState service
				PollingUtils.stopPollingService(HSVpnApi.getContext(), VpnStateService.class, VpnStateService.SERVICE_CLASS_NAME);

				Intent vpnState = new Intent(HSVpnApi.getContext(), VpnStateService.class);
				HSVpnApi.getContext().stopService(vpnState);

				// call disConnect(), VPN disConnect
				BYODVPNConnectionConfig.getInstance().setConnectState(false);
				BYODVPNConnection.getInstance().disconnect();

				// Observers are notified after blank(), so each receives the config instance as it
				// stands after that call.
				BYODVPNConnectionConfig.blank();
				for (BYODObserver observer : BYODObserverManager.observerList) {
					observer.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
				}

				// log
				try {
					// onCreate leaves logDao null when its lookup threw, so it is fetched again
					// here before the disconnect entry is written.
					if (logDao == null) {
						logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
					}
					LogModel logModel = new LogModel();
					logModel.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
					logModel.setLogContent(HSVpnApi.getContext().getString(R.string.vpn_disconnect));
					logDao.create(logModel);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Polling has ended with the VPN; it starts again with the next connection.
				return;
			}

			// VpnState poll set
			PollingUtils.startPollingService(HSVpnApi.getContext(), 1000 * 60, VpnStateService.class, VpnStateService.SERVICE_CLASS_NAME);
		}
	}
}
