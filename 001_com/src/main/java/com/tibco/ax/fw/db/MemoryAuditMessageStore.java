package com.tibco.ax.fw.db;

import com.tibco.ax.fw.db.am.AuditMessage;
import com.tibco.ax.fw.db.am.AuditMessageConsumer;
import com.tibco.ax.fw.db.am.AuditMessageEntry;
import com.tibco.ax.fw.db.am.AuditMessageQueue;
import com.tibco.ax.fw.db.am.AuditMessageStore;

/**
 * 
 * A simple in-memory implementation which may be suitable as long as the system has enough memory.
 *
 */
public class MemoryAuditMessageStore extends AuditMessageStore {
	/**
	 * Create an instant
	 * 
	 * @param consumer
	 *            A {@link AuditMessageConsumer} instant which holds who is going to consume the audit messages. 
	 */
	public MemoryAuditMessageStore(AuditMessageConsumer consumer) {
		super(consumer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AuditMessageQueue createQueue(AuditMessageConsumer consumer) {
		return new MemoryAuditMessageQueue(consumer);
	}

	/**
	 * 
	 * <ol start = "1">
	 * 	<li>{@link AuditMessageEntry} dbaccessname</li>
	 * 	<li>{@link AuditMessageEntry} index</li>
	 * 	<li>{@link AuditMessageEntry} compress</li>
	 * </ol> 
	 * 
	 * @return an instant of {@link MemoryAuditMessageEntry}
	 */
	@Override
	protected AuditMessageEntry createEntry(AuditMessage message, Object... arguments) {
		// Only indexes 1 to 3 are read; index 0 is ignored here. A wrong type throws
		// ClassCastException. A null index or compress throws NullPointerException when unboxed.
		String dbAccessName = (String) arguments[1];
		Long index = (Long) arguments[2];
		Boolean compress = (Boolean) arguments[3];
		return new MemoryAuditMessageEntry(message, dbAccessName, index, compress);
	}

	/**
	 * 
	 * <ol start = "0">
	 * 	<li>{@link AuditMessage} data</li>
	 * </ol> 
	 * 
	 * @return an instant of {@link MemoryAuditMessage}
	 */
	@Override
	protected AuditMessage createMessage(Object... arguments) {
		// Only index 0 is used. An empty argument array throws ArrayIndexOutOfBoundsException.
		Object data = arguments[0];
		return new MemoryAuditMessage(data);
	}

}
