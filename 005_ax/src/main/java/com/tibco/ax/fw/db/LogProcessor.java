/*
 * Routes log entries either straight to the database access object or, for audit contexts without
 * NR logging, onto per-context queues that are written in the background. In mTasks each context
 * ID maps to one LogTaskWrapper. The wrapper holds a first-in first-out list of LogAssignments,
 * and each assignment is a clone of the context and entry taken at dispatch time. A new wrapper
 * queues itself when it is created. Either a LogWorker drains it on the shared static thread pool,
 * or a timer Dispatcher starts a LogWorker on its own thread, limited to MAXWORKERS and held back
 * while the task is suspended. A worker removes its wrapper from mTasks once the queue is found
 * empty, so a later dispatch for that context creates a new wrapper.
 */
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
 * Automates allocation of the non-blocking asynchronous
 *   logging dispatch model
 *
 */
public class LogProcessor implements Serializable, ILogProcessor
{
  /**
   * Shared by every LogProcessor; it is created lazily by initThreadPool under
   * sThreadPoolInitLock.
   */
  private static ThreadPool sThreadPool;

  private static Object sThreadPoolInitLock = new Object();

  /**
   * Maps a context ID to its pending LogTaskWrapper. It is also used as a lock, so that the
   * lookup-then-put in addLogTask and the empty-check-then-remove in removeIfDone each happen as
   * one step.
   */
  private Map mTasks = Collections.synchronizedMap(new HashMap());

  /**
   * Runs Dispatcher tasks on its single background thread. It is a daemon, so it does not keep the
   * JVM alive.
   */
  private Timer mTimer = new Timer(true); // daemon thread

  /**
   * Guards mWorkers and is the monitor that schedule() waits on and that end() and
   * addLogAssignment notify.
   */
  private Object mWorkerLock = new Object();

  private DbAccess mDbAccessBase;

  /**
   * Counts the threads started by schedule() that have not yet finished; thread-pool workers are
   * not counted.
   */
  private int mWorkers = 0;

  private static int MAXWORKERS = 8;

  private int mLogModel = 1;

  private int mProcModel = 1;

  private BCTrace mTrace = TracerFactory.dft();

  static public void initThreadPool()
  {
    // The null check runs under the init lock, so concurrent first callers build a single pool.
    synchronized( sThreadPoolInitLock )
    {
      if (sThreadPool == null)
      {
        int minThread = 16;
        // The maximum comes from bc.db.auditlog.async.threads but never drops below 16. A value of
        // 8 gives a 16..16 pool and 32 gives 16..32; a non-numeric value makes parseInt throw
        // NumberFormatException.
        int maxThread = Math.max
          ( Integer.parseInt(System.getProperty("bc.db.auditlog.async.threads","16"))
          , minThread
          );
        sThreadPool =
          new ThreadPool
              ( minThread
              , maxThread
              , "THREADPOOL$ASYNC_LOG"
              );
      }
    }
  }

  /**
   * .ctor
   * @param db
   */
  public LogProcessor(DbAccess db)
  {
    mDbAccessBase = db;
  }

  /**
   * Dispatches a log entry, asynchronously for audit contexts and synchronously otherwise.
   *
   * @param context a transaction context
   * @param auditEntry an entry to log in this transaction
   * @return result of the synchronous log, or -1 when queued asynchronously
   * @throws B2BException if something goes wrong...
   */
  public long dispatch( TransactionContext context, TransactionEntry auditEntry ) throws B2BException
  {
    // Returns -1 for queued entries, otherwise whatever dispatchedLog returns.
    return addLogTask( context, auditEntry );
  }

  public static final int WORKER_MODEL_THREADPOOL = 0;
  public static final int WORKER_MODEL_TIMER = 1;

  /**
   * queue() reads this for tasks that are not suspended.
   */
  private static int sWorkerModel = WORKER_MODEL_THREADPOOL;

  /**
   * Processes the queued log assignments of a single task, either from the
   *   thread pool or on its own thread.
   *
   */
  private class LogWorker implements ThreadPoolUser, Runnable, Serializable
  {
    private LogTaskWrapper mTask;

    /**
     * Assignments handled by this worker. It is incremented only when mDbAccessBase is set and
     * appears in the debug and error text.
     */
    private int count = 0;

    private LogWorker( LogTaskWrapper ltw )
    {
      mTask = ltw;
    }

    /**
     * overridden run() method
     */
    public void run()
    {
      // Thread path used by schedule(): drain the queue, then end() gives back the worker slot and
      // wakes waiters, so the slot is freed only after the work is done.
      doWork();
      end();
    }
    
    public void execute()
    {
      execute(null);
    }

    public void execute(IJobController jc)
    {
      if ( mTrace.isOn() && mTrace.isDebug() )
      {
        mTrace.debug
            ( "Starting async log task:"
            + " context=<" + mTask.getID() + ">"
              + " tid=" + Thread.currentThread().getName()
            );
      }

      // Pool path: the queue is drained without end(), because no MAXWORKERS slot was taken.
      doWork();

      if ( mTrace.isOn() && mTrace.isDebug() )
      {
        mTrace.debug
            ( "Finished async log task"
            + " completed " + count + " assignments: "
              + "context=<" + mTask.getID() + ">"
              + " tid=" + Thread.currentThread().getName()
            );
      }

    }

    /**
     * Takes assignments one at a time until removeIfDone finds the queue empty. Each is written
     * with dispatchedLog and, for audit entries, also with logAlert. tx and te live outside the
     * try so the outer handler can report the assignment that failed.
     */
    private void doWork()
    {
      TransactionContext tx = null;
      TransactionEntry te = null;
      try
      {
        LogAssignment la = null;
        do
        {
          // An empty queue on the first look ends the method without calling removeIfDone.
          if ( (la = mTask.getNextAssignment()) == null )
          {
            return;
          }
          tx = la.getTransactionContext();
          te = la.getTransactionEntry();
          // With no database access the assignment is still taken off the queue, but nothing is
          // written or cleaned up and count does not change.
          if ( mDbAccessBase != null )
          {
            if ( mTrace.isOn() && mTrace.isDebug() )
            {
              mTrace.debug( new StringBuffer("+++ On async log assignment[")
                           .append(count)
                           .append("]:")
                           .append(" context=<").append( mTask.getID() ).append(">")
                           .append(" status=").append( tx.getStatus() )
                            .append( (tx.getState()==0) ? "(create)" : "" )
                            .append(" state=").append( te.getFieldValue(AuditTransactionEntry.STATE) )
                           .append(" tid=").append( Thread.currentThread().getName() )
                           .toString() );
            }

            try
            {
              mDbAccessBase.dispatchedLog(tx, te);
              if( te instanceof AuditTransactionEntry )
                ((AuditAccessImpl)mDbAccessBase).logAlert((AuditTransactionEntry)te);
            }
            catch (DuplicateException de)
            {
              // retry once with a changed state
              try
              {
                // The context state is changed before the single retry. Any failure of the retry,
                // another duplicate included, is only reported.
                tx.changeState();
                mDbAccessBase.dispatchedLog(tx, te);
                if( te instanceof AuditTransactionEntry )
                  ((AuditAccessImpl)mDbAccessBase).logAlert((AuditTransactionEntry)te);
              }
              catch (Exception re)
              {
                handleException(re, tx, te);
              }
            }
            catch (Exception e)
            {
              handleException(e, tx, te);
            }
            finally
            {
              // ensure that filebased info was deleted
              tx.removeSummaryField("STARTDATE");
              // Runs whether or not the write succeeded, so the clone's resend flag is reset to N
              // and its resend data, temporary binary file and message are dropped in every case.
              te.setTransactionEntryField(AuditTransactionEntry.RESEND_FLAG, "N");

              if(te instanceof AuditTransactionEntry)
                ((AuditTransactionEntry) te).removeResendData();
              te.removeTmpBinMessageFile();
              te.removeMessage();
            }
            // Counted even when the write failed and was only reported.
            count++;
          }
        } while ( ! removeIfDone() );
      }
      catch (Exception e)
      {
        handleException(e, tx, te);
        // An exception thrown outside the per-assignment handlers also drops the task from mTasks,
        // so the next dispatch for this context creates a new wrapper.
        LogProcessor.this.removeLogTask( mTask.getID() );
      }
    }

    /**
     * Removes the task once its queue is seen empty. The check and the removal hold the mTasks
     * lock, so addLogTask either appends before the check or creates a fresh task.
     */
    private boolean removeIfDone()
    {
      synchronized( mTasks )
      {
        if ( mTask.hasNextAssignment() )
          return false;
        LogProcessor.this.removeLogTask( mTask.getID() );
        return true;
      }
    }

    /**
     * Removes the failed entry's temporary file when the entry is known, then logs one error that
     * wraps the cause with the text from reportError.
     */
    private void handleException( Exception cause, TransactionContext tx, TransactionEntry te )
    {
      if ( te != null )
      {
        // drop the temporary message file of the failed entry
        te.removeTmpBinMessageFile();
      }
      mTrace.error( new Exception( reportError(tx, te), cause ) );
    }

    private String reportError( TransactionContext tx, TransactionEntry te )
    {
      // tx and te are null when the failure came before the first assignment was fetched, so each
      // part is appended only if present. A context in state 0 gets (create) after its status.
      StringBuffer msg = new StringBuffer("Exception caught during async log assignment[")
          .append(count).append("] execution: ")
          .append("context=<").append(mTask.getID()).append(">");
      if ( tx != null )
      {
        msg.append(" status=").append( tx.getStatus() )
           .append((tx.getState()==0) ? "(create)" : "");
      }
      if ( te != null )
      {
        msg.append(" state=").append( te.getFieldValue(AuditTransactionEntry.STATE) );
      }
      msg.append(" tid="+ Thread.currentThread().getName());
      return msg.toString();
    }

    /**
     * Fair wait--scheduler who would like to acquire a worker waits his turn for a free
     *   worker slot, then runs this worker on a new thread.
     */
    public void schedule()
    {
      try
      {
        // The wait lasts while all MAXWORKERS slots are busy or the task is suspended. end() and
        // addLogAssignment() call notifyAll, so a suspended task is rechecked when one is added.
        synchronized( mWorkerLock )
        {
          while ( mWorkers == MAXWORKERS || ! mTask.isNoWait() )
          {
            mWorkerLock.wait();
          }

          if ( mTrace.isOn() && mTrace.isDebug() )
          {
            mTrace.debug( "Starting async log task:"
                        + " worker=" + mWorkers
                        + " context=<" + mTask.getID() + ">"
                          + " tid=" + Thread.currentThread().getName()
                        );
          }
          // A slot is taken before the thread starts and is given back by end() on that thread.
          // Because the increment happens only after the wait sees fewer than MAXWORKERS, mWorkers
          // stays at or below 8.
          mWorkers++;
          Thread t = new Thread(this);
          t.start();
        }
      }
      catch (Exception e)
      {
        // An interrupt during the wait ends here: no slot is taken and no thread is started.
        e.printStackTrace();
      }
    }

    private void end()
    {
      synchronized( mWorkerLock )
      {
        if ( mTrace.isOn() && mTrace.isDebug() )
        {
          mTrace.debug
              ( "Finished async log task"
              + " completed " + count + " assignments: "
                + "worker=" + mWorkers
                + " context=<" + mTask.getID()+ ">"
                + " tid=" + Thread.currentThread().getName()
              );
        }
        // Frees the slot and wakes every waiter; each one rechecks both the slot count and its own
        // task's suspended flag.
        mWorkers--;
        mWorkerLock.notifyAll();
      }
    }
  }

  public void setLogModel( int logmodel )
  {
    mLogModel = logmodel;
  }

  public int getLogModel()
  {
    return mLogModel;
  }

  public int getProcModel()
  {
    return mProcModel;
  }

  public List getTasks()
  {
    return null;
  }

  public void collect(){}
  public void go(){}

  private void removeLogTask(String key)
  {
    synchronized (mTasks)
    {
      // Removing a key that is already gone does nothing, and the debug line is written only when
      // something was removed.
      if ( mTasks.remove(key) != null )
      {
        if ( mTrace.isOn() && mTrace.isDebug() )
        {
          mTrace.debug( "Removed async log task:"
                      + " context=<" + key + ">'"
                      + " #worker= " + mWorkers
                      + " #task=" + mTasks.size()
                        + " tid=" + Thread.currentThread().getName()
                      );
        }
      }
    }
  }

  private long addLogTask(TransactionContext context, TransactionEntry auditEntry) throws B2BException
  {
    // Only an AuditTransactionContext with NR logging off takes the asynchronous path. A null
    // context, NR logging or any other context type is written at once on the caller's thread.
    boolean isnr = context == null ? false :
                   context instanceof AuditTransactionContext ? ((AuditTransactionContext)context).getNRLogging() : false;
    boolean isaudit = context == null ? false :
                      context instanceof AuditTransactionContext;
    if ( context == null || isnr || ! isaudit )
    {
      if ( context != null && mTrace.isOn() && mTrace.isDebug() )
      {
        mTrace.debug( "Synchronous (classic) log task dispatch for context ID " + context.getContextID() + "'." );
      }
      return mDbAccessBase.dispatchedLog(context,auditEntry);
    }
    else
    {
      // Locking the context makes the cloning and the state change one step against other
      // dispatches on the same context object.
      synchronized (context)
      {
        // The clones form a snapshot, so later changes the caller makes to the original do not
        // reach the queued assignment.
        TransactionContext cloneContext = (TransactionContext)context.clone();
        TransactionEntry cloneEntry = (TransactionEntry)auditEntry.clone();

        // The state is changed after cloning, so the snapshot keeps the earlier state. An
        // assignment cloned at state 0 is therefore logged as the create step, while the next
        // dispatch clones the changed state.
        context.changeState();

        synchronized ( mTasks )
        {
          // Under the mTasks lock a worker cannot remove the wrapper between the lookup and the
          // append: either the append lands before removeIfDone checks the queue, or a new wrapper
          // is made.
          String key = context.getContextID();
          LogTaskWrapper tasklist = (LogTaskWrapper)mTasks.get( key );
          LogAssignment la = new LogAssignment(cloneContext, cloneEntry);
          if ( tasklist == null )
          {
            // The wrapper constructor appends the assignment and queues the task at once.
            mTasks.put( key, new LogTaskWrapper( la, key ) );
          }
          else
          {
            tasklist.addLogAssignment(la);
          }
        }
      }
    }
    return -1;
  }

  /**
   * Encapsulates dispatching logic
   */
  private class LogTaskWrapper implements Serializable
  {
    /**
     * Assignments in dispatch order; guarded by mLock.
     */
    private LinkedList ctxTasks = new LinkedList();
    private Object mLock = new Object();
    /**
     * True when the task may run. It is set from the isNoWaitLog of the context most recently
     * appended.
     */
    private boolean bGo = true;
    private String mKey;

    private LogTaskWrapper( LogAssignment la, String key )
    {
      mKey = key;
      addLogAssignment( la );
      queue();
    }

    public void addLogAssignment( LogAssignment la )
    {
      synchronized( mLock )
      {
        ctxTasks.addLast(la);
        TransactionContext ctx = la.getTransactionContext();
        // Because the flag follows the latest assignment, a later no-wait assignment resumes a
        // suspended task, and a waiting one suspends it again.
        bGo = ctx == null ? true : ctx.isNoWaitLog();
      }
      // Wakes any schedule() waiting on this task so it rechecks isNoWait after the append.
      synchronized( mWorkerLock )
      {
        mWorkerLock.notifyAll();
      }
      if ( ! bGo )
      {
        if ( mTrace.isOn() && mTrace.isDebug() )
        {
          mTrace.debug( "Suspend requested for asynchronous log task with context ID '" + la.getID() + "'." );
        }
      }
    }

    private String getID()
    {
      return mKey;
    }

    private boolean hasNextAssignment()
    {
      boolean hasNext = false;
      synchronized( mLock )
      {
        hasNext = ctxTasks.size() > 0;
      }
      return hasNext;
    }
    /**
     * Returns the next queued assignment, or null when none is queued
     */
    private LogAssignment getNextAssignment()
    {
      LogAssignment next = null;
      int check = 0;
      while( next == null )
      {
        synchronized( mLock )
        {
          next = ctxTasks.size() == 0 ? null : (LogAssignment)ctxTasks.removeFirst();
        }
        if ( next != null )
        {
          // A non-null result ends the loop at the while check.
          continue;
        }
        // The first empty look ends the search, so null comes back without waiting.
        if ( ++check == 1 )
        {
          break;
        }
        try
        {
          Thread.sleep(500);
        }
        catch (Exception ignore){}
      }
      return next;
    }

    private boolean isNoWait()
    {
      return bGo;
    }

    /**
     * Schedules the task on the timer when suspended, otherwise by the worker model
     */
    private void queue()
    {
      // Suspended: the Dispatcher's LogWorker waits in schedule() until an append sets bGo back to
      // true.
      if ( ! bGo )
      {
        mTimer.schedule( new Dispatcher( this ), new Date() );
      }
      else
      {
        if ( sWorkerModel == WORKER_MODEL_THREADPOOL )
        {
          if ( sThreadPool == null )
          {
            // The pool is built lazily on the first queued task.
            initThreadPool();
          }
          // This path never touches mWorkers or MAXWORKERS; only schedule() and end() use them.
          sThreadPool.schedule( new LogWorker( this ) );
        }
        else if ( sWorkerModel == WORKER_MODEL_TIMER )
        {
          // Timer model: the Dispatcher starts a dedicated thread through schedule(), limited to
          // MAXWORKERS.
          mTimer.schedule( new Dispatcher( this ), new Date() );
        }
      }
    }
  }

  /**
   * One queued write: the cloned context and entry; getID returns the context ID, or null when
   * there is no context.
   */
  private static class LogAssignment implements Serializable
  {
    private TransactionContext mCtx;
    private TransactionEntry mEntry;

    private LogAssignment( TransactionContext context, TransactionEntry auditEntry )
    {
      mCtx = context;
      mEntry = auditEntry;
    }

    private String getID()
    {
      return mCtx == null ? null : mCtx.getContextID();
    }

    private TransactionContext getTransactionContext()
    {
      return mCtx;
    }

    private TransactionEntry getTransactionEntry()
    {
      return mEntry;
    }
  }

  /**
   * A timer task that starts a LogWorker through schedule(). Because a java.util.Timer runs its
   * tasks on one thread, a schedule() that is waiting holds back later Dispatchers on the same
   * timer.
   */
  private class Dispatcher extends TimerTask implements Serializable
  {
    private LogTaskWrapper mLtw;

    private Dispatcher( LogTaskWrapper lcw )
    {
      mLtw = lcw;
    }

    /**
     * overridden cancel() method
     */
    public boolean cancel()
    {
      return super.cancel();
    }

    /**
     * overriden scheduledExecutionTime() method
     */
    public long scheduledExecutionTime()
    {
      return super.scheduledExecutionTime();
    }

    public void run()
    {
      register();
    }

    private void register()
    {
      new LogWorker( mLtw ).schedule();
    }
  }
}
