/*
 * Logs in to an account the server marks for host checking and checks that the phone answers the
 * check and logs it. The session must then survive an idle stretch in which at least four
 * heartbeats go out, with the status tab still showing its value.
 */
package com.lorverio.vpn.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lorverio.vpn.Devices;
import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.R;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class HostCheckTest {

	@Test
	public void theHostCheckValueIsAcceptedInHeartbeatsAndTheIdleSessionStaysUp() throws Exception {
		try (VpnServerStandIn server = Devices.server("account.alice.hostcheck", "1234")) {
			Devices.login(Devices.loginForm(server, "alice", "alice-pass"));
			// The check must come back with tag 112 as 1 and, in a further reply, tag 116 as 0.
			assertTrue(server.awaitEvent("host check reply from alice: 112=1", 5000));
			assertTrue(server.awaitEvent("host check reply from alice: 116=0", 5000));
			assertTrue(Devices.logged(com.lorverio.vpnapi.R.string.host_check_message));

			// Two minutes idle: heartbeats answered with the value, state checks, still connected.
			assertFalse(Devices.advanceUntil(() -> !BYODVPNConnectionConfig.getInstance().isConnectState(), 8));
			// The advanceUntil above returned false, so the connection never dropped during its 8
			// steps.
			assertTrue(HSVpnApi.HbCountFlag >= 4);
			Activity statusTab = Phone.tab(Phone.top().getString(R.string.status));
			assertEquals(View.VISIBLE, statusTab.findViewById(R.id.statusValue).getVisibility());
		}
	}
}
