/*
 * Seals three plain packets with a server-side TunnelCrypto set up like the phone's native tunnel
 * and sends them over loopback UDP to a VpnTunnelReceiver. Each must be routed its own way: the
 * heartbeat bumps HSVpnApi.HbCountFlag, the command starts ReconnectService, and only the data
 * packet reaches the tun stream.
 */
package com.lorverio.vpn.core.vpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.NativeClass;
import com.lorverio.vpn.core.task.ReconnectService;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.phone.TunDevice;
import stubs.server.TunnelCrypto;

/** What comes out of the tunnel: a heartbeat, a server command or data for the tun. */
@RunWith(PhoneRunner.class)
public class VpnTunnelReceiverTest {

	/**
	 * Builds a minimal 20-byte IPv4 header: 0x45 is version 4 with five header words, byte 3 the
	 * low byte of the total length, enough below 256, and byte 9 the protocol.
	 */
	private static byte[] packet(int protocol, byte[] l4) {
		byte[] p = new byte[20 + l4.length];
		p[0] = 0x45;
		p[3] = (byte) p.length;
		p[9] = (byte) protocol;
		System.arraycopy(l4, 0, p, 20, l4.length);
		return p;
	}

	@Test
	public void heartbeatsCommandsAndDataAreToldApart() throws Exception {
		byte[] keys = new byte[256];
		Arrays.fill(keys, (byte) 7);
		// Both ends get the same arguments and key bytes, so what the server seals the native side
		// can open; the native init must return 0.
		assertEquals(0, NativeClass.ipsec_tunnel_init(11, 22, keys, (short) 2, (short) 1, 0, 0));
		TunnelCrypto server = new TunnelCrypto(11, 22, keys, 2, 1);
		ByteArrayOutputStream tun = new ByteArrayOutputStream();
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
				DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			VpnTunnelReceiver receiver = new VpnTunnelReceiver(client, tun);
			receiver.start();
			int heartbeats = HSVpnApi.HbCountFlag;

			byte[] data = TunDevice.echoRequest(new byte[] {10, 8, 0, 1}, new byte[] {10, 8, 0, 2}, 1);
			byte[] heartbeat = packet(1, new byte[24]);
			// Protocol 1 with type 8 in the first ICMP byte makes an echo request.
			heartbeat[20] = 8;
			byte[] reconnect = packet(17, new byte[] {0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1});
			for (byte[] plain : new byte[][] {data, heartbeat, reconnect}) {
				byte[] sealed = server.encap(plain, plain.length);
				peer.send(new DatagramPacket(sealed, sealed.length, client.getLocalSocketAddress()));
			}

			assertTrue(Phone.waitFor(() -> HSVpnApi.HbCountFlag == heartbeats + 1 && tun.size() > 0
					&& Phone.running(ReconnectService.class), 5000));
			assertArrayEquals(data, tun.toByteArray());
			receiver.running = false;
		}
	}
}
