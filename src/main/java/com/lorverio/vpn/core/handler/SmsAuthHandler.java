/*
 * Reports the outcome of SMS authentication. The response is decoded as TLV, and a failed decode
 * disconnects and returns -1. The error code in tag 4 is mapped to a status and a message. On code
 * 0, a client-info message carrying the local and server addresses from the connection config is
 * sent over the SSL connection. On any other code, the receiver flag is cleared. Each outcome is
 * logged through the LogModel DAO and passed to every registered observer.
 */
package com.lorverio.vpn.core.handler;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.CltInfoMessage;
import com.lorverio.vpn.core.message.SmsAuthRspMessage;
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
 * Handles an SMS authentication response message and reports
 * the result to the observers.
 *
 * @see MessageHandler
 */
public class SmsAuthHandler implements MessageHandler {
    private Dao<LogModel, Long> logDao;

    @Override
    public int handle(BYODMessage message) {
        try {
            logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
            SmsAuthRspMessage smsAuthRspMessage = (SmsAuthRspMessage) message;
            byte[] packet = smsAuthRspMessage.getData();
            TlvContainer tlvContainer = TlvBuilder.decodeAll(packet);
            if (tlvContainer == null) {
                CoreInterface.disconnect();
                BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
                return -1;
            }
            String errorCodeInfo = tlvContainer.getStringValue(4L);
            // A missing or non-numeric tag-4 value makes parseLong throw. The outer catch then
            // skips logging and observer feedback entirely.
            int errorCode = (int) Long.parseLong(errorCodeInfo);
            //feedback
            LogModel smsAuthLog = new LogModel();
            // The entry gets its timestamp now, but its text is set after the switch, once success
            // or failure is known.
            smsAuthLog.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            String status = "";
            String msg = "";
            // Unlisted codes leave status and msg empty, and observers still receive them. -19 and
            // -21 share the same message but differ in status ("revalidate" versus "failure").
            switch (errorCode) {
                case -15:
                    status = "failure";
                    msg = HSVpnApi.getContext().getString(R.string.the_authentication_server_timeout);
                    break;
                case -16:
                    status = "failure";
                    msg = HSVpnApi.getContext().getString(R.string.card_code_input_errors);
                    break;
                case -17:
                    status = "revalidate";
                    msg = HSVpnApi.getContext().getString(R.string.authentication_timeout);
                    break;
                case -18:
                    status = "failure";
                    msg = HSVpnApi.getContext().getString(R.string.sms_equipment_malfunction);
                    break;
                case -21:
                    status = "failure";
                    msg = HSVpnApi.getContext().getString(R.string.verification_code_input_errors_have_been_times_over_the_limit);
                    break;
                case -19:
                    status = "revalidate";
                    msg = HSVpnApi.getContext().getString(R.string.verification_code_input_errors_have_been_times_over_the_limit);
                    break;
                // Success continues the connection by sending client information back to the
                // server.
                case 0:
                    status = "success";
                    // when authentication successful, dial again
                    TlvItem serverAddress = new TlvItem();
                    // Tag 6 carries the server address and tag 5 the local address, both taken
                    // from the config singleton.
                    serverAddress.setTag(6L);
                    serverAddress.setValue(BYODVPNConnectionConfig.getInstance().getServerAddress());
                    TlvItem userAddress = new TlvItem();
                    userAddress.setTag(5L);
                    userAddress.setValue(BYODVPNConnectionConfig.getInstance().getLocalAddress());
                    TlvItem smsAuthentication = new TlvItem();
                    smsAuthentication.setTag(136L);
                    smsAuthentication.setValue("-1");
                    // Entries are added local address first and then server address, and are
                    // encoded in that order.
                    TlvContainer cltInfoContainer = new TlvContainer();
                    cltInfoContainer.addEntry(userAddress);
                    cltInfoContainer.addEntry(serverAddress);
                    byte[] cltInfoData = TlvBuilder.encodeContainer(cltInfoContainer);
                    CltInfoMessage cltInfoMsg = new CltInfoMessage();
                    cltInfoMsg.setData(cltInfoData);
                    // Sent before the log entry and observer feedback below, so the server may
                    // already be processing it when observers hear of the success.
                    BYODSSLConnection.getInstance().sendMessage(cltInfoMsg);
                // Case 0 has no break and falls into default, which only breaks.
                default:
                    break;
            }
            // The log text ends with the numeric code so that different failures can be told apart
            // in the log.
            if (errorCode == 0) {
                smsAuthLog.setLogContent(HSVpnApi.getContext().getString(R.string.sms_auth_success) + ":" + errorCode);
            } else {
                // Cleared for every non-zero code, including "revalidate" codes.
                BYODSSLRecieverAllocation.flag=false;
                smsAuthLog.setLogContent(HSVpnApi.getContext().getString(R.string.sms_auth_failure) + ":" + errorCode);
            }
            logDao.create(smsAuthLog);
            // Every observer in the shared list receives the same status and message.
            for (BYODObserver observer : BYODObserverManager.observerList) {
                observer.msgFeedback(BYODMessage.BYOD_SMS_AUTH_RSP, status, msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
