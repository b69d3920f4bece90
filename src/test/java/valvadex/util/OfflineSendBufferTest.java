/*
 * Checks that OfflineSendBuffer, built with 1000 and 100, drops entries by age and by byte
 * capacity, that it counts both kinds of drop, and that a zero capacity refuses every add.
 */
package valvadex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OfflineSendBufferTest {
	@Test
	public void evictsByAgeAndByCapacityAndCountsBoth() {
		OfflineSendBuffer<String> b = new OfflineSendBuffer<String>(1000, 100);
		assertTrue(b.add("a", 60, 0));
		// 60 + 50 bytes is more than 100, so the oldest entry "a" is dropped to make room.
		assertTrue(b.add("b", 50, 10));
		assertEquals(1, b.getDroppedByCapacity());
		assertEquals(1, b.size());
		// A single 101-byte entry can never fit, so it is refused and counted as a capacity drop.
		assertFalse(b.add("huge", 101, 20));
		assertEquals(2, b.getDroppedByCapacity());

		assertEquals("b", b.poll(500));
		assertTrue(b.add("c", 10, 500));
		// "c" was added at 500, so by 1500 it is 1000 old and is dropped by age; the poll returns
		// null.
		assertNull(b.poll(1500));
		assertEquals(1, b.getDroppedByAge());
		// getBuffered counts every accepted add ("a", "b" and "c"), even those dropped later.
		assertEquals(3, b.getBuffered());
		assertEquals(0, b.getBytes());
	}

	@Test
	public void zeroLimitsRefuseEverything() {
		OfflineSendBuffer<String> b = new OfflineSendBuffer<String>(1000, 100);
		b.setLimit(1000, 0);
		// With a capacity of 0, even a 1-byte entry is refused and nothing is counted as buffered.
		assertFalse(b.add("a", 1, 0));
		assertEquals(0, b.getBuffered());
	}
}
