package com.lorverio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.j256.ormlite.stmt.SelectArg;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.AdvancedActivity;
import com.lorverio.vpn.ui.MainActivity;
import com.lorverio.vpn.ui.AdvancedActivity_;
import com.lorverio.vpn.ui.MainActivity_;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.util.DaoHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import stubs.phone.Phone;
import stubs.phone.ShadowKeyChain;
import stubs.phone.TunDevice;
import stubs.server.Session;
import stubs.server.VpnServerStandIn;

/**
 * What the tests share: the server stand-in from its settings file, the login form, and looking at
 * a session (clock steps, tunnels on the server, the app's log).
 */
public final class Devices {
	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private Devices() {
	}

	/** The server stand-in with the committed settings, on free ports. */
	public static VpnServerStandIn server(String... overrides) throws Exception {
		// Settings are read fresh for each server, so overrides never leak from one test to the
		// next.
		Properties settings = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/server/server.properties")) {
			settings.load(in);
		}
		settings.setProperty("tcp.port", "0");
		settings.setProperty("udp.port", "0");
		// Overrides come as key, value pairs, as in server("account.bob.refuseKeys", "newkey"). A
		// trailing key without a value is ignored.
		for (int i = 0; i + 1 < overrides.length; i += 2) {
			settings.setProperty(overrides[i], overrides[i + 1]);
		}
		return VpnServerStandIn.start(settings);
	}

	/** Starts the app, agrees to the privacy notice and fills the login form. */
	public static MainActivity loginForm(VpnServerStandIn server, String user, String password) throws IOException {
		MainActivity main = Phone.launch(MainActivity_.class);
		// The privacy notice may be absent or already dismissed; it is agreed to only while it
		// shows.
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

	/**
	 * Moves the app's clock on by a heartbeat period (15 s) at a time, firing the alarms due, and
	 * lets the phone run between; stops when the condition holds (true) or after that many rounds.
	 */
	public static boolean advanceUntil(BooleanSupplier condition, int rounds) {
		// At most rounds × 15 s of app time passes; 4 rounds give 60 s.
		for (int round = 0; round < rounds; round++) {
			Phone.advance(Duration.ofSeconds(15));
			Phone.run(300);
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	/** Whether the server has had n sessions and the newest one's tunnel carried a datagram. */
	public static boolean tunnels(VpnServerStandIn server, int n) {
		List<Session> sessions = server.sessions();
		// n counts from 1. The newest session is at index n - 1, and a null UDP peer means its
		// tunnel has carried nothing yet.
		return sessions.size() == n && sessions.get(n - 1).udpPeer() != null;
	}

	/** Whether the app's log (the log tab's table) has an entry starting with that text. */
	public static boolean logged(int stringId) {
		String text = RuntimeEnvironment.getApplication().getString(stringId);
		try {
			// The trailing "%" makes this a prefix match. The text goes in as a bound argument,
			// not spliced into the SQL, but any % or _ in it still act as LIKE wildcards.
			return new DaoHelper(RuntimeEnvironment.getApplication()).getDao(LogModel.class).queryBuilder()
					.where().like("logContent", new SelectArg(text + "%")).countOf() > 0;
		} catch (SQLException e) {
			// Rethrown unchecked so callers need not declare SQLException.
			throw new IllegalStateException(e);
		}
	}

	/** Types into a field of a screen's or dialog's view tree. */
	public static void type(View root, int id, String text) {
		EditText field = root.findViewById(id);
		// Fails the test if the field is hidden, for example when the chosen login type does not
		// show it.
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

	/** Taps login on the filled login form; returns the tab screen once the tunnel is up. */
	public static AdvancedActivity login(MainActivity main) {
		Phone.tap(R.id.loginBtn);
		// Both conditions must hold: the tabs screen is on top and the connection is up. Gives up
		// after 60 s.
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof AdvancedActivity
				&& BYODVPNConnectionConfig.getInstance().isConnectState(), 60000));
		return (AdvancedActivity) Phone.top();
	}

	/**
	 * Logs in as each user (password USER-pass) in turn, disconnecting on the status tab in between,
	 * so that each is a saved connection; the last stays connected.
	 */
	public static void savedConnections(VpnServerStandIn server, String... users) throws IOException {
		// users must not be empty. Later users are typed in only after the previous one
		// disconnects.
		MainActivity main = loginForm(server, users[0], users[0] + "-pass");
		for (int i = 0; i < users.length; i++) {
			if (i > 0) {
				// Disconnecting asks for confirmation, and the positive button accepts it.
				Phone.tab(main.getString(R.string.status));
				Phone.tap(R.id.unConnect);
				Phone.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
				assertTrue(Phone.waitFor(() -> Phone.top() instanceof MainActivity, 10000));
				// The login screen comes back as a new top activity, so the earlier reference is
				// replaced.
				main = (MainActivity) Phone.top();
				type(main, R.id.loginName, users[i]);
				type(main, R.id.loginPassword, users[i] + "-pass");
			}
			login(main);
		}
	}

	public static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Unlike the View overload, this one does not check that the field is shown.
	 */
	public static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/**
	 * The decor view holds the whole window, so every field of the screen can be found from it.
	 */
	public static void type(MainActivity main, int id, String text) {
		type(main.getWindow().getDecorView(), id, text);
	}

	/** Picks an item of one of the login screen's spinners (login type, GM mode). */
	public static void choose(MainActivity main, int spinnerId, int position) {
		Spinner spinner = main.findViewById(spinnerId);
		assertTrue(spinner.isShown());
		spinner.setSelection(position);
		// Lets the selection listener run and the form change its fields before the next step.
		Phone.run(100);
	}

	/** Taps "select certificate" and picks the alias in the credential store's chooser. */
	public static void pickCertificate(MainActivity main, String alias) {
		// Must be set before the tap, because the stub chooser answers with whatever alias is set
		// at that moment.
		ShadowKeyChain.pick = alias;
		Phone.tap(R.id.select_keystore_button);
		TextView shown = main.findViewById(R.id.cerText);
		// The alias shows in cerText only once the app has accepted the pick; waits up to 5 s.
		assertTrue(Phone.waitFor(() -> alias.equals(shown.getText().toString()), 5000));
	}

	/** Waits for the tabs screen with the tunnel up, then pings the server through the tunnel. */
	public static void tunnelAnswersPing(VpnServerStandIn server) throws Exception {
		assertTrue(Phone.waitFor(() -> Phone.top() instanceof AdvancedActivity_
				&& BYODVPNConnectionConfig.getInstance().isConnectState(), 30000));
		TunDevice tun = Phone.tun;
		assertNotNull(tun);
		String client = server.lastAssignedAddress();
		// An ICMP echo request from the client's assigned address to the server's end of the
		// tunnel, 10.8.0.1.
		tun.write(TunDevice.echoRequest(TunDevice.address(client), TunDevice.address("10.8.0.1"), 1));
		byte[] reply = tun.read(10000);
		assertNotNull(reply);
		// With a 20-byte IPv4 header and no options, byte 20 is the ICMP type, and 0 means echo
		// reply.
		assertEquals(0, reply[20]);
		// The server counts the ping after sending the reply.
		assertTrue(server.awaitEvent("ping " + client + " -> 10.8.0.1 answered", 5000));
	}
}
