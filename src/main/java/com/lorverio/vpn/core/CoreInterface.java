/*
 * Static entry points that drive a VPN session through two process-wide singletons: the SSL
 * control connection, which carries login, key-exchange, client-info, password and
 * verification-code messages, and the VPN tunnel connection with its shared config. Most request
 * methods follow one pattern: fill TlvItems with numeric tags, add them to a TlvContainer, encode
 * it with TlvBuilder, set the bytes as a message's data and pass the message to BYODSSLConnection.
 * Some values written here, such as key material, the local SPI and the new password, stay in
 * BYODVPNConnectionConfig for later steps to read. logout sends an in-tunnel logout frame before
 * it tears down both connections and the services, so the tunnel socket is still open when that
 * frame is sent.
 */
package com.lorverio.vpn.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.error.SecureVpnException;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.message.AuthCodeMessage;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.ChangePwdMessage;
import com.lorverio.vpn.core.message.CltInfoMessage;
import com.lorverio.vpn.core.message.EmailAuthCodeReqMessage;
import com.lorverio.vpn.core.message.EmailReqMessage;
import com.lorverio.vpn.core.message.NewKeyMessage;
import com.lorverio.vpn.core.message.SmsAuthMessage;
import com.lorverio.vpn.core.message.TokenAuthMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lorverio.vpn.core.task.LoginService;
import com.lorverio.vpn.core.tlv.TlvBuilder;
import com.lorverio.vpn.core.tlv.TlvByteUtil;
import com.lorverio.vpn.core.tlv.TlvContainer;
import com.lorverio.vpn.core.tlv.TlvItem;
import com.lorverio.vpn.core.vpn.BYODVPNConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.SecurityUtil;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.net.DatagramPacket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.Date;

public class CoreInterface {
    public static final int VpnPrepareRequestCode = 0xD903; // VPN权限授权请求码
    /**
     * submitTokenOTPVerify sets this to 1 after it sends a token message; nothing in this class
     * sets it back to 0.
     */
    public static int sendSecFlag = 0;
    /**
     * 构造方法
     */
    public CoreInterface() {

    }

    /**
     * The caller's config is stored on the shared SSL config singleton before connect reads it, so
     * a later login replaces the settings of an earlier one.
     */
    public static void login(VpnConfigInfo config) {
        BYODSSLConnectionConfig sslConfig = BYODSSLConnectionConfig.getInstance();
        sslConfig.setVpnConfig(config);
        BYODSSLConnection.getInstance().connect(sslConfig);
    }

    /**
     * Teardown runs in a fixed order: notify the gateway through the tunnel, clear the redirect
     * settings, record a log row, close the tunnel and SSL connections, stop the services, then
     * tell each observer. Each risky step has its own try, so a step that fails does not stop the
     * steps after it.
     */
    public static void logout() {
        // 构建IP（最简IP帧）
        ByteBuffer ipData = ByteBuffer.allocate(65535);
        // The frame is written byte by byte: a 20-byte IPv4 header, an 8-byte UDP header and a
        // 4-byte payload, 32 bytes in all. Both addresses and both ports are left as zero.
        ipData.put((byte) 0x45); // IP4
        ipData.put((byte) 0x00);
        //ip长度
        ipData.put((byte) 0x00);
        ipData.put((byte) 0x20);
        ipData.put((byte) 0xA4);
        ipData.put((byte) 0x16);
        ipData.put((byte) 0x00);
        ipData.put((byte) 0x00);
        ipData.put((byte) 0x20); // ttl=32
        ipData.put((byte) 0x11); // up protocol,17=UDP
        ipData.put((byte) 0xF6); // checksum
        ipData.put((byte) 0xB7);
        ipData.put((byte) 0x00); // local ip
        ipData.put((byte) 0x00);
        ipData.put((byte) 0x00);
        ipData.put((byte) 0x00);
        ipData.put((byte) 0x00); // remote ip
        ipData.put((byte) 0x00);
        ipData.put((byte) 0x00);
        ipData.put((byte) 0x00);

        ipData.put((byte) 0x00); // udp ports
        ipData.put((byte) 0x00);
        ipData.put((byte) 0x00);
        ipData.put((byte) 0x00);
        ipData.put((byte) 0x00); // udp length
        ipData.put((byte) 0x0C);
        ipData.put((byte) 0x0C); // udp checksum
        ipData.put((byte) 0xF3);
        // payload
        ipData.put((byte) 0x00);
        ipData.put((byte) 0x00);
        ipData.put((byte) 0x00);
        ipData.put((byte) 0x02); // logout

        ((Buffer) ipData).flip();
        // After the flip above, the limit equals the number of bytes put, 32 here, so logoutBytes
        // gets only the frame and not the rest of the 65535-byte buffer. The flip is called
        // through Buffer so that it binds to Buffer.flip, which every runtime has, and not to the
        // covariant ByteBuffer override found in newer class libraries.
        byte[] logoutBytes = new byte[ipData.limit()];
        ipData.get(logoutBytes);

        try {
            // The frame is encrypted with SecurityUtil.msgEncrypt before it is sent. The packet is
            // built without an address, so DatagramSocket.send needs tunnelSocket to be connected;
            // if it is not, send throws and the catch below lets logout carry on.
            byte[] encryptData = SecurityUtil.msgEncrypt(logoutBytes, logoutBytes.length);
            DatagramPacket packet = new DatagramPacket(encryptData, encryptData.length);
            BYODVPNConnection.getInstance().tunnelSocket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The stored redirect url and title are removed even when sending the logout frame failed.
        clearConfigs();
        try {
            // Records the disconnect in the LogModel table through an ORMLite DAO. A SQLException
            // is printed and teardown continues.
            LogModel logModel = new LogModel();
            logModel.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            logModel.setLogContent(HSVpnApi.getContext().getString(R.string.disconnect_connect));
            DaoHelper helper = new DaoHelper(HSVpnApi.getContext());
            Dao<LogModel, Long> logDao = helper.getDao(LogModel.class);
            logDao.create(logModel);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            // The tunnel is closed only after the logout frame has gone out over its socket.
            BYODVPNConnection.getInstance().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            BYODSSLConnection.getInstance().disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            stopService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each observer gets the VPN config singleton in the state the teardown steps above left
        // it.
        for (BYODObserver observer : BYODObserverManager.observerList) {
            observer.vpnStateNotice(BYODVPNConnectionConfig.getInstance());
        }
    }

    /**
     * Closes only the SSL control connection. Unlike logout, it sends no logout frame and does not
     * touch the tunnel, the services or the observers.
     */
    public static void disconnect() {
        BYODSSLConnection.getInstance().disconnect();
    }

    /**
     * Stops LoginService and the BYODVPNConnection service through the Android context, then also
     * has the connection singleton stop its own services. Calling stopService on a service that is
     * not running has no effect.
     */
    public static void stopService() {
        // 停止登录服务
        Intent loginService = new Intent(HSVpnApi.getContext(), LoginService.class);
        HSVpnApi.getContext().stopService(loginService);
        // 停止通讯服务
        Intent vpnService = new Intent(HSVpnApi.getContext(), BYODVPNConnection.class);
        HSVpnApi.getContext().stopService(vpnService);
        BYODVPNConnection.getInstance().stopAllServices();

    }


    public static BYODVPNConnectionConfig getConfig() {
        return BYODVPNConnectionConfig.getInstance();
    }

    /**
     * Each call makes fresh key material and a new local SPI through keyExchangeData, which
     * overwrite the ones in the VPN config, before the NEW_KEY message is sent.
     */
    public static void newKey()
    {
        NewKeyMessage newKeyMessage = new NewKeyMessage();
        newKeyMessage.setData(keyExchangeData());
        BYODSSLConnection.getInstance().sendMessage(newKeyMessage);
    }

    /**
     * The key exchange TLVs that NEW_KEY and RE_KEY carry, with a fresh key material and local
     * SPI kept in the VPN config.
     */
    public static byte[] keyExchangeData()
    {
        // create crypt lib parameter
        // TAG=32, crypt type
        TlvItem cryptItem = new TlvItem();
        // Tag 32 carries the crypt type as decimal text, here "3".
        cryptItem.setTag(32L);
        cryptItem.setValue(String.valueOf(3L));

        // set key for crypto / key material
        // TAG=16
        String keymat = WisdombudUtil.buildRandom(6);
        // The same random string goes into the message and into the VPN config, and each call
        // replaces the stored one.
        TlvItem keyItem = new TlvItem();
        keyItem.setTag(16L);
        keyItem.setValue(keymat);
        BYODVPNConnectionConfig.getInstance().setKeymat(keymat);
        // local spi
        TlvItem localSpiItem = new TlvItem();
        localSpiItem.setTag(48L);
        // The SPI is a random int. It is sent as decimal text and widened to long for the config,
        // so a negative int stays negative: -5 becomes "-5" and -5L.
        int lSpi = WisdombudUtil.nextInt();
        localSpiItem.setValue(String.valueOf(lSpi));
        BYODVPNConnectionConfig.getInstance().setLocalSpi((long) lSpi);

        // message type
        TlvItem msgTypeItem = new TlvItem();
        // Tag 128 is the message-type field, always the two-character text "00" here.
        msgTypeItem.setTag(128L);
        msgTypeItem.setValue("00");

        // 构造新密钥交换消息
        TlvContainer container = new TlvContainer();
        // Entries are encoded in the order they are added: crypt type, key material, local SPI,
        // message type.
        container.addEntry(cryptItem);
        container.addEntry(keyItem);
        container.addEntry(localSpiItem);
        container.addEntry(msgTypeItem);

        // 发送新密钥交换消息
        return TlvBuilder.encodeContainer(container);
    }

    public static void sendCltInfoMsg(final BYODMessage msg) {
        // server address
        TlvItem serverAddrItem = new TlvItem();
        serverAddrItem.setTag(6L);
        // Both addresses are read from the VPN config at call time. The local address (tag 5) is
        // added before the server address (tag 6).
        serverAddrItem.setValue(BYODVPNConnectionConfig.getInstance()
                .getServerAddress());

        // local address
        TlvItem localAddrItem = new TlvItem();
        localAddrItem.setTag(5L);
        localAddrItem.setValue(BYODVPNConnectionConfig.getInstance()
                .getLocalAddress());

        TlvContainer container = new TlvContainer();
        container.addEntry(localAddrItem);
        container.addEntry(serverAddrItem);

        final byte[] data = TlvBuilder.encodeContainer(container);

        final CltInfoMessage cltMsg = new CltInfoMessage();
        cltMsg.setData(data);
        BYODSSLConnection.getInstance().sendMessage(cltMsg);
    }

    /**
     * 修改密码
     *
     * @param oldPwd
     * @param newPwd
     */
    public static void changePwd(String oldPwd, String newPwd)
    {
        // BYODSSLConnection.changePassword builds this message itself, while firstChangePwd below
        // builds its own ChangePwdMessage.
        BYODSSLConnection.getInstance().changePassword(oldPwd,newPwd);
    }

    /**
     * 修改密码
     *
     * @param oldPwd
     */
    public static void firstChangePwd(String oldPwd, String newPwd)
    {
        // Tag 1 carries the user name from the VPN config, tag 2 carries oldPwd and tag 3 the new
        // password.
        TlvItem userItem = new TlvItem();
        userItem.setTag(1L);
        userItem.setValue(BYODVPNConnectionConfig.getInstance().getUserName());
        TlvItem oldPwdItem = new TlvItem();
        oldPwdItem.setTag(2L);
        oldPwdItem.setValue(oldPwd);
        TlvItem newPwdItem = new TlvItem();
        newPwdItem.setTag(3L);
        newPwdItem.setValue(newPwd);
        TlvContainer container = new TlvContainer();
        container.addEntry(userItem);
        container.addEntry(oldPwdItem);
        container.addEntry(newPwdItem);
        ChangePwdMessage msg = new ChangePwdMessage();
        msg.setData(TlvBuilder.encodeContainer(container));
        // The new password is stored in the VPN config before the try, so it is kept even if
        // sending then fails.
        BYODVPNConnectionConfig.getInstance().setNewPwd(newPwd);
        try
        {
            // msg.encode() is used only to build the hex text for the log; the message itself goes
            // out through sendMessage.
            final String msgInfo = HSVpnApi.getContext().getString(R.string.send_change_pwd_msg) + TlvByteUtil.toSpacedHexString(msg.encode());
            Log.i("VPN", msgInfo);
            BYODSSLConnection.getInstance().sendMessage(msg);
        } catch (SecureVpnException e)
        {
            // A SecureVpnException is printed and not rethrown, so the caller gets no sign of
            // failure.
            e.printStackTrace();
        }
    }

    /**
     * 提交验证码
     *
     * @param authCode
     */
    public static void submitAuthCode(String authCode) {
        TlvItem item = new TlvItem();
        item.setTag(134L);
        // The code is sent exactly as given, with no check for null or empty input.
        item.setValue(authCode);
        TlvContainer container = new TlvContainer();
        container.addEntry(item);
        SmsAuthMessage smsAuthMessage = new SmsAuthMessage();
        smsAuthMessage.setData(TlvBuilder.encodeContainer(container));
        BYODSSLConnection.getInstance().sendMessage(smsAuthMessage);
    }

    /**
     * process token otp verify
     *
     * @param serial
     */
    public static void submitTokenOTPVerify(String serial) {
        TlvItem otpItem = new TlvItem();
        otpItem.setTag(161L);
        otpItem.setValue(serial);
        TlvContainer container = new TlvContainer();
        container.addEntry(otpItem);
        byte[] data = TlvBuilder.encodeContainer(container);

        final TokenAuthMessage msg = new TokenAuthMessage();
        msg.setData(data);
        BYODSSLConnection.getInstance().sendMessage(msg);
        // The flag is raised only after sendMessage returns, so it stays unchanged if that call
        // throws.
        sendSecFlag=1;

    }

    /**
     * 清除配置
     */
    public static void clearConfigs() {
        Context context = HSVpnApi.getContext();
        // Mode 0 is Context.MODE_PRIVATE. apply queues the removal of url and title and writes it
        // in the background, so the method does not wait for the write.
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "url_redirect", 0).edit();
        editor.remove("url");
        editor.remove("title");
        editor.apply();

    }

    /**
     * 通知观察者密码链接请求成功
     */
    public static void changePwdUrl(String url) {
        for (final BYODObserver observer : BYODObserverManager.observerList) {
            // Every observer gets the same fixed "success" text with null content.
            observer.msgFeedback(BYODMessage.BYOD_PWD_URL, "success", null);
        }
    }


    /**
     * 企业邮箱：获取邮箱验证码（第一步）
     */
    public static void getEmailAuthCode() {
        TlvItem item = new TlvItem();
        // The whole payload is tag 4 with value "1". getAuthCode sends the same bytes in an
        // AuthCodeMessage, so only the message type tells the two requests apart.
        item.setTag(4L);
        item.setValue("1");
        TlvContainer container = new TlvContainer();
        container.addEntry(item);
        EmailReqMessage emailReqMessage = new EmailReqMessage();
        emailReqMessage.setData(TlvBuilder.encodeContainer(container));
        BYODSSLConnection.getInstance().sendMessage(emailReqMessage);

    }

    /**
     * 企业邮箱：提交邮箱验证码（第二步）
     */
    public static void submitEmailAuthCode(String emailCode) {
        TlvItem item = new TlvItem();
        // Tag 139 carries the email code as typed, with no check on it.
        item.setTag(139L);
        item.setValue(emailCode);
        TlvContainer container = new TlvContainer();
        container.addEntry(item);
        EmailAuthCodeReqMessage emailAuthCodeReqMessage = new EmailAuthCodeReqMessage();
        emailAuthCodeReqMessage.setData(TlvBuilder.encodeContainer(container));
        BYODSSLConnection.getInstance().sendMessage(emailAuthCodeReqMessage);
    }

    /**
     * 切换验证码
     */
    public static void getAuthCode() {
        TlvItem item = new TlvItem();
        item.setTag(4L);
        item.setValue("1");
        TlvContainer container = new TlvContainer();
        container.addEntry(item);
        AuthCodeMessage authCodeMessage = new AuthCodeMessage();
        authCodeMessage.setData(TlvBuilder.encodeContainer(container));
        BYODSSLConnection.getInstance().sendMessage(authCodeMessage);

    }

    /**
     * 获取Vpn连接状态
     */
    public static boolean getVpnConnectState() {
        // Reads the flag held by the shared VPN config, so the result is whatever the connection
        // code last set.
        return BYODVPNConnectionConfig.getInstance().isConnectState();
    }

    /**
     * startBYODVPNConnection
     */
    public static void startBYODVPNConnection() {
        // Does not check VPN permission itself; the log text assumes the caller has already
        // prepared VpnService. The BYODVPNConnection service is started through the application
        // context.
        Log.i("VPN", "Prepare VpnService success, start vpn connection");
        // 建立VPN通讯
        Intent intent = new Intent(HSVpnApi.getContext(),BYODVPNConnection.class);
        HSVpnApi.getContext().startService(intent);
    }
}
