/*
 * Feeds single reply frames, each with one status, through the message decoder and the handler for
 * their type. It records what the handler reports to an observer. Each case pairs a message type,
 * status tag and status with the expected "type result message" string. This covers the SMS and
 * email code steps, token codes and password changes without a server.
 */
package com.lorverio.vpn;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lorverio.vpn.core.handler.CommandHandlerFactory;
import com.lorverio.vpn.core.message.MessageDecoder;
import com.lorverio.vpn.core.observer.BYODObserver;
import com.lorverio.vpn.core.observer.BYODObserverManager;
import com.lorverio.vpn.core.tlv.TlvBuilder;
import com.lorverio.vpn.core.tlv.TlvContainer;
import com.lorverio.vpn.core.tlv.TlvItem;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.phone.PhoneRunner;

/** The server's failure statuses for the second steps and password changes, as the handlers report them. */
@RunWith(PhoneRunner.class)
public class SecondStepStatusTest {
	/**
	 * Written by the observer during handle and read back by reply; it is reset before each frame.
	 */
	private String feedback;

	/** One reply frame {statusTag: status} of that type through the decoder and its handler. */
	private String reply(int type, long statusTag, int status) throws Exception {
		TlvItem item = new TlvItem();
		item.setTag(statusTag);
		item.setValue(String.valueOf(status));
		TlvContainer body = new TlvContainer();
		body.addEntry(item);
		byte[] tlvs = TlvBuilder.encodeContainer(body);
		// The frame is an 8-byte header (a fixed first byte, a zero byte, the type as a 16-bit
		// value, then the total length including the header as a 32-bit value) followed by the
		// encoded TLVs. With 6 TLV bytes the length field is 14.
		byte[] frame = ByteBuffer.allocate(8 + tlvs.length).put((byte) 0x21).put((byte) 0).putShort((short) type)
				.putInt(8 + tlvs.length).put(tlvs).array();
		// When the handler reports nothing, reply returns null and the comparison fails.
		feedback = null;
		CommandHandlerFactory.createHandler(type).handle(MessageDecoder.decode(frame));
		return feedback;
	}

	@Test
	public void failureStatusesReachTheObserversAsFailureOrRevalidateWithTheirMessages() throws Exception {
		BYODObserverManager.getInstance().addObserver(new BYODObserver("test") {
			@Override
			public void msgFeedback(short type, String result, String message) {
				// Parts are joined with single spaces, so an empty result and message give the
				// type plus two spaces, as in "16  ".
				feedback = type + " " + result + " " + message;
			}
		});
		Context c = RuntimeEnvironment.getApplication();
		String limit = c.getString(R.string.verification_code_input_errors_have_been_times_over_the_limit);
		// Each row holds the type, the status tag, the status and the expected report; the token
		// rows use tag 162 and expect constant names instead of texts.
		Object[][] cases = {
				// SMS code request, SMS code
				{16, 4, -20, "16 revalidate " + c.getString(R.string.reapply_the_number_has_exceeded_the_limit)},
				{16, 4, -18, "16 revalidate " + c.getString(R.string.sms_equipment_malfunction)},
				{16, 4, -5, "16  "},
				{18, 4, -15, "18 failure " + c.getString(R.string.the_authentication_server_timeout)},
				{18, 4, -16, "18 failure " + c.getString(R.string.card_code_input_errors)},
				{18, 4, -17, "18 revalidate " + c.getString(R.string.authentication_timeout)},
				{18, 4, -18, "18 failure " + c.getString(R.string.sms_equipment_malfunction)},
				{18, 4, -19, "18 revalidate " + limit},
				{18, 4, -21, "18 failure " + limit},
				// email code request, email code
				{26, 4, -20, "26 revalidate " + c.getString(R.string.reapply_the_number_has_exceeded_the_limit)},
				{26, 4, -31, "26 revalidate " + c.getString(R.string.email_device_err)},
				{28, 4, -19, "28 revalidate " + limit},
				{28, 4, -33, "28 failure " + c.getString(R.string.card_code_input_errors)},
				{28, 4, -32, "28 failure " + c.getString(R.string.auth_code_expired)},
				{28, 4, -15, "28 failure " + c.getString(R.string.the_authentication_server_timeout)},
				{28, 4, -31, "28 failure " + c.getString(R.string.email_device_err)},
				// token code (the login screen maps these names to its messages)
				{24, 162, -1, "24 failure CM_AUTH_STATUS_FAIL"},
				{24, 162, -3, "24 failure CM_AUTH_STATUS_FAIL"},
				{24, 162, -19, "24 failure CM_STATUS_AUTH_RETRY_LIMIT"},
				{24, 162, -7, "24 failure CM_AUTH_STATUS_ERROR"},
				// password change
				{14, 4, -29, "14 failure " + c.getString(R.string.password_complexity_error)},
				{14, 4, -27, "14 failure " + c.getString(R.string.historical_password_error)},
				{14, 4, -3, "14 failure " + c.getString(R.string.change_pwd_failure2)},
				{14, 4, -14, "14 failure " + c.getString(R.string.prevent_users_to_change_the_password_authentication_server)},
				{14, 4, -5, "14 failure " + c.getString(R.string.changePwdFail)}};
		for (Object[] k : cases) {
			// The rows are Object arrays, so each value is cast back to its type before the call.
			assertEquals((String) k[3], reply((Integer) k[0], (Integer) k[1], (Integer) k[2]));
		}
	}
}
