/*
 * Processes the server's token authentication reply. It decodes the TLV payload, maps the result
 * code to a status and an error key, and starts the client info exchange on success. It then
 * reports to every observer. An undecodable payload disconnects the core and broadcasts a
 * connect-failure text.
 */
package com.lorverio.vpn.core.handler;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.TokenAuthReplyMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.tlv.TlvBuilder;
import com.lorverio.vpn.core.tlv.TlvContainer;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.util.BroadCastUtil;
import com.lorverio.vpnapi.R;

public class TokenAuthHandler implements MessageHandler {

    /**
     * 数据库操作类
     */
    private Dao<LogModel, Long> logDao;

    @Override
    public int handle(BYODMessage msg) {
        // The flag is cleared before the try block, so it is reset even when decoding fails or
        // throws.
        CoreInterface.sendSecFlag = 0;
        try {
            TokenAuthReplyMessage replyMsg = (TokenAuthReplyMessage) msg;
            TlvContainer container = TlvBuilder.decodeAll(replyMsg.getData());
            if (container == null) {
                CoreInterface.disconnect();
                BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
                return -1;
            }

            // Tag 162 carries the code as decimal text. When the tag is absent, the code stays 0
            // and the reply counts as success.
            String resultStr = container.getStringValue(162);
            int resultCode = 0;
            if (resultStr != null) {
                resultCode = (int) Long.parseLong(resultStr);
            }
            String errStrCode = null;
            String result = "failure";
            // Unlisted codes report "failure" with the general error string.
            switch (resultCode) {
                case 0:
                    result = "success";
                    errStrCode = HSVpnApi.getContext().getString(R.string.send_token_auth_success);
                    // The client info message is sent with the same reply message before observers
                    // hear about success.
                    CoreInterface.sendCltInfoMsg(msg);
                    break;
                case -19:
                    errStrCode = "CM_STATUS_AUTH_RETRY_LIMIT";
                    break;
                // Both -3 and -1 map to the same failure key.
                case -3:
                case -1:
                    errStrCode = "CM_AUTH_STATUS_FAIL";
                    break;
                default:
                    errStrCode = "CM_AUTH_STATUS_ERROR";
                    break;
            }

            for (BYODObserver observer : BYODObserverManager.observerList) {
                observer.msgFeedback(BYODMessage.BYOD_TOKEN_AUTH, result, errStrCode);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }
}
