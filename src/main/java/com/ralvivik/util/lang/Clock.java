/*
 * Records up to 32 labelled nanosecond timestamps and reports them as millisecond intervals or
 * event rates. Events must be added in time order through event, start or stop, and reports read
 * the recorded timestamps.
 */
package com.ralvivik.util.lang;

public final class Clock {
	private static final int MAX = 32;
	private final long[] times = new long[MAX];
	private final String[] labels = new String[MAX];
	private int pos = 0;
	private String desc = "task";
	private String eventSeparatorString ="\n";

	/**
	 * Truncates toward zero: 1,999,999 ns gives 1 ms.
	 */
	public static long nanosToMillis(long nanos) {
		return (long) (nanos / 1e6);
	}

	public Clock(String desc) {
		this.desc = desc;
	}

	public long event(String label) {
		// The arrays have a fixed capacity, so the 33rd event fails.
		if (pos == MAX)
			throw new RuntimeException("Too many clock events");
		long now = System.nanoTime();
		times[pos] = now;
		labels[pos] = label;
		pos++;

		return now;
	}

	public long getTotalDurationMillis() {
		// Measures from the first event to the last; zero when nothing is recorded.
		return empty() ? 0 : nanosToMillis(times[pos - 1] - times[0]);
	}

	public int getNumEvents() {
		return pos;
	}

	private boolean empty() {
		return pos < 1;
	}

	/**
	 * Each line shows the later event's label and its gap from the event before it. For example,
	 * start, then load 5 ms later, gives "load 5ms".
	 */
	public String reportEvents() {
		StringBuilder sb = new StringBuilder();
		for (int i = 1; i < pos; i++) {
			sb.append(labels[i]);
			sb.append(" ");
			sb.append(nanosToMillis((times[i] - times[i - 1])));
			sb.append("ms");
			if(i!=pos-1)sb.append(eventSeparatorString);
		}

		return sb.toString();
	}

	/**
	 * Measures from the first event to the current time, not to the last event.
	 */
	public String reportNow(int numEvents) {
		long nanosNow = System.nanoTime();
		return reportSummary(desc, nanosNow, numEvents);
	}

	private String reportSummary(String eventDesc, long nanosNow, int numEvents) {
		long durationMillis = empty() ? 0 : nanosToMillis(nanosNow - times[0]);
		return report(eventDesc, durationMillis, numEvents);
	}

	public static String report(String eventDesc, long durationMillis,
			int numEvents) {

		// For 2000 ms over 4 events this gives 500 ms each and 2 per second. When numEvents is
		// zero, the float division gives Infinity or NaN, and persec falls to 0.
		float msPerEvent = ((float) durationMillis / numEvents);
		float persec = msPerEvent > 0 ? 1000 / msPerEvent : 0;

		return eventDesc + " rate: " + persec + " per second (" + msPerEvent
				+ "ms per " + eventDesc + ") num=" + numEvents + " totalTime="
				+ durationMillis;
	}

	public Clock start() {
		event("start");
		return this;

	}

	public Clock stop() {
		event("stop");
		return this;
	}
	
	public Clock setEventSeparatorString(String eventSeparatorString){
		this.eventSeparatorString = eventSeparatorString;
		return this;
	}
}
