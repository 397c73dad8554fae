package stubs.phone;

import android.os.ParcelFileDescriptor;

import com.lorverio.vpn.core.tlv.TlvByteUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the device side of the phone's tun interface: what the VPN builder configured, and
 * the IP packets the app writes to it (read) or that the phone's other apps send (write).
 */
public final class TunDevice {
	public final List<String> addresses;
	public final List<String> routes;
	public final List<String> dnsServers;
	private final ParcelFileDescriptor end;
	private final FileOutputStream out;
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();

	TunDevice(ParcelFileDescriptor end, List<String> addresses, List<String> routes, List<String> dnsServers) {
		this.addresses = addresses;
		this.routes = routes;
		this.dnsServers = dnsServers;
		// Held so that the descriptor is not closed when collected.
		this.end = end;
		this.out = new FileOutputStream(end.getFileDescriptor());
		final FileInputStream in = new FileInputStream(end.getFileDescriptor());
		Thread reader = new Thread(() -> {
			byte[] buffer = new byte[65536];
			try {
				int n;
				while ((n = in.read(buffer)) > 0) {
					received.add(Arrays.copyOf(buffer, n));
				}
			} catch (IOException e) {
				// the app closed its end
			}
		}, "tun device");
		reader.setDaemon(true);
		reader.start();
	}

	public void write(byte[] packet) throws IOException {
		out.write(packet);
	}

	/** The next packet the app wrote to the tun, or null after the timeout. */
	public byte[] read(long timeoutMs) throws InterruptedException {
		return received.poll(timeoutMs, TimeUnit.MILLISECONDS);
	}

	/** A dotted IPv4 address as the 4 bytes of an IP header. */
	public static byte[] address(String dotted) {
		long ip = TlvByteUtil.ipToLong(dotted);
		return new byte[] {(byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip};
	}

	/** An IPv4 ICMP echo request with a 32-byte payload, checksums filled. */
	public static byte[] echoRequest(byte[] source, byte[] destination, int sequence) {
		byte[] p = new byte[20 + 8 + 32];
		p[0] = 0x45;
		p[3] = (byte) p.length;
		p[8] = 64;
		p[9] = 1;
		System.arraycopy(source, 0, p, 12, 4);
		System.arraycopy(destination, 0, p, 16, 4);
		p[20] = 8;
		p[24] = 0x12;
		p[25] = 0x34;
		p[26] = (byte) (sequence >> 8);
		p[27] = (byte) sequence;
		for (int i = 28; i < p.length; i++) {
			p[i] = (byte) ('a' + i % 26);
		}
		checksum(p, 10, 0, 20);
		checksum(p, 22, 20, p.length - 20);
		return p;
	}

	private static void checksum(byte[] p, int at, int from, int length) {
		long sum = 0;
		for (int i = from; i < from + length; i += 2) {
			sum += ((p[i] & 0xff) << 8) | (i + 1 < from + length ? p[i + 1] & 0xff : 0);
		}
		while ((sum >> 16) != 0) {
			sum = (sum & 0xffff) + (sum >> 16);
		}
		p[at] = (byte) (~sum >> 8);
		p[at + 1] = (byte) ~sum;
	}
}
