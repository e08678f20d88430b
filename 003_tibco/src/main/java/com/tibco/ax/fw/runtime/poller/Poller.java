package com.tibco.ax.fw.runtime.poller;

import com.tibco.ax.fw.cfg.common.BCComponentTier;
import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.runtime.util.AuditLogUtil;
import com.tibco.ax.fw.runtime.util.ErrorReport;
import com.tibco.ax.fw.runtime.util.LostAndFound;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.ThreadPool;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.Serializable;

/**
 * Lays down a loose contract for whatever needs to be implemented by a Poller user.
 * Concrete implementations need to override four important methods namely,
 * 1) {@link #onInit(BCTrace)}
 * 2) {@link #onPollEvent(BCTrace)}
 * 3) {@link #onError(PollerRuntimeException, BCTrace)}
 * 4) {@link #onCleanup()}
 * It is assumed that the poller impelmentation member data isn't directly shared between, because,
 * each poller is initiated a new object via its implementation class (one corresponding to a poller
 * configuration). This means that resetting of data is required if the poller is invoked in multiple
 * contexts i.e., 1) within a process engine, 2) for in/out bound profiles.
 */
public abstract class Poller implements RuntimeConstants, BCConstants, Serializable {
	
	/**
	 * Fixed so that serialized pollers stay readable after changes to this class.
	 */
	static final long serialVersionUID = 4122510585382307951L;
    /**
     * In seconds. pollEvent and handleError multiply by 1000, so the default wait is 300000 ms.
     */
    public static final long DEFAULT_POLL_INTERVAL = 300;//sec
    /**
     * Each location is a distinct bit so locations can be OR-ed into one mask; DMZ and BMH
     * together give 5. PollerConfiguration repeats the same values.
     */
    public static final int POLLER_LOCATION_DMZ = 1;
    public static final int POLLER_LOCATION_MSH = 2; 
    public static final int POLLER_LOCATION_BMH = 4; 
    
	/**
	 * Not serialized; it is null until init runs on this instance.
	 */
	transient protected IRepository mConfigHandle;
	
    /**
     * Null before init and after cleanup, so isActiveAt may only be called between the two.
     */
    private transient BCComponentTier[] mActiveLocations;
    
    /**
     * Set only by cleanup. While true, pollEvent returns -1 without calling onPollEvent.
     */
    private boolean mCleanedUp = false;
    
    private String mPollerName;
    
    /**
     * Default thread pool for all the pollers.
     */
    protected static transient ThreadPool mPollerThreadPool = new ThreadPool(1, 5, 
    		"POLLER_GLOBAL_POOL");
    
    /**
     * Override where an exception is thrown if the implementation isn't initialized satisfactorily.
     * Simply return if the initialization proceeds fine.  
     * @param trace provides different methods for logging at different levels
     * @throws PollerConfigurationError if the user wants poller engine to stop because of a fatal error
     */
    protected abstract void onInit(BCTrace trace) throws PollerConfigurationError;

    /**
     * Override to cleanup the resources consumed, if any; transient data memebers could be set to null also. 
     * 
     * Note: ensure that the member variables are nullified in this method, before blindly assuming
     * that the poller has a clean state. Also, ensure that the poller member data isn't shared
     * between the contexts.  
     */
    protected abstract void onCleanup();

    /**
     * implement this method which gets called on a periodic basis based on polling-wait-interval
     * @param trace provides different methods for logging at different levels
     * @return the number of seconds the caller should wait before calling again; zero or less
     * selects {@link #DEFAULT_POLL_INTERVAL}
     * @throws PollerRuntimeException for user defined error handling
     */
    protected abstract long onPollEvent(BCTrace trace);

    /**
     * In event of any kind of exception, the poller must shut down immediately. Any recovery logic 
     * must be done before this operation returns.
     * @param caught the exception built from the engine's error report
     * @param trace provides different methods for logging at different levels
     * @return the number of seconds the poller engine will wait before calling again; values of
     * zero or less, or greater than Integer.MAX_VALUE, select {@link #DEFAULT_POLL_INTERVAL}
     * @throws PollerRuntimeException for user defined error handling
     */
    protected abstract long onError(PollerRuntimeException caught, BCTrace trace);
    
    /**
     * Reset the stateful members of a poller such as whether it is cleaned-up or not.
     */
    public void resetPoller() {
    };

    /**
     * Provides a chance to the poller to initialize itself. Stores the configuration handle
     * and the active locations, then calls onInit.
     * @param cfgHandle configuration repository handle
     * @param locations tiers at which this poller is active
     * @param trace provides different methods for logging at different levels
     * @throws PollerConfigurationError if onInit fails
     */
    public final void init(IRepository cfgHandle, BCComponentTier[] locations, BCTrace trace) throws PollerConfigurationError {
    	// Both are stored before onInit so the implementation can read mConfigHandle and
    	// getActiveLocations while initializing.
    	mConfigHandle = cfgHandle;
    	mActiveLocations = locations;
    	onInit(trace);
    }

    /**
     * Engine invokes this method as and when the periodic wait time expires.
     * @return the wait interval in milliseconds, or -1 once the poller has been cleaned up
     * @throws RuntimeException if the implementation has any unexpected error
     */
    public final long pollEvent(Long processId, String processInstance) {
        // processId is unboxed here, so it must not be null.
        BCTrace trace = TracerFactory.getTracer(processId.longValue(), processInstance);

        // -1 tells the engine the poller has been cleaned up; onPollEvent is not called.
        if(mCleanedUp) {
            if(trace.isDebug()) 
            	trace.debug("Poller " + getClass().getName() + ", in backup mode, exiting.");
            
        	return -1;
        }
    	if(trace.isDebug()) 
    		trace.debug("Poller " + getClass().getName() + ".pollEvent() called");
    	
    	long interval = onPollEvent(trace);
    	
    	if(trace.isDebug()) 
    		trace.debug("Poller " + getClass().getName() 
    			+ ".pollEvent() returning interval: " + interval);
    	
    	// Zero or negative means "use the default": a return of 0 becomes 300 s, returned as
    	// 300000 ms.
    	if(interval <= 0) {
    		interval = DEFAULT_POLL_INTERVAL;
    	}
    	    	
    	// For example, 60 s from onPollEvent is returned as 60000 ms.
    	return interval * 1000; // convert to milliseconds
    }

    /**
     * Engine invokes this method when it encounters an error within the poller implementation;
     * this method gives a chance to the implementation to act upon the error. 
     * @return the wait interval in milliseconds before the poller is invoked again
     * @throws RuntimeException if the implementation has any unexpected error    
     */
    public final long handleError(ErrorReport errRpt, BCTrace trace) {
    			
		trace.debug("Error in poller object: " + getClass().getName()
				+ ", BW Error Report: " + errRpt.toString());

		String msg = errRpt.getBwMsg();

		// The implementation gets only the report's message, wrapped with the default code
		// "POLLER_ERROR".
		PollerRuntimeException pollerExcep = new PollerRuntimeException(msg);

		long interval = onError(pollerExcep, trace);
		
        // Accepted range is 1 to Integer.MAX_VALUE seconds; anything outside it is logged and
        // replaced with 300 s. The upper bound keeps the product within a long, at most about
        // 2.1e12 ms.
        if(interval <= 0) {
        	trace.error("Poller '" + getClass().getName() 
        		+ "' returned invalid negative interval: " + interval);
        	
    		interval = DEFAULT_POLL_INTERVAL;
        } else if(interval > Integer.MAX_VALUE) {
        	trace.error("Poller '" + getClass().getName() 
	    		+ "' returned invalid large interval: " + interval);
        	
        	interval = DEFAULT_POLL_INTERVAL;
        }
        // convert to milliseconds
        return interval * 1000;
    }

	/**
     * Don't perform any cleanup here that makes the poller cleaned up i.e., merely
     * don't assume that settign member data references to null ensures that the
     * poller has been cleaned up.
     * So, the cleanup methods doesn't return any error. 
     * In case of any failure in cleaning the environment/system resources, such failures 
     * should be handled here itself and must not be propagated to the caller.
     */
    public final void cleanup() {
    	// Locations are dropped first and mCleanedUp is set last, so the flag becomes true only if
    	// onCleanup returns normally.
    	mActiveLocations = null;
    	onCleanup();
    	mCleanedUp = true;
    }
    
    /**
     * Compares by reference, so the argument must be the same instance held in the array.
     */
    public final boolean isActiveAt(BCComponentTier location) {
    	boolean isActive = false;
    	
    	for(int i = 0; i < mActiveLocations.length; i++) {
    		if(mActiveLocations[i] == location) {
    			isActive = true;
    			break;
    		}
    	}
    	
    	return isActive;
    }
    
    /**
     * Returns the stored array itself. Changes made by a caller are seen by isActiveAt.
     */
    public final BCComponentTier[] getActiveLocations() {
    	return mActiveLocations;
    }
    
    /**
     * The pool is static, so every poller returns the same one.
     */
    public ThreadPool getThreadPool() {
    	return mPollerThreadPool;
    }
    
    /**
     * With a protocol name, the error is written to the audit log and sent as an advisory with
     * status "ERROR". Without one, it goes to LostAndFound. LostAndFound failures are logged, not
     * thrown.
     */
    protected void auditLogForError(final ILogAccess auditLogHandle, final AuditTransactionContext auditCntxt, 
    		final AuditTransactionEntry auditEntry, String protocolName, String operationID, String fromPartner, String toPartner,
    		int msgDirection, String state, String errorCode, String errorMsg, IDecision smartIdData, BCTrace trace){

      if(protocolName != null ){
       	auditLog(auditLogHandle, auditCntxt, auditEntry, protocolName, operationID, fromPartner, toPartner, state, 
       			"ERROR", errorMsg, msgDirection, trace);
       	sendAdvisory(protocolName, operationID, fromPartner, toPartner, msgDirection, errorCode, errorMsg, smartIdData, trace);
      }
      else{
       	try {
      		LostAndFound.sLogIt(toPartner, fromPartner, msgDirection, operationID,
      				null, null, null, state, errorMsg, null, trace);
      	}
      	catch (B2BException ex) {
      		trace.error(ex.getMessage());
      		trace.trace(BCTraceLevel.DEBUG, ex);
      	}
      }
    }
    private void auditLog(final ILogAccess auditLogHandle, final AuditTransactionContext auditCntxt,  
    		final AuditTransactionEntry auditEntry, String protocolName, String operationID, String fromPartner, String toPartner,
    		String state, String status, String description, int msgDirection, BCTrace trace) {

        // The audit entry never carries a protocol version.
        String protocolVersion = null;
        // direction 1 is inbound
        String hostName = (msgDirection == 1 ? toPartner : fromPartner);
        String tpName = (msgDirection == 1 ? fromPartner : toPartner);
        // Any direction other than 1 is treated as outbound, where the host initiates.
        boolean hostInitiates = (msgDirection != 1);
        
	    // audit
        try {
        	// Audit failures are logged and swallowed, so auditLogForError still sends the
        	// advisory afterwards.
        	AuditLogUtil.auditLog(auditCntxt, auditEntry, protocolName, protocolVersion, 
        			state, status, description, hostName, tpName, null, null, 
        			operationID, hostInitiates, null, trace);
        } catch (B2BException e) {
        	trace.error(e.getMessage());
        	trace.error(e);
        }
    }
    private void sendAdvisory(String protocolName, String operationID, String fromPartner, String toPartner, 
    		int msgDirection, String statusCode, String statusMsg, IDecision smartIdData, BCTrace trace) {
 
       	// Same host/partner mapping as auditLog; keep the two consistent.
       	String hostName = (msgDirection == 1 ? toPartner : fromPartner);
       	String tpName = (msgDirection == 1 ? fromPartner : toPartner);

       	AdvisoryUtil.sSendErrorAdvisory(protocolName, msgDirection == 1 ? "Inbound" : "Outbound",
       			null, operationID, null, hostName, tpName, statusCode, statusMsg, null, smartIdData, trace);
    }

    /**
     * Reports the error without a protocol; see the overload for the defaults used.
     */
    protected void sendPollerAdvisory(String errMsg, BCTrace trace){
    	sendPollerAdvisory(null, errMsg, trace);
    }
    protected void sendPollerAdvisory(String protocolName, String errMsg, BCTrace trace){
    	
    	String msgDirectionStr = null; 
    	String closure = null; 
    	String operationID = (protocolName !=null ? (protocolName + "-" + "Error") : "Error"); 
    	String transactionID = null; 
    	String hostName = null; 
    	String tpName = null; 
    	// Every poller advisory carries this fixed status, whatever the cause.
    	String statusCode = "500"; 
    	String statusMsg = "Internal System Error";
    	String details = errMsg;
    	IDecision smartIdData = null;
    	
    	// Defaulted after operationID is built. A null protocol gives operationID "Error", not
    	// "LostandFound-Error", while protocol "P" gives "P-Error".
    	if(protocolName ==null) protocolName = "LostandFound";
    			
    	AdvisoryUtil.sSendErrorAdvisory(protocolName, msgDirectionStr, closure, operationID, 
    			transactionID, hostName, tpName, statusCode, statusMsg, details, smartIdData, trace);    
    }
}
