package com.tibco.ax.fw.runtime.transport.recovery;

import com.tibco.ax.fw.runtime.transport.recovery.event.Event;

import java.util.List;

/**
 * Read-only view of the recovery state of one message.
 */
public interface IRecoveryReport {

	public RecoveryIdentifier getIdentifier();

	public String getTransactionID();

	public List<Event> getEvents();
}
