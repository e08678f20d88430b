/*
 * Wraps an audit message as an in-memory entry, passing the message, access name, index and
 * compress flag unchanged to the base constructor.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.db.am.AuditMessage;

/**
 * 
 * A simple in-memory audit message entry.
 *
 */
public class MemoryAuditMessageEntry extends AbstractAuditMessageEntry {
	private static final long serialVersionUID = 6914816187997116831L;
	public MemoryAuditMessageEntry(AuditMessage message, String dbAccessName, long index, boolean compress) {
		super(message, dbAccessName, index, compress);
	}
}
