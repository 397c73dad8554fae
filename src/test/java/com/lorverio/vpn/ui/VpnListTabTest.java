package com.lorverio.vpn.ui;

import static com.lorverio.vpn.Devices.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import com.lorverio.vpn.Devices;
import com.lorverio.vpn.R;
import com.lorverio.vpn.ui.model.VpnConfigInfo;
import com.lorverio.vpn.util.DaoHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class VpnListTabTest {

	/** The action row (login, edit, delete, resource list ...) of the group-th saved connection. */
	static View actions(Activity vpn, int group) {
		ExpandableListView list = vpn.findViewById(R.id.vpnList);
		return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0))
				- list.getFirstVisiblePosition());
	}

	static View header(Activity vpn, int group) {
		ExpandableListView list = vpn.findViewById(R.id.vpnList);
		return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
				- list.getFirstVisiblePosition());
	}

	private static int icon(View header) {
		return shadowOf(header.findViewById(R.id.connectStatus).getBackground()).getCreatedFromResId();
	}

	static List<VpnConfigInfo> saved() throws Exception {
		return new DaoHelper(RuntimeEnvironment.getApplication()).getDao(VpnConfigInfo.class).queryForAll();
	}

	@Test
	public void vpnTabListsMarksEditsOpensResourcesLogsInOnAnotherRowAndDeletes() throws Exception {
		try (VpnServerStandIn server = Devices.server("account.alice.resources",
				"Intranet:Mail=http://10.8.0.1/mail,Wiki=10.8.0.1/wiki")) {
			Devices.savedConnections(server, "bob", "alice");
			// The resource list the server sent opens by itself after the login.
			assertTrue(Phone.waitFor(() -> Phone.top() instanceof WebViewActivity, 10000));
			String page = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "resourceList.html").toPath()), "UTF-8");
			assertTrue(page.contains("<td rowspan = '2' >Intranet</td><td><a href=\"http://10.8.0.1/mail\" target=\"_blank\"> Mail</a>"));
			assertTrue(page.contains("<a href=\"http://10.8.0.1/wiki\" target=\"_blank\"> Wiki</a>"));
			Phone.top().finish();
			Phone.run(100);

			Activity vpn = Phone.tab("VPN");
			String port = String.valueOf(server.tcpPort());
			assertEquals("bob@127.0.0.1:" + port, text(header(vpn, 0), R.id.connectionName));
			assertEquals(R.drawable.connect_off, icon(header(vpn, 0)));
			assertEquals(R.drawable.connect_on, icon(header(vpn, 1)));
			assertEquals(vpn.getString(R.string.login), text(actions(vpn, 0), R.id.adapterItemLoginOrLogout));
			assertEquals(vpn.getString(R.string.unConnect), text(actions(vpn, 1), R.id.adapterItemLoginOrLogout));

			// The connected row's resource list opens the page the resource list handler wrote.
			Phone.tap(actions(vpn, 1).findViewById(R.id.resourceList));
			assertTrue(Phone.top() instanceof WebViewActivity);
			assertEquals("file:///sdcard/resourceList.html", shadowOf((WebView) Phone.top().findViewById(R.id.local_webview)).getLastLoadedUrl());
			// The page comes from shared storage, which other apps can rewrite: it runs no script.
			assertFalse(((WebView) Phone.top().findViewById(R.id.local_webview)).getSettings().getJavaScriptEnabled());
			Phone.top().finish();
			Phone.run(100);

			// Edit saves and refreshes the list.
			Phone.tap(actions(vpn, 0).findViewById(R.id.adapterItemEdit));
			Devices.type(ShadowDialog.getLatestDialog(), R.id.vpnConnName, "office");
			Devices.type(ShadowDialog.getLatestDialog(), R.id.vpnPort, "8443");
			Phone.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnEditConnection));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertEquals("office", text(header(vpn, 0), R.id.connectionName));
			assertEquals("8443", saved().get(0).getVpnPort());

			// Delete asks first and removes the row.
			Phone.tap(actions(vpn, 1).findViewById(R.id.adapterItemDelete));
			Phone.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
			assertEquals(2, saved().size());
			Phone.tap(actions(vpn, 1).findViewById(R.id.adapterItemDelete));
			Phone.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
			assertEquals(1, saved().size());
			assertEquals(1, ((ExpandableListView) vpn.findViewById(R.id.vpnList)).getExpandableListAdapter().getGroupCount());

			// Login on another row ends this session and opens the login screen with that row chosen.
			Phone.tap(actions(vpn, 0).findViewById(R.id.adapterItemLoginOrLogout));
			Phone.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
			assertTrue(Phone.waitFor(() -> Phone.top() instanceof MainActivity_, 10000));
			assertTrue(server.awaitEvent("session 2 end", 10000));
			assertEquals("office", ((Spinner) Phone.top().findViewById(R.id.loginList)).getSelectedItem().toString());
			assertEquals("bob", text(Phone.top(), R.id.loginName));
			assertEquals("8443", text(Phone.top(), R.id.loginPort));
		}
	}
}
