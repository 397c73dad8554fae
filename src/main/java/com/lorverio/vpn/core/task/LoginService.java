/*
 * Runs a VPN login on a background thread for each start command, using the VpnConfigInfo passed
 * as the info extra. Feedback that reaches the observer is turned into result broadcasts or a
 * new-key request.
 */
package com.lorverio.vpn.core.task;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.BroadCastUtil;

public class LoginService extends Service {

	private Thread loginThread = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Each call replaces loginThread, so onDestroy interrupts only the latest login thread.
	 */
	public void login(final VpnConfigInfo config) {
		loginThread = new Thread(new Runnable() {
			@Override
			public void run() {
				CoreInterface.login(config);
			}
		});
		loginThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		loginThread.interrupt();
		loginThread = null;
		System.out.println("Service:onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The observer is added again on every start command.
		BYODObserverManager.getInstance().addObserver(observer);
		VpnConfigInfo vpnConfig = (VpnConfigInfo) intent.getSerializableExtra("info");
		login(vpnConfig);
		return START_NOT_STICKY;
	}

	public final BYODObserver observer = new BYODObserver(LoginService.class.getName()) {
		@Override
		public void msgFeedback(short messageType, String feedback, String time) {
			super.msgFeedback(messageType, feedback, time);
			dispatchFeedback(messageType, feedback, time);
		}
	};

	/**
	 * On success, a new key is requested only when the message is BYOD_KEY_DONE. email, sms and
	 * firstLogin are broadcast as they are. failure and revalidate broadcast the time argument
	 * instead, except for BYOD_TOKEN_AUTH, which is dropped. Any other feedback does nothing.
	 */
	public void dispatchFeedback(short messageType, String feedback, String time) {
		if ("success".equals(feedback)) {
			if (messageType == BYODMessage.BYOD_KEY_DONE) {
				CoreInterface.newKey();
			}
		} else if (feedback.equals("email")) {
			BroadCastUtil.sendResultBroadCast("email");
		} else if ("sms".equals(feedback)) {
			BroadCastUtil.sendResultBroadCast("sms");
		} else if ("failure".equals(feedback) || "revalidate".equals(feedback)) {
			if(messageType==BYODMessage.BYOD_TOKEN_AUTH){
				return;
			}
			BroadCastUtil.sendResultBroadCast(time);
		}else if("firstLogin".equals(feedback)){
			BroadCastUtil.sendResultBroadCast("firstLogin");
		}
	}
}
