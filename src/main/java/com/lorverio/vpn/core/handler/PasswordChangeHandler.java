/*
 * Handles the reply to a password-change request, which carries two result codes: tag 4 for the
 * first step and tag 177 for a second step that is checked only when the first is 0. Each code is
 * mapped to a marker and a localized text. Success replaces the password held in the connection
 * config with the new one and, when remember-me is on, also the encrypted password saved for this
 * connection. A log row is stored, every observer gets the marker and text, and the SSL connection
 * is then closed.
 */
package com.lorverio.vpn.core.handler;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.ChangePwdReplyMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.tlv.TlvBuilder;
import com.lorverio.vpn.core.tlv.TlvContainer;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.BroadCastUtil;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.SecurityUtil;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.util.Date;
import java.util.List;

/**
 * 处理改密响应消息
 *
 */
public class PasswordChangeHandler implements MessageHandler
{
    private Dao<LogModel, Long> logDao;
    /**
     * These fields hold the parsed codes. They start at 0 on a new instance and are overwritten
     * only when their tag has a non-empty value.
     */
    private int firstResult;
    private int secondResult;

    @Override
    public int handle(BYODMessage message){
        try{
            logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
            ChangePwdReplyMessage msg = (ChangePwdReplyMessage)message;
            TlvContainer container = TlvBuilder.decodeAll(msg.getData());
            if(container==null){
                CoreInterface.disconnect();
                BroadCastUtil.sendResultBroadCast(HSVpnApi.getContext().getString(R.string.connect_failure));
                return -1;
            }
            String resultStr = container.getStringValue(4L);
            // A null or empty code leaves the field unchanged. On a fresh instance a missing tag 4
            // therefore counts as 0 and takes the success branch, and the same holds for tag 177.
            if(!"".equals(resultStr)&&null!=resultStr)
            {
                firstResult = (int) Long.parseLong(resultStr);
            }
            String secondResultStr = container.getStringValue(177L);
            if(!"".equals(secondResultStr)&&null!=secondResultStr)
            {
                secondResult=(int) Long.parseLong(secondResultStr);
            }

            LogModel log = new LogModel();
            log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
            String logStr = null;
            String feedbackStr = "";
            String errorStr;
            String  successStr;
            // -29, -27, -3 and -14 each get their own text. Every other non-zero code falls to
            // default with the generic change-failure text.
            switch(firstResult)
            {
                case -29:
                    errorStr = HSVpnApi.getContext().getString(R.string.password_complexity_error);
                    logStr = "failure";
                    feedbackStr = errorStr;
                    break;
                case -27:
                    errorStr = HSVpnApi.getContext().getString(R.string.historical_password_error);
                    logStr = "failure";
                    feedbackStr = errorStr;
                    break;
                case -3:
                    errorStr = HSVpnApi.getContext().getString(R.string.change_pwd_failure2);
                    logStr = "failure";
                    feedbackStr = errorStr;
                    break;
                case -14:
                    errorStr = HSVpnApi.getContext().getString(R.string.prevent_users_to_change_the_password_authentication_server);
                    logStr = "failure";
                    feedbackStr = errorStr;
                    break;
                case 0:
                    logStr = "success";
                    // The inner try keeps a database or encryption error from aborting the
                    // handler. The marker and text already say success, and only the remaining
                    // steps of this case are skipped, including the in-memory password update.
                    try{
                        successStr = HSVpnApi.getContext().getString(R.string.change_pwd_success2);
                        feedbackStr = successStr;
                        //判断用户是否设置了密码记住，如果是，则对密码进行修改
                        if(BYODVPNConnectionConfig.getInstance().getRememberMe() == 1){
                            Dao<VpnConfigInfo,Long> dao = new DaoHelper(HSVpnApi.getContext()).getDao(VpnConfigInfo.class);
                            // Only the first row whose connactionName column equals the current
                            // connection name is updated; with no match nothing is stored.
                            List<VpnConfigInfo> configs = dao.queryBuilder().where().eq("connactionName",BYODVPNConnectionConfig.getInstance().getConnectName()).query();
                            if(!configs.isEmpty()){
                                VpnConfigInfo info = configs.get(0);
                                info.setPassword(SecurityUtil.encrypt(BYODVPNConnectionConfig.getInstance().getNewPwd()));
                                dao.update(info);
                            }
                        }
                        BYODVPNConnectionConfig.getInstance().setPassword(BYODVPNConnectionConfig.getInstance().getNewPwd());
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    errorStr = HSVpnApi.getContext().getString(R.string.changePwdFail);
                    logStr = "failure";
                    feedbackStr = errorStr;
                    break;
            }
            // The second code can override a first success. For example, a first code of 0 and a
            // second of -27 end with "failure" and the historical-password text, although the
            // first switch has already replaced the stored passwords.
            if(firstResult==0){
                switch(secondResult)
                {
                    case -29:
                        errorStr = HSVpnApi.getContext().getString(R.string.password_complexity_error);
                        logStr = "failure";
                        feedbackStr = errorStr;
                        break;
                    case -27:
                        errorStr = HSVpnApi.getContext().getString(R.string.historical_password_error);
                        logStr = "failure";
                        feedbackStr = errorStr;
                        break;
                    case -3:
                        errorStr = HSVpnApi.getContext().getString(R.string.change_pwd_failure2);
                        logStr = "failure";
                        feedbackStr = errorStr;
                        break;
                    case -14:
                        errorStr = HSVpnApi.getContext().getString(R.string.prevent_users_to_change_the_password_authentication_server);
                        logStr = "failure";
                        feedbackStr = errorStr;
                        break;
                    // A second 0 sets the same new password again; the saved row is not touched
                    // here.
                    case 0:
                        try {
                            successStr = HSVpnApi.getContext().getString(R.string.change_pwd_success2);
                            logStr = "success";
                            feedbackStr = successStr;
                            BYODVPNConnectionConfig.getInstance().setPassword(BYODVPNConnectionConfig.getInstance().getNewPwd());
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        break;
                    default:
                        errorStr = HSVpnApi.getContext().getString(R.string.changePwdFail);
                        logStr = "failure";
                        feedbackStr = errorStr;
                        break;
                }

            }

            // The success text is used when the observers are told of success. The failure text
            // joins the first code and logStr with a dot, for example "-3.failure".
            log.setLogContent("success".equals(logStr)?HSVpnApi.getContext().getString(R.string.change_pwd_success)+":"+firstResult : HSVpnApi.getContext().getString(R.string.changePwdFail)+firstResult+"."+logStr);
            logDao.create(log);
            //通知观察者改密结果
            for(BYODObserver bo:BYODObserverManager.observerList){
                // The marker is always "success" or "failure" and feedbackStr always holds a text,
                // since every case in either switch sets both.
                bo.msgFeedback(BYODMessage.BYOD_CHANGE_PWD_RSP, logStr, feedbackStr);
            }
            //断开连接
            BYODSSLConnection.getInstance().disconnect();
        }catch(Exception e){
            e.printStackTrace();
        }
        // Errors are printed and 0 is returned; only an undecodable payload gives -1.
        return 0;
    }
}
