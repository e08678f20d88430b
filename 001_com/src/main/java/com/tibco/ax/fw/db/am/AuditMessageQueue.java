/*
 * Bounded hand-off from producers to a consumer. put first calls input, which reserves one message
 * slot and the entry's bytes under sizeLock, and blocks in FIFO order while a limit is full or
 * others already wait. It then stores the entry through the subclass's offer and wakes a
 * dispatcher. dispatch waits for an entry and drains a batch capped by the batched limits. It
 * passes the batch to the consumer, then releases each entry and calls output, which frees the
 * reservation and grants room to waiters in order. A limit of zero means unlimited.
 */
package com.tibco.ax.fw.db.am;

import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class AuditMessageQueue {
	
	/**
	 * Zero disables a limit; the setters reject negatives, so any positive value is an active cap.
	 */
	public static final long INFINITY_MAX_MESSAGE_SIZE = 0l;
	public static final long INFINITY_MAX_CONTENT_SIZE = 0l;
	
	public static final long INFINITY_MAX_BATCHED_MESSAGE_SIZE = 0l;
	public static final long INFINITY_MAX_BATCHED_CONTENT_SIZE = 0l;

	private long maxMessageSize = INFINITY_MAX_MESSAGE_SIZE;
	private long maxContentSize = INFINITY_MAX_CONTENT_SIZE;
	
	private long maxBatchedMessageSize = INFINITY_MAX_BATCHED_MESSAGE_SIZE;
	private long maxBatchedContentSize = INFINITY_MAX_BATCHED_CONTENT_SIZE;
	
	private AuditMessageConsumer consumer;
	
	/**
	 * Reserved totals, changed only while sizeLock is held; volatile so the getters can read them
	 * without locking.
	 */
	private volatile long messageSize = 0;
	private volatile long contentSize = 0;
	
	/**
	 * A blocked producer's condition paired with the bytes it needs; output sets granted under
	 * sizeLock after reserving that room for it.
	 */
	private class WaitingCondition implements Condition {
		
		private Condition condition;
		
		private long size;
		
		private boolean granted = false;
		
		public WaitingCondition(Condition condition, long size) {
			this.condition = condition;
			this.size = size;
		}

		@Override
		public void await() throws InterruptedException {
			this.condition.await();
		}

		@Override
		public void awaitUninterruptibly() {
			this.condition.awaitUninterruptibly();
		}

		@Override
		public long awaitNanos(long nanosTimeout) throws InterruptedException {
			return this.condition.awaitNanos(nanosTimeout);
		}

		@Override
		public boolean await(long time, TimeUnit unit)
				throws InterruptedException {
			return this.condition.await(time, unit);
		}

		@Override
		public boolean awaitUntil(Date deadline) throws InterruptedException {
			return this.condition.awaitUntil(deadline);
		}

		@Override
		public void signal() {
			this.condition.signal();
		}

		@Override
		public void signalAll() {
			this.condition.signalAll();
		}
		
		public long size() {
			return this.size;
		}
		
	}

	private ReentrantLock sizeLock = new ReentrantLock();
	
	private Deque<WaitingCondition> waiting = new LinkedList<WaitingCondition>();

	private void input(long size) throws InterruptedException {
		// An entry bigger than the whole content cap could never fit, so it fails at once instead
		// of waiting forever; with a cap of 100, a 150-byte entry throws.
		if (this.maxContentSize != INFINITY_MAX_CONTENT_SIZE && size > this.maxContentSize) {
			throw new IllegalArgumentException("The message size is too big. The actual message size is " + size + ". But max content size is " + this.maxContentSize);
		}
		
		try {
			this.sizeLock.lock();
			// A non-empty waiting list makes a newcomer queue too, so a small entry cannot
			// overtake a larger one already waiting for room.
			if (!this.waiting.isEmpty() || 
					(this.maxMessageSize != INFINITY_MAX_MESSAGE_SIZE && this.messageSize + 1 > this.maxMessageSize) ||
					(this.maxContentSize != INFINITY_MAX_CONTENT_SIZE && this.contentSize + size > this.maxContentSize)) {
				WaitingCondition condition = new WaitingCondition(this.sizeLock.newCondition(), size);
				this.waiting.addLast(condition);
				// Output reserves room for a waiter before signalling it, so the loop only
				// guards against spurious wakeups.
				try {
					while (!condition.granted) {
						condition.await();
					}
				} catch (InterruptedException e) {
					// If the grant arrived together with the interrupt, room is already reserved,
					// so output hands it back (sizeLock is reentrant); otherwise the waiter is
					// just dropped from the list.
					if (condition.granted) {
						output(size);
					} else {
						this.waiting.remove(condition);
					}
					throw e;
				}
			} else {
				this.messageSize += 1;
				this.contentSize += size;
			}
		} finally {
			this.sizeLock.unlock();
		}
	}
	
	/**
	 * Frees one slot and the given bytes, then grants waiters from the head while they fit.
	 * Example: caps 3 messages and 100 bytes, totals after freeing 2 and 70, so free is 1 and 30.
	 * A head waiter wanting 20 leaves 0 and 10 and is granted; the next waiter would make free
	 * messages -1, so it stays queued. The first waiter that does not fit stops the loop, even if
	 * smaller ones follow.
	 */
	private void output(long size) throws InterruptedException {
		try {
			this.sizeLock.lock();
			this.messageSize -= 1;
			this.contentSize -= size;
			if (!this.waiting.isEmpty()) {
				long freeMessageSize = this.maxMessageSize - this.messageSize;
				long freeContentSize = this.maxContentSize - this.contentSize;
				do {
					WaitingCondition condition = this.waiting.peekFirst();
					freeMessageSize -= 1;
					freeContentSize -= condition.size();
					if ((this.maxMessageSize != INFINITY_MAX_MESSAGE_SIZE && freeMessageSize < 0) ||
							(this.maxContentSize != INFINITY_MAX_CONTENT_SIZE && freeContentSize < 0)) {
						break;
					}
					WaitingCondition signalled = this.waiting.pollFirst();
					this.messageSize += 1;
					this.contentSize += signalled.size();
					signalled.granted = true;
					signalled.signal();
				} while (!this.waiting.isEmpty());
			}
		} finally {
			this.sizeLock.unlock();
		}
	}
	
	/**
	 * put calls offer without holding batchLock, while dispatch calls poll and peek under it; poll
	 * returning null is taken to mean empty.
	 */
	protected abstract void offer(AuditMessageEntry entry) throws InterruptedException;
	
	protected abstract AuditMessageEntry poll() throws InterruptedException;
	
	protected abstract AuditMessageEntry peek();
	
	public AuditMessageQueue (AuditMessageConsumer consumer) {
		if (consumer == null) {
			throw new RuntimeException();
		}
		this.consumer = consumer;
	}
	
	public long getMaxMessageSize() {
		return this.maxMessageSize;
	}
	
	/**
	 * The new limit does not wake current waiters; it is applied at the next input or output.
	 */
	public void setMaxMessageSize(long maxMessageSize) {
		if (maxMessageSize < 0) {
			throw new IllegalArgumentException();
		}
		this.maxMessageSize = maxMessageSize;
	}
	
	public long getMaxContentSize() {
		return this.maxContentSize;
	}

	public void setMaxContentSize(long maxContentSize) {
		if (maxContentSize < 0) {
			throw new IllegalArgumentException();
		}
		this.maxContentSize = maxContentSize;
	}
	
	public long getMaxBatchedMessageSize() {
		return this.maxBatchedMessageSize;
	}
	
	public void setMaxBatchedMessageSize(long maxBatchedMessageSize) {
		if (maxBatchedMessageSize < 0) {
			throw new IllegalArgumentException();
		}
		this.maxBatchedMessageSize = maxBatchedMessageSize;
	}
	
	public long getMaxBatchedContentSize() {
		return this.maxBatchedContentSize;
	}

	public void setMaxBatchedContentSize(long maxBatchedContentSize) {
		if (maxBatchedContentSize < 0) {
			throw new IllegalArgumentException();
		}
		this.maxBatchedContentSize = maxBatchedContentSize;
	}
	
	public long getMessageSize() {
		return this.messageSize;
	}
	
	public long getContentSize() {
		return this.contentSize;
	}
	
	/**
	 * Checking poll and awaiting both happen under batchLock in dispatch, so signalling under the
	 * same lock after offer cannot be missed.
	 */
	public void put(AuditMessageEntry entry) throws InterruptedException {
		this.input(entry.size());
		this.offer(entry);
		try {
			this.batchLock.lock();
			this.batchCondition.signal();
		} finally {
			this.batchLock.unlock();
		}
	}
	
	private ReentrantLock batchLock = new ReentrantLock();

	private Condition batchCondition = batchLock.newCondition();
	
	/**
	 * The first entry is always taken, even if it alone exceeds the batch caps. Example: a batch
	 * content cap of 100 with entries of 60, 30 and 20 takes 60 (free 40) and 30 (free 10); 20
	 * would leave -10, so it waits for the next batch.
	 */
	public void dispatch() throws InterruptedException {
		List<AuditMessageEntry> entries = new ArrayList<AuditMessageEntry>();
		//Any one which is bigger than this size, will be still added to entries.
		long freeMessageSize = this.maxBatchedMessageSize;
		long freeContentSize = this.maxBatchedContentSize;
		try {
			this.batchLock.lock();
			AuditMessageEntry entry = null;
			while ((entry = this.poll()) == null) {
				this.batchCondition.await();
			}
			freeMessageSize -= 1;
			freeContentSize -= entry.size();
			entries.add(entry);
			if (!((this.maxBatchedMessageSize != INFINITY_MAX_BATCHED_MESSAGE_SIZE && freeMessageSize < 0) ||
					(this.maxBatchedContentSize != INFINITY_MAX_BATCHED_CONTENT_SIZE && freeContentSize < 0))) {
				while ((entry = this.peek()) != null) {
					freeMessageSize -= 1;
					freeContentSize -= entry.size();
					if ((this.maxBatchedMessageSize != INFINITY_MAX_BATCHED_MESSAGE_SIZE && freeMessageSize < 0) ||
							(this.maxBatchedContentSize != INFINITY_MAX_BATCHED_CONTENT_SIZE && freeContentSize < 0)) {
						break;
					}
					// Only dispatch removes entries, and it holds batchLock, so this poll gets the
					// entry just peeked.
					entries.add(this.poll());
				}
			}
		} catch (InterruptedException e) {
			throw e;
		} finally {
			this.batchLock.unlock();
		}
		
		// The consumer runs outside batchLock so other dispatchers can form batches meanwhile, and
		// the finally block frees reservations even if consume throws.
		try {
			this.consumer.consume(entries);
		} finally {
			for (AuditMessageEntry e : entries) {
				// Size is read before release because it comes from the message that release
				// closes.
				long size = e.size();
				e.release();
				output(size);
			}
		}
	}
	
}
