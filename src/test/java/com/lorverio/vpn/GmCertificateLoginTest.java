/*
 * Tests how a picked certificate file becomes a path and a GM certificate login. Files is a
 * content provider whose rows depend on the last segment of the uri. picked registers the two
 * document authorities and three plain authorities, then hands FileUtils.getPath either a document
 * uri or a plain content uri. The end-to-end test logs in with a pfx file returned by the phone's
 * file pick and pings through the tunnel.
 */
package com.lorverio.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.lorverio.vpn.ui.MainActivity;
import com.lorverio.vpn.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

@RunWith(PhoneRunner.class)
public class GmCertificateLoginTest {

	/** A provider whose rows give "_data" paths: downloads/public_downloads/1234, media/external/file/5678. */
	public static class Files extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The id chooses the cursor: "nodata" gives only a display-name column, "empty" gives
			// a "_data" column with no rows, and any other id gives one path built from it, e.g.
			// 1234 gives /storage/emulated/0/Download/1234/carol.pfx.
			String id = uri.getLastPathSegment();
			MatrixCursor cursor = new MatrixCursor(new String[] {"nodata".equals(id) ? "_display_name" : "_data"});
			if (!"empty".equals(id)) {
				cursor.addRow(new Object[] {"/storage/emulated/0/Download/" + id + "/carol.pfx"});
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** The path the pick of that document of the phone's storage or downloads provider gives. */
	private static String picked(String authority, String documentId) {
		// Both authorities are declared as document providers to the package manager, so the
		// framework treats document uris built for them as documents.
		for (String provider : new String[] {"com.android.externalstorage.documents", "com.android.providers.downloads.documents"}) {
			ProviderInfo info = new ProviderInfo();
			info.authority = provider;
			info.packageName = provider;
			info.name = provider + ".Provider";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(
					new ComponentName(provider, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		}
		// The plain "downloads" and "media" authorities and the third one all answer with Files
		// rows, so a lookup that leaves the documents uri ends at a "_data" path.
		for (String provider : new String[] {"downloads", "media", "files.stand.in"}) {
			Robolectric.buildContentProvider(Files.class).create(provider);
		}
		Uri uri = authority.contains(".documents") ? DocumentsContract.buildDocumentUri(authority, documentId)
				: Uri.parse("content://" + authority + "/" + documentId);
		return FileUtils.getPath(RuntimeEnvironment.getApplication(), uri);
	}

	@Test
	public void gmCertificateLoginWithAPickedPfxBringsTheTunnelUp() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			MainActivity main = Devices.loginForm(server, "", "");
			// Position 1 is chosen on both spinners before the certificate pick and the GM
			// certificate password field are used.
			Devices.choose(main, R.id.gmSupportList, 1);
			Devices.choose(main, R.id.logintypeList, 1);
			// The phone returns this file for the next file pick.
			Phone.pickedFile = new File("target/stubs/carol.pfx").getAbsoluteFile();
			Phone.tap(R.id.select_keystore_button);
			Devices.type(main, R.id.GmCertPwd, "gm-pass");
			Phone.tap(R.id.loginBtn);

			Devices.tunnelAnswersPing(server);
			// The server names the session after the certificate's user, although the form's user
			// and password were left empty.
			assertEquals("carol", server.sessions().get(0).user());
		}
	}

	@Test
	public void pfxPickedOnASdCardKeepsItsVolume() {
		// An external-storage document id of the form volume:path keeps its volume in the resolved
		// path.
		assertEquals("/storage/1234-5678/certs/carol.pfx", picked("com.android.externalstorage.documents", "1234-5678:certs/carol.pfx"));
	}

	@Test
	public void pfxPickedInDownloadsByNumberResolvesToItsFile() {
		assertEquals("/storage/emulated/0/Download/1234/carol.pfx", picked("com.android.providers.downloads.documents", "1234"));
		// Resolving the path also leaves the certificate name, carol, readable through HSVpnApi.
		assertEquals("carol", HSVpnApi.getGmCertName());
	}

	@Test
	public void pfxPickedInDownloadsByPrefixedNumberResolvesToItsFile() {
		// The "msf:" prefix must be dropped before the lookup, since the provider's row echoes
		// 5678 from the uri.
		assertEquals("/storage/emulated/0/Download/5678/carol.pfx", picked("com.android.providers.downloads.documents", "msf:5678"));
	}

	@Test
	public void contentWithoutAPathGivesNoPath() {
		// A cursor without a "_data" column, or one with no row, gives null.
		assertNull(picked("files.stand.in", "nodata"));
		assertNull(picked("files.stand.in", "empty"));
	}
}
