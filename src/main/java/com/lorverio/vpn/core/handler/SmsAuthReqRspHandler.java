/*
 * Handles the server's reply to an SMS auth code request. It decodes the reply's TLV payload and
 * reads a numeric result. It then tells every registered observer the outcome and stores a
 * timestamped log row. An undecodable payload instead disconnects the core and broadcasts a
 * connect-failure text.
 */
package com.lorverio.vpn.core.handler;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.ServerDataMessage;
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

public class SmsAuthReqRspHandler implements MessageHandler {

    /**
     * 数据库操作类
     */
    private Dao<LogModel, Long> logDao;

    @Override
    public int handle(BYODMessage msg) {
        try {
            // A new DAO is fetched on each call and kept in the field, and it must exist before
            // the log row is created at the end.
            this.logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);

            ServerDataMessage serverMsg = (ServerDataMessage) msg;
            TlvContainer container = TlvBuilder.decodeAll(serverMsg.getData());
            // A null container means the payload could not be decoded. This is the only path that
            // returns -1, and it neither writes a log row nor calls observers.
            if (container == null) {
                CoreInterface.disconnect();
                BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
                return -1;
            }
            // Tag 4 holds the result code as decimal text. A missing or non-numeric value throws,
            // is caught below, and the method returns 0 with no observer call and no log row.
            String resultStr = container.getStringValue(4);
            int resultCode = (int) Long.parseLong(resultStr);
            LogModel log = new LogModel();
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));

            String strResult = "";//结果code的表述
            String strCode = "";//结果code的错误码

            // Only -20 and -18 get a "revalidate" status with a localized reason. Any other code,
            // 0 included, leaves both strings empty.
            if (resultCode == -20) {
                strResult = "revalidate";
                strCode = HSVpnApi.getContext().getString(R.string.reapply_the_number_has_exceeded_the_limit);
            } else if (resultCode == -18) {
                strResult = "revalidate";
                strCode = HSVpnApi.getContext().getString(R.string.sms_equipment_malfunction);
            }

            // Observers are called for every decoded reply, so an empty status pair reaches them
            // for 0 and for any unlisted code.
            for (BYODObserver observer : BYODObserverManager.observerList) {
                observer.msgFeedback(BYODMessage.BYOD_SMS_AUTH_REQ_RSP, strResult, strCode);
            }

            // The log text appends the raw code, so -18 gives the failure text followed by ":-18".
            if (resultCode == 0) {
                log.setLogContent(HSVpnApi.getContext().getString(R.string.auth_message_success) + ":" + resultCode);
            } else {
                log.setLogContent(HSVpnApi.getContext().getString(R.string.auth_message_failure) + ":" + resultCode);
            }
            this.logDao.create(log);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
