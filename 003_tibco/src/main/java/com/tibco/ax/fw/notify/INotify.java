/*
 * Contract for sending one notification about an ISFMessage.
 */
package com.tibco.ax.fw.notify;

import com.tibco.ax.fw.db.ISFMessage;

public interface INotify {
	public boolean sendNotify(ISFMessage sfMessage) throws NotifyException;
}
