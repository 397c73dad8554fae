/*
 * Handles the BYOD_EMAIL_AUTH_CODE_RSP reply, the result of the second authentication step. It
 * decodes the TLV payload, reads the code from tag 4, and picks a marker and a localized error
 * text for known failure codes. On code 0 it sends a client-info message built from the current
 * connection config over the SSL connection; on any other code it clears
 * BYODSSLRecieverAllocation.flag. A log row is then stored and every observer is told the outcome.
 */
package com.lorverio.vpn.core.handler;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.CltInfoMessage;
import com.lorverio.vpn.core.message.EmailAuthCodeRspMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.ssl.BYODSSLRecieverAllocation;
import com.lorverio.vpn.core.tlv.TlvBuilder;
import com.lorverio.vpn.core.tlv.TlvContainer;
import com.lorverio.vpn.core.tlv.TlvItem;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.util.BroadCastUtil;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.util.Date;

/**
 * 处理二次认证信息
 *
 */
public class EmailAuthHandler implements MessageHandler {
    private Dao<LogModel, Long> logDao;

    @Override
    public int handle(BYODMessage message) {
        try {
            logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
            EmailAuthCodeRspMessage msg = (EmailAuthCodeRspMessage) message;
            TlvContainer container = TlvBuilder.decodeAll(msg.getData());
            if (container == null) {
                CoreInterface.disconnect();
                BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
                return -1;
            }

            String resultStr = container.getStringValue(4L);
            // The value is narrowed from long to int. A missing or non-numeric tag 4 throws, so
            // nothing is sent, logged or reported.
            int result = (int) Long.parseLong(resultStr);
            LogModel log = new LogModel();
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            String logStr = "";
            String errorStr = "";
            switch (result) {
                // -19 is the only code marked "revalidate", and -33, -32, -15 and -31 are marked
                // "failure". Unlisted codes keep an empty marker and text but still take the
                // failure path below.
                case -19:
                    logStr = "revalidate";
                    errorStr = HSVpnApi.getContext().getString(R.string.verification_code_input_errors_have_been_times_over_the_limit);
                    break;
                case -33:
                    logStr = "failure";
                    errorStr = HSVpnApi.getContext().getString(R.string.card_code_input_errors);
                    break;
                case -32:
                    logStr = "failure";
                    errorStr = HSVpnApi.getContext().getString(R.string.auth_code_expired);
                    break;
                case -15:
                    logStr = "failure";
                    errorStr = HSVpnApi.getContext().getString(R.string.the_authentication_server_timeout);
                    break;
                case 0:
                    logStr = "success";
                    //邮箱二次认证成功，回消息
                    //生成cltinfo
                    //客户端ip
                    TlvItem serverAddrItem = new TlvItem();
                    serverAddrItem.setTag(6L);
                    serverAddrItem.setValue(BYODVPNConnectionConfig.getInstance().getServerAddress());
                    //客户端虚拟ip
                    TlvItem localAddrItem = new TlvItem();
                    localAddrItem.setTag(5L);
                    localAddrItem.setValue(BYODVPNConnectionConfig.getInstance().getLocalAddress());
                    //客户端协议类型
                    TlvItem cltTransferProtoType = new TlvItem();
                    cltTransferProtoType.setTag(136L);
                    cltTransferProtoType.setValue("-1");
                    // The container holds the local address under tag 5, followed by the server
                    // address under tag 6. It is then encoded and wrapped in a CltInfoMessage.
                    TlvContainer cltInfoContainer = new TlvContainer();
                    cltInfoContainer.addEntry(localAddrItem);
                    cltInfoContainer.addEntry(serverAddrItem);
                    byte[] cltInfoData = TlvBuilder.encodeContainer(cltInfoContainer);
                    CltInfoMessage cltInfoMsg = new CltInfoMessage();
                    cltInfoMsg.setData(cltInfoData);
                    // The send happens inside the switch, before logging. If it throws, the catch
                    // skips the log row and the observer calls.
                    BYODSSLConnection.getInstance().send(cltInfoMsg);
                    break;
                case -31:
                    logStr = "failure";
                    errorStr = HSVpnApi.getContext().getString(R.string.email_device_err);
                    break;
            }
            // Any non-zero code, for example -32 or an unlisted 7, takes the branch that clears
            // the reader flag and logs the failure text plus ":" and the code.
            if (result == 0) {

                log.setLogContent(HSVpnApi.getContext().getString(R.string.email_auth_success) + ":" + result);
            } else {
                //回应，邮箱二次认证失败
                BYODSSLRecieverAllocation.flag = false;
                log.setLogContent(HSVpnApi.getContext().getString(R.string.email_auth_fail) + ":" + result);
            }
            // Here the log row is written before observers are told, so a failing insert leaves
            // them uninformed.
            logDao.create(log);
            for (BYODObserver bo : BYODObserverManager.observerList) {
                bo.msgFeedback(BYODMessage.BYOD_EMAIL_AUTH_CODE_RSP, logStr, errorStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
