/*
 * Ties message creation to a queue. The constructor builds the queue through createQueue. add
 * creates a message, wraps it in an entry from the same parameters and puts it on the queue, which
 * may block. dispatch and the limit accessors forward to the queue.
 */
package com.tibco.ax.fw.db.am;

public abstract class AuditMessageStore {
	
	AuditMessageQueue queue;
	
	/**
	 * createQueue runs inside this constructor, so a subclass's own fields are still unset when it
	 * is called.
	 */
	public AuditMessageStore(AuditMessageConsumer consumer) {
		this.queue = this.createQueue(consumer);
	}
	
	protected abstract AuditMessageQueue createQueue(AuditMessageConsumer consumer);

	protected abstract AuditMessageEntry createEntry(AuditMessage message, Object ...parameters);
	
	protected abstract AuditMessage createMessage(Object ...parameters);
	
	/**
	 * Blocks in put while the queue's limits are full; an interrupt propagates to the caller.
	 */
	public void add(Object ...parameters) throws InterruptedException {
		AuditMessage message = this.createMessage(parameters);
		this.queue.put(this.createEntry(message, parameters));
	}
	
	public void dispatch() throws InterruptedException {
		this.queue.dispatch();
	}
	
	public long getMaxMessageSize() {
		return this.queue.getMaxMessageSize();
	}
	
	public void setMaxMessageSize(long maxMessageSize) {
		this.queue.setMaxMessageSize(maxMessageSize);
	}
	
	public long getMaxContentSize() {
		return this.queue.getMaxContentSize();
	}

	public void setMaxContentSize(long maxContentSize) {
		this.queue.setMaxContentSize(maxContentSize);
	}
	
	public long getMaxBatchedMessageSize() {
		return this.queue.getMaxBatchedMessageSize();
	}
	
	public void setMaxBatchedMessageSize(long maxBatchedMessageSize) {
		this.queue.setMaxBatchedMessageSize(maxBatchedMessageSize);
	}
	
	public long getMaxBatchedContentSize() {
		return this.queue.getMaxBatchedContentSize();
	}

	public void setMaxBatchedContentSize(long maxBatchedContentSize) {
		this.queue.setMaxBatchedContentSize(maxBatchedContentSize);
	}
	
	public long getMessageSize() {
		return this.queue.getMessageSize();
	}
	
	public long getContentSize() {
		return this.queue.getContentSize();
	}
	
}
