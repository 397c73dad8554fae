/*
 * Watches the heartbeat counter in HSVpnApi.HbCountFlag from a background thread, holding a wake
 * lock from onCreate until onDestroy. Every 20 seconds it compares the counter with its value from
 * before the wait. When it has not moved, the service sends a backup heartbeat packet itself and
 * counts a miss. On the sixth miss it tears down the VPN and SSL connections, notifies observers,
 * starts ReconnectService and stops itself, and stopping runs onDestroy, which ends the loop.
 */
package com.lorverio.vpn.core.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.util.WakeLockUtil;

import java.nio.ByteBuffer;

public class MonitorHbService extends Service {
	/**
	 * Set true by onCreate and false by onDestroy; the loop checks it before each wait.
	 */
	public static boolean running = true;
	private int lastHbCount = 0;
	private int currentHbCount = 0;
	/**
	 * Static and never reset in this class, so misses add up across checks that are not
	 * consecutive and across service instances. Teardown fires only when the count equals 6, which
	 * takes at least 120 seconds of waits.
	 */
	public static int missedHeartbeatCount = 0;
	Thread monitorThread;
	private WakeLockUtil wakeLock = new WakeLockUtil();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed; all work begins in
		// onCreate, not here.
		return Service.START_STICKY;
	}

	@Override
	public void onCreate() {
		wakeLock.acquireWakeLock();// 锁定CPU,让系统在接到hb时不进入休眠
		running = true;
		monitorThread = new Thread() {
			public void run() {
				monitorLoop();
				super.run();
			};
		};
		monitorThread.start();
	}

	@Override
	public void onDestroy() {
		wakeLock.releaseWakeLock();// 释放CPU
		// The interrupt ends the loop in its sleep; running also stops it at its next check.
		running = false;
		monitorThread.interrupt();
		monitorThread = null;
	}

	/**
	 * Puts the heartbeat state back to its defaults (15-second period, zero count), then tears
	 * down in the same order as the heartbeat timeout in HeartbeatService.
	 */
	private void disconnectAndStop() {
		BYODVPNConnectionConfig.heartPeriod = 15;
		BYODVPNConnectionConfig.second = 0;
		try {
			BYODVPNConnection.getInstance().stopAllServices();
		} catch (Exception e) {
			e.printStackTrace();
		}
		BYODVPNConnection.getInstance().disconnect();
		BYODSSLConnection.getInstance().disconnect();
		BYODVPNConnectionConfig.getInstance().setVpnId(0);
		BYODVPNConnectionConfig.getInstance().setConnectState(false);
		for (BYODObserver observer : BYODObserverManager.observerList) {
			observer.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
		}
		// 开启尝试重连的服务，如果用户开启自动重连，则进入重连，如果不用开启，则不重连
		Intent intent = new Intent(HSVpnApi.getContext(), ReconnectService.class);
		HSVpnApi.getContext().startService(intent);
		// 结束此服务
		Intent stopIntent = new Intent(HSVpnApi.getContext(), MonitorHbService.class);
		// Stopping runs onDestroy, which clears running and interrupts the monitor thread, so the
		// loop exits instead of checking again.
		HSVpnApi.getContext().stopService(stopIntent);
	}

	/**
	 * Sends the same fixed 44-byte packet as HeartbeatService; a failed send is only printed, and
	 * no log row is written.
	 */
	private void sendHeartbeatPacket() {
		// 构造heartbeat的buf
		ByteBuffer heartbeat = ByteBuffer.allocate(65535);
		heartbeat.put((byte) 0x45);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x2C);
		heartbeat.put((byte) 0x40);
		heartbeat.put((byte) 0x19);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x20);
		heartbeat.put((byte) 0x01);
		heartbeat.put((byte) 0x5A);
		heartbeat.put((byte) 0xB9);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x08);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0xB7);
		heartbeat.put((byte) 0xE6);
		heartbeat.put((byte) 0x40);
		heartbeat.put((byte) 0x19);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.put((byte) 0x00);
		heartbeat.flip();
		// send the packet
		byte[] heartbeatbyte = new byte[heartbeat.limit()];
		heartbeat.get(heartbeatbyte);
		try {
			BYODVPNConnection.getInstance().sendToServer(heartbeatbyte);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void monitorLoop() {
		while (running) {
			/**
			 * 在此获取到前端发送的心跳计数器数据
			 */
			lastHbCount = HSVpnApi.HbCountFlag;
			try {
				Thread.sleep(20 * 1000);
			} catch (InterruptedException e) {
				// Interrupted by onDestroy: the connection is being torn down, so no check follows.
				break;
			}
			// A counter that moved during the wait means heartbeats are arriving; for example, 7
			// before and 7 after counts as a miss.
			currentHbCount = HSVpnApi.HbCountFlag;
			if (currentHbCount == lastHbCount) {
				Log.i("Monitor Hb", "back hb send");
				sendHeartbeatPacket();
				missedHeartbeatCount++;
				// The context check guards the Intents built in disconnectAndStop.
				if (missedHeartbeatCount == 6 && HSVpnApi.getContext() != null) {
					disconnectAndStop();
				}
			}
		}
	}
}
