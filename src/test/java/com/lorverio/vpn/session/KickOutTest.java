/*
 * Ends a logged-in session from the server twice, with command 5 and then command 4. Each time the
 * reason must be logged, the VPN service stop and the connection state clear. The second round
 * also checks the observer message of type 64. A state check started after the session ended must
 * log the disconnect and leave no alarm for VpnStateService.
 */
package com.lorverio.vpn.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.lorverio.vpn.Devices;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.task.VpnStateService;
import com.lorverio.vpn.core.vpn.BYODVPNConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpnapi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class KickOutTest {

	@Test
	public void kickOutAndLogOffEndTheSession() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			Devices.login(Devices.loginForm(server, "alice", "alice-pass"));
			assertTrue(server.command("alice", 5));
			assertTrue(Phone.waitFor(() -> Devices.logged(R.string.reciever_kickout)
					&& !Phone.running(BYODVPNConnection.class), 10000));
			assertFalse(BYODVPNConnectionConfig.getInstance().isConnectState());

			// A copy-on-write list, because the observer can be called on another thread while the
			// test thread reads the list.
			List<String> messages = new CopyOnWriteArrayList<>();
			// Registered only now, so the list holds messages from the second session alone.
			BYODObserverManager.getInstance().addObserver(new BYODObserver("test") {
				@Override
				public void msgFeedback(short type, String result, String text) {
					messages.add(type + " " + result + " " + text);
				}
			});
			Devices.login(Devices.loginForm(server, "alice", "alice-pass"));
			assertTrue(server.command("alice", 4));
			assertTrue(Phone.waitFor(() -> Devices.logged(R.string.reciever_disconn_logon)
					&& !Phone.running(BYODVPNConnection.class), 10000));
			assertFalse(BYODVPNConnectionConfig.getInstance().isConnectState());
			assertTrue(messages.contains("64 success " + Phone.top().getString(R.string.reciever_disconn_logon)));

			// A state check that comes after the session ended (as its alarm may) ends the polling.
			Context context = RuntimeEnvironment.getApplication();
			context.startService(new Intent(context, VpnStateService.class));
			assertTrue(Phone.waitFor(() -> Devices.logged(R.string.vpn_disconnect), 10000));
			// Gives the service time to finish before the pending alarms are inspected.
			Phone.run(500);
			assertTrue(Phone.alarms().stream().noneMatch(alarm -> VpnStateService.class.getName()
					.equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())));
		}
	}
}
