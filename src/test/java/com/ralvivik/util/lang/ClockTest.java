/*
 * Checks Clock's labelled events, its rate report and its cap on events.
 */
package com.ralvivik.util.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ClockTest {

	@Test
	public void reportsLabelledEvents() {
		Clock c = new Clock("job").start();
		Utils.sleep(5);
		c.event("load");
		c.stop();
		// start, load and stop each count as an event, but the report lists only the two after
		// start.
		assertEquals(3, c.getNumEvents());
		assertTrue(c.getTotalDurationMillis() >= 5);
		String[] lines = c.reportEvents().split("\n");
		assertEquals(2, lines.length);
		assertTrue(lines[0].matches("load \\d+ms") && lines[1].matches("stop \\d+ms"));
		assertTrue(c.setEventSeparatorString("; ").reportEvents().matches("load \\d+ms; stop \\d+ms"));
		assertTrue(c.reportNow(3).matches("job rate: .* per second \\(.*ms per job\\) num=3 totalTime=\\d+"));
	}

	@Test
	public void reportComputesRates() {
		// 500 ops in 2000 ms is 500 / 2 s = 250 per second and 2000 / 500 = 4.0 ms each; zero
		// total time reports 0.0 for both instead of dividing.
		assertEquals("op rate: 250.0 per second (4.0ms per op) num=500 totalTime=2000", Clock.report("op", 2000, 500));
		assertEquals("op rate: 0.0 per second (0.0ms per op) num=3 totalTime=0", Clock.report("op", 0, 3));
		Clock empty = new Clock("none");
		assertEquals("", empty.reportEvents());
		assertEquals(0, empty.getTotalDurationMillis());
	}

	@Test
	public void refusesTheThirtyThirdEvent() {
		// 32 events fit; the 33rd throws.
		Clock c = new Clock("cap");
		for (int i = 0; i < 32; i++)
			c.event("e" + i);
		try {
			c.event("one too many");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Too many clock events", e.getMessage());
		}
	}
}
