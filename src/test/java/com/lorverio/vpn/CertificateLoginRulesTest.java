/*
 * Drives certificate logins on the stubbed phone that must each fail with their own message and
 * open no server session. The cases are no certificate chosen, a certificate the store rejects, a
 * valid certificate with a wrong password, and a GM certificate file the form refuses.
 */
package com.lorverio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorverio.vpn.ui.MainActivity;
import com.lorverio.vpn.util.WisdombudUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class CertificateLoginRulesTest {

	/**
	 * True once the latest toast shows the given string resource, checked within Phone.waitFor's
	 * limit of 10000.
	 */
	private static boolean toast(MainActivity main, int text) {
		return Phone.waitFor(() -> main.getString(text).equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void certificateLoginsWithoutAUsableCertificateOrPasswordShowTheirMessages() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			MainActivity main = Devices.loginForm(server, "carol", "wrong-pass");
			// Item 1 with no certificate picked must stop at the extracahint message.
			Devices.choose(main, R.id.logintypeList, 1);
			Phone.tap(R.id.loginBtn);
			assertTrue(toast(main, R.string.extracahint));

			// An alias the credential store does not hold has no name.
			assertNull(WisdombudUtil.getUsbkeyName(main, "nobody"));
			Devices.pickCertificate(main, "mallory");
			Phone.tap(R.id.loginBtn);
			assertTrue(toast(main, R.string.certificate_erro));

			// Item 2 with carol's certificate still fails, because the form holds wrong-pass.
			Devices.choose(main, R.id.logintypeList, 2);
			Devices.pickCertificate(main, "carol");
			Phone.tap(R.id.loginBtn);
			assertTrue(toast(main, R.string.user_or_passw_erro));

			Devices.choose(main, R.id.gmSupportList, 1);
			Phone.pickedFile = new File("target/stubs/ca.crt").getAbsoluteFile();
			Phone.tap(R.id.select_keystore_button);
			assertTrue(toast(main, R.string.cert_null));
			assertNull(HSVpnApi.login_GMCert(main, "127.0.0.1", String.valueOf(server.tcpPort()), "/sdcard/carol.crt", "gm-pass"));
			// None of the attempts above may have reached a session on the server.
			assertEquals(0, server.sessions().size());
		}
	}
}
