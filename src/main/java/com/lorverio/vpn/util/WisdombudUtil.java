/*
 * Static helpers for an Android VPN client that convert between bitmaps, drawables and byte
 * arrays, reformat date strings, format sizes and percentages, turn dotted IPv4 text into numbers,
 * read screen metrics and the app version, build a short label for a KeyChain certificate, and
 * load or create a host id stored through ORMLite. The only field is the constant hex digit table
 * read by Bytes2HexString, which the two certificate-label methods reuse. Several methods take
 * their context from HSVpnApi.getContext() rather than a parameter, so that context must be
 * available before they are called. drawableToByte chains drawableToBitmap into bitmapToByte.
 */
package com.lorverio.vpn.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.util.DisplayMetrics;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.ui.model.SystemConfigModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SimpleDateFormat")
public class WisdombudUtil {
	/****
	 * BitMap 转 BitmapDrawable
	 * @param bitmap
	 * @return
	 */
    public static BitmapDrawable BitmapToDrawable(Bitmap bitmap){
    	// The single-argument BitmapDrawable constructor is given no Resources, so the drawable's
    	// density is not taken from the display.
    	return new BitmapDrawable(bitmap);
    }
	
	/**
	 * 将byte[] 类型转换成十六进制的字符串
	 * 对数据可读性不好的数据用此方法转化
	 * @param b
	 * @return
	 */
	final private static byte[] hex = "0123456789ABCDEF".getBytes();
	public static String Bytes2HexString(byte[] b) {
	    byte[] buff = new byte[2 * b.length];
	    for (int i = 0; i < b.length; i++) {
	        // The mask is needed because >> sign-extends negative bytes: 0xA3 (-93) >> 4 gives
	        // 0xFFFFFFFA, and & 0x0f leaves 0xA, so the byte becomes "A3".
	        buff[2 * i] = hex[(b[i] >> 4) & 0x0f];
	        buff[2 * i + 1] = hex[b[i] & 0x0f];
	    }
	    // Each input byte yields exactly two characters, so the string is twice the array length.
	    return new String(buff);
	}
    /**
	 * Bitmap转Byte
	 * */
	public static byte[] bitmapToByte(Bitmap bitmap){
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			// The caller's bitmap, and through drawableToByte the drawable's bitmap, stays
			// drawable. On failure null is returned.
			return baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
    }
	/**
	 * 生成由length个随机整数的十六进制拼接而成的随机字符串
	 * */
	public static String buildRandom(int length) {
		Random random = new Random();
		String hashcode = "";
		for (int i = 0; i < length; i++) {
			// Integer.toHexString drops leading zeros, so each step adds 1 to 8 characters and the
			// total length varies; a negative int always gives 8.
			hashcode = hashcode + Integer.toHexString(random.nextInt());
		}
		return hashcode;
	}

	/**
	 * Byte转Bitmap
	 * */
	public static Bitmap byteToBitmap(byte[] byteArray) {
		// decodeByteArray returns null when the bytes are not a decodable image.
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, null);
	}

	/**
	 * Byte转BitmapDrawable
	 * */
	public static BitmapDrawable byteToDrawable(byte[] data) {
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, null);
		// If decoding fails, bmp is null and is still wrapped in a BitmapDrawable.
		return new BitmapDrawable(bmp);
	}

	/**
	 * 日期格式化，返回的日期的格式为 "yyyy-MM-dd HH:mm:ss" 的字符串
	 * 
	 * @param date 日期
	 * @return 返回日期的格式为 "yyyy-MM-dd HH:mm:ss" 的字符串
	 */
	public static String dataTimeFormat(Date date) {
		// A new formatter is built on each call because SimpleDateFormat instances are not safe to
		// share between threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}

	/**
	 * 日期格式化为数字字符串，格式如：20140101161245，返回的为 字符串
	 * 
	 * @param date Date
	 * @return
	 */
	public static String dateToString(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(date);
	}

	/***
	 * float类型的DPI转化为 int类型的DPX
	 * 
	 * @param dip DPI
	 * @return DPX
	 */
	public static int dip2px(Context context, float dip) {
		// The density is read from HSVpnApi.getContext(); the context argument is not read.
		float scale = HSVpnApi.getContext().getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive results to the nearest pixel, e.g. 3 dip at
		// density 2.75 gives 8.25 + 0.5 = 8.75, stored as 8.
		return (int) (dip * scale + 0.5f);
	}

	/***
	 * BitmapDrawable转BitMap
	 * @param drawable
	 * @return
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Only a BitmapDrawable passes this cast; any other Drawable type throws
		// ClassCastException.
		return ((BitmapDrawable) drawable).getBitmap();
	}

	/***
	 * Drawable转byte[]
	 * @param drawable
	 * @return
	 */
	public static byte[] drawableToByte(Drawable drawable) {
		return bitmapToByte(drawableToBitmap(drawable));
	}

	/***
	 * 文件大小的字符串格式化
	 * @param byteValue
	 * @return
	 */
	public static String formatFileSize(long byteValue) {
		String strReturn = null;
		float size = 0;
		int dotIndex = 0;

		// Thresholds are checked from largest unit down, so each value lands in exactly one
		// branch; negative values fall through to bytes.
		if (byteValue >= 1024 * 1024 * 1024) {// 大于1024Mb，以GB为单位
			size = byteValue / (1024.0f * 1024.0f * 1024.0f);
			dotIndex = String.valueOf(size).indexOf(".");
			// Appending "000" guarantees two digits after the dot before cutting at dotIndex + 3,
			// so digits are truncated, not rounded: 1536 bytes is 1.5, giving "1.5000", cut to
			// "1.50KB".
			strReturn = (size + "000").substring(0, dotIndex + 3) + "GB";
		}
		else if (byteValue >= 1024 * 1024) {// 大于1024kb，以Mb为单位
			size = byteValue / (1024.0f * 1024.0f);
			dotIndex = String.valueOf(size).indexOf(".");
			strReturn = (size + "000").substring(0, dotIndex + 3) + "MB";
		}
		else if (byteValue >= 1024) {// 大于1Kb，以kb为单位
			size = byteValue / (1024.0f);
			dotIndex = String.valueOf(size).indexOf(".");
			strReturn = (size + "000").substring(0, dotIndex + 3) + "KB";
		}
		else if (byteValue < 1024) {// Byte为单位
			strReturn = Long.toString(byteValue) + "B";
		}

		return strReturn;
	}

	/***
	 * char[]的前size个字符转byte[]
	 * @param size
	 * @param chars
	 * @return
	 */
	public static byte[] getBytes(int size, char[] chars) {
		byte[] b = new byte[size];

		for (int i = 0; i < size; i++) {
			// The cast keeps only the low 8 bits of each char. size must not exceed chars.length.
			b[i] = (byte) chars[i];
		}
		return b;
	}

	/**
	 * 获取屏幕高度
	 * 
	 * @return 屏幕高度
	 */
	public static int getHeight(Context mContext) {
		return HSVpnApi.getContext().getApplicationContext().getResources()
				.getDisplayMetrics().heightPixels;
	}

	/***
	 * 获取当前屏幕的宽高
	 * @param activity
	 * @return
	 */
	public static int[] getMetrics(Activity activity) {
		int[] sizes = new int[2];
		DisplayMetrics dm = new DisplayMetrics();
		// Unlike getWidth and getHeight, these pixels come from the activity's window display.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		sizes[0] = dm.widthPixels;
		sizes[1] = dm.heightPixels;
		return sizes;
	}

	/**
	 * 获取进度百分比
	 * 
	 * @param value
	 * @param total
	 * @return
	 */
	public static int getProgress(int value, int total) {
		if (total == 0) return 0;
		// Integer division truncates, e.g. 1 of 3 gives 33.
		return value * 100 / total;
	}

	/**
	 * 获得的评分
	 * 
	 * @param rating
	 * @return
	 */
	public static float getRating(String rating) {
		if (rating != null) {
			// A two-character value is taken as tenths: "45" becomes 4.5, while "4.5" or "5" are
			// returned as written; a value that Float.valueOf cannot parse throws
			// NumberFormatException.
			if (rating != null && rating.length() == 2) {
				return (Float.valueOf(rating)) / 10;
			} else {
				return (Float.valueOf(rating));
			}
		}
		return 0.0f;
	}

	/**
	 * InputStream从String取的
	 * @param sInputString
	 * @return
	 */
	public static InputStream getStringInputStream(String sInputString) {
		if (sInputString != null && !sInputString.equals("")) {
			try {
				// getBytes() with no argument encodes with the platform default charset.
				return new ByteArrayInputStream(sInputString.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 去除字符串前后的空格和若有去除<p></p>
	 * @param sourceStr
	 * @return String
	 */
	public static String getTrimedString(String sourceStr) {
		String content = sourceStr.trim();
		int start, end;
		start = content.indexOf("<p>");
		end = content.lastIndexOf("</p>");

		if (start != -1 && end != -1) {
			// Adding 3 skips the "<p>" tag itself; anything before the first "<p>" and after the
			// last "</p>" is dropped, so "a<p>b</p>c" becomes "b".
			content = content.substring(start + 3, end);
		}
		return content;
	}

	/*** 得到USBKEY证书的名称
	 * @param mContext
	 * @param alias
	 * @return
	 */
	public static String getUsbkeyName(Context mContext, String alias) {
		try {
			// KeyChain.getCertificateChain may block on another process and must not be called
			// from the main thread.
			X509Certificate[] certchain = KeyChain.getCertificateChain(mContext, alias);
			// An alias the store does not hold, or has not granted to the app, has no chain.
			if (certchain == null) {
				return null;
			}
			// The label is built from the first certificate in the chain only.
			X509Certificate certificate = certchain[0];
			String signature = Bytes2HexString(certificate.getSignature());

			String subject = "", firstValue = "";
			String[] rdns = null;
			subject = certificate.getSubjectDN().getName();

			rdns = subject.split(",");
			// The subject DN is split on commas and the value of its first component is kept, e.g.
			// "CN=vpnuser,O=example" gives "vpnuser".
			firstValue = rdns[0].split("=")[1];

			if (rdns.length > 0) {
				subject = firstValue;
				// Names of 25 characters or more are cut to their first 25.
				if (subject.length() >= 25) {
					subject = subject.substring(0, 25);
				}
			}
			else {
				subject = null;
			}

			if (signature != null && !signature.equals("")) {
				// The first 8 hex characters of the signature are appended, giving something like
				// "vpnuser" followed by eight hex digits.
				signature = signature.substring(0, 8);
			}
			else {
				signature = null;
			}

			return subject + signature;
		} catch (KeyChainException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/*** 得到APP证书的名称
	 * @param alias
	 * @return
	 */
	public static String getUsbkeyName_App(String alias) {
		try {
			// Same steps as getUsbkeyName, but the KeyChain lookup uses HSVpnApi.getContext()
			// instead of a passed context.
			X509Certificate[] certchain = KeyChain.getCertificateChain(HSVpnApi.getContext(), alias);
			if (certchain == null) {
				return null;
			}
			X509Certificate certificate = certchain[0];
			String signature = Bytes2HexString(certificate.getSignature());

			String subject = "", firstValue = "";
			String[] rdns = null;
			subject = certificate.getSubjectDN().getName();

			rdns = subject.split(",");
			firstValue = rdns[0].split("=")[1];

			if (rdns.length > 0) {
				subject = firstValue;
				if (subject.length() >= 25) {
					subject = subject.substring(0, 25);
				}
			}
			else {
				subject = null;
			}

			if (signature != null && !signature.equals("")) {
				signature = signature.substring(0, 8);
			}
			else {
				signature = null;
			}

			return subject + signature;
		} catch (KeyChainException e1) {
			e1.printStackTrace();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * 获得版本信息中的版本的number
	 * @return 版本号
	 */
	public static int getVersionCodeNumber() {
		PackageManager pm = HSVpnApi.getContext().getPackageManager();
		PackageInfo packageInfo = null;
		try {
			// Flags 0 asks only for the basic package fields, which include versionCode and
			// versionName.
			packageInfo = pm.getPackageInfo(HSVpnApi.getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo.versionCode;
	}
	
	/**
	 * 获得版本信息中的版本名称
	 * @return 版本名称
	 */
	public static String getVersionNumber() {
		PackageManager pm = HSVpnApi.getContext().getPackageManager();
		PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(HSVpnApi.getContext().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packageInfo.versionName;
	}
	

	/**
	 * 获取屏幕宽度
	 * 
	 * @return 屏幕宽度
	 */
	public static int getWidth(Context mContext) {
		return HSVpnApi.getContext().getApplicationContext().getResources()
				.getDisplayMetrics().widthPixels;
	}
	
	/*****
	 * IP地址转化为LONG型数字
	 * @param ipAddr
	 * @return
	 */
	public static long ip2Long(String ipAddr) {
		long ipFour[] = new long[4];
		// The address must contain three dots; indexOf returning -1 makes a substring call throw.
		// Octet values are not range-checked.
		int dpos1 = ipAddr.indexOf(".");
		int dpos2 = ipAddr.indexOf(".", dpos1 + 1);
		int dpos3 = ipAddr.indexOf(".", dpos2 + 1);
		ipFour[0] = Long.parseLong(ipAddr.substring(0, dpos1));
		ipFour[1] = Long.parseLong(ipAddr.substring(dpos1 + 1, dpos2));
		ipFour[2] = Long.parseLong(ipAddr.substring(dpos2 + 1, dpos3));
		ipFour[3] = Long.parseLong(ipAddr.substring(dpos3 + 1));
		return (ipFour[0] << 24) + (ipFour[1] << 16) + (ipFour[2] << 8) + ipFour[3];
	}
	
	/*****
	 * IP地址转化为INT型数字
	 * @param ipAddr
	 * @return
	 */
	public static int ipToInt(String ipAddr) {
		long ipFour[] = new long[4];
		int dpos1 = ipAddr.indexOf(".");
		int dpos2 = ipAddr.indexOf(".", dpos1 + 1);
		int dpos3 = ipAddr.indexOf(".", dpos2 + 1);
		ipFour[0] = Long.parseLong(ipAddr.substring(0, dpos1));
		ipFour[1] = Long.parseLong(ipAddr.substring(dpos1 + 1, dpos2));
		ipFour[2] = Long.parseLong(ipAddr.substring(dpos2 + 1, dpos3));
		ipFour[3] = Long.parseLong(ipAddr.substring(dpos3 + 1));
		long ip4 = (ipFour[0] << 24) + (ipFour[1] << 16) + (ipFour[2] << 8) + ipFour[3];
		return Long.valueOf(ip4).intValue();
	}

	/**
	 * 判断是否为非空字符串，null、""、" " 都属于空的字符串
	 * 
	 * @param str 字符串
	 * @return 如果是空的字符串返回false，不是空的字符串返回true
	 */
	public static boolean isNullString(String str) {
		if (str == null) {
			return false;
		}
		// Returns true only when the string has a non-whitespace character; trim() never returns
		// null.
		if (str.trim() == null || str.trim().equals("")) { return false; }
		else {
			return true;
		}
	}

	/**
	 * 正则表达式 判断是否 为数字
	 * 
	 * @param str
	 * @return 是数字 返回值为 真，否则返回值 为false
	 */
	public static boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		// matches() needs the whole string to be digits, and the * also accepts an empty string;
		// signs and decimal points fail.
		return pattern.matcher(str).matches();
	}

	/**
	 * 验证该服务类名是否存在 ，用来验证服务是否 启动了。
	 * 
	 * @param serviceName 服务名
	 * @return 如果在运行中，该服务返回true，否则则 返回false
	 */
	public static boolean isServiceWorked(String serviceName) {
		ActivityManager activityManager = (ActivityManager) HSVpnApi.getContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<ActivityManager.RunningServiceInfo> runningService = (ArrayList<ActivityManager.RunningServiceInfo>) activityManager
				.getRunningServices(java.lang.Integer.MAX_VALUE);
		for (int i = 0; i < runningService.size(); i++) {
			// The match is on the service's fully qualified class name, compared exactly.
			if (runningService.get(i).service.getClassName().equals(serviceName)) { return true; }
		}
		return false;
	}

	/*****
	 * 产生一个随机数
	 * @return
	 */
	public static int nextInt() {
		Random random = new Random();
		// nextInt(65534) yields 0 to 65533, so the result ranges from 1 to 65534.
		return random.nextInt(65534) + 1;
	}

	/****
	 * 产生一个0到smax之间的随机数，smin未使用
	 * @param smin
	 * @param smax
	 * @return
	 */
	public static int numRandom(int smin, int smax) {
		// Math.random() lies in [0, 1), so for a positive smax the result runs from 0 to smax - 1;
		// smin does not enter the result.
		return (int) (Math.random() * smax);
	}

	/**
	 * float类型的PX转化为 int类型的DIP
	 * 
	 * @return DIP
	 */
	public static int px2dip(Context context, float pxValue) {
		float scale = HSVpnApi.getContext().getResources().getDisplayMetrics().density;
		// 15 px at density 1.5 gives 10 + 0.5, truncated to 10.
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 验证ip地址
	 * 
	 * @param ip
	 * @return
	 */
	public static boolean validateIp(String ip) {
		// Each octet alternative covers 0 to 199 (leading zeros allowed, e.g. "01"), 200 to 249,
		// or 250 to 255, so "256" or a fifth octet fails.
		Pattern p = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?" + "\\d\\d?|2[0-4]\\d|25[0-5])\\."
				+ "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
		Matcher m = p.matcher(ip);
		return m.matches();
	}
	
	/**
	 * 时间的日期格式化到精确的天,返回字符串格式：yyyy年MM月dd日
	 * @param reportDay
	 * @return
	 */
    public static String dataFormat(String reportDay) {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy年MM月dd日");
        Date date;
		try {
			// parse reads from the start of the string and does not need to consume all of it; any
			// failure, null included, is caught and yields an empty string, e.g. "20140101161245"
			// becomes "2014年01月01日".
			date = sdf.parse(reportDay);
			reportDay = fmt.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			reportDay = "";
		}
        return reportDay;
	}
    
    /**
     * 时间的日期格式化到精确的分钟,返回字符串格式：yyyy年MM月dd日 HH:mm
     * @param reportDay
     * @return
     */
    public static String dataTimeMinuteFormat(String reportDay) {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        Date date;
		try {
			date = sdf.parse(reportDay);
			reportDay = fmt.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			reportDay = "";
		}
        return reportDay;
	}
    
    /**
     * 时间的日期格式化到精确的月,返回字符串格式：yyyy年MM月
     * @param reportDay
     * @return
     */
    public static String dayReportMonthdataFormat(String reportDay) {
    	// Input is year and month only, e.g. "201401" becomes "2014年01月".
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy年MM月");
        Date date;
		try {
			date = sdf.parse(reportDay);
			reportDay = fmt.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			reportDay = "";
		}
        return reportDay;
	}
    
    /**
     * 时间的日期格式化到精确的年,返回字符串格式：yyyy年
     * @param reportDay
     * @return
     */
	public static String dayReportYeardataFormat(String reportDay) {
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy年");
        Date date;
		try {
			date = sdf.parse(reportDay);
			reportDay = fmt.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			reportDay = "";
		}
        return reportDay;
	}
	
	/**
     * 时间的日期格式化到精确的天,返回字符串格式：yyyy年MM月dd日
     * @param reportDay
     * @return
     */
	public static String dayReportdataFormat(String reportDay) {
    	// Input is a date without time, e.g. "20140101" becomes "2014年01月01日".
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy年MM月dd日");
        Date date;
		try {
			date = sdf.parse(reportDay);
			reportDay = fmt.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			reportDay = "";
		}
        return reportDay;
	}
	
	/**
	 * 把格式为yyyyMMddHHmmss的日期转化为yyyy-MM-dd格式
	 * @param reportDay
	 * @return
	 */
	public static String formatStringToShortStringDate(String reportDay){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        Date date;
		try {
			date = sdf.parse(reportDay);
			reportDay = fmt.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			reportDay = "";
		}
        return reportDay;
	}
	
	/**
	 * 把格式为yyyy-MM-dd的日期转化为yyyyMMddHHmmss格式,精确到天的结束
	 * @param reportDay
	 * @return
	 */
	public static String shortStringEndDateToFormatString(String reportDay){
		if (reportDay !=null && !reportDay.equals("")) {
			// Appending the last second of the day before parsing makes "2014-01-01" come out as
			// "20140101235959"; null or empty input skips this, fails to parse and returns "".
			reportDay = reportDay + " 23:59:59";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date;
		try {
			date = sdf.parse(reportDay);
			reportDay = fmt.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			reportDay = "";
		}
        return reportDay;
	}
	
	/***
	 * 把格式为yyyy-MM-dd的日期转化为yyyyMMddHHmmss格式,精确到天的开始
	 * @param reportDay
	 * @return
	 */
	public static String shortStringStartDateToFormatString(String reportDay){
		if (reportDay !=null && !reportDay.equals("")) {
			// The day start gives "2014-01-01" as "20140101000000".
			reportDay = reportDay + " 00:00:00";
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date;
		try {
			date = sdf.parse(reportDay);
			reportDay = fmt.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			reportDay = "";
		}
        return reportDay;
	}
	
	/***
	 * 百分比的计算
	 * @param bindNum
	 * @param allNum
	 */
	public static String getPercentage(float bindNum, float allNum){
		if (allNum == 0) {
			return "0.0%";
		}
		// As in formatFileSize, the value is truncated after two decimals: 1 of 3 gives 33.333334,
		// padded and cut to "33.33%", and equal values give "100.00%".
		String tmp = String.valueOf((bindNum / allNum)*100);
		tmp = tmp + "000";
		tmp = tmp.substring(0, tmp.indexOf(".")+3) + "%";
		return tmp;
		
	}
	
	/**
	 * 时间的日期格式化，返回字符串格式：yyyy年MM月dd日 HH:mm:ss
	 * @param reportDay yyyyMMddHHmmss
	 * @return
	 */
	public static String dataTimeFormat(String reportDay) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        Date date;
		try {
			date = sdf.parse(reportDay);
			reportDay = fmt.format(date);
		} catch (Exception e) {
			e.printStackTrace();
			reportDay = "";
		}
        return reportDay;
	}
	
	/**
	 * 从数据库中获取hostId.如果为空,则生成随机32位uuid.更新到数据库后返回.
	 */
	@SuppressLint("DefaultLocale")
	public static String getHostId(){
		String hostId = "";
		try{
			DaoHelper helper = new DaoHelper(HSVpnApi.getContext());
			Dao<SystemConfigModel, String> dao = helper.getDao(SystemConfigModel.class);
			// queryForFirst takes the first row whose systemcfgKey column equals "hostId".
			SystemConfigModel hostModel = dao.queryBuilder().where().eq("systemcfgKey", "hostId").queryForFirst();
			hostId = hostModel.getSystemcfgvalue();
			// Only an empty string triggers a new id; a non-empty stored value is returned
			// unchanged.
			if ("".equals(hostId)){
				// A UUID without its four dashes is 32 lowercase hex characters, written back so
				// later calls return the same id.
				hostId = UUID.randomUUID().toString().replaceAll("-", "").toLowerCase();
				hostModel.setSystemcfgvalue(hostId);
				dao.update(hostModel);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// On SQLException the method returns whatever value was read before the failure, "" if
		// none.
		return hostId;
	}
}
