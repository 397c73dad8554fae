package com.lorverio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.AdvancedActivity;
import com.lorverio.vpn.ui.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class LoginTest {

	@Test
	public void passwordLoginBringsTheTunnelUpAnswersAPingAndDisconnects() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			Devices.loginForm(server, "alice", "alice-pass");
			Phone.tap(R.id.loginBtn);

			Devices.tunnelAnswersPing(server);
			String client = server.lastAssignedAddress();
			assertEquals(client + "/24", Phone.tun.addresses.get(0));

			Activity status = ((AdvancedActivity) Phone.top()).getLocalActivityManager().getCurrentActivity();
			assertEquals(client, ((TextView) status.findViewById(R.id.cltPrivIpv4)).getText().toString());
			TextView received = status.findViewById(R.id.receiveNumber);
			assertTrue(Phone.waitFor(() -> !received.getText().toString().startsWith("0"), 10000));
			status.findViewById(R.id.unConnect).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(Phone.waitFor(() -> Phone.top() instanceof MainActivity_, 10000));
			assertTrue(server.awaitEvent("session 1 end", 5000));
			assertFalse(BYODVPNConnectionConfig.getInstance().isConnectState());
		}
	}
}
