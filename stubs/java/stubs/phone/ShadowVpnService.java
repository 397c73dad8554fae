package stubs.phone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Stand-in for the phone's VPN service side: the consent prompt (prepare answers with the
 * system's consent screen until the user approved it, see Phone) and socket protection, which on
 * a phone keeps the tunnel's own sockets out of the tunnel; here no route leads into the tun, so
 * protecting succeeds.
 */
@Implements(VpnService.class)
public class ShadowVpnService extends ShadowService {
	static final ComponentName CONSENT = new ComponentName("com.android.vpndialogs",
			"com.android.vpndialogs.ConfirmDialog");
	static boolean approved;

	@Implementation
	protected static Intent prepare(Context context) {
		return approved ? null : new Intent().setComponent(CONSENT);
	}

	/**
	 * This always returns true, whereas Android returns false when protecting fails.
	 */
	@Implementation
	protected boolean protect(int socket) {
		return true;
	}

	@Implementation
	protected boolean protect(DatagramSocket socket) {
		return true;
	}

	@Implementation
	protected boolean protect(Socket socket) {
		return true;
	}
}
