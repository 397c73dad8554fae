/*
 * Gathers device details for the VPN login: phone model, Android version, a MAC address read in a
 * way chosen by API level, a digit string built from build properties and a persistent host id.
 * The host id is kept in the settings table that DaoHelper seeds. When it is still empty, it is
 * derived once from IMEI and SIM serial, or failing those from MAC plus PUID, then hashed with MD5
 * and stored. addLog writes timestamped rows to the log table.
 */
package com.lorverio.vpn.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.ui.model.SystemConfigModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PhoneMessageUtil {

	/**
	 * 计算MD5值
	 * @param key,salt
	 * 字符串类型输出
	 * @return
	 */
	public static String MD5Encode(String key, String salt)  {

		try {
			// The digest covers the key bytes followed by the salt bytes, so an empty salt hashes
			// the key alone. The result is 32 lowercase hex characters, or null when encoding or
			// hashing throws.
			MessageDigest md = MessageDigest.getInstance("MD5");

			md.update(key.getBytes("UTF8"));

			StringBuilder sb  = new StringBuilder();
			byte[] bytes = md.digest(salt.getBytes("UTF8"));
			for (int i = 0; i < bytes.length; i++) {
				// OR-ing with 0xFFFFFF00 makes toHexString print eight digits, and the last two
				// are kept: byte 0x0A gives ffffff0a, then 0a.
				sb.append(Integer.toHexString(bytes[i] & 0xFF | 0xFFFFFF00).substring(6));
			}

			return sb.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}


	public static void addLog(String str) {
		try {

			// Each call opens a new helper on the application context; exceptions are printed and
			// not rethrown to the caller.
			DaoHelper helper = new DaoHelper(HSVpnApi.getContext());
			Dao<LogModel, String> dao = helper.getDao(LogModel.class);
			LogModel lm = new LogModel();
			lm.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
			lm.setLogContent(str);
			dao.create(lm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return手机型号
	 */
	public static String getHostName() {
		return Build.MODEL;
	}

	/**
	 * @return MAC地址
	 */
    private static String getMacFromHardware() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (nif.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        return "";
                    }

                    // Each byte is printed as two uppercase hex digits plus a colon and the last
                    // colon is removed, so bytes 02 AB give 02:AB.
                    StringBuilder mac = new StringBuilder();
                    for (byte b : macBytes) {
                        mac.append(String.format("%02X:",b));
                    }

                    if (mac.length() > 0) {
                        mac.deleteCharAt(mac.length() - 1);
                    }
                    return mac.toString();
                }
            }

        } catch (Exception e) {
			e.printStackTrace();
        }
        // This placeholder is returned when no wlan0 interface is found or the lookup throws; an
        // interface without a hardware address gives an empty string instead.
        return "02:00:00:00:00:00";
    }

	/**
	 * @param context  设备的相关参数转换PUID
	 * @return
	 */
	public static String getPUID(Context context) {

		// "35"加上各设备参数长度对10取余的结果
		return "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)+ (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.USER.length() % 10) ;
	}

	/**
	 * @return 获取系统的版本号
	 */
	public static String getSysVersion() {
		String versionString = "Android ";
		String release = Build.VERSION.RELEASE;
		// Only a release starting with a digit is appended, so 9 gives "Android 9"; otherwise the
		// result is just "Android" with no trailing space.
		if (WisdombudUtil.isNumeric(release.substring(0, 1))) {
			versionString = versionString + release;
		}else{
			versionString = "Android";
		}
		return versionString;
	}

	/**
	 * 不同的版本获取MAC
	 * @param context
	 * @return
	 */
	public static String getMac(Context context) {
        String mac = "";

        // Below API 23 the Wi-Fi manager is asked, from 23 up to 24 the sysfs file is read, and
        // from 24 on the network interfaces are scanned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			mac = getMacDefault(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			mac = getMacAddress();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			mac = getMacFromHardware();
        }
        return mac;
    }


	/**
	 *getMacDefault: <针对6.0一下的获取MAC方式>
	 *getMacAddress: <针对6.0到7.0 以下的获取MAC方式>
	 *getMacFromHardware: <针对7.0以及以上的获取MAC方式>
	 */
	//6.0 --7.0
    private static String getMacAddress() {
        String macPath = "/sys/class/net/wlan0/address";
        try (BufferedReader buf = new BufferedReader(new FileReader(new File(macPath)))) {
            return buf.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "02:00:00:00:00:00";
    }

	/**
	 * 获取主机绑定的ID
	 * @return
	 */
	public static String getHostId() {

		String hostId = "";
		try {
			DaoHelper helper = new DaoHelper(HSVpnApi.getContext());
			Dao<SystemConfigModel, String> dao = helper.getDao(SystemConfigModel.class);
			SystemConfigModel systemConfigModel = dao.queryBuilder().where()
					.eq("systemcfgKey", "hostId").queryForFirst();
			// The hostId row is seeded empty by DaoHelper; the first call replaces it with a
			// generated id and saves it, so later calls return the stored value. A database error
			// leaves the result empty.
			hostId = systemConfigModel.getSystemcfgvalue();
			if ("".equals(hostId)) {
				hostId = getDeviceId();
				systemConfigModel.setSystemcfgvalue(hostId);
				dao.update(systemConfigModel);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		Log.d("主机绑定的ID", hostId);
		return hostId;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static String getMacDefault(Context context) {
		// Returns this placeholder when there is no context or Wi-Fi service, null when no
		// connection info is available, and otherwise the reported address in upper case.
		String mac = "02:00:00:00:00:00";
		if (context == null) {
			return mac;
		}
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi == null) {
			return mac;
		}
		WifiInfo info = null;
		try {
			info = wifi.getConnectionInfo();
		} catch (Exception e) {
		}
		if (info == null) {
			return null;
		}
		mac = info.getMacAddress();
		if (!TextUtils.isEmpty(mac)) {
			mac = mac.toUpperCase(Locale.ENGLISH);
		}
		return mac;
	}

	/**
	 * 获取设备imei和SIM序列号的MD5值，如果获取不了，就取Mac+puid的MD5值，如果都获取不了，就取空字符串""
	 *
	 * @return
	 */


	private static String getDeviceId() {
		String deviceId;
		String imei = "";
		String sn = "";

		try {
			imei = ((TelephonyManager) HSVpnApi.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();//可能返回为空
		} catch (Exception e) {
			e.printStackTrace();
			addLog(e.getMessage());
		}
		try {
			sn = ((TelephonyManager) HSVpnApi.getContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();//获取SIM卡序列号，可能返回为空
		} catch (Exception e) {
			e.printStackTrace();
			addLog(e.getMessage());
		}
		// 判断是否取到了，如果没取到，取设备上面其他的变量值
		if ((imei != null && !imei.isEmpty()) || (sn != null && !sn.isEmpty())) {
			deviceId = imei + sn;
		} else {
			deviceId = getMac(HSVpnApi.getContext()) + getPUID(HSVpnApi.getContext());
		}
		String hostId;
		if (deviceId == null || deviceId.isEmpty()) {
			hostId = "";
			Log.d("主机绑定ID" , "生成失败");
			addLog("主机绑定ID生成失败");
		} else {
			// Hashing with an empty salt gives a 32-character hex id, whatever the length of the
			// device string.
			String md5Str = PhoneMessageUtil.MD5Encode(deviceId, "");
			Log.d("主机绑定ID" , "HostID: "+ deviceId + " -> " + md5Str);
			addLog("HostID: "+ md5Str);
			hostId = md5Str;
		}
		return hostId;
	}

	/**
	 * 证书所需的用户名，当前返回空字符串
	 * @return
	 */
	public static String combiCerUserName() {

		return "";
	}

}
