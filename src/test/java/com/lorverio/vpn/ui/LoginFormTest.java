/*
 * Checks the login form's field checks and a refused password against a server that is opened
 * fresh for this test. Each case first refills all four fields with valid values, then spoils one
 * field that it finds by its id name. It taps login and expects that field's toast, and none of
 * these attempts may open a session. At the end the real wrong password has to bring up the
 * refusal toast, and the login screen has to stay on top.
 */
package com.lorverio.vpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorverio.vpn.Devices;
import com.lorverio.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

/** The login button's checks, and a refused password. */
@RunWith(PhoneRunner.class)
public class LoginFormTest {

	@Test
	public void emptyOrBadFieldsAreRefusedAndAWrongPasswordShowsItsMessage() throws Exception {
		// Try-with-resources closes the server at the end, even when an assertion fails.
		try (VpnServerStandIn server = Devices.server()) {
			MainActivity main = Devices.loginForm(server, "alice", "wrong");
			// Each row holds a view id name, the bad value and the expected toast. "70000" is
			// above the highest TCP port (65535), so it gets the range message rather than the
			// empty-field one.
			String[][] cases = {
					{"loginServer", "", main.getString(R.string.serverNotNull)},
					{"loginPort", "", main.getString(R.string.portNotNull)},
					{"loginPort", "70000", main.getString(R.string.lenillegal)},
					{"loginName", "", main.getString(R.string.loginNameNotNull)},
					{"loginPassword", "", main.getString(R.string.passwordNotNull)}};
			for (String[] c : cases) {
				// Refilling every field in each round undoes the bad value from the previous case,
				// so only one field is wrong at a time.
				Devices.type(main, R.id.loginServer, "127.0.0.1");
				Devices.type(main, R.id.loginPort, String.valueOf(server.tcpPort()));
				Devices.type(main, R.id.loginName, "alice");
				Devices.type(main, R.id.loginPassword, "wrong");
				// Looks the id up from its resource name, so the table can hold plain strings
				// instead of R.id ints.
				int id = main.getResources().getIdentifier(c[0], "id", main.getPackageName());
				Devices.type(main, id, c[1]);
				Phone.tap(R.id.loginBtn);
				// Phone.tap already runs 100 ms; the extra 300 ms gives the form time to show its
				// toast before the toast is read.
				Phone.run(300);
				assertEquals(c[0], c[2], ShadowToast.getTextOfLatestToast());
			}
			// No refused attempt may reach the server.
			assertTrue(server.sessions().isEmpty());

			// The last case blanked the password, so putting it back leaves every field valid and
			// this tap reaches the server.
			Devices.type(main, R.id.loginPassword, "wrong");
			Phone.tap(R.id.loginBtn);
			String refused = main.getString(R.string.user_or_passw_erro);
			// Steps the phone for up to 20 s until the refusal toast is the latest one.
			assertTrue(Phone.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast()), 20000));
			assertTrue(Phone.top() instanceof MainActivity);
		}
	}
}
