/*
 * Screen where the user enters an e-mail verification code. An observer registered with
 * BYODObserverManager routes each result string to msgHandle, which closes the loading dialog on
 * failure, drops the SSL connection on revalidate, or marks the code accepted on success,
 * finishing the screen in the last two cases. Two countdown timers start in onCreate: a 60-second
 * one that keeps the get-code button locked and shows the seconds left, and a 10-minute one that
 * ends the screen with a timeout message. The masked address shown comes from the "prompt" entry
 * of the "emailAuth" preferences.
 */
package com.lorverio.vpn.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorverio.vpn.R;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.ssl.BYODSSLConnection;
import com.lorverio.vpn.core.ssl.BYODSSLRecieverAllocation;
import com.lorverio.vpn.util.PhoneMessageUtil;
import com.lorverio.vpn.util.StatesBarUtil;

/**
 * 输入邮箱验证码界面
 */
public class EmailActivity extends BaseActivity {
	/**
	 * Set in onCreate and cleared by the timeout timer; onResume reads preferences through it, and
	 * the timeout acts only while it is non-null.
	 */
	public static EmailActivity instance = null;
	private EditText inputView = null;
	private TextView emailPrompt = null;
	private Button getCodeBtn = null;
	private Button submitBtn = null;
	/**
	 * Stays false until msgHandle sees "success"; onDestroy reads it.
	 */
	private boolean accepted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.email);
		instance = this;

		initViews();
		BYODSSLRecieverAllocation.flag = false;
		BYODObserverManager.getInstance().addObserver(observer);

		// Both timers tick every 1000 ms, so the get-code button is locked for the first 60000 ms
		// after the screen opens.
		timer = new TimeCount(60000, 1000);
		timeoutTimer = new TimeoutCount(600000, 1000);// 10分钟
		timer.start();
		timeoutTimer.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so a prompt stored while the screen was paused appears when it
		// returns; an absent or empty value leaves the layout's text.
		SharedPreferences sp = instance.getSharedPreferences("emailAuth", Context.MODE_PRIVATE);
		String prompt = sp.getString("prompt", null);
		if (prompt != null && !prompt.isEmpty()) {
			emailPrompt.setText(maskEmailAddress(prompt));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
		}
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		// 注销观察者
		BYODObserverManager.getInstance().removeObserver(observer);
		// 关闭ssl, unless the code was accepted: the login goes on over that connection
		if (!accepted) {
			BYODSSLConnection.getInstance().disconnect();
		}
	}

	private String maskEmailAddress(String emailAddress) {
		String[] items = emailAddress.split("\\@");
		// A local part under two characters is shown whole; otherwise only its first two
		// characters stay, so "ab12" before the '@' becomes "ab****" after the prompt prefix, with
		// the domain kept.
		if (items[0].length() < 2) {
			return emailAddress;
		} else {
			return getString(R.string.auth_prompt_prefix) + items[0].substring(0, 2) + "****" + "@" + items[1];
		}
	}

	/**
	 * 定义观察者的动作
	 */
	BYODObserver observer = new BYODObserver(EmailActivity.class.getName()) {
		@Override
		public void msgFeedback(short action, String result, String reason) {
			super.msgFeedback(action, result, reason);
			msgHandle(action, result, reason);
		}
	};

	/**
	 * 结果处理
	 */
	private void msgHandle(short action, String result, String reason) {
		// Results other than these three strings are ignored; failure and revalidate close the
		// dialog that submitEmailCodeClicked opened.
		if (result.equals("failure")) {
			super.endProgressBar();
		} else if (result.equals("revalidate")) {
			super.endProgressBar();

			// 清除ssl
			BYODSSLConnection.getInstance().disconnect();
			if (timer != null) {
				timer.cancel();
			}
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			finish();
		} else if (result.equals("success")) {
			// Set before finish so onDestroy leaves the SSL connection open.
			accepted = true;
			if (timer != null) {
				timer.cancel();
			}
			if (timeoutTimer != null) {
				timeoutTimer.cancel();
			}
			finish();
		}
	}

	/**
	 * 初始化变量
	 */
	private void initViews() {
		inputView = (EditText) this.findViewById(R.id.emailEditText);
		emailPrompt = (TextView) this.findViewById(R.id.emailPrompt);
		getCodeBtn = (Button) this.findViewById(R.id.emailGetBtn);
		submitBtn = (Button) this.findViewById(R.id.emailSubmitBtn);

		inputView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter moves focus to the submit button; returning false lets the edit text still
				// handle the key itself.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					submitBtn.setFocusable(true);
					submitBtn.setFocusableInTouchMode(true);
					submitBtn.requestFocus();
					submitBtn.requestFocusFromTouch();
				}
				return false;
			}
		});
	}

	// 领取验证码倒计时
	private TimeCount timer = null;
	// 总验证计时
	private TimeoutCount timeoutTimer = null;

	private Handler handler = new Handler(Looper.getMainLooper());

	private class TimeoutCount extends CountDownTimer {

		public TimeoutCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// The toast is posted to the main looper, and instance is cleared so a later call
			// finds nothing to finish.
			if (instance != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						PhoneMessageUtil.addLog(getString(R.string.auth_timeout));
						Toast.makeText(EmailActivity.this, getString(R.string.auth_timeout), Toast.LENGTH_SHORT)
								.show();
					}
				});
				instance.finish();
				instance = null;
			}
		}
	}

	private class TimeCount extends CountDownTimer {
		// 用于控制领取验证码按钮
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Each tick relocks the button and shows whole seconds left, e.g. 59400 ms remaining
			// displays 59.
			getCodeBtn.setClickable(false);
			getCodeBtn.setBackgroundResource(R.color.greyBtn);
			getCodeBtn.setText(getString(R.string.getEmailCode) + "(" + millisUntilFinished / 1000 + " "
					+ getString(R.string.second) + ")");

		}// 计时过程显示

		@Override
		public void onFinish() {// 计时完毕时触发
			getCodeBtn.setClickable(true);
			getCodeBtn.setBackgroundResource(R.drawable.common_title_btn_selector);
			getCodeBtn.setText(getString(R.string.getEmailCode));
		}
	}

	private long exitTime = 0;

	public void getEmailCodeClicked(View view) {
		// Starts the 60-second lock again before asking the core for a new code.
		timer.start();
		CoreInterface.getEmailAuthCode();
	}

	public void submitEmailCodeClicked(View view) {

		if (inputView.getText().toString().isEmpty()) {
			Toast.makeText(this, R.string.email_code_not_null, Toast.LENGTH_SHORT).show();
		} else if ((inputView.getText().toString().length() < 4) || (inputView.getText().toString().length() > 8)) {
			Toast.makeText(this, R.string.email_code_length, Toast.LENGTH_SHORT).show();
		} else {
			super.startProgressBar();
			CoreInterface.submitEmailAuthCode(inputView.getText().toString());
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Replaces the base back handling: with the VPN down, back closes this screen and
		// VpnConnectActivity at once; with it up, a second press within 2000 ms of the warning is
		// needed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			boolean vpnConnected = CoreInterface.getVpnConnectState();
			// vpn未连接
			if (!vpnConnected) {
				StatesBarUtil.cancelStatesBar();
				try {
					// Any exception from finishing VpnConnectActivity is ignored so this screen
					// still finishes.
					VpnConnectActivity.instance.finish();
				} catch (Exception e) {
				}
				finish();
			} else {
				if ((System.currentTimeMillis() - exitTime) > 2000) {
					Toast.makeText(EmailActivity.this, R.string.exit_warning, Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
				} else {
					try {
						VpnConnectActivity.instance.finish();
					} catch (Exception e) {
					}
					finish();
				}
			}
			// Back is consumed on every path, so BaseActivity's handler never sees it.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
