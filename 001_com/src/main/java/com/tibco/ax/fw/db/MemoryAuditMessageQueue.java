package com.tibco.ax.fw.db;

import com.tibco.ax.fw.db.am.AuditMessageConsumer;
import com.tibco.ax.fw.db.am.AuditMessageEntry;
import com.tibco.ax.fw.db.am.AuditMessageQueue;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 
 * A simple and in-memory implementation which may be suitable as long as the system has enough memory.
 *
 */
public class MemoryAuditMessageQueue extends AuditMessageQueue {
	/**
	 * Create a new instant
	 * 
	 * @param consumer
	 *            A {@link AuditMessageConsumer} instant which holds who is going to consume the audit messages. 
	 */
	public MemoryAuditMessageQueue(AuditMessageConsumer consumer) {
		super(consumer);
	}

	/**
	 * The deque is unbounded, so offer() never rejects an entry and memory grows with the backlog.
	 */
	private BlockingDeque<AuditMessageEntry> queue = new LinkedBlockingDeque<AuditMessageEntry>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void offer(AuditMessageEntry entry) {
		queue.offer(entry);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AuditMessageEntry poll() throws InterruptedException {
		// poll() returns null at once when the deque is empty, rather than blocking, so nothing
		// here throws InterruptedException.
		return queue.poll();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AuditMessageEntry peek() {
		return queue.peek();
	}

}
