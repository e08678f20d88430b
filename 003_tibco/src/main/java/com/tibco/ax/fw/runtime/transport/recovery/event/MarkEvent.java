package com.tibco.ax.fw.runtime.transport.recovery.event;

import com.tibco.ax.fw.runtime.transport.recovery.IntegrityInfo;

import java.util.Calendar;

/**
 * A mark event is an entry in the recovery log. It holds a time-stamp
 * (Calendar type), a restoration point (cursor), an advisory, a relative flag
 * and integrity information.
 *
 */

public class MarkEvent extends Event {
	/**
	 * This field is serialized with the event, so the IntegrityInfo given must be serializable, or
	 * writing the event fails with NotSerializableException.
	 */
	private IntegrityInfo integrityInfo;
	private boolean relative;

	/**
	 * The constructor.
	 *
	 * @param time
	 *            a time-stamp
	 * @param cursor
	 *            the cursor
	 * @param relative
	 *            toggle
	 * @param advisory
	 *            an advisory
	 * @param integrityInfo
	 *            integrity implementation
	 */
	public MarkEvent(Calendar time, long cursor, boolean relative,
			String advisory, IntegrityInfo integrityInfo) {
		// Argument order differs from the other events: relative comes before advisory here, so
		// call sites must match.
		super(time, cursor, advisory);
		this.integrityInfo = integrityInfo;
		this.relative = relative;
	}

	/**
	 * The method getIntegrityInfo returns the integrity information.
	 *
	 * @return the integrity information
	 */
	public IntegrityInfo getIntegrityInfo() {
		return integrityInfo;
	}

	/**
	 * The method isRelative returns a relative flag.
	 *
	 * @return true/false
	 */
	public boolean isRelative() {
		return relative;
	}
}
