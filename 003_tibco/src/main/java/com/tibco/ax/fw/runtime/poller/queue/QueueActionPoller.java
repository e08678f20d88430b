package com.tibco.ax.fw.runtime.poller.queue;

import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ILogView;
import com.tibco.ax.fw.db.QueueTransactionEntry;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerConfigurationError;
import com.tibco.ax.fw.runtime.poller.PollerRuntimeException;
import com.tibco.ax.fw.runtime.scheduler.SchedulerPersist;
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
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The Queue Action Poller supports Messaging Queue by polling the messaging 
 * queue action during a specified period 
 */
public class QueueActionPoller extends Poller implements ThreadPoolUser, IControlledJob
{
	static final long serialVersionUID = -5698779815528000067L;

	private BCTrace trace;

	private QActionPollerAccessImpl qPollerAccess;

    private SchedulerPersist schedulerPersist;
	
	private boolean isInit;
    
    /**
     * Seconds, per the completion debug message. 300 is used until server properties are read, and
     * again whenever they are missing or throw.
     */
    private long lastKnownPollingInterval = 300;

	// flag to mark if poller is enabled or not.
	private boolean wasEnabled = true;

	private ThreadPool mWorkerPool;
	
	private long currentPollingInterval;



	ILogView logview;


 // variable used during testing
	 static int testing_count = 0;



private boolean bSimulateHang = false;
/**
 * Latched by isSimulateHang once a hang is seen. The first poll after the flag is turned off
 * resets it, clears the monitor status and wakes the blocked worker.
 */
private boolean bCouldClear = false;
    
    /**
     * Constructor to access the poller utilities
     */
    public QueueActionPoller() {
    	mWorkerPool = new ThreadPool(1, 1, "QueueActionPoller-Pool", true, true);
    }	
	

	/**
	* Initializes the Message Queue Poller to be can start polling
	* @param trace BCTrace instance for logging 
	* @exception PollerConfigurationError If failure occurs during poller initialization
	*/
	public void onInit(BCTrace trace) throws PollerConfigurationError {
		
		QActionPollerAccessImpl.init();
		try {
			qPollerAccess = (QActionPollerAccessImpl) DbAccessFactory
					.getDbAccessHandle(IQActionPollerAccess.QUEUE_POLLER_DBACCESS);
		} catch (Exception e) {
			trace.error(e);
			throw new PollerConfigurationError(
					"QueueactionPoller: initialization failed. ", e);
		}
		// The instance is kept across onCleanup/onInit only if it is non-null. If getInstance
		// fails, the failure is only traced and isInit stays false, so onPollEvent returns 300
		// without polling.
		if( schedulerPersist == null ) {
			try {
			schedulerPersist = SchedulerPersist.getInstance();
			} catch (B2BException be)
			{
				 trace.trace(BCTraceLevel.DEBUG, be);
			}		
    	}
    	
		// Stored only after both lookups. The failure paths above use the parameter.
		this.trace = trace;
		if (qPollerAccess != null && schedulerPersist != null) {
			isInit = true;
		}
	}

	/**
	* Called during regular intervals to send/cancel queued transactions.
	* 
	* @param trace BCTrace instance for logging
	* @return the next time when the message send/cancel action is needed 
	*/
	public long onPollEvent(BCTrace trace) {
		// Once poller has hanged, its status keeps as polling and never go on.
		// During the hanging, a thread will block on purpose. That way, poller
		// thread pool keeps one thread for the poller. Once un-hang user case
		// is handled, poller will go on to get status cleared in PollerStatusMonitorThread.
		if (!isInit)
			return 300L;
		
		currentPollingInterval = getPollingInterval(trace);
		
		bSimulateHang = isSimulateHang(trace);

		// This runs only on the first poll after the simulate-hang flag goes from on to off.
		if (bCouldClear && !bSimulateHang)
		{
			bCouldClear = false;

			JmxServiceContext.getInstance().getPollerStatusMonitorThread().clearPollerStatus(this.getClass().getName());
			
			// un-hang the hanging thread.
			// one thread is hanging with one task if it is hanging.
			synchronized(this) {
				// notifyAll needs this object's monitor, the same one doQueueAction waits on.
				notifyAll();
			}
		}
		
		JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerInterval(this.getClass().getName(), currentPollingInterval);
		
		// When disabled, the interval is still reported to the monitor and returned, so polling
		// keeps being scheduled and resumes once re-enabled.
		boolean enabled = isEnabled(trace);

		if (!enabled) {
			if (trace.isDebug())
				trace.debug("Message Queue Poller disabled, exit.");
			return currentPollingInterval;
		}else {
			if (trace.isDebug())
				trace.debug("Message Queue Poller starts ...");
		}

		boolean ifDestroy = false;
		
		
		if (ifDestroy) {
			if(trace.isError()) {
				trace.error("QueueActionPoller forcing completion due to excessive processing time");
			}
			mWorkerPool.deepDestroy();			 		
		}
	
		mWorkerPool.schedule(this);

		return currentPollingInterval;
	}
	
	/**
	 * duplicated from IControlledJob
	 */
	public void execute() {
		execute(null);
	}
	
    /** 
     * duplicated from IControlledJob
     */
	public void execute(IJobController jc) {
		doQueueAction(jc);
		
		// doQueueAction catches its own exceptions, so this completion time is recorded even after
		// a failed batch.
		JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerLastCompleteTime(this.getClass().getName(), System.currentTimeMillis());
	}

	/** 
	 * duplicated from IControlledJob
	 */
	public void destroy() {
		 // release resources here
	}
	
	
	/**
	 * Releases a simulated hang and destroys the worker pool threads.
	 */
	public void resetPoller() {
		// The worker is woken only for a simulated hang. The pool is destroyed in every case.
		if (bSimulateHang) {
			// un-hang the task thread which is supposedly hanging
			synchronized(this) {
				notifyAll();
			}
		}
		mWorkerPool.deepDestroy();			 		
		if(trace.isError()) {
			trace.error("QueueActionPoller forcing completion due to excessive processing time");
		}
	}	
	
	/***
	 * Handle Message Queue Actions
 	 * If a queued (out-bound) Binding  needs to be sent or
	 * cancelled, this method handle it by sending queued Binding requests to the responder or
	 * re-publishing the <code> QueuedActionRequest </code> message which is to be processed at another time  
	 * 
	 */
	private void doQueueAction(IJobController jc) {
		// register self as the controlled work to poller pool
		if (jc != null) {
			jc.setControlledJob(this);
		}	
		
		// Blocks the worker until onPollEvent or resetPoller calls notifyAll. An interrupt also
		// ends the wait, and the poll then proceeds.
		if (bSimulateHang) {
			// wait until the simulated hang is released
			try {
				synchronized(this) {
					if (bSimulateHang) {
						wait();
					}
				}
			}catch (InterruptedException e) {
			}
		}
		
		try {
				Vector qactions = qPollerAccess.qActionPoll();

				if (qactions != null) {
					for (int i=0; i<qactions.size(); i++) {
						QueuePollerDetail action = (QueuePollerDetail)qactions.elementAt(i);
						String actionType = action.getPollerType();
						String queueID = action.getBCTransID();

						// The row is removed before the action is handled. If a send or relay then
						// fails, it is only logged and the action is not polled again.
						qPollerAccess.removeQAction(action);						
	                    
	                    Vector results = schedulerPersist.getQueueDetailsByQueueID(queueID);
	                    Hashtable queuedItemDetail = null;
	                    String protocol = null;
	                    String itemType = null;
						// Only the first detail row is used. With no rows, protocol and itemType
						// stay null and the action is relayed with a null protocol.
						if (results != null && results.size() >= 1) {
	                    	queuedItemDetail = (Hashtable)results.get(0);
	                        protocol = (String)queuedItemDetail.get(QueueTransactionEntry.PROTOCOL_NAME);
	                        itemType = (String) queuedItemDetail.get(QueueTransactionEntry.AUX6);
	                    }
	                    //If the item is a queued outbound request, then handle it here
	                    if (itemType != null && itemType.equals("RequestFromPPScheduled")) {
	                        String resendBinIndex = (String) queuedItemDetail.get(QueueTransactionEntry.AUX2);
	                        String txnContextID = (String) queuedItemDetail.get(QueueTransactionEntry.AUX3);
	                        handleQueuedInitiatorRequest(actionType, queueID, protocol, resendBinIndex, txnContextID);
	                    }
	                    //If the item is a queued inbound response OR a schedule-send request for any protocol BC, dispatch it to the relavant protocol BC
	                    else {
	                    	// using ICC to publish <code> QActionRequest </code> to input/responder Queue of protocol BC Application
		                    // that has to process message and post its reponse to requestor 
		                    QActionRequest actionRequest = new QActionRequest();
		                    actionRequest.setActionType(actionType);
		                    actionRequest.setQueueID(queueID);
			                // using relay service to publish <code> QActionRequest </code> to input queue of protocol BC Application				
		                    try {
		                    	RelayRequest rr = new RelayRequest(actionRequest, protocol, 100.0);
		                    	RelayResponse rresp = InterCompCommunicator.sendInterCompRequest(
		                    		rr, InterCompCommunicator.IC_MISC_MSG);
		                    	// Only an "Error" status counts as failure, so a null response is
		                    	// treated as success. The throw is caught just below, logged, and
		                    	// the loop continues.
		                    	if (rresp != null && "Error".equals(rresp.getStatusCode())) {
		                    		throw new B2BException("Error while sending relay message for a polled message queue action "+queueID);
		                    	}
		                    }catch(Exception ce) {
		                        trace.error( "Error while publishing send/cancel request for a queued batch/message. "+queueID);
		                        trace.trace(BCTraceLevel.DEBUG, ce);
		                    }	                    	
	                    }
					}
				}
			}	catch (Exception e) {
				trace.error("Error occured during handling message queue actions. ");
                trace.trace(BCTraceLevel.DEBUG, e);
			}

		if (trace.isDebug()) {
			trace.debug( "Message Queue Poller completed. Next poll is expected in "+currentPollingInterval+" seconds");
		}
 
	}
	
    /**
     * Types other than SEND and CANCEL are ignored. A null actionType throws, and doQueueAction's
     * outer catch then ends the batch.
     */
    private void handleQueuedInitiatorRequest(String actionType, String queueID, 
            String protocol, String resendBinIndex, String txnContextID) {
        //if the poller action is send
        if (actionType.equals(QActionRequest.SEND)) {
            try {
                schedulerPersist.resendInitiatorRequest(protocol, 
                        resendBinIndex, txnContextID, "schedule_send");
            } catch (B2BException be) {
				trace.error("Exception caught in QueueActionPoller: Failed to send queued txn " + queueID);
				if (trace.isDebug()) {
					trace.trace(be);
				}
            }           
        }
        //if the poller action is cancel
        else if (actionType.equals(QActionRequest.CANCEL)) {
            // mark the scheduled task as CANCELED
            try {          
            	  // The three cancel steps run in this order: mark CANCELED, dequeue, then resend
            	  // with "schedule_cancel". Each failure is logged and the next step still runs.
            	  schedulerPersist.updateSchdTaskStatus(queueID, "CANCELED", null);
            } catch (B2BException be) {
            	  trace.error("Exception caught in QueueActionPoller: Failed to change the status of a scheduled initiator request: " + queueID);
                  if (trace.isDebug()) {
                      trace.trace(be);
                  }
            }
            
            try {
                schedulerPersist.deQueue(queueID);
            } catch (B2BException be) {
				trace.error("Exception caught in QueueActionPoller: Failed to dequeue txn " + queueID);
				if (trace.isDebug()) {
					trace.trace(be);
				}
            }
            
            try {
                schedulerPersist.resendInitiatorRequest(protocol, 
                        resendBinIndex, txnContextID, "schedule_cancel");
            } catch (B2BException be) {
                trace.error("Exception caught in QueueActionPoller: Failed to send queued txn " + queueID + " for cancel.");
                if (trace.isDebug()) {
                    trace.trace(be);
                }
            }
        }
    }
	
	/**
	 * Returns polling interval retrieved from the BC server properties
	 * 
	 * @return long
	 */
	private long getPollingInterval(BCTrace trace) {
		// Any null link in the chain, or any exception, returns the last interval read, starting
		// at 300.
		try {
			ISystemStore ss = mConfigHandle==null?null:mConfigHandle.getSystemStore();
			IServerInfo si = ss==null?null:ss.getServerInfo();
			IServerProperties props = si==null?null:si.getBcProperties();
			if (props==null) {
				return lastKnownPollingInterval;
			}
			// Cached so a later lookup failure falls back to the last good value.
			lastKnownPollingInterval = props.getQueuePollingInterval();
			return lastKnownPollingInterval;
		} catch (Exception e) {
			trace.error("Error retrieving polling interval for poller: 'queue'");
			trace.error(e);
			return lastKnownPollingInterval;
		}
	}
	
	
	/**
	 * Returns enabled flag retrieved from the BC server properties
	 * 
	 * @return boolean
	 */
	private boolean isEnabled(BCTrace trace) {
		try {
			ISystemStore ss = mConfigHandle==null?null:mConfigHandle.getSystemStore();
			IServerInfo si = ss==null?null:ss.getServerInfo();
			IServerProperties props = si==null?null:si.getBcProperties();
			if (props==null) {
				return wasEnabled;
			}
			// Unlike the interval, this result is not cached. A failed lookup always falls back to
			// wasEnabled.
			return props.isQueuePollerEnabled();
		} catch (Exception e) {
			trace.error("Error retrieving enabled flag for poller: 'queue'");
			trace.error(e);
			return wasEnabled;
		}
	}

	/**
	* In case of a poller error, the Message Queue Poller sends an advisory and
	* uses the configured polling interval 
	* @param trace BCTrace instance for logging
	* @param ex The poller runtime exception
	* @return the polling interval 
	*/
	public long onError(PollerRuntimeException ex, BCTrace trace) {
		String errorMsg = "Runtime exception occured in QueueActionPoller, "
			+ ex.getMessage();
		trace.error(errorMsg);
		
		sendPollerAdvisory(errorMsg, trace);
		
		return getPollingInterval(trace);
	}

	/**
	* Cleans up the Message Queue Poller
	*/
	public void onCleanup() {
		// With isInit false, onPollEvent returns 300 until onInit runs again. Clearing
		// schedulerPersist makes onInit fetch it again.
		qPollerAccess = null;
		schedulerPersist = null;
		isInit = false;
		
	}
	
	// Dummy method just to be used during testing for now 
	private void SetQueueSend() {
		
		// Get sysdate + 1 day
		GregorianCalendar tomorrow = new GregorianCalendar();
		tomorrow.add(java.util.Calendar.DATE, 1);
		java.util.Date end = tomorrow.getTime();
		
		// Get sysdate - 1 day
		GregorianCalendar yesterday = new GregorianCalendar();
		yesterday.add(java.util.Calendar.DATE, -1);
		java.util.Date start = yesterday.getTime();
		
		

		Vector TransToCheck = null;
		
		try {
			TransToCheck = logview.getQueueTransactions( start,  end,  null,  null,  null,  null);
		} catch (B2BException e) {
			e.printStackTrace();
		}
		
		if (TransToCheck == null ) return;

		if (TransToCheck.size() != 0) {	
			try {
				logview.queueSend( TransToCheck);
			} catch (B2BException e) {
				e.printStackTrace();
			}
		}
		
	return;
	}
	

	/**
	 * Returns false when properties are missing or throw. Its side effect is that bCouldClear is
	 * set whenever a hang is seen.
	 */
	private boolean isSimulateHang(BCTrace trace) {
		// get flag from bc properties
		boolean isSimulate = false;
	
		try {
			ISystemStore ss = mConfigHandle == null ? null : mConfigHandle.getSystemStore();
			IServerInfo si = ss == null ? null : ss.getServerInfo();
			IServerProperties props = si == null ? null : si.getBcProperties();
			isSimulate = (props == null ? false : props.isQueuePollerSimulateHang()); 
			if (!bCouldClear && isSimulate)
			{
				bCouldClear = true;
			}
		} catch (Exception e) {
			trace.error("Error retrieving polling hanging simulation for poller: 'queue'");	
			trace.error(e);
		}

		return isSimulate;				
	}
	
	
	

}
