/*
 * Polls the scheduler store for overdue scheduled transmissions and scheduled tasks of this
 * installation and relays each one for processing. Each poll event reads the interval, the enabled
 * flag and the hang-simulation flag from server properties, reports to the JMX poller status
 * monitor, and hands this object to a worker pool. The job side, execute and then doAction, runs
 * the transmission pass before the task pass. A transmission moves from PENDING to QUEUED_MARKED
 * before it is relayed and to QUEUED after, or back to PENDING on failure, so a row is claimed
 * before it is sent. The poll thread and the worker share the hang flag and coordinate through
 * wait and notifyAll on this object.
 */
package com.tibco.ax.fw.runtime.scheduler;

import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.ediint.util.EDIINTTracerFactory;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerConfigurationError;
import com.tibco.ax.fw.runtime.poller.PollerRuntimeException;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.transport.interComponent.RelayRequest;
import com.tibco.ax.fw.runtime.transport.interComponent.RelayResponse;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.IControlledJob;
import com.tibco.ax.fw.util.IJobController;
import com.tibco.ax.fw.util.ThreadPool;
import com.tibco.ax.fw.util.ThreadPoolUser;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/*
 * Class is responsible to find overdued scheduled tasks or transmissions 
 * from the scheduler table and send requests for processing them
 */
public class SchdTaskPoller extends Poller implements ThreadPoolUser,IControlledJob
{
  	static final long serialVersionUID = 2124447293508324931L;
  	/**
  	 * Set only by onInit once the persistence singleton is obtained, and cleared by onCleanup;
  	 * while it is false each poll event returns the 300-second default and does no work.
  	 */
  	boolean isInit;
  	private SchedulerPersist schedulerPersist;
	String signalSubject;
	String ms_errorDesc;
	String ms_errorCode;
	String ms_errorState;
	String ms_errorStatus;
	String installationName;
	/**
	 * Last interval read from server properties; it is returned when properties are absent or
	 * reading fails, so a configuration outage keeps the previous value.
	 */
	private long lastKnownPollingInterval = 300L; // default to 300 seconds
	/**
	 * Last enabled flag read from configuration, reused the same way when it cannot be read; it
	 * starts true, so polling runs until configuration says otherwise.
	 */
	private boolean wasEnabled = true;
	private ThreadPool mWorkerPool;
	/**
	 * Interval returned by the latest poll event, also printed in doAction's completion message.
	 */
	private long currentPollingInterval = 300L; // default to 300 seconds
	private BCTrace trace;
	/**
	 * Written by the poll thread and read by the worker; volatile so the check in doAction sees
	 * values set by onPollEvent or resetPoller.
	 */
	private volatile boolean bSimulateHang = false;
   /**
    * Armed by isSimulateHang when a hang is seen and cleared by onPollEvent once the hang setting
    * turns off, so status clearing and wake-up happen once per hang episode.
    */
   private boolean bCouldClear = false;

	public SchdTaskPoller() 
	{
		// Setup the thread pool
		mWorkerPool  = new ThreadPool(1, 1, "SchdTaskPoller-Pool", true, true);
	}
    
	public void onInit(BCTrace trace) throws PollerConfigurationError 
	{	
		// The trace passed in is replaced by the default tracer, which is kept in the field
		// because doAction and resetPoller log through this.trace rather than through a parameter.
		trace = EDIINTTracerFactory.dft();
		this.trace = trace;
		// Without the persistence singleton the poller cannot work, so initialisation fails with a
		// configuration error and isInit stays false.
		try
		{
			schedulerPersist= SchedulerPersist.getInstance(); 
		}
		catch(B2BException e)
		{
			trace.error(e);
			throw new PollerConfigurationError("SchdTaskPoller: initialiazation failed. ", e);
		}
		IConfigReader creader = 
            mConfigHandle.getAnonymousReader();
        installationName = creader.getInstallationName();
		// isInit is set only with a non-null persistence instance, which every query and update in
		// doAction relies on.
		if(schedulerPersist != null)
			isInit= true;
	}
	
	/**
	 * Returns the delay until the next poll in seconds, as read from configuration, or 300 before
	 * onInit has succeeded.
	 */
	public long onPollEvent(BCTrace trace) 
	{
		if(!isInit)
			return 300L;

		// update polling interval if available.
		currentPollingInterval = getPollingInterval(trace);
		boolean enabled = isEnabled(trace);
        
        // When polling is disabled the interval is still returned, so the poller keeps checking
        // whether it was re-enabled; hang handling, JMX updates and scheduling are skipped.
        if (!enabled){
        	trace.warn(
                    "Scheduled Task polling disabled, exit.");
        	return currentPollingInterval;
        }
       
        if ( trace.isDebug())
            trace.debug("Scheduled Task/Transmission Poller starts ...");
        bSimulateHang = isSimulateHang(trace);
        
        // Example: one poll sees simulate-hang true, so bCouldClear becomes true and a worker
        // entering doAction waits; a later poll sees it false, clears the JMX status once, resets
        // bCouldClear and wakes the worker with notifyAll.
        if(bCouldClear && !bSimulateHang)
        {
           bCouldClear = false;
           JmxServiceContext.getInstance().getPollerStatusMonitorThread().clearPollerStatus(this.getClass().getName());
           synchronized(this)
           {
              this.notifyAll();
           }
        } 
        // The monitor receives the current interval, keyed by class name, on every enabled poll.
        JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerInterval(this.getClass().getName(), currentPollingInterval);
       boolean ifDestroy = false;
        if(ifDestroy)
        {
        	if ( trace.isError())
                trace.error("SchdTaskPoller forcing completion due to excessive processing time");
        	mWorkerPool.deepDestroy();
            
        }
        // Hands this object to the worker pool; the scan itself is in execute and doAction, not in
        // this method.
        mWorkerPool.schedule(this);
        return currentPollingInterval;
	}

	
	public void destroy() 
	{
	}
	
	/**
	 * Releases a worker held by the hang flag, then calls deepDestroy on the pool; the flag is
	 * cleared inside the monitor before notifyAll, so the wait loop in doAction sees false when it
	 * wakes.
	 */
	public void resetPoller()
	{
      if(bSimulateHang) 
      {
         synchronized(this)
         {
            bSimulateHang = false;
            this.notifyAll();
         }
      } 
		mWorkerPool.deepDestroy();
		if ( trace.isError())
             trace.error("SchdTaskPoller forcing completion due to excessive processing time");  
	}
	
	public void execute()
	{
	   execute(null);
	}
	/**
	 * The completion time is recorded only after doAction returns; doAction catches the
	 * B2BExceptions of both passes itself, so a failed pass still gets its completion time
	 * recorded.
	 */
	public void execute(IJobController jc)
	{
		doAction(jc); 
        JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerLastCompleteTime(this.getClass().getName(), System.currentTimeMillis());
	}
	
	/*
	 * This method basiclly do following :
	 * query overdue scheduled transmissions and tasks.
	 * For each pending transmission, mark its status, send an interComp
	 * request to process it and update its status to QUEUED. Each overdue
	 * scheduled task is sent as an interComp request as well.
	 */
	private void doAction(IJobController jc)
	{
	   
	    // Registers this job with the controller when one is given; the no-argument execute passes
	    // null and skips this step.
	    if(jc != null)
	    {
	       jc.setControlledJob(this);
	    } 
        if(bSimulateHang) 
        {
           try
           {
              synchronized(this)
              {
                 // Blocks while the hang flag is set, until onPollEvent or resetPoller clears it and
                 // calls notifyAll; an interrupt also ends the wait, and processing then continues.
                 while(bSimulateHang)
                    this.wait();
              }
           }
           catch(InterruptedException e)
           {
              
           }
        }
		// Each pass stands alone: a failed query or handling error in the transmission pass is
		// logged, and the scheduled-task pass still runs.
		Vector dueTransmissionTasks = null;
		try	
		{
			dueTransmissionTasks = QueryDueTransmissions();
		}
		catch(B2BException be)
		{
			trace.error("Scheduled Transmission polling error. ");
			trace.trace(BCTraceLevel.DEBUG, be);
		}
		
		// A null or empty result skips handling.
		if((dueTransmissionTasks != null) && (dueTransmissionTasks.size()>0))
		{
			try
			{
				HandleTransmissionTasks(dueTransmissionTasks, trace);
			}
			catch(B2BException be)
			{
				trace.error("Scheduled Transmission handling error. ");
				if ( trace.isDebug())
					trace.trace(be);
			}
		}
		Vector dueSchdTasks = null;
		try	
		{
			dueSchdTasks = QueryDueTasks();
		}
		catch(B2BException be)
		{
			trace.error("Scheduled Task polling error. ");
			if ( trace.isDebug())
				trace.trace(be);
		}
		
		if((dueSchdTasks != null) && (dueSchdTasks.size()>0))
		{
			try
			{
				HandleNonTransmissionTasks(dueSchdTasks, trace);
			}
			catch(B2BException be)
			{
				trace.error("Scheduled Task handling error. ");
				if ( trace.isDebug())
					trace.trace(be);
			}
		}
		if (trace.isDebug())
		   trace.debug("Scheduled Task/Transmission Poller completed. Next poll is expected in " 
		               + currentPollingInterval + " seconds");
	}
	
	private void HandleTransmissionTasks(Vector dueTransmissionTasks, BCTrace trace)
	 									throws B2BException 
	{
		for(int taskCount = 0; taskCount < dueTransmissionTasks.size(); taskCount++)
		{
			// Transmission rows arrive as raw Hashtables and are turned into contexts here,
			// whereas the task pass receives SchdTaskContext objects directly.
			Hashtable task = (Hashtable)dueTransmissionTasks.elementAt(taskCount);
			// GetTaskDetails returns null for any row that is no longer PENDING, such as one
			// already QUEUED_MARKED, and the checks below then skip that row.
			SchdTaskContext scheduledTask = GetTaskDetails(task, taskCount, trace);
			
			// Rows of type RequestFromPPScheduled go through the initiator resend path instead of
			// being relayed.
			if(scheduledTask != null && scheduledTask.getTaskType().equals("RequestFromPPScheduled"))
			{
				HandleSchdInitiatorRequest(scheduledTask, trace);
				continue;
			}
			String taskID = null;
			String protocol = null;
			if(scheduledTask!= null) 
			{
				taskID = scheduledTask.getTaskID();
				protocol = scheduledTask.getProtocolName();
			}
			// A row whose protocol is not installed on this runtime is left untouched and stays
			// PENDING.
			if(( taskID!= null) && (RuntimeBootstrap.sIsProtocolInstalled(protocol))) 
			{
				int retTaskCount = 0;
				try
				{
					// Try if we can update status of the scheduled 
					// transmission task.
					retTaskCount = 
						schedulerPersist.updateSchdTransmissionStatus(taskID, 
													Scheduler.SCHD_TASK_QUEUED_MARKED);
				}
				catch(Exception e)
				{
					trace.warn("Failed to update status of scheduled task " + 
    	       		               taskID + " to " + Scheduler.SCHD_TASK_QUEUED_MARKED + ". ");
					if(trace.isDebug())
						trace.trace(e);
				}
				// A zero row count means the PENDING to QUEUED_MARKED claim did not take effect,
				// or the update threw, so the row is not relayed.
				if(retTaskCount != 0)
				{
					try
					{
						RelayRequest rr = new RelayRequest(
													   scheduledTask, 
													   scheduledTask.getProtocolName(), 
													   100.0);
															
						RelayResponse rresp = 
							InterCompCommunicator.sendInterCompRequest(rr, 
											InterCompCommunicator.IC_MISC_MSG);   
													
						// Unlike the task pass, a null response counts as failure here: the row
						// goes back to PENDING, and the throw passes control to the catch below,
						// which sets PENDING a second time.
						if ((rresp == null) || ((rresp != null) && "Error".equals(rresp.getStatusCode()))	)
						{
							retTaskCount = 
								schedulerPersist.updateSchdTransmissionStatus(taskID, Scheduler.SCHD_TASK_PENDING);
								
							throw new B2BException(
								"Error while sending relay message for a polled sheduled transmission " + taskID);	 										
						}    
						trace.info("Scheduled Task Poller: Published request for overdued scheduled transmission: " + taskID);


						// Change the status of the scheduled task to 
						// SCHD_TASK_QUEUED
						retTaskCount = 
							schedulerPersist.updateSchdTransmissionStatus(taskID, Scheduler.SCHD_TASK_QUEUED);
					} 
					catch (Exception e)
					{
						trace.error("Error while publishing overdue scheduled transmission " + taskID);
						if ( trace.isDebug())
							trace.trace(e);
						try
						{
							// If error occured while publishing request for 
							// a scheduled transmission, roll back the status
							// of the scheduled task to SCHD_TASK_PENDING
							if ( trace.isDebug())
							{
								trace.trace(BCTraceLevel.DEBUG, "Roll back the status of the overdue scheduled transmission " + taskID + " to Pending.");
							}
							// If the rollback throws or matches no row, the method returns at
							// once, and the remaining due transmissions of this scan wait for a
							// later poll.
							retTaskCount = 
								schedulerPersist.updateSchdTransmissionStatus(taskID, Scheduler.SCHD_TASK_PENDING);
							if(retTaskCount == 0)
								throw (new Exception());
						}
						catch(Exception e1)
						{
							trace.error("Error while updating status of scheduled task " + taskID + " to Pending. ");
							if ( trace.isDebug())
								trace.trace(e1);
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Claims the row by moving it to QUEUED_MARKED, asks persistence to resend the initiator
	 * request identified by protocol, aux1 bin index and log context ID, then marks the row
	 * QUEUED; a failed resend rolls it back to PENDING. A failed rollback here only logs and
	 * returns, so the caller goes on with the next row.
	 */
	private void HandleSchdInitiatorRequest(SchdTaskContext scheduledTask, BCTrace trace) throws B2BException
	{
		String				taskID = null;
		int					retTaskCount = 0;


		
		if(scheduledTask!= null)
		{
			taskID = scheduledTask.getTaskID();
		}
		if(taskID == null)
		{
			return;
		}
		try
		{
			retTaskCount = 	schedulerPersist.updateSchdTransmissionStatus(taskID, 
												Scheduler.SCHD_TASK_QUEUED_MARKED);
		}
		catch(Exception e)
		{
			trace.warn("Failed to update status of scheduled task " + 
				taskID + " to " + Scheduler.SCHD_TASK_QUEUED_MARKED + ". ");
			if(trace.isDebug())
				trace.trace(e);
		}
		// Zero rows updated, including after a failed update, means the claim did not take effect,
		// so nothing is resent.
		if (retTaskCount == 0)
		{
			return;
		}
		String protocol = scheduledTask.getProtocolName();
		String binIndex = scheduledTask.getAux1();
		String transactionContextID = scheduledTask.getLogContextID();

		try
		{
			// if the resend fails, it throws an exception.
			schedulerPersist.resendInitiatorRequest(protocol, binIndex, transactionContextID); 
		}
		catch (B2BException be)
		{
			trace.error("Error while resending overdue scheduled initiator request " + taskID);
			if ( trace.isDebug())
				trace.trace(be);
			try
			{
				// If error occured while publishing request for 
				// a scheduled transmission, roll back the status
				// of the scheduled task to Scheduler.SCHD_TASK_PENDING
				if ( trace.isDebug())
				{
					trace.trace(BCTraceLevel.DEBUG,"Roll back the status of the overdue scheduled initiator request " + taskID + " to Pending.");
				}
				retTaskCount = 
					schedulerPersist.updateSchdTransmissionStatus(taskID, Scheduler.SCHD_TASK_PENDING);
				if(retTaskCount == 0)
					throw (new Exception());
			}
			catch(Exception e1)
			{
				trace.error("Error while updating status of scheduled task " + taskID + " to Pending. ");
				if ( trace.isDebug())
					trace.trace(e1);
			}
			return;
		}
		trace.info("Scheduled Task Poller: resent overdued scheduled initiator request: " + taskID);

		// after it successfully sent the request, change the status
		try
		{
			// An error in this final QUEUED update is ignored, so a resent request can remain
			// QUEUED_MARKED.
			retTaskCount = 
				schedulerPersist.updateSchdTransmissionStatus(taskID, Scheduler.SCHD_TASK_QUEUED);
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Relays each due ScheduledTask row whose protocol is installed and skips rows of other types
	 * or of uninstalled protocols; no status is changed here. The first failing relay ends the
	 * loop with a B2BException, so later tasks in the same scan wait for the next poll.
	 */
	private void HandleNonTransmissionTasks(Vector dueSchdTasks, BCTrace trace)
		throws B2BException 
	{
		for(int taskCount = 0; taskCount < dueSchdTasks.size(); taskCount++)
		{
			SchdTaskContext task = (SchdTaskContext)dueSchdTasks.elementAt(taskCount);
			String taskName = task.getHandler();

			if(task.getTaskType().equals(Scheduler.TASK_TYPE_SCHDTASK)) 
			{
				String protocol = task.getProtocolName();
				if(RuntimeBootstrap.sIsProtocolInstalled(protocol)) 
				{
					try
					{
						RelayRequest rr = new RelayRequest(task, 
																	  protocol, 
																	  100.0);
						RelayResponse rresp = 
							InterCompCommunicator.sendInterCompRequest(rr,
							InterCompCommunicator.IC_MISC_MSG);
						// Only an explicit Error status counts as failure; a null response is
						// treated as sent.
						if (	(rresp != null) && 
								"Error".equals(rresp.getStatusCode()))
						{
							throw new B2BException(
								"Error while sending relay message for a polled sheduled task " + taskName);														
						}
					} 
					catch (Exception e) 
					{
						trace.error("Error while publishing overdue scheduled task " + taskName);
						if ( trace.isDebug())
							trace.trace(e);
						throw new B2BException(
							"Error while publishing overdue scheduled task. ", e);
					}
				}
			}
		}
	}

	/**
	 * Any persistence failure is wrapped in a B2BException so doAction can log it and continue;
	 * doAction also treats a null result as no work.
	 */
	private Vector QueryDueTasks() throws B2BException
	{
		Vector dueTasks = null;
		try
		{
			dueTasks = schedulerPersist.queryDueTasks(installationName);
		}
		catch(Exception e)
		{
			throw new B2BException("Error occures while querying overdue scheduled tasks. ", e);
		}
		return dueTasks;
	}
	
	private Vector QueryDueTransmissions() throws B2BException
	{
		Vector dueTasks = null;
		try
		{
			dueTasks = schedulerPersist.queryDueTransmissions(installationName);
		}
		catch(Exception e)
		{
			throw new B2BException("Error occures while querying overdue scheduled transmissions. ", e);
		}
		return dueTasks;
	}
	
	/**
	 * Returns null for any row whose status is not PENDING, compared ignoring case. Otherwise it
	 * reads every column through the persistence accessors and builds a new context with
	 * CreateSchdTaskContext.
	 */
	private SchdTaskContext GetTaskDetails(Hashtable task, int index, BCTrace trace) 
									throws B2BException 
    {
		if ( trace.isDebug())
		{
			trace.debug("SCHEDULED TASK POLLER: Overdue Scheduled Task[" + index + "]=" + task);
		}
    	
    	String status = schedulerPersist.getSchdTaskStatus(task);
    	if(!status.equalsIgnoreCase(Scheduler.SCHD_TASK_PENDING)) 
    		return null;
			
		String taskID = schedulerPersist.getSchdTaskID(task);
		String taskType = schedulerPersist.getSchdTaskType(task);
    	String taskName = schedulerPersist.getSchdTaskName(task);
    	int txnCount = schedulerPersist.getSchdTaskTxnCount(task);
		int maxNumTx = schedulerPersist.getSchdTaskMaxNumTxn(task);
		String instanceName = schedulerPersist.getSchdTaskInstanceName(task);
		String protocolName = schedulerPersist.getSchdTaskProtocolName(task);
    	String protocolVersion = schedulerPersist.getSchdTaskProtocolVersion(task);
    	String hostName = schedulerPersist.getSchdTaskHostName(task);
    	String tpName = schedulerPersist.getSchdTaskTpName(task);
		Date startTime = schedulerPersist.getSchdTaskNextStartTime(task);
    	String handler = schedulerPersist.getSchdTaskHandler(task);
		String taskLogContextID = schedulerPersist.getLogContextID(task);
		String aux1 = schedulerPersist.getSchdTaskAux1(task);
		String aux2 = schedulerPersist.getSchdTaskAux2(task);
		String aux3 = schedulerPersist.getSchdTaskAux3(task);
		String aux4 = schedulerPersist.getSchdTaskAux4(task);
		String aux5 = schedulerPersist.getSchdTaskAux5(task);

		SchdTaskContext scheduledTask = CreateSchdTaskContext(taskID,
							taskType,
							taskName,txnCount,maxNumTx,instanceName,protocolName,
							protocolVersion,hostName,tpName,status,startTime,
							handler, taskLogContextID, aux1,aux2,aux3,aux4,aux5);

    	return scheduledTask;
    }
    
    /**
     * Logs the error and returns the configured interval, so polling resumes at the normal rate.
     */
    public long onError(PollerRuntimeException ex,BCTrace trace)
	{
		trace.error(
			"Exception occured in SchdTaskPoller");
		trace.trace(BCTraceLevel.DEBUG,ex);
		return getPollingInterval(trace);
	}
    
    /**
     * After cleanup isInit is false, so later poll events return the 300-second default without
     * using the released persistence reference.
     */
    public void onCleanup()
    {
    	isInit= false;
    	schedulerPersist = null;
    }
	
	// get polling interval from configuration
	private long getPollingInterval(BCTrace trace) {
		
		try {
			ISystemStore ss = mConfigHandle == null ? null : mConfigHandle.getSystemStore();
			IServerInfo si = ss == null ? null : ss.getServerInfo();
			IServerProperties props = si == null ? null : si.getBcProperties();
			
			// A successful read also updates lastKnownPollingInterval; a missing link in the
			// configuration chain returns the cached value, for example 300 before any successful
			// read.
			return props == null ?
					lastKnownPollingInterval :
					(this.lastKnownPollingInterval = props.getTaskSchedulerPollingInterval()) ;
		} catch (Exception e) {
			// just log and continue polling
			trace.error("Error retrieving polling interval for poller: 'scheduler'");
			if(trace.isDebug())
				trace.trace(e);
			return lastKnownPollingInterval;
		}
	}
	
	// get poller enabled flag from local configuration cache
	private boolean isEnabled(BCTrace trace) {
		
		try {
			ISystemStore ss = mConfigHandle == null ? null : mConfigHandle.getSystemStore();
			IServerInfo si = ss == null ? null : ss.getServerInfo();
			IServerProperties props = si == null ? null : si.getBcProperties();
			
			// Same caching rule: with no properties the previous flag is returned, which is true
			// before any successful read.
			return props == null ?
					wasEnabled :
					(this.wasEnabled = props.isTaskSchedulerEnabled()) ;
		} catch (Exception e) {
			// just log and continue polling
			trace.error("Error retrieving enabled flag for poller: 'scheduler'");
			if(trace.isDebug())
				trace.trace(e);
			return wasEnabled;
		}

	}
	
        private SchdTaskContext CreateSchdTaskContext(String taskID, String taskType,
								     String taskName, int txnCount, int maxNumTxn,
								 String instanceName, String protocolName,
								 String protocolVersion, String hostName, 
								 String tpName, String taskStatus, Date startTime,
								 String handler, String taskLogContextID,
								 String aux1,String aux2,String aux3,
								 String aux4,String aux5)
									throws B2BException
	 {
		// The context comes from the BC_SCHEDULER transaction-context factory and is cast to
		// SchdTaskContext; the counts are boxed as Integer for the setters.
		SchdTaskContext taskContext =
			(SchdTaskContext)DbAccessFactory.createTransactionContext("BC_SCHEDULER");    

		taskContext.setTaskID(taskID);
	    taskContext.setTaskType(taskType);
		taskContext.setTaskName(taskName);
		taskContext.setTxnCount(new Integer(txnCount));
		taskContext.setMaxNumTxn(new Integer(maxNumTxn));
		taskContext.setInstallationName(instanceName);
		taskContext.setProtocolName(protocolName);
	    taskContext.setProtocolVersion(protocolVersion);
		taskContext.setHostName(hostName);
		taskContext.setTpName(tpName);
		taskContext.setStatus(taskStatus);
		taskContext.setNextStartTime(startTime);
		taskContext.setHandler(handler);
		taskContext.setLogContextID(taskLogContextID);
		taskContext.setAux1(aux1);
		taskContext.setAux2(aux2);
		taskContext.setAux3(aux3);
		taskContext.setAux4(aux4);
		taskContext.setAux5(aux5);
		return taskContext;	 	
	 }
     
     /**
      * Reads the hang-simulation setting, which is false when properties are missing or reading
      * fails. It arms bCouldClear the first time the setting is seen true, so onPollEvent later
      * knows to clear the status and wake the worker.
      */
     private boolean isSimulateHang(BCTrace trace)
     {
        boolean isSimulate = false;
        try
		  {
			  ISystemStore ss = mConfigHandle == null ? null : mConfigHandle.getSystemStore();
			  IServerInfo si = ss == null ? null : ss.getServerInfo();
			  IServerProperties props = si == null ? null : si.getBcProperties();

			  isSimulate = props == null ? false : props.isTaskSchedulerSimulateHang();
           if(!bCouldClear && isSimulate)
              bCouldClear = true;
		  } catch (Exception e) {
			  // just log and continue polling
			  trace.error("Error retrieving polling hanging simulation for poller: 'scheduler'");
			  trace.error(e);
		  }
        return isSimulate;

     }
}
