/*
 * Runs one heartbeat round per start. Each start spawns a thread that may take a wake lock, checks
 * the shared second counter against a 45-second limit, sends a fixed packet through the VPN
 * connection, logs it, and asks PollingUtils to start this service again after heartPeriod
 * seconds, so rounds chain one after another. On timeout it tears down the VPN and SSL
 * connections, notifies observers and hands over to ReconnectService. State shared with other
 * classes lives in the static BYODVPNConnectionConfig.second and heartPeriod fields, and the
 * longest gap between rounds is kept in the hbLivetime preferences.
 */
package com.lorverio.vpn.core.task;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.ui.model.SystemConfigModel;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.PollingUtils;
import com.lorverio.vpn.util.WakeLockUtil;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.Date;

public class HeartbeatService extends Service {
    private WakeLockUtil wakeLock = null;
    private Dao<LogModel, Long> logDao;
    private Dao<SystemConfigModel, Long> configDao;
    Date startDate = new Date();
    Long heartbeatTime = startDate.getTime();
    /**
     * Starts at the service object's creation time, so the first round measures its gap from
     * creation; each round that completes moves it forward.
     */
    Long lastHeartbeatTime = heartbeatTime;
    /**
     * Identifier given to PollingUtils when scheduling; RekeyService passes this same constant to
     * stop the schedule, so both sides must keep using it.
     */
    public static final String CLASS_NAME = "com.lorverio.vpn.core.task.HeartbeatService";

    @Override
    public void onCreate() {
        try {
            // A SQLException leaves logDao null here; the round reloads it before writing any log
            // row.
            logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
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
        System.out.println("Service:onDestroy");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Each start gets its own thread, keeping the network and database work off the main
        // thread; the round itself schedules the next start.
        HeartbeatTask heartbeatTask = new HeartbeatTask();
        heartbeatTask.start();
    }

    class HeartbeatTask extends Thread {
        @Override
        public void run() {
            Date currentDate = new Date();
            heartbeatTime = currentDate.getTime();
            // Integer division truncates, so a 200999 ms gap counts as 200 seconds.
            Long elapsedSeconds = (heartbeatTime - lastHeartbeatTime) / 1000;
            try {
                // A wake lock is taken only when a config row has key wakeLock and value no; a
                // failed query just skips it.
                SystemConfigModel configModel = configDao.queryBuilder().where().eq("systemcfgKey", "wakeLock").and()
                        .eq("systemcfgValue", "no").queryForFirst();
                if (configModel != null) {
                    wakeLock.acquireWakeLock();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (logDao == null) {
                try {
                    logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // 心跳超时
            if (BYODVPNConnectionConfig.second >= 15 * 3) {
                if (BYODVPNConnectionConfig.heartPeriod == 5) {
                    try {
                        LogModel logModel = new LogModel();
                        logModel.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
                        logModel.setLogContent(HSVpnApi.getContext().getString(R.string.heartbeat_timeout));
                        logDao.create(logModel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BYODVPNConnectionConfig.heartPeriod = 15;
                    BYODVPNConnectionConfig.second = 0;
                    // The catch lets the disconnects below still run when stopping services
                    // throws.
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

                    // ReconnectService takes over. Returning skips the reschedule, so the polling
                    // chain ends here, and lastHeartbeatTime keeps its old value.
                    Intent intent = new Intent(HSVpnApi.getContext(), ReconnectService.class);
                    HSVpnApi.getContext().startService(intent);
                    return;
                } else {
                    BYODVPNConnectionConfig.heartPeriod = 5;
                    BYODVPNConnectionConfig.second = 0;
                }
            }
            BYODVPNConnectionConfig.second += BYODVPNConnectionConfig.heartPeriod;

            // send heartbeat
            sendHeartbeat();

            // Reschedules after 15000 or 5000 ms, depending on the current period; this is what
            // keeps rounds going.
            PollingUtils.startPollingService(HSVpnApi.getContext(), BYODVPNConnectionConfig.heartPeriod * 1000,
                    HeartbeatService.class, CLASS_NAME);

            /**
             * 只统计大于3分钟且小于30分钟的心跳包时间间隔
             */
            if (elapsedSeconds > 180 && elapsedSeconds < 1800) {
                SharedPreferences preferences = HSVpnApi.getContext().getSharedPreferences("hbLivetime",
                        Context.MODE_PRIVATE);
                Long storedMaxIntervalTime = preferences.getLong("maxIntervalTime", 0);
                // The stored maximum already includes the 10-second margin, so only a gap more
                // than 10 seconds longer than the last recorded one replaces it. For example, 200
                // s stores 210, a later 205 s is ignored, and a later 215 s stores 225.
                if (storedMaxIntervalTime < elapsedSeconds) {
                    Long liveTime = elapsedSeconds + 10;
                    SharedPreferences.Editor editor = HSVpnApi.getContext()
                            .getSharedPreferences("hbLivetime", Context.MODE_PRIVATE).edit();
                    // The same value goes in as a string under hblivetime and as a long under
                    // maxIntervalTime; apply writes it in the background.
                    editor.putString("hblivetime", liveTime.toString());
                    editor.putInt("hbFlag", 1);
                    editor.putLong("maxIntervalTime", liveTime);// save heartbeat maxIntervalTime
                    editor.apply();
                }
            }
            lastHeartbeatTime = heartbeatTime;
        }
    }

    /**
     * flip sets the limit to the 44 bytes written, so the array gets exactly those bytes. Sending
     * and logging each catch their own exceptions, so a failed send is still logged.
     */
    private void sendHeartbeat() {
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
        byte[] heartbeatbyte = new byte[heartbeat.limit()];
        heartbeat.get(heartbeatbyte);
        try {
            BYODVPNConnection.getInstance().sendToServer(heartbeatbyte);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            LogModel sendHeartbeatLog = new LogModel();
            sendHeartbeatLog.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            sendHeartbeatLog.setLogContent(HSVpnApi.getContext().getString(R.string.send_heartbate));
            logDao.create(sendHeartbeatLog);
            Log.d("heartbeat", "send heartbeat at " + WisdombudUtil.dataTimeFormat(new Date()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
