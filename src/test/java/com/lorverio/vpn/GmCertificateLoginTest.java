package com.lorverio.vpn;

import static org.junit.Assert.assertEquals;

import com.lorverio.vpn.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class GmCertificateLoginTest {

	@Test
	public void gmCertificateLoginWithAPickedPfxBringsTheTunnelUp() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			MainActivity main = Devices.loginForm(server, "", "");
			Devices.choose(main, R.id.gmSupportList, 1);
			Devices.choose(main, R.id.logintypeList, 1);
			Phone.pickedFile = new File("target/stubs/carol.pfx").getAbsoluteFile();
			Phone.tap(R.id.select_keystore_button);
			Devices.type(main, R.id.GmCertPwd, "gm-pass");
			Phone.tap(R.id.loginBtn);

			Devices.tunnelAnswersPing(server);
			assertEquals("carol", server.sessions().get(0).user());
		}
	}
}
