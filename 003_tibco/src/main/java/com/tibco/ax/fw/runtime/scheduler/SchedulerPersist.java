package com.tibco.ax.fw.runtime.scheduler;

import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo;
import com.tibco.ax.fw.db.AuditAccessImpl;
import com.tibco.ax.fw.db.BCDBTransaction;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.db.QueueAccessImpl;
import com.tibco.ax.fw.db.QueueTransactionEntry;
import com.tibco.ax.fw.db.TransactionEntry;
import com.tibco.ax.fw.ediint.util.EDIINTTracerFactory;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.DBLock;
import com.tibco.ax.fw.util.ILock;
import com.tibco.ax.fw.util.UUIDHexGenerator;
import com.tibco.io.TimeoutException;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

/**
 * Reads and writes rows in the scheduler task table for scheduled transmissions and scheduled
 * tasks. It also writes queue entries and poller-info resend records.
 */
public class SchedulerPersist implements Serializable {
	
	/**
	 * Version unique identifier to support serialization interface
	 */

	static final long    serialVersionUID = -5282988720483105187L;

	// Define the running transaction list containing the MRU task IDs. The task ID can be a batch ID or transaction ID. 
	public static final int MRU_RUNNING_TASK_LIST_SIZE = Integer.parseInt(System.getProperty("edi.batch.mruTaskIDs.size","100"));  

  	//Scheduled task type
	public final static String TASK_TYPE_OUTBOUND_BATCHING  = "OutboundBatching";
	public final static String TASK_TYPE_OVERDUE_ACK_ALERT  = "OverdueAckAlert"; 
	public final static String TASK_TYPE_REQUEST_FROM_PP_SCHD = "RequestFromPPScheduled"; //for scheduling requests from private process by protocols

	/**
	 * trace is transient, so it is not written when the object is serialized.
	 */
	private transient BCTrace trace = null;
	/**
	 * Both fields are static, so every instance in the VM shares the same lock and the same list
	 * of recent task IDs.
	 */
	private static Object localLock = new Object();
    private static LinkedList mruRunningTaskIDs = new LinkedList();	
    
	protected ISchedulerDbAccess schedulerDbAccess;
	protected QueueAccessImpl queueDbAccess;
	protected DbAccess mAuditDBHandle;
	
	protected String schdTaskTablename;
	private IRepository repo;
	
	private static SchedulerPersist sglInstance;
	public static SchedulerPersist getInstance() throws B2BException
	{
		return getInstance(RuntimeBootstrap.sGetInstance().getConfigHandle());

	}
	
	public static SchedulerPersist getInstance(IRepository repo) throws B2BException
	{
		// The repository given on the first call is kept. Arguments on later calls are ignored.
		if(sglInstance!=null)
		{
			return sglInstance;
		}
		else
		{
			sglInstance = new SchedulerPersist(repo);
			return sglInstance;
		}
	}
    
	protected SchedulerPersist() throws B2BException  {
    	this(RuntimeBootstrap.sGetInstance().getConfigHandle());
	}
	protected SchedulerPersist(IRepository repo) throws B2BException  {
		
		trace = EDIINTTracerFactory.dft();
		this.repo=repo;
		// Attempt to get a SchedulerDbAccessImpl instance
		SchedulerDbAccessImpl.init();
		QueueAccessImpl.init();
		try { 
			// Each handle is cast to its concrete type. A handle of another type fails with
			// ClassCastException, which is wrapped in a B2BException like any other lookup
			// failure.
			schedulerDbAccess = (SchedulerDbAccessImpl)
					DbAccessFactory.getDbAccessHandle("BC_SCHEDULER"); 
		}
		catch (Exception e) { 
			trace.error(e);
			throw new B2BException("SchedulerPersist: failed to initialize SchedulerDbAccessImpl. ", e);
		}
    
		// Attempt to get a QAccessImpl instance
		try { 
			queueDbAccess = (QueueAccessImpl)
					DbAccessFactory.getDbAccessHandle("queue"); 
		}
		catch (Exception e) { 
			trace.error(e);
			throw new B2BException("SchedulerPersist: failed to initialize QAccessImpl instance. ", e);
		}
		try {
			mAuditDBHandle = (AuditAccessImpl)DbAccessFactory.getDbAccessWithAuditJDBCHandle("audit");
		} catch (Exception e) {
			trace.error(e);
			throw new B2BException("SchedulerPersist: failed to initialize DbAccess instance. ", e);
		}
    
		// The table name is used in every hand-built SQL statement below.
		if (schedulerDbAccess!=null){
			schdTaskTablename = schedulerDbAccess.getSchdTaskTablename();    
		}
  
	}
  
  /**
   * Enumeration of the free fields in the queue table.
   */
  public enum QueueLogFreeField {
    /**
     * These are the queue columns not already filled by scheduleInitiatorRequest; AUX1 to AUX3 and
     * AUX6 are taken.
     */
    AUX4, AUX5, AUX7, AUX8, AUX9
  };


  
  public void scheduleInitiatorRequest(String installationName, String protocolName, String protocolVersion, 
	String hostName, String tpName, String operationID, String resendBinIndex, String messageID, 
	SchedulerInfoChecker schedulerChecker, String logContextID) throws B2BException
  {
	  scheduleInitiatorRequest(installationName, protocolName, protocolVersion, 
			  hostName, tpName, operationID, resendBinIndex, messageID, 
			  schedulerChecker, logContextID, null);
  }
  
  public void scheduleInitiatorRequest(String installationName, String protocolName, String protocolVersion, 
    	String hostName, String tpName, String operationID, String resendBinIndex, String messageID, 
    	SchedulerInfoChecker schedulerChecker, String logContextID, Map<QueueLogFreeField, String> queueLogValues) throws B2BException
  {
	String taskType = TASK_TYPE_REQUEST_FROM_PP_SCHD;
	// For a protocol P, the task name is "P:InitiatorRequest".
	String taskName = protocolName + ":InitiatorRequest";
	String taskInfo = null;

	// Log the scheduled transmission
	ISchdTransmissionsInfo schedulerInfo= null;
	
	// Without a checker, the schedule window is read from the host and partner profiles of this
	// protocol.
	if (schedulerChecker == null){
		schedulerInfo = getSchdTransmissionConfigInfo(hostName, tpName, protocolName);
		schedulerChecker = new SchedulerInfoChecker(schedulerInfo); 
	} else{
		schedulerInfo = schedulerChecker.getSchedulerInfo();
	}
	
	// Set the task ID to the transaction Context ID. 
	String taskID = logContextID;
	
    try{
    	Date nextStartTime = schedulerChecker.getNextStartTime(); 
  		// A limit of 1 makes this a single transmission that is never joined by other requests.
  		int maxNumTx = 1;    	
  		// Insert into the BC Scheduled Transmissions log table.
  		addSchdTransmission(installationName, protocolName, protocolVersion, 
  			taskID, taskType, taskName, taskInfo, hostName, tpName,
  			schedulerInfo.toString(), nextStartTime, "PENDING",  
  			maxNumTx, logContextID, resendBinIndex, null, null, null, null);

    }
    catch (Exception e){
    	throw new B2BException("Failed to log scheduled transmission.", e);    	    	
    }
    
    // Queue the request from the private process. 
    QueueTransactionEntry queueEntry = null;
    queueEntry = DbAccessFactory.createQueueTransactionEntry();
    // The queue entry uses the log context ID as its queue ID. That ID was also used as the task
    // ID when the scheduled-transmission row was written, so the two records share one key.
    queueEntry.setQueueID(taskID);
    // The queue stores the window's start and end times as decimal strings.
    queueEntry.setOpenTime(Integer.toString(schedulerInfo.getStartTime()));
    queueEntry.setCloseTime(Integer.toString(schedulerInfo.getEndTime()));
    queueEntry.setProtocolName(protocolName);
    queueEntry.setInstallationName(installationName);
    queueEntry.setProtocolVersion(protocolVersion);
    queueEntry.setUserTransID(messageID);
    queueEntry.setOperationID(operationID);
    queueEntry.setState("TXN_SCHEDULED");
    queueEntry.setStatus("PENDING");
    queueEntry.setDescription("Scheduling request from private process");
    queueEntry.setTPName(tpName);
    queueEntry.setHostName(hostName);
    queueEntry.setHostInitates(true);
    queueEntry.setAux1(messageID);
    queueEntry.setAux2(resendBinIndex);
    queueEntry.setAux3(logContextID);
    queueEntry.setAux6(taskType);

    // Set any defined free-form field(s) supplied by protocol.
    if (queueLogValues != null) {
      // Only the five free fields can be supplied by the protocol. AUX1 to AUX3 and AUX6 are
      // always set above from the message ID, resend bin index, log context ID and task type.
      Iterator itr = queueLogValues.keySet().iterator();
      while ((itr != null) && (itr.hasNext())) {
    	QueueLogFreeField key = (QueueLogFreeField)itr.next();
        if (key == QueueLogFreeField.AUX4) {
          queueEntry.setAux4(queueLogValues.get(key));
        }
        if (key == QueueLogFreeField.AUX5) {
          queueEntry.setAux5(queueLogValues.get(key));
        }
        if (key == QueueLogFreeField.AUX7) {
          queueEntry.setAux7(queueLogValues.get(key));
        }
        if (key == QueueLogFreeField.AUX8) {
          queueEntry.setAux8(queueLogValues.get(key));
        }
        if (key == QueueLogFreeField.AUX9) {
          queueEntry.setAux9(queueLogValues.get(key));
        }
      }
    }
    
    // Throw an exception here if we cannot queue the transaction entry. 
	try {
		  // The queue entry is written only after the scheduled-transmission row has been added
		  // successfully.
		  queueDbAccess.queue(queueEntry);
	  } catch (Exception e) {
   	      throw new B2BException("Failed to log scheduled transmission. ", e); 
	  }
  } 
  
	public void resendInitiatorRequest(String protocol, String resendBinIndex, String transactionContextID) throws B2BException
	{
			// "schedule_send" is the default action written to the AUX1 column.
			resendInitiatorRequest(protocol, resendBinIndex, transactionContextID, "schedule_send");
	}
	
  /**
   * Marks the target transaction(s) for resend by inserting a
   * record into the BC_POLLER_INFO table.<p>
   *
   * @param protocol
   * @param resendBinIndex The target resend protocol bin index
   * @param transactionContextID 
   * @param schedulerAction the scheduler action  e.g. "schedule_send"
   * @exception B2BException If a general database error occurs
   */      
  public void resendInitiatorRequest(String protocol, String resendBinIndex,
			String transactionContextID, String schedulerAction) throws B2BException {
    BCDBTransaction transaction = null;
    PreparedStatement pstmt = null;

    try {  

      // Start database transaction
      transaction = mAuditDBHandle.startTransaction();
    
      // Create SQL PreparedStatement object
      pstmt = mAuditDBHandle.createStatement(transaction,
    		  pollerSQLString);
      
      // Create entry in BC_POLLER_INFO table to mark poller entry 
      // for resend.
      ArrayList values = new ArrayList();
      values.clear();
      try { 
        pstmt.clearParameters(); 
      } 
      catch (SQLException se) { 
          // Do nothing... If we couldn't insert the record we'll realize it 
          // when we try to execute the statement below.
      }      
      // Insert a record into the poller info table indicating that the transaction 
      // is a target for the resend process      
      values.add("RESEND");  
      // These values fill the placeholders of pollerSQLString in order: POLLER_TYPE, bin index,
      // BC_TRANS_ID, PROTOCOL_NAME, AUX1.
      values.add(resendBinIndex);
      values.add(transactionContextID);
      values.add(protocol);
      if (schedulerAction != null) {
        values.add(schedulerAction); 
      }
      
      try {
        // A duplicate-key SQL error ends the method without an error. Other SQL errors propagate
        // to the rollback below, wrapped in a new B2BException.
        mAuditDBHandle.executeTransactionStatement(transaction, pstmt, values);
      }
      catch (B2BException be) {
		      Exception subE = be.getSubException();
		      if (!(subE instanceof java.sql.SQLException)) throw be;
		      if (subE instanceof java.sql.SQLException) {
		          SQLException se = (SQLException)subE;
			      try {
			      	if (JDBCUtil.isDuplicateException(mAuditDBHandle.mDBType,
			              se.getErrorCode())) {
			      		// May be duplicate rec. that hasn't been cleaned up after an
			      		// abnormal process termination
			      		mAuditDBHandle.closeTransactionWithoutCommit(transaction);
			      		return;
			      	}
	      	        // (Else) Throw it up...
		      		throw be;
		      	}
			    catch(Exception e) {
		          // (Else) Throw it up...  
		          throw be;
			    }
		      } 
      }    
      
      // Commit transaction
      mAuditDBHandle.closeTransaction(transaction);
      // * Transaction is now closed *
      

      // No exception if we get to this point. 
      return;
    }
    catch (B2BException e) {
      // Rollback is best effort. A failure here is ignored so that the original error is the one
      // reported.
      if (transaction != null) {
        try { 
          mAuditDBHandle.closeTransactionWithoutCommit(transaction); 
        } 
        catch(B2BException be) { 
        }
      }
      throw new B2BException("Error resending transaction. ", e);
    } finally {
      // The prepared statement is released on every path, including the early return for a
      // duplicate record.
      if (pstmt != null) {
         try { 
           JDBCUtil.releasePreparedStatement(pstmt); 
         } 
         catch (SQLException se) { 
         }   	
      }
    }
  }
  
  /**
   * Use to insert entry into BC_POLLER_INFO table to mark for
   * resend.<p>
   * Contains the following SQL literal definition where one or more
   * bind parameters may be contained in the SQL statement; bind parameters
   * are designated with a question mark ("?") character.
   * <p>
   */
  protected String pollerSQLString = 
              "INSERT INTO BC_POLLER_INFO ( POLLER_TYPE, "
            + TransactionEntry.BININDEX + ", "
            + "BC_TRANS_ID" + ", "
            + "PROTOCOL_NAME" + ", "
            + "AUX1" + "   ) VALUES ( ?, ?, ?, ?, ? )";	
  
  	/**
  	 *  Executes a scheduled task batch with the task ID equivalent to the given batch ID.
  	 * 
  	 * @param taskID
  	 * @return
  	 */
    public int executeSchdBatch(String taskID)   {
	   
	   return 0;
   }

   /**
    * Executes a scheduled transmission protocol task with the task ID equivalent to the given transaction ID.
    * @param txnID
    * @return
    */      
   public int executeSchdTransmission(final String txnID)   {
   
	   return 0;
   }

  
  /**
   * Add the task into the scheduler task table and increment the numTX,
   * if max-number-transmission > 1
   * @param instanceName
   * @param protocolName
   * @param taskType
   * @param taskName
   * @param taskInfo
   * @param hostName
   * @param tpName
   * @param maxNumTx, 0=infinite
   * @return
   * @throws Exception
   */
  public SchdTaskContext addOrUpdateSchdTransmission(
    	String instanceName, String protocolName, String protocolVersion, 
		String taskType, String taskName, String taskInfo, 
		String hostName, String tpName, ISchdTransmissionsInfo schedulerInfo, int maxNumTx) throws Exception{
 	 
	  // This overload passes no aux values and uses the default of no cross-VM locking.
	  return addOrUpdateSchdTransmission(
		    instanceName, protocolName, protocolVersion, 
			taskType, taskName, taskInfo, 
			hostName, tpName, schedulerInfo, maxNumTx,
			null, null, null, null, null);
  }
  
  /**
   * 
   * @param instanceName
   * @param protocolName
   * @param taskType
   * @param taskName
   * @param taskInfo
   * @param hostName
   * @param tpName
   * @param maxNumTx, 0=infinite
   * @param aux1
   * @param aux2
   * @param aux3
   * @param aux4
   * @param aux5
   * @return
   * @throws Exception
   */
  public SchdTaskContext addOrUpdateSchdTransmission(
	String instanceName, String protocolName, String protocolVersion, 
	String taskType, String taskName, String taskInfo, 
	String hostName, String tpName, ISchdTransmissionsInfo schedulerInfo, int maxNumTx,
    	String aux1, String aux2, String aux3, String aux4, String aux5	) throws Exception{
 	 
	  // Cross-VM locking is off here, so only the in-VM lock serializes callers.
	  return addOrUpdateSchdTransmission(
		    instanceName, protocolName, protocolVersion, 
			taskType, taskName, taskInfo, 
			hostName, tpName, schedulerInfo, maxNumTx,
			false, aux1, aux2, aux3, aux4, aux5);
  }
  
  /**
   * Add the task into the scheduler task table and increment the numTX,
   * if max-num-transmission > 1
   * @param instanceName
   * @param protocolName
   * @param taskType
   * @param taskName
   * @param taskInfo
   * @param hostName
   * @param tpName
   * @param maxNumTx, 0=infinite
   * @param syncAcrossVMs (If 'false', there is no synchronization.  
   *        If 'true', duplicated tasks will be prevented across multiple VMs - 
   *        This setting is not reccommended because of the risk of deadlock. 
   *        Use at your risk!)  
   * @return
   * @throws Exception
   */
  public SchdTaskContext addOrUpdateSchdTransmission(
	String instanceName, String protocolName, String protocolVersion, 
	String taskType, String taskName, String taskInfo, 
	String hostName, String tpName, ISchdTransmissionsInfo schedulerInfo, 
	int maxNumTx, boolean syncAcrossVMs,
    String aux1, String aux2, String aux3, String aux4, String aux5	) throws Exception{
 	 
  	// The lookup and the insert or update below all run while holding the static localLock.
  	// Without that lock, two threads in this VM could both find no open task and both create one.
  	// The database lock, taken only when syncAcrossVMs is true, extends the same rule across VMs,
  	// keyed by task name.
  	String taskID = null;
  	long taskIndex = 0;
  	int taskTxCount = 0;
  	boolean createNewTask = true;
  	String status = "PENDING"; 
  	SchdTaskContext task = null;
  	// Synchronize static invocations on the static lock within this VM
  	synchronized (localLock) {
  	  
  	  // Get reference to the static DBLock
  	  DBLock dbLockMgr = DBLock.getDBLock();
  	  ILock lock = null;
	  
	    try {
	    // Synchronize using the DBLock mechanism if a lock is available
	  	if (syncAcrossVMs) {
	  	  try { 
  	        // Request for lock, expire in 5 minutes, and time out in 10 minutes
 	        lock = syncAcrossVMs(dbLockMgr, taskName,
 	      		          300000, 
 	                      600000);
 	        if (trace.isDebug()){
 		    	trace.debug("+++ Successfully acquired DBLock used for synchronizing transaction batching. ");
 		    }
	      }
	      catch (Exception e) {
	        trace.error("Failed to add transaction into scheduled task due to the failure of acquiring DBLock. ");
	        throw e;
	      }
	  	}	   
      
  	Vector results = null;   
    // Do not query for the task if maxNumTx is 1 because it's a single scheduled transmission	
    if (maxNumTx != 1) {
		  // A limit of exactly 1 means every transaction gets its own task, so no lookup for an
		  // existing PENDING task is needed.
		  results = querySchdTransmission(protocolName, taskName, 
			 "PENDING");
		  if (trace.isDebug()) trace.debug("Found "+"PENDING" + " SCHEDULED TASK: ["
			+ protocolName +":"+taskName+"]"+"="+results);	  
		  
		  if (results.size() > 0) {
			  int index = 0;
			  while (index < results.size()) {
				task = (SchdTaskContext)results.get(index++);
			  	taskID = task.getTaskID();
			  	taskTxCount = task.getTxnCount().intValue() + 1;
			  	
			  	//Skip if this task is past due
			  	boolean due = (((new Date()).getTime() > task.getNextStartTime().getTime()))? true: false;
			  	// A task whose next start time has already passed is due to run, so it is never
			  	// joined. The new transaction goes to a later task or to a new one.
			  	if (due) continue;    
			  	// maxNumTx 0 allows an unlimited number of transmissions during a time window
			  	if (maxNumTx==0) {
			  	  createNewTask = false;
			  	  break;
			  	}
          // taskTxCount is the count this task would reach after adding the current transaction.
          // For example, with maxNumTx 3, a task holding 2 is joined (2 + 1 = 3 <= 3), while a
          // task holding 3 is passed over (4 > 3).
          if ( taskTxCount <= maxNumTx) {
			  	  createNewTask = false;
			  	  break;
			  	}
			  }
		  }
    }

    // Compute nextStartTime based on scheduler Info window
    SchedulerInfoChecker checker = new SchedulerInfoChecker(schedulerInfo);					 
    Date nextStartTime = checker.getNextStartTime();
    
		// The row count is incremented in SQL, and the returned context mirrors the new count, the
		// task ID and the recomputed start time. This keeps the caller's copy in line with the row
		// without reading it again.
		if (!createNewTask) {
		  //Update scheduled transmission
			updateSchdTransmissionTxnCount(taskID, "increment", schedulerInfo.toString(), 
					nextStartTime, new Integer(maxNumTx).toString(), "PENDING"); 
		  task.setTxnCount(new Integer(taskTxCount));
		  task.setTaskID(taskID);
		  task.setNextStartTime(nextStartTime);

		}  
		else {
		  //Add new scheduled transmission
		  taskID = UUIDHexGenerator.newUUID();
		  taskTxCount = 1;
		  String logContextID = UUIDHexGenerator.newUUID();
		  SchdTaskContext newTask = addSchdTransmission(instanceName, protocolName, protocolVersion, 
		    	taskID, taskType, taskName, taskInfo, hostName, tpName, schedulerInfo.toString(),
				nextStartTime, status, maxNumTx, logContextID, aux1, aux2, aux3, aux4, aux5);
		  task = newTask;
		  
		}

		} finally {
		// The database lock is released only when it was requested and actually obtained.
		if (syncAcrossVMs) {
		  // Release the lock
		  if ((dbLockMgr != null) && (lock != null)) {
		    exitSyncAcrossVMs(dbLockMgr, lock);
		    if (trace.isDebug()){
 		    	trace.debug("+++ Successfully released DBLock used for synchronizing transaction batching. ");
 		    } 
		  }
		}
		}
  	}  	    
	
  return task;
  }
  /**
   * 
   * @param instanceName
   * @param protocolName
   * @param protocolVersion
   * @param taskID
   * @param taskType
   * @param taskName
   * @param taskInfo
   * @param hostName
   * @param tpName
   * @param schedulerInfo
   * @param nextStartTime
   * @param status
   * @param maxNumTx, 0=infinite
   * @param logID
   * @param aux1
   * @param aux2
   * @param aux3
   * @param aux4
   * @param aux5
   * @return
   * @throws Exception
   */
  
  public SchdTaskContext addSchdTransmission(
    String instanceName, String protocolName, String protocolVersion, 
    String taskID, String taskType, String taskName, String taskInfo, 
    String hostName, String tpName, String schedulerInfo, Date nextStartTime, 
    String status, int maxNumTx,
    String logID, String aux1, String aux2, String aux3, String aux4, String aux5)
    throws Exception{
  
    Hashtable newTask = new Hashtable();
    // The context comes from the BC_SCHEDULER factory and is cast to SchdTaskContext. Any other
    // type fails with ClassCastException.
    SchdTaskContext taskContext = (SchdTaskContext)DbAccessFactory.createTransactionContext("BC_SCHEDULER"); 
 
    // Required fields are checked before truncation, because maybeTruncate cannot accept null.
    if (instanceName == null){
        throw new Exception("SchdTaskDbAccess: Required installation name is null" );
    }
    if (protocolName == null){
        throw new Exception("SchdTaskDbAccess: Required protocol Name is null" );
    }
    if (protocolVersion == null){
        throw new Exception("SchdTaskDbAccess: Required protocol Version is null" );
    }     
    if (taskID == null){
        throw new Exception("SchdTaskDbAccess: Required task ID is null" );
    }     
    
    // Ensure field lengths are correct for the datastore
    instanceName = maybeTruncate(instanceName, 
    		                         32);
    taskContext.setInstallationName(instanceName);
    
    protocolName = maybeTruncate(protocolName, 
    		                         32);  
    taskContext.setProtocolName(protocolName);

    protocolVersion = maybeTruncate(protocolVersion, 
    		                         32);      
    taskContext.setProtocolVersion(protocolVersion);    
    
    taskID = maybeTruncate(taskID, 64);
    taskContext.setTaskID(taskID); 
    
    if (taskName != null){
      taskName = maybeTruncate(taskName, 
                                 64);
      taskContext.setTaskName(taskName);
    }
    
    if (taskType != null){
      taskType = maybeTruncate(taskType, 
                                 32);
      taskContext.setTaskType(taskType);
    }
    
    if (taskInfo != null) { 
      taskInfo = maybeTruncate(taskInfo, 512);
      taskContext.setTaskInfo(taskInfo);
    }
    
    if (hostName != null){
      hostName = maybeTruncate(hostName, 128);
      taskContext.setHostName(hostName);
    }
    if (tpName != null){    
      tpName = maybeTruncate(tpName, 128);
      taskContext.setTpName(tpName);
    }
    if (schedulerInfo != null){
      schedulerInfo = maybeTruncate(schedulerInfo, 128);
       taskContext.setSchedulerInfo(schedulerInfo);
    }

    
    if (logID != null){
      logID = maybeTruncate(logID, 64);
      taskContext.setLogContextID(logID);
    }
    
    if (aux1 != null){    
      aux1 = maybeTruncate(aux1, 512);
      taskContext.setAux1(aux1);
    }
    
    if (aux2 != null){    
      aux2 = maybeTruncate(aux2, 512);
      taskContext.setAux2(aux2);
    }
    
    if (aux3 != null){    
      aux3 = maybeTruncate(aux3, 512);
      taskContext.setAux3(aux3);
    }
    
    if (aux4 != null){    
      aux4 = maybeTruncate(aux4, 512);
      taskContext.setAux4(aux4);
    }

    if (aux5 != null){    
      aux5 = maybeTruncate(aux5, 512);
      taskContext.setAux5(aux5);
    }

    taskContext.setStatus(status);
    
    // The stored next start time is cut to whole seconds by subtracting the millisecond remainder.
    // For example, 1234567 ms becomes 1234567 - 567 = 1234000 ms. The update methods do the same,
    // so every value written to the next-start-time column has no millisecond part.
    if (nextStartTime != null){
      // Get a copy of timestamp truncated to whole seconds 
	  Timestamp ts = new Timestamp(nextStartTime.getTime() - (nextStartTime.getTime()%1000));
	  taskContext.setNextStartTime(ts);
    } 
    
    // max number of transmission
    if (maxNumTx > 0) 
      taskContext.setMaxNumTxn( new Integer(maxNumTx));
    else
      taskContext.setMaxNumTxn( new Integer(0));
    // A new task starts with a count of 1 because it is created for its first transaction. A limit
    // of 0 or less is stored as 0, which means unlimited.
    taskContext.setTxnCount( new Integer(1));
    taskContext.setTaskHandler("Protocols");
     
    long binIndex = -1; 
 
    // add scheduler task
    try {
      binIndex = schedulerDbAccess.AddTask( taskContext);
    }
    catch (Exception ex) {
      throw ex;
    }
    
    if (trace.isDebug()) 
    	trace.debug("Add scheduled task["+taskID+"]" + "=" + "PENDING"); 
    return taskContext;
  }
  
  /**
   * Updates the scheduler information of the transmission periodically
   * @param taskID
   * @param schedulerInfo
   * @param nextStartTime
   * @param maxNumTx
   * @return
   * @throws Exception
   */
  public int updateSchdTransmission(String taskID, String schedulerInfo, Date nextStartTime, int maxNumTx) 
  throws Exception {
	  
	int nTask=0;

    // The count is incremented inside the UPDATE itself, so concurrent increments on the same row
    // are not lost. schedulerInfo and nextStartTime must not be null, since both are dereferenced.
    // The values must follow the placeholder order: timestamp, scheduler info, start time, max
    // count, status, task ID.
    String stmt = "update " + schdTaskTablename + " " 
    	+ "set " +  SchdTaskContext.SCHDTASK_TXCOUNT + " = " + SchdTaskContext.SCHDTASK_TXCOUNT + " + 1 " + ", "
        	+ SchdTaskContext.SCHDTASK_TS + " = ? " + ", "
        	+ SchdTaskContext.SCHDTASK_SCHEDULERINFO + " = ? " + ", "
    		+ SchdTaskContext.SCHDTASK_NEXTSTARTTIME + " = ? " + ", "  
    		+ SchdTaskContext.SCHDTASK_MAXNUMTX + " = ? " + ", "    		  	
            + SchdTaskContext.SCHDTASK_STATUS + " = ? "            
            + "where " + SchdTaskContext.SCHDTASK_TASKID + " = ? ";

    ArrayList values = new ArrayList(); 
    values.add( new Timestamp((new Date()).getTime()));  
    values.add( maybeTruncate(schedulerInfo, 128));  
    // Get a copy of timestamp truncated to whole seconds 
	Timestamp ts = new Timestamp(nextStartTime.getTime() - (nextStartTime.getTime()%1000));
    values.add( ts);
    values.add( new Integer(maxNumTx));
    values.add( "PENDING");    
    values.add( taskID);

    nTask = schedulerDbAccess.taskUpdate( stmt, values);
    stmt = null;
    if (trace.isDebug()) trace.debug("SCHEDULED TASK: Update scheduled Task["+taskID+"]" + "=" + "PENDING");        		  
    return nTask;
  }
  
  
  /**
   * Update the nextStartTime and number of transmission interval.
   * increment the number of transmission
   * 
   * @param taskID
   * @param txCountFlag
   * @param schedulerInfo
   * @param nextStartTime
   * @param maxNumTx
   * @param status
   * @return
   */
  public int updateSchdTransmissionTxnCount(String taskID, 
		  	String txCountFlag, String schedulerInfo, Date nextStartTime, String maxNumTx, String status) throws Exception{

	int nTask=0;

    // The SET clause is built piece by piece, and each optional column ends with ", ". The
    // timestamp and status columns are always appended last, so the list never ends with a comma.
    // For example, with "increment", a start time, maxNumTx "3" and a null status, the values are
    // [start, 3, now, "PENDING", taskID].
    String stmt = "update " + schdTaskTablename + " " 
    	+ "set ";
    
    ArrayList values = new ArrayList();
    
    //update the txCount
	if ( txCountFlag != null){
		// Any flag other than "increment" or "decrement", including null, leaves the transaction
		// count unchanged.
		if ( txCountFlag.equals("increment"))
			stmt += SchdTaskContext.SCHDTASK_TXCOUNT + " = " + SchdTaskContext.SCHDTASK_TXCOUNT + " + 1, ";
		else if ( txCountFlag.equals("decrement"))
			stmt += SchdTaskContext.SCHDTASK_TXCOUNT + " = " + SchdTaskContext.SCHDTASK_TXCOUNT + " - 1, ";
    }

	// set Scheduler information
	if (schedulerInfo != null) {
		stmt += SchdTaskContext.SCHDTASK_SCHEDULERINFO + " = ?, ";
		values.add( maybeTruncate(schedulerInfo, 128));
	}
	
	//update the nextStartTime
  	if ( nextStartTime != null) {
  		stmt += SchdTaskContext.SCHDTASK_NEXTSTARTTIME + " = ?, ";
		// Get a copy of timestamp truncated to whole seconds 
		Timestamp ts = new Timestamp(nextStartTime.getTime() - (nextStartTime.getTime()%1000));
		values.add( ts);
	}
	
  	if ( maxNumTx != null) {
  		stmt += SchdTaskContext.SCHDTASK_MAXNUMTX + " = ?, ";
  		// maxNumTx arrives as a string and must be numeric. new Integer throws
  		// NumberFormatException otherwise.
  		values.add( new Integer(maxNumTx));
	}
  	
	stmt +=  SchdTaskContext.SCHDTASK_TS + " = ?,";
	values.add( new Timestamp((new Date()).getTime()));

  	// update status  	
  	if ( status != null ){
		// A null status is written as PENDING.
		stmt += SchdTaskContext.SCHDTASK_STATUS + " = ? ";
		values.add( status);   
  	}
  	else {
		stmt += SchdTaskContext.SCHDTASK_STATUS + " = ? ";
		values.add( "PENDING");  		
  	}
  	stmt +=  "where " + SchdTaskContext.SCHDTASK_TASKID + " = ? ";
  	
    values.add( taskID);
    
    nTask = schedulerDbAccess.taskUpdate( stmt, values);
    stmt = null;
    if (trace.isDebug()) trace.debug("SCHEDULED TASK: Update scheduled task["+taskID+"]" + "=" + "PENDING");        		  
    return nTask;
  }
  
  /**
   * Update the status of the scheduled transmission.
   * 
   * @param taskID
   * @param status
   * @return
   */
  
  public int updateSchdTransmissionStatus(String taskID, String status) throws Exception {
	  // Passing null info leaves the task info column unchanged.
	  return updateSchdTransmissionStatus( taskID, status, null);	  
  }
  
  /**
   * Update the status of the scheduled transmission.
   * 
   * @param taskID
   * @param status
   * @param info
   * @return
   */
  public int updateSchdTransmissionStatus(String taskID, String status, String info) throws Exception {

	// Special handling for RUNNING status
    if (status.equals("RUNNING")) {
    	// See if this transaction has already been run recently - If so ...
    	if (isMRUTaskID(taskID)) {
    		// Skip update now, since we already handled it recently...
    		return 0;
    	}
    	// (Else) Carry on with update to Running
    }
    else if (status.equals("QUEUED")) {
    	// Go ahead and remove from the MRU (Most Recently Used) Task ID Cache
    	// This enables the RUNNING status to occur again.
    	removeMRUTaskID(taskID);
    }

    // Create the update statement
    String stmt = "update " + schdTaskTablename + " " 
    	+ "set " +
        SchdTaskContext.SCHDTASK_TS + " = ? " + ", "
        + SchdTaskContext.SCHDTASK_STATUS + " = ? "
        + (info == null ? "" : ", " + SchdTaskContext.SCHDTASK_TASKINFO + " = ? ")  
        + "where " + SchdTaskContext.SCHDTASK_TASKID + " = ? ";

    int nRowsUpdated = 0;

    ArrayList values = new ArrayList(); 
    values.add( new Timestamp((new Date()).getTime()));  
    values.add( status);
    if (info != null) values.add( info); 
    values.add( taskID);
    
    // Restrict the update to the expected previous status:
    // QUEUED from QUEUED_MARKED, QUEUED_MARKED from PENDING, COMPLETED from RUNNING.
    if (status.equals("QUEUED")) {
      stmt += " and " + SchdTaskContext.SCHDTASK_STATUS + " = ? ";
      values.add("QUEUED_MARKED");
    }
    else if (status.equals("QUEUED_MARKED")){
      stmt += " and " + SchdTaskContext.SCHDTASK_STATUS + " = ? ";
      values.add("PENDING");
    }
    else if (status.equals("COMPLETED")){
      stmt += " and " + SchdTaskContext.SCHDTASK_STATUS + " = ? ";
      values.add("RUNNING");
    }
    
    // The returned row count lets callers detect a state change that lost a race. For QUEUED,
    // QUEUED_MARKED and COMPLETED, a row that is no longer in the expected previous status is not
    // touched and 0 is returned. Other statuses are written unconditionally.
    nRowsUpdated = schedulerDbAccess.taskUpdate( stmt, values);
    stmt = null;
    if (trace.isDebug()) trace.debug("SCHEDULED TASK: Update scheduled Task["+taskID+"]" + "=" + status + ": updated=" + nRowsUpdated);        		  
    return nRowsUpdated;
  }
  
  /**
   * Query all due scheduled tasks under the prequalified time window 
   * @param instanceName
   * @return
   * @throws B2BException
   */
  public Vector queryDueTransmissions(String instanceName) throws B2BException {
    
	  // A PENDING Protocols task counts as due in two cases: its next start time has passed, or it
	  // has reached a positive transmission limit. For example, with a limit of 3 and a count of
	  // 3, it is due before its start time. Results come oldest-update first.
	  String stmt = "select * from " + schdTaskTablename + " " 
	   + "where " 
	   + "( " + SchdTaskContext.SCHDTASK_NEXTSTARTTIME + " < ? " 
	   + " or "
   + "( " + SchdTaskContext.SCHDTASK_TXCOUNT + " >= "    + SchdTaskContext.SCHDTASK_MAXNUMTX
	   	   + " and " + SchdTaskContext.SCHDTASK_MAXNUMTX + " > 0 " + ") " + ") "
	   + " and " 

	   + "( " + SchdTaskContext.SCHDTASK_STATUS + " = ? " + ") "
       + " and " 
	   + "( " + SchdTaskContext.SCHDTASK_HANDLER + " = ? " + ") "
	   + "order by " + SchdTaskContext.SCHDTASK_TS
	   ;

	  ArrayList values = new ArrayList();
	  values.add( new Timestamp((new Date()).getTime()));
	  values.add( "PENDING");
	  values.add( "Protocols");
	  Vector results = null, dueTasks = null;
 
    results = schedulerDbAccess.taskQuery( stmt, values);
	  if ((results!=null) && results.size() > 0){
      HashMap tpMap = new HashMap();
		  dueTasks = new Vector();
		  if (trace.isDebug()) trace.debug("SCHEDULED TASK: Query due scheduled task["+ instanceName + "]" + ".size(prequalified)" + "=" + results.size());
		  
		  Hashtable task = null;
		  for (int i=0;i<results.size();i++) {

			  task = (Hashtable)results.get(i);

			  //Skip if the Protocol is not installed
        String tpName = getSchdTaskTpName(task);
        String hostName = getSchdTaskHostName(task);
			  String protocol = getSchdTaskProtocolName(task);
			  // Tasks whose protocol is missing or not installed in this runtime are dropped
			  // before any configuration is read.
			  if (protocol == null || !RuntimeBootstrap.sIsProtocolInstalled(protocol))
          continue;
			  
        // The window check is cached per host name, partner name and protocol for this call, so each pair's
        // configuration is read once. A pair with no configuration is not cached and is skipped
        // every time.
        Boolean addTask = (Boolean)tpMap.get(hostName+tpName+protocol);
        if (null==addTask) {
          ISchdTransmissionsInfo schedulerInfo = getSchdTransmissionConfigInfo(hostName, tpName, protocol);
          if (schedulerInfo == null){ 
				    trace.error("ERROR: Scheduler Info of a scheduled task is unavailable. This scheduled task cannot be executed. "+
					    "Host: " +	 (hostName == null ? "NA" : hostName) +
					    "Partner: " + (tpName == null ? "NA" : tpName) +
					    "Protocol: " + (protocol == null ? "NA" : protocol)
				    );
					  continue;
				  }
          
          SchedulerInfoChecker checker = new SchedulerInfoChecker(schedulerInfo);				 
          checker.getNextStartTime();
  				addTask = new Boolean(checker.isCurrentTimeInWindow());
 				  tpMap.put(hostName+tpName+protocol, addTask);
  			}			
  			if (addTask.booleanValue()) {
	  			trace.info("SCHEDULED TASK: Found due scheduled Task["+i+"] for " + tpName);
  			  dueTasks.add( task);
        } else if (trace.isDebug()) {
          trace.debug("SCHEDULED TASK: Skip due scheduled Task["+i+"] for " + tpName);     			        	
        }

			}
		}
    // The method returns null, not an empty Vector, when the query finds no prequalified rows.
    // Callers must handle both.
    if ( (null != dueTasks))
      trace.info("SCHEDULED TASK: Qualiifed due scheduled Task["+ instanceName + "]" + ".size" + "=" + dueTasks.size());   					  		
    return dueTasks;
  }

  /**
   * Determine if the scheduled transmission is currently due ie. nextStartTime < currentTime
   * @param taskID
   * @return
   */
  public boolean isSchdTransmissionDue(String taskID) throws Exception {

    // This uses the same due condition as queryDueTransmissions, but it also accepts QUEUED rows.
    // It checks neither the time window nor the installation.
    String stmt = "select * from " + schdTaskTablename + " " 
        + "where " 
        + "( " + SchdTaskContext.SCHDTASK_NEXTSTARTTIME + " < ? " 
        + " or "
        + "( " + SchdTaskContext.SCHDTASK_TXCOUNT + " >= "    + SchdTaskContext.SCHDTASK_MAXNUMTX
        	   + " and " + SchdTaskContext.SCHDTASK_MAXNUMTX + " > 0 " + ") " + ") "	+ " and "	+ "("
        + SchdTaskContext.SCHDTASK_STATUS + " = ? "	+ " or "	+ SchdTaskContext.SCHDTASK_STATUS + " = ? "
        + ") "	+ " and "											                            
        + " ( " + SchdTaskContext.SCHDTASK_TASKID + " = ? " + ") "
        + " and " 
        + " ( " + SchdTaskContext.SCHDTASK_HANDLER + " = ? " + ") "
        ;
  
    ArrayList values = new ArrayList();
    values.add( new Timestamp((new Date()).getTime()));
    values.add( "PENDING");	
    values.add( "QUEUED");
    values.add( taskID);
    values.add( "Protocols");
  
    Vector results = null;
   try {
     results = schedulerDbAccess.taskQuery( stmt, values);
    }
    catch (Exception ex) {
      trace.error(ex);
      throw ex;
    }
    
    // The task is due when at least one row matches. A null result counts as not due.
    boolean due = (null != results) && (results.size() > 0);
    if (trace.isDebug()) trace.debug("SCHEDULED TASK: Update scheduled task["+taskID+"]" + "=" + results);
    if (trace.isDebug()) trace.debug("SCHEDULED TASK: Is scheduled task["+taskID+"]" + " due = " + due);    
    return due;
  }    
  
  /**
   * Query scheduled transmission by ID
   * @param taskID
   * @return
   * @throws Exception
   */
  public Vector querySchdTransmissionByID(String taskID) throws Exception {
	Vector results = null;
	Hashtable values = new Hashtable();
	
	// A null task ID adds no criterion to the lookup.
	if (taskID != null) {
		taskID = maybeTruncate(taskID, 64);
		values.put( SchdTaskContext.SCHDTASK_TASKID, taskID);
	}
    
    try {
    	results = schedulerDbAccess.lookupTask(values);
    }
    catch (Exception ex) {
    	trace.error(ex);
    	throw ex;
    }
    if (trace.isDebug()) trace.debug("SCHEDULED TASK: Query scheduled task["+taskID+"]" + "=" + results);
    return results;
  }
  

  /**
   * Query scheduled transmission by ID
   * @param taskID
   * @param status
   * @return
   * @throws Exception
   */
  public Vector querySchdTransmission(String taskID, String status) throws Exception { 
    return querySchdTransmission(null, taskID, null, status);
  }

  /**
   * Query scheduled transmission by task name
   * @param protocolName
   * @param taskName
   * @param status
   * @return
   * @throws Exception
   */ 
  public Vector querySchdTransmission(String protocolName, String taskName, String status) throws Exception {
    return querySchdTransmission(protocolName, null, taskName, status);
  }
   
  /**
   * Query scheduled transmission with protocol, ID, task name and status
   * @param protocolName
   * @param taskID
   * @param taskName
   * @param status
   * @return
   * @throws Exception
   */
  public Vector querySchdTransmission(String protocolName, String taskID, String taskName, String status)
    throws Exception {
  
  	Vector results=null;
    Hashtable values = new Hashtable();

    // Only the arguments that are not null become lookup criteria. The text values are truncated
    // to the column widths used when the rows were written.
    if (status != null)
     values.put( SchdTaskContext.SCHDTASK_STATUS, status);
    
 	if (protocolName != null) {
 		protocolName = maybeTruncate(protocolName, 32);
 		values.put( SchdTaskContext.SCHDTASK_PROTOCOLNAME, protocolName);
 	}
 	if (taskID != null) {
 		taskID = maybeTruncate(taskID, 64);
 		values.put( SchdTaskContext.SCHDTASK_TASKID, taskID);
 	}
 	if (taskName != null) {
 		taskName = maybeTruncate(taskName, 64);
 		values.put( SchdTaskContext.SCHDTASK_TASKNAME, taskName);
 	}
    try {
    	results = schedulerDbAccess.lookupTask(values);
    }
    catch (Exception ex) {
    	trace.error(ex);
    	throw ex;
    }
    return results;
  }
  
  /**
   * Register a scheduler task for a action handler to run
   * @param task
   * @throws B2BException
   */
  public void registerSchdTask(SchdTaskContext task) throws B2BException {

    String taskHandler = task.getTaskHandler();
    // A task without a handler is rejected before anything is written.
    if ( taskHandler == null)
      throw new B2BException("Scheduled task handler is not specified.");
   
    // Add the task into scheduling database
    schedulerDbAccess.AddTask(task);
  }

  /**
   * Query all due scheduled task with task type = "ScheduledTask"
   * The scheduler task table contains tasks which should be run by other scheduler action handlers.
   * @param instanceName
   * @return
   * @throws B2BException
   */
  public Vector queryDueTasks(String instanceName) throws B2BException {
  
  // Selects ScheduledTask rows for this installation, compared against the current time on the
  // next start column. The operator codes are those defined by Condition and Criteria.
  Condition con1 = new Condition( SchdTaskContext.SCHDTASK_TASKTYPE
       , 0, "ScheduledTask");
  Criteria criteria = new Criteria(con1);

  Condition con2 = new Condition(SchdTaskContext.SCHDTASK_NEXTSTARTTIME
       , 3, new Timestamp((new Date()).getTime()));
  criteria.addCondition( 1, con2);
  Condition con3 = new Condition( SchdTaskContext.SCHDTASK_INSTALLATIONNAME
       , 0, instanceName);
  criteria.addCondition( 1, con3);
  

  return schedulerDbAccess.lookupTask(criteria);
  }
  
  

  /**
   * Update the status of a scheduled task
   * @param taskID
   * @param status
   * @param info
   * @return
   * @throws B2BException
   */
  public int updateSchdTaskStatus(String taskID, String status, String info) throws B2BException {
	  // Passing a null start time leaves the stored next start time unchanged.
	  return updateSchdTask( taskID, status, null, info);
  }
  /**
   * Update the status of a scheduled task
   * @param taskID
   * @param status
   * @param nextStartTime
   * @param info
   * @return
   * @throws B2BException
   */
  public int updateSchdTask(String taskID, String status, Date nextStartTime, String info) throws B2BException {
	
    int nRowsUpdated = 0;
    // Unlike updateSchdTransmissionStatus, this update has no expected-status guard. The values
    // must follow the placeholder order: timestamp, status, then info and start time when given,
    // then task ID.
    String stmt = "update " + schdTaskTablename + " " 
    	+ "set " +
        SchdTaskContext.SCHDTASK_TS + " = ? " + ", "
        + SchdTaskContext.SCHDTASK_STATUS + " = ? "
        + (info == null ? "" : ", " + SchdTaskContext.SCHDTASK_TASKINFO + " = ? ")
        + (nextStartTime == null ? "" : ", " + SchdTaskContext.SCHDTASK_NEXTSTARTTIME + " = ? ")
        + "where " + SchdTaskContext.SCHDTASK_TASKID + " = ? ";

    ArrayList values = new ArrayList(); 
    values.add( new Timestamp((new Date()).getTime()));  
    values.add( status);
    if (info != null) values.add( info);
    if (nextStartTime != null) {
	  Timestamp ts = new Timestamp(nextStartTime.getTime() - (nextStartTime.getTime()%1000));
      values.add( ts);
    }
    values.add( taskID);

    nRowsUpdated = schedulerDbAccess.taskUpdate( stmt, values);
    stmt = null;
    if (trace.isDebug()) trace.debug("SCHEDULED TASK: Update scheduled task["+taskID+"]" + "=" + status + ": updated=" + nRowsUpdated);        		  
    return nRowsUpdated;
  }

  /**
   * Query scheduled task with taskType and taskhandler
   * @param instanceName
   * @param taskType
   * @param taskHandler
   * @return
   * @throws Exception
   */
  public Vector querySchdTask( String instanceName, String taskType, 
    		String taskHandler) throws Exception{
  	
    Vector results = null;
    Hashtable values = new Hashtable();
 
    if (taskHandler != null) {
   		if (instanceName != null) instanceName = maybeTruncate(instanceName, 32);
  		values.put( SchdTaskContext.SCHDTASK_HANDLER, taskHandler);
    }
    if (instanceName != null) {
  		instanceName = maybeTruncate(instanceName, 32);
  		values.put( SchdTaskContext.SCHDTASK_INSTALLATIONNAME, instanceName);
    }
   	if (taskType != null) {
   		taskType = maybeTruncate(taskType, 32);
   		values.put( SchdTaskContext.SCHDTASK_TASKTYPE, taskType);
   	}   

   	// execute the query
    try {
      results = schedulerDbAccess.lookupTask(values);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw ex;
    }

    if (results!= null && trace.isDebug()) trace.debug("SCHEDULED TASK: Query scheduled task["+ instanceName + ":" + ":"+ taskType + ":"+ taskHandler + "]" + "=" + results);   					  
    
    return results;
  }


  /**
   * Determine if the specified task ID occurs (or has occurred) within a recent session. This is to ensure a
   * BC component doesn't queue the same transaction for retry or other purpose when a thread request is already
   * outstanding to the BC Queue framework to do so.
   * 
   * @param taskID The task ID - should be unique.
   * @return true if the task ID is already in the MRU list, otherwise false (the ID is then added).
   */
  private boolean isMRUTaskID(String taskID) {    
	  // This check also records the ID. The first RUNNING update for a task goes through, and
	  // repeats return 0 without touching the row. This lasts until a QUEUED update removes the
	  // ID, or until enough newer IDs push it out of the list.
	  boolean mru = false;
      synchronized(mruRunningTaskIDs) {
          // The check and the append happen in one synchronized block, so two threads cannot both
          // see the same ID as new. The list is static and shared by every instance in this VM.
          if (mruRunningTaskIDs.size() > 0 && mruRunningTaskIDs.contains(taskID)) {
              // Log that an attempt was made to queue the same transaction
              if (trace.isDebug()) trace.debug("SCHEDULED TASK: Duplicate invocation detected: SchedulerLogAccess.isMRUTaskID[" +
                    taskID + "]");
              mru = true;
          }
          else {
              // (Else) Cache the item as running even though its not been updated yet.
              mruRunningTaskIDs.addLast(taskID);  
              // The list is capped at MRU_RUNNING_TASK_LIST_SIZE. With the default 100, adding a
              // 101st ID drops the oldest one.
              if( mruRunningTaskIDs.size() > MRU_RUNNING_TASK_LIST_SIZE ) {
                  // remove the oldest txn which is at the front of the list
                  mruRunningTaskIDs.removeFirst();
              }          	                  
          }
      }
      return mru;
  }

  /**
   * Remove the specified task ID from the list of current tasks. This is to ensure a
   * BC component doesn't queue the same transaction for retry or other purpose when a thread request is already
   * outstanding to the BC Queue framework to do so.
   * 
   * @param taskID The task ID - should be unique.
   * @return true if an entry was found and removed, otherwise false.
   */
  private boolean removeMRUTaskID(String taskID) {    
	  boolean mru = false;
      synchronized(mruRunningTaskIDs) {
          if (mruRunningTaskIDs.size() > 0) {
              mru = mruRunningTaskIDs.contains(taskID);
              if (mru) {
                  // Remove the entry
                  if (trace.isDebug()) trace.debug("SCHEDULED TASK: Removed from MRU task ID queue: " +
                 		"SchedulerLogAccess.removeMRUTaskID[" +	taskID + "]");
                  // An ID is only appended when it is absent, so it appears at most once, and a
                  // single remove clears it.
                  mru = mruRunningTaskIDs.remove(taskID);
              }
          }
      }
      return mru;
  }
  
  /**
   * @param task
   * @return
   */
	public int getSchdTaskTxnCount(Hashtable task) {
		int txCount = 0;
		// Row maps are keyed by upper-case column names, so every getter upper-cases the column
		// constant before the lookup.
		Object obj = task.get(SchdTaskContext.SCHDTASK_TXCOUNT.toUpperCase());
		if (obj != null) {
			// The value is parsed from its string form, so any numeric column type works as long
			// as it prints as a whole number. A missing column gives 0.
			txCount = (new Integer(obj.toString())).intValue();
		}
		return txCount;
	}

  /**
   * @param task
   * @return
   */
	public int getSchdTaskMaxNumTxn(Hashtable task) {
		int maxNumTx = 0;
		Object obj = task.get(SchdTaskContext.SCHDTASK_MAXNUMTX.toUpperCase());
		if (obj != null) {
			// A missing column gives 0, which callers treat as an unlimited number of
			// transmissions.
			maxNumTx = (new Integer(obj.toString())).intValue();
		}
		
		return maxNumTx;
	}

  /**
   * @param task
   * @return
   */
  public String getSchdTaskStatus(Hashtable task) {
    String status = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_STATUS.toUpperCase());
    if (obj != null) {
    	status = obj.toString();
    }
    return status;
  }  

  /**
   * @param task
   * @return
   */
  public Date getSchdTaskNextStartTime(Hashtable task) {
    Date nextStartTime = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_NEXTSTARTTIME.toUpperCase());
    if (obj != null) {
    	// The column is expected to hold a java.util.Date or a subclass such as
    	// java.sql.Timestamp. Any other type fails the cast.
    	nextStartTime = (Date)obj;
    }
    return nextStartTime;
  }

  /**
   * @param task
   * @return
   */
  public String getSchdTaskID(Hashtable task) {
    String taskID = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_TASKID.toUpperCase());
    if (obj != null) {
    	taskID = obj.toString();
    }
    return taskID;
  }
  
  /**
   * @param task
   * @return
   */
  public String getSchdTaskName(Hashtable task) {
    String taskName = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_TASKNAME.toUpperCase());
    if (obj != null) {
    	taskName = obj.toString();
    }
    return taskName;
  }

  /**
   * Get the type of the scheduled task
   * @param task
   * @return
   */
  public String getSchdTaskType(Hashtable task) {
    String value = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_TASKTYPE.toUpperCase());
    if (obj != null) {
    	value = obj.toString();
    }
    return value;
  }
  
  /**
   * Get the task info of the scheduled task
   * @param task
   * @return
   */
  public String getSchdTaskInfo(Hashtable task) {
    String taskInfo = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_TASKINFO.toUpperCase());
    if (obj != null) {
    	taskInfo = obj.toString();
    }
    return taskInfo;
  }

  /**
   * Get the target partner of the scheduled task
   * @param task
   * @return
   */
  public String getSchdTaskTpName(Hashtable task) {
    String value = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_TPNAME.toUpperCase());
    if (obj != null) {
    	value = obj.toString();
    }
    return value;
  }

  /**
   * Get the host name of the scheduled task
   * @param task
   * @return
   */
  public String getSchdTaskHostName(Hashtable task) {
    String value = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_HOSTNAME.toUpperCase());
    if (obj != null) {
    	value = obj.toString();
    }
    return value;
  }
  
  /**
   * Get the protocol's instance name of the scheduled task
   * @param task
   * @return
   */
  public String getSchdTaskInstanceName(Hashtable task) {
    String value = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_INSTALLATIONNAME.toUpperCase());
    if (obj != null) {
    	value = obj.toString();
    }
    return value;
  }  

  /**
   * @param task
   * @return
   */
  public String getSchdTaskProtocolName(Hashtable task) {
    String value = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_PROTOCOLNAME.toUpperCase());
    if (obj != null) {
    	value = obj.toString();
    }
    return value;
  } 

  /**
   * @param task
   * @return
   */
  public String getSchdTaskProtocolVersion (Hashtable task) {
    String value = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_PROTOCOLVERSION.toUpperCase());
    if (obj != null) {
    	value = obj.toString();
    }
    return value;
  } 

  /**
   * @param task
   * @return
   */
  public String getSchdTaskAux1(Hashtable task) {
    String value = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_AUX1.toUpperCase());
    if (obj != null) {
    	value = obj.toString();
    }
    return value;
  }
  
  /**
   * @param task
   * @return
   */
  public String getSchdTaskAux2(Hashtable task) {
    String value = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_AUX2.toUpperCase());
    if (obj != null) {
    	value = obj.toString();
    }
    return value;
  }
  
  /**
   * @param task
   * @return
   */
  public String getSchdTaskAux3(Hashtable task) {
    String value = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_AUX3.toUpperCase());
    if (obj != null) {
    	value = obj.toString();
    }
    return value;
  }

  /**
   * @param task
   * @return
   */
  public String getSchdTaskAux4(Hashtable task) {
    String value = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_AUX4.toUpperCase());
    if (obj != null) {
    	value = obj.toString();
    }
    return value;
  }

  /**
   * @param task
   * @return
   */
  public String getSchdTaskAux5(Hashtable task) {
    String value = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_AUX5.toUpperCase());
    if (obj != null) {
    	value = obj.toString();
    }
    return value;
  }

  /**
   * @param task
   * @return
   */
  public String getSchdTaskHandler(Hashtable task) {
    String value = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_HANDLER.toUpperCase());
    if (obj != null) {
    	value = obj.toString();
    }
    return value;
  }

  /**
   * @param task
   * @return
   */
  public String getLogContextID(Hashtable task) {
    String value = null;
    Object obj = task.get(SchdTaskContext.SCHDTASK_LOGID.toUpperCase());
    if (obj != null) {
    	value = obj.toString();
    }
    return value;
  }  

  /**
   * Get the scheduled transmission info for the host and partner from the protocol configuration
   * @param hostName
   * @param tpName
   * @param protocol
   * @return Scheduler Info 
   */
  protected ISchdTransmissionsInfo  getSchdTransmissionConfigInfo(String hostName,String tpName,
  		String protocol) {
	  // Both the host and the partner profile are looked up by name through the protocol's own
	  // configuration reader.
	  IConfigReader creader=repo.getReader(protocol);
	  ISchdTransmissionsInfo schdInfo=creader.getSchds(creader.getProfileByName(hostName), creader.getProfileByName(tpName));
	  return schdInfo;
  }

	
	/**
	 * Truncate the string to fieldWidth if over fieldWidth
	 * @param inputStr
	 * @param fieldWidth
	 * @return
	 */
	private static String maybeTruncate(String inputStr, int fieldWidth) {
	  // inputStr must not be null, because length() is called on it directly. That is why every
	  // caller checks for null first or passes a value it has already required.
	  if (inputStr.length() <= fieldWidth) {
	      return inputStr;
	  }
	  else {
	    // (Else) String is larger so truncate it with some chars indicating so...
		  if (fieldWidth > 3) {
			  // A value longer than fieldWidth keeps fieldWidth - 3 characters plus "...", so the
			  // result is exactly fieldWidth long. For example, a 40-character value with width 32
			  // becomes its first 29 characters followed by "...".
			  return inputStr.substring(0,fieldWidth - 3) + "...";
		  }
		  else {
			  // A width of 3 or less has no room for the "..." marker, so the value is cut with no
			  // marker.
			  return inputStr.substring(0,fieldWidth);
		  }
	  }
	}  
  /**
   * Trace the given message at debug level
   * @param traceLevel
   * @param msg
   */
  public void trace_it( BCTraceLevel traceLevel, String msg){
      // The level argument is not used; every message is written at debug level.
      trace.debug(msg);  	
  }  

  /**
   * Queue the transaction entry into the Queue table
   * @param transEntry
   * @return
   * @throws B2BException
   */
  public String queue( QueueTransactionEntry transEntry) throws B2BException {
	  return queueDbAccess.queue( transEntry);
  }

  /**
   * Remove the transaction entry from the queue table
   * @param queueID
   * @throws B2BException
   */
  public void deQueue( String queueID) throws B2BException {
	  queueDbAccess.deQueue( queueID);	  
  }
  
  /**
   * Query the queue table with queue ID
   * @param queueID
   * @return
   * @throws B2BException
   */
  public Vector getQueueDetailsByQueueID( String queueID) throws B2BException {
	  // The table name comes from the queue access handle. The queue ID is bound as a parameter.
	  String queueTableName = queueDbAccess.getQueueTablename();
	  String stmt = "select * from " + queueTableName + " " 
	  + "where " 
	  + "( " + QueueTransactionEntry.QUEUE_ID + " = ? " + ") "
	  ;

	  ArrayList values = new ArrayList();
	  values.add( queueID);

	  Vector results = queueDbAccess.queryBCQueue( stmt, values);
	  return results;
  }

private ILock syncAcrossVMs(DBLock dblock, String key, int lockExpireTime, int lockTimeOut) throws Exception {
  ILock lock=null;
  try {
    lock = dblock.requestLock(key, lockExpireTime, true, lockTimeOut );
  }
  catch (B2BException e) {
    if (lock != null) try { dblock.releaseLock(lock); } catch(B2BException e1) { }
    throw e;
  }
  catch (TimeoutException te) {    
    throw te;
  }
  return lock;
}
private void exitSyncAcrossVMs(DBLock dblock, ILock lock) throws B2BException {
  try {
    // A failed release is retried once. A second failure is ignored, so callers never see a
    // release error.
    dblock.releaseLock(lock);
  }
  catch (B2BException e) {
    if (lock != null) try { dblock.releaseLock(lock); } catch(B2BException e1) {}
  }
}

}
