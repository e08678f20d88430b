/*
 * Holds the status, type, handler and lock-name constants for scheduler rows, plus static helpers
 * that register a scheduled task once per installation and bracket a run of it. StartSchdTask
 * takes a named database lock and marks the row RUNNING with its next start time. EndSchdTask
 * returns the row to PENDING and releases that lock, so callers pair the two and pass the lock
 * from one to the other.
 */
package com.tibco.ax.fw.runtime.scheduler;

import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.ediint.util.EDIINTTracerFactory;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.DBLock;
import com.tibco.ax.fw.util.ILock;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Vector;

public class Scheduler
{    
	/**
	 * A transmission row goes from PENDING to QUEUED_MARKED while the poller claims it, then to
	 * QUEUED once relayed; a scheduled task goes to RUNNING in StartSchdTask and back to PENDING
	 * in EndSchdTask.
	 */
	public final static String SCHD_TASK_PENDING = "PENDING";
	public final static String SCHD_TASK_QUEUED = "QUEUED";
	public final static String SCHD_TASK_QUEUED_MARKED = "QUEUED_MARKED";
	public final static String SCHD_TASK_RUNNING = "RUNNING";
	public final static String SCHD_TASK_COMPLETED = "COMPLETED";
	public final static String SCHD_TASK_CANCELED = "CANCELED";
	
	public final static String TASK_STATUS_ERROR		= "ERROR";

	public final static String TASK_TYPE_TRANSMISSION	= "ScheduledTransmission";
	public final static String TASK_TYPE_SCHDTASK	    = "ScheduledTask";

	public final static String TASK_HANDLER_ACK_CHECKER	= "OverdueAckChecker";
	public final static String TASK_HANDLER_TRANSMISSION= "Protocols";

	public final static String TASK_LOCKNAME_OVERDUEACKCHECKER			= "EDI-OVERDUEACK-HANDLER";
	public final static String TASK_LOCKNAME_TIBOVERDUEACKCHECKER		= "tibEDI-OVERDUEACK-HANDLER";
   
   /**
    * Skips registration when a row already exists for this installation, the ScheduledTask type
    * and this handler; a failed lookup is only logged, and registration goes ahead. Otherwise TS
    * is set to now and the next start to now plus interval milliseconds, so an interval of 60000
    * gives a first start one minute after registration.
    */
   public static void RegisterSchdTask(SchedulerPersist schedulerPersist, String taskHandler, String protocol, int interval) throws B2BException
   {
      String installation = RuntimeBootstrap.sGetInstance().getConfigHandle().getAnonymousReader().getInstallationName();
      BCTrace trace = EDIINTTracerFactory.dft();
      Vector results = null;
      try
	  {
         results = schedulerPersist.querySchdTask(installation, TASK_TYPE_SCHDTASK, taskHandler);
	  }
	  catch(Exception e)
	  {
         trace.error(e);
	  }
      if ((results != null) && (results.size() > 0))
		   return; 
	  SchdTaskContext scheduledTask = null;
	  try
	  {
			scheduledTask = (SchdTaskContext)DbAccessFactory.createTransactionContext("BC_SCHEDULER");
			if(scheduledTask != null) 
			{
				scheduledTask.setProtocolName(protocol);
				scheduledTask.setInstallationName(installation);
				scheduledTask.setTaskHandler(taskHandler);
				scheduledTask.setStatus(SCHD_TASK_PENDING);
				scheduledTask.setTaskType(Scheduler.TASK_TYPE_SCHDTASK);
			}			
			GregorianCalendar nextTime=new GregorianCalendar();			
			scheduledTask.setTS(new java.sql.Timestamp(nextTime.getTime().getTime()));			
	  		nextTime.add(Calendar.MILLISECOND, interval);
			Date nextStartTime = nextTime.getTime();
			scheduledTask.setNextStartTime(new java.sql.Timestamp(nextStartTime.getTime()));				
			schedulerPersist.registerSchdTask(scheduledTask);
	  }
	  catch(B2BException e)
	  {
		 throw new B2BException(e);
	  }
   }
   /**
    * Returns the acquired lock, or null when the lock was acquired but the RUNNING update failed
    * and the lock was released; a failure before any lock is held is wrapped and thrown. The next
    * start time is now plus interval milliseconds.
    */
   public static ILock StartSchdTask(SchedulerPersist schedulerPersist, SchdTaskContext task, String taskLockName, int interval, int lockExpireTime) throws B2BException
   {
	  DBLock dblock = DBLock.getDBLock();
	  ILock lock = null;
	  try
	  {
		  lock = dblock.requestLock(taskLockName, lockExpireTime, false);
		  GregorianCalendar nextTime=new GregorianCalendar();
	  	  nextTime.add(Calendar.MILLISECOND, interval);
		  Date nextStartTime = nextTime.getTime();
		  schedulerPersist.updateSchdTask(task.getTaskID(), SCHD_TASK_RUNNING, nextStartTime, null);
	  }
	  catch(Exception e)
	  {
		  if(lock != null)
		  {
			  try
			  {
				  dblock.releaseLock(lock);
				  return null;
			  }
			  catch(B2BException be)
			  {
				  throw be;
			  }
		  }
		  else
		  {
			  throw new B2BException(e);
		  }
	  }
      return lock;
   }
   /**
    * On failure, a non-null lock is released before the error is wrapped and thrown; if that
    * release fails, its B2BException propagates instead.
    */
   public static void EndSchdTask(SchedulerPersist schedulerPersist, SchdTaskContext task, ILock lock) throws B2BException
   {
	  DBLock dblock = DBLock.getDBLock();
	  try
	  {		  
		  schedulerPersist.updateSchdTaskStatus(task.getTaskID(), SCHD_TASK_PENDING, null);
		  dblock.releaseLock(lock);
	  }
	  catch(Exception e)
	  {
		  if(lock != null)
		  {
			  try
			  {
				  dblock.releaseLock(lock);
			  }
			  catch(B2BException be)
			  {
				  throw be;
			  }
		  }		  
		  throw new B2BException(e);
	  }
   }
}
