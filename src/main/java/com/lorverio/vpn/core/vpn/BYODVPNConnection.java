/*
 * Runs the Android VPN service that carries device traffic over UDP to a VPN server.
 * onStartCommand records the service in the static instance and starts a worker thread. run reads
 * the server address and UDP port from the shared BYODVPNConnectionConfig and calls connectTunnel,
 * which opens a protected socket, establishes the tun interface, starts four pump threads and
 * writes the login to the local database and config singleton. On success run starts heartbeat,
 * rekey and state polling, then notifies the registered observers; disconnect and stopAllServices
 * undo this, while sendToServer and queuePacket hand packets to the running threads.
 */
package com.lorverio.vpn.core.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.model.RouteModel;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lorverio.vpn.core.task.HeartbeatService;
import com.lorverio.vpn.core.task.MonitorHbService;
import com.lorverio.vpn.core.task.ReconnectService;
import com.lorverio.vpn.core.task.RekeyService;
import com.lorverio.vpn.core.task.VpnStateService;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.BroadCastUtil;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.PollingUtils;
import com.lorverio.vpn.util.SecurityUtil;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * VPN连接类（用户移动BYOD使用）
 *
 */
public class BYODVPNConnection extends VpnService implements Handler.Callback, Runnable
{
    /**
     * Set by onStartCommand to the system-started service and handed out by getInstance.
     */
    public static BYODVPNConnection instance;
    private ParcelFileDescriptor tunInterface;
    private FileInputStream tunInputStream = null;
    private FileOutputStream tunOutputStream = null;
    private Dao<VpnConfigInfo, Long> vpnConfigDao = null;
    private Dao<LogModel, Long> logDao = null;
    private PendingIntent configIntent;
    /**
     * Public, and set to null by disconnect, so outside readers see null once the tunnel is
     * closed.
     */
    public DatagramSocket tunnelSocket = null;
    private Thread workerThread;
    /**
     * The four pump threads are each created and started by connectTunnel and stopped by
     * disconnect through their running flag.
     */
    private VpnTunnelSender udpSender;
    private VpnTunnelReceiver udpReceiver;
    private VpnAppMessageSender tunReader;
    private VpnAllocationReceiver packetQueue;

    static
    {
        // Loads the native library when the class is first loaded, before any instance exists.
        System.loadLibrary("encap");
    }

    public static BYODVPNConnection getInstance()
    {
        // Before any start command this builds an object with new, which has not been started by
        // the system as a service.
        if (instance == null)
        {
            instance = new BYODVPNConnection();
        }

        return instance;
    }

    public BYODVPNConnection()
    {
        try
        {
            // Each DAO gets its own DaoHelper; on SQLException the error is printed and that DAO
            // stays null.
            vpnConfigDao = new DaoHelper(HSVpnApi.getContext()).getDao(VpnConfigInfo.class);
            logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message message)
    {
        if (message != null)
        {
            // message.what is passed as a string resource id, so senders must put an R.string id
            // there; returning true marks the message handled.
            Toast.makeText(this, message.what, Toast.LENGTH_SHORT).show();
        }

        return true;
    }

    @Override
    public void onDestroy()
    {
        if (workerThread != null)
        {
            // The worker is interrupted first so a connect still in progress is not left running
            // while the services and tunnel are torn down.
            workerThread.interrupt();
        }
        stopAllServices();
        disconnect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Records the system-created service so getInstance returns this object instead of making
        // a new one.
        instance = this;
        if (workerThread != null)
        {
            // A repeated start interrupts the previous worker and starts a fresh one; the intent
            // and start id are not used.
            workerThread.interrupt();
        }
        workerThread = new Thread(this, "hillstone vpn thread");
        workerThread.start();
        // START_STICKY asks the system to recreate the service after it is killed, which runs the
        // connect again.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        try
        {
            // Logs out only while a connection is reported live; any failure is printed so
            // super.onUnbind still runs.
            if (CoreInterface.getVpnConnectState())
            {
                CoreInterface.logout();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return super.onUnbind(intent);
    }

    @Override
    public void run()
    {
        Log.i("VPN", "BYODVPNConnection service connect thread start");

        BYODVPNConnectionConfig config = BYODVPNConnectionConfig.getInstance();
        String svrUdpPort = config.getSvrUdpPort();
        // With no UDP port the connect is skipped, but the observers below are still notified.
        if (null != svrUdpPort && !"".equals(svrUdpPort))
        {
            int port = Integer.parseInt(svrUdpPort);
            if (connectTunnel(new InetSocketAddress(config.getServerAddress(), port)))
            {
                Log.d("VPN", "BYODVPNConnection service connect ok");
                Intent intent = new Intent(HSVpnApi.getContext(), MonitorHbService.class);
                HSVpnApi.getContext().startService(intent);
                // Heartbeat polls with a 0 interval, rekey every REKEYPERIOD times 1000 ms (a
                // value of 60 gives 60000 ms), and the state check every 60000 ms, one minute.
                PollingUtils.startPollingService(HSVpnApi.getContext(), 0, HeartbeatService.class,
                        "com.lorverio.vpn.core.task.HeartbeatService");
                PollingUtils.startPollingService(HSVpnApi.getContext(), BYODVPNConnectionConfig.REKEYPERIOD * 1000, RekeyService.class,
                        "com.lorverio.vpn.core.task.RekeyService");
                PollingUtils.startPollingService(HSVpnApi.getContext(), 60000, VpnStateService.class,
                        "com.lorverio.vpn.core.task.VpnStateService");

            }
            Log.d("VPN", "BYODVPNConnection service connect over");
        }
        // Runs after success, failure or a skipped connect; the config each observer receives has
        // its connect state set true only by a successful connectTunnel.
        for (BYODObserver observer : BYODObserverManager.observerList)
        {
            observer.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
        }
    }

    /**
     * 停止除心跳,保活外的服务
     */
    public void stopSecondaryServices()
    {

        // Cancels the rekey and state polls, stops those services, then this VPN service and
        // ReconnectService; unlike stopAllServices it leaves HeartbeatService and MonitorHbService
        // running.
        PollingUtils.stopPollingService(HSVpnApi.getContext(), RekeyService.class, "com.lorverio.vpn.core.task.RekeyService");
        PollingUtils.stopPollingService(HSVpnApi.getContext(), VpnStateService.class, "com.lorverio.vpn.core.task.VpnStateService");
        Intent intent = new Intent(HSVpnApi.getContext(), RekeyService.class);
        HSVpnApi.getContext().stopService(intent);
        intent = new Intent(HSVpnApi.getContext(), VpnStateService.class);
        HSVpnApi.getContext().stopService(intent);
        try
        {
            intent = new Intent(HSVpnApi.getContext(), BYODVPNConnection.class);
            HSVpnApi.getContext().stopService(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            intent = new Intent(HSVpnApi.getContext(), ReconnectService.class);
            HSVpnApi.getContext().stopService(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // 连接隧道，同时更新VPN连接信息，比如是否是自动登录，是否记住密码
    public synchronized boolean connectTunnel(InetSocketAddress address)
    {
        // Synchronized so overlapping start commands on one instance cannot build two tunnels at
        // once. An IOException tears down through disconnect and logs the failure. Any other
        // exception, such as a failed protect, a DAO error or a null tun, tears down through
        // disconnect, sleeps 100 ms and returns false.
        try
        {
            // udp连接建立
            tunnelSocket = new DatagramSocket();

            // protect exempts the socket from this VPN's own routes; without it the tunnel's UDP
            // packets would be routed back into the tun interface.
            if (!protect(tunnelSocket))
            {
                throw new IllegalStateException("Cannot protect the tunnel");
            }
            // Connecting fixes the peer, so the socket exchanges datagrams only with the server
            // address.
            tunnelSocket.connect(address);

            // The tun interface is built after the socket is protected and connected, and both
            // streams share its single file descriptor.
            buildTunInterface(BYODVPNConnectionConfig.getInstance());
            tunInputStream = new FileInputStream(tunInterface.getFileDescriptor()); // 输入流
            tunOutputStream = new FileOutputStream(tunInterface.getFileDescriptor()); // 输出流

            // udp发送线程
            udpSender = new VpnTunnelSender(tunnelSocket);
            // 读取虚拟网卡报文线程
            tunReader = new VpnAppMessageSender(tunInputStream);
            // 本地报文队列线程
            packetQueue = new VpnAllocationReceiver();
            // udp接收线程，写入虚拟网卡
            udpReceiver = new VpnTunnelReceiver(tunnelSocket, tunOutputStream);

            // Started only once the socket and both streams exist, since each thread was
            // constructed with them.
            udpSender.start();
            tunReader.start();
            packetQueue.start();
            udpReceiver.start();

            // The database step below marks one stored profile as visited (isVisit "1") and every
            // profile under another connection name as "0".
            VpnConfigInfo vpnConfig = BYODSSLConnectionConfig.getInstance().getVpnConfig();
            // 先同时满足服务器IP地址、端口号、用户名都匹配的vpn配置信息
            List<VpnConfigInfo> vpnConfigs = vpnConfigDao.queryBuilder().where().eq("vpnServer", vpnConfig.getVpnServer()).and().eq("userName",
                    vpnConfig.getUserName()).and().eq("vpnPort", vpnConfig.getVpnPort()).query();
            // An exact match on server, user name and port is tried first; the connection name is
            // used only when that finds nothing.
            if (vpnConfigs.isEmpty())
            {
                // 如果没有上面的条件匹配，则查询是否有对应服务器连接名的VPN配置信息
                vpnConfigs = vpnConfigDao.queryBuilder().where().eq("connactionName", vpnConfig.getConnactionName()).query();
                // In this branch only RememberMe 0 stores an empty password; any other value
                // stores SecurityUtil.encrypt of the entered password.
                if (vpnConfig.getRememberMe() == 0)
                {
                    if (vpnConfigs.isEmpty())
                    {
                        // 初始化VPN登录信息表
                        VpnConfigInfo config = new VpnConfigInfo();
                        config.setIsVisit("1");
                        config.setPassword("");
                        config.setConnactionName(vpnConfig.getConnactionName());
                        config.setUserName(vpnConfig.getUserName());
                        config.setVpnId(vpnConfig.getVpnId());
                        config.setVpnPort(vpnConfig.getVpnPort());
                        config.setVpnServer(vpnConfig.getVpnServer());
                        config.setRememberMe(vpnConfig.getRememberMe());
                        config.setAutoLoginMe(vpnConfig.getAutoLoginMe());
                        config.setGmLogin(vpnConfig.getGmLogin());
                        config.setGmCertPwd(vpnConfig.getGmCertPwd());                                            //国密CA证书密码
                        config.setLoginType(vpnConfig.getLoginType());
                        config.setCerAlias(vpnConfig.getCerAlias());                                                //国密证书别名
                        vpnConfigDao.create(config);
                    }
                    else
                    {
                        // 进行有VPN登录信息更新
                        VpnConfigInfo config = vpnConfigs.get(0);
                        config.setIsVisit("1");
                        config.setRememberMe(vpnConfig.getRememberMe());
                        config.setAutoLoginMe(vpnConfig.getAutoLoginMe());
                        config.setGmLogin(vpnConfig.getGmLogin());
                        config.setGmCertPwd(vpnConfig.getGmCertPwd());
                        config.setPassword("");
                        config.setLoginType(vpnConfig.getLoginType());
                        config.setCerAlias(vpnConfig.getCerAlias());                                              //国密证书别名
                        vpnConfigDao.update(config);
                    }

                }
                else
                {
                    if (vpnConfigs.isEmpty())
                    {
                        // 初始化VPN登录信息表
                        VpnConfigInfo config = new VpnConfigInfo();
                        config.setConnactionName(vpnConfig.getConnactionName());
                        config.setIsVisit("1");
                        config.setPassword(SecurityUtil.encrypt(vpnConfig.getPassword()));
                        config.setUserName(vpnConfig.getUserName());
                        config.setVpnId(vpnConfig.getVpnId());
                        config.setVpnPort(vpnConfig.getVpnPort());
                        config.setVpnServer(vpnConfig.getVpnServer());
                        config.setRememberMe(vpnConfig.getRememberMe());
                        config.setAutoLoginMe(vpnConfig.getAutoLoginMe());
                        config.setGmLogin(vpnConfig.getGmLogin());
                        config.setGmCertPwd(vpnConfig.getGmCertPwd());
                        config.setLoginType(vpnConfig.getLoginType());
                        config.setCerAlias(vpnConfig.getCerAlias());                                              //国密证书别名
                        vpnConfigDao.create(config);
                    }
                    else
                    {
                        // 进行有VPN登录信息更新
                        VpnConfigInfo config = vpnConfigs.get(0);
                        config.setIsVisit("1");
                        config.setPassword(SecurityUtil.encrypt(vpnConfig.getPassword()));
                        config.setRememberMe(vpnConfig.getRememberMe());
                        config.setAutoLoginMe(vpnConfig.getAutoLoginMe());
                        config.setGmLogin(vpnConfig.getGmLogin());
                        config.setGmCertPwd(vpnConfig.getGmCertPwd());
                        config.setLoginType(vpnConfig.getLoginType());
                        config.setCerAlias(vpnConfig.getCerAlias());                                            //国密证书别名
                        vpnConfigDao.update(config);
                    }
                }

                // Runs after the insert or update, so the row just written under the current
                // connection name keeps isVisit "1".
                List<VpnConfigInfo> vpnConfigInfos = vpnConfigDao.queryBuilder().where().ne("connactionName", vpnConfig.getConnactionName()).query();
                // 将不符合条件的配置信息更新
                if (!vpnConfigInfos.isEmpty())
                {
                    for (VpnConfigInfo info : vpnConfigInfos)
                    {
                        info.setIsVisit("0");
                        vpnConfigDao.update(info);
                    }
                }

                // Re-queried after the write so the vpnId copied into the config comes from the
                // stored row; with no match the config's vpnId is left unchanged.
                vpnConfigs = vpnConfigDao.queryBuilder().where().eq("connactionName", vpnConfig.getConnactionName()).query();
                if (!vpnConfigs.isEmpty())
                    BYODVPNConnectionConfig.getInstance().setVpnId(vpnConfigs.get(0).getVpnId());
            }
            else
            {
                // 有VPN登录信息需要更新数据库
                VpnConfigInfo config = vpnConfigs.get(0);
                // Here only RememberMe 1 keeps an encrypted password and other values clear it.
                // Example: server, user and port match with RememberMe 0, so the stored password
                // becomes empty, the row is marked "1" and other connection names "0".
                if (vpnConfig.getRememberMe() == 1)
                {
                    config.setPassword(SecurityUtil.encrypt(vpnConfig.getPassword()));
                }
                else
                {
                    config.setPassword("");
                }
                config.setRememberMe(vpnConfig.getRememberMe());
                config.setAutoLoginMe(vpnConfig.getAutoLoginMe());
                config.setGmLogin(vpnConfig.getGmLogin());
                config.setGmCertPwd(vpnConfig.getGmCertPwd());
                config.setIsVisit("1");
                config.setLoginType(vpnConfig.getLoginType());
                config.setCerAlias(vpnConfig.getCerAlias());                                              //国密证书别名
                vpnConfigDao.update(config);

                List<VpnConfigInfo> vpnConfigInfos = vpnConfigDao.queryBuilder().where().ne("connactionName", config.getConnactionName()).query();
                // 将不符合条件的配置信息更新
                if (!vpnConfigInfos.isEmpty())
                {
                    for (VpnConfigInfo info : vpnConfigInfos)
                    {
                        info.setIsVisit("0");
                        vpnConfigDao.update(info);
                    }
                }
                BYODVPNConnectionConfig.getInstance().setVpnId(config.getVpnId());
            }
            // Reaching here means the connect succeeded, so the reconnect counter restarts at 0.
            ReconnectService.count = 0;
            BYODVPNConnectionConfig.getInstance().setConnectTime(System.currentTimeMillis());
            BYODVPNConnectionConfig.getInstance().setConnectState(true);
            BYODVPNConnectionConfig.getInstance().setPort(vpnConfig.getVpnPort());
            BYODVPNConnectionConfig.getInstance().setUserName(vpnConfig.getUserName());
            // The config singleton keeps the password as entered, not the encrypted form written
            // to the database.
            BYODVPNConnectionConfig.getInstance().setPassword(vpnConfig.getPassword());
            BYODVPNConnectionConfig.getInstance().setConnectName(vpnConfig.getConnactionName());
            BYODVPNConnectionConfig.getInstance().setRememberMe(vpnConfig.getRememberMe());
            // Logs the resolved host address and the port.
            Log.i("VPN",
                    String.format("\u8fde\u63a5VPN\u670d\u52a1\u5668 %s \u7aef\u53e3 %d \u8fde\u63a5\u6210\u529f\uff01", address.getAddress().getHostAddress(), address.getPort()));
            // 数据库添加连接vpn成功日志
            LogModel log = new LogModel();
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            log.setLogContent(HSVpnApi.getContext().getString(R.string.connect_vpn_server_success));
            logDao.create(log);
            //广播登录成功结果
            BroadCastUtil.sendResultBroadCast("login success");

            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Releases whatever was built before the failure and sets the connect state to false
            // before the failure is logged.
            disconnect();
            // getHostString gives the host as it was given, without a reverse lookup.
            Log.i("VPN",
                    String.format("\u8fde\u63a5VPN\u670d\u52a1\u5668 %s \u7aef\u53e3 %d \u8fde\u63a5\u5931\u8d25\uff01", address.getHostString(), address.getPort()));

            // 数据库添加连接vpn失败日志
            try
            {
                LogModel log = new LogModel();
                log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
                log.setLogContent(HSVpnApi.getContext().getString(R.string.connect_vpn_server_failure));
                logDao.create(log);
            }
            catch (SQLException e1)
            {
                e1.printStackTrace();
            }

            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            disconnect();
            try
            {
                Thread.sleep(100);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }
            return false;
        }
    }

    public void sendToServer(byte[] data)
    {
        try
        {
            // A packet sent before connectTunnel or after disconnect is dropped, because the
            // sender is null then.
            if (udpSender != null)
            {
                udpSender.enqueue(data);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Stops the four threads only by clearing their running flags and dropping the references,
     * without waiting for them to end; returns true once finished.
     */
    public boolean disconnect()
    {
        // 断开连接，要去资源释放以及虚拟网卡关闭

        // 连接
        if (null != udpSender)
        {
            udpSender.running = false;
            udpSender = null;
        }
        if (null != udpReceiver)
        {
            udpReceiver.running = false;
            udpReceiver = null;
        }

        // 本地应用
        if (null != tunReader)
        {
            tunReader.running = false;
            tunReader = null;
        }
        if (null != packetQueue)
        {
            packetQueue.running = false;
            packetQueue = null;
        }

        // Each resource has its own try, so a failure closing one is printed and the rest are
        // still closed.
        try
        {
            if (tunInterface != null)
            {
                tunInterface.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            if (tunInputStream != null)
            {
                tunInputStream.close();
                tunInputStream = null;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            if (tunOutputStream != null)
            {
                tunOutputStream.close();
                tunOutputStream = null;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        try
        {
            if (tunnelSocket != null)
            {
                tunnelSocket.close();
                tunnelSocket = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Also stops this service, so a disconnect from elsewhere ends the VPN service; the byte
        // counters reset so the next session counts from zero.
        Intent intent = new Intent(HSVpnApi.getContext(), BYODVPNConnection.class);
        HSVpnApi.getContext().stopService(intent);
        BYODVPNConnectionConfig.getInstance().setConnectState(false);

        BYODVPNConnectionConfig.getInstance().recieverBytes = 0L;
        BYODVPNConnectionConfig.getInstance().senderBytes = 0L;
        return true;
    }

    /**
     * 停止VPN相关的轮询及后台服务
     */
    public void stopAllServices()
    {
        // Cancels every poll and stops every service the connect path started, heartbeat and
        // MonitorHbService included.
        PollingUtils.stopPollingService(HSVpnApi.getContext(), HeartbeatService.class, "com.lorverio.vpn.core.task.HeartbeatService");
        PollingUtils.stopPollingService(HSVpnApi.getContext(), RekeyService.class, "com.lorverio.vpn.core.task.RekeyService");
        PollingUtils.stopPollingService(HSVpnApi.getContext(), VpnStateService.class, "com.lorverio.vpn.core.task.VpnStateService");
        Intent intent = new Intent(HSVpnApi.getContext(), HeartbeatService.class);
        HSVpnApi.getContext().stopService(intent);
        intent = new Intent(HSVpnApi.getContext(), RekeyService.class);
        HSVpnApi.getContext().stopService(intent);
        intent = new Intent(HSVpnApi.getContext(), VpnStateService.class);
        HSVpnApi.getContext().stopService(intent);
        try
        {
            intent = new Intent(HSVpnApi.getContext(), ReconnectService.class);
            HSVpnApi.getContext().stopService(intent);
            intent = new Intent(HSVpnApi.getContext(), MonitorHbService.class);
            HSVpnApi.getContext().stopService(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void buildTunInterface(BYODVPNConnectionConfig connectionConfig) throws Exception
    {
        // The earlier interface is reused only when one exists and no config is given; a non-null
        // config always builds a new one.
        if ((tunInterface != null) && (connectionConfig == null))
        {
            Log.i("VPN", "Using the previous interface");
            return;
        }

        Builder builder = new Builder();
        // 1400 bytes is the largest packet the interface passes between applications and the
        // tunnel.
        builder.setMtu(1400);
        String ipaddress = connectionConfig.getCltPrivIpv4();
        // add IP address
        builder.addAddress(ipaddress, connectionConfig.getCltMaskPrefixLength());

        Log.i("VPN", "Address add " + ipaddress + "/" + connectionConfig.getCltMaskPrefixLength());
        List<RouteModel> routeList = connectionConfig.getRouteList();
        //设置路由策略
        for (RouteModel route : routeList)
        {
            // Each route has its own try, so a route the Builder rejects is written to the log
            // table and skipped instead of stopping the build.
            try
            {
                builder.addRoute(route.getRoute(), route.getPrefixLength());
                Log.i("VPN", "Route add " + route.getRoute() + "/" + route.getPrefixLength());
            }
            catch (Exception e)
            {
                LogModel vpnlog = new LogModel();
                vpnlog.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
                vpnlog.setLogContent(route.getRoute() + " " + HSVpnApi.getContext().getString(R.string.avoid_unavailable_address));
                logDao.create(vpnlog);
                Log.i("VPN", route.getRoute() + "/" + route.getPrefixLength() + HSVpnApi.getContext().getString(R.string.avoid_unavailable_address));
            }
        }

        List<String> dnsList = connectionConfig.getDnsList();
        // set DNS
        if ((dnsList != null) && (!dnsList.isEmpty()))
        {
            for (String dns : dnsList)
            {
                builder.addDnsServer(dns);
                Log.i("VPN", "DNS set " + dns + " all right");
            }
        }
        builder.addSearchDomain("");

        // The server address labels the session, and establish returns the descriptor that
        // connectTunnel wraps in its two streams.
        tunInterface = builder.setSession(connectionConfig.getServerAddress()).setConfigureIntent(configIntent).establish();
    }

    /**
     * 发送本地应用报文到发送队列，进行报文发送
     *
     * @param packet
     */
    public void queuePacket(byte[] packet)
    {
        try
        {
            // Hands a packet read from local applications to the queue thread; with no tunnel up
            // the packet is dropped.
            if (packetQueue != null)
                packetQueue.enqueue(packet);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
