package com.tibco.ax.fw.runtime.transport.recovery.event;

import java.util.Calendar;

/**
 * A consumer event is an entry in the recovery log. It holds a time-stamp
 * (Calendar type), a restoration point (cursor) and an advisory.
 *
 */
public class ConsumerEvent extends Event {
	/**
	 * The constructor.
	 *
	 * @param time
	 *            time stamp
	 * @param cursor
	 *            cursor
	 * @param advisory
	 *            advisory
	 */
	public ConsumerEvent(Calendar time, long cursor, String advisory) {
		// Adds no state of its own; only the type separates consumer entries from producer and
		// mark entries.
		super(time, cursor, advisory);
	}
}
