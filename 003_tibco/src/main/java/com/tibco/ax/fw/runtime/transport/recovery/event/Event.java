package com.tibco.ax.fw.runtime.transport.recovery.event;

import java.io.Serializable;
import java.util.Calendar;

/**
 * An entry in the recovery log. It holds a time-stamp (Calendar type), a
 * restoration point (cursor) and an advisory.
 *
 */
public abstract class Event implements Serializable {
	/**
	 * The Calendar is kept by reference, not copied, so later changes by the caller show in
	 * getTime.
	 */
	private Calendar time;
	private long restorePoint;
	private String advisory;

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
	protected Event(Calendar time, long cursor, String advisory) {
		this.time = time;
		// The cursor argument is stored as the restore point, so getRestorePoint returns it
		// unchanged.
		this.restorePoint = cursor;
		this.advisory = advisory;
	}

	/**
	 * The method getTime returns time stamp.
	 * @return a time stamp
	 */
	public Calendar getTime() {
		return time;
	}

	/**
	 * The method getRestorePoint returns a restoration point.
	 * @return a cursor
	 */
	public long getRestorePoint() {
		return restorePoint;
	}

	/**
	 * The method getAdvisory returns an advisory.
	 * @return an advisory
	 */
	public String getAdvisory() {
		return advisory;
	}
}
