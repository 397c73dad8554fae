/*
 * Handles the server's reply to a login: decodes the TLV payload of an AuthReplyMessage, saves the
 * optional settings it carries, then acts on the status code in tag 4. The settings go to three
 * places: static fields of HSVpnApi, SharedPreferences entries whose keys end in the connection
 * name, and the SSL and VPN config singletons. A successful status leads to a two-step token
 * prompt, an email code request or a client info message, and a failed one tears down the
 * connections. Observers registered in BYODObserverManager are told the outcome, and any exception
 * ends the handler quietly with 0.
 */
package com.lorverio.vpn.core.handler;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.ResultCode;
import com.lorverio.vpn.core.message.AuthReplyMessage;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lorverio.vpn.core.task.ReconnectService;
import com.lorverio.vpn.core.tlv.TlvBuilder;
import com.lorverio.vpn.core.tlv.TlvByteUtil;
import com.lorverio.vpn.core.tlv.TlvContainer;
import com.lorverio.vpn.core.vpn.BYODVPNConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.util.BroadCastUtil;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.PhoneMessageUtil;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.util.Date;

/**
 * 处理来自服务器的认证消息
 */
public class AuthHandler implements MessageHandler {
    /**
     * Refreshed from a new DaoHelper at the start of each call and used for the log rows written
     * later in that same call.
     */
    private Dao<LogModel, Long> logDao;
    /**
     * Shared static flag. It is set back to 0 for each reply that decodes and set to 1 when tag
     * 160 has a value; a reply that fails to decode leaves the last value in place.
     */
    public static int twoStepRequired = 0;

    @Override
    public int handle(BYODMessage msg) {
        // Everything, including the DAO lookup, runs inside one try, so any exception ends the
        // call with a return of 0.
        try {
            DaoHelper helper = new DaoHelper(HSVpnApi.getContext());
            logDao = helper.getDao(LogModel.class);

            // The cast throws ClassCastException for any other message type, and the outer catch
            // absorbs it.
            AuthReplyMessage authMsg = (AuthReplyMessage) msg;
            TlvContainer container = TlvBuilder.decodeAll(authMsg.getData());
            // A payload that does not decode is the only path that returns -1. It closes the SSL
            // connection and broadcasts the failure text, but tells no observer and writes no log
            // row.
            if (container == null) {
                CoreInterface.disconnect();
                // 发送广播通知用户端
                BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
                return -1;
            }
            //twoStep=0
            twoStepRequired = 0;
            String strAuthStatus = container
                    .getStringValue(4L);
            // Tag 4 is required: if it is null or not a number, parseLong throws and nothing after
            // this line runs. The long is cast to int, so "-3" becomes -3 and selects
            // USER_OR_PASSWORD_ERROR below.
            int authStatus = (int) Long.parseLong(strAuthStatus);

            //two step auth
            String strTwoStepNum = container.getStringValue(160L);
            // This flag needs a non-empty value, but the prompt check further down tests only for
            // null. So an empty tag 160 still takes the prompt branch there.
            if (strTwoStepNum != null && !"".equals(strTwoStepNum)) {
                twoStepRequired = 1;
            }
            //email auth
            String strEmailNum = container.getStringValue(138L);
            // The email prompt is written or cleared only when tag 138 has a value, so a reply
            // without tag 138 leaves any saved prompt as it was.
            if (strEmailNum != null && !"".equals(strEmailNum)) {
                String strEmailPrompt = container.getStringValue(140L);
                if (strEmailPrompt != null && !"".equals(strEmailPrompt)) {
                    SharedPreferences.Editor editor = HSVpnApi.getContext()
                            .getSharedPreferences("emailAuth", 0).edit();
                    editor.putString("prompt", strEmailPrompt);
                    editor.apply();
                } else {
                    SharedPreferences.Editor editor = HSVpnApi.getContext()
                            .getSharedPreferences("emailAuth", 0).edit();
                    editor.remove("prompt");
                    editor.apply();
                }
            }

            //firstConnectPwdChange设置,当strFirstConnectPwdChange不为空的时候提示修改密码
            String strFirstConnectPwdChange =container.getStringValue(176L);
            // This runs only for a non-null, non-empty tag 176, because "".equals(null) is false
            // and the null test that follows then fails. A non-empty value also turns a SUCCESS
            // status into "firstLogin" below.
            if (!"".equals(strFirstConnectPwdChange)&&strFirstConnectPwdChange!=null){
                SharedPreferences.Editor editor = HSVpnApi.getContext()
                        .getSharedPreferences("managerFirstConnectPwdChange", 0).edit();
                Log.d("AuthHandler", "firstConnectPwdChange enable is :"+strFirstConnectPwdChange);
                HSVpnApi.setFirstConnectPwdChange(strFirstConnectPwdChange);
                editor.putString("firstConnectPwdChange"+HSVpnApi.getConnactionName(), HSVpnApi.getFirstConnectPwdChange());
                editor.apply();
            }

            // password complexity
            String passwordComplexity = container
                    .getStringValue(178L);
            if (passwordComplexity != null && !"".equals(passwordComplexity)) {
                Log.i("Password", "complexity" + passwordComplexity);

                // One slot per value byte. Slots 0 to 5 are read below, so a value shorter than six
                // bytes makes those reads throw and the handler leaves through the catch.
                int[] complexityInts = new int[passwordComplexity.getBytes("UTF-8").length];
                // Re-encodes the tag 178 entry and drops its first four bytes, which leaves the
                // value bytes for the loop to convert.
                byte[] complexityBytes = TlvBuilder.encodeTag(container, 178L);

                byte[] complexityValueBytes = TlvByteUtil.subBytes(complexityBytes, 4L, complexityBytes.length - 4);
                char[] complexityCharHex = TlvByteUtil.toHexChars(complexityValueBytes);
                // Two hex chars make one int, so each slot holds one value byte. The loop stops
                // seven chars short of the end of the zero-padded value, so its last three bytes
                // are not read. Example: a 6-byte value is padded to 8 bytes, gives 16 chars, i runs
                // 0 to 8 and slots 0 to 4 are filled.
                for (int i = 0; i < complexityCharHex.length - 7; i += 2) {
                    int complexidx = i / 2;
                    if (complexidx < complexityInts.length) {
                        complexityInts[complexidx] = TlvByteUtil.hexToInt(complexityCharHex[i], complexityCharHex[i + 1]);
                    }
                }
                SharedPreferences.Editor editor = HSVpnApi.getContext()
                        .getSharedPreferences("managerComplexityNum", 0).edit();

                // The slots map in order: 0 minimum length, 1 capitals, 2 lower case, 3 digits, 4
                // special characters, 5 the no-user-name setting. Each is set on HSVpnApi and
                // saved under a key that ends in the connection name. In the 6-byte example above,
                // slot 5 stays 0.
                HSVpnApi.setMinPasswordLength(complexityInts[0]);
                editor.putInt("minPasswordLength"+HSVpnApi.getConnactionName(), HSVpnApi.getMinPasswordLength());
                HSVpnApi.setMinCapitalLetterNum(complexityInts[1]);
                editor.putInt("minCapitalLetterNum"+HSVpnApi.getConnactionName(), HSVpnApi.getMinCapitalLetterNum());
                HSVpnApi.setMinLowerLetterNum(complexityInts[2]);
                editor.putInt("minMinLowerLetterNum"+HSVpnApi.getConnactionName(), HSVpnApi.getMinLowerLetterNum());
                HSVpnApi.setMinNumericCharactersNum(complexityInts[3]);
                editor.putInt("minNumericCharactersNum"+HSVpnApi.getConnactionName(), HSVpnApi.getMinNumericCharactersNum());
                HSVpnApi.setMinSpecialCharactersNum(complexityInts[4]);
                editor.putInt("minSpecialCharactersNum"+HSVpnApi.getConnactionName(), HSVpnApi.getMinSpecialCharactersNum());
                HSVpnApi.setNoIncludeUserName(complexityInts[5]);
                editor.putInt("noIncludeUserName"+HSVpnApi.getConnactionName(), HSVpnApi.getNoIncludeUserName());

                editor.apply();
            }

            // 获取许可类型
            String sAllowPwd = container.getStringValue(132L);
            if (sAllowPwd != null && !"".equals(sAllowPwd)) {
                // Each of the next three settings is overwritten only when its tag has a value, so
                // otherwise the earlier value stays in force. Text that is not a number throws and
                // ends the handler.
                int allowPwd = (int) Long.parseLong(sAllowPwd);
                BYODVPNConnectionConfig.getInstance().setAllowPwd(allowPwd);
            }
            // 获取服务器tcp端口信息
            String sTcpPort = container.getStringValue(82L);
            if (!"".equals(sTcpPort) && sTcpPort != null) {
                int tcpPort = (int) Long.parseLong(sTcpPort);
                // The TCP port is stored on the SSL config, not the VPN config.
                BYODSSLConnectionConfig.getInstance().setTcpPort(tcpPort);
            }

            // 设置自动连接标记
            String  sAutoConn= container.getStringValue(136L);
            if (!"".equals(sAutoConn) && sAutoConn != null) {
                int autoConnect = (int) Long.parseLong(sAutoConn);
                BYODVPNConnectionConfig.getInstance().setAutoConnect(autoConnect);
            }

            String strSms = container.getStringValue(133L);
            int smsFlag = 0;
            if (!"".equals(strSms)&&strSms!=null){
                // setSms(true) runs whenever tag 133 has a value, even one that parses to 0. The
                // SUCCESS case below chooses between "success" and "sms" from the parsed number.
                smsFlag=(int) Long.parseLong(strSms);
                BYODVPNConnectionConfig.getInstance().setSms(true);
            }

            String resultType = "failure";
            String resultContent = "";
            LogModel logModel = new LogModel();
            logModel.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            // isSMS is cleared on every reply and set again only for the sms outcome.
            BYODVPNConnectionConfig.getInstance().isSMS = false;
            //修改密码找回密码的url
            SharedPreferences.Editor pwdUrlEditor = HSVpnApi.getContext()
                    .getSharedPreferences("managerPwdUrl", 0).edit();
            // Both URLs are wiped before tags 149 and 150 are read. putString with null removes
            // the key, so a reply without these tags also removes what an earlier login saved.
            pwdUrlEditor.putString("changePwdUrl" + HSVpnApi.getConnactionName(), null);
            pwdUrlEditor.putString("findPwdUrl" + HSVpnApi.getConnactionName(), null);
            HSVpnApi.setChangePwdUrl(null);
            HSVpnApi.setFindPwdUrl(null);
            String strChangePwdUrl = container.getStringValue(149L);
            if (strChangePwdUrl != null && !"".equals(strChangePwdUrl)) {
                Log.d("AuthHandler", "chalPwdUrl enable is :" +  strChangePwdUrl);
                HSVpnApi.setChangePwdUrl(strChangePwdUrl);
                pwdUrlEditor.putString("changePwdUrl" + HSVpnApi.getConnactionName(), HSVpnApi.getChangePwdUrl());
            }
            String strFindPwdUrl = container.getStringValue(150L);
            if (strFindPwdUrl != null && !"".equals(strFindPwdUrl)) {
                Log.d("AuthHandler", "forgPwdUrl enable is :" + strFindPwdUrl);
                HSVpnApi.setFindPwdUrl(strFindPwdUrl);
                pwdUrlEditor.putString("findPwdUrl" + HSVpnApi.getConnactionName(), HSVpnApi.getFindPwdUrl());
            }
            pwdUrlEditor.apply();
            // The prompt is changed only when tag 160 is present; otherwise the value from an
            // earlier reply stays on HSVpnApi.
            if (strTwoStepNum != null) {
                String strSecondAuthPrompt = container.getStringValue(163L);
                if (strSecondAuthPrompt != null && !"".equals(strSecondAuthPrompt)) {
                    HSVpnApi.setSecondAuthPrompt(strSecondAuthPrompt);
                } else {
                    HSVpnApi.setSecondAuthPrompt("");
                }
            }
            // 根据认证状态码确定结果
            switch (authStatus) {
                case ResultCode.SUCCESS:
                    // A first-login password change takes priority over SMS verification: when tag
                    // 176 is set, the SMS flag is not looked at.
                    if (!("".equals(strFirstConnectPwdChange)||strFirstConnectPwdChange== null)) {
                        resultType = "firstLogin";
                    } else if (smsFlag == 0) {
                        resultType = "success";
                    } else {
                        resultType = "sms";
                        BYODVPNConnectionConfig.getInstance().isSMS = true;
                    }
                    break;
                case ResultCode.CM_AUTH_FAILED:
                    resultContent = HSVpnApi.getContext().getString(R.string.cm_auth_status_fail);
                    break;
                case ResultCode.PROTOCOL_VERSION_MISMATCH:
                    resultContent = HSVpnApi.getContext().getString(R.string.protocol_version_not_match);
                    break;
                case ResultCode.USER_OR_PASSWORD_ERROR:
                    resultContent = HSVpnApi.getContext().getString(R.string.user_or_passw_erro);
                    break;
                case ResultCode.CERTIFICATE_ERROR:
                    resultContent = HSVpnApi.getContext().getString(R.string.certificate_erro);
                    break;
                case ResultCode.LOGIN_MODE_ERROR:
                    resultContent = HSVpnApi.getContext().getString(R.string.login_mode_err);
                    break;
                case ResultCode.HARDWARE_ID_ERROR:
                    resultContent = HSVpnApi.getContext().getString(R.string.hardid_erro);
                    break;
                case ResultCode.CLIENT_PACKET_INCOMPLETE:
                    resultContent = HSVpnApi.getContext().getString(R.string.client_sends_packets_incomplete);
                    break;
                case ResultCode.CLIENT_CERT_SUBJECT_VERIFY_FAILED:
                    resultContent = HSVpnApi
                            .getContext()
                            .getString(
                                    R.string.client_certificate_verification_fails_subject_name);
                    break;
                case ResultCode.USER_LOGGED_ELSEWHERE:
                    resultContent = HSVpnApi.getContext().getString(R.string.users_have_landed_elsewhere);
                    break;
                case ResultCode.IP_ADDRESS_OCCUPIED:
                    resultContent = HSVpnApi.getContext().getString(R.string.assigned_ip_has_been_occupied);
                    break;
                case ResultCode.RESULT_MINUS_12:
                    // This case leaves resultContent empty, so observers get "failure" with empty
                    // text.
                    break;
                case ResultCode.AUTH_TIMEOUT:
                    resultContent = HSVpnApi.getContext().getString(R.string.authentication_timeout);
                    break;
                case ResultCode.PHONE_NUMBER_CONFIG_ERROR:
                    resultContent = HSVpnApi.getContext().getString(R.string.user_phone_number_configuration_error);
                    break;
                case ResultCode.CERT_NO_CN:
                    resultContent = HSVpnApi.getContext().getString(R.string.cert_no_cn);
                    break;
                case ResultCode.LOGIN_MODE_INVALID:
                    resultContent = HSVpnApi.getContext().getString(R.string.login_mode_err);
                    break;
                case ResultCode.PWD_EXPIRED:
                    resultContent = HSVpnApi.getContext().getString(R.string.userPwdExpired);
                    break;
                default:
                    resultContent = HSVpnApi.getContext().
                            getString(R.string.unknown_server_response)
                            + "status "
                            + authStatus;
                    break;
            }
            // log
            if (!resultType.equals("firstLogin")) {
                if (resultType.equals("success")) {
                    //vpn没有断开，记录成功日志
                    logModel.setLogContent(HSVpnApi.getContext().getString(R.string.auth_message_success) + ":" + authStatus);
                    logDao.create(logModel);
                    // Two-step verification returns early, so for this reply observers get
                    // BYOD_TOKEN_AUTH instead of BYOD_AUTH.
                    if (twoStepRequired == 1) {
                        //需要进行两步认证
                        Log.d("AuthHandler", "need two step vefy");
                        for (final BYODObserver observer : BYODObserverManager.observerList) {
                            observer.msgFeedback(BYODMessage.BYOD_TOKEN_AUTH, "success", "Two-Step");
                        }
                        return 0;
                    }
                    //判断是否开启邮件认证，条件：无两步认证且邮件认证标示不为空
                    if (!(strEmailNum == null || "".equals(strEmailNum))) {
                        PhoneMessageUtil.addLog(HSVpnApi.getContext().getString(R.string.emailReq));
                        CoreInterface.getEmailAuthCode();
                        resultType = "email";
                    } else {
                        // A plain success moves on by sending the client info message over the SSL
                        // connection.
                        CoreInterface.sendCltInfoMsg(msg);
                    }

                } else if (resultType.equals("sms")) {
                    // 短信验证

                    logModel.setLogContent(HSVpnApi.getContext().getString(R.string.auth_message_success) + ":" + authStatus);
                    // The sms outcome sends nothing more. Observers get "sms" and the connections
                    // stay up.
                    logDao.create(logModel);

                } else {
                    // 认证失败
                    logModel.setLogContent(HSVpnApi.getContext().getString(R.string.auth_message_failure) + ":" + authStatus + "，" + resultType);
                    // The failure log text is the status followed by resultType, for example
                    // ":-3，failure" after the failure string.
                    logDao.create(logModel);

                    try {
                        // Only this call has its own catch. An exception from either disconnect
                        // below reaches the outer catch, which skips the reconnect start and the
                        // observer notice.
                        BYODVPNConnection.getInstance().stopAllServices();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 断开SSL连接
                    BYODSSLConnection.getInstance().disconnect();
                    // 断开VPN连接
                    BYODVPNConnection.getInstance().disconnect();

                    // 支持自动重连进行处理
                    if (ReconnectService.count != 0) {
                        Context context = HSVpnApi.getContext();
                        Intent intent = new Intent(context, ReconnectService.class);
                        HSVpnApi.getContext().startService(intent);
                    }
                }
            }

            // Observers get BYOD_AUTH with resultType ("success", "email", "sms", "firstLogin" or
            // "failure") and resultContent, which only failure cases fill.
            for (final BYODObserver observer : BYODObserverManager.observerList) {
                observer.msgFeedback(BYODMessage.BYOD_AUTH, resultType, resultContent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns 0 both on success and after a caught exception; only the undecodable case
        // returns -1.
        return 0;
    }

}
