package com.lorverio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.lorverio.vpn.core.tlv.TlvByteUtil;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.AdvancedActivity;
import com.lorverio.vpn.ui.AdvancedActivity_;
import com.lorverio.vpn.ui.MainActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.phone.TunDevice;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class LoginTest {

	private static byte[] address(String dotted) {
		long ip = TlvByteUtil.ipToLong(dotted);
		return new byte[] {(byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip};
	}

	@Test
	public void passwordLoginBringsTheTunnelUpAnswersAPingAndDisconnects() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			Devices.loginForm(server, "alice", "alice-pass");
			Phone.tap(R.id.loginBtn);

			assertTrue(Phone.waitFor(() -> Phone.top() instanceof AdvancedActivity_
					&& BYODVPNConnectionConfig.getInstance().isConnectState(), 30000));
			TunDevice tun = Phone.tun;
			assertNotNull(tun);
			String client = server.lastAssignedAddress();
			assertEquals(client + "/24", tun.addresses.get(0));

			tun.write(TunDevice.echoRequest(address(client), address("10.8.0.1"), 1));
			byte[] reply = tun.read(10000);
			assertNotNull(reply);
			assertEquals(0, reply[20]);
			assertEquals(1, server.pingsAnswered());

			Activity status = ((AdvancedActivity) Phone.top()).getLocalActivityManager().getCurrentActivity();
			assertEquals(client, ((TextView) status.findViewById(R.id.cltPrivIpv4)).getText().toString());
			status.findViewById(R.id.unConnect).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(Phone.waitFor(() -> Phone.top() instanceof MainActivity_, 10000));
			assertTrue(server.awaitEvent("session 1 end", 5000));
			assertFalse(BYODVPNConnectionConfig.getInstance().isConnectState());
		}
	}
}
