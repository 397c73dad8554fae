/*
 * Checks the first launch, with no server and nothing stored. The login screen must have the
 * expected widget types, three login types and a showing privacy dialog with an agree button. A
 * second test builds a privacy dialog with its own handlers and checks that the cancel button
 * calls the decline handler.
 */
package com.lorverio.vpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorverio.vpn.R;
import com.lorverio.vpn.util.CustomizeDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheLoginFormAndThePrivacyDialogOnFirstRun() {
		MainActivity main = Phone.launch(MainActivity_.class);

		assertTrue(main.findViewById(R.id.loginList) instanceof Spinner);
		assertTrue(main.findViewById(R.id.logintypeList) instanceof Spinner);
		for (int id : new int[] {R.id.loginServer, R.id.loginPort, R.id.loginName, R.id.loginPassword}) {
			assertTrue(main.findViewById(id) instanceof EditText);
		}
		assertTrue(main.findViewById(R.id.rememberCheckBox) instanceof CheckBox);
		assertTrue(main.findViewById(R.id.autoLoginCheckBox) instanceof CheckBox);
		assertNotNull(main.findViewById(R.id.loginBtn));
		// The login-type list offers exactly three entries.
		assertEquals(3, ((Spinner) main.findViewById(R.id.logintypeList)).getCount());

		// On this first run the latest dialog is the privacy notice shown at launch.
		Dialog privacy = ShadowDialog.getLatestDialog();
		assertTrue(privacy.isShowing());
		assertNotNull(privacy.findViewById(R.id.privacy_btn_agree));
	}

	@Test
	public void privacyDialogWithACancelHandlerCanBeDeclined() {
		MainActivity main = Phone.launch(MainActivity_.class);
		// A one-element array lets the lambda record the call, since captured locals must be
		// effectively final.
		boolean[] declined = {false};
		// The agree handler does nothing; only the decline path is checked.
		Dialog privacy = CustomizeDialog.privacyDialog(main, "Privacy", view -> { }, view -> declined[0] = true);
		privacy.show();
		Phone.tap(privacy.findViewById(R.id.btnCancel));
		assertTrue(declined[0]);
	}
}
