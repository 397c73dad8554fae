/*
 * Follows saved connections across three app starts that share one server, which holds
 * forgot-password values for bob and alice. The first start agrees to the privacy notice, logs bob
 * in and exits. The second start must skip the notice and preselect bob's connection with an empty
 * password; then it adds an auto-login connection for alice. The third start has to log alice in
 * by itself. exit ends each run through Phone.processEnded, so each Phone.launch builds a new
 * screen.
 */
package com.lorverio.vpn.ui;

import static com.lorverio.vpn.Devices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.lorverio.vpn.Devices;
import com.lorverio.vpn.R;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.util.HSConfig;
import com.lorverio.vpn.util.WisdombudUtil_App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class SavedConnectionTest {

	/** Exit on the settings tab: logs out and ends the app. */
	private static void exit(MainActivity main) {
		// Exit sits on the settings tab, so that tab is shown first; Phone.tap looks in the shown
		// tab when the top screen lacks the view.
		Phone.tab(main.getString(R.string.setting));
		Phone.tap(R.id.exit);
		// Confirming the exit dialog ends the process, and Phone records this in processEnded.
		Phone.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(Phone.processEnded);
	}

	private static boolean checked(MainActivity main, int id) {
		return ((CheckBox) main.findViewById(id)).isChecked();
	}

	/**
	 * run(100) lets the phone handle the new selection before the caller reads the form.
	 */
	private static void choose(MainActivity main, int position) {
		((Spinner) main.findViewById(R.id.loginList)).setSelection(position);
		Phone.run(100);
	}

	@Test
	public void savedConnectionsFillTheFormAndAutoLoginLogsInByItselfOnTheNextStart() throws Exception {
		// Bob's forgot-password value is plain text and alice's is a URL; the test later checks
		// that one opens a dialog and the other a browser.
		try (VpnServerStandIn server = Devices.server("account.bob.forgotPasswordUrl", "Call the help desk",
				"account.alice.forgotPasswordUrl", "http://10.8.0.1/forgot")) {
			String port = String.valueOf(server.tcpPort());
			// First start: the privacy notice in the system's language; agreeing is stored.
			MainActivity main = Devices.loginForm(server, "bob", "bob-pass");
			assertEquals(WisdombudUtil_App.getStringFromAssetFile(main, "privacy_en"),
					text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.privacy_content));
			// The default is false, so the assertion fails if the agreement was never written.
			assertTrue(main.getSharedPreferences(HSConfig.SP, Context.MODE_PRIVATE)
					.getBoolean(HSConfig.SPValue.PrivacyPolicy.getDescription(), false));
			Devices.login(main);
			exit(main);

			// Next start: no privacy notice; bob's saved connection is chosen, without its password.
			main = Phone.launch(MainActivity_.class);
			// The latest dialog is not showing, so no new privacy notice opened on this start.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			Spinner list = main.findViewById(R.id.loginList);
			// Position 0 is the entry used below to type a new connection, so a count of 2 means
			// one saved connection.
			assertEquals(2, list.getCount());
			assertEquals("bob@127.0.0.1:" + port, list.getSelectedItem().toString());
			assertEquals("bob", text(main, R.id.loginName));
			assertEquals("", text(main, R.id.loginPassword));
			// The forgot-password text the server sent is not a link: it shows in a dialog.
			assertEquals(View.VISIBLE, main.findViewById(R.id.forgetPwdUrl).getVisibility());
			Phone.tap(R.id.forgetPwdUrl);
			Dialog forgot = ShadowDialog.getLatestDialog();
			assertEquals("Call the help desk", text(forgot.getWindow().getDecorView(), R.id.urlinfo));
			forgot.dismiss();

			// A new connection with auto-login, which needs (and checks) remember.
			choose(main, 0);
			Devices.type(main, R.id.loginServer, "127.0.0.1");
			Devices.type(main, R.id.loginPort, port);
			Devices.type(main, R.id.loginName, "alice");
			Devices.type(main, R.id.loginPassword, "alice-pass");
			// Checking auto-login also checks remember, and unchecking remember clears auto-login.
			// Checking auto-login again then leaves both on for this login.
			Phone.tap(R.id.autoLoginCheckBox);
			assertTrue(checked(main, R.id.rememberCheckBox));
			Phone.tap(R.id.rememberCheckBox);
			assertFalse(checked(main, R.id.autoLoginCheckBox));
			Phone.tap(R.id.autoLoginCheckBox);
			Devices.login(main);
			exit(main);

			// Next start logs in by itself; choosing another saved connection fills the form from it.
			main = Phone.launch(MainActivity_.class);
			list = main.findViewById(R.id.loginList);
			// Now three entries: the new-connection entry, bob and alice.
			assertEquals(3, list.getCount());
			assertEquals("alice@127.0.0.1:" + port, list.getSelectedItem().toString());
			// Alice's password was kept because remember was on.
			assertEquals("alice-pass", text(main, R.id.loginPassword));
			Phone.tap(R.id.forgetPwdUrl);
			// A URL opens in another app, and Phone.otherApps records that intent last.
			Intent browser = Phone.otherApps.get(Phone.otherApps.size() - 1);
			assertEquals("http://10.8.0.1/forgot", String.valueOf(browser.getData()));
			// Choosing bob fills the form from his saved row; the auto-login that is already
			// running keeps going and is checked below.
			choose(main, 1);
			assertEquals("127.0.0.1", text(main, R.id.loginServer));
			assertEquals(port, text(main, R.id.loginPort));
			assertEquals("bob", text(main, R.id.loginName));
			assertEquals("", text(main, R.id.loginPassword));
			assertFalse(checked(main, R.id.autoLoginCheckBox));
			assertTrue(Phone.waitFor(() -> Phone.top() instanceof AdvancedActivity
					&& BYODVPNConnectionConfig.getInstance().isConnectState(), 60000));
			// Index 2 is the third session: bob's first login, alice's manual one, then this
			// automatic one.
			assertEquals("alice", server.sessions().get(2).user());
		}
	}
}
