/*
 * Handles the VPN permission prompt result. When its request code returns RESULT_OK, it starts the
 * connection through CoreInterface and reports the result as consumed. Any other outcome returns
 * false.
 */
package com.lorverio.vpn;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorverio.vpn.core.CoreInterface;

public class HSVpnServiceListener implements PreferenceManager.OnActivityResultListener {

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// request code of the VPN prepare prompt
		if (requestCode == CoreInterface.VpnPrepareRequestCode) {
			if (resultCode == Activity.RESULT_OK) {
				CoreInterface.startBYODVPNConnection();
				return true;
			} else {
				Log.d("VPN", "User not allowed vpn prepare");
			}
		}
		return false;
	}
}
