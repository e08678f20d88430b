/*
 * Removes expired store-and-forward messages on a schedule. Each poll reads the interval and the
 * enabled flag from the server properties, falling back to the last values it read, and then hands
 * this object to a worker pool. The worker fetches the expired messages and publishes a misc
 * message for each partner entry, marking that entry for delete. It removes the whole message only
 * when every publish succeeded and the message reports isLast. A simulate-hang property makes the
 * worker wait on this object's monitor until a later poll sees the flag off, or until resetPoller
 * runs. onInit must run first, because it sets the trace and the message access that polling
 * needs.
 */
package com.tibco.ax.fw.runtime.poller.alerter;

import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.db.ISFMsgTPInfo;
import com.tibco.ax.fw.notify.INotify;
import com.tibco.ax.fw.notify.NotifyFactory;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerConfigurationError;
import com.tibco.ax.fw.runtime.poller.PollerRuntimeException;
import com.tibco.ax.fw.runtime.sfdb.impl.ISFMiscMessageSerializable;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMessageAccess;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMsgUtils;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.IControlledJob;
import com.tibco.ax.fw.util.IJobController;
import com.tibco.ax.fw.util.ThreadPool;
import com.tibco.ax.fw.util.ThreadPoolUser;

import java.util.List;

/*
 * Take care of expired Store&Forward messages.
 */
public final class SFExpiryPoller extends Poller
implements ThreadPoolUser, IControlledJob
{

	private static final long serialVersionUID = 2036648284003391323L;
	/**
	 * Seconds: 24*60*60 = 86400, which the debug messages divide by 3600 and report as 24 hours.
	 */
	private static final long DEFAULT_CRED_POLL_INTERVAL	= 24*60*60;	// default to 1 day.
	private ISFMessageAccess sfMessageAccess = null;
	/**
	 * Last interval read from the server properties, returned when the config chain is null or
	 * throws.
	 */
	private long						lastKnownPollingInterval	= DEFAULT_CRED_POLL_INTERVAL;
	/**
	 * Last enabled flag read, kept as the fallback in the same way as the interval.
	 */
	private boolean						wasEnabled					= true;
	private INotify						emailNotify					= null;
	private ThreadPool					mWorkerPool;
	private long	currentPollingInterval = DEFAULT_CRED_POLL_INTERVAL;
	private BCTrace trace;
	/**
	 * Written on the poll thread by onPollEvent and read by the worker in doAction and by
	 * resetPoller, so the worker rechecks it under the monitor before waiting.
	 */
	private boolean bSimulateHang = false;
	/**
	 * Latched by isSimulateHang when a hang is seen, so that the next poll with the flag off can
	 * clear the monitor status and wake the worker.
	 */
	private boolean bCouldClear = false;

	
	public SFExpiryPoller() 
	{
		super();
		// Pool that runs this poller's execute method each time onPollEvent schedules it.
		mWorkerPool	= new ThreadPool(1, 1, "SFExpiryPoller-Pool", true, true);
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.poller.Poller#onInit(com.tibco.ax.fw.util.BCTrace)
	 */
	protected void onInit(BCTrace trace) throws PollerConfigurationError 
	{
		this.trace = trace;
		// While this is null, onPollEvent does no work and only returns the interval.
		sfMessageAccess = SFMessageAccess.newInstance();
		emailNotify     = NotifyFactory.newInstance("email", trace);
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.poller.Poller#onPollEvent(com.tibco.ax.fw.util.BCTrace)
	 */
	public long onPollEvent(BCTrace trace) 
	{
		if(sfMessageAccess != null){
			// Read before the enabled check, so the returned interval follows the config even
			// while disabled.
			currentPollingInterval = getPollingInterval(trace);
			if(!isEnabled(trace))
			{
				if(trace.isDebug())
				{
					trace.debug("Store&Forward Poller is disabled, no polling is performed. Next poll is expected in " + 
								(currentPollingInterval / 3600) + " hours.");
				}
			} 
			else
			{ //only if enabled, do the work
				// isSimulateHang may also set bCouldClear as a side effect.
				bSimulateHang = isSimulateHang(trace);
				// if could clear and current not set to simulate hang
				if(bCouldClear && !bSimulateHang) 
				{ //clear hang condition
					bCouldClear = false;
					JmxServiceContext.getInstance().getPollerStatusMonitorThread().clearPollerStatus(this.getClass().getName() );
					synchronized(this) 
					{
						this.notifyAll();
					}
				}
				// update poller interval
				JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerInterval(this.getClass().getName(), this.currentPollingInterval);
				
				boolean ifDestroy = false;
				if(ifDestroy)
				{
					if(trace.isError()) {
						trace.error("SFExpiryPoller forcing completion due to excessive processing time");
					}
					mWorkerPool.deepDestroy();
				}

				// The pool later calls execute on this object, so the poll thread returns without
				// waiting for the expiry pass.
				mWorkerPool.schedule(this);
			}
			
			return currentPollingInterval;
		}
		else
			return currentPollingInterval;
	}
	
	public void destroy() {
	}
	
	/**
	 * Wakes a worker held by a simulated hang, then destroys the pool's threads.
	 */
	public void resetPoller() 
	{
		if(bSimulateHang) 
		{
			synchronized(this) {
				this.notifyAll();
			}
		}
		mWorkerPool.deepDestroy();
		if(trace.isError())
		{
			trace.error("SFExpiryPoller forcing completion due to excessive processing time");
		}
	}

	//---------------------------------------------------------
	// override methods from ThreadPoolUser
	public void execute() {
		execute(null);
	}
	
	/**
	 * The completion time is recorded only when doAction returns normally; a
	 * PollerRuntimeException skips this update.
	 */
	public void execute(IJobController jc) {
		doAction(jc);	
		
		// Update Last Complete Time for this poller
		JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerLastCompleteTime(this.getClass().getName(), System.currentTimeMillis());
	}
	
	private void doAction(IJobController jc)
	{
		if(jc != null)
		{
			// Registers this poller with the job controller when one is supplied.
			jc.setControlledJob(this);
		}
		// The flag is checked again under the lock before wait(): it returns only on notifyAll from
		// onPollEvent or resetPoller, or on interrupt. An interrupt is swallowed and the expiry pass still runs.
		if(bSimulateHang)
		{
			try 
			{
				synchronized(this) 
				{
					if(bSimulateHang)
						this.wait();
				}
			} 
			catch (InterruptedException e) 
			{
				// just continue
			}
		}
		
		try
		{
			if(sfMessageAccess != null)
			{
				List<ISFMessage> msgList = sfMessageAccess.getExpiredMsgsForPoller(true);
				for (ISFMessage msg : msgList) {
					// The success flag starts as isLast, so a message whose isLast is false stays
					// in the store even when every partner entry publishes.
					boolean isSuccess=msg.isLast();
					if(trace!=null)
						trace.debug("Walking through Messages from store for expired Entries. MessageID "+msg.getUserTransactionID()+", storeID: "+msg.getID());
					List<ISFMsgTPInfo> tpInfoList = msg.getTPDetails();
					for (ISFMsgTPInfo tpInfo : tpInfoList) {
						ISFMiscMessageSerializable ser = SFMsgUtils.getSerializableSFMiscMsg(msg, tpInfo, true);
						// A null result leaves this partner entry unmarked and does not change
						// isSuccess.
						if (ser == null)
							continue;
						try {
							SFMsgUtils.sendMiscMessage(ser, msg.getProtocolName(), trace);
							if(trace!=null)
								trace.debug("Published Misc Msg : "+msg.getUserTransactionID()+", storeID: "+msg.getID());
							// Marks the entry only after a successful publish, so a failed send
							// leaves it in place for the next pass.
							sfMessageAccess.markTPForDelete(msg, tpInfo, true);
							if(trace!=null)
								trace.debug("Deleted Message from store. MessageID "+msg.getUserTransactionID()+", Partner Info: "+tpInfo.getPartnerName());
						} catch (Exception ex) {
							trace.error(ex);
							isSuccess=false;
							// Stops the remaining partner entries of this message; the outer loop
							// goes on with the next message.
							break;
						}
					}
					if(isSuccess){
						sfMessageAccess.removeMessage(msg);
						if(trace!=null)
							trace.debug("Delete Message from Store. MessageID: "+msg.getUserTransactionID()+", storeID: "+ msg.getID());
					}
				}
			}

		}
		catch(Exception e)
		{
			trace.error(e);			
			// Stops the whole pass; messages and entries handled before the failure stay marked or
			// removed.
			throw new PollerRuntimeException("onPollEvent(): Store&Forward Poller: " + e.getMessage());
		}
		finally
		{
			// Runs whether the pass succeeded or threw.
			if(trace.isDebug())
				trace.debug("Store & Forward Poller completed. Next poll is expected in " + (currentPollingInterval / 3600) + " hour(s).");
		}
	}
	

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.poller.Poller#onError(com.tibco.ax.fw.runtime.poller.PollerRuntimeException, com.tibco.ax.fw.util.BCTrace)
	 */
	public long onError(PollerRuntimeException ex, BCTrace trace) 
	{
		// Logs the error and passes it to sendPollerAdvisory, then returns the configured interval
		// for the next poll.
		String errorMsg = "Runtime exception occurred in Store & Forward Poller, " + ex.getMessage();
		trace.error(errorMsg);
		sendPollerAdvisory(errorMsg, trace);
		
		return getPollingInterval(trace);
	}
	
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.poller.Poller#onCleanup()
	 */
	public void onCleanup() 
	{
		// After this, onPollEvent takes its null branch and returns only the interval.
		sfMessageAccess = null;
		emailNotify = null;
	}
	
	private long getPollingInterval(BCTrace trace)
	{
		try
		{
			// Null-safe walk of the config chain; any null link falls back to the cached value.
			ISystemStore ss = mConfigHandle == null ? null : mConfigHandle.getSystemStore();
			IServerInfo si = ss == null ? null : ss.getServerInfo();
			IServerProperties props = si == null ? null : si.getBcProperties();
			// The assignment inside the ternary updates the cache. Example: if the property is
			// 3600, then 3600 is stored and returned, and a later poll with null properties also
			// gets 3600.
			return 	props == null ? lastKnownPollingInterval : (lastKnownPollingInterval = props.getSFPollerPollingInterval());
		} 
		catch(Exception e) 
		{
			trace.error("Error retrieving polling interval for poller: 'SFExpiry'");
			trace.error(e);
		}
		return lastKnownPollingInterval;
	}
	
	private boolean isEnabled(BCTrace trace)
	{
		try
		{
			ISystemStore ss = mConfigHandle == null ? null : mConfigHandle.getSystemStore();
			IServerInfo si = ss == null ? null : ss.getServerInfo();
			IServerProperties props = si == null ? null : si.getBcProperties();
			// Same caching pattern as the interval: the value read is stored in wasEnabled and
			// returned.
			return props == null ? wasEnabled : (wasEnabled = props.isSFPollerEnabled());
		} 
		catch(Exception e)
		{
			trace.error("Error retrieving enabled flag for poller: 'STORE&FORWARD'");
			trace.error(e);
		}
		
		return wasEnabled;
	}
	
	private boolean isSimulateHang(BCTrace trace)
	{
		boolean isSimulate = false;
		try
		{
			ISystemStore ss = mConfigHandle == null ? null : mConfigHandle.getSystemStore();
			IServerInfo si = ss == null ? null : ss.getServerInfo();
			IServerProperties props = si == null ? null : si.getBcProperties();
			// Unlike the interval and enabled flag, this has no cache: missing properties or an
			// exception yield false.
			isSimulate = props == null ? false : props.isSFExpiryPollerSimulateHang();
			if(!bCouldClear && isSimulate) 
			{
				bCouldClear = true;
			}
		} 
		catch(Exception e)
		{
			trace.error("Error retrieving polling hanging simulation for poller: 'SFExpiry'");
			trace.error(e);
		}
		return isSimulate;
	}
	
	
}
