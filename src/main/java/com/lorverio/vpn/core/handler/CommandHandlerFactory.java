/*
 * Maps the command id of an incoming message to a newly constructed handler, so each message gets
 * its own instance and handler fields are not carried between messages. An id with no match raises
 * an exception instead of returning null.
 */
package com.lorverio.vpn.core.handler;

import app.error.SecureVpnException;
import com.lorverio.vpn.core.message.BYODMessage;

public class CommandHandlerFactory
{
    /**
     * The id is compared in order against BYODMessage constants and the first equal one wins, so
     * two constants with the same value would always select the earlier branch.
     */
    public static MessageHandler createHandler(long commandId) throws SecureVpnException{
        MessageHandler handler = null;
        if(commandId == BYODMessage.BYOD_AUTH){//认证消息
            handler = new AuthHandler();
        }else if(commandId == BYODMessage.BYOD_CLT_INFO){//客户端信息处理，收到回应
            handler = new ClientInfoHandler();
        }else if(commandId == BYODMessage.BYOD_SET_IP){
            handler = new IpConfigHandler();
        }else if(commandId == BYODMessage.BYOD_SET_ROUTE){
            handler = new RouteHandler();
        }else if(commandId == BYODMessage.BYOD_RESOURCE_LIST){
            handler = new ResourceListHandler();
        }else if(commandId == BYODMessage.BYOD_KEY_DONE){//密钥结束
            handler = new KeyDoneHandler();
        }else if(commandId == BYODMessage.BYOD_NEW_KEY){
            handler = new NewKeyHandler();
        }else if(commandId == BYODMessage.BYOD_SMS_AUTH_RSP){
            handler = new SmsAuthHandler();
        }else if(commandId == BYODMessage.BYOD_SMS_AUTH_REQ_RSP){
            handler = new SmsAuthReqRspHandler();
        }else if(commandId == BYODMessage.BYOD_RE_KEY){//密钥应答
            handler = new RekeyHandler();
        }else if(commandId == BYODMessage.BYOD_CHANGE_PWD_RSP){//收到改密答复
            handler = new PasswordChangeHandler();
        }else if(commandId == BYODMessage.BYOD_HOST_CHECK){
            handler = new HostCheckHandler();
        }else if (commandId == BYODMessage.BYOD_TOKEN_AUTH){//令牌认证
            handler = new TokenAuthHandler();
        }else if(commandId == BYODMessage.BYOD_EMAIL_RSP){
            handler = new AuthMessageHandler();
        }else if(commandId == BYODMessage.BYOD_EMAIL_AUTH_CODE_RSP){
            handler = new EmailAuthHandler();
        }
        // handler stays null only when no branch matched. The exception text carries the id, for
        // example "CommandID=99".
        if(handler == null){
            throw new SecureVpnException("收到不能识别的消息,CommandID="+ commandId);
        }

        return handler;
    }
}
