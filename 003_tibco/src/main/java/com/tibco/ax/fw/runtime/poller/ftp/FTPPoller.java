/*
 * Polls remote servers over FTP, FTPS or the SSH-based flavor (SSHFTP) for one protocol and turns
 * each downloaded file into an inbound message. On each poll event, onPollEvent adds every poller
 * config for the protocol to mConfigs and schedules this object once per config on a worker pool.
 * Each worker's execute() takes one config and runs doFTPGet or doSshFTPGet. That method downloads
 * into a per-partner temp directory, moves each file into the shared directory under a new name,
 * and starts a FanOutSender thread that posts the files one by one and can delete their remote
 * copies. Two maps of poll times, keyed by host, partner and flavor, let a config wait out its
 * polling interval; the map for the current cycle replaces the old one when the cycle ends. onInit
 * must create the last-poll map before any polling happens, and onCleanup clears it again.
 */
package com.tibco.ax.fw.runtime.poller.ftp;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFtpFlavorTransport;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IFtpsTransport;
import com.tibco.ax.fw.cfg.common.IPublicSmartRouteClient;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IFtpPollerConfig;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.cfg.routing.pub.IPublicDecision;
import com.tibco.ax.fw.cfg.routing.pub.IPublicRequest;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.TransportFactory;
import com.tibco.ax.fw.runtime.inbound.impl.IBPGPHandlerForScript;
import com.tibco.ax.fw.runtime.inbound.impl.IBPGPSSHHandlerForScript;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.runtime.outbound.transport.MaskGenerator;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerConfigurationError;
import com.tibco.ax.fw.runtime.poller.PollerRuntimeException;
import com.tibco.ax.fw.runtime.transport.IFTPFlavorClient;
import com.tibco.ax.fw.runtime.transport.IFTPFlavorReply;
import com.tibco.ax.fw.runtime.transport.ReplyMap;
import com.tibco.ax.fw.runtime.transport.ftp.FTPClient;
import com.tibco.ax.fw.runtime.transport.ftp.FTPClientImpl;
import com.tibco.ax.fw.runtime.transport.ftp.FTPReply;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.transport.sshftp.SSHFTPClientImpl;
import com.tibco.ax.fw.runtime.transport.sshftp.SSHFTPReply;
import com.tibco.ax.fw.runtime.util.LostAndFound;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.runtime.util.ScriptException;
import com.tibco.ax.fw.runtime.util.ScriptInterface;
import com.tibco.ax.fw.runtime.util.UserLogAccessImpl;
import com.tibco.ax.fw.runtime.util.pgp.BCPGPLogForScript;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.FileNameUtil;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.ax.fw.util.IJobController;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.ThreadPool;
import com.tibco.ax.fw.util.ThreadPoolUser;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 *	FTPPoller is a poller for the protocol as a whole.
 */

public class FTPPoller extends Poller implements ThreadPoolUser, RuntimeConstants, BCConstants
{
	static final long serialVersionUID = 7720830522807126087L;
	/**
	 * Caps how many times a custom script runs. In doFTPGet the counter starts at 1 and runs while
	 * it is at most this value, so a script that keeps failing and asks to retry is evaluated
	 * three times.
	 */
	public static final int MAX_CUSTOM_SCRIPT_FTPGET_RETRY = 3;
	/**
	 * Floor for the worker count. getMaxWorkers returns it when no server properties exist or the
	 * configured count is zero or less.
	 */
	private static final int   MIN_WORKERS = 1;
	/**
	 * Ceiling for the worker count. A configured value above it is cut down to 10 by
	 * getMaxWorkers.
	 */
	private static final int   MAX_WORKERS = 10;
	private static final String WORKERPOOL_NAME = "FTPPoller-Pool";
	/**
	 * Name of the server property the constructor parses into maxCycle, the watchdog limit for one
	 * poll cycle in seconds.
	 */
	private static final String WORKERPOOL_MAXCYCLE = "bc.ftppoller.cycle.maxLife";
	
	/**
	 *	mProtocolName is the name of top-level protocol name used for configured ftpget
	 *	with one or more participants.
	 */
	private String mProtocolName;

	/**
	 *	mConfigReader is a handle to the repository for reader access for the protocol.
	 */
	private IConfigReader mConfigReader;
	private HashMap mPartnerLastPollTimes;      // map holding the last time we polled for the given partner.
	/**
	 * Uses the same keys as mPartnerLastPollTimes (see getServiceKey), with Long millisecond
	 * values. onPollEvent creates it fresh each cycle, workers fill it under mIntervalLock, and at
	 * the end of the cycle it becomes mPartnerLastPollTimes and this field is set to null.
	 */
	private HashMap mPartnerCurrentPollTimes;   // map holding the last time we polled for the current cycle

	/**
	 * Last enabled flag read from the server properties. isEnabled returns it when the properties
	 * can't be reached or reading them throws. It starts true, so the poller runs until the
	 * configuration turns it off.
	 */
	private boolean wasEnabled = true;
	
	/**
	 * Throttle property for FanOut operation measured in msec.
	 */
	private int m_throttleWait;
	
	/**
	 * Maximum time in seconds a poll cycle may run before the worker pool
	 * is forcibly destroyed. To disable the feature, set to <= 0
	 */
	private int maxCycle = 0;

	/**
	 * Pool whose threads call execute(). It is sized once in the constructor from getMaxWorkers,
	 * and destroy() can tear it down in the middle of a cycle.
	 */
	private ThreadPool mWorkerPool;
	/**
	 * Queue of configs for the workers. onPollEvent adds one entry for each schedule(this) call
	 * and execute() removes one from the head, so entries and scheduled jobs stay paired one to
	 * one.
	 */
	private Vector mConfigs = new Vector();
	/**
	 * Guards every add to and remove from mConfigs, because the polling thread and several workers
	 * touch the Vector in turn.
	 */
	private Object mLock = new Object();
	/**
	 * Guards reads and writes of the two poll-time maps, which the workers of one cycle update at
	 * the same time.
	 */
	private Object mIntervalLock = new Object();
	/**
	 * Trace of the poll event now running. It is set before any job is scheduled so that
	 * execute(), which has no trace parameter, can pass it on to the transfer methods.
	 */
	private BCTrace mActiveTrace;
	
	/**
	 * Turns true after the first poll event has slept through the configured startup delay, so
	 * only that first event waits.
	 */
	private boolean startupDelay = false;

	/**
	 * Shared router for public smart routing, filled once by the static initializer. When it is
	 * null, isRouterEnabled returns false and no routing attributes are ever built.
	 */
	protected static transient IPublicSmartRouteClient mRouter;
	/**
	 * Refreshed once at the start of each poll event and read by the FanOutSender threads, so
	 * every post in one cycle makes the same routing decision.
	 */
	protected transient boolean bRouterEnabled = false;
	
	/**
	 * Runs initRouter when the class loads. The RuntimeBootstrap singleton therefore has to exist
	 * before this class is first used.
	 */
	static
	{
		initRouter();
	}
	/**
	 *	ctor.
	 *	@param protocolName
	 *	@param trace
	 */
	public FTPPoller(String protocolName, BCTrace trace)
	{
		// The bootstrap singleton supplies the config reader, the throttle setting, the watchdog
		// setting and, through getMaxWorkers, the pool size.
		RuntimeBootstrap rb = RuntimeBootstrap.sGetInstance();
		int n = 0;

		mProtocolName = protocolName;
		// Reader used later to list this protocol's poller configs and to build the PGP handlers
		// for script mode.
		mConfigReader = rb.getConfigHandle().getReader(mProtocolName);

		// Throttle value as a string. It is parsed after the pool is built and sets the upper
		// bound of the random wait before each fan-out post.
		String s = rb.getProperty("gatewayProperties/server/fanOutFtpGetThrottleIntervalInMilliSecs");
		try
		{
			// Any value that parses, including zero or a negative number, ends up at 60 seconds or
			// more: 30 becomes 60 and 600 stays 600. Only a value that fails to parse reaches the
			// catch and leaves maxCycle at 0, which keeps the watchdog timer off.
			this.maxCycle = Integer.parseInt(rb.getBCProperty(WORKERPOOL_MAXCYCLE));
			// even if we have something set; only accept minimum duration of 1 minute.
			this.maxCycle = Math.max(60, this.maxCycle);
		}
		catch(Exception e)
		{
			this.maxCycle = 0;
		}
		int maxw = getMaxWorkers();
		// Pool runs between MIN_WORKERS and maxw threads, and its name carries the protocol so
		// each protocol's workers can be told apart in thread dumps.
		mWorkerPool = new ThreadPool(maxw, MIN_WORKERS, WORKERPOOL_NAME+"-"+mProtocolName, true, true);
		
		try
		{
			// A negative throttle is raised to 0, which turns the fan-out wait off. A missing or
			// non-numeric value falls to the catch and gives a default of 1000 ms.
			n = Integer.parseInt(s);
			if (n < 0) n = 0;
		}
		catch(Exception e)
		{
			n = 1000;
		}

		// Passed to every FanOutSender as the exclusive upper bound, in milliseconds, of the
		// random sleep before each file is posted.
		m_throttleWait = n;
		if (trace.isDebug()) trace.debug(
				"FTPPoller created for protocol '"+mProtocolName+"'"+
				" - max. workers = "+maxw+
				" - throttle = "+m_throttleWait+" (msec)");
	}

	/**
	 *	@param trace
	 *	@see Poller#onInit(BCTrace)
	 */
	@Override
	public void onInit(BCTrace trace) throws PollerConfigurationError
	{
		// While this map is null, before onInit or after onCleanup, onPollEvent skips all polling
		// and returns the default interval of 300 seconds.
		mPartnerLastPollTimes = new HashMap();
	}

	/**
	 *	@param trace
	 *	@return long
	 *	@see Poller#onPollEvent(BCTrace)
	 */
	@Override
	public synchronized long onPollEvent(BCTrace trace)
	{
		// Only the first poll event sleeps for the startup delay, which is given in seconds and
		// multiplied to milliseconds. The method is synchronized, so no second event can overlap
		// it, and an interrupted sleep is ignored.
		if(startupDelay == false)
		{
			int del = RuntimeBootstrap.getFtpStartupDelay();
			try
			{
				Thread.sleep(del*1000);
			} 
			catch (Exception e)
			{
				// no problem, we'll continue anyway
			}
			
			startupDelay = true;
		}
		// name the polling thread after the protocol
		Thread.currentThread().setName(mProtocolName + "-" + WORKERPOOL_NAME);
		// Default returned when the last-poll map is null. Otherwise it is replaced by the
		// configured interval.
		long pollIntervalInSecs = 300;

		// just once per poll-cycle. Not very nice way of doing it ...
		bRouterEnabled = isRouterEnabled();

		if(mPartnerLastPollTimes != null)
		{
			// The configured interval, 300 by default, is both reported to the JMX status monitor
			// and returned to the Poller base as the delay until the next event.
			pollIntervalInSecs = getPollInterval(trace);
			JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerInterval(this.getClass().getName(), pollIntervalInSecs);

			// The enabled flag is read again on every cycle, so turning the poller off or on takes
			// effect at the next event without a restart.
			if(isEnabled(trace))
			{
				// Fresh map for this cycle. A config whose interval has not passed copies its old
				// time over, but a config skipped because it is outside its time window adds
				// nothing. That config loses its key at the swap and is polled at once the next
				// time it is inside its window.
				mPartnerCurrentPollTimes = new HashMap();
				Iterator ftpConfigInfo = mConfigReader.getListOfFtpPollerConfigs(mProtocolName).iterator();

				/* iterate over the config of the transport between host/partner/transport */
				boolean gotInfo = ftpConfigInfo.hasNext();
				// Must be set before the loop below schedules any job, because workers read it as
				// soon as they start.
				mActiveTrace = trace;
				while(ftpConfigInfo.hasNext())
				{
					IFtpPollerConfig conf = (IFtpPollerConfig) ftpConfigInfo.next();

					/* go data fetch in thread pool */
					synchronized(mLock) {mConfigs.add(conf);}
					// The config is queued before the job is scheduled, so the worker that runs
					// this job always finds an entry in mConfigs.
					mWorkerPool.schedule(this);
					if(trace.isDebug())
					{
						String detail = "...FTP Poller event scheduled for " + mProtocolName + ": " +
								"flavor=" + conf.getConfigFlavor().toString() + ", " +
								"host=" + conf.getHost().getName() + ", " +
								"partner=" + conf.getPartner().getName();
						trace.debug(detail);
					}
				}
				
				/// block here, until the workerpool has completed all of the jobs.
				if(gotInfo)
				{
					Timer destroyer = null;
					// Watchdog: when maxCycle is positive, a Timer runs destroy() maxCycle seconds
					// from now, for example 600 × 1000 ms after the current time. destroy() then
					// destroys the worker pool if the cycle is still blocked in waitUntilFree.
					if(this.maxCycle > 0)
					{
						final BCTrace _tr = trace;
						destroyer = new Timer();
						destroyer.schedule(new TimerTask()
						{
							@Override
							public void run()
							{
								destroy(_tr);
								cancel();
							}
						}, new Date(System.currentTimeMillis()+this.maxCycle*1000));
					}
					// Blocks the polling thread until every scheduled config has been handled.
					// Because onPollEvent is synchronized, the next cycle can't start in the
					// meantime, although FanOutSender threads that were not joined may still be
					// posting files.
					mWorkerPool.waitUntilFree();
					if(destroyer != null)
					{
						// Cancels the watchdog once the pool finishes in time, so the timer task
						// never fires after the cycle is over.
						destroyer.cancel();
					}
				}
				// Times recorded in this cycle become the baseline for the next cycle's interval
				// checks. The current map is then set to null until the next enabled cycle creates
				// a new one.
				mPartnerLastPollTimes = mPartnerCurrentPollTimes;
				mPartnerCurrentPollTimes = null;
				
				if(trace.isDebug())
				{
					String detail = "FTP Poller completed for '" + mProtocolName + "'. Next poll is expected in " + pollIntervalInSecs + " seconds.";
					trace.debug(detail);
				}
			}
			else
			{
				if(trace.isDebug())
				{
					String detail = "FTP Poller not enabled. Next poll is expected in " + pollIntervalInSecs + " seconds.";
					trace.debug(detail);
				}
			}
		}
		
		return pollIntervalInSecs;
	}


	public void execute()
	{
		// Entry point for pool jobs that have no job controller. It delegates with null, so the
		// client is never registered with one.
		execute(null);
	}

	/**
	 * mutex lock for getting configs from the vector & executing the data fetch operation.
	 */
	public void execute(IJobController jc)
	{
		// Takes the oldest queued config under mLock. This relies on onPollEvent adding exactly
		// one entry per scheduled job.
		IFtpPollerConfig conf;
		synchronized(mLock)
		{
			conf = (IFtpPollerConfig) mConfigs.remove(0);
		}
		
		// FTP and FTPS share the FTPClientImpl path and SSHFTP has its own. A config of any other
		// flavor does no transfer but still updates the completion time below.
		if(conf.getConfigFlavor() == BCTransportType.FTP||conf.getConfigFlavor() == BCTransportType.FTPS)
		{
			doFTPGet(conf, jc, mActiveTrace);
		}
		else if(conf.getConfigFlavor() == BCTransportType.SSHFTP)
		{
			doSshFTPGet(conf, jc, mActiveTrace);
		}		

		// The completion time is reported to the JMX monitor after every config, whether the
		// transfer succeeded, failed or was skipped.
		JmxServiceContext.getInstance().getPollerStatusMonitorThread().
			updatePollerLastCompleteTime(this.getClass().getName(), System.currentTimeMillis());
	}
	
	/**
	 * Runs on the watchdog Timer thread when a cycle passes maxCycle seconds. It logs at error
	 * level and then destroys the worker pool.
	 */
	public void destroy(BCTrace trace)
	{
		if(trace.isError())
		{
			String detail = "FTP Poller for '" + mProtocolName + "' forcing completion due to excessive processing time: " + this.maxCycle + " seconds.";
			trace.error(detail);
		}
		mWorkerPool.destroy();
	}

	@Override
	public void resetPoller()
	{
		//nothing to do.
	}

	/**
	*	doFTPGet is the method for the default polling for the FTPGet transport as it
	*		applies to this protocol.
	*	@param trace handle to the trace object for the Poller daemon.
	*/
	private void doFTPGet(IFtpPollerConfig ftpPollerConfig, IJobController jc, BCTrace trace)
	{
		// Host and partner name the audit entries, the temp path, the interval key and the tokens
		// replaced in the mask.
		IParticipant host = ftpPollerConfig.getHost();
		IParticipant partner = ftpPollerConfig.getPartner();
		String partnerName = partner.getName();
		IFtpTransport trInfo = ftpPollerConfig.getFtp();
		IProxyInfo proxyInfo = ftpPollerConfig.getFtp().getPreferredProxy();
		// Start and end of the allowed time window, in seconds since midnight, compared with
		// currentTime below.
		int startTime = trInfo.getStartTime();
		int endTime = trInfo.getEndTime();
		// FtpTransport args
		int timeout = PropertyUtil.sGetBCPropertyAsInteger("bc.ftpget.timeout", 0);
		String errorMsg = null;
		IDecision smartIdData = null;
		
		//Get current time of day in seconds to check if it is between the startTime and endTime of the TP 
		
		Calendar cal = Calendar.getInstance();
        // The current time is turned into seconds since midnight, the same unit as startTime and
        // endTime. For example, 14:30:15 gives 50400 + 1800 + 15 = 52215.
        int callHour = cal.get(Calendar.HOUR_OF_DAY)*60*60;
        int callMins = cal.get(Calendar.MINUTE)*60;
        int callSecs = cal.get(Calendar.SECOND);
        int callMillSecs = cal.get(Calendar.MILLISECOND)/1000;
                
        int currentTime = callHour + callMins + callSecs + callMillSecs;
        
        // Because && binds tighter than ||, the config runs when both bounds are 0 or when the
        // time lies inside the inclusive window. For example, start 0 and end 3600 means midnight
        // to 01:00. With start greater than end, no time meets both bounds.
        if(
        	(startTime == 0 && endTime == 0) ||
        	(currentTime >= startTime) && (currentTime <= endTime)
        )
        {        
	        // Have we passed the last poll time + polling interval? If not, return
			long lastPollTime = -1;
			// Reads this config's time from the previous cycle under the lock, because other
			// workers write the maps at the same time.
			synchronized(mIntervalLock)
			{
				if(mPartnerLastPollTimes.containsKey(getServiceKey(host, partner, ftpPollerConfig)))
				{
					lastPollTime = ((Long) mPartnerLastPollTimes.get(getServiceKey(host, partner, ftpPollerConfig))).longValue();
				}
			}
			if (lastPollTime != -1)
			{
				synchronized(mIntervalLock)
				{
					// Copies the old time into the current cycle's map before the interval check.
					// Without it, a config skipped here would lose its key at the end-of-cycle
					// swap and be polled too early next cycle.
					mPartnerCurrentPollTimes.put(getServiceKey(host, partner, ftpPollerConfig), new Long(lastPollTime));
				}
				// Elapsed time in whole seconds, compared with the transport's polling interval.
				// For example, a last poll 120 s ago with an interval of 300 returns here, and
				// once 300 s have passed the poll goes ahead.
				long elapsedTime = (System.currentTimeMillis() - lastPollTime) / 1000;
				if (elapsedTime < trInfo.getPollingInterval())
				{
					return;
				}
			}
			
			// The start trace is written only after both the time-window gate and the interval
			// gate have been passed.
			doPollerTrace(host.getName(), partner.getName(), ftpPollerConfig, true, trace);
						
			RuntimeBootstrap runtimeBootstrap = RuntimeBootstrap.sGetInstance();
			// Without a local temp directory the method only logs a warning and returns. No audit
			// entry and no new poll time are written.
			String localTempName = runtimeBootstrap.getLocalTemp();
			if (localTempName == null)
			{
				errorMsg = "Error doing FTP-Get for protocol '"+mProtocolName+"', partner '"+partnerName+"', local temp directory not configured";
				trace.warn(errorMsg);
				return;
			}
					
			// Temp download area: the local temp directory joined with the protocol name, then the
			// partner name and a trailing slash. Both transfer methods use this same layout.
			String tmpDestDir = FileUtil.sAppendNameToPath(localTempName, mProtocolName) + "/"+ partner.getName() + "/";
			String sharedDirName = runtimeBootstrap.getSharedDir();
			if (sharedDirName == null)
			{
				errorMsg = "Error doing FTP-Get for protocol '"+mProtocolName+"', partner '"+partnerName+", shared directory not configured";
				trace.warn(errorMsg);
				return;
			}
			
			RuntimeExtension protocolExtension;
			try
			{
				// The protocol extension creates the audit objects, builds the mask and
				// post-processes the files. If it can't be fetched, there is no audit context yet,
				// so the failure goes to the lost-and-found log instead.
				protocolExtension = RuntimeExtension.sFetchExtension(mProtocolName);
			}
			catch (GtwyException e)
			{
				errorMsg = "Error doing FTP-Get, could not fetch RuntimeExtension for protocol '"+mProtocolName+"'";
				try 
				{
					LostAndFound.sLogIt(host.getName(), partner.getName(), 1, 
							null, null, null, null, "RECEIVED_FROM_TP",
							errorMsg, null, trace);
				}
				catch (B2BException ex) 
				{
					trace.error(ex.getMessage());
					trace.trace(BCTraceLevel.DEBUG, ex);
				}
				return;
			}
			
			// The audit transaction runs from partner to host and is marked as not started by the
			// host, since the files come in from the partner.
			AuditTransactionContext auditLogContext = protocolExtension.createAuditTransactionContext(host.getName(), partner.getName(), 1, null, null);
			auditLogContext.setHostInitiates(false);
			AuditTransactionEntry auditEntry = protocolExtension.createAuditTransactionEntry(1,null);
			ILogAccess auditLogHandle = null;
			auditLogHandle = DbAccessFactory.getAuditLogHandle();
			
			// Log client bound to the same audit context and entry. It is handed to the FTP client
			// so that the client's own logging lands in this transaction.
			UserLogAccessImpl logClient = new UserLogAccessImpl(host, partner, true, 
				auditLogHandle, 
				auditLogContext,
				auditEntry,
				trace);

			FTPClientImpl ftpClient = null;
			// trace the transport info
			if (trace.isDebug()) trace.debug("FTPGet Transport: Host: " + host.getName());
			if (trace.isDebug()) trace.debug("FTPGet Transport: Partner: " + partner.getName());
			IProxyInfo pi;
			if (trace.isDebug() && (pi = trInfo.getPreferredProxy()) != null)
			{
				trace.debug(
						"FTPGet Transport: Proxy info: " + 
						pi.getHost() + ":" + pi.getPortAsInt() + 
						" [" + pi.getProxyFlavor().toString() + "]");
			}
			/* 
			 *  NORMAL EXECUTION MODE
			 */
			
			try
			{
				// When a job controller is given, the client is registered with it, so the pool
				// can act on the client that is running.
				ftpClient = new FTPClientImpl(host.getName(), partner.getName(), mProtocolName, null, trInfo, proxyInfo, logClient, trace);
				if(jc != null)
				{
					jc.setControlledJob(ftpClient);
				}
				ftpClient.setIncludeFullFilePath(trInfo.getFullFilePath());
			}
			catch (Exception e)
			{
	            // A failed client creation is audited with code 500 and ends the method before any
	            // poll time is recorded.
	            String errorOpID = mProtocolName + "-" + "Error";
				errorMsg = "Error doing FTP-Get for protocol '"+mProtocolName+"', partner '"+partnerName+"', FTPClientImpl creation failed, details: " + e.getMessage();
				smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

				handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
				trace.error(errorMsg);
				trace.trace(e);
				return;
			}			
			if (timeout > 0)
			{
				ftpClient.setDataConnectionTimeout(timeout);
				ftpClient.setControlConnectionTimeout(timeout);
			}
			// Passive mode is on unless the property turns it off. True maps to mode 2 and false
			// to mode 1.
			boolean passive = PropertyUtil.sGetBCPropertyAsBoolean("bc.ftp.enablecmd.passive", true);
			ftpClient.setFTPMode(passive ? 2 : 1 );
			
			FTPReply[] ftpReply = null;
			ReplyMap customReplies = null;

			// Shared state for both branches below. ftpSuccessfull starts true and every
			// validation or transfer failure sets it to false, and retryCnt counts script
			// attempts.
			boolean retry = false;
			int retryCnt = 1;
			boolean ftpSuccessfull = true;
			String maskDirs = "";
			
			String errorOpID = mProtocolName + "-" + "Error";			
			Map pgpAuditMessages = null;
			// In script mode a user script drives the client instead of the mask-based get.
			// Downloads still land in tmpDestDir and are collected by listing that directory.
			if (trInfo.getMaskOption() == BCIOMaskOption.SCRIPTS)
			{
				pgpAuditMessages = new HashMap();
				// The PGP log fills pgpAuditMessages with entries keyed by file short name. They
				// are read back per file when the tuples are built, and the PGP handler is
				// attached to the client for the script to use.
				BCPGPLogForScript pgpLog = new BCPGPLogForScript(mProtocolName, auditLogContext, auditEntry, auditLogHandle, smartIdData, pgpAuditMessages);
				IBPGPHandlerForScript ibPgpHandler = new IBPGPHandlerForScript(mConfigReader, host, partner, mProtocolName, pgpLog, trace);
				ftpClient.setIBScriptPgpHandler(ibPgpHandler);
				byte[] scriptBytes = null;
				// Script content of zero length is treated the same as having no script file at
				// all.
				if(trInfo.getScriptsFile() != null)
				{
					scriptBytes = trInfo.getScriptsFile().getContent();					
					if(scriptBytes != null && scriptBytes.length == 0)
					{
						scriptBytes = null;
					}
				}
				if (scriptBytes == null)
				{
					ftpSuccessfull = false;
					errorMsg = "Error fetching script for FTPGet configured with custom script, protocol '"+mProtocolName+"', partner '"+partnerName+"'";
					smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

					handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
				}
				else if (!RuntimeUtils.sMakeDirs(tmpDestDir, 2))
				{
					ftpSuccessfull = false;
					errorMsg = "Error creating temporary output folder '" + tmpDestDir + "' for FTPGet with custom script, protocol '"+mProtocolName+"', partner '"+partnerName+"'";
					smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

					handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
				}
				else
				{
					ScriptInterface scriptHandler = null;
					Class scriptImplClass = null;
					// Sets the client's root to the temp directory, so files the script fetches
					// end up where the listing below looks for them.
					ftpClient.setRootDir(tmpDestDir);
					do
					{
						// Attempt count: retryCnt 1, 2 and 3 each run the script, and the finally
						// block raises it after every attempt. On a fourth pass retryCnt is 4,
						// retry turns false and the loop ends.
						if(retryCnt <= MAX_CUSTOM_SCRIPT_FTPGET_RETRY)
						{
							try{
								// The handler class is loaded by name and a new instance is made
								// on every attempt. If the class is missing or fails to load, the
								// Throwable catch below handles it.
								scriptImplClass = Class.forName("com.tibco.ax.fw.runtime.util.FesiScriptHandler");
								scriptHandler = (ScriptInterface) scriptImplClass.newInstance();
								scriptHandler.initialize(new String(scriptBytes), null, trace);
								scriptHandler.evaluate(ftpClient);
								// The result comes from the status the script set on the client,
								// and only a 2xx code counts as success. On this path the per-file
								// replies are captured only on success.
								FTPReply reply = ftpClient.getUserReply();
								int replyCode = reply.getReturnCode();
								if (replyCode >= 200 && replyCode < 300) 
								{
									ftpSuccessfull = true;
									customReplies = ftpClient.getReplies();
									retry = false;
								}		
								else
								{
									ftpSuccessfull = false;
									errorMsg = "Custom script for protocol '"+mProtocolName+"', partner '"+partnerName+"', returned error, retry count=" + retryCnt
											+ " details: " + reply.getReturnMsg();
									smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

									String errorCode = Integer.toString(replyCode);
									handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , errorCode,  errorMsg, null, smartIdData, trace);
									// Whether to try again is up to the script, through the
									// client's retry flag.
									retry = ftpClient.getRetry();
									// If we are gonna sleep then clean off the statusCode and statusMsg
									if(retry && retryCnt < MAX_CUSTOM_SCRIPT_FTPGET_RETRY)
									{
										ftpClient.clearUserStatusMsg();
										ftpClient.clearUserStatusCode();
									}
								}
							}
							catch(ScriptException e)
							{
								// A script exception does not change retry, so the loop keeps the
								// value from the previous pass. On the first attempt that is
								// false, and the loop ends after this single run.
								ftpSuccessfull = false;
								errorMsg = "Error while executing custom script for protocol '"+mProtocolName+"', partner '"+partnerName+"', retry count=" 
												+ retryCnt + " details: " + e.getMessage();
								smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

								String errorCode = e.getErrorCode();
								// A script exception without its own error code is audited with
								// the generic code 500.
								errorCode = errorCode != null ? errorCode : "500";
								handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , errorCode,  errorMsg, e, smartIdData, trace);
							}
							catch(Throwable e)
							{
								ftpSuccessfull = false;
								errorMsg = "Error loading the custom script handler for protocol '"+mProtocolName+"', partner '"+partnerName+"', retry count=" + retryCnt + " details: " + e.getMessage();
								smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

								handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, e, smartIdData, trace);
							}
							finally
							{
								// Runs on success, on a failed reply and on both kinds of
								// exception, so every evaluation uses up one attempt.
								retryCnt++;
							}
						}
						else
						{
							// Cap reached: this ends the do-while even if the script asked for
							// another retry.
							retry = false;
						}
					}
					while(retry);
					
				}
			}
			else
			{
				try
				{
					// Mask mode: build the file mask, check it, then connect and run a get or
					// mget.
					if (!RuntimeUtils.sMakeDirs(tmpDestDir, 2))
					{
						ftpSuccessfull = false;
						errorMsg = "Error creating temporary output folder '" + tmpDestDir + "' for FTPGet without custom script, protocol '"+mProtocolName+"', partner '"+partnerName+"";
						smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

						handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
					}
					else
					{
						ftpClient.setRootDir(tmpDestDir);
						if (trace.isDebug()) trace.debug("FTPGet root directory = '" + tmpDestDir + "'");
							
						// The extension builds the mask from the client's settings. It is trimmed
						// so that an all-blank mask counts as empty.
						String mask = protocolExtension.constructFtpgetMask(ftpClient).trim();
						// An empty mask is audited, but the code still runs on through the checks
						// below. Because ftpSuccessfull is now false, the connect step never runs.
						if(StringUtil.noLength(mask))
						{
							ftpSuccessfull = false;
							errorMsg = "FTPGet mask not specified for protocol '"+mProtocolName+"', partner '"+partnerName+"'";
							smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

							handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
						}
						
						mask = RuntimeUtils.sNormalizeDirPath(mask);
						// After normalization the mask may not contain a backslash, colon,
						// question mark, double quote, angle bracket or pipe. Other characters,
						// such as '*', pass this check.
						if (StringUtil.containsChar(mask, "\\:?\"<>|"))
						{
							ftpSuccessfull = false;
							errorMsg = "Invalid FTPGet mask specified: '" + mask + "', for protocol '"+mProtocolName+"', partner '"+partnerName+"'";						
							smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

							handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
						}
						else if (mask.endsWith("/"))
						{
							ftpSuccessfull = false;
							errorMsg = "Invalid FTPGet mask specified: '" + mask + "', for protocol '"+mProtocolName+"', partner '"+partnerName+"'";
							smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

							handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
						}

						if (trace.isDebug()) trace.debug("FTPGet using mask '" + mask + "'");
						
						if(trInfo.getDeleteRemoteFile())
						{
							int indexOfLastSlash = mask.lastIndexOf('/');
							if (indexOfLastSlash != -1)
							{
								// at this point there is definitely some string upto last slash
								// this is the string containing the name of the sub directories
								maskDirs = mask.substring(0,indexOfLastSlash + 1);
							}							
							else
							{
							 // no directories present in the mask
							maskDirs = "";
							}
						}
						// Connects only when every check passed, and a non-2xx connect reply is
						// audited as an error. On success, the returned array holds one reply per
						// file requested.
						if (ftpSuccessfull)
						{
							FTPReply reply = ftpClient.connect();
							int replyCode = reply.getReturnCode();
							if (replyCode >= 200 && replyCode < 300) 
							{
								// The HostName and TpName tokens in the mask are replaced by the
								// real names before the command is sent.
								ftpReply = ftpClient.executeGetOrMgetCmd(resolveMask(mask, host, partner));
								ftpSuccessfull = true;
							}
							else
							{
								ftpSuccessfull = false;
								errorMsg = "Error connecting to the ftp server, errorCode=" + reply.getReturnCode() + ", msg=" + reply.getReturnMsg();
								smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

								handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
							}
						}
					}
				}
				catch (Exception e)
				{
					// Catches any exception from directory setup, mask handling, connect or the
					// get itself. The retry count in the message is always 1 on this path.
					ftpSuccessfull = false;
					errorMsg = "Error while executing ftpget, retry count=" + retryCnt + " details: " + e.getMessage();
					smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

					handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, e, smartIdData, trace);
				}
			}
			
			// Record the poll time for this host/partner/transport in the current cycle.
			synchronized(mIntervalLock)
			{
				// Runs whether or not the transfer worked, so a failed poll also waits a full
				// polling interval before it is tried again.
				mPartnerCurrentPollTimes.put(getServiceKey(host, partner, ftpPollerConfig), new Long(System.currentTimeMillis()));
			}
			
			// Read once per call. It chooses between the legacy shared-file name and the
			// EDIINT-style name with a transport tag.
			boolean legacyConvention = useLegacyDestFilePathConvention();
			Vector finalFiles = new Vector();
			boolean scripts = (trInfo.getMaskOption() == BCIOMaskOption.SCRIPTS);
			if(ftpSuccessfull)
			{
				if(scripts)
				{
					// Script mode: every file now in the temp directory is treated as downloaded,
					// since the script's replies don't give a file list here.
					File tmpDir = new File(tmpDestDir);
					File[] ftpdFiles = tmpDir.listFiles();
					String newFileName = null;
					
					for(int i = 0; i < ftpdFiles.length; i++)
					{
						String msgId = UUIDHexGenerator.newUUID();
						// Each file gets a fresh UUID, so repeated remote names never clash in the
						// shared directory.
						newFileName = legacyConvention ?
							FileUtil.sGenerateFileName(partnerName, msgId,
						                               "in", sharedDirName) :
						    EDIINTFileUtil.sGenerateFileName(sharedDirName, partnerName, msgId, "in", "FTPGET");
						String oldFileName = null;
						boolean renamed = false;
						try
						{
							// The canonical path of the old temp location is taken after the move.
							// It serves as the original reference and as the key for looking up
							// the reply.
							renamed = RuntimeUtils.sMoveFile(ftpdFiles[i], newFileName);
							oldFileName = ftpdFiles[i].getCanonicalPath();
						}
						catch(Exception e)
						{
							trace.error(e);
						}
						if(renamed)
						{						
							if(trace.isDebug()) trace.debug("FTPGet retrieved file to: " + newFileName);
							// Script tuple layout: [0] temp path, [1] shared path, [2] null
							// because script mode never asks for a remote delete, [3] operation ID
							// from the script's reply for this file name, [4] PGP audit message.
							String[] tuple = new String[5];
							tuple[0] = oldFileName;
							tuple[1] = newFileName;
							tuple[2] = null;
							IFTPFlavorReply rep = customReplies.getReply(new File(oldFileName).getName());
							tuple[3] = rep == null ? null : rep.getOperationID();
							String shortName = FileNameUtil.getName(oldFileName);
							String pgpAuditMessage = null;
							if(shortName != null)
							{
								pgpAuditMessage = (String)pgpAuditMessages.get(shortName);
							}
							tuple[4] = pgpAuditMessage;
							finalFiles.addElement(tuple);
							
						}
						else
						{
							// A file that can't be moved is audited and stays in the temp
							// directory. The other files are still handled.
							errorMsg = "Failed to move temporary FTPGet file '" + ftpdFiles[i].getName() + "' to shared location";
							smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

							handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, null, smartIdData, trace);
						}						
					}
				}
				else
				{
					FTPReply reply = null;
					String ftpdPathName = null;
					String fName = null;
					// Mask mode: one entry per reply. On this FTP path a non-2xx reply is skipped
					// without an audit entry.
					for (int i = 0;i<ftpReply.length;i++)
					{
						try
						{
							int replyCode = ftpReply[i].getReturnCode();
							if (replyCode >= 200 && replyCode < 300)
							{
								fName = ftpReply[i].getFileName();
								// A reply without a usable file name is ignored.
								if(fName != null && fName.trim().length() != 0)
								{
									ftpdPathName = FileUtil.sAppendNameToPath(ftpClient.getRootDir(), fName);
									String fileToDelete = null;
									// deleting file from remote
									if(trInfo.getDeleteRemoteFile())
									{
										// Remote delete path is the mask's directory part plus the
										// file name, for example "in/edi/" + "a.txt". It stays
										// null when remote delete is off.
										fileToDelete = maskDirs + fName;
									}
		
								    String msgId = UUIDHexGenerator.newUUID();
		
								    // final file name in shared directory
								    String finalPathName = legacyConvention ?
								    	FileUtil.sGenerateFileName(partnerName, msgId,
										                           "in", sharedDirName) :
									    EDIINTFileUtil.sGenerateFileName(sharedDirName, partnerName, msgId, "in", "FTPGET");
		
								    File file = new File(ftpdPathName);
									boolean renamed = false;
									try
									{
										renamed = RuntimeUtils.sMoveFile(file, finalPathName);	    				     	
									}
									catch(Exception e)
									{
										trace.error(e);
									}
				
									if(renamed)
									{
										if(trace.isDebug()) trace.debug("FTPGet retrieved file to: " + finalPathName);
										// Mask-mode tuple: [2] remote file to delete or null, [3]
										// operation ID taken from the file name, [4] left null,
										// [5] full remote path.
										String[] tuple = new String[6];
										tuple[0] = ftpdPathName;
										tuple[1] = finalPathName;
										tuple[2] = fileToDelete;
										tuple[3] = inferOpID(fName);
										
										// the 6th element holds the full remote file path
										 tuple[5] = ftpReply[i].getFullFilePath();
										finalFiles.addElement(tuple);
									}
									else
									{
										errorMsg = "Failed to move temporary FTPGet file '" + ftpdPathName + "' to shared location";
										smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);
				
										handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, null, smartIdData, trace);
									}
								}
							}
						}
						catch (Exception exception)
						{
							// After an exception, the local copy at the last computed temp path is
							// removed so it is not picked up again, and the error is audited.
							File file = new File(ftpdPathName);
							if(file.exists())
							{
								file.delete();
							}
				
							errorMsg = "Error while renaming files retrieved after executing ftpget, details: " + exception.getMessage();
							smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);
		
							handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, exception, smartIdData, trace);
						}
					}
				}
			}
			
			// Every file found is sent as a separate message to the server
			// by a FanOutSender thread.
			ErrorHandlerParams ehp = new ErrorHandlerParams(auditLogHandle,
			                                                auditLogContext,
			                                                auditEntry,
			                                                ftpPollerConfig,
			                                                errorOpID);
			// The sender is started even when finalFiles is empty or the poll failed, because it
			// also disconnects the FTP client once it is done.
			Thread t = new FanOutSender(ftpClient, ftpReply, finalFiles, auditLogContext.getContextID(), protocolExtension, trInfo, host, partner, m_throttleWait, ehp, trace);
			t.start();
			
			try
			{
        		// The worker waits for the sender only in mask mode with remote delete on, so
        		// remote deletions finish before the job counts as done. Otherwise the sender
        		// keeps running after this method returns, and an interrupted join is ignored.
        		if(!scripts && trInfo.getDeleteRemoteFile())
        		{
        			t.join();
        		}
    		}
    		catch(Exception e)
    		{
    		}
    		// The finish trace is written only on paths that reach the end of the method. The
    		// early returns above skip it.
    		doPollerTrace(host.getName(), partner.getName(), ftpPollerConfig, false, trace);
        }		
	}
	
	/**
	*	doSshFTPGet is the method for the default polling for the FTPGet transport as it
	*		applies to this protocol with SSH transport flavour.
	*	@param trace handle to the trace object for the Poller daemon.
	*/
	private void doSshFTPGet(IFtpPollerConfig ftpPollerConfig, IJobController jc, BCTrace trace)
	{
		IParticipant host = ftpPollerConfig.getHost();
		IParticipant partner = ftpPollerConfig.getPartner();
		String partnerName = partner.getName();
		// This transport supplies the proxy, time window, interval, mask option and delete flag.
		// Unlike doFTPGet, this path sets no timeout and no passive mode.
		ISshFtpTransport trInfo = ftpPollerConfig.getSshFtp();
		IProxyInfo proxyInfo = trInfo.getPreferredProxy();
		int startTime = trInfo.getStartTime();
		int endTime = trInfo.getEndTime();
		String errorMsg = null;
		IDecision smartIdData = null;		
		
		//Get current time of day in seconds to check if it is between the startTime and endTime of the TP 
		Calendar cal = Calendar.getInstance();
        int callHour = cal.get(Calendar.HOUR_OF_DAY)*60*60;
        int callMins = cal.get(Calendar.MINUTE)*60;
        int callSecs = cal.get(Calendar.SECOND);
        int callMillSecs = cal.get(Calendar.MILLISECOND)/1000;
                
        // Seconds since midnight, worked out the same way as in doFTPGet and checked against the
        // same inclusive window rule.
        int currentTime = callHour + callMins + callSecs + callMillSecs;
        
        if(
        	(startTime == 0 && endTime == 0) ||
        	(currentTime >= startTime) && (currentTime <= endTime)
        )
        {        
	        // Have we passed the last poll time + polling interval? If not, return
			long lastPollTime = -1;
			synchronized(mIntervalLock)
			{
				if(mPartnerLastPollTimes.containsKey(getServiceKey(host, partner, ftpPollerConfig)))
				{
					lastPollTime = ((Long) mPartnerLastPollTimes.get(getServiceKey(host, partner, ftpPollerConfig))).longValue();
				}
			}
			if (lastPollTime != -1)
			{
				synchronized(mIntervalLock)
				{
					// Keeps the previous time for configs that are still inside their interval, so
					// they keep their baseline through the end-of-cycle swap.
					mPartnerCurrentPollTimes.put(getServiceKey(host, partner, ftpPollerConfig), new Long(lastPollTime));
				}
				long elapsedTime = (System.currentTimeMillis() - lastPollTime) / 1000;
				if (elapsedTime < trInfo.getPollingInterval())
				{
					return;
				}
			}
			
			doPollerTrace(host.getName(), partner.getName(), ftpPollerConfig, true, trace);
						
			RuntimeBootstrap runtimeBootstrap = RuntimeBootstrap.sGetInstance();
			String localTempName = runtimeBootstrap.getLocalTemp();
			if (localTempName == null)
			{
				errorMsg = "Error doing FTP-Get for protocol '"+mProtocolName+"', partner '"+partnerName+"', local temp directory not configured";
				trace.warn(errorMsg);
				return;
			}
					
			// Same temp path as in doFTPGet: local temp joined with the protocol name, then the
			// partner name and a trailing slash.
			String tmpDestDir = FileUtil.sAppendNameToPath(localTempName, mProtocolName) + "/"+ partner.getName() + "/";
			String sharedDirName = runtimeBootstrap.getSharedDir();
			if (sharedDirName == null)
			{
				errorMsg = "Error doing FTP-Get for protocol '"+mProtocolName+"', partner '"+partnerName+", shared directory not configured";
				trace.warn(errorMsg);
				return;
			}
			
			RuntimeExtension protocolExtension;
			try
			{
				protocolExtension = RuntimeExtension.sFetchExtension(mProtocolName);
			}
			catch (GtwyException e)
			{
				errorMsg = "Error doing FTP-Get, could not fetch RuntimeExtension for protocol '"+mProtocolName+"'";
				try 
				{
					LostAndFound.sLogIt(host.getName(), partner.getName(), 1, 
							null, null, null, null, "RECEIVED_FROM_TP",
							errorMsg, null, trace);
				}
				catch (B2BException ex) 
				{
					trace.error(ex.getMessage());
					trace.trace(BCTraceLevel.DEBUG, ex);
				}
				return;
			}
			
			AuditTransactionContext auditLogContext = protocolExtension.createAuditTransactionContext(host.getName(), partner.getName(), 1, null, null);
			auditLogContext.setHostInitiates(false);
			AuditTransactionEntry auditEntry = protocolExtension.createAuditTransactionEntry(1,null);
			ILogAccess auditLogHandle = null;
			auditLogHandle = DbAccessFactory.getAuditLogHandle();
			
			UserLogAccessImpl logClient = new UserLogAccessImpl(host, partner, true, 
				auditLogHandle, 
				auditLogContext,
				auditEntry,
				trace);

			SSHFTPClientImpl ftpClient = null;
			
			/* 
			 *  NORMAL EXECUTION MODE
			 */
			
			try
			{
				// The SSH client is built without the protocol name and is registered with the job
				// controller the same way as the FTP client.
				ftpClient = new SSHFTPClientImpl(host.getName(), partner.getName(), null, trInfo, proxyInfo, logClient, trace);
				if(jc != null)
				{
					jc.setControlledJob(ftpClient);
				}
				ftpClient.setIncludeFullFilePath(trInfo.getFullFilePath());
			}
			catch (Exception e)
			{
	            String errorOpID = mProtocolName + "-" + "Error";
				errorMsg = "Error doing FTP-Get for protocol '"+mProtocolName+"', partner '"+partnerName+"', SSHFTPClientImpl creation failed, details: " + e.getMessage();
				smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

				handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
				trace.error(errorMsg);
				trace.trace(e);
				return;
			}			
			
			SSHFTPReply[] ftpReply = null;
			ReplyMap customReplies = null;

			boolean retry = false;
			int retryCnt = 1;
			boolean ftpSuccessfull = true;
			String maskDirs = "";
			
			String errorOpID = mProtocolName + "-" + "Error";			
			Map pgpAuditMessages = null;
			if (trInfo.getMaskOption() == BCIOMaskOption.SCRIPTS)
			{
				pgpAuditMessages = new HashMap();
				BCPGPLogForScript pgpLog = new BCPGPLogForScript(mProtocolName, auditLogContext, auditEntry, auditLogHandle, smartIdData, pgpAuditMessages);
				// SSH-specific PGP handler, fed by the same kind of log and map as the FTP path.
				IBPGPSSHHandlerForScript ibPgpHandler = new IBPGPSSHHandlerForScript(mConfigReader, host, partner, mProtocolName, pgpLog, trace);
				ftpClient.setIBScriptPgpHandler(ibPgpHandler);
				byte[] scriptBytes = null;
				if(trInfo.getScriptsFile() != null)
				{
					scriptBytes = trInfo.getScriptsFile().getContent();					
					if(scriptBytes != null && scriptBytes.length == 0)
					{
						scriptBytes = null;
					}
				}
				if (scriptBytes == null)
				{
					ftpSuccessfull = false;
					errorMsg = "Error fetching script for FTPGet configured with custom script, protocol '"+mProtocolName+"', partner '"+partnerName+"'";
					smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

					handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
				}
				else if (!RuntimeUtils.sMakeDirs(tmpDestDir, 2))
				{
					ftpSuccessfull = false;
					errorMsg = "Error creating temporary output folder '" + tmpDestDir + "' for FTPGet with custom script, protocol '"+mProtocolName+"', partner '"+partnerName+"'";
					smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

					handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
				}
				else
				{
					ScriptInterface scriptHandler = null;
					Class scriptImplClass = null;
					ftpClient.setRootDir(tmpDestDir);
					do
					{
						// Attempts run while the counter is below the maximum, so at most two. The
						// counter advances after a non-2xx reply or an exception.
						if(retryCnt < MAX_CUSTOM_SCRIPT_FTPGET_RETRY)
						{
							try{
								scriptImplClass = Class.forName("com.tibco.ax.fw.runtime.util.FesiScriptHandler");
								scriptHandler = (ScriptInterface) scriptImplClass.newInstance();
								scriptHandler.initialize(new String(scriptBytes), null, trace);
								scriptHandler.evaluate(ftpClient);
								SSHFTPReply reply = ftpClient.getUserReply();
								int replyCode = reply.getReturnCode();
								// Unlike the FTP path, the replies are captured on every attempt,
								// before the code is checked.
								customReplies = ftpClient.getReplies();
								if (replyCode >= 200 && replyCode < 300) 
								{
									ftpSuccessfull = true;									
									retry = false;
								}
								else
								{
									ftpSuccessfull = false;
									errorMsg = "Custom script for protocol '"+mProtocolName+"', partner '"+partnerName+"', returned error, retry count=" + retryCnt
											+ " details: " + reply.getReturnMsg();
									smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

									String errorCode = Integer.toString(replyCode);
									handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , errorCode,  errorMsg, null, smartIdData, trace);
									// The script's retry flag decides whether to try again. The
									// counter goes up only on failure, and a success leaves it
									// unchanged.
									retry = ftpClient.getRetry();																		
									retryCnt++;
								}
							}
							catch(ScriptException e)
							{
								ftpSuccessfull = false;
								errorMsg = "Error while executing custom script for protocol '"+mProtocolName+"', partner '"+partnerName+"', retry count=" 
												+ retryCnt + " details: " + e.getMessage();
								smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

								String errorCode = e.getErrorCode();
								errorCode = errorCode != null ? errorCode : "500";
								handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , errorCode,  errorMsg, e, smartIdData, trace);
								retryCnt++;
							}
							catch(Throwable e)
							{
								ftpSuccessfull = false;
								errorMsg = "Error loading the custom script handler for protocol '"+mProtocolName+"', partner '"+partnerName+"', retry count=" + retryCnt + " details: " + e.getMessage();
								smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

								handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, e, smartIdData, trace);
								retryCnt++;
							}							
						}
						else
						{
							retry = false;
						}
					}
					while(retry);
					
				}
			}
			else
			{
				try
				{
					if (!RuntimeUtils.sMakeDirs(tmpDestDir, 2))
					{
						ftpSuccessfull = false;
						errorMsg = "Error creating temporary output folder '" + tmpDestDir + "' for FTPGet without custom script, protocol '"+mProtocolName+"', partner '"+partnerName+"";
						smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

						handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
					}
					else
					{
						ftpClient.setRootDir(tmpDestDir);
						if (trace.isDebug()) trace.debug("FTPGet root directory = '" + tmpDestDir + "'");
							
						String mask = protocolExtension.constructFtpgetMask(ftpClient).trim();
						if(StringUtil.noLength(mask))
						{
							ftpSuccessfull = false;
							errorMsg = "FTPGet mask not specified for protocol '"+mProtocolName+"', partner '"+partnerName+"'";
							smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

							handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
						}
						
						mask = RuntimeUtils.sNormalizeDirPath(mask);
						if (StringUtil.containsChar(mask, "\\:?\"<>|"))
						{
							ftpSuccessfull = false;
							errorMsg = "Invalid FTPGet mask specified: '" + mask + "', for protocol '"+mProtocolName+"', partner '"+partnerName+"'";						
							smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

							handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
						}
						else if (mask.endsWith("/"))
						{
							ftpSuccessfull = false;
							errorMsg = "Invalid FTPGet mask specified: '" + mask + "', for protocol '"+mProtocolName+"', partner '"+partnerName+"'";
							smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

							handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, smartIdData, trace);
						}

						if (trace.isDebug()) trace.debug("FTPGet using mask '" + mask + "'");
						
						if(trInfo.getDeleteRemoteFile())
						{
							int indexOfLastSlash = mask.lastIndexOf('/');
							if (indexOfLastSlash != -1)
							{
								// at this point there is definitely some string upto last slash
								// this is the string containing the name of the sub directories
								maskDirs = mask.substring(0,indexOfLastSlash + 1);
							}							
							else
							{
							 // no directories present in the mask
							maskDirs = "";
							}
						}
						// There is no separate connect step here. The get or mget command is
						// issued directly on the SSH client once the mask checks pass.
						if (ftpSuccessfull)
						{
							ftpReply = ftpClient.executeGetOrMgetCmd(resolveMask(mask, host, partner));
						}
					}
				}
				catch (Exception e)
				{
					ftpSuccessfull = false;
					errorMsg = "Error while executing ftpget, retry count=" + retryCnt + " details: " + e.getMessage();
					smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

					handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, e, smartIdData, trace);
				}
			}
			
			// Record the poll time for this host/partner/transport in the current cycle.
			synchronized(mIntervalLock)
			{
				// Recorded after the attempt whatever the outcome, exactly as in doFTPGet.
				mPartnerCurrentPollTimes.put(getServiceKey(host, partner, ftpPollerConfig), new Long(System.currentTimeMillis()));
			}
			
			boolean legacyConvention = useLegacyDestFilePathConvention();
			Vector finalFiles = new Vector();
			boolean scripts = (trInfo.getMaskOption() == BCIOMaskOption.SCRIPTS);
			if(ftpSuccessfull)
			{
				if(scripts)
				{
					File tmpDir = new File(tmpDestDir);
					File[] ftpdFiles = tmpDir.listFiles();
					String newFileName = null;
					
					for(int i = 0; i < ftpdFiles.length; i++)
					{
						String msgId = UUIDHexGenerator.newUUID();
						newFileName = legacyConvention ?
							FileUtil.sGenerateFileName(partnerName, msgId,
						                               "in", sharedDirName) :
						    EDIINTFileUtil.sGenerateFileName(sharedDirName, partnerName, msgId, "in", "SSHFTPGET");
						String oldFileName = null;
						boolean renamed = false;
						try
						{
							renamed = RuntimeUtils.sMoveFile(ftpdFiles[i], newFileName);
							oldFileName = ftpdFiles[i].getCanonicalPath();
						}
						catch(Exception e)
						{
							trace.error(e);
						}
						if(renamed)
						{						
							if(trace.isDebug()) trace.debug("FTPGet retrieved file to: " + newFileName);
							// Four-element tuple with no PGP message and no remote path.
							// postFtpgetMessage checks the tuple length before it reads indexes 4
							// and 5.
							String[] tuple = new String[4];
							tuple[0] = oldFileName;
							tuple[1] = newFileName;
							tuple[2] = null;
							IFTPFlavorReply rep = customReplies.getReply(new File(oldFileName).getName());
							tuple[3] = rep == null ? null : rep.getOperationID();
							finalFiles.addElement(tuple);
							
						}
						else
						{
							errorMsg = "Failed to move temporary FTPGet file '" + ftpdFiles[i].getName() + "' to shared location";
							smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);

							handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, null, smartIdData, trace);
						}						
					}
				}
				else
				{
					SSHFTPReply reply = null;
					String ftpdPathName = null;
					String fName = null;
					for (int i = 0;i<ftpReply.length;i++)
					{
						try
						{
							int replyCode = ftpReply[i].getReturnCode();
							if (replyCode >= 200 && replyCode < 300)
							{
								fName = ftpReply[i].getFileName();
								if(fName != null && fName.trim().length() != 0)
								{
									ftpdPathName = FileUtil.sAppendNameToPath(ftpClient.getRootDir(), fName);
									String fileToDelete = null;
									// deleting file from remote
									if(trInfo.getDeleteRemoteFile())
									{
										// Remote delete path is built from the mask's directory
										// part, the same way as on the FTP path.
										fileToDelete = maskDirs + fName;
									}
		
								    String msgId = UUIDHexGenerator.newUUID();
		
								    // final file name in shared directory
								    String finalPathName = legacyConvention ?
								    	FileUtil.sGenerateFileName(partnerName, msgId,
								    							   "in", sharedDirName) :
								    	EDIINTFileUtil.sGenerateFileName(sharedDirName, partnerName, msgId, "in", "SSHFTPGET");
		
								    File file = new File(ftpdPathName);
									boolean renamed = false;
									try
									{
										renamed = RuntimeUtils.sMoveFile(file, finalPathName);	    				     	
									}
									catch(Exception e)
									{
										trace.error(e);
									}
				
									if(renamed)
									{
										if(trace.isDebug()) trace.debug("FTPGet retrieved file to: " + finalPathName);
										// Same six-element layout as the FTP mask mode, with [5]
										// holding the full remote path.
										String[] tuple = new String[6];
										tuple[0] = ftpdPathName;
										tuple[1] = finalPathName;
										tuple[2] = fileToDelete;
										tuple[3] = inferOpID(fName);

										// the 6th element holds the full remote file path
										tuple[5] = ftpReply[i].getFullFilePath();
										finalFiles.addElement(tuple);
									}
									else
									{
										errorMsg = "Failed to move temporary FTPGet file '" + ftpdPathName + "' to shared location";
										smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);
				
										handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, null, smartIdData, trace);
									}
								}
							} else {
								// Unlike the FTP path, a non-2xx per-file reply is audited with
								// code 500 here, and it is also traced at error level when that
								// level is on.
								errorMsg = "FTPGet Ssh Failure Reply #" + (i + 1) + ": "+ftpReply[i].getReturnCode() + ": " + ftpReply[i].getReturnMsg();
								handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, null, smartIdData, trace);
								if (trace.isError()) {
									trace.error("FTPGet Ssh Failure Reply #" + (i + 1) + ": "+ftpReply[i].getReturnCode() + ": " + ftpReply[i].getReturnMsg());
								}						
							}
						}
						catch (Exception exception)
						{
							File file = new File(ftpdPathName);
							if(file.exists())
							{
								file.delete();
							}
				
							errorMsg = "Error while renaming files retrieved after executing ftpget, details: " + exception.getMessage();
							smartIdData = protocolExtension.getSmartRouteInformation( null, 1, ftpPollerConfig.getHost().getName(), ftpPollerConfig.getPartner().getName(), errorOpID);
		
							handleError(auditLogHandle, auditLogContext, auditEntry, ftpPollerConfig , errorOpID , "500",  errorMsg, exception, smartIdData, trace);
						}
					}
				}
			}
			
			// Every file found is sent as a separate message to the server
			// by a FanOutSender thread.
			ErrorHandlerParams ehp = new ErrorHandlerParams(auditLogHandle,
			                                                auditLogContext,
			                                                auditEntry,
			                                                ftpPollerConfig,
			                                                errorOpID);
			Thread t = new FanOutSender(ftpClient, ftpReply, finalFiles, auditLogContext.getContextID(), protocolExtension, trInfo, host, partner, m_throttleWait, ehp, trace);
			t.start();
			
			try
			{
        		// Same join rule as doFTPGet: the worker waits only when remote files will be
        		// deleted in mask mode.
        		if(!scripts && trInfo.getDeleteRemoteFile())
        		{
        			t.join();
        		}
    		}
    		catch(Exception e)
    		{
    		}
    		doPollerTrace(host.getName(), partner.getName(), ftpPollerConfig, false, trace);
        }		
	}

	/**
	*	doPollerTrace is a helper method to produce a standard Poller trace message.
	*	@param host
	*	@param partner
	*	@param conf
	*	@param start
	*	@param trace
	*/
	private void doPollerTrace(String host, String partner, IFtpPollerConfig conf, boolean start, BCTrace trace)
	{
		// Tracing happens only at debug level. The start flag picks between "executing" and
		// "finished".
		if (trace.isDebug())
		{
			String pfx = start ? "executing" : "finished";
			trace.debug("FTP Poller " + pfx + " task between host '" + host + "' and partner '" + partner + "' " +
				"for transport '" + conf.getConfigFlavor() + "' on protocol '" + mProtocolName + "'.");
		}
	}

	/**
	*	handleError traces the throwable, if any, and writes the error to the audit log.
	*/
	private void handleError(ILogAccess auditLogHandle, AuditTransactionContext auditContext, AuditTransactionEntry auditEntry, IFtpPollerConfig pollerConfig , String operationID , String errorCode,  String msg, Throwable t, IDecision smartIdData, BCTrace trace)
	{
		// Traces the throwable when one is given, then writes the same audit entry as the overload
		// without it.
		if (t != null) trace.trace(t);
		handleError(auditLogHandle, auditContext, auditEntry, pollerConfig , operationID , errorCode,  msg, smartIdData, trace);
	}

	/**
	 * handleError writes the error to the audit log, from partner to host.
	 */
	private void handleError(ILogAccess auditLogHandle, AuditTransactionContext auditContext, AuditTransactionEntry auditEntry, IFtpPollerConfig pollerConfig , String operationID , String errorCode,  String msg, IDecision smartIdData, BCTrace trace)
	{
        // Errors are logged as coming from the partner to the host, with a message count of 1 and
        // the operation type FTP_GET.
        String fromPartner = pollerConfig.getPartner().getName();
        String toPartner = pollerConfig.getHost().getName();
        auditLogForError(auditLogHandle, auditContext, auditEntry, mProtocolName,
                operationID, fromPartner, toPartner, 1, "FTP_GET", errorCode, msg, smartIdData, trace);		
	}

	/**
	*	resolveMask
	*	@param mask
	*	@param host
	*	@param partner
	*	@return String
	*/
	private String resolveMask(String mask, IParticipant host, IParticipant partner)
	{
		// Only the HostName and TpName tokens are filled in. MaskGenerator.unmask does the
		// substitution.
		HashMap masks = new HashMap();
		masks.put("HostName", host.getName());
		masks.put("TpName", partner.getName());
		return MaskGenerator.unmask(mask, masks);
	}

	/**
	*	@param ex
	*	@param trace
	*	@return long
	*	@see Poller#onError(PollerRuntimeException, BCTrace)
	*/
	@Override
	public long onError(PollerRuntimeException ex, BCTrace trace)
	{
		// The runtime error is traced and sent as a poller advisory, and the normal interval is
		// returned so that polling goes on.
		String errorMsg = "Runtime exception occured in FTPPoller, " + ex.getMessage();
		trace.error(errorMsg);
		sendPollerAdvisory(errorMsg, trace);

		return getPollInterval(trace);
	}

	/**
	*	onCleanup
	*	@see Poller#onCleanup()
	*/
	@Override
	public synchronized void onCleanup()
	{
		// With the map null, later poll events skip all work until onInit creates it again.
		mPartnerLastPollTimes = null;
	}

	/**
	 *	getPollInterval reads pollInterval from Configuration Repository
	 *		if not found returns default of 300 seconds
	 *	@return long pollInterval - SLA as read from repository of default
	 */
	private long getPollInterval(BCTrace trace)
	{
		// Every link in the chain is checked for null. A missing link or a configured 0 both lead
		// to the default of 300 seconds.
		long pollInterval = 0;
		if(mConfigReader != null)
		{
			IRepository repo = mConfigReader.repo();
			if(repo != null)
			{
				ISystemStore sStore = repo.getSystemStore();
				if(sStore != null)
				{
					IServerInfo serverInfo = sStore.getServerInfo();
					if(serverInfo != null)
					{
						IServerProperties props = serverInfo.getBcProperties();
						if(props != null)
						{
							pollInterval = props.getFtpPollingInterval();
						}
					}
				}
			}
		}
		if(pollInterval == 0)
		{
			trace.warn("FTP Get inbound server polling interval not found, using default:300 seconds");
			pollInterval = 300L;
		}
		return pollInterval;
	}

	/**
	 * @return boolean
	 * evaluated each time
	 */
	private boolean isEnabled(BCTrace trace)
	{
		try
		{
			// If any link up to the properties is null, the cached flag is returned. Otherwise the
			// fresh value is both stored and returned, so a later lookup failure falls back to the
			// last value seen.
			ISystemStore ss = mConfigHandle == null ? null : mConfigHandle.getSystemStore();
			IServerInfo si = ss == null ? null : ss.getServerInfo();
			IServerProperties props  = si == null ? null : si.getBcProperties();
			return props == null ? this.wasEnabled : (this.wasEnabled = props.isFtpPollerEnabled());
		}
		catch(Exception e)
		{
			trace.error("Error retrieving enabled flag for poller: 'ftp'");
			trace.error(e);
			return this.wasEnabled;
		}
	}

	/**
	 * @param host
	 * @param partner
	 * @param cfg
	 * @return
	 */
	private String getServiceKey(IParticipant host, IParticipant partner, IFtpPollerConfig cfg)
	{
		// Key format is host:partner:flavor. The same host and partner with both FTP and SSHFTP
		// configs therefore get separate keys and separate interval checks.
		return host.getName() + ":" + partner.getName() + ":" + cfg.getConfigFlavor().toString();
	}
	
	private static void initRouter()
	{
		// Runs once per class load from the static block. The result is shared by every instance.
		mRouter = RuntimeBootstrap.sGetInstance().getPublicSmartRouteMgr();
	}
	
	private boolean isRouterEnabled()
	{
		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		ISystemStore ss  = repo == null ? null : repo.getSystemStore();
		IServerInfo   si = ss   == null ? null : ss.getServerInfo();
		IServerProperties props  = si == null ? null : si.getBcProperties();
		// Routing is on only when the router exists and the server properties say so. A missing
		// link anywhere gives false.
		return (props == null || mRouter == null) ? false : props.isPublicSmartRouteEnabled();
	}

	private int getMaxWorkers()
	{
		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		ISystemStore ss  = repo == null ? null : repo.getSystemStore();
		IServerInfo   si = ss   == null ? null : ss.getServerInfo();
		IServerProperties props  = si == null ? null : si.getBcProperties();
		int ret = props != null ? props.getFtpMaxWorkers() : MIN_WORKERS;
		// Clamps the configured count into [1, 10]: 0 gives 1, 4 stays 4 and 25 gives 10. Missing
		// properties also give 1.
		return ret <= 0 ? MIN_WORKERS : ret > MAX_WORKERS ? MAX_WORKERS : ret;
	}

	// whether the shared destination file name uses the legacy naming convention
	private boolean useLegacyDestFilePathConvention()
    {
		IRepository repo = RuntimeBootstrap.sGetInstance().getConfigHandle();
		ISystemStore ss  = repo == null ? null : repo.getSystemStore();
		IServerInfo   si = ss   == null ? null : ss.getServerInfo();
		IServerProperties props  = si == null ? null : si.getBcProperties();
	    // The property value is cast to Boolean, and an unset value means the new EDIINT-style
	    // naming is used.
	    Boolean n = (Boolean)props.getPropertyValue(
	                 "bc.ftpget.poller.legacyDestFilePathConvention");
	    return n == null ? false : n.booleanValue();
    }
	
	/**
	 * Carries the audit objects and config of one transfer so that FanOutSender can write audit
	 * errors after the worker method has returned.
	 */
	private class ErrorHandlerParams
	{
	    ILogAccess                   log;
	    AuditTransactionContext      auditctx;
	    AuditTransactionEntry        auditent;
	    IFtpPollerConfig             pollconf;
	    String                       errorOpID;
	    
	    ErrorHandlerParams(
	    		ILogAccess log,
	            AuditTransactionContext auditctx,
	            AuditTransactionEntry auditent,
	            IFtpPollerConfig pollconf,
	            String errorOpID)
	    {
	        this.log       = log;
	        this.auditctx  = auditctx;
	        this.auditent  = auditent;
	        this.pollconf  = pollconf;
	        this.errorOpID = errorOpID;
	    }
	}
	
	/**
	 * One thread per transfer call, posting that call's files in order. Exactly one of the FTP or
	 * SSH pairs of client, replies and transport is set, depending on which public constructor was
	 * used.
	 */
	private class FanOutSender extends Thread 
	{
		private RuntimeExtension m_ext;
		private int m_wait;
	 	private FTPClientImpl  m_ftpc;
	 	private SSHFTPClientImpl m_sshftpc;
	 	private Vector         m_ffiles;
	 	private BCTrace m_tracer;
	 	private FTPReply[]     m_replies;
	 	private SSHFTPReply[]  m_sshreplies;
	 	private String m_msgID;
	 	private IFtpTransport  m_ftp;
	 	private ISshFtpTransport  m_sshftp;
	 	private ErrorHandlerParams m_ehp;
	 	private IParticipant   m_partner;
	 	private IParticipant   m_host;
		
		public FanOutSender(FTPClientImpl ftpc, FTPReply[] reply, Vector finalFiles, String msgID, RuntimeExtension ext, IFtpTransport ftp, IParticipant host, IParticipant partner, int throttle, ErrorHandlerParams ehp, BCTrace tracer) 
		{
			// FTP/FTPS form: the common constructor runs first, then the FTP-only fields are set
			// and the SSH ones stay null.
			this(finalFiles, msgID, ext, host, partner, throttle, ehp, tracer);
			m_ftpc = ftpc;
			m_ftp = ftp;
			m_replies = reply;
		}
		
		public FanOutSender(SSHFTPClientImpl ftpc, SSHFTPReply[] reply, Vector finalFiles, String msgID, RuntimeExtension ext, ISshFtpTransport ftp, IParticipant host, IParticipant partner, int throttle, ErrorHandlerParams ehp, BCTrace tracer) 
		{
			// SSH form: the mirror of the FTP constructor, leaving the FTP client, replies and
			// transport null.
			this(finalFiles, msgID, ext, host, partner, throttle, ehp, tracer);			
			m_sshftpc = ftpc;
			m_sshftp = ftp;
			m_sshreplies = reply;
		}		
			
		private FanOutSender(Vector finalFiles, String msgID, RuntimeExtension ext, IParticipant host, IParticipant partner, int throttle, ErrorHandlerParams ehp, BCTrace tracer)
		{
			// start the thread as daemon
			this.setDaemon(true);
		
			// Holds the tuples built by the worker. Each one is an array of at least four strings,
			// as described where the tuples are created.
			m_ffiles = finalFiles;
			m_wait = throttle;
			m_ext = ext;
			m_msgID = msgID;
			m_partner = partner;
			m_host = host;
			m_tracer = tracer;
			m_ehp = ehp;
		}
		
		@Override
		public void run() 
		{
			// Picks whichever client was supplied, typed to the shared interface so that
			// post-processing and deletes work for both flavors.
			IFTPFlavorClient flc = m_ftpc != null ? (IFTPFlavorClient)m_ftpc : (IFTPFlavorClient)m_sshftpc;
			try
			{				
				String[] oldNewFileName = null;
				int cnt = m_ffiles.size();
				String perFileMsgID = null;
	
				for (int j = 0; j < cnt; j++) 
				{
					oldNewFileName = (String[])m_ffiles.elementAt(j);
					IFTPFlavorReply[] reps = m_replies != null ? (IFTPFlavorReply[])m_replies : (IFTPFlavorReply[])m_sshreplies;
					// The extension post-processes each file with all the replies and may return a
					// message ID for that file.
					perFileMsgID = m_ext.postProcessFtpget(flc, reps, oldNewFileName, m_tracer);
	
					if(perFileMsgID == null) 
					{
						// Fallback message ID is the audit context ID plus the file's index. For
						// example, context "c1" and j = 2 give "c1-2".
						perFileMsgID = m_msgID + "-" + j;
					}
					IChannelInfo ci = m_ftp != null ? (IChannelInfo)m_ftp : (IChannelInfo)m_sshftp;
					postFtpgetMessage(ci, m_host, m_partner, oldNewFileName, perFileMsgID, m_tracer);					
				}
			}
			catch(Exception e)
			{
				// An exception stops the remaining files and is printed only to standard error.
				// The disconnect below still runs.
				e.printStackTrace();
			}
			// Only a client that is an FTPClient is disconnected here. The SSH client is left as
			// it is.
			if(flc instanceof FTPClient)
			{
				((FTPClient)flc).disconnect();
			}
		}
		
		private void postFtpgetMessage(
		    IChannelInfo trInfo, IParticipant host,
		    IParticipant partner, 
			String[] oldnew_Filenames, String messageID,
			BCTrace tracer)
		{
			// Distributing messages over the cluster
			// we do not want to overload one weight set
			try
			{
				// Sleeps a random time below the throttle before each post, so posts from many
				// partners spread out over time.
				Thread.sleep(nextWait());
			}
			catch(Exception e)
			{
			}
			// Property map for the inbound transport: [0] becomes the original reference and [1]
			// the shared file, and both server and remotePath get the transport URL.
			HashMap map = new HashMap();
			map.put("hostName", host.getName());
			map.put("tpName", partner.getName());
			map.put("protocol", mProtocolName);
			map.put("trType", "FTPGET");
			map.put("origFileReference", oldnew_Filenames[0]); 
			map.put("fileReference", oldnew_Filenames[1]);
			// Determine if the file needs to be deleted from remote
			boolean drf = ((IFtpFlavorTransport)trInfo).getDeleteRemoteFile();
			// The delete flag is sent as the text "true" or "false" and is also passed to the send
			// call below.
			map.put("deleteRef", String.valueOf(drf));
			map.put("server", trInfo.getUrl());
			map.put("remotePath", trInfo.getUrl());
			map.put("messageID", messageID) ;
			map.put("operationID", oldnew_Filenames[3]);

			//for adding the PGP audit message to tracking
			if(oldnew_Filenames.length > 4 && oldnew_Filenames[4] != null)
			{
				// Only the script path fills index 4, so the PGP audit message is added only for
				// files that have one.
				map.put("pgpAuditMsg", oldnew_Filenames[4]);
			}
						
			// the 6th item of oldnew_Filenames holds the full remote file path, when set
			if(oldnew_Filenames.length > 5 && oldnew_Filenames[5] != null) 
			{
				// Only mask-mode tuples have index 5, so the remote path is added only when the
				// client reported one.
				map.put("origFileReferencePath", oldnew_Filenames[5]); 
			}
			String cluster = null;
			
			// With routing on, the router picks a target from the file's attributes and its smart
			// ID becomes the cluster. Otherwise cluster stays null.
			if (bRouterEnabled) 
			{
				Vector atts = initRoutingAttributes(trInfo, host, partner, oldnew_Filenames);
				IAttribute[] routeAtts = (IAttribute[])atts.toArray(new IAttribute[0]);
				IPublicRequest req = mRouter.createRequest(routeAtts, tracer);			
				IPublicDecision dec = mRouter.getRoute(req);
				cluster = dec == null ? null : dec.getSmartID();
			}
			
			try
			{								
				// Creates the inbound transport. Its flavor label is set from the transport type,
				// and FTPS is tested first, so an object that implements both FTP interfaces is
				// labeled FTPS.
				GatewayTransport gw = TransportFactory.sCreateInboundTransport("FTPGET", map, null, tracer);				
				try
				{
					if (trInfo instanceof IFtpsTransport)
					{
						gw.setTransportFlavor("FTPS");
					}
					else if (trInfo instanceof IFtpTransport)
					{
						gw.setTransportFlavor("FTP");
					}
					else if (trInfo instanceof ISshFtpTransport)
					{
						gw.setTransportFlavor("SSHFTP");
					}
					
					// The remote delete below is tried only after the message was sent.
					boolean sent = InterCompCommunicator.sSimulateDMZMessage(gw, cluster, drf);
					if(sent) 
					{
						// If the file needs to be deleted from remote
						String fileToDelete = oldnew_Filenames[2];
						// Index 2 is set only in mask mode with remote delete on, so script-mode
						// files are never deleted remotely.
						if(fileToDelete != null) 
						{
							IFTPFlavorClient client = (m_ftpc == null) ? (IFTPFlavorClient) m_sshftpc:(IFTPFlavorClient) m_ftpc;
	 			
							IFTPFlavorReply reply = client.executeDelCmd(fileToDelete);
							int replyCode = reply.getReturnCode();
							boolean success = replyCode >= 200 && replyCode < 300;
							// If the delete fails, the temp path is removed when it still exists
							// and an audit error with code 500 is written.
							if(!success)
							{
								String ftpdPathName = oldnew_Filenames[0];
								File file = new File(ftpdPathName);
								if(file.exists())
								{
									file.delete();
								}

								String errorMsg = "Error while deleting the remote file, fileName=" + ftpdPathName;
								IDecision smartIdData = m_ext.getSmartRouteInformation( null, 1, m_ehp.pollconf.getHost().getName(), m_ehp.pollconf.getPartner().getName(), m_ehp.errorOpID);

								handleError(m_ehp.log, m_ehp.auditctx, m_ehp.auditent, m_ehp.pollconf, m_ehp.errorOpID , "500",  errorMsg, smartIdData, tracer);
							}
						}
					}
				}
				catch(Exception e)
				{
					// Failures while sending or deleting are only traced. Only a failure to create
					// the transport, caught below, is also audited.
					tracer.trace(BCTraceLevel.ERROR,"Failed to retransmit FTP-GET message, details: "+e.getMessage(), e);
				}
			}
			catch (Exception e)
			{
				String errorMsg = "Failed to create FTP-GET inbound transport for file '" + oldnew_Filenames[1] + "', details: " + e.getMessage();
				tracer.trace(BCTraceLevel.ERROR, errorMsg, e);
				IDecision smartIdData = m_ext.getSmartRouteInformation( null, 1, m_ehp.pollconf.getHost().getName(), m_ehp.pollconf.getPartner().getName(), m_ehp.errorOpID);
				handleError(m_ehp.log, m_ehp.auditctx, m_ehp.auditent, m_ehp.pollconf, m_ehp.errorOpID , "500",  errorMsg, smartIdData, tracer);
			}
		}
		
		/**
		 * Returns a value in [0, m_wait); for example, a throttle of 1000 gives 0 to 999 ms. The
		 * zero check matters because Random.nextInt rejects a bound of 0.
		 */
		private int nextWait()
		{
			int i = 0;
			if(m_wait != 0)
			{
				Random r = new Random(System.currentTimeMillis());
				i = r.nextInt(m_wait);
			}
			return i;
		}		
	}
	
	/**
	 * @param ci
	 * @param host
	 * @param partner
	 * @param oldnew_Filenames
	 * @return the routing attributes for the transport
	 */
	private Vector initRoutingAttributes(IChannelInfo ci, IParticipant host, IParticipant partner, String[] oldnew_Filenames)
	{
		// Builds the attributes the router uses to decide. FTP and FTPS share the first branch,
		// which alone adds the issecure flag, and any other transport type gets an empty list.
		Vector atts = new Vector();
		IAttribute att;
		
		if(ci instanceof IFtpTransport)
		{
			att  = mRouter.getAttribute(BCTransportType.FTP, "public.routing.ftp.message.size");
			String fn  = oldnew_Filenames[1]; // file in shared
			fn = fn == null ? "" : fn;
			File   f   = new File(fn);
			// Size comes from the file already moved into the shared directory. It is 0 when the
			// name is null or the file is no longer there.
			long  size = f.exists() ? f.length() : 0;
			att.setValue(size);
			atts.add(att);
			
			att  = mRouter.getAttribute(BCTransportType.FTP, "public.routing.ftp.message.filename");
			att.setValue(oldnew_Filenames[0]); // filename in our remote dir
			atts.add(att);
			
			att  = mRouter.getAttribute(BCTransportType.FTP, "public.routing.ftp.message.sendertp");
			att.setValue(partner.getName());
			atts.add(att);
			
			att  = mRouter.getAttribute(BCTransportType.FTP, "public.routing.ftp.message.receivertp");
			att.setValue(host.getName());
			atts.add(att);
			
			att  = mRouter.getAttribute(BCTransportType.FTP, "public.routing.ftp.issecure");
			att.setValue(ci instanceof IFtpsTransport);
			atts.add(att);

			att  = mRouter.getAttribute(BCTransportType.FTP, "public.routing.ftp.protocol");
			att.setValue(mProtocolName);
			atts.add(att);						
		}
		else if (ci instanceof ISshFtpTransport)
		{
			// SSH attributes match the FTP ones, apart from the issecure flag.
			att  = mRouter.getAttribute(BCTransportType.SSHFTP, "public.routing.sshftp.message.size");
			String fn  = oldnew_Filenames[1]; // file in shared
			fn = fn == null ? "" : fn;
			File   f   = new File(fn);
			long  size = f.exists() ? f.length() : 0;
			att.setValue(size);
			atts.add(att);
			
			att  = mRouter.getAttribute(BCTransportType.SSHFTP, "public.routing.sshftp.message.filename");
			att.setValue(oldnew_Filenames[0]); // filename in our remote dir
			atts.add(att);
			
			att  = mRouter.getAttribute(BCTransportType.SSHFTP, "public.routing.sshftp.message.sendertp");
			att.setValue(partner.getName());
			atts.add(att);
			
			att  = mRouter.getAttribute(BCTransportType.SSHFTP, "public.routing.sshftp.message.receivertp");
			att.setValue(host.getName());
			atts.add(att);
			
			att  = mRouter.getAttribute(BCTransportType.SSHFTP, "public.routing.sshftp.protocol");
			att.setValue(mProtocolName);
			atts.add(att);		
		}
		return atts;
	}
    /**
	 * inferOpID
	 * @param fname
	 * @return
	 */
	private String inferOpID(String fname)
	{
		// The operation ID is the part before the first "__", with each single '_' turned into
		// '/'. For example, "a_b__123.txt" gives "a/b".
		if(fname == null) return null;
		
		// Format: <operationID>__datetime
		int idx = fname.indexOf("__");
		// Returns null when there is no "__", or when it sits at the very start and leaves an
		// empty prefix.
		if(idx <= 0) return null;
		
		String opid = fname.substring(0, idx);
		// single underscores in the operation ID stand for '/'
		return opid.replaceAll("_", "/");
	}
}
