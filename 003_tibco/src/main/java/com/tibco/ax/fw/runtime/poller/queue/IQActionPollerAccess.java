/*
 * Database access contract for the queue poller, keyed by QUEUE_POLLER_DBACCESS.
 */
package com.tibco.ax.fw.runtime.poller.queue;

import com.tibco.ax.fw.util.B2BException;

import java.util.Vector;

public interface IQActionPollerAccess {

	public static final String QUEUE_POLLER_DBACCESS = "QUEUE_POLLER";

	/**
	 * The first entry is the table name; the array is passed as-is at registration.
	 */
	static final public String[] POLLER_TABLE_PARAMS = {
		"BC_POLLER_INFO", null, null, null, null, null,
		null, null, null };

	public Vector qActionPoll() throws B2BException;
	public void removeQAction(QueuePollerDetail pollerDetail) throws B2BException;
}
