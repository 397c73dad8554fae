package com.lorverio.vpn.core.vpn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorverio.vpn.Devices;
import com.lorverio.vpnapi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import stubs.phone.PhoneRunner;

/** Building the tunnel fails: the failure is reported and what was opened is released. */
@RunWith(PhoneRunner.class)
public class BYODVPNConnectionTest {

	@Test
	public void aFailedTunnelReportsFalseAndKeepsNothingOpen() {
		// setupService creates the service, as the system would before use.
		BYODVPNConnection connection = Robolectric.setupService(BYODVPNConnection.class);

		// The server's name does not resolve.
		assertFalse(connection.connectTunnel(InetSocketAddress.createUnresolved("vpn.invalid", 4500)));
		assertTrue(Devices.logged(R.string.connect_vpn_server_failure));

		// The user has not agreed to the VPN, so no tun interface is established.
		BYODVPNConnectionConfig config = BYODVPNConnectionConfig.getInstance();
		// Address, prefix and routes are set so the attempt gets as far as building the tun
		// interface.
		config.setCltPrivIpv4("10.8.0.2");
		config.setCltMaskPrefixLength(24);
		config.setRouteList(new ArrayList<>());
		assertFalse(connection.connectTunnel(new InetSocketAddress(InetAddress.getLoopbackAddress(), 4500)));
		// After the failure, the tunnel socket has been released and the field cleared.
		assertNull(connection.tunnelSocket);
	}
}
