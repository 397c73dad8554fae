/*
 * Checks that the control-connection receiver rebuilds frames however the reads cut them. A login
 * whose account has a second step leaves the control connection and its handler thread open. The
 * test then feeds a separate SslReceiveThread three host-check frames in two reads. It waits until
 * the server has seen three replies and the last value, 7, is stored.
 */
package com.lorverio.vpn.core.ssl;

import static org.junit.Assert.assertTrue;

import com.lorverio.vpn.Devices;
import com.lorverio.vpn.core.CoreInterface;
import com.lorverio.vpn.core.message.HostCheckMessage;
import com.lorverio.vpn.core.tlv.TlvBuilder;
import com.lorverio.vpn.core.tlv.TlvByteUtil;
import com.lorverio.vpn.core.tlv.TlvContainer;
import com.lorverio.vpn.core.tlv.TlvItem;
import com.lorverio.vpn.core.vpn.BYODVPNConnectionConfig;
import com.lorverio.vpn.ui.model.VpnConfigInfo;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

import stubs.phone.Phone;
import stubs.phone.PhoneRunner;
import stubs.server.VpnServerStandIn;

/** How the bytes read from the control connection are cut into frames. */
@RunWith(PhoneRunner.class)
public class SslReceiveThreadTest {

	/**
	 * Builds one host-check frame whose only TLV has tag 112 and the given number as text, so the
	 * frames differ only in that value.
	 */
	private static byte[] hostCheck(long value) throws Exception {
		TlvItem item = new TlvItem();
		item.setTag(112L);
		item.setValue(String.valueOf(value));
		TlvContainer container = new TlvContainer();
		container.addEntry(item);
		HostCheckMessage message = new HostCheckMessage();
		message.setData(TlvBuilder.encodeContainer(container));
		return message.encode();
	}

	@Test
	public void framesSharingAReadOrSplitAcrossTwoAllReachTheirHandler() throws Exception {
		try (VpnServerStandIn server = Devices.server()) {
			// tom's second step keeps the control connection and its handler thread open
			VpnConfigInfo info = new VpnConfigInfo();
			info.setVpnServer("127.0.0.1");
			info.setVpnPort(String.valueOf(server.tcpPort()));
			info.setUserName("tom");
			info.setPassword("tom-pass");
			CoreInterface.login(info);
			assertTrue(server.awaitEvent("token of tom shows", 10000));

			// first read: two whole frames and the start of a third; second read: the rest of it
			byte[] frames = TlvByteUtil.concat(TlvByteUtil.concat(hostCheck(5), hostCheck(6)), hostCheck(7));
			// Cutting six bytes off the end puts the tail of the third frame in the second read,
			// so that frame is only handled if the receiver keeps the partial bytes from the
			// first.
			Iterator<byte[]> reads = Arrays.asList(Arrays.copyOf(frames, frames.length - 6),
					Arrays.copyOfRange(frames, frames.length - 6, frames.length)).iterator();
			InputStream in = new InputStream() {
				@Override
				public int read() {
					// The single-byte form throws, so only the bulk read below feeds bytes in.
					throw new UnsupportedOperationException();
				}

				@Override
				public int read(byte[] b, int off, int len) {
					if (!reads.hasNext()) {
						return -1;
					}
					byte[] next = reads.next();
					System.arraycopy(next, 0, b, off, next.length);
					return next.length;
				}
			};
			SslReceiveThread receiver = new SslReceiveThread(new BufferedInputStream(in), 64 * 1024,
					BYODSSLConnectionConfig.getInstance());
			receiver.start();

			// Value 7 being the one stored shows the split third frame was handled, and handled
			// last.
			assertTrue(Phone.waitFor(() -> server.events().stream()
					.filter(e -> e.equals("host check reply from tom: 112=1")).count() == 3
					&& BYODVPNConnectionConfig.getInstance().getMd5() == 7, 10000));
			receiver.running = false;
			BYODSSLConnection.getInstance().disconnect();
		}
	}
}
