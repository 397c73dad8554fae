package stubs.phone;

/**
 * Stand-in for the kernel's tun device: a packet socket pair (stubs/phone/tun.c), one end for the
 * app's VPN interface, the other for the device side that a test or the start command reads and
 * writes IP packets on. Loaded outside the Robolectric sandboxes, like the native library.
 */
public final class TunPair {
	private TunPair() {
	}

	/** Two connected file descriptors of an AF_UNIX SOCK_SEQPACKET pair. */
	public static native int[] socketPair();
}
