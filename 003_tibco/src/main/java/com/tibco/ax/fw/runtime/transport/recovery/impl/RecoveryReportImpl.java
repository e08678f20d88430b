package com.tibco.ax.fw.runtime.transport.recovery.impl;

import com.tibco.ax.fw.runtime.transport.recovery.IRecoveryReport;
import com.tibco.ax.fw.runtime.transport.recovery.RecoveryIdentifier;
import com.tibco.ax.fw.runtime.transport.recovery.event.Event;

import java.util.List;

/**
 * Read-only view of one RecoveryInfoImpl. The events list is unmodifiable but backed by the info's
 * list, so later events show up in it.
 */
public class RecoveryReportImpl implements IRecoveryReport {

	private RecoveryInfoImpl info;
	private RecoveryIdentifier rid;

	public RecoveryReportImpl (RecoveryInfoImpl info) {
		this.info = info;
		// The identifier is built once. Later changes to the info's extra info are not reflected
		// in it.
		rid = new RecoveryIdentifier ();
		rid.setId(info.getOrigId());
		rid.setExtraInfo(info.getExtraInfo());
	}
	
	public RecoveryIdentifier getIdentifier() {
		return rid;
	}

	/**
	 * Returns the transaction ID associated with the recovery, if any.
	 * 
	 * @return The transaction ID of this recovery object.
	 */
	public String getTransactionID () {
		return this.info.getTransactionId ();
	}
	
	/**
	 * @return Retrieves the events for this recovery info
	 */
	public List<Event> getEvents () {
		return info.getEvents ();
	}
	
	/**
	 * Returns the string representation of this object
	 * @return The string representation of this object
	 */
	public String toString () {
		return info.toString ();
	}
	
}
