package com.lorverio.vpn.util;

import android.content.Intent;

import com.lorverio.vpn.HSVpnApi;

public class BroadCastUtil {

	/**
	 * Receivers must filter on the action "com.lorverio.vpn.event" and read the text from the
	 * "result" extra.
	 */
	public static void sendResultBroadCast(String ret){
		Intent intent = new Intent();
		intent.putExtra("result", ret);
		intent.setAction("com.lorverio.vpn.event");
		HSVpnApi.getContext().sendBroadcast(intent);
	}
	
}
