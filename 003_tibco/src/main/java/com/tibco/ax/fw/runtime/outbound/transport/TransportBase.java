package com.tibco.ax.fw.runtime.outbound.transport;

import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.transport.recovery.IRecoverable;
import com.tibco.ax.fw.runtime.transport.recovery.IRecoveryMgr;
import com.tibco.ax.fw.runtime.transport.recovery.MgrFactory;
import com.tibco.ax.fw.runtime.transport.recovery.RecoveryIdentifier;
import com.tibco.ax.fw.runtime.util.monitor.Monitored;
import com.tibco.ax.fw.runtime.util.monitor.MonitoredInfoSource;
import com.tibco.ax.fw.runtime.util.monitor.Status;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

/**
 * Basic TransportBase to be reused by the BO bridges
 * 
 * 
 */
public abstract class TransportBase 
implements Runnable,
			Monitored,
			IRecoverable,
			RuntimeConstants  {

	
	protected BCTrace mTrace;
	
	private IRecoveryMgr mRcvyMgr;
	protected String mRcvAdvisory;
	
    /**
     * Transient only matters if a subclass is serialized, and then the flag comes back false.
     */
    private transient boolean cancelled = false;
    private Throwable t;
    private boolean sticky = false;
    
	
	public TransportBase()  {
	}		
	
	
	/**
	 * The base send only opens the recovery manager. getRecoveryMgr() stays null unless this ran
	 * with isRecoverable() true, so overriding subclasses need to call it.
	 */
	public void send(final BCTrace trace) {
		//Open the recovery manager for recoverable transports
		if (isRecoverable()) {
	        mRcvyMgr =  MgrFactory.getInstance(this);
		}
	
	}
	
	protected abstract String getTransportName();
	
	public void schedule() {
		// Runs this on the pool named by getTransportName(), and run() then calls send on a pool
		// thread.
		TransportFactory.getThreadPool(getTransportName()).schedule(this);
	}
	
	/**
	 * Runs the send with this transport's tracer.
	 */
	public void run() {
		//Fall back to the transport's default tracer if none is set
		final BCTrace trc = (mTrace == null ? TracerFactory.getTracer(getTransportName()) : mTrace);
		send(trc);
	}
	
	public boolean isRecoverable() {
		return false;
	}
	
	public RecoveryIdentifier getRecoveryID() {
		return null;
	}
	
	public String getAdvisory() {
		return mRcvAdvisory;
	}
	
	public void setAdvisory(String adv) {
		mRcvAdvisory = adv;
	}
	
	public void clearAdvisory() {
		mRcvAdvisory = null;
	}
	
	protected IRecoveryMgr getRecoveryMgr() {
		return mRcvyMgr;
	}
	
	protected void resetRecoveryMgr() {
		mRcvyMgr = null;
	}
	
    /**
     * Default implementation to log the scheduling of a task.
     */
	
    public void onSchedule() {
    	// onSchedule, onRun, onFinished and cancel use mTrace directly, so it must be set before
    	// they are called. Only run() falls back to a default tracer.
    	if (mTrace.isDebug()) {
    		mTrace.debug("JobMonitor: "+getExecutorType()+" task scheduled..." +
    					"[" + getMonitorId() + "]");
    	}
    }
    
    /**
     * Default implementation to log occurrence of a job start.
     * 
     */
    public void onRun() {
    	if (mTrace.isDebug()) {
    		mTrace.debug("JobMonitor: "+getExecutorType()+" task running..." +
    					 "[" + getMonitorId() + "]");
    	}
    }
  
    /**
     * Default implementation to log a finishing (cancelled or not) task.
     */
    public void onFinished() {
    	if (mTrace.isDebug()) {
    		String trailer = (cancelled == false) ? "..." :", worker was canceled...";
    		mTrace.debug("JobMonitor: "+getExecutorType()+" task finished"+ trailer +
    					 " [" + getMonitorId() + "]");
    	}
    }

    public String getMonitorId() {
    	return null;
    }
    
    public String getParentMonitorId() {
    	return null;
    }

    public void cancel() {
    	// Only sets the flag, so work already running goes on unless it checks isCancelled().
    	this.cancelled = true;
    	if (mTrace.isDebug()) {
    		mTrace.debug("JobMonitor: "+getExecutorType()+" was requested to cancel the task..." +
    					 "[" + getMonitorId() + "]");
    	}
    }
    public boolean isCancelled() {
    	return cancelled;
    }

    public boolean canCancel() {
    	//Default is to return true always
    	return true;
    }
    
    public int getDirection() {
    	return 2;
    }

    public String getSequencerId() {
    	return null;
    }
    
    public String getExecutorName() {
		return "Generic Transport Instance";
	}

	public String getExecutorType() {
		return "TRANSPORT";
	}
	

	public Status getMonitorStatus() {
		return null;
	}

	public void setError(Throwable t) {
		// Only the last error is kept, and a later call replaces it.
		this.t = t;
	}
	/**
	 * Return the last raised exception.
	 * <br>
	 */
	public Throwable getError() {
		return t;
	}
	
	/**
	 * @see com.tibco.ax.fw.runtime.util.monitor.Monitored#getInfoSource()
	 */
	public MonitoredInfoSource getInfoSource() {
		return null;
	}
	
	protected void setSticky(boolean b) {
		// Starts false and only subclasses can change it.
		sticky = b;
	}
	
	public boolean isSticky() {
		return sticky;
	}

	//dummy method for monitor event usage
    public boolean wantRemoved() {
    	return false;
    }
	//dummy method for stream closing
	@SuppressWarnings("unused")
	protected void closePostDataStream(final Object postData) 
	throws Exception {
		//Do nothing here, subclasses may provide their own implementation
	}
}
