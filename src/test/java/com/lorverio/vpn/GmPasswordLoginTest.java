/*
 * Logs in with a password and position 1 on the GM spinner, then checks that the tunnel comes up
 * and answers a ping.
 */
package com.lorverio.vpn;

import com.lorverio.vpn.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class GmPasswordLoginTest {

	@Test
	public void gmPasswordLoginBringsTheTunnelUp() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			MainActivity main = Devices.loginForm(server, "alice", "alice-pass");
			Devices.choose(main, R.id.gmSupportList, 1);
			Phone.tap(R.id.loginBtn);

			Devices.tunnelAnswersPing(server);
		}
	}
}
