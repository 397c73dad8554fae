/*
 * With saved connections for bob and alice, opens the edit dialog of the second row and enters one
 * bad value at a time. Each must bring up its toast and keep the dialog open. Each field's
 * original text is put back after its case, so every case starts from a valid form and the final
 * save, made unchanged, closes the dialog.
 */
package com.lorverio.vpn.ui;

import static com.lorverio.vpn.Devices.text;
import static com.lorverio.vpn.ui.VpnListTabTest.actions;
import static com.lorverio.vpn.ui.VpnListTabTest.header;
import static com.lorverio.vpn.ui.VpnListTabTest.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.lorverio.vpn.Devices;
import com.lorverio.vpn.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class VpnEditRulesTest {

	@Test
	public void editRefusesEmptyFieldsPortsOutOfRangeAndAnotherRowsName() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			Devices.savedConnections(server, "bob", "alice");
			Activity vpn = Phone.tab("VPN");
			String other = text(header(vpn, 0), R.id.connectionName), own = text(header(vpn, 1), R.id.connectionName);
			Phone.tap(actions(vpn, 1).findViewById(R.id.adapterItemEdit));
			Dialog edit = ShadowDialog.getLatestDialog();
			// cases[i] pairs with bad[i]: the field and the expected message. Ports 0, 65536 and
			// an 11-digit number, which is beyond int, all get the range message.
			int[][] cases = {{R.id.vpnConnName, R.string.connactionNameNotNull}, {R.id.vpnServerURL, R.string.serverNotNull},
					{R.id.vpnPort, R.string.portNotNull}, {R.id.vpnPort, R.string.lenillegal}, {R.id.vpnPort, R.string.lenillegal}, {R.id.vpnPort, R.string.lenillegal},
					{R.id.editUserName, R.string.loginNameNotNull}, {R.id.vpnConnName, R.string.vpnEditPrompt_exist}};
			// other is the first row's name, so the last case types another row's name into this
			// row.
			String[] bad = {"", "", "", "0", "65536", "99999999999", "", other};
			for (int i = 0; i < cases.length; i++) {
				// The field's current, valid text is kept so it can be restored after the case.
				String good = text(edit.getWindow().getDecorView(), cases[i][0]);
				Devices.type(edit, cases[i][0], bad[i]);
				Phone.tap(edit.findViewById(R.id.btnEditConnection));
				assertEquals(vpn.getString(cases[i][1]), ShadowToast.getTextOfLatestToast());
				assertTrue(edit.isShowing());
				Devices.type(edit, cases[i][0], good);
			}
			// The refused saves left the stored name of the row unchanged.
			assertEquals(own, saved().get(1).getConnactionName());
			// The row's own name is no other row's: saving it unchanged goes through.
			Phone.tap(edit.findViewById(R.id.btnEditConnection));
			assertFalse(edit.isShowing());
		}
	}
}
