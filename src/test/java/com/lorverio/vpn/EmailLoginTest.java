/*
 * Drives an email second-step login against a local test server. After the password step the app
 * opens the email screen, which shows a masked address and has the first code sent by itself. The
 * resend button stays disabled until 61 s of phone time pass. The submit button's local checks
 * (empty, too short) show toasts without reaching the server, the server refuses a wrong code, and
 * the last code it sent brings the tunnel up.
 */
package com.lorverio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.AdvancedActivity_;
import com.lorverio.vpn.ui.EmailActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class EmailLoginTest {

	@Test
	public void emailCodeFromTheServerBringsTheTunnelUpAfterTheFieldChecks() throws Exception {
		// Try-with-resources closes the server even when an assertion fails partway through.
		try (VpnServerStandIn server = Devices.server()) {
			Devices.loginForm(server, "erin", "erin-pass");
			Phone.tap(R.id.loginBtn);
			assertTrue(Phone.waitFor(() -> Phone.top() instanceof EmailActivity, 20000));
			EmailActivity email = (EmailActivity) Phone.top();
			View screen = email.getWindow().getDecorView();
			assertEquals(email.getString(R.string.auth_prompt_prefix) + "er****@example.com",
					((TextView) screen.findViewById(R.id.emailPrompt)).getText().toString());
			// The first code is sent with no tap, so the test waits for it before judging the
			// resend button.
			assertTrue(Phone.waitFor(() -> server.lastCodeSent("erin") != null, 10000));
			View get = screen.findViewById(R.id.emailGetBtn);
			assertFalse(get.isClickable());
			// Moving the phone's clock 61 s ahead takes the resend countdown past its end, which
			// makes the button clickable again.
			Phone.advance(Duration.ofSeconds(61));
			assertTrue(get.isClickable());
			Phone.tap(R.id.emailGetBtn);
			// Two "email code for erin" events prove the resend reached the server, so
			// lastCodeSent now gives the newer code.
			assertTrue(Phone.waitFor(() -> server.events().stream().filter(e -> e.startsWith("email code for erin")).count() == 2, 10000));
			String code = server.lastCodeSent("erin");

			Phone.tap(R.id.emailSubmitBtn);
			assertEquals(email.getString(R.string.email_code_not_null), Devices.toast());
			Devices.type(screen, R.id.emailEditText, "123");
			Phone.tap(R.id.emailSubmitBtn);
			assertEquals(email.getString(R.string.email_code_length), Devices.toast());
			// Neither the empty nor the three-digit code may produce a server event.
			assertTrue(server.events().stream().noneMatch(e -> e.contains("email code of erin")));

			// Seven digits pass the length check, so this code goes to the server, which refuses
			// it.
			Devices.type(screen, R.id.emailEditText, "1234567");
			Phone.tap(R.id.emailSubmitBtn);
			String wrong = email.getString(R.string.card_code_input_errors);
			assertTrue(Phone.waitFor(() -> wrong.equals(Devices.toast()), 10000));

			Devices.type(screen, R.id.emailEditText, code);
			Phone.tap(R.id.emailSubmitBtn);
			assertTrue(Phone.waitFor(() -> Phone.top() instanceof AdvancedActivity_
					&& BYODVPNConnectionConfig.getInstance().isConnectState(), 30000));
		}
	}
}
