/*
 * Changes the password from the VPN tab while connected. The login is remembered, so a saved
 * connection row exists. An empty form is refused locally, and a wrong old password is refused by
 * the server. The right one changes the server's password and the saved one, which is stored
 * encrypted.
 */
package com.lorverio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.AdvancedActivity_;
import com.lorverio.vpn.ui.VpnListActivity;
import com.lorverio.vpn.ui.VpnListActivity_;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.SecurityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class PasswordChangeTest {

	@Test
	public void resetPasswordOnTheVpnTabChangesTheServersAndTheSavedPassword() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			Devices.loginForm(server, "alice", "alice-pass");
			// The remember box makes the app save the connection, whose password is checked at the
			// end.
			Phone.tap(R.id.rememberCheckBox);
			Phone.tap(R.id.loginBtn);
			assertTrue(Phone.waitFor(() -> Phone.top() instanceof AdvancedActivity_
					&& BYODVPNConnectionConfig.getInstance().isConnectState(), 30000));
			// The VPN tab's screen (Robolectric's TabHost starts no tab screens).
			VpnListActivity vpn = Phone.launch(VpnListActivity_.class);
			assertTrue(Phone.waitFor(() -> vpn.findViewById(R.id.resetPassword) != null, 5000));
			Phone.tap(R.id.resetPassword);
			Dialog dialog = ShadowDialog.getLatestDialog();
			View form = dialog.getWindow().getDecorView();

			// With all fields empty the dialog refuses locally, asking for the old password.
			Devices.tap(form, R.id.reset);
			assertEquals(vpn.getString(R.string.oldPasswordNotNull), Devices.toast());

			// The fields pass the local checks, so the server judges the old password and refuses
			// it.
			Devices.type(form, R.id.oldPassword, "wrong-pass");
			Devices.type(form, R.id.newPassword, "alice-new");
			Devices.type(form, R.id.confirmPassword, "alice-new");
			Devices.tap(form, R.id.reset);
			String failed = vpn.getString(R.string.change_pwd_failure2);
			assertTrue(Phone.waitFor(() -> failed.equals(Devices.toast()), 10000));

			// A new dialog is opened, and its form is taken from the latest dialog.
			Phone.tap(R.id.resetPassword);
			form = ShadowDialog.getLatestDialog().getWindow().getDecorView();
			Devices.type(form, R.id.oldPassword, "alice-pass");
			Devices.type(form, R.id.newPassword, "alice-new");
			Devices.type(form, R.id.confirmPassword, "alice-new");
			Devices.tap(form, R.id.reset);
			String changed = vpn.getString(R.string.change_pwd_success2);
			assertTrue(Phone.waitFor(() -> changed.equals(Devices.toast()), 10000));
			// A zero wait is enough, because the server logged the change before the app showed
			// success.
			assertTrue(server.awaitEvent("password change of alice done", 0));
			Dao<VpnConfigInfo, Long> saved = new DaoHelper(vpn).getDao(VpnConfigInfo.class);
			// The saved row is compared with SecurityUtil.encrypt of the new password. get(0)
			// relies on alice's connection being the only saved one.
			assertEquals(SecurityUtil.encrypt("alice-new"), saved.queryForAll().get(0).getPassword());
		}
	}
}
