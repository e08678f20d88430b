package com.tibco.ax.fw.runtime.poller.alerter;

import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.runtime.alerter.hiber.BCHiberAlerter;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerConfigurationError;
import com.tibco.ax.fw.runtime.poller.PollerRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.IControlledJob;
import com.tibco.ax.fw.util.IJobController;
import com.tibco.ax.fw.util.ThreadPool;
import com.tibco.ax.fw.util.ThreadPoolUser;

/**
 * Poller thread to poll the BusinessConnect database to detect for various
 * conditions when certain transactions are in the Hibernating state over a
 * certain duration of time
 */
public final class HiberPoller extends Poller implements ThreadPoolUser,
		IControlledJob {

	static final long serialVersionUID = 1030130295521540481L;
	
	
	private BCHiberAlerter mHiberAlerter = null;

	// Fallback polling interval (seconds) when the configuration cannot be read
	private long lastKnownPollingInterval = 300L;

	// Any poller should be enabled by default
	private boolean wasEnabled = true;
	private ThreadPool mWorkerPool;
	/**
	 * 300 seconds, five minutes, until the configuration is read.
	 */
	private long currentPollingInterval = 300L;
	private BCTrace trace;

	// When true, the main thread should be cheked by the monitor thread reporting
	// potential hang status
	private boolean bSimulateHang = false;
	// When true,  (1) upon receipt of bSimulateHang = false will have to release the 'hanging' main thread
	// (2) will have to clear the last hang notification and reset all those flags and counters
	private boolean bCouldClear = false;

	/**
	 * Constructor
	 */
	public HiberPoller() {
		mWorkerPool = new ThreadPool(1, 1, "HiberPoller-Pool", true, true);
	}

	/**
	 * @see com.tibco.ax.fw.runtime.poller.Poller#onInit(com.tibco.ax.fw.util.
	 * BCTrace)
	 */
	@Override
	protected void onInit(BCTrace trace) throws PollerConfigurationError {		
		try {
			// Set before the alerter is built, so resetPoller still has a trace when construction
			// fails.
			this.trace = trace;
			mHiberAlerter = new BCHiberAlerter(mConfigHandle, trace);
		} catch (Exception e) {
			String msg = "Error during Hibernation Poller startup: "
					+ e.getMessage();

			trace.debug(msg);
            // Leaves the alerter null, so onPollEvent neither reads configuration nor schedules
            // work. Any exception from construction is caught here.
            onCleanup();

			throw new PollerConfigurationError(msg);
		}
	}
	
	/**
	 * @see com.tibco.ax.fw.runtime.poller.Poller#onPollEvent(com.tibco.ax.fw.util.BCTrace)
	 */
	@Override
	public long onPollEvent(BCTrace trace) {
		
		// Without an alerter, the last computed interval is returned unchanged and nothing is
		// scheduled.
		if (mHiberAlerter != null) {		
			currentPollingInterval = getPollingInterval(trace);
			// Returning here skips the hang-simulation check, so while disabled a job held in
			// doAction stays held until enabled again or resetPoller runs.
			if (!isEnabled(trace)) {
				if (trace.isDebug()) {
					trace.debug("Hibernation Poller is disabled, no polling is performed. Next poll is expected in "
							+ currentPollingInterval + " seconds.");
				}
			    return currentPollingInterval;
			}
			
			/////////////////////////////////////////
			// Evaluate whether the job hang was simulated
			bSimulateHang = isSimulateHang(trace);
			// Send a hang recovery notification - updates JMX parameters and sends advisory 
			if (bCouldClear && !bSimulateHang ) {
				// Turn the simulation flag off
				bCouldClear = false;
				
				// Notify JMX Monitor
				JmxServiceContext.getInstance().getPollerStatusMonitorThread().clearPollerStatus(this.getClass().getName());
				
				// Release a hanging job if there is one                     
				synchronized(this) {
					// Wakes a worker held in doAction's wait() once simulation is switched off;
					// the monitor must be held for notifyAll.
					notifyAll(); 
				}
			} // if
		
			/////////////////////////////////////////


			// Report this site to Mon agent accordingly - so its hang status can be reported
			JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerInterval(this.getClass().getName(), currentPollingInterval);
			
			
			// If possible hang in progress, we would release the monitor thrd 
			boolean ifDestroy = false;
			
			if ( ifDestroy ) {					
				if ( trace.isError() ) {    
					trace.error("HiberPoller forcing completion due to excessive processing time");
				}
				
				// Kill the thread in the pool
				mWorkerPool.deepDestroy();
			} // if

			
			// Schedule the work and return the next wait
			mWorkerPool.schedule(this);
		}
		
		// Return the next wait
	    return currentPollingInterval;
	}
	
	public void destroy() {

	}
	
	// Job mgmt interface - for resetting poller when a job is considered to hang
	@Override
    public void resetPoller() {

		// Notify anyone waiting to recover 
  	    if ( bSimulateHang ) {
  	   		// Releases a job held by a simulated hang before the pool thread is destroyed.
  	   		synchronized(this) { 
  	   			notifyAll(); 
  	   		} // sync
  	    } // if

		// Kill the thread in the pool
		mWorkerPool.deepDestroy();

  	    // Report results
  	    if ( trace.isError() ) {    
  	    	trace.error("HiberPoller forcing completion due to excessive processing time");
  	    }
	}

	
	/**
	 * @see com.tibco.ax.fw.runtime.poller.Poller#onError(com.tibco.ax.fw.runtime.poller.PollerRuntimeException, com.tibco.ax.fw.util.BCTrace)
	 */
	@Override
	public long onError(PollerRuntimeException ex, BCTrace trace) {
		// Log the error
		String errorMsg = "Runtime exception occured in HiberPoller, "
				+ ex.getMessage();
		trace.error(errorMsg);
		// Send out advisory
		sendPollerAdvisory(errorMsg, trace);
		// Retry in the time of the next polling interval
		return getPollingInterval(trace);
	}

	@Override
	public void onCleanup() {

		// With the alerter null, onPollEvent schedules nothing and doAction skips evaluation.
		mHiberAlerter = null;
	}	
	
    // Delegate method for the actual job
    public void execute() {

        execute(null);
    }
    
    public void execute( IJobController jc ) {

    	// Delegate the job
    	doAction(jc);
		
	    // Reached only when doAction returns normally; after a failure the last completion time
	    // keeps its old value.
	    JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerLastCompleteTime(this.getClass().getName(), System.currentTimeMillis()); // Overwrite past time

    }

    
    // Real job
    private void doAction(IJobController jc) {

    	if ( jc != null ) {
    		// Gives the controller this job, so it can call resetPoller when the run is considered
    		// hung.
    		jc.setControlledJob(this);
    	}


    	// Block the spooler thrd if simulation is enabled
    	if ( bSimulateHang ) {
    		
   	     	// Holds the worker until notifyAll from onPollEvent or resetPoller; an interrupt also
   	     	// ends the wait and evaluation goes ahead.
   	     	try {
   	     		synchronized(this) 
   	     			{ if ( bSimulateHang ) wait(); }
   	     	} catch (InterruptedException ie) {
   	     		// Ignore this - if we got this, we can continue to do work
   	     	}
    	}

		try {
			if (mHiberAlerter != null) {
				mHiberAlerter.evaluateAlerts(this.trace);
			}
		} catch (Exception e) {
			// Log the exception as an error message
			trace.error(e);
			// Only the message travels with the thrown exception; the original is logged just
			// above.
			throw new PollerRuntimeException("onPollEvent(): Hibernation Poller: "
					+ e.getMessage());
		} finally {
			if (trace.isDebug()) {
				trace.debug("Hibernation Poller completed. Next poll is expected in "
						+ currentPollingInterval + " seconds.");
			}
		}
    }

	/**
	 * Retrieve polling interval from mConfigHandle; if mConfigHandle is null,
	 * return last known value.
	 * 
	 * @param trace
	 *            BCTrace
	 * @return new polling interval, in seconds
	 */
	private long getPollingInterval(BCTrace trace) {

		long pollingInterval;

		// Any null link in the configuration chain or any exception falls back to the last value
		// read, 300 seconds at first.
		try {
			ISystemStore ss = (mConfigHandle == null) ? null : mConfigHandle
					.getSystemStore();
			IServerInfo si = (ss == null) ? null : ss.getServerInfo();
			IServerProperties props = (si == null) ? null : si
					.getBcProperties();
			if (props == null) {
				pollingInterval = lastKnownPollingInterval;
			} else {
				// The configured value is taken as seconds with no conversion, and kept as the
				// fallback.
				lastKnownPollingInterval = pollingInterval = props.getHibernationPollingInterval();
			}
		} catch (Exception e) {
			trace.error("Error retrieving polling interval for poller: 'hibernation'");
			trace.error(e);
			pollingInterval = lastKnownPollingInterval;
		}

		return pollingInterval;

	}

	/**
	 * Retrieve isEnabledFlag from mConfigHandles; if mConfigHandle is null,
	 * return last known value.
	 * 
	 * @param trace
	 *            BCTrace
	 * @return true if the poller is enabled
	 */
	private boolean isEnabled(BCTrace trace) {

		boolean enabledFlag;

		// Missing properties or an exception keep the last flag read, true at first.
		try {
			ISystemStore ss = (mConfigHandle == null) ? null : mConfigHandle
					.getSystemStore();
			IServerInfo si = (ss == null) ? null : ss.getServerInfo();
			IServerProperties props = (si == null) ? null : si
					.getBcProperties();
			if (props == null) {
				enabledFlag = wasEnabled;
			} else {
				wasEnabled = enabledFlag = props.isHibernationEnabled();
			}
		} catch (Exception e) {
			trace.error("Error retrieving enabled flag for poller: 'hibernation'");
			trace.error(e);
			enabledFlag = wasEnabled;
		}

		return enabledFlag;
	}
	
	private boolean isSimulateHang(BCTrace trace) {

		boolean isSimulate = false;

		try {
			ISystemStore ss = (mConfigHandle == null) ? null : mConfigHandle
					.getSystemStore();
			IServerInfo si = (ss == null) ? null : ss.getServerInfo();
			IServerProperties props = (si == null) ? null : si.getBcProperties();
			
			// Simulation counts as off when properties are missing or reading fails.
			isSimulate = (props == null) ? false : props.isHibernationPollerSimulateHang();
			
			// Remember that a simulated hang has to be cleared later
			if ( !bCouldClear && isSimulate ) {
				// This is the only place the flag is set; onPollEvent clears it once simulation is
				// seen off.
				bCouldClear = true;
			}
			
	    } catch (Exception e) { 
			trace.error("Error retrieving polling hanging simulation for poller: 'hibernation'");
			trace.error(e);
			isSimulate = false;
	    } 
		
		return isSimulate;
	}

}
