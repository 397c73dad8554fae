/*
 * Sends two admin commands to a logged-in session. A changed configuration must be logged and
 * followed by a second tunnel with heartbeat monitoring running. A reconnect must give a third
 * tunnel and log the idle-disconnect reason. After each, pings must pass through the tunnel.
 */
package com.lorverio.vpn.session;

import static org.junit.Assert.assertTrue;

import com.lorverio.vpn.Devices;
import com.lorverio.vpn.core.task.MonitorHbService;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpnapi.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class ServerCommandTest {

	@Test
	public void changedConfigurationAndReconnectCommandsLogInAgain() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			Devices.login(Devices.loginForm(server, "alice", "alice-pass"));
			server.admin("config alice");
			assertTrue(Phone.waitFor(() -> Devices.logged(R.string.reciever_change_config), 10000));
			assertTrue(Phone.waitFor(() -> Devices.tunnels(server, 2), 30000));
			assertTrue(BYODVPNConnectionConfig.getInstance().isConnectState());
			assertTrue(MonitorHbService.running);
			Devices.tunnelAnswersPing(server);

			server.admin("reconnect alice 1");
			assertTrue(Phone.waitFor(() -> Devices.tunnels(server, 3), 30000));
			assertTrue(Devices.logged(R.string.reciever_disconn_dpidle));
			Devices.tunnelAnswersPing(server);
		}
	}
}
