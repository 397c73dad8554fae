/*
 * Base activity for the app's screens. On each create it logs the concrete class name and starts
 * the crash handler with the application context. It keeps one reusable loading dialog. It also
 * handles the back key: while MainActivity has no live instance, back either finishes at once (VPN
 * connected) or needs a second press within two seconds, which tears down the service, the SSL and
 * VPN connections and their configs, then kills the process.
 */
package com.lorverio.vpn.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.lorverio.vpn.R;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.crash.CrashHandler;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lorverio.vpn.core.vpn.BYODVPNConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.util.StatesBarUtil;

/**
 * 所有activity的基类
 */
public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("BaseActivity", this.getClass().getSimpleName());

		// 在应用管理程序初次化时，引用CrashHandler
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
	}

	/**
	 * One dialog per activity, shared by startProgressBar and endProgressBar.
	 */
	private Dialog progressDialog = null;

	/**
	 * 开启遮罩Dialog
	 */
	public void startProgressBar() {
		// A cancelled dialog keeps this field set, so the next call shows the same dialog again; a
		// new one is built only on first use or after endProgressBar.
		if (progressDialog != null) {
			progressDialog.show();
		} else {
			progressDialog = new Dialog(this, R.style.wisdombud_loading_dialog);
			progressDialog.setContentView(R.layout.wisdombud_loading_dialog);
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
	}

	/**
	 * 停止遮罩Dialog
	 */
	public void endProgressBar() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field makes the next startProgressBar build a fresh dialog.
			progressDialog = null;
		}
	}

	public void onClick(View v) {
	}

	/**
	 * 双击退出程序
	 */
	private long exitTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Only while MainActivity has no live instance does back act as an exit key.
			if (MainActivity.instance == null) {
				boolean vpnConnected = CoreInterface.getVpnConnectState();

				// vpn连接成功
				if (vpnConnected) {
					finish();
				} else {
					// exitTime starts at 0, so the first press always shows the warning; a second
					// press 1500 ms later falls through to the teardown.
					if ((System.currentTimeMillis() - exitTime) > 2000) {
						Toast.makeText(BaseActivity.this, R.string.exit_warning, Toast.LENGTH_SHORT).show();
						exitTime = System.currentTimeMillis();
					} else {
						StatesBarUtil.cancelStatesBar();
						try {
							CoreInterface.stopService();
						} catch (Exception e) {
							e.printStackTrace();
						}
						BYODSSLConnectionConfig.getInstance().reConnectFlag = false;
						BYODSSLConnection.getInstance().disconnect();
						BYODSSLConnectionConfig.blank();
						BYODVPNConnection.getInstance().disconnect();
						BYODVPNConnectionConfig.blank();

						android.os.Process.killProcess(android.os.Process.myPid());
						System.exit(0);
						try {
							VpnConnectActivity.instance.finish();
						} catch (Exception e) {
						}
						finish();
					}
				}
				// Consumes the key so default back handling does not also run.
				return true;
			}
			// With MainActivity alive, back finishes this screen and still passes the key on.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
