package com.tibco.ax.fw.runtime.transport.recovery.event;

import java.util.Calendar;

/**
 * A producer event is an entry in the recovery log. It holds a time-stamp
 * (Calendar type), a restoration point (cursor) and an advisory.
 *
 */
public class ProducerEvent extends Event {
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
	public ProducerEvent(Calendar time, long cursor, String advisory) {
		// Adds no state of its own; only the type separates producer entries from consumer and
		// mark entries.
		super(time, cursor, advisory);
	}
}
