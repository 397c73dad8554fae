/*
 * Receives encrypted datagrams from the server, decrypts them, and uses resolveCode to sort each
 * one into a heartbeat, a server control command or ordinary traffic. Heartbeats reset the
 * missed-heartbeat count and the shared heartbeat timing. Commands restart the reconnect service,
 * tear the connection down or log the user out, and tell every registered observer the new state.
 * Everything else is counted in recieverBytes and written to the output stream toward the device.
 * The loop survives any exception and runs until running is cleared.
 */
package com.lorverio.vpn.core.vpn;

import android.content.Intent;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.model.CtrlMessage;
import com.lorverio.vpn.core.model.ICMPHeader;
import com.lorverio.vpn.core.model.IPHeader;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.task.HeartbeatService;
import com.lorverio.vpn.core.task.MonitorHbService;
import com.lorverio.vpn.core.task.ReconnectService;
import com.lorverio.vpn.core.tlv.TlvByteUtil;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.PhoneMessageUtil;
import com.lorverio.vpn.util.PollingUtils;
import com.lorverio.vpn.util.SecurityUtil;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.Date;

public class VpnTunnelReceiver extends Thread {

    public volatile boolean running = true;
    private Dao<LogModel, Long> logDao = null;


    protected ByteBuffer directBuffer = ByteBuffer.allocateDirect(32767);
    /**
     * Single receive buffer that packet reuses for every datagram. Its contents are copied out
     * before decryption, so the next receive can overwrite it.
     */
    private final byte[] buffer = new byte[32767];

    private final DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

    private final DatagramSocket socket;
    private final OutputStream output;

    /**
     * If the log database cannot be opened, the error is printed, logDao stays null and the thread
     * is still built.
     */
    public VpnTunnelReceiver(DatagramSocket socket, OutputStream output) {

        try {
            DaoHelper daoHelper = new DaoHelper(HSVpnApi.getContext());
            logDao = daoHelper.getDao(LogModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        this.socket = socket;
        this.output = output;
        this.setName("vpn reciever message tunnel thread");
    }

    // 10000: heartbeat, 10001: plain data, otherwise the control command
    private int resolveCode(byte[] bytes) {
        // Falls back to 10001 whenever the bytes fail to parse or match a pattern, so anything not
        // clearly a heartbeat or command reaches the device as data. The header's message length
        // must equal the array length, which keeps truncated or padded packets out of the special
        // cases.
        IPHeader ipHeader = IPHeader.createIPHeader(bytes);
        if (ipHeader == null)
            return 10001;


        if (ipHeader.getMessageLength() != bytes.length) {
            return 10001;
        }

        // Protocol 0x01 is ICMP. Only an echo request (type 8, code 0) whose payload is 0 or
        // equals the config md5 counts as a heartbeat; a ping with any other payload passes
        // through as data. The first 20 bytes are skipped as the IP header.
        if (ipHeader.getProtocolType() == 0x01) {
            ICMPHeader icmpHeader = ICMPHeader.createICMPHeader(TlvByteUtil.copyOfRange(
                    bytes, 20, bytes.length - 20));

            if (icmpHeader == null)
                return 10001;
            if (icmpHeader.getType() != 8
                    || icmpHeader.getCode() != 0)
                return 10001;
            if (icmpHeader.getPayload() != 0
                    && icmpHeader.getPayload() != BYODVPNConnectionConfig
                    .getInstance().getMd5())
                return 10001;

            return 10000;

        } else if (ipHeader.getProtocolType() == 0x11) {
            CtrlMessage ctrlMessage = CtrlMessage.createCtrlMessage(TlvByteUtil.copyOfRange(
                    bytes, 20, bytes.length - 20));

            if (ctrlMessage == null)
                return 10001;
            if (ctrlMessage.getSrcPort() != 0 || ctrlMessage.getDestPort() != 0)
                return 10001;

            if (ctrlMessage.getType() != 1)
                return 10001;

            return (int) ctrlMessage.getCommand();
        } else
            return 10001;
    }

    @Override
    public void run() {

        while (running) {
            try {

                socket.receive(packet);

                if (packet.getLength() <= 0) {
                    sleep(10);
                    continue;
                }

                // Decryption works on an exact-length copy of the received bytes.
                byte[] clearText = SecurityUtil.msgDecrypt(TlvByteUtil.copyOfRange(packet.getData(), 0, packet.getLength()), packet.getLength());
                String logMsg = "";
                int code = resolveCode(clearText);
                switch (code) {
                    case 10000://heartbeat

                        // Counts the heartbeat and clears the missed count that MonitorHbService
                        // tracks. If heartPeriod is 5, the polling HeartbeatService is stopped and
                        // restarted at 15 * 1000 = 15000 ms; either way second and heartPeriod end
                        // at 0 and 15.
                        HSVpnApi.HbCountFlag++;
                        MonitorHbService.missedHeartbeatCount = 0;
                        if (BYODVPNConnectionConfig.heartPeriod == 5) {// the heartbeat interval was shortened, restore the normal interval
                            BYODVPNConnectionConfig.second = 0;
                            BYODVPNConnectionConfig.heartPeriod = 15;
                            //stop heartbeat polling
                            PollingUtils.stopPollingService(HSVpnApi.getContext(), HeartbeatService.class, "com.lorverio.vpn.core.task.HeartbeatService");
                            // Stopping the service is wrapped so that a failure there still lets
                            // the restart go ahead.
                            try {
                                Intent heartbeatService = new Intent(HSVpnApi.getContext(), HeartbeatService.class);
                                HSVpnApi.getContext().stopService(heartbeatService);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            PollingUtils.startPollingService(HSVpnApi.getContext(), BYODVPNConnectionConfig.heartPeriod * 1000, HeartbeatService.class, "com.lorverio.vpn.core.task.HeartbeatService");
                        }
                        BYODVPNConnectionConfig.second = 0;
                        BYODVPNConnectionConfig.heartPeriod = 15;


                        logMsg = HSVpnApi.getContext().getString(R.string.reciever_heartbate);
                        Log.d("heartbeat", "receive heartbeat at " + WisdombudUtil.dataTimeFormat(new Date()));
                        break;
                    case 1:
                    case 2:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        try {
                            // Commands 1, 2 and 6 to 9 restart ReconnectService. Any running
                            // instance is stopped first, with errors printed, and then it is
                            // started again.
                            Intent vpnReConnectService = new Intent(HSVpnApi.getContext(), ReconnectService.class);
                            HSVpnApi.getContext().stopService(vpnReConnectService);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Intent vpnReConnectService = new Intent(HSVpnApi.getContext(), ReconnectService.class);
                        HSVpnApi.getContext().startService(vpnReConnectService);
                        logMsg = HSVpnApi.getContext().getString(R.string.reciever_disconn_dpidle);
                        break;
                    case 3:

                        // Command 3 stops all services, drops both the VPN and SSL connections,
                        // and clears vpnId and connectState. It then starts ReconnectService and
                        // notifies observers with the updated config. A failure in stopAllServices
                        // is printed and does not prevent the disconnects.
                        try {
                            BYODVPNConnection.getInstance().stopAllServices();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        BYODVPNConnection.getInstance().disconnect();
                        BYODSSLConnection.getInstance().disconnect();

                        BYODVPNConnectionConfig.getInstance().setVpnId(0);
                        BYODVPNConnectionConfig.getInstance().setConnectState(false);
                        vpnReConnectService = new Intent(HSVpnApi.getContext(), ReconnectService.class);
                        HSVpnApi.getContext().startService(vpnReConnectService);

                        for (BYODObserver observer : BYODObserverManager.observerList) {
                            observer.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
                        }

                        logMsg = HSVpnApi.getContext().getString(R.string.reciever_change_config);
                        break;
                    case 4:

                        // Command 4 stops the core service and the connection, then blanks the
                        // config. The getInstance calls that follow return a new object, so
                        // observers receive fresh defaults with connectState false. Observers then
                        // get msgFeedback with BYOD_DISCONN_LOGON, SUCCESS and the same log text.
                        CoreInterface.stopService();
                        BYODVPNConnection.getInstance().disconnect();
                        BYODVPNConnectionConfig.blank();
                        BYODVPNConnectionConfig.getInstance().setConnectState(false);
                        for (BYODObserver observer : BYODObserverManager.observerList) {
                            observer.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
                        }
                        logMsg = HSVpnApi.getContext().getString(R.string.reciever_disconn_logon);


                        for (BYODObserver observer : BYODObserverManager.observerList) {
                            observer.msgFeedback(BYODMessage.BYOD_DISCONN_LOGON, BYODVPNConnectionConfig.SUCCESS, logMsg);
                        }
                        break;
                    case 5:

                        // Command 5 does the same teardown as command 4 but sends no msgFeedback,
                        // only the state notice and the log line.
                        CoreInterface.stopService();
                        BYODVPNConnection.getInstance().disconnect();
                        BYODVPNConnectionConfig.blank();
                        BYODVPNConnectionConfig.getInstance().setConnectState(false);
                        for (BYODObserver observer : BYODObserverManager.observerList) {
                            observer.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
                        }
                        logMsg = HSVpnApi.getContext().getString(R.string.reciever_kickout);
                        break;
                    case 10001:
                        // Ordinary traffic is counted and written unchanged to the output stream,
                        // with one flush per packet.
                        BYODVPNConnectionConfig.getInstance().recieverBytes += clearText.length;
                        // write to system
                        output.write(clearText);
                        output.flush();
                        break;
                }

                // logMsg stays empty for data packets and for codes with no case, so only
                // heartbeats and handled commands are logged.
                if (!"".equals(logMsg))
                    PhoneMessageUtil.addLog(logMsg);
                continue;
            } catch (Exception e) {
                // Any failure in receiving, decryption, parsing or handling is printed and
                // followed by a 100 ms pause; the loop then continues while running is true.
                e.printStackTrace();
                try {
                    sleep(100);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
