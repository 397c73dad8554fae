/*
 * Checks the first-login password dialog. After a login, the server's first-login answer makes the
 * app store a flag and show a change-password dialog. Four inputs that the dialog refuses locally
 * must each show their toast and send nothing. A valid change closes the dialog and reaches the
 * server, after which only the new password logs in.
 */
package com.lorverio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.AdvancedActivity_;
import com.lorverio.vpn.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class FirstLoginPasswordTest {

	@Test
	public void firstLoginDialogChecksItsFieldsChangesThePasswordAndOnlyTheNewOneLogsIn() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			MainActivity main = Devices.loginForm(server, "fred", "fred-pass");
			// The login screen looks for the server's first-login flag 1 s after the tap: the
			// phone's clock catches up first (Phone.tap would charge the typing time after the tap),
			// and the answer is in by then, as from a server that answers within that second.
			Phone.run(0);
			Phone.tap(R.id.loginBtn);
			SharedPreferences flag = main.getSharedPreferences("managerFirstConnectPwdChange", 0);
			// This polls wall-clock time, not the phone's clock, for up to 20 s until the app
			// writes anything into the first-login preferences; only then is the dialog looked
			// for.
			for (long end = System.currentTimeMillis() + 20000; flag.getAll().isEmpty() && System.currentTimeMillis() < end; ) {
				Thread.sleep(20);
			}
			assertTrue(Phone.waitFor(() -> ShadowDialog.getLatestDialog() != null
					&& ShadowDialog.getLatestDialog().findViewById(R.id.oldPassword) != null, 5000));
			Dialog dialog = ShadowDialog.getLatestDialog();
			View form = dialog.getWindow().getDecorView();

			// Each row holds old, new and confirm passwords and the expected toast. The rows cover
			// an empty old password, a new one equal to the old, a mismatched confirmation, and a
			// 32-character new password refused for its length.
			String[][] refused = {
					{"", "", "", main.getString(R.string.oldPasswordNotNull)},
					{"fred-pass", "fred-pass", "fred-pass", main.getString(R.string.newPwdAndOldPwdMatch)},
					{"fred-pass", "fred-new", "fred-typo", main.getString(R.string.vpnCreatePrompt_passwordRepeat)},
					{"fred-pass", "f1234567890123456789012345678901", "x", main.getString(R.string.newPwdLength)}};
			for (String[] input : refused) {
				Devices.type(form, R.id.oldPassword, input[0]);
				Devices.type(form, R.id.newPassword, input[1]);
				Devices.type(form, R.id.confirmPassword, input[2]);
				Devices.tap(form, R.id.reset);
				assertEquals(input[3], Devices.toast());
			}
			// No refused input may have reached the server.
			assertTrue(server.events().stream().noneMatch(e -> e.startsWith("password change")));

			// The old-password field still holds "fred-pass" from the last refused row, so only
			// the new pair is typed again.
			Devices.type(form, R.id.newPassword, "fred-new");
			Devices.type(form, R.id.confirmPassword, "fred-new");
			Devices.tap(form, R.id.reset);
			// The dialog closes as soon as the input passes, before the server's event is awaited.
			assertFalse(dialog.isShowing());
			assertTrue(server.awaitEvent("password change of fred done", 10000));

			// The old password is now refused with the wrong user-or-password toast.
			Devices.type(main, R.id.loginPassword, "fred-pass");
			Phone.tap(R.id.loginBtn);
			String refusedLogin = main.getString(R.string.user_or_passw_erro);
			assertTrue(Phone.waitFor(() -> refusedLogin.equals(Devices.toast()), 10000));

			Devices.type(main, R.id.loginPassword, "fred-new");
			Phone.tap(R.id.loginBtn);
			assertTrue(Phone.waitFor(() -> Phone.top() instanceof AdvancedActivity_
					&& BYODVPNConnectionConfig.getInstance().isConnectState(), 30000));
		}
	}
}
