/*
 * Handles the server's BYOD_EMAIL_RSP reply. It decodes the TLV payload, reads the result code
 * from tag 4, tells every registered observer, then stores a timestamped log row. A payload that
 * fails to decode ends the connection, broadcasts the connect-failure text and returns -1. Any
 * exception is printed, and handle still returns 0.
 */
package com.lorverio.vpn.core.handler;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.EmailRspMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.tlv.TlvBuilder;
import com.lorverio.vpn.core.tlv.TlvContainer;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.util.BroadCastUtil;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.util.Date;

/**
 * 处理下发认证信息
 *
 */
public class AuthMessageHandler implements MessageHandler {
    private Dao<LogModel, Long> logDao;

    @Override
    public int handle(BYODMessage message) {
        try {
            logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
            EmailRspMessage msg = (EmailRspMessage) message;
            TlvContainer container = TlvBuilder.decodeAll(msg.getData());
            if (container == null) {
                CoreInterface.disconnect();
                BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
                return -1;
            }

            String resultStr = container.getStringValue(4L);
            // The code arrives as text and is parsed as a long, then narrowed to int, which keeps
            // only the low 32 bits. A missing or non-numeric tag throws NumberFormatException,
            // which the catch swallows, so nothing is reported or logged.
            int result =  (int) Long.parseLong(resultStr);
            LogModel log = new LogModel();
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            String logStr = "";
            String errorStr = "";
            // Only -20 and -31 get the "revalidate" marker and a message. Every other code, 0
            // included, leaves both strings empty.
            switch (result) {
                case -20:
                    logStr = "revalidate";
                    errorStr = HSVpnApi.getContext().getString(R.string.reapply_the_number_has_exceeded_the_limit);
                    break;
                case -31:
                    logStr = "revalidate";
                    errorStr = HSVpnApi.getContext().getString(R.string.email_device_err);
                    break;
            }
            // Observers are told before the log row is written, so a failing insert still leaves
            // them notified.
            for (BYODObserver bo : BYODObserverManager.observerList) {
                bo.msgFeedback(BYODMessage.BYOD_EMAIL_RSP, logStr, errorStr);
            }
            log.setLogContent(result == 0 ? HSVpnApi.getContext().getString(R.string.auth_message_success) + ":" + result : HSVpnApi.getContext().getString(R.string.auth_message_failure) + ":" + result);
            logDao.create(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
