/*
 * Logs alice in, then drives the settings tab's switches. For each switch it checks the icon, the
 * value stored in the system config table and, for the status bar, whether its notification is
 * posted. The wake lock changes only after its prompt is confirmed. A confirmed exit must end the
 * process, make the server log session 1 ending by logout, and remove the notification. Helpers
 * read this state directly: a stored value by its key, the resource a switch image came from, and
 * the notification by tag and id.
 */
package com.lorverio.vpn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ImageView;

import com.lorverio.vpn.Devices;
import com.lorverio.vpn.R;
import com.lorverio.vpn.ui.model.SystemConfigModel;
import com.lorverio.vpn.util.DaoHelper;
import com.lorverio.vpn.util.StatesBarUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class SettingsTabTest {

	/**
	 * Takes the first row whose systemcfgKey equals key; for a missing key queryForFirst returns
	 * null and the call fails.
	 */
	private static String stored(String key) throws Exception {
		return new DaoHelper(RuntimeEnvironment.getApplication()).getDao(SystemConfigModel.class).queryBuilder()
				.where().eq("systemcfgKey", key).queryForFirst().getSystemcfgvalue();
	}

	private static int image(Activity settings, int id) {
		// getCreatedFromResId gives the drawable's resource id, so a switch's state compares as
		// R.drawable.on or off.
		return shadowOf(((ImageView) settings.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static Object notification() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Looked up by StatesBarUtil.TAG with R.string.app_name as the id; null when no such
		// notification is posted.
		return shadowOf(manager).getNotification(StatesBarUtil.TAG, R.string.app_name);
	}

	@Test
	public void switchesPersistAndExitLogsOutAndEndsTheApp() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			Devices.login(Devices.loginForm(server, "alice", "alice-pass"));
			Activity settings = Phone.tab(RuntimeEnvironment.getApplication().getString(R.string.setting));
			// Defaults after login: auto reconnect on, wake lock off.
			assertEquals(R.drawable.on, image(settings, R.id.settingAutoReconnect));
			assertEquals(R.drawable.off, image(settings, R.id.settingWakeLock));

			Phone.tap(R.id.settingAutoReconnect);
			assertEquals(R.drawable.off, image(settings, R.id.settingAutoReconnect));
			assertEquals("no", stored("autoConnection"));

			// The status-bar notification goes and comes back with its switch.
			assertNotNull(notification());
			Phone.tap(R.id.settingStatesBar);
			assertNull(notification());
			assertEquals("no", stored("statesBar"));
			Phone.tap(R.id.settingStatesBar);
			assertNotNull(notification());
			assertEquals("yes", stored("statesBar"));

			// The wake lock changes only once confirmed.
			Phone.tap(R.id.settingWakeLock);
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(settings.getString(R.string.sleep_on_prompt), shadowOf(ask).getMessage());
			// Declining leaves the stored wake lock at "no".
			Phone.tap(ask.getButton(AlertDialog.BUTTON_NEGATIVE));
			assertEquals("no", stored("wakeLock"));
			Phone.tap(R.id.settingWakeLock);
			Phone.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
			assertEquals(R.drawable.on, image(settings, R.id.settingWakeLock));
			assertEquals("yes", stored("wakeLock"));

			// Exit, once confirmed, logs out and ends the app.
			Phone.tap(R.id.exit);
			Phone.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
			assertTrue(Phone.processEnded);
			// Waits up to 10 s for the server to log that session 1 ended by logout.
			assertTrue(server.awaitEvent("session 1 end (logout)", 10000));
			assertNull(notification());
		}
	}
}
