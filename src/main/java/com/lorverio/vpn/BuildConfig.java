package com.lorverio.vpn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lorverio.vpn";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "hillstone";
    public static final int VERSION_CODE = 610;
    public static final String VERSION_NAME = "4.6";
    public static final boolean YuXuan = false;
    public static final boolean DigitalChina = false;
    public static final boolean eCloud = false;
    public static final boolean HongTeng = false;
    public static final boolean HIKVISION = false;
    public static final boolean OEM = false;
}
