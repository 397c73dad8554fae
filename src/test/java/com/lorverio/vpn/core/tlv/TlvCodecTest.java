/*
 * Pins down the byte rules of the control protocol. It covers how TlvBuilder lays out and reads
 * back TLV items, how MessageDecoder checks a frame's declared length and command, how records are
 * split into pages, and how TlvContainer orders itself. Frames are built by hand, so each test
 * states exact bytes.
 */
package com.lorverio.vpn.core.tlv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.error.SecureVpnException;
import com.lorverio.vpn.core.message.AuthReplyMessage;
import com.lorverio.vpn.core.message.BYODMessage;
import com.lorverio.vpn.core.message.MessageDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.phone.PhoneRunner;

/** The frame and TLV rules every control message rests on. */
@RunWith(PhoneRunner.class)
public class TlvCodecTest {

	private static TlvItem item(long tag, String value) {
		TlvItem item = new TlvItem();
		item.setTag(tag);
		item.setValue(value);
		return item;
	}

	/**
	 * Byte 0 is fixed, byte 3 the command, bytes 6 and 7 the declared length big-endian, payload
	 * from byte 8, other header bytes zero. The declared length counts the header, so an 8-byte
	 * payload is consistent at 16.
	 */
	private static byte[] frame(int type, byte[] payload, int declaredLength) {
		byte[] frame = new byte[8 + payload.length];
		frame[0] = 0x21;
		frame[3] = (byte) type;
		frame[6] = (byte) (declaredLength >> 8);
		frame[7] = (byte) declaredLength;
		System.arraycopy(payload, 0, frame, 8, payload.length);
		return frame;
	}

	@Test
	public void textNumberAndAddressValuesSurviveEncodingWithPadding() {
		TlvContainer container = new TlvContainer();
		container.addEntry(item(1L, "alice"));
		container.addEntry(item(4L, "7"));
		container.addEntry(item(7L, "10.8.0.2"));
		byte[] bytes = TlvBuilder.encodeContainer(container);

		// "alice" is 5 bytes, padded to 8; the number and the address take 4 bytes each
		assertEquals(12 + 8 + 8, bytes.length);
		// Each item opens with a two-byte tag and a two-byte length, here 1 and 5, and the value
		// is zero-padded to a multiple of four.
		assertArrayEquals(new byte[] {0, 1, 0, 5, 'a', 'l', 'i', 'c', 'e', 0, 0, 0}, java.util.Arrays.copyOf(bytes, 12));
		TlvContainer decoded = TlvBuilder.decodeAll(bytes);
		assertEquals("alice", decoded.getStringValue(1L));
		assertEquals("7", decoded.getStringValue(4L));
		assertEquals("10.8.0.2", decoded.getStringValue(7L));
	}

	@Test
	public void negativeStatusNeedsFourBytesAndEmptyValuesAreAbsent() {
		byte[] bytes = {0, 4, 0, 4, (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfd, 0, (byte) 163, 0, 0};
		TlvContainer decoded = TlvBuilder.decodeAll(bytes);
		// Tag 4 carries 0xfffffffd; the cast to int yields -3 whether the text holds the signed or
		// the unsigned reading, and tag 163 with length 0 reads as absent.
		assertEquals(-3, (int) Long.parseLong(decoded.getStringValue(4L)));
		assertNull(decoded.getStringValue(163L));
	}

	@Test
	public void anUnregisteredTagDiscardsTheWholePayload() {
		byte[] bytes = {0, 4, 0, 4, 0, 0, 0, 0, 0, 53, 0, 4, 1, 2, 3, 4};
		// Tag 53 is unregistered, so the valid status item before it is lost as well and the
		// result is null.
		assertNull(TlvBuilder.decodeAll(bytes));
	}

	@Test
	public void decoderChecksTheLengthAndTheCommand() throws Exception {
		byte[] payload = {0, 4, 0, 4, 0, 0, 0, 0};
		BYODMessage message = MessageDecoder.decode(frame(1, payload, 16));
		assertEquals(AuthReplyMessage.class, message.getClass());
		assertEquals(1, message.getType());
		assertArrayEquals(payload, ((AuthReplyMessage) message).getData());

		assertThrows(SecureVpnException.class, () -> MessageDecoder.decode(frame(1, payload, 20)));
		// Declaring 20 for a 16-byte frame, or naming command 99, makes decode throw.
		assertThrows(SecureVpnException.class, () -> MessageDecoder.decode(frame(99, payload, 16)));
	}

	@Test
	public void keepaliveLogoutDisconnectAndChangePasswordFramesDecode() throws Exception {
		for (int type : new int[] {7, 8, 9, 13}) {
			// These commands carry no payload, so the frame is the 8-byte header alone and
			// declares 8.
			assertEquals(type, MessageDecoder.decode(frame(type, new byte[0], 8)).getType());
		}
	}

	@Test
	public void pagesCountEveryRecordThatOpensANewPage() {
		byte[] record = new byte[60];
		// Byte 3 is the low length byte: 4 header bytes plus 56 value bytes make each record 60
		// long.
		record[3] = 56;
		byte[] records = TlvByteUtil.concat(TlvByteUtil.concat(record, record), record);

		// 60 + 60 and 60 + 60 exceed 100: each record has a page of its own
		assertEquals(3, TlvBuilder.countChunks(records, 100));
		// Page 3 holds only the third record, so its slice is 60 bytes.
		assertEquals(60, TlvBuilder.sliceTlvsOnPage(records, 3, 100).length);
	}

	@Test
	public void utf8ConversionsReturnExactlyTheTextAndItsBytes() {
		assertEquals("中文", new String(TlvByteUtil.decodeUtf8("中文".getBytes(StandardCharsets.UTF_8))));
		assertArrayEquals("alice-pass".getBytes(StandardCharsets.UTF_8), TlvByteUtil.encodeUtf8("alice-pass".toCharArray()));
	}

	@Test
	public void containersSortByTheirNumericId() {
		List<TlvContainer> containers = new ArrayList<>();
		for (String id : new String[] {"3", "1", "2"}) {
			TlvContainer container = new TlvContainer();
			container.addEntry(item(14L, id));
			containers.add(container);
		}
		// Index 1 holds id 1 and index 2 holds id 2, so compareTo orders by tag 14's number.
		assertTrue(containers.get(1).compareTo(containers.get(2)) < 0);
		Collections.sort(containers);
		List<String> ids = new ArrayList<>();
		for (TlvContainer container : containers) {
			ids.add(container.getStringValue(14L));
		}
		assertEquals(Arrays.asList("1", "2", "3"), ids);
	}
}
