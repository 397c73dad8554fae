/*
 * After alice logs in, checks that the status tab shows the server, port, user and the addresses
 * the server assigned. It also checks the portal the server sent, which opens once by itself and
 * again on tap, and counters that move with each 5 s refresh. Disconnect asks first; confirming
 * returns to the login screen and ends session 1 on the server. A destroyed status screen must no
 * longer be refreshed.
 */
package com.lorverio.vpn.ui;

import static stubs.phone.TunDevice.address;
import static com.lorverio.vpn.Devices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.lorverio.vpn.Devices;
import com.lorverio.vpn.R;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.phone.TunDevice;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class StatusTabTest {
	private static final String PORTAL = "http://10.8.0.1/portal";

	/**
	 * Counts the browser-view intents for PORTAL among the intents sent to other apps, so each
	 * opening adds one.
	 */
	private static long portalOpened() {
		return Phone.otherApps.stream().filter(i -> Intent.ACTION_VIEW.equals(i.getAction())
				&& PORTAL.equals(String.valueOf(i.getData()))).count();
	}

	@Test
	public void statusShowsTheConnectionRefreshesOpensThePortalAndDisconnectsOnConfirmation() throws Exception {
		try (VpnServerStandIn server = Devices.server("portal.url", PORTAL, "portal.title", "en=$Portal&zh=$Menhu")) {
			Devices.login(Devices.loginForm(server, "alice", "alice-pass"));
			Activity status = Phone.tab(RuntimeEnvironment.getApplication().getString(R.string.status));
			// The client address is whatever the server handed out, read back for comparison.
			String client = server.lastAssignedAddress();
			assertEquals("127.0.0.1", text(status, R.id.statusServer));
			assertEquals(String.valueOf(server.tcpPort()), text(status, R.id.statusPort));
			assertEquals("alice", text(status, R.id.statusUserName));
			assertEquals(client, text(status, R.id.cltPrivIpv4));
			assertEquals("10.8.0.1", text(status, R.id.svrPrivIpv4));
			assertEquals("255.255.255.0", text(status, R.id.netmaskIpv4));
			assertEquals("10.8.0.1", text(status, R.id.dnsIpv4));
			assertEquals("10.8.0.0/255.255.255.0", text(status, R.id.route));

			// The portal the server sent at key exchange: its English title, opened once by itself.
			assertEquals(View.VISIBLE, status.findViewById(R.id.url_redirect_layout).getVisibility());
			assertEquals("Portal", text(status, R.id.urlRedirect));
			// One opening already happened, with no tap.
			assertEquals(1, portalOpened());
			Phone.tap(R.id.url_redirect_layout);
			assertEquals(2, portalOpened());

			// Time and traffic follow the connection on the next 5 s refresh.
			String received = text(status, R.id.receiveNumber);
			Phone.tun.write(TunDevice.echoRequest(address(client), address("10.8.0.1"), 1));
			Phone.tun.read(10000);
			// Jumps the app's clock 5 s to fire a refresh. "00:00:0[5-9]" allows for up to 4 s of
			// real time spent before the jump.
			Phone.advance(Duration.ofSeconds(5));
			assertNotEquals(received, text(status, R.id.receiveNumber));
			assertTrue(text(status, R.id.statusConnectTime).matches("00:00:0[5-9]"));

			// Disconnect asks first: "no" keeps the connection, "yes" logs out to the login screen.
			Phone.tap(R.id.unConnect);
			// Declining keeps the connection up.
			Phone.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
			assertTrue(BYODVPNConnectionConfig.getInstance().isConnectState());
			Phone.tap(R.id.unConnect);
			Phone.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
			assertTrue(Phone.waitFor(() -> Phone.top() instanceof MainActivity_, 10000));
			assertFalse(BYODVPNConnectionConfig.getInstance().isConnectState());
			assertTrue(server.awaitEvent("session 1 end", 10000));

			// The closed status screen is no longer refreshed.
			assertTrue(Phone.waitFor(status::isDestroyed, 5000));
			View desc = status.findViewById(R.id.connectDesc);
			// Hides the description by hand; it stays GONE through another 5 s tick only if no
			// refresh touched the view.
			desc.setVisibility(View.GONE);
			Phone.advance(Duration.ofSeconds(5));
			assertEquals(View.GONE, desc.getVisibility());
		}
	}
}
