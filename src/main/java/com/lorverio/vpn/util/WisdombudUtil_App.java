package com.lorverio.vpn.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.lorverio.vpn.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Small static helpers for the screens: language check, asset text, version and opening a URL.
 */
public class WisdombudUtil_App {

	/**
	 * True when the context's configured language is Chinese.
	 */
	@SuppressWarnings("deprecation")
	public static boolean SystemIsChineseLanguage(Context context) {
		// Only the language is checked, so every Chinese region variant counts.
		Locale locale = context.getResources().getConfiguration().locale;
		return locale != null && "zh".equals(locale.getLanguage());
	}

	/**
	 * Reads the asset with exactly this name as UTF-8 text; "" if it cannot be read.
	 */
	public static String getStringFromAssetFile(Context context, String name) {
		// try-with-resources closes the asset on both success and failure.
		try (InputStream in = context.getAssets().open(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Log.e("WisdombudUtil_App", "Could not read asset " + name, e);
			// A missing asset also gives "", so callers can't tell it from an empty file.
			return "";
		}
	}

	public static String getVersionNumber() {
		return BuildConfig.VERSION_NAME;
	}

	public static int getVersionCodeNumber() {
		return BuildConfig.VERSION_CODE;
	}

	/**
	 * Opens the URL with ACTION_VIEW. A non-Activity context gets FLAG_ACTIVITY_NEW_TASK; a URL no
	 * app can open is only logged.
	 */
	public static void openUrlChanged(Context context, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (!(context instanceof Activity)) {
				// Starting an activity from a non-Activity context requires a new task, or
				// startActivity throws.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			context.startActivity(intent);
		} catch (Exception e) {
			// Also catches a null URL and the case where no app handles the intent.
			Log.e("WisdombudUtil_App", "Could not open " + url, e);
		}
	}
}
