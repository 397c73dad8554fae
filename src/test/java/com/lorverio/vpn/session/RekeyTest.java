/*
 * Moves the clock on by one rekey period and checks that the server saw a rekey, still answers
 * heartbeats, and that pings pass. Then the server refuses the next rekey, and the test waits for
 * the failure log and a second tunnel from the reconnect.
 */
package com.lorverio.vpn.session;

import static org.junit.Assert.assertTrue;

import com.lorverio.vpn.Devices;
import com.lorverio.vpn.R;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class RekeyTest {

	@Test
	public void theHourlyRekeySwitchesBothEndsToNewKeys() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			Devices.login(Devices.loginForm(server, "alice", "alice-pass"));

			Phone.advance(Duration.ofSeconds(BYODVPNConnectionConfig.REKEYPERIOD));
			assertTrue(server.awaitEvent("rekey of session 1", 10000));
			// Taken after the rekey, so a later increase proves heartbeats pass under the new keys
			// on both ends.
			long heartbeats = server.heartbeatsAnswered();
			assertTrue(Phone.waitFor(() -> server.heartbeatsAnswered() > heartbeats, 10000));

			assertTrue(BYODVPNConnectionConfig.getInstance().isConnectState());
			Devices.tunnelAnswersPing(server);

			// A refused rekey (status alone) ends the tunnel; ReconnectService logs in again 5 s later.
			server.admin("refusekeys alice rekey");
			Phone.advance(Duration.ofSeconds(BYODVPNConnectionConfig.REKEYPERIOD));
			assertTrue(server.awaitEvent("RE_KEY refused", 10000));
			assertTrue(Phone.waitFor(() -> Devices.logged(R.string.rekey_message_failure), 10000));
			assertTrue(Phone.waitFor(() -> Devices.tunnels(server, 2), 30000));
		}
	}
}
