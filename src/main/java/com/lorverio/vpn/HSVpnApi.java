/*
 * Static entry point that turns a caller's login request into a VpnConfigInfo and hands it to
 * LoginService as the Intent extra "info". Each login variant runs init() before building that
 * config. init() logs out a live session and stops services, unless the previous init() ran less
 * than five seconds earlier. The variant then returns a new HSVpnServiceListener that reacts to
 * the VPN permission prompt result. Settings such as remember-me, auto-login, connection name,
 * alias and certificate names live in static fields. Setters must therefore run before the login
 * call that should see them, and the values persist across calls until overwritten. logout() only
 * ends a session that CoreInterface reports as connected.
 */
package com.lorverio.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lorverio.vpn.core.task.LoginService;
import com.lorverio.vpn.core.task.ReconnectService;
import com.lorverio.vpn.core.vpn.BYODVPNConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.BroadCastUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

//接口类
public class HSVpnApi {
    public static final boolean DEBUG = false;
    /**
     * Copied into every VpnConfigInfo at login time, so setautoLogin must be called before the
     * login it should affect.
     */
    private static int autoLogin;
    /**
     * login() calls init() before overwriting this from the activity, so init() sees the previous
     * context; on a first password login without setContext it is null and the service stop is
     * skipped. The certificate variants assign it before init().
     */
    private static Context context;
    private static String firstConnectPwdChange;
    private static String secondAuthPrompt;
    private static String connactionName;
    private static String findPwdUrl;
    private static String changePwdUrl;
    private static int minPasswordLength;
    private static int minCapitalLetterNum;
    private static int minLowerLetterNum;
    private static int minNumericCharactersNum;
    private static int minSpecialCharactersNum;
    private static int noIncludeUserName;
    private static String userAlias;
    private static int isOpenedResourceList;
    private static String usbkeyName;
    /**
     * Replaced by a new instance on each login that reaches the service start.
     */
    private static HSVpnServiceListener vpnHelper = null;
    private static int GmLogin;
    private static String GmCertName;
    private static String GmCertPwd;
    private static String GmCertPath;
    public static int HbCountFlag;


    public static final String HILLSTONE_VPN_EVENT = "com.lorverio.vpn.event";

    private static DateFormat formatter = new SimpleDateFormat(
            "yyyy-MM-dd-HH:mm:ss");

    private static Activity activity;
    /**
     * Epoch milliseconds of the last init() call; starting at 0 makes the first init() always do
     * the full teardown.
     */
    private static long loginTime = 0l;
    private static int resourceListFlag;
    private static int rememberMe;
    private static String resourceListUserName;

    private static Handler mHandler;

    static {
        // Loads the native library when this class is first initialized; JNI methods such as those
        // in NativeClass can be linked only after their library is loaded.
        System.loadLibrary("encap");
    }

    public static Activity getActivity() {
        return activity;
    }

    public static int getAutoLogin() {
        return autoLogin;
    }

    public static String getChangePwdUrl() {
        return changePwdUrl;
    }

    public static String getConnactionName() {
        return connactionName;
    }

    public static Context getContext() {
        return context;
    }

    public static String getFindPwdUrl() {
        return findPwdUrl;
    }

    public static String getFirstConnectPwdChange() {
        return firstConnectPwdChange;
    }

    public static String getGmCertName() {
        return GmCertName;
    }

    public static String getGmCertPath() {
        return GmCertPath;
    }

    public static String getGmCertPwd() {
        return GmCertPwd;
    }

    public static int getGmLogin() {
        return GmLogin;
    }

    public static int getIsOpenedResourceList() {
        return isOpenedResourceList;
    }

    public static int getMinCapitalLetterNum() {
        return minCapitalLetterNum;
    }

    public static int getMinLowerLetterNum() {
        return minLowerLetterNum;
    }

    public static int getMinNumericCharactersNum() {
        return minNumericCharactersNum;
    }

    public static int getMinPasswordLength() {
        return minPasswordLength;
    }

    public static int getMinSpecialCharactersNum() {
        return minSpecialCharactersNum;
    }

    public static int getNoIncludeUserName() {
        return noIncludeUserName;
    }

    public static int getRememberMe() {
        return rememberMe;
    }

    public static int getResourceListFlag() {
        return resourceListFlag;
    }

    public static String getResourceListUserName() {
        return resourceListUserName;
    }

    public static String getSecondAuthPrompt() {
        return secondAuthPrompt;
    }

    public static String getUsbkeyName() {
        return usbkeyName;
    }

    public static String getUserAlias() {
        return userAlias;
    }

    /**
     * Calls within five seconds of the previous one only move loginTime forward, so repeated
     * logins tear down at most once; each skipped call also extends the window, e.g. calls at 0 s,
     * 4 s and 8 s tear down only at 0 s.
     */
    private static void init() {

        long currentTime = System.currentTimeMillis();
        if (currentTime - loginTime < 5 * 1000) {
            loginTime = System.currentTimeMillis();
            return;
        }

        loginTime = System.currentTimeMillis();
        // Each blank runs in its own try, so a failure clearing the VPN config does not stop the
        // SSL config from being cleared.
        if (CoreInterface.getVpnConnectState()) {
            CoreInterface.logout();
            try {
                BYODVPNConnectionConfig.blank();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                BYODSSLConnectionConfig.blank();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // Service shutdown is attempted whenever a context is known, even if no session was
        // connected, and any failure is caught so the login continues.
        if (getContext() != null) {
            try {
                BYODVPNConnection.getInstance().stopAllServices();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Resets the counter shared with ReconnectService to zero for the new session.
        ReconnectService.count = 0;
    }

    public static HSVpnServiceListener login(Activity activity, String server,
                                             String port, String username, String userpwd) {
        return login(activity, server, port, username, userpwd, 0);

    }

    //国密登录函数
    public static HSVpnServiceListener loginGM(Activity activity, String server,
                                               String port, String username, String userpwd) {
        // Same as login but with CurGmLogin 1, so the config is flagged for GM.
        return login(activity, server, port, username, userpwd, 1);

    }

    public static HSVpnServiceListener loginWithCert(Activity activity,
                                                     String server, String port, String gateway, String usbkeyPwd) {
        // Non-GM: passes null path and password, so the certificate must already have been chosen
        // through setUserAlias and setUsbkeyName.
        return loginWithCert(activity, server, port, gateway, usbkeyPwd, 0, null, null);
    }

    //国密证书登录函数
    public static HSVpnServiceListener loginWithGMCert(Activity activity, String server,
                                                       String port, String gateway, String usbkeyPwd, String GMCertPath, String GMCertPwd) {
        return loginWithCert(activity, server, port, gateway, usbkeyPwd, 1, GMCertPath, GMCertPwd);
    }

    //本地国密cert登陆
    public static HSVpnServiceListener login_GMCert(Activity activity, String server,
                                                    String port, String GMCertPath, String GMCertPwd) {
        // Delegates with flag 1, so the user name comes from the .pfx file name and the password
        // sent is the fixed "USBKey".
        return login_cert(activity, server, port, 1, GMCertPath, GMCertPwd);
    }

    public static HSVpnServiceListener login_cert(Activity activity, String server,
                                                  String port) {
        return login_cert(activity, server, port, 0, null, null);
    }

    //退出登录
    public static void logout() {
        writeDataToFile("Start logout");
        // When not connected nothing happens and nothing is broadcast; unlike init(), services are
        // not stopped and the reconnect counter is kept.
        if (CoreInterface.getVpnConnectState()) {
            CoreInterface.logout();
            try {
                BYODVPNConnectionConfig.blank();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                BYODSSLConnectionConfig.blank();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent after both blank attempts whether or not either threw.
            BroadCastUtil.sendResultBroadCast("logout success");
        }

    }

    public static void setChangePwdUrl(String changePwdUrl) {
        HSVpnApi.changePwdUrl = changePwdUrl;
    }

    public static void setConnactionName(String connactionName) {
        HSVpnApi.connactionName = connactionName;
    }

    public static void setContext(Context context) {
        HSVpnApi.context = context;
    }

    public static void setFindPwdUrl(String findPwdUrl) {
        HSVpnApi.findPwdUrl = findPwdUrl;
    }

    public static void setFirstConnectPwdChange(String firstConnectPwdChange) {
        HSVpnApi.firstConnectPwdChange = firstConnectPwdChange;
    }

    public static void setGmCertName(String GmCertName) {
        HSVpnApi.GmCertName = GmCertName;
    }

    public static void setGmCertPath(String GmCertPath) {
        HSVpnApi.GmCertPath = GmCertPath;
    }

    public static void setGmCertPwd(String GmCertPwd) {
        HSVpnApi.GmCertPwd = GmCertPwd;
    }

    public static void setGmLogin(int GmLogin) {
        HSVpnApi.GmLogin = GmLogin;
    }

    public static void setIsOpenedResourceList(int isOpenedResourceList) {
        HSVpnApi.isOpenedResourceList = isOpenedResourceList;
    }

    public static void setMinCapitalLetterNum(int minCapitalLetterNum) {
        HSVpnApi.minCapitalLetterNum = minCapitalLetterNum;
    }

    public static void setMinLowerLetterNum(int minLowerLetterNum) {
        HSVpnApi.minLowerLetterNum = minLowerLetterNum;
    }

    public static void setMinNumericCharactersNum(int minNumericCharactersNum) {
        HSVpnApi.minNumericCharactersNum = minNumericCharactersNum;
    }

    public static void setMinPasswordLength(int minPasswordLength) {
        HSVpnApi.minPasswordLength = minPasswordLength;
    }

    public static void setMinSpecialCharactersNum(int minSpecialCharactersNum) {
        HSVpnApi.minSpecialCharactersNum = minSpecialCharactersNum;
    }

    public static void setNoIncludeUserName(int noIncludeUserName) {
        HSVpnApi.noIncludeUserName = noIncludeUserName;
    }

    public static void setRememberMe(int rememberMe) {
        HSVpnApi.rememberMe = rememberMe;
    }

    public static void setResourceListFlag(int resourceListFlag) {
        HSVpnApi.resourceListFlag = resourceListFlag;
    }

    public static void setResourceListUserName(String resourceListUserName) {
        HSVpnApi.resourceListUserName = resourceListUserName;
    }

    public static void setSecondAuthPrompt(String secondAuthPrompt) {
        HSVpnApi.secondAuthPrompt = secondAuthPrompt;
    }

    public static void setUsbkeyName(String usbkeyName) {
        HSVpnApi.usbkeyName = usbkeyName;
    }

    public static void setUserAlias(String userAlias) {
        HSVpnApi.userAlias = userAlias;
    }

    public static void setautoLogin(int autoLogin) {
        HSVpnApi.autoLogin = autoLogin;
    }

    /**
     * Order matters: init() tears down the old session first, then activity, context and GM flag
     * are stored so that static getters see this login's values, and only then is the service
     * started. All four strings are trimmed, so none may be null.
     */
    public static HSVpnServiceListener login(Activity activity, String server,
                                             String port, String username, String userpwd, int CurGmLogin) {
        init();
        writeDataToFile("Start login");
        HSVpnApi.activity = activity;
        context = activity.getApplicationContext();
        setGmLogin(CurGmLogin);

        VpnConfigInfo info = new VpnConfigInfo();
        info.setVpnServer(server.trim());
        info.setVpnPort(port.trim());
        info.setUserName(username.trim());
        info.setPassword(userpwd.trim());
        // Login type 0 is this password path; loginWithCert sends 2 and login_cert sends 1.
        info.setLoginType(0);
        info.setGmLogin(getGmLogin());          //国密登录相关
        // No certificate is used here, so GM password and alias are cleared on the config rather
        // than left from an earlier certificate login.
        info.setGmCertPwd(null);
        info.setCerAlias(null);
        info.setConnactionName(connectionName(info));
        info.setRememberMe(getRememberMe());
        info.setAutoLoginMe(getAutoLogin());

        // The whole config travels as the "info" extra, which is what LoginService is started
        // with.
        Intent intent = new Intent(context, LoginService.class);
        intent.putExtra("info", info);
        context.startService(intent);

        // The listener holds no state from this login; it only acts when the caller forwards
        // onActivityResult to it.
        vpnHelper = new HSVpnServiceListener();
        return vpnHelper;
    }

    /**
     * Sent as login type 2, with the gateway in the user-name field and the key password in the
     * password field. With CurGmLogin 1 the certificate identity is cut from GmCertPath. Otherwise
     * it is the alias set earlier. Returns null without starting anything when the path is
     * rejected or no alias is known.
     */
    public static HSVpnServiceListener loginWithCert(Activity activity,
                                                     String server, String port, String gateway, String usbkeyPwd, int CurGmLogin, String GmCertPath, String GmCertPwd) {

        //若CurGmLogin是国密登录的话，那么就需要针对问题做一些处理
        if (CurGmLogin == 1) {
            // Stored before the path is checked, so a rejected path still leaves GM flag, path and
            // password set for later calls.
            setGmLogin(1);                //设置为国密登录
            setGmCertPwd(GmCertPwd);      //设置GmCertPwd
            setGmCertPath(GmCertPath);    //设置GmCertPath
            // A plain substring test, so "pfx" anywhere in the path passes; GmCertPath must be
            // non-null here.
            if (!GmCertPath.contains("pfx"))    //路径不含pfx时不登录
                return null;

            // A bare file name with no separator is rejected.
            if (!GmCertPath.contains("/")) {
                writeDataToFile("cert path is invalid!");
                return null;
            } else {
                // Takes the last segment and splits on ".pfx", which split treats as a regex whose
                // dot matches any character; e.g. "/sdcard/certs/client.pfx" gives "client.pfx",
                // then "client", used as certificate name, alias and key name.
                String pathParts[] = GmCertPath.split("/");
                String nameParts[] = pathParts[pathParts.length - 1].split(".pfx");
                setGmCertName(nameParts[0]);
                setUserAlias(nameParts[0]);
                setUsbkeyName(nameParts[0]);
                setGmCertPwd(GmCertPwd);
            }
        } else {
            // A non-GM call clears the GM flag that an earlier GM call left.
            setGmLogin(0);
        }

        context = activity.getApplicationContext();
        // This check precedes init(), so a request with no chosen certificate broadcasts a prompt
        // and returns null while any existing session keeps running.
        if (getUserAlias()==null){
            writeDataToFile("no cert,Please choose a certificate");
            BroadCastUtil.sendResultBroadCast("Please select a certificate firstly");
            return null;
        }

        init();
        writeDataToFile("Start loginWithCert");
        HSVpnApi.activity = activity;
        // Both are trimmed in place; on the non-GM path both must have been set beforehand, since
        // trim is called on them directly.
        usbkeyName = getUsbkeyName().trim();
        userAlias = getUserAlias().trim();

        VpnConfigInfo info = new VpnConfigInfo();
        info.setVpnServer(server.trim());
        info.setVpnPort(port.trim());
        info.setUserName(gateway.trim());
        info.setPassword(usbkeyPwd.trim());
        info.setLoginType(2);
        info.setGmLogin(getGmLogin());          //国密登录相关

        // A GM login names the certificate by the name cut from the path, and any other login uses
        // the alias. After the GM branch above, these two values are the same.
        if (getGmLogin() == 1) {
            info.setCerAlias(getGmCertName());
        } else {
            info.setCerAlias(getUserAlias());
        }
        info.setConnactionName(connectionName(info));
        info.setRememberMe(getRememberMe());
        info.setAutoLoginMe(getAutoLogin());
        // Copied on every path; on a non-GM call it holds what an earlier GM call stored, or null.
        info.setGmCertPwd(getGmCertPwd());

        Intent intent = new Intent(context, LoginService.class);
        intent.putExtra("info", info);
        context.startService(intent);

        vpnHelper = new HSVpnServiceListener();
        return vpnHelper;
    }

    /**
     * Local certificate login sent as login type 1: the key name fills the user-name field and the
     * password is the fixed "USBKey". GM path handling and the alias check match loginWithCert.
     */
    public static HSVpnServiceListener login_cert(Activity activity, String server,
                                                  String port, int CurGmLogin, String GmCertPath, String GmCertPwd) {
        Log.d("vpn", "login_cert with : " + server + " port:" + port);

        //若CurGmLogin是国密登录的话，那么就需要针对问题做一些处理
        if (CurGmLogin == 1) {
            setGmLogin(1);                //设置为国密登录
            setGmCertPwd(GmCertPwd);      //设置GmCertPwd
            setGmCertPath(GmCertPath);    //设置GmCertPath
            if (!GmCertPath.contains("pfx"))    //路径不含pfx时不登录
                return null;

            if (!GmCertPath.contains("/")) {
                writeDataToFile("cert path is invalid!");
                return null;
            } else {
                // Same cut as in loginWithCert: "/sdcard/certs/client.pfx" yields "client".
                String pathParts[] = GmCertPath.split("/");
                String fileName = pathParts[pathParts.length - 1];
                Log.d("vpn", "name:" + fileName);
                String nameParts[] = fileName.split(".pfx");
                setGmCertName(nameParts[0]);
                setUsbkeyName(nameParts[0]);
                setUserAlias(nameParts[0]);
                Log.d("vpn", "name:" + nameParts[0]);
                setGmCertPwd(GmCertPwd);
            }
        } else {
            // A non-GM call clears the GM flag that an earlier GM call left.
            setGmLogin(0);
        }


        context = activity.getApplicationContext();
        // As in loginWithCert, a missing alias ends the call before init() touches the current
        // session.
        if (getUserAlias()==null){
            writeDataToFile("no cert,Please choose a certificate");
            BroadCastUtil.sendResultBroadCast("Please select a certificate firstly");
            return null;
        }

        init();
        writeDataToFile("Start cert login");
        HSVpnApi.activity = activity;
        usbkeyName = getUsbkeyName().trim();
        userAlias = getUserAlias().trim();

        VpnConfigInfo info = new VpnConfigInfo();
        info.setVpnServer(server.trim());
        info.setVpnPort(port.trim());
        info.setUserName(usbkeyName);
        info.setPassword("USBKey");
        info.setLoginType(1);
        info.setGmLogin(getGmLogin());          //国密登录相关
        if (getGmLogin() == 1) {
            info.setCerAlias(getGmCertName());
        } else {
            info.setCerAlias(getUserAlias());
        }

        info.setConnactionName(connectionName(info));
        info.setRememberMe(getRememberMe());
        info.setAutoLoginMe(getAutoLogin());

        info.setGmCertPwd(getGmCertPwd());

        Intent intent = new Intent(context, LoginService.class);
        intent.putExtra("info", info);
        context.startService(intent);
        vpnHelper = new HSVpnServiceListener();
        return vpnHelper;
    }





    //--------------------------------------------------------------------------------------------------


    /**
     * The name set by the caller, else the one the login screen gives a new connection.
     */
    private static String connectionName(VpnConfigInfo info) {
        // With no name set, user "u1", server "gw" and port "4433" give "u1@gw:4433"; a name set
        // through setConnactionName is used for every later login until replaced.
        return getConnactionName() != null ? getConnactionName()
                : info.getUserName() + "@" + info.getVpnServer() + ":" + info.getVpnPort();
    }

    public static void writeDataToFile(String data) {
    }


}
