/*
 * Checks that the log tab shows the stored log exactly, newest first, once a login has written to
 * it, and that new entries appear only after a refresh. stored() rebuilds the expected text
 * straight from the database in the tab's own format.
 */
package com.lorverio.vpn.ui;

import static com.lorverio.vpn.Devices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.lorverio.vpn.Devices;
import com.lorverio.vpn.R;
import com.lorverio.vpn.ui.model.LogModel;
import com.lorverio.vpn.util.DaoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;
import java.time.Duration;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class LogTabTest {

	/** The stored log, newest first, as the log tab writes it. */
	private static String stored() {
		StringBuilder text = new StringBuilder();
		try {
			for (LogModel row : new DaoHelper(RuntimeEnvironment.getApplication()).getDao(LogModel.class)
					.queryBuilder().orderBy("logId", false).query()) {
				// Timestamp, two spaces, content, one line per row, in descending logId order as
				// the query above sets it.
				text.append(row.getTimeStamp()).append("  ").append(row.getLogContent()).append("\n");
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return text.toString();
	}

	@Test
	public void logTabListsWhatTheLoginAndSessionWroteNewestFirstAndRefreshes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try (VpnServerStandIn server = Devices.server()) {
			MainActivity main = Devices.loginForm(server, "alice", "alice-pass");
			Phone.tap(R.id.moreInfomation);
			Activity log = Phone.tab(app.getString(R.string.log));
			// Before any login the tab shows vpnLayOutView and hides the log view.
			assertEquals(View.VISIBLE, log.findViewById(R.id.vpnLayOutView).getVisibility());
			assertEquals(View.GONE, log.findViewById(R.id.vpnLogView).getVisibility());
			Phone.top().finish();
			Phone.run(100);

			Devices.login(main);
			log = Phone.tab(app.getString(R.string.log));
			String shown = text(log, R.id.vpnLog);
			assertEquals(stored(), shown);
			assertTrue(shown.contains(app.getString(R.string.connect_vpn_server_success)));
			assertEquals(View.VISIBLE, log.findViewById(R.id.vpnLogView).getVisibility());

			// The session goes on writing (heartbeats); refresh shows it.
			Phone.advance(Duration.ofSeconds(20));
			assertTrue(Phone.waitFor(() -> !shown.equals(stored()), 10000));
			// Without a refresh the tab still shows the text captured before the new rows.
			assertEquals(shown, text(log, R.id.vpnLog));
			Phone.tap(R.id.refresh);
			// An effectively final copy, since log was reassigned and the lambda cannot capture
			// it.
			Activity tab = log;
			assertTrue(Phone.waitFor(() -> stored().equals(text(tab, R.id.vpnLog)), 5000));
		}
	}
}
