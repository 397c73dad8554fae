/*
 * Abstract base for every packet of the protocol. It defines the command IDs carried in the
 * header's 2-byte type field and keeps the four header values. MessageDecoder sets all four values
 * from a received header. Outgoing subclasses set only the type in their constructor and write
 * fixed version and flag bytes in their own encode.
 */
package com.lorverio.vpn.core.message;

import app.error.SecureVpnException;

/**
 * OPEN BYOD消息类型
 */
public abstract class BYODMessage {
    /**
     * These are the command IDs as sent on the wire. MessageDecoder has no case for 64, 48, 96 or
     * 80, so receiving any of those raises an exception.
     */
    public static final short BYOD_AUTH = 1;
    public static final short BYOD_CLT_INFO = 2;
    public static final short BYOD_SET_IP = 3;
    public static final short BYOD_SET_ROUTE = 4;
    public static final short BYOD_NEW_KEY = 5;
    public static final short BYOD_KEY_DONE = 6;
    public static final short BYOD_CLT_LOGOUT = 7;
    public static final short BYOD_SVR_DISCONN = 8;
    public static final short BYOD_CONN_KEEPALIVE = 9;
    public static final short BYOD_RE_KEY = 10;
    public static final short BYOD_HOST_CHECK = 11;
    public static final short BYOD_CHANGE_PWD = 13;
    public static final short BYOD_CHANGE_PWD_RSP = 14;
    public static final short BYOD_SMS_AUTH_REQ = 15;
    public static final short BYOD_SMS_AUTH_REQ_RSP = 16;
    public static final short BYOD_SMS_AUTH = 17;
    public static final short BYOD_SMS_AUTH_RSP = 18;
    public static final short BYOD_TOKEN_AUTH = 24;
    public static final short BYOD_RESOURCE_LIST = 23;


    public static final short BYOD_EMAIL_REQ = 25;
    public static final short BYOD_EMAIL_RSP = 26;

    public static final short BYOD_EMAIL_AUTH_CODE_REQ = 27;
    public static final short BYOD_EMAIL_AUTH_CODE_RSP = 28;

    public static final short BYOD_DISCONN_LOGON = 64;
    public static final short BYOD_SSL_CONNECT = 48;

    public static final short BYOD_PWD_URL = 96;
    public static final short BYOD_SMS_TIMEOUT = 80;

    //消息基本属性
    private long version;
    private long flag;
    /**
     * The length is the total packet size including the 8-byte header, read from bytes 4 to 7. The
     * decoder rejects a packet whose real size differs from it.
     */
    private long length;
    private long type;

    /**
     * Outgoing subclasses return the packet bytes, while reply subclasses return null.
     */
    public abstract byte[] encode() throws SecureVpnException;


    public long getFlag() {
        return flag;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getType() {
        return type;
    }

    public void setType(long type) {
        this.type = type;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
