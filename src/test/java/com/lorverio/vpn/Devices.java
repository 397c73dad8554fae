package com.lorverio.vpn;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.lorverio.vpn.ui.MainActivity;
import com.lorverio.vpn.ui.MainActivity_;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import stubs.phone.Phone;
import stubs.server.VpnServerStandIn;

/** What the login tests share: the server stand-in from its settings file, and the login form. */
public final class Devices {
	private Devices() {
	}

	/** The server stand-in with the committed settings, on free ports. */
	public static VpnServerStandIn server(String... overrides) throws Exception {
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/server/server.properties")) {
			settings.load(in);
		}
		settings.setProperty("tcp.port", "0");
		settings.setProperty("udp.port", "0");
		for (int i = 0; i + 1 < overrides.length; i += 2) {
			settings.setProperty(overrides[i], overrides[i + 1]);
		}
		return VpnServerStandIn.start(settings);
	}

	/** Starts the app, agrees to the privacy notice and fills the login form. */
	public static MainActivity loginForm(VpnServerStandIn server, String user, String password) throws IOException {
		MainActivity main = Phone.launch(MainActivity_.class);
		Dialog privacy = ShadowDialog.getLatestDialog();
		if (privacy != null && privacy.isShowing()) {
			privacy.findViewById(R.id.privacy_btn_agree).performClick();
		}
		type(main, R.id.loginServer, "127.0.0.1");
		type(main, R.id.loginPort, String.valueOf(server.tcpPort()));
		type(main, R.id.loginName, user);
		type(main, R.id.loginPassword, password);
		return main;
	}

	/** Types into a field of a screen's or dialog's view tree. */
	public static void type(View root, int id, String text) {
		EditText field = root.findViewById(id);
		assertTrue(field.isShown());
		field.setText(text);
	}

	/** Taps a view of a screen's or dialog's view tree, then lets the phone run briefly. */
	public static void tap(View root, int id) {
		root.findViewById(id).performClick();
		Phone.run(100);
	}

	/** The text of the last toast shown. */
	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static void type(MainActivity main, int id, String text) {
		EditText field = main.findViewById(id);
		assertTrue(field.isShown());
		field.setText(text);
	}
}
