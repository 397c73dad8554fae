/*
 * SMS verification screen that requests a code, counts down before another request is allowed, and
 * submits the typed code. It then reacts to results sent back through a BYODObserver. initViews
 * publishes the static instance and registers the observer, and onDestroy removes both, so results
 * are handled only while this screen exists. Callbacks are forwarded to msgHandle on the UI
 * thread, which ends the progress bar and closes the screen on success, on revalidate, or on an
 * SSL connect failure. The back key leaves at once when the VPN is not connected, but needs a
 * second press within two seconds when it is.
 */
package com.lorverio.vpn.ui;

import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.R;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.ssl.BYODSSLRecieverAllocation;
import com.lorverio.vpn.ui.model.SystemConfigModel;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.StatesBarUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OrmLiteDao;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.sms)
public class SmsActivity extends BaseActivity {
    public static SmsActivity instance = null;
    @OrmLiteDao(helper = DaoHelper.class, model = VpnConfigInfo.class)
    Dao<VpnConfigInfo, Long> vpnDao;
    @OrmLiteDao(helper = DaoHelper.class, model = SystemConfigModel.class)
    Dao<SystemConfigModel, Long> systemConfigStatusDao;
    @ViewById
    protected Button btnGetCaptcha;                        // 获取验证码
    @ViewById
    protected EditText editTextCaptcha;                    // 验证码输入框

    private TimeCount timer = null;


    @Click
    protected void submitCaptcha() {
        // An empty field is rejected with a toast and nothing is sent. Otherwise the progress bar
        // starts and stays until msgHandle receives a result.
        if ("".equals(editTextCaptcha.getText().toString())) {
            Toast
					.makeText(SmsActivity.this, R.string.auth_code_no_null,
							Toast.LENGTH_SHORT).show();
		} else {
            super.startProgressBar();
            CoreInterface.submitAuthCode(editTextCaptcha.getText().toString());
        }
    }

    @Click
    protected void btnGetCaptcha() {
        // A 60000 ms timer ticking every 1000 ms disables the button for a minute. Each click
        // replaces the timer field, so only the latest timer can be cancelled later.
        timer = new TimeCount(60000, 1000);
        timer.start();
        CoreInterface.getAuthCode();
    }

    @AfterViews
    protected void initViews() {
        // The static reference is set here and cleared in onDestroy unless a newer screen took it.
        // BYODSSLRecieverAllocation.flag is reset each time the views are set up.
        SmsActivity.instance = this;
        BYODSSLRecieverAllocation.flag = false;
        editTextCaptcha.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter moves focus to the submit button and returns false, so the key event keeps
                // its normal handling; it does not submit by itself.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    findViewById(R.id.submitCaptcha).setFocusable(true);
                    findViewById(R.id.submitCaptcha).setFocusableInTouchMode(
                            true);
                    findViewById(R.id.submitCaptcha).requestFocus();
                    findViewById(R.id.submitCaptcha).requestFocusFromTouch();
                }
                return false;

            }
        });
        BYODObserverManager.getInstance().addObserver(observer);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BYODObserverManager.getInstance().removeObserver(observer);
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Forwards each feedback to msgHandle after the base class has handled it.
     */
    private final BYODObserver observer = new BYODObserver(SmsActivity.class
            .getName()) {

        @Override
        public void msgFeedback(short type, String result, String msg) {
            super.msgFeedback(type, result, msg);
            msgHandle(type, result, msg);
        }
    };

    @UiThread
    public void msgHandle(short type, String result, String msg) {
        // For "failure", only BYOD_SSL_CONNECT closes the screen, after dropping the SSL
        // connection and resetting the countdown button. BYOD_SMS_AUTH_RSP just clears the input
        // so a new code can be typed, and the other listed types leave the screen as it is. A
        // result other than failure, revalidate or success is ignored.
        if ("failure".equals(result)) {
            super.endProgressBar();
            switch (type) {
                case BYODMessage.BYOD_SSL_CONNECT:
                    BYODSSLConnection.getInstance().disconnect();
                    editTextCaptcha.setText("");
                    if (timer != null) {
                        // onFinish is called directly to restore the button, since
                        // CountDownTimer.cancel only stops further ticks and does not run
                        // onFinish.
                        timer.onFinish();
                        timer.cancel();
                    }
                    finish();
                    break;
                case BYODMessage.BYOD_SET_IP:
                case BYODMessage.BYOD_SMS_AUTH_REQ_RSP:
                    break;
                case BYODMessage.BYOD_SMS_AUTH_RSP:
                    editTextCaptcha.setText("");
                    break;
            }
        } else if ("revalidate".equals(result)) {
            super.endProgressBar();
            BYODSSLConnection.getInstance().disconnect();
            editTextCaptcha.setText("");
            if (timer != null) {
                timer.onFinish();
                timer.cancel();
            }
            finish();
        } else if ("success".equals(result)) {
            finish();
            super.endProgressBar();
        }
    }

    /* 定义一个倒计时的内部类 */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        public void onFinish() {// 计时完毕时触发
            btnGetCaptcha.setClickable(true);
            btnGetCaptcha.setBackgroundResource(R.drawable.common_title_btn_selector);
            btnGetCaptcha.setText(R.string.get_auth_code);
        }

        /**
         * millisUntilFinished / 1000 is integer division, so with 59500 ms left the label shows 59
         * seconds. The button is made unclickable again on every tick.
         */
        public void onTick(long millisUntilFinished) {// 计时过程显示
            btnGetCaptcha.setClickable(false);
            btnGetCaptcha.setBackgroundResource(R.color.greyBtn);
            btnGetCaptcha.setText(SmsActivity.this
                    .getString(R.string.get_auth_code)
                    + "("
                    + millisUntilFinished / 1000
                    + " "
                    + SmsActivity.this.getString(R.string.second) + ")");
        }
    }

    private long exitTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!CoreInterface.getVpnConnectState()) {
                StatesBarUtil.cancelStatesBar();
                // Exceptions from reaching VpnConnectActivity.instance are swallowed, so this
                // screen still finishes either way.
                try {
                    VpnConnectActivity.instance.finish();
                } catch (Exception e) {

                }
                finish();
            } else {
                // The first back press while connected only warns and records the time; a second
                // press within 2000 ms finishes this screen and VpnConnectActivity. For example,
                // presses at 10000 and 11500 ms exit, while presses at 10000 and 12500 ms only
                // warn twice.
                if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast
							.makeText(this, R.string.exit_warning,
									Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                } else {
                    try {
                        VpnConnectActivity.instance.finish();
                    } catch (Exception e) {

                    }
                    finish();

                }
            }
            // Returning true consumes every back press, so the default back handling never runs.
            // Other keys fall through to the parent.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
