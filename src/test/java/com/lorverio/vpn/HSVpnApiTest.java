package com.lorverio.vpn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

/** Another app logs in and out through HSVpnApi. */
@RunWith(PhoneRunner.class)
public class HSVpnApiTest {

	/** The other app's screen hands the VPN consent result to the listener, as the API asks. */
	public static class OtherApp extends Activity {
		HSVpnServiceListener listener;

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Test
	public void anotherAppLogsInAndOut() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			OtherApp app = Phone.launch(OtherApp.class);
			app.listener = HSVpnApi.login(app, "127.0.0.1", String.valueOf(server.tcpPort()), "bob", "bob-pass");
			assertTrue(Phone.waitFor(() -> BYODVPNConnectionConfig.getInstance().isConnectState(), 30000));
			assertTrue(server.awaitEvent("address 10.8.0.2 assigned to bob", 1000));

			HSVpnApi.logout();
			assertTrue(server.awaitEvent("end (logout), user bob", 5000));
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
					.anyMatch(i -> "logout success".equals(i.getStringExtra("result"))));
		}
	}
}
