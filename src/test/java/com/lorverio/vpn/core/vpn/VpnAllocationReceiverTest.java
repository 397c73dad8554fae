package com.lorverio.vpn.core.vpn;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.phone.PhoneRunner;

/** The thread that decodes queued messages and runs their handlers. */
@RunWith(PhoneRunner.class)
public class VpnAllocationReceiverTest {

	@Test
	public void anInterruptEndsTheThread() throws Exception {
		VpnAllocationReceiver receiver = new VpnAllocationReceiver();
		receiver.start();
		receiver.interrupt();
		// The 3 s bound makes a thread that ignores the interrupt fail the test, not hang it.
		receiver.join(3000);
		assertFalse(receiver.isAlive());
	}
}
