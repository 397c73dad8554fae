/*
 * Logs in with carol's picked certificate and her password, then checks that the tunnel answers a
 * ping and that the server's first session belongs to carol.
 */
package com.lorverio.vpn;

import static org.junit.Assert.assertEquals;

import com.lorverio.vpn.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class CertificateLoginTest {

	@Test
	public void certificateAndPasswordLoginWithAPickedCertificateBringsTheTunnelUp() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			MainActivity main = Devices.loginForm(server, "carol", "carol-pass");
			// Item 2 is the login type that needs both a certificate and a password.
			Devices.choose(main, R.id.logintypeList, 2);
			Devices.pickCertificate(main, "carol");
			Phone.tap(R.id.loginBtn);

			Devices.tunnelAnswersPing(server);
			assertEquals("carol", server.sessions().get(0).user());
		}
	}
}
