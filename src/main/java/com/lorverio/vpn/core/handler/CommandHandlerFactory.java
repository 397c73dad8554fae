package com.lorverio.vpn.core.handler;

import app.error.SecureVpnException;

public class CommandHandlerFactory
{
    /**
     * Each call builds a new handler, so fields such as logDao or result codes never carry over
     * from one message to the next. Matching is by exact ID, so the order of the branches does not
     * matter.
     */
    public static MessageHandler createHandler(long commandId) throws SecureVpnException{
        MessageHandler handler = null;
        if(commandId == 1L){//认证消息
            handler = new AuthHandler();
        }else if(commandId == 2L){//客户端信息处理，收到回应
            handler = new ClientInfoHandler();
        }else if(commandId == 3L){
            handler = new IpConfigHandler();
        }else if(commandId == 4L){
            handler = new RouteHandler();
        }else if(commandId == 23L){
            handler = new ResourceListHandler();
        }else if(commandId == 6L){//密钥结束
            handler = new KeyDoneHandler();
        }else if(commandId == 5L){
            handler = new NewKeyHandler();
        }else if(commandId == 18L){
            handler = new SmsAuthHandler();
        }else if(commandId == 16L){
            handler = new SmsAuthReqRspHandler();
        }else if(commandId == 10L){//密钥应答
            handler = new RekeyHandler();
        }else if(commandId == 14L){//收到改密答复
            handler = new PasswordChangeHandler();
        }else if(commandId == 11L){
            handler = new HostCheckHandler();
        }else if (commandId == 24L){//令牌认证
            handler = new TokenAuthHandler();
        }else if(commandId == 26L){
            handler = new AuthMessageHandler();
        }else if(commandId == 28L){
            handler = new EmailAuthHandler();
        }
        if(handler == null){
            // Any ID without a branch ends up here. Callers get an exception, never a null
            // handler.
            throw new SecureVpnException("收到不能识别的消息,CommandID="+ commandId);
        }

        return handler;
    }
}
