package stubs.phone;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's VPN interface builder: it keeps the addresses, routes and DNS servers
 * the app asks for and establishes a TunDevice whose other end the phone (tests, the start
 * command) reads and writes.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	@RealObject
	private VpnService.Builder builder;
	private final List<String> addresses = new ArrayList<>();
	private final List<String> routes = new ArrayList<>();
	private final List<String> dnsServers = new ArrayList<>();

	/**
	 * Address and prefix are not checked here, whereas Android throws IllegalArgumentException for
	 * invalid ones.
	 */
	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		addresses.add(address + "/" + prefixLength);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		routes.add(address + "/" + prefixLength);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		dnsServers.add(address);
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() {
		if (!ShadowVpnService.approved) {
			return null;
		}
		int[] fds = TunPair.socketPair();
		Phone.tun = new TunDevice(ParcelFileDescriptor.adoptFd(fds[1]), addresses, routes, dnsServers);
		return ParcelFileDescriptor.adoptFd(fds[0]);
	}
}
