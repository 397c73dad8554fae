/*
 * Runs a thread that takes received frames from a queue, decodes each into a message and passes it
 * to the handler for its type. While the queue stays empty it also works as a heartbeat check.
 * After LONG_DELAY_MS of silence it tells every observer that the server is not responding. If
 * ReconnectService.count is nonzero, it first stops services, disconnects both connections, starts
 * ReconnectService and stores a log entry.
 */
package com.lorverio.vpn.core.ssl;

import android.content.Intent;

import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.handler.CommandHandlerFactory;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.MessageDecoder;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.task.ReconnectService;
import com.lorverio.vpn.core.vpn.BYODVPNConnection;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.WisdombudUtil;
import com.lorverio.vpnapi.R;

import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BYODSSLRecieverAllocation extends Thread {

	private BlockingQueue<byte[]> dataQueue = null;
	public boolean running = true;
	/**
	 * This is static, so it is shared with other code. Every frame refreshes it, and the timeout
	 * path also resets it.
	 */
	public static long lastActivityTime = 0;
	/**
	 * A static switch: while it is false, no timeout is checked.
	 */
	public static boolean flag = true;

	public BYODSSLRecieverAllocation() {
		this.dataQueue = new LinkedBlockingQueue<byte[]>();
		setName("ssl reciever allocation thread");
	}

	public void enqueue(byte[] dataBytes) throws InterruptedException {
		this.dataQueue.put(dataBytes);

	}

	@Override
	public void run() {
		lastActivityTime = System.currentTimeMillis();
		while (this.running) {

			try {
				// The 1-second poll limit lets the loop run the heartbeat check and notice that
				// running has been cleared, even when no data arrives.
				byte[] dataBytes = this.dataQueue.poll(1, TimeUnit.SECONDS);
				if (dataBytes == null) {
					// 心跳
					if (flag) {
						if ((System.currentTimeMillis() - lastActivityTime) > BYODSSLConnectionConfig.LONG_DELAY_MS) {

							// It is reset before acting, so one silence fires once. After 61 s of
							// silence the notice goes out, and the next one needs another 60 s
							// without frames.
							lastActivityTime = System.currentTimeMillis();

							if (ReconnectService.count != 0) {
								try {
									// If stopping the services fails, the error is printed and the
									// disconnect steps still run.
									BYODVPNConnection.getInstance().stopAllServices();
								} catch (Exception e) {
									e.printStackTrace();
								}

								BYODSSLConnection.getInstance().disconnect();
								BYODVPNConnection.getInstance().disconnect();
								Intent intent = new Intent(HSVpnApi.getContext(), ReconnectService.class);
								HSVpnApi.getContext().startService(intent);
								LogModel log = new LogModel();
								log.setTimeStamp(WisdombudUtil.dataTimeFormat(new Date()));
								log.setLogContent(HSVpnApi.getContext().getString(R.string.server_no_response));
								new DaoHelper(HSVpnApi.getContext()).getDao(LogModel.class).create(log);

							}

							for (BYODObserver ob : BYODObserverManager.observerList) {
								ob.msgFeedback(BYODMessage.BYOD_SSL_CONNECT, "revalidate",
										HSVpnApi.getContext().getString(R.string.server_no_response));
							}
						}
					}

				} else {
					lastActivityTime = System.currentTimeMillis();
					BYODMessage msg = MessageDecoder.decode(dataBytes);
					CommandHandlerFactory.createHandler(msg.getType()).handle(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

}
