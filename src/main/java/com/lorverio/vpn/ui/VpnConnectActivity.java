/*
 * Shows a waiting dialog while a VPN connection is set up and acts on the first state notice from
 * BYODObserverManager. initViews stores the instance statically, shows the dialog and registers
 * observer; a notice then flows through the observer into vpnHandle, which dismisses the dialog
 * and unregisters the observer. On success it opens AdvancedActivity_, finishes the MainActivity,
 * SmsActivity and EmailActivity screens through their static instance fields, and finishes itself.
 * On failure it shows a toast and stays open.
 */
package com.lorverio.vpn.ui;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.R;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.SystemConfigModel;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;

/**
 * VPN 连接等待页面 点击连接后会跳转到这个界面来等待连接建立，然后根据连接状态跳转到对应的界面
 */
@EActivity(R.layout.vpn_connect)
public class VpnConnectActivity extends BaseActivity {

    /**
     * Set to the current screen in initViews; this class never resets it.
     */
    public static VpnConnectActivity instance;

    /**
     * Both DAOs are filled from DaoHelper when the activity is created; if one cannot be made, it
     * is left unset.
     */
    @OrmLiteDao(helper = DaoHelper.class, model = SystemConfigModel.class)
    Dao<SystemConfigModel, Long> systemConfigStatusDao;

    @OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
    Dao<VpnConfigInfo, Long> vpnDao;

    /**
     * 状态观察者，用户监听VPN 连接的结果
     */
    public final BYODObserver observer = new BYODObserver(VpnConnectActivity.class.getName()) {
        @Override
        public void vpnStateNotice(BYODVPNConnectionConfig connectionConfig) {
            // The base handling runs first, then vpnHandle. Notices may arrive on any thread,
            // which is why vpnHandle is marked to run on the UI thread.
            super.vpnStateNotice(connectionConfig);
            vpnHandle(connectionConfig);
        }
    };

    /**
     * Null means no dialog is open. startProgressBar reuses a non-null dialog, and endProgressBar
     * clears the field.
     */
    private Dialog progressDialog = null;

    @AfterViews
    protected void initViews() {
        instance = this;

        // 正在后台建立VPN连接。
        Log.i("VPN", "VpnConnectActivity start to prepare VpnService");
        // Because vpnHandle is posted to the UI thread, the dialog shown here exists before any
        // notice is handled.
        startProgressBar();
        // 设置状态观察者 等待连接建立
        BYODObserverManager.getInstance().addObserver(observer);
    }

    /**
     * 在连接结束之后根据连接状态配置做出响应动作。
     */
    @UiThread
    public void vpnHandle(BYODVPNConnectionConfig connectionConfig) {
        // Dismissed before either branch, so the dialog goes away on success and on failure alike.
        endProgressBar();
        // 判断是否连接已建立，并根据结果进行相应的跳转操作
        if (connectionConfig.isConnectState()) {
            // 建立连接成功，跳转到VPN连接Tab页面。
            // 提醒用户VPN建立成功
            Toast.makeText(VpnConnectActivity.this, R.string.connect_success, Toast.LENGTH_SHORT).show();
            // 跳到VPN连接Tab页面
            startActivity(new Intent(VpnConnectActivity.this, AdvancedActivity_.class));

            //关闭掉用户名密码输入页面
            try {
                // Each screen is closed in its own try, so an exception on one still lets the
                // others close. Clearing the static reference keeps later code from reaching a
                // finished screen.
                if (MainActivity.instance != null) {
                    MainActivity.instance.endProgressBar();
                    MainActivity.instance.finish();
                    MainActivity.instance = null;
                }
            } catch (Exception e1) {
            }

            //关闭掉短信认证页面
            try {
                if (SmsActivity.instance != null) {
                    SmsActivity.instance.endProgressBar();
                    SmsActivity.instance.finish();
                    SmsActivity.instance = null;
                }
            } catch (Exception e1) {
            }

            //关闭掉邮件认证页面
            try {
                if (EmailActivity.instance != null) {
                    EmailActivity.instance.endProgressBar();
                    EmailActivity.instance.finish();
                    EmailActivity.instance = null;
                }
            } catch (Exception e1) {
            }

            //关闭掉等待页面
            finish();
            // progressDialog was already cleared at the start of this method, so this call acts
            // only if a dialog was opened in between.
            endProgressBar();

        } else {
            // 连接失败，提示用户
            Toast.makeText(VpnConnectActivity.this, R.string.connect_failure, Toast.LENGTH_SHORT).show();
        }
        // 移除观察者
        BYODObserverManager.getInstance().removeObserver(observer);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A notice after the screen is gone has nothing to act on.
        BYODObserverManager.getInstance().removeObserver(observer);
    }

    @Override
    public void startProgressBar() {
        // An existing dialog is shown again instead of building a second one.
        if (null != progressDialog) {
            progressDialog.show();
        } else {
            progressDialog = new Dialog(this, R.style.wisdombud_loading_dialog);
            progressDialog.setContentView(R.layout.wisdombud_loading_dialog);
            // Cancelable lets the user dismiss the dialog with the back key. That leaves
            // progressDialog set, so the next startProgressBar shows the same dialog again.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    @Override
    public void endProgressBar() {
        // With no dialog open, this call does nothing.
        if (null != progressDialog) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
