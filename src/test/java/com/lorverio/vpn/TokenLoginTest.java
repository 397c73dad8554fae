/*
 * Drives a login whose server asks for a token code as a second step, through the dialog that
 * collects it. An empty code is stopped on the phone with a length toast. A wrong code comes back
 * from the server as a refusal with the dialog still open. The code computed from the account's
 * token secret and the current time brings up the connected tab screen, which a late token success
 * must then leave alone.
 */
package com.lorverio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.AdvancedActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class TokenLoginTest {

	@Test
	public void tokenCodeInTheSecondStepDialogBringsTheTunnelUpAndAWrongOneIsRefused() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			Devices.loginForm(server, "tom", "tom-pass");
			Phone.tap(R.id.loginBtn);
			// The dialog opens only after the server answers the password, so the test waits up to
			// 20 s for a dialog holding the code field.
			assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().findViewById(R.id.secondAuthCode) != null, 20000));
			Dialog token = ShadowDialog.getLatestDialog();
			View form = token.getWindow().getDecorView();
			assertEquals("Code shown on your token", ((TextView) form.findViewById(R.id.customizeContents)).getText().toString());

			Devices.tap(form, R.id.authYes);
			assertEquals(Phone.top().getString(R.string.token_code_len_err), Devices.toast());
			assertTrue(server.events().stream().noneMatch(e -> e.startsWith("token code")));

			// Seven digits get past the local length check, so this code reaches the server, and
			// the toast to wait for is the server's refusal.
			Devices.type(form, R.id.secondAuthCode, "1234567");
			Devices.tap(form, R.id.authYes);
			String wrong = Phone.top().getString(R.string.tokenAuthCodeErr);
			assertTrue(Phone.waitFor(() -> wrong.equals(Devices.toast()), 10000));
			assertTrue(token.isShowing());

			Devices.type(form, R.id.secondAuthCode, VpnServerStandIn.tokenCode("tom-token-secret", System.currentTimeMillis()));
			Devices.tap(form, R.id.authYes);
			assertTrue(Phone.waitFor(() -> Phone.top() instanceof AdvancedActivity_
					&& BYODVPNConnectionConfig.getInstance().isConnectState(), 30000));

			// A token success that comes after the dialog is gone leaves the tab screen as it is.
			for (BYODObserver observer : BYODObserverManager.observerList) {
				observer.msgFeedback(BYODMessage.BYOD_TOKEN_AUTH, "success", Phone.top().getString(R.string.send_token_auth_success));
			}
			Phone.run(100);
			assertTrue(Phone.top() instanceof AdvancedActivity_ && BYODVPNConnectionConfig.getInstance().isConnectState());
		}
	}
}
