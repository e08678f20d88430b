/*
 * Receives each batch of entries drained by AuditMessageQueue.dispatch.
 */
package com.tibco.ax.fw.db.am;

import java.util.List;

public interface AuditMessageConsumer {

	public void consume(List<AuditMessageEntry> messages) throws InterruptedException;
	
}
