/*
 * Integer status codes for the value the server returns in tag 4 of an authentication reply: 0
 * means success, negative values are failures, and some positive values are listed too.
 * AuthHandler switches on these constants, and any status without a case there, which includes
 * every RESULT_n and most RESULT_MINUS_n values, falls to its default text.
 */
package com.lorverio.vpn.core;

/**
 * VPN结果码信息
 */
public class ResultCode {
    /**
     * This is the only code AuthHandler treats as a successful login. Which outcome follows
     * depends on other tags in the reply.
     */
    public static final int SUCCESS = 0;
    public static final int CM_AUTH_FAILED = -1;
    public static final int PROTOCOL_VERSION_MISMATCH = -2;
    public static final int USER_OR_PASSWORD_ERROR = -3;
    public static final int CERTIFICATE_ERROR = -4;
    public static final int LOGIN_MODE_ERROR = -5;
    public static final int HARDWARE_ID_ERROR = -6;
    /**
     * No constant exists for -7, -24, -25, -28 or -30, so these reach AuthHandler's default branch
     * like any other unknown status.
     */
    public static final int CLIENT_PACKET_INCOMPLETE = -8;
    public static final int CLIENT_CERT_SUBJECT_VERIFY_FAILED = -9;
    public static final int USER_LOGGED_ELSEWHERE = -10;
    /**
     * The RESULT_ names carry only the number. Of these, only RESULT_MINUS_12 has its own case in
     * AuthHandler, and that case leaves the message text empty.
     */
    public static final int RESULT_MINUS_11 = -11;
    public static final int RESULT_MINUS_12 = -12;
    public static final int IP_ADDRESS_OCCUPIED = -13;
    public static final int RESULT_MINUS_14 = -14;
    public static final int RESULT_MINUS_15 = -15;
    public static final int RESULT_MINUS_16 = -16;
    public static final int AUTH_TIMEOUT = -17;
    public static final int RESULT_MINUS_18 = -18;
    public static final int RESULT_MINUS_19 = -19;
    public static final int RESULT_MINUS_20 = -20;
    public static final int PHONE_NUMBER_CONFIG_ERROR = -21;
    public static final int CERT_NO_CN = -22;
    public static final int LOGIN_MODE_INVALID = -23;
    public static final int PWD_EXPIRED = -26;
    public static final int RESULT_MINUS_27 = -27;
    public static final int RESULT_MINUS_29 = -29;
    public static final int RESULT_MINUS_31 = -31;
    public static final int RESULT_MINUS_32 = -32;
    public static final int RESULT_MINUS_33 = -33;
    public static final int RESULT_1 = 1;
    public static final int RESULT_2 = 2;
    public static final int RESULT_3 = 3;
    public static final int RESULT_4 = 4;
    public static final int RESULT_5 = 5;
    public static final int RESULT_6 = 6;
    public static final int RESULT_7 = 7;
    public static final int RESULT_8 = 8;
    public static final int RESULT_9 = 9;
    public static final int RESULT_10000 = 10000;
    public static final int RESULT_10001 = 10001;
}
