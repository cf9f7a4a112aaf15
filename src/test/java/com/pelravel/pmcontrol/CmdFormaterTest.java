/*
 * Checks how CmdFormater builds and reads frames. format wraps a five-byte command into ten bytes,
 * and the test opens the middle eight with Tea to inspect the inner block. pushReceivedData
 * reassembles frames that arrive over several calls and gives each valid one, as its five command
 * bytes plus the sender's address, to the registered CmdFormaterListener.
 */
package com.pelravel.pmcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rentebex.mainservice.CmdFormater;
import com.rentebex.mainservice.CmdFormaterListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The frame rules every job rests on: 0xdd, a TEA block {0xaa, command, counter, checksum}, checksum.
 */
@RunWith(RobolectricTestRunner.class)
public class CmdFormaterTest {
	private static final String ADDRESS = "00:11:22:33:44:04";

	@Test
	public void frameHoldsTeaBlockWithCounterAndChecksumsAndOnlyFiveBytesAreFramed() {
		byte[] command = { 0x12, 1, 0, 1, (byte) 0x80 };
		// The command is formatted twice so that the counter step between two frames in a row can
		// be checked.
		byte[] first = CmdFormater.format(command);
		byte[] second = CmdFormater.format(command);
		assertEquals(10, first.length);
		assertEquals((byte) 0xdd, first[0]);
		// The outer checksum is the wrapping byte sum of bytes 0 to 8, with the 0xdd start byte
		// included.
		assertEquals(sum(first, 9), first[9]);
		// Bytes 1 to 8 are the encrypted block; index 6 of the decrypted block is the counter and
		// index 7 is a sum over indices 0 to 6.
		byte[] plain = new Tea().decrypt(Arrays.copyOfRange(first, 1, 9), new long[4], 16);
		assertEquals((byte) 0xaa, plain[0]);
		assertArrayEquals(command, Arrays.copyOfRange(plain, 1, 6));
		assertEquals(sum(plain, 7), plain[7]);
		byte[] next = new Tea().decrypt(Arrays.copyOfRange(second, 1, 9), new long[4], 16);
		// The byte cast wraps 0xff to 0x00, so this check also holds when the counter rolls over.
		assertEquals((byte) (plain[6] + 1), next[6]);

		// Only an exact length of five makes a frame; shorter, longer or null input gives null.
		assertNull(CmdFormater.format(new byte[4]));
		assertNull(CmdFormater.format(new byte[6]));
		assertNull(CmdFormater.format(null));
	}

	@Test
	public void replySplitOverNotificationsReachesListenerOnceAndBrokenFramesAreDropped() {
		final List<byte[]> replies = new ArrayList<byte[]>();
		CmdFormater formater = new CmdFormater();
		formater.registerListener(new CmdFormaterListener() {
			@Override
			public void OnCommandReady(byte[] data, String addr) {
				assertEquals(ADDRESS, addr);
				replies.add(data);
			}
		});
		byte[] reply = { 0x02, 8, 2, 0, 8 };
		byte[] frame = CmdFormater.format(reply);
		// Six of the ten bytes: the receiver buffers them across calls, and the listener stays
		// silent until the last four arrive.
		formater.pushReceivedData(Arrays.copyOfRange(frame, 0, 6), ADDRESS);
		assertTrue(replies.isEmpty());
		formater.pushReceivedData(Arrays.copyOfRange(frame, 6, 10), ADDRESS);
		assertEquals(1, replies.size());
		assertArrayEquals(reply, replies.get(0));

		// stray bytes before a frame: it is read once all its 10 bytes are in
		formater.pushReceivedData(new byte[] { 1, 2 }, ADDRESS);
		// Two stray bytes plus eight frame bytes make ten buffered bytes, and these are still not
		// accepted as a frame.
		formater.pushReceivedData(Arrays.copyOfRange(frame, 0, 8), ADDRESS);
		assertEquals(1, replies.size());
		formater.pushReceivedData(Arrays.copyOfRange(frame, 8, 10), ADDRESS);
		assertEquals(2, replies.size());
		// a frame whose checksum fails is skipped, and the next one still comes through
		byte[] broken = frame.clone();
		// This breaks only the outer checksum; the bad frame must be dropped without blocking the
		// good one pushed next.
		broken[9]++;
		formater.pushReceivedData(broken, ADDRESS);
		assertEquals(2, replies.size());
		formater.pushReceivedData(frame, ADDRESS);
		assertEquals(3, replies.size());
	}

	/**
	 * The additions run in byte arithmetic and wrap modulo 256, so 0x80 plus 0x80 gives 0.
	 */
	private static byte sum(byte[] data, int length) {
		byte sum = 0;
		for (int n = 0; n < length; n++) {
			sum += data[n];
		}
		return sum;
	}
}
