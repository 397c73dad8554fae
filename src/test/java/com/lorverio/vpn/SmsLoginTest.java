/*
 * Drives an SMS second-step login against a local test server. Submitting an empty code is refused
 * locally with nothing sent. Getting a code disables the get button, a wrong code is refused by
 * the server, and the sent code brings the tunnel up. At the end the SMS screen must no longer be
 * registered as an observer of the core.
 */
package com.lorverio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.AdvancedActivity_;
import com.lorverio.vpn.ui.SmsActivity;
import com.lorverio.vpn.ui.SmsActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class SmsLoginTest {

	@Test
	public void smsCodeFromTheServerBringsTheTunnelUpAndAWrongOneIsRefused() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			Devices.loginForm(server, "sam", "sam-pass");
			Phone.tap(R.id.loginBtn);
			assertTrue(Phone.waitFor(() -> Phone.top() instanceof SmsActivity_, 20000));
			View sms = Phone.top().getWindow().getDecorView();
			String empty = Phone.top().getString(R.string.auth_code_no_null);

			// With no code typed the screen refuses locally, and the server records no SMS event.
			Phone.tap(R.id.submitCaptcha);
			assertEquals(empty, Devices.toast());
			assertTrue(server.events().stream().noneMatch(e -> e.startsWith("sms code")));

			Phone.tap(R.id.btnGetCaptcha);
			assertTrue(Phone.waitFor(() -> server.lastCodeSent("sam") != null, 10000));
			String code = server.lastCodeSent("sam");
			// The get button stays disabled after a code is sent.
			assertFalse(sms.findViewById(R.id.btnGetCaptcha).isClickable());

			// Seven digits go to the server, which refuses them with the input-error toast.
			Devices.type(sms, R.id.editTextCaptcha, "1234567");
			Phone.tap(R.id.submitCaptcha);
			String wrong = Phone.top().getString(R.string.card_code_input_errors);
			assertTrue(Phone.waitFor(() -> wrong.equals(Devices.toast()), 10000));

			Devices.type(sms, R.id.editTextCaptcha, code);
			Phone.tap(R.id.submitCaptcha);
			assertTrue(Phone.waitFor(() -> Phone.top() instanceof AdvancedActivity_
					&& BYODVPNConnectionConfig.getInstance().isConnectState(), 30000));
			// A tun device exists once the connection is up.
			assertNotNull(Phone.tun);
			// The finished SMS screen no longer listens to the core.
			assertTrue(Phone.waitFor(() -> BYODObserverManager.observerList.stream()
					.noneMatch(o -> SmsActivity.class.getName().equals(o.getId())), 5000));
		}
	}
}
