/*
 * Hosts the main tabbed screen, embedding five activities as tabs through the ActivityGroup's
 * local activity manager, and runs the second-factor token step of a VPN login. Token-auth results
 * arrive through a BYODObserver and go to msgHandle, which may open secondAuthDialog. The dialog
 * submits the entered code via CoreInterface and is closed by a reply, by an expiring TimeCount,
 * or by cancel; onFinishSecAuthDialog does the teardown and disconnect. The static instance and
 * alertdialog are shared with the timers and callbacks, and onDestroy releases the receiver,
 * observer, timers and dialog.
 */
package com.lorverio.vpn.ui;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.R;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnectionConfig;
import com.lorverio.vpn.core.ssl.BYODSSLRecieverAllocation;
import com.lorverio.vpn.core.task.MonitorHbService;
import com.lorverio.vpn.core.task.ReconnectService;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.PhoneMessageUtil;
import com.lorverio.vpn.util.ReceiveBroadCast;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.advanced)
public class AdvancedActivity extends ActivityGroup {
    @ViewById
    protected TabHost tabhost;
    @ViewById
    protected TabWidget tabs;
    @ViewById
    protected FrameLayout tabcontent;
    /**
     * The one open second-auth dialog, or null; msgHandle checks it so a repeated "Two-Step"
     * result does not stack another dialog.
     */
    public static BYODDialog alertdialog;
    /**
     * Set in initViews; the timers and toasts use it as their Context, so they rely on initViews
     * having run.
     */
    public static AdvancedActivity instance;

    private Button confirmBtn;
    /**
     * Time limit for typing a code, 600000 ms (ten minutes), started when the dialog opens.
     */
    public TimeCount timer;
    /**
     * msgHandle cancels it on any token-auth reply, so its onFinish fires only when no reply came
     * within 6000 ms.
     */
    public TimeCount sendsectimer;//发送token认证码等待响应的时间
    @OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
    Dao<VpnConfigInfo, Long> vpnDao;
    private ReceiveBroadCast receiver = null;
    private Handler handler;
    /**
     * Runs once the bound views exist. The Handler is created here, so secondAuthDialog and
     * showTag must not be called before this.
     */
    @AfterViews
    protected void initViews() {
        instance = this;
        handler = new Handler();
        BYODObserverManager.getInstance().addObserver(observer);

        // TabHost needs setup with the local activity manager before tabs whose content is an
        // Intent are added; otherwise addTab throws IllegalStateException.
        tabhost.setup(getLocalActivityManager());
        tabhost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);

        // The tag string doubles as the visible label, and the call order here sets the tab order.
        setupTab(new Intent(this, StatusActivity_.class),
                getString(R.string.status));

        setupTab(new Intent(this, VpnListActivity_.class), "VPN");

        setupTab(new Intent(this, VpnLogActivity_.class),
                getString(R.string.log));

        setupTab(new Intent(this, SetingActivity_.class),
                getString(R.string.setting));

        setupTab(new Intent(this, AboutActivity_.class),
                getString(R.string.about));

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.lorverio.vpn.event");
        // The receiver is created once, then unregistered and nulled in onDestroy, so each
        // registerReceiver has one matching unregisterReceiver.
        if(receiver == null){
            receiver = new ReceiveBroadCast();
        }
        registerReceiver(receiver, filter);
    }

    /**
     * The base handling runs first, then the message is forwarded to msgHandle.
     */
    private BYODObserver observer = new BYODObserver(AdvancedActivity.class.getName()){
        @Override
        public void msgFeedback(short type, String state,String errMsg){
            super.msgFeedback(type, state, errMsg);
            msgHandle(type, state,errMsg);
        }
    };

    @Override
    protected void onDestroy() {
        // Each resource is nulled after release; the static alertdialog is cleared as well, since
        // it outlives this instance.
        super.onDestroy();
        if(receiver != null){
            unregisterReceiver(receiver);
            receiver = null;
        }
        if(observer != null){
            BYODObserverManager.getInstance().removeObserver(observer);
            observer = null;
        }
        if (null != sendsectimer) {
            sendsectimer.cancel();
            sendsectimer = null;
        }
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        if (null != alertdialog) {
            alertdialog.dismiss();
            alertdialog = null;
        }
    }

    /**
     * Builds the tab indicator from tabs_bg and registers the Intent as that tab's content.
     */
    private void setupTab(final Intent intent, final String tag) {
        View tabview = createTabView(tabhost.getContext(), tag);
        TabHost.TabSpec tabSpec = tabhost.newTabSpec(tag).setIndicator(tabview)
                .setContent(intent);
        tabhost.addTab(tabSpec);
    }

    private View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,
                null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    @UiThread
    public void secondAuthDialog() {
        // Posted to the handler so the dialog is built on the main looper, whatever thread the
        // caller is on.
        handler.post(new Runnable() {
            public void run(){
                try {
                    // Resets the reconnect counter and stops the heartbeat monitor before asking
                    // for the code. A failure here is only printed, so the dialog still opens.
                    ReconnectService.count = 0;
                    Intent monitorIntent = new Intent(HSVpnApi.getContext(), MonitorHbService.class);
                    HSVpnApi.getContext().stopService(monitorIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                LayoutInflater inflater = AdvancedActivity.this.getLayoutInflater();
                View layout = inflater.inflate(R.layout.secondauth_dialog, null);
                // The owner is the static instance, which initViews set to this activity.
                alertdialog = new BYODDialog(instance, R.style.newConnect, layout);
                TextView customizeContents = (TextView) layout.findViewById(R.id.customizeContents);

                 // The server prompt replaces the layout's default text only when it is present
                 // and non-empty.
                 if (null != HSVpnApi.getSecondAuthPrompt()) {
                    if (!HSVpnApi.getSecondAuthPrompt().isEmpty()) {
                        customizeContents.setText(HSVpnApi.getSecondAuthPrompt());
                        customizeContents.setTextColor(getResources().getColor(R.color.black));
                    }
                }
                alertdialog.setContentView(layout);
                alertdialog.show();

                // onTick does nothing, so only onFinish after 10 minutes matters; 1000 ms is just
                // the tick interval.
                timer = new TimeCount(600000, 1000);// 10分钟
                timer.start();
                // Touching outside does not dismiss, so the dialog closes only through cancel, a
                // reply or a timeout.
                alertdialog.setCanceledOnTouchOutside(false);
                confirmBtn = (Button) layout.findViewById(R.id.authYes);
                Button cancelBtn = (Button) layout.findViewById(R.id.authNo);
                final EditText authCodeEdit = (EditText) layout.findViewById(R.id.secondAuthCode);

                confirmBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Accepts 1 to 32 characters, counted before trimming; for example, 33
                        // characters shows the length error. The trimmed text is what gets
                        // submitted.
                        if (!(authCodeEdit.getText().toString().length() < 1 || authCodeEdit
                                .getText().toString().length() > 32)) {
                            sendsectimer = new TimeCount(6000, 1000);// 发送token认证码超时时间——6秒
                            sendsectimer.start();
                            CoreInterface.submitTokenOTPVerify(authCodeEdit
                                    .getText().toString().trim());
                            // Confirm stays disabled until msgHandle receives a token-auth reply,
                            // blocking a second submit while one is pending.
                            confirmBtn.setClickable(false);

                        } else {
                            instance.showTag(instance
                                    .getString(R.string.token_code_len_err));
                        }
                    }
                });

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cleared only on this path, before the disconnect in
                        // onFinishSecAuthDialog; the timeout and error paths leave the flag
                        // unchanged.
                        BYODSSLConnectionConfig.getInstance().reConnectFlag = false;
                        onFinishSecAuthDialog();
                    }
                });
            }
        });

    }

    /**
     * Both timers use this class, so either one expiring runs the same onFinish. When sendSecFlag
     * is 1 it only shows the no-connection toast and keeps the dialog open; otherwise it reports
     * the timeout, logs it and tears the dialog down.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            if (CoreInterface.sendSecFlag == 1) {

                instance.showTag(instance.getString(R.string.secnoconnect));

            } else {

                instance.showTag(instance
                        .getString(R.string.token_code_err_timeout));
                PhoneMessageUtil.addLog(instance.getString(R.string.token_code_err_timeout));
                onFinishSecAuthDialog();

            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }
    }

    @UiThread
    public void showTag(final String msg) {
        // Posted so callers on any thread can show the toast; it uses instance as the Context.
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(instance, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @UiThread
    public void msgHandle(final short type, final String state,String errMsg) {
        // Only BYOD_TOKEN_AUTH messages act; every other type is just logged.
        Log.d("Advancved", "msg result: " + type);

        if (type == BYODMessage.BYOD_TOKEN_AUTH) {
            // Any token-auth reply, success or failure, clears the pending flag, re-enables
            // confirm and stops the 6-second response timer.
            CoreInterface.sendSecFlag = 0;
            if (confirmBtn != null) {
                confirmBtn.setClickable(true);
            }
            if (null != sendsectimer) {
                sendsectimer.cancel();
                sendsectimer = null;
            }
            if ("success".equals(state)) {
                // On success errMsg must not be null. "Two-Step" opens the dialog unless one is
                // already showing; any other success closes the dialog and its timer if still open.
                if (errMsg.equals("Two-Step")) {
                    BYODSSLRecieverAllocation.flag = false;
                    if (null == alertdialog || !alertdialog.isShowing()) {
                        secondAuthDialog();
                    }
                } else {
                    if (null != alertdialog) {
                        alertdialog.dismiss();
                        alertdialog = null;
                    }
                    if (null != timer) {
                        timer.cancel();
                        timer = null;
                    }
                    Log.d("MainActivity", "verify token success");
                }

            } else if ("failure".equals(state)) {
                // Every failure is logged with its code. The retry-limit and status-error codes
                // end the session through onFinishSecAuthDialog. A wrong code or no connection
                // leaves the dialog open for another try, and unknown codes do nothing further.
                PhoneMessageUtil.addLog(instance.getString(R.string.send_token_auth_fail) + ":" + errMsg);
                switch (errMsg) {
                    case "CM_AUTH_STATUS_FAIL":
                        instance.showTag(instance.getString(R.string.tokenAuthCodeErr));
                        break;
                    case "CM_STATUS_AUTH_RETRY_LIMIT":
                        instance.showTag(instance
                                .getString(R.string.token_code_err_times));
                        onFinishSecAuthDialog();
                        break;
                    case "CM_AUTH_SEC_NOCONNECTION":
                        instance.showTag(instance.getString(R.string.secnoconnect));
                        break;
                    case "CM_AUTH_STATUS_ERROR":
                        instance.showTag(instance.getString(R.string.tokenAuthCodeErrandLimit));
                        onFinishSecAuthDialog();
                        break;
                    default:

                        break;
                }
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Also finishes VpnConnectActivity. The catch swallows any exception, such as a null
        // instance, so this activity still finishes, and the key event still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                VpnConnectActivity.instance.finish();
            } catch (Exception e) {
            }
            AdvancedActivity.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Disconnects first, then stops both timers and dismisses the dialog. Nulling confirmBtn makes
     * any later re-enable in msgHandle a no-op.
     */
    public void onFinishSecAuthDialog() {
        CoreInterface.sendSecFlag = 0;
        CoreInterface.disconnect();
        if (null != sendsectimer) {
            sendsectimer.cancel();
            sendsectimer = null;
        }
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
        if (null != confirmBtn) {
            confirmBtn = null;
        }
        if (null != alertdialog) {
            alertdialog.dismiss();
            alertdialog = null;
        }
    }


}
