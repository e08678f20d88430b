package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.IJobController;
import com.tibco.ax.fw.util.ThreadPool;
import com.tibco.ax.fw.util.ThreadPoolUser;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * LogProcessor dispatches audit log assignments asynchronously. Assignments are grouped per context ID
 * into log tasks, which are processed by workers from a shared thread pool or started through a timer.
 * Contexts that are not audit contexts, or that use non-repudiation logging, are logged synchronously.
 */
public class LogProcessor implements Serializable, ILogProcessor {

	/**
	 * One pool per JVM, created lazily and shared by every LogProcessor instance.
	 */
	private static ThreadPool sThreadPool = null;
	
	private static Object sThreadPoolInitLock = new Object();
	
	private Map mTasks = Collections.synchronizedMap(new HashMap());		//	keyed by ContextID (AuditTransactionContext.getContextID())
	/**
	 * The timer thread is a daemon, so pending dispatches do not keep the JVM alive.
	 */
	private Timer mTimer = new Timer(true);
	private Object mWorkerLock = new Object();
	private DbAccess mDbAccessBase;
	private int mWorkers = 0;
	/**
	 * This caps the timer-model workers running at once; schedule() blocks while the cap is
	 * reached.
	 */
	private static int MAXWORKERS = 8;
	private int mLogModel = 1;
	private int mProcModel = 1;
	private BCTrace mTrace = TracerFactory.dft();
	
	public static final int WORKER_MODEL_THREADPOOL = 0;
	public static final int WORKER_MODEL_TIMER = 1;
	/**
	 * This picks where released tasks go. Tasks that must wait always go through the timer,
	 * whatever this value is.
	 */
	private static int sWorkerModel = WORKER_MODEL_THREADPOOL;
	
	public static void initThreadPool() {
		synchronized (sThreadPoolInitLock) {
			// The check is made under the lock so concurrent callers create only one pool.
			if (null == sThreadPool) {
				int minThreadPoolSize = 16;
				// The maximum never drops below the minimum of 16. A property of "4" still gives
				// 16, and "32" gives 32. A non-numeric value throws NumberFormatException.
				int maxThreadPoolSize = Math.max(Integer.parseInt(System.getProperty("bc.db.auditlog.async.threads","16")), minThreadPoolSize);	
				sThreadPool = new ThreadPool(minThreadPoolSize,maxThreadPoolSize,"THREADPOOL$ASYNC_LOG");
			}
		}
	}
	
	/**
	 * Constructor - the given DbAccess performs the actual logging of the assignments.
	 */
	public LogProcessor(DbAccess db) {
		mDbAccessBase = db;
	}
	
	/**
	 * Queues the context and entry for asynchronous logging, or logs them synchronously
	 * when asynchronous logging does not apply.
	 */
	public long dispatch(TransactionContext context, TransactionEntry auditEntry) throws B2BException {
		return addLogTask(context, auditEntry);
	}

	public List getTasks() {
		return null;
	}
	public void collect() {
		;
	}
	
	/**
	 * Processes the assignments of one log task.
	 */	
	private class LogWorker implements ThreadPoolUser,Runnable,Serializable {
		private LogTaskWrapper mTask;
		private int count = 0;

		private LogWorker(LogTaskWrapper ltw) { mTask = ltw; }
		
		/**
		 * Timer-model entry point. end() releases the worker slot taken in schedule().
		 */
		public void run() {
			doWork();
			end();
		}
		
		public void execute() {  // ThreadPoolUser
			execute(null);
		}

		/**
		 * Thread-pool entry point. It takes no worker slot, so it never calls end().
		 */
		public void execute(IJobController jc) {  // ThreadPoolUser
			if (mTrace.isOn() && mTrace.isDebug())
				mTrace.debug("Starting async log task: context=<" + mTask.getID() + "> tid=" + Thread.currentThread().getName());
			doWork();
			if (mTrace.isOn() && mTrace.isDebug())
				mTrace.debug("Finished async log task completed " + count + " assignments: context=<" + mTask.getID() + "> tid=" + Thread.currentThread().getName());
		}
		
		private void doWork() {
			TransactionContext tx = null;
			TransactionEntry te = null; 

			try {
				LogAssignment la = null;
				// If the queue is already empty at the first poll, this returns at once and the
				// map entry stays in place.
				do {
					if (null == (la = mTask.getNextAssignment()))
						return;
					tx = la.getTransactionContext(); 			// initialize consumed transaction context
					te = la.getTransactionEntry(); 				// initialize consumed transaction entry

					// Without a DbAccess, assignments are drained without being logged or counted.
					if (null != mDbAccessBase) {
						if (mTrace.isOn() && mTrace.isDebug())
							mTrace.debug(	"+++ On async log assignment[" + count + "]:"
											+ " context=<" + mTask.getID() + ">"
											+ " status="
											+ (tx.getStatus())
											+ ((tx.getState() == 0) ? "(create)" : "")
											+ " state=" + te.getFieldValue(AuditTransactionEntry.STATE)
											+ " tid=" + Thread.currentThread().getName()
										);

						try {
							mDbAccessBase.dispatchedLog(tx, te);

							if (te instanceof AuditTransactionEntry)
								((AuditAccessImpl)mDbAccessBase).logAlert((AuditTransactionEntry) te);
						} 
						catch (DuplicateException de) {		//	retry with a changed state
							// A duplicate gets exactly one retry with a changed state. A second
							// failure escapes to the outer catch, which stops this task and
							// removes it.
							tx.changeState();
							mDbAccessBase.dispatchedLog(tx, te);
							
							if (te instanceof AuditTransactionEntry)
								((AuditAccessImpl)mDbAccessBase).logAlert((AuditTransactionEntry) te);
						} 
						catch (Exception e) { 
							handleException(e,tx,te); 
						}
						finally {
							// This runs on success and on failure, so the copy's temporary file,
							// resend data and message are always released.
							tx.removeSummaryField("STARTDATE");
							te.setTransactionEntryField(AuditTransactionEntry.RESEND_FLAG, "N");
							if (te instanceof AuditTransactionEntry)
								((AuditTransactionEntry)te).removeResendData();
							te.removeTmpBinMessageFile();
							te.removeMessage();
						}
						
						count++;
					}
				} while (!removeIfDone());
			}
			catch (Exception e) {
				handleException(e,tx,te);
				removeLogTask(mTask.getID());
			}
		}

		/**
		 * Removes the task when its queue is empty. The check and removal run under the mTasks
		 * lock, so a concurrent addLogTask() either appends before the check or creates a fresh task.
		 */
		private boolean removeIfDone() {
			synchronized (mTasks) {
				if (mTask.hasNextAssignment())
					return false;
				// Removing the key makes the next dispatch for this context create a fresh task.
				removeLogTask(mTask.getID()); 					// done processing log task
				return true;
			}
		}
		
		/**
		 * te is null when the failure came before the first assignment was read.
		 */
		private void handleException(Exception cause, TransactionContext tx, TransactionEntry te) {
			if (null != te)
				te.removeTmpBinMessageFile();
			mTrace.error(new Exception(reportError(tx,te),cause));
		}
		
		private String reportError(TransactionContext tx, TransactionEntry te) {
			StringBuffer msg = new StringBuffer();
			msg.append("Exception caught during async log assignment[" + count + "] execution: ");
			msg.append("context=<" + mTask.getID() + ">");
			if (null != tx) {
				msg.append(" status=" + (tx.getStatus()) + ((tx.getState() == 0) ? "(create)" : ""));
			}
			if (null != te) {
				msg.append(" state=" + te.getFieldValue(AuditTransactionEntry.STATE));
			}
			msg.append(" tid=" + Thread.currentThread().getName());
			return msg.toString();
		}
		
		/**
		 * Waits for a free worker slot and for the task to be released, then starts a worker thread.
		 */
		public void schedule() {
			try {
				synchronized (mWorkerLock) {
					// Both a free slot and a released task (isNoWait) are needed. end() wakes the
					// waiters.
					while (mWorkers == MAXWORKERS || !mTask.isNoWait())
						mWorkerLock.wait();
					if (mTrace.isOn() && mTrace.isDebug())
						mTrace.debug("Starting async log task: worker=" + mWorkers + " context=<" + mTask.getID() + "> tid=" + Thread.currentThread().getName());
					mWorkers++;
					Thread t = new Thread(this);
					t.start();
				}
			}
			catch (Exception e) { e.printStackTrace(); }
		}
		
		private void end() {
			synchronized (mWorkerLock) {
				if (mTrace.isOn() && mTrace.isDebug())
					mTrace.debug("Finished async log task completed " + count + " assignments: worker=" + mWorkers + " context=<" + mTask.getID() + "> tid=" + Thread.currentThread().getName());
				// Frees the slot taken in schedule() and wakes any schedule() still waiting.
				mWorkers--;
				mWorkerLock.notifyAll();
			}
		}
	} // End of LogWorker class
	
	
	
	/**
	 * Timer task that schedules a worker for the given log task.
	 */
	private class Dispatcher extends TimerTask implements Serializable {
		
		private LogTaskWrapper mLtw;
		
		private Dispatcher(LogTaskWrapper lcw) { mLtw = lcw; }
		
		public boolean cancel() {
			return super.cancel();
		}
		
		public long scheduledExecutionTime() {
			return super.scheduledExecutionTime();
		}
		
		/**
		 * This runs on the single timer thread, so a blocking schedule() delays every other timer
		 * task.
		 */
		public void run() {
			register();
		}
		
		private void register() {
			new LogWorker(mLtw).schedule();
		}
	}
	
	/**
	 * Attempt to remove the LogTask for the given key.
	 * @param key
	 */
	private void removeLogTask(String key) {
		// Locking mTasks makes removal exclusive with the lookup-then-insert in addLogTask().
		synchronized (mTasks) {
			if (mTasks.remove(key) != null && mTrace.isOn() && mTrace.isDebug())
				mTrace.debug("Removed async log task: context=<" + key + ">' #worker= " + mWorkers + " #task=" + mTasks.size() + " tid=" + Thread.currentThread().getName());
		}
	}
	
	/**
	 * Add a LogTask to the LogTask queue, or log synchronously if asynchronous logging does not apply.
	 * @param context
	 * @param auditEntry
	 * @return -1 when queued, otherwise the result of the synchronous dispatch
	 */
	private long addLogTask(TransactionContext context, TransactionEntry auditEntry) throws B2BException {
		boolean isnr = context == null ?
							false
							:context instanceof AuditTransactionContext ?
									((AuditTransactionContext)context).getNRLogging()
									:false;
		boolean isaudit = context == null ?
							false
							:context instanceof AuditTransactionContext ?
									true
									:false;
		
		// Only audit contexts without non-repudiation logging are queued. A null context, any
		// other context type, or NR logging is logged on the caller's thread.
		if (context != null && !isnr && isaudit) {
			synchronized (context) {
				// The copies are queued, not the caller's objects. Taking them and changing state
				// under the context lock keeps concurrent dispatches for one context in order.
				TransactionContext cloneContext = (TransactionContext) context.clone(); 
				TransactionEntry cloneEntry = (TransactionEntry) auditEntry.clone();
				context.changeState(); 							//	must change state on the original context
				synchronized (mTasks) {
					String key = context.getContextID();
					LogTaskWrapper tasklist = (LogTaskWrapper) mTasks.get(key);
					LogAssignment la = new LogAssignment(cloneContext,cloneEntry);
					// The first assignment for a key creates the wrapper, whose constructor queues
					// it. Later ones only append.
					if (null == tasklist)
						mTasks.put(key, new LogTaskWrapper(la,key));
					else
						tasklist.addLogAssignment(la);
				}
			}
			// -1 tells the caller the log is pending and there is no synchronous result.
			return -1;
		}
		else {
			if (null != context && mTrace.isOn() && mTrace.isDebug())
				mTrace.debug("Synchronous (classic) log task dispatch for context ID " + context.getContextID() + "\'.");
			return mDbAccessBase.dispatchedLog(context, auditEntry);
		}
	}

	/**
	 * Queue of log assignments for one context ID.
	 */	
	private class LogTaskWrapper implements Serializable {
		/**
		 * A FIFO per context ID, so one context's assignments are logged in dispatch order.
		 */
		private LinkedList ctxTasks = new LinkedList();
		private Object mLock = new Object();
		private boolean bGo = true;
		private String mKey;

		private LogTaskWrapper(LogAssignment la, String key) { mKey=key; addLogAssignment(la); queue(); }
		
		public void addLogAssignment(LogAssignment la) {
			synchronized (mLock) {
				ctxTasks.addLast(la);
				
				TransactionContext ctx = la.getTransactionContext();
				// Each new assignment overwrites bGo, so the latest context's isNoWaitLog()
				// decides whether the task waits.
				bGo = (null != ctx) ? ctx.isNoWaitLog() : true;
			}
			synchronized (mWorkerLock) {
				mWorkerLock.notifyAll();
			}
			if (!bGo && mTrace.isOn() && mTrace.isDebug())
				mTrace.debug("Suspend requested for asynchronous log task with context ID \'" + la.getID() + "\'.");
		}
		
		private String getID() { return mKey; }

		private boolean hasNextAssignment() {
			boolean hasNext = false;
			synchronized (mLock) {
				hasNext = (ctxTasks.size() > 0);
			}
			return hasNext;
		}

		/**
		 * Returns the head assignment, or null as soon as the queue is empty.
		 */
		private LogAssignment getNextAssignment() {
			LogAssignment next = null;
			int check = 0;
			while (null == next) {
				synchronized (mLock) {
					next = (ctxTasks.size() == 0) ? null : (LogAssignment) ctxTasks.removeFirst();
				}
				if (null == next) {
					if (++check == 1)
						break;
					try {
						Thread.sleep(500);
					} catch (Exception e) { ; }
				}
			}
			return next;
		}
		
		private boolean isNoWait() {
			return bGo;
		}
		
		private void queue() {
			// A task that must wait is handed to the timer. Its worker then blocks in schedule()
			// until bGo is true.
			if (!bGo)
				mTimer.schedule(new Dispatcher(this),new Date());		//	allows adding of assignments then schedules in the future
			else {
				if (sWorkerModel == WORKER_MODEL_THREADPOOL) {			//	threadpool interface
					if (null == sThreadPool)
						initThreadPool();
					sThreadPool.schedule(new LogWorker(this));
				}
				else if (sWorkerModel == WORKER_MODEL_TIMER)	//	timer interface
					mTimer.schedule(new Dispatcher(this),new Date());
				else {;}
			}
			
			
		}
		
	}
	/**
	 * Holds the cloned context and entry taken in addLogTask().
	 */
	private static class LogAssignment implements Serializable {			//	immutable
		private TransactionContext mCtx;
		private TransactionEntry mEntry;
		private LogAssignment(TransactionContext context, TransactionEntry auditEntry) { mCtx=context; mEntry=auditEntry; }
		private String getID() { return (null==mCtx) ? null : mCtx.getContextID(); }
		private TransactionContext getTransactionContext() { return mCtx; }
		private TransactionEntry getTransactionEntry() { return mEntry; }
	}

	/**
	 * @see LogProcessor#getLogModel()
	 * @see LogProcessor#getProcModel()
	 */
	public void setLogModel(int logmodel) {
		mLogModel = logmodel;
	}

	/**
	 * @see com.tibco.ax.fw.db.ILogProcessor#getLogModel()
	 */
	public int getLogModel() {
		return mLogModel;
	}

	/**
	 * @see LogProcessor#getLogModel()
	 * @see LogProcessor#setLogModel(int)
	 */
	public int getProcModel() {
		return mProcModel;
	}

	public void go() {
		;
	}
	
}
