/*
 * Turns one received packet into a typed message object. The 8-byte header gives the version,
 * flag, command ID and total length, and the length must match the array size. The command ID
 * picks the subclass, and the bytes after the header become its payload through setData. The
 * header values are then copied onto the result, so handlers such as the auth handlers can cast it
 * by type.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;
import com.lorverio.vpn.core.tlv.TlvByteUtil;

/**
 * OPEN BYOD 消息解码器.
 *
 */
public class MessageDecoder {


    /**
     * The caller must pass exactly one whole packet. The header length is checked against
     * pkt.length, so a partial packet or two joined packets are rejected.
     */
    public static BYODMessage decode(byte[] pkt) throws SecureVpnException {

        BYODMessage result = null;
        // The header holds the version in byte 0, the flag in byte 1, the command ID in bytes 2
        // and 3, and the total length in bytes 4 to 7, all read as unsigned.
        long version = TlvByteUtil.readUnsigned(pkt, 0, 1);
        long flag = TlvByteUtil.readUnsigned(pkt, 1, 1);
        long mLen = TlvByteUtil.readUnsigned(pkt, 4, 4);
        // The 2-byte ID is narrowed to short so it can match the short constants. An ID above
        // 32767 turns negative, matches no case and reaches the default exception.
        short commandID = (short) TlvByteUtil.readUnsigned(pkt, 2, 2);

        // A 28-byte packet, for example, must declare 28 here. If it declares 30, the mismatch
        // exception is thrown before any subclass is created.
        if (pkt.length != mLen) {
            throw new SecureVpnException("消息长度不符");
        }

        // Every case copies with arguments 8 and mLen - 8, the payload size. That gives 20 for a
        // 28-byte packet and 0 for a header-only packet of length 8.
        switch (commandID) {
            case BYODMessage.BYOD_AUTH:
                AuthReplyMessage authrep = new AuthReplyMessage();
                byte[] data = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                authrep.setData(data);
                result = authrep;
                break;
            case BYODMessage.BYOD_CLT_INFO:
                CltInfoReplyMessage cltirep = new CltInfoReplyMessage();
                byte[] datac = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                cltirep.setData(datac);
                result = cltirep;
                break;
            case BYODMessage.BYOD_SET_IP:
                SetIpReplyMessage setIpRep = new SetIpReplyMessage();
                byte[] datas = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                setIpRep.setData(datas);
                result = setIpRep;
                break;
            case BYODMessage.BYOD_SET_ROUTE:
                SetRouteReplyMessage setRouteRep = new SetRouteReplyMessage();
                byte[] datasr = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                setRouteRep.setData(datasr);
                result = setRouteRep;
                break;
            case BYODMessage.BYOD_HOST_CHECK:
                HostCheckMessage hostCheck = new HostCheckMessage();
                byte[] datah = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                hostCheck.setData(datah);
                result = hostCheck;
                break;
            case BYODMessage.BYOD_NEW_KEY:
                NewKeyReplyMessage newKeyRep = new NewKeyReplyMessage();
                byte[] datank = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                newKeyRep.setData(datank);
                result = newKeyRep;
                break;
            case BYODMessage.BYOD_KEY_DONE:
                KeyDoneReplyMessage keyDoneRep = new KeyDoneReplyMessage();
                byte[] datakd = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                keyDoneRep.setData(datakd);
                result = keyDoneRep;
                break;
            case BYODMessage.BYOD_RE_KEY:
                ReKeyReplyMessage rekeyRep = new ReKeyReplyMessage();
                byte[] datark = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                rekeyRep.setData(datark);
                result = rekeyRep;
                break;
            case BYODMessage.BYOD_CHANGE_PWD_RSP:
                ChangePwdReplyMessage changepwdreply = new ChangePwdReplyMessage();
                byte[] datacr = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                changepwdreply.setData(datacr);
                result = changepwdreply;
                break;
            // An SMS auth request arrives as AuthCodeMessage, not as SmsAuthMessage.
            case BYODMessage.BYOD_SMS_AUTH_REQ:
                AuthCodeMessage authcode = new AuthCodeMessage();
                byte[] authCodeData = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                authcode.setData(authCodeData);
                result = authcode;
                break;
            // The SMS request reply becomes a ServerDataMessage. SmsAuthReqRspHandler casts to
            // that type, so changing the class here breaks that handler.
            case BYODMessage.BYOD_SMS_AUTH_REQ_RSP:
                ServerDataMessage smsReqRsp = new ServerDataMessage();
                byte[] smsReqRspData = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                smsReqRsp.setData(smsReqRspData);
                result = smsReqRsp;
                break;
            case BYODMessage.BYOD_SMS_AUTH:
                SmsAuthMessage smsAuth = new SmsAuthMessage();
                byte[] smsAuthData = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                smsAuth.setData(smsAuthData);
                result = smsAuth;
                break;
            case BYODMessage.BYOD_SMS_AUTH_RSP:
                SmsAuthRspMessage smsAuthRsp = new SmsAuthRspMessage();
                byte[] smsAuthRspData = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                smsAuthRsp.setData(smsAuthRspData);
                result = smsAuthRsp;
                break;
            // TokenAuthHandler casts to TokenAuthReplyMessage, so this pairing must stay in step
            // with it.
            case BYODMessage.BYOD_TOKEN_AUTH:
                TokenAuthReplyMessage tokenAuthRep = new TokenAuthReplyMessage();
                byte[] tokenAuthData = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                tokenAuthRep.setData(tokenAuthData);
                result = tokenAuthRep;
                break;
            case BYODMessage.BYOD_RESOURCE_LIST:
                ResourceListMessage resList = new ResourceListMessage();
                byte[] resListTlv = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                resList.setData(resListTlv);
                result = resList;
                break;
            // These four command IDs share the generic ServerDataMessage, and only the type set
            // after the switch tells them apart.
            case BYODMessage.BYOD_CLT_LOGOUT:
            case BYODMessage.BYOD_SVR_DISCONN:
            case BYODMessage.BYOD_CONN_KEEPALIVE:
            case BYODMessage.BYOD_CHANGE_PWD:
                ServerDataMessage plain = new ServerDataMessage();
                byte[] plainData = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                plain.setData(plainData);
                result = plain;
                break;

            case BYODMessage.BYOD_EMAIL_REQ:
                EmailReqMessage emailReportReq = new EmailReqMessage();
                byte[] emailReportReqData = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                emailReportReq.setData(emailReportReqData);
                result = emailReportReq;
                break;

            case BYODMessage.BYOD_EMAIL_RSP:
                EmailRspMessage emailReportRsp = new EmailRspMessage();
                byte[] emailReportRspData = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                emailReportRsp.setData(emailReportRspData);
                result = emailReportRsp;
                break;

            case BYODMessage.BYOD_EMAIL_AUTH_CODE_REQ:
                EmailAuthCodeReqMessage emailAuthCodeReq = new EmailAuthCodeReqMessage();
                byte[] emailAuthCodeReqData = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                emailAuthCodeReq.setData(emailAuthCodeReqData);
                result = emailAuthCodeReq;
                break;

            case BYODMessage.BYOD_EMAIL_AUTH_CODE_RSP:
                EmailAuthCodeRspMessage emailAuthCodeRsp = new EmailAuthCodeRspMessage();
                byte[] emailAuthCodeRspData = TlvByteUtil.copyOfRange(pkt, 8, mLen - 8);
                emailAuthCodeRsp.setData(emailAuthCodeRspData);
                result = emailAuthCodeRsp;
                break;

            // Command IDs without a case, such as 64, 48, 96 and 80 from BYODMessage, end here
            // with an exception naming the ID.
            default:
                throw new SecureVpnException("收到不能识别的消息,CommandID="
                        + commandID);
        }

        // The header is copied last and overrides the type each constructor set, so every returned
        // message carries the received command ID.
        result.setFlag(flag);
        result.setLength(mLen);
        result.setType(commandID);
        // Version and flag are stored without any check, so every value is accepted.
        result.setVersion(version);
        return result;
    }
}
