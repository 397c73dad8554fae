/*
 * Answers a host-check message from the server. It decodes the TLV payload and, when tag 112 is
 * present, stores its number in the connection config and replies with two separate host-check
 * messages. The first reply carries tag 112 set to "1" and the second carries tag 116 set to "0".
 * A log row is stored first, and every observer is then told "success" whether or not tag 112 was
 * present.
 */
package com.lorverio.vpn.core.handler;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.HostCheckMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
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
 * 主机检查消息
 *
 */
public class HostCheckHandler implements MessageHandler
{
    private Dao<LogModel,Long> logDao;

    @Override
    public int handle(BYODMessage message){
        try{
            logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
            HostCheckMessage msg = (HostCheckMessage)message;
            TlvContainer container = TlvBuilder.decodeAll(msg.getData());
            if(container==null){
                CoreInterface.disconnect();
                BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
                return -1;
            }
            // A null value here only skips the config update and both replies.
            String md5Str = container.getStringValue(112L);
            //记录日志，并回复主机检查消息
            LogModel log = new LogModel();
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            log.setLogContent(HSVpnApi.getContext().getString(R.string.host_check_message));
            // The log row is written before tag 112 is parsed. A non-numeric value therefore still
            // leaves the log entry but throws before any reply or observer call.
            logDao.create(log);
            if(md5Str != null){
                long md5=Long.parseLong(md5Str);
                BYODVPNConnectionConfig.getInstance().setMd5(md5);
                TlvItem ti = new TlvItem();
                ti.setTag(112L);
                ti.setValue("1");
                TlvItem ti2 = new TlvItem();
                ti2.setTag(116L);
                ti2.setValue("0");

                // Each item goes in its own container and message, and the two are sent in order,
                // tag 112 first.
                TlvContainer sendContainer = new TlvContainer();
                sendContainer.addEntry(ti);
                byte[] sendbb = TlvBuilder.encodeContainer(sendContainer);
                HostCheckMessage hmessage1 = new HostCheckMessage();
                hmessage1.setData(sendbb);

                TlvContainer sendContainer2 = new TlvContainer();
                sendContainer2.addEntry(ti2);
                byte[] sendbb2 = TlvBuilder.encodeContainer(sendContainer2);
                HostCheckMessage hmessage2 = new HostCheckMessage();
                hmessage2.setData(sendbb2);

                BYODSSLConnection.getInstance().send(hmessage1);
                BYODSSLConnection.getInstance().send(hmessage2);
            }
            // Reached only when no step above threw.
            for(BYODObserver bo:BYODObserverManager.observerList){
                bo.msgFeedback(BYODMessage.BYOD_HOST_CHECK, "success", "");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return 0;
    }
}
