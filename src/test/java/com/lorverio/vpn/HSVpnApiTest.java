/*
 * Another app drives the VPN only through HSVpnApi. It logs in and out with a password. Then it
 * makes a GM certificate login fail and follows with a plain certificate login, first with user
 * and password, then with neither. Failures are counted from the app's broadcasts, and the
 * server's session list shows which user each tunnel belongs to.
 */
package com.lorverio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

/** Another app logs in and out through HSVpnApi. */
@RunWith(PhoneRunner.class)
public class HSVpnApiTest {

	/** The other app's screen hands the VPN consent result to the listener, as the API asks. */
	public static class OtherApp extends Activity {
		/**
		 * Set from the return of each login call, so the consent result goes to the listener of
		 * the newest login.
		 */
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
			// The address event comes before the connected state, so a short wait is enough.
			assertTrue(server.awaitEvent("address 10.8.0.2 assigned to bob", 1000));

			HSVpnApi.logout();
			assertTrue(server.awaitEvent("end (logout), user bob", 5000));
			// The logout result is also broadcast, with "logout success" as its result extra.
			assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
					.anyMatch(i -> "logout success".equals(i.getStringExtra("result"))));

			// Certificate logins without GM after a failed GM one use the certificate the app picked.
			String port = String.valueOf(server.tcpPort());
			String pfx = new File("target/stubs/carol.pfx").getAbsolutePath();
			HSVpnApi.loginWithGMCert(app, "127.0.0.1", port, "carol", "carol-pass", pfx, "wrong-pass");
			// failures() counts every failure broadcast since the start, so the second failed
			// login is awaited as 2.
			assertTrue(Phone.waitFor(() -> failures() == 1, 30000));
			HSVpnApi.setUserAlias("carol");
			app.listener = HSVpnApi.loginWithCert(app, "127.0.0.1", port, "carol", "carol-pass");
			// tunnels holds only once a second session exists and its tunnel has carried a
			// datagram.
			assertTrue(Phone.waitFor(() -> Devices.tunnels(server, 2), 30000));
			HSVpnApi.logout();
			assertTrue(server.awaitEvent("end (logout), user carol", 5000));

			HSVpnApi.login_GMCert(app, "127.0.0.1", port, pfx, "wrong-pass");
			assertTrue(Phone.waitFor(() -> failures() == 2, 30000));
			HSVpnApi.setUsbkeyName("carol");
			HSVpnApi.setUserAlias("carol");
			app.listener = HSVpnApi.login_cert(app, "127.0.0.1", port);
			assertTrue(Phone.waitFor(() -> Devices.tunnels(server, 3), 30000));
			// The third session, opened with no user or password given, belongs to carol.
			assertEquals("carol", server.sessions().get(2).user());
		}
	}

	/** How many login failures the app has broadcast. */
	private static long failures() {
		// The failure text comes from the API module's resources, not the app's.
		String failure = RuntimeEnvironment.getApplication().getString(com.lorverio.vpnapi.R.string.connect_failure);
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> failure.equals(i.getStringExtra("result"))).count();
	}
}
