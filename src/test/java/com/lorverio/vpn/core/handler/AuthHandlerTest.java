/*
 * Feeds hand-built authentication replies through the handler for command 1 and checks what each
 * registered observer is then told. Every reply is decoded by MessageDecoder first, so the frame
 * must declare a length equal to its own size.
 */
package com.lorverio.vpn.core.handler;

import static org.junit.Assert.assertEquals;

import com.lorverio.vpn.HSVpnApi;
import com.lorverio.vpn.core.message.MessageDecoder;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpnapi.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import stubs.phone.PhoneRunner;

/** The authentication statuses AuthHandler maps to what the user is told. */
@RunWith(PhoneRunner.class)
public class AuthHandlerTest {

	private static byte[] authReply(int status) {
		// Sixteen bytes in all, matching the 16 in the eighth byte; the status goes last,
		// big-endian, so 7 ends in 0 0 0 7 and -3 in 0xff 0xff 0xff 0xfd.
		return new byte[] {0x21, 0, 0, 1, 0, 0, 0, 16, 0, 4, 0, 4,
				(byte) (status >> 24), (byte) (status >> 16), (byte) (status >> 8), (byte) status};
	}

	/** What the observers are told, one "type result message" line each. */
	private static List<String> observe() {
		final List<String> told = new ArrayList<>();
		BYODObserverManager.getInstance().addObserver(new BYODObserver("test") {
			@Override
			public void msgFeedback(short type, String result, String message) {
				// The message is appended as it is, so a result with an empty message still leaves
				// its separating space.
				told.add(type + " " + result + " " + message);
			}
		});
		return told;
	}

	@Test
	public void statusesBecomeTheirMessages() throws Exception {
		List<String> told = observe();
		int[] statuses = {0, -3, -4, -22, 7};
		for (int status : statuses) {
			CommandHandlerFactory.createHandler(1).handle(MessageDecoder.decode(authReply(status)));
		}
		// A success carries no message, so its line ends with a space; the unknown status 7 gets
		// the generic text with "status 7" appended to it.
		String[] expected = {
				"1 success ",
				"1 failure " + HSVpnApi.getContext().getString(R.string.user_or_passw_erro),
				"1 failure " + HSVpnApi.getContext().getString(R.string.certificate_erro),
				"1 failure " + HSVpnApi.getContext().getString(R.string.cert_no_cn),
				"1 failure " + HSVpnApi.getContext().getString(R.string.unknown_server_response) + "status 7"};
		for (int i = 0; i < statuses.length; i++) {
			assertEquals(expected[i], told.get(i));
		}
	}

	@Test
	public void passwordComplexityBytesAreStoredAndTheLoginGoesOn() throws Exception {
		List<String> told = observe();
		// Status 0, then tag 178 with the bytes 8 1 1 1 1 0 (minimum length 8, one of each kind).
		byte[] reply = {0x21, 0, 0, 1, 0, 0, 0, 28, 0, 4, 0, 4, 0, 0, 0, 0,
				0, (byte) 178, 0, 6, 8, 1, 1, 1, 1, 0, 0, 0};
		CommandHandlerFactory.createHandler(1).handle(MessageDecoder.decode(reply));
		assertEquals("[1 success ]", told.toString());
		assertEquals(8, HSVpnApi.getMinPasswordLength());
		assertEquals(1, HSVpnApi.getMinSpecialCharactersNum());
	}
}
