package com.lorverio.vpn.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorverio.vpn.Devices;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.vpn.BYODVPNConnection;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpnapi.R;

import org.junit.Test;
import org.junit.runner.RunWith;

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

			List<String> messages = new CopyOnWriteArrayList<>();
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
		}
	}
}
