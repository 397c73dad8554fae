/*
 * Handles the server's BYOD_CLT_INFO reply. It decodes the TLV payload, reads the result code from
 * tag 4, reports it to every observer and stores a log row. An undecodable payload disconnects,
 * broadcasts the connect-failure text and returns -1. Other errors are printed and 0 is returned.
 */
package com.lorverio.vpn.core.handler;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.CltInfoReplyMessage;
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
 * 回应客户端信息消息，处理解析再做处理
 */
public class ClientInfoHandler implements MessageHandler
{
    private Dao<LogModel, Long> logDao;

    @Override
    public int handle(BYODMessage message){
        try{
            logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
            CltInfoReplyMessage msg = (CltInfoReplyMessage)message;
            TlvContainer container = TlvBuilder.decodeAll(msg.getData());
            if(container==null){
                CoreInterface.disconnect();
                BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
                return -1;
            }
            String resultStr = container.getStringValue(4L);
            // The value is parsed as a long, then narrowed to int. An absent or non-numeric value
            // throws and skips both the observers and the log.
            int result = (int) Long.parseLong(resultStr);

            //记录日志
            LogModel log = new LogModel();
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            String logStr = "";
            // Observers get "success" only for code 0. Any other code reaches them as an empty
            // marker with an empty error text.
            if(result==0)logStr="success";
            for(BYODObserver bo:BYODObserverManager.observerList){
                bo.msgFeedback(BYODMessage.BYOD_CLT_INFO, logStr, "");
            }
            // Code 0 gives the success text followed by ":0", while -5 gives the failure text
            // followed by ":-5".
            log.setLogContent(result==0?HSVpnApi.getContext().getString(R.string.clt_info_message_success)+":"+result : HSVpnApi.getContext().getString(R.string.clt_info_message_failure)+":"+result);
            logDao.create(log);
        }catch(Exception e){
            e.printStackTrace();
        }
        return 0;
    }
}
