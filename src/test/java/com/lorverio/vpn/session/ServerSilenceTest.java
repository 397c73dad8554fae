/*
 * Makes the server stop answering and lets the phone's clock run until the client drops the
 * session and logs the heartbeat timeout. Then the server answers again, and the client must log
 * in by itself, with a second tunnel, monitoring running and pings passing.
 */
package com.lorverio.vpn.session;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.lorverio.vpn.Devices;
import com.lorverio.vpn.core.task.MonitorHbService;
import com.lorverio.vpn.core.task.ReconnectService;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpnapi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class ServerSilenceTest {

	@Test
	public void aSilentServerEndsTheSessionAndTheClientLogsInAgain() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			Devices.login(Devices.loginForm(server, "alice", "alice-pass"));
			server.silence("alice", true);

			// Heartbeats every 15 s, every 5 s after 45 s without an answer, teardown after 90 s.
			assertTrue(Devices.advanceUntil(() -> !BYODVPNConnectionConfig.getInstance().isConnectState(), 30));
			assertTrue(Devices.logged(R.string.heartbeat_timeout));
			// Answers resume before the reconnect attempt so that the new login can succeed.
			server.silence("alice", false);
			// A second reconnect request while the first one waits joins it.
			Context context = RuntimeEnvironment.getApplication();
			context.startService(new Intent(context, ReconnectService.class));

			// ReconnectService's first attempt comes 5 s later.
			assertTrue(Phone.waitFor(() -> Devices.tunnels(server, 2), 30000));
			assertTrue(BYODVPNConnectionConfig.getInstance().isConnectState());
			assertTrue(Devices.logged(R.string.auto_reconnect));
			assertTrue(MonitorHbService.running);
			Devices.tunnelAnswersPing(server);
		}
	}
}
