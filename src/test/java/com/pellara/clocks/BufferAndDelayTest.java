/*
 * Checks two small helpers: how a two-slot Buffer reuses freed slots and evicts, and how
 * DelayCounter averages.
 */
package com.pellara.clocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BufferAndDelayTest {

	@Test
	public void bufferReusesFreedSlotsThenEvictsTheLeastRecentlyUsed() throws Exception {
		Buffer<String> buffer = new Buffer<String>(2);
		buffer.add(1, "one");
		Thread.sleep(5);
		buffer.add(2, "two");
		// Removing key 2 frees its slot, so adding key 3 evicts nothing.
		buffer.remove(2);
		buffer.add(3, "three");
		assertEquals("one", buffer.get(1));
		assertEquals("three", buffer.get(3));
		Thread.sleep(5);
		buffer.get(1);
		Thread.sleep(5);
		// Key 1 was read after key 3, so key 3 is the least recently used and is evicted for key
		// 4.
		buffer.add(4, "four");
		assertEquals("one", buffer.get(1));
		assertNull(buffer.get(3));
		assertEquals("four", buffer.get(4));
	}

	@Test
	public void delayAverageCoversWrittenSlotsUntilFullThenTheLastOnes() {
		DelayCounter counter = new DelayCounter(3);
		counter.add(100);
		counter.add(200);
		assertEquals(150, counter.getAverage());
		counter.add(300);
		counter.add(600);
		// The fourth value, 600, overwrites the oldest, 100, which gives (600 + 200 + 300) / 3 =
		// 366.
		assertEquals((600 + 200 + 300) / 3, counter.getAverage());
	}
}
