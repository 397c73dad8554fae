/*
 * Handles the key-done reply: it decodes the TLV payload, reads the result code from tag 4 and
 * stores a log row saying whether the code was 0. Only on 0 are observers told "success"; a
 * failure is only logged.
 */
package com.lorverio.vpn.core.handler;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.KeyDoneReplyMessage;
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
 * 密钥结束
 *
 */
public class KeyDoneHandler implements MessageHandler
{
    private Dao<LogModel, Long> logDao;

    @Override
    public int handle(BYODMessage message){
        try{
            logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
            KeyDoneReplyMessage msg = (KeyDoneReplyMessage)message;
            TlvContainer container = TlvBuilder.decodeAll(msg.getData());
            if(container==null){
                CoreInterface.disconnect();
                BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
                return -1;
            }
            // The code is parsed as a short, so it must lie in -32768..32767. A value such as
            // 40000, or a missing tag, throws and is swallowed below, leaving no log row.
            short result = Short.parseShort(container.getStringValue(4L));
            LogModel log = new LogModel();
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            // Result 0 writes the success text plus ":0", while a code of 3 writes the failure
            // text plus ":3".
            if(result == 0){
                log.setLogContent(HSVpnApi.getContext().getString(R.string.key_done_message_success)+":"+result);
                logDao.create(log);
                for(BYODObserver bo:BYODObserverManager.observerList){
                    bo.msgFeedback(BYODMessage.BYOD_KEY_DONE, "success", "");
                }
            }else{
                log.setLogContent(HSVpnApi.getContext().getString(R.string.key_done_message_failure)+":"+result);
                logDao.create(log);
            }
        }catch(Exception e){
            // All errors end here and handle still returns 0; only an undecodable payload yields
            // -1.
            e.printStackTrace();
        }
        return 0;
    }
}
