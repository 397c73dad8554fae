/*
 * Runs a thread that sends queued messages to the server one at a time, in queue order. For each
 * message it first stores a log entry when the type is one of ten known kinds. It then writes the
 * encoded bytes to the output stream, or passes them to NativeClass.send_message when the config's
 * getGmLogin returns 1. An IOException disconnects the SSL connection, and other exceptions are
 * printed while the loop goes on.
 */
package com.lorverio.vpn.core.ssl;

import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.NativeClass;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SslSendThread extends Thread {
	private BlockingQueue<BYODMessage> messageQueue = null;
	public boolean running = true;
	/**
	 * This stays null if creating the DAO fails in the constructor. Logging a known message type
	 * then throws NullPointerException, the generic handler catches it, and that message is not
	 * sent.
	 */
	private Dao<LogModel, Long> logDao = null;

	private final OutputStream outputStream;

	private BYODSSLConnectionConfig config;

	public SslSendThread(OutputStream outputStream, BYODSSLConnectionConfig config) {
		try {
			logDao = new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class);
		} catch (SQLException e1) {

			e1.printStackTrace();
		}

		this.outputStream = outputStream;
		this.config = config;
		this.messageQueue = new LinkedBlockingQueue<BYODMessage>();
		setName("Message Dispatcher Thread");
	}

	/**
	 * put on this unbounded LinkedBlockingQueue only throws InterruptedException if the calling
	 * thread is interrupted while it waits.
	 */
	public void enqueue(BYODMessage msg) throws InterruptedException {
		this.messageQueue.put(msg);
	}

	@Override
	public void run() {
		while (this.running) {
			try {
				// Waiting at most one second lets the loop notice when running is set to false.
				BYODMessage msg = messageQueue.poll(1, TimeUnit.SECONDS);

				if (msg == null) {
					continue;
				}
				Log.i("VPN", "SSL客户端向服务器发送消息类型:" + msg.getType());
				// 记录操作日志
				String log_content = "";
				if (msg.getType() == BYODMessage.BYOD_AUTH) {
					log_content = HSVpnApi.getContext().getString(R.string.send_auth_msg);
				} else if (msg.getType() == BYODMessage.BYOD_CLT_INFO) {
					log_content = HSVpnApi.getContext().getString(R.string.send_clt_info_msg);
				} else if (msg.getType() == BYODMessage.BYOD_NEW_KEY) {
					log_content = HSVpnApi.getContext().getString(R.string.send_new_key);
				} else if (msg.getType() == BYODMessage.BYOD_SMS_AUTH_REQ) {
					log_content = HSVpnApi.getContext().getString(R.string.send_get_authcode_msg);
				} else if (msg.getType() == BYODMessage.BYOD_SMS_AUTH) {
					log_content = HSVpnApi.getContext().getString(R.string.send_sms_auth_msg);
				} else if (msg.getType() == BYODMessage.BYOD_CHANGE_PWD) {
					log_content = HSVpnApi.getContext().getString(R.string.send_change_pwd_msg);
				} else if (msg.getType() == BYODMessage.BYOD_HOST_CHECK) {
					log_content = HSVpnApi.getContext().getString(R.string.send_host_check);
				} else if (msg.getType() == BYODMessage.BYOD_TOKEN_AUTH) {
					log_content = HSVpnApi.getContext().getString(R.string.send_token_auth_msg);
				} else if (msg.getType() == BYODMessage.BYOD_EMAIL_REQ) {
					// Email code requests log the same text as SMS code requests.
					log_content = HSVpnApi.getContext().getString(R.string.send_get_authcode_msg);
				} else if (msg.getType() == BYODMessage.BYOD_EMAIL_AUTH_CODE_REQ) {
					log_content = HSVpnApi.getContext().getString(R.string.send_email_auth_msg);
				}
				// Types not listed above leave log_content empty, so no log row is written for
				// them.
				if (log_content != null && !"".equals(log_content)) {
					LogModel log = new LogModel();
					log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
					log.setLogContent(log_content);
					logDao.create(log);
				}
				// Both the config and its VpnConfig must be set before messages flow, because this
				// call runs for every message.
				if (config.getVpnConfig().getGmLogin() != 1) {
					outputStream.write(msg.encode());
					outputStream.flush();
				} else {
					// encode runs twice here, once for the bytes and once for the length. A
					// nonzero result is only logged, and the message is not retried.
					if (NativeClass.send_message(msg.encode(), msg.encode().length) != 0) {
						Log.d("SSLSender", "send message null");
					}
				}

			} catch (IOException e) {

				e.printStackTrace();

				// A write failure closes the SSL connection, but the loop keeps running and goes
				// on taking messages until running is cleared.
				BYODSSLConnection.getInstance().disconnect();
				Log.i("fffffff", "2222222");
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
