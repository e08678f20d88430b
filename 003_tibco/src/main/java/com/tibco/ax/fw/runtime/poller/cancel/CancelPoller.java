/*
 * Polls the database for cancelled transactions and hands them to each protocol's runtime
 * extension. The base poller calls onInit once, then onPollEvent on each tick. Each tick rereads
 * the interval, enabled flag and hang-simulation flag, reports the interval to the JMX poller
 * status monitor, and schedules this object on a single worker pool, whose thread runs execute and
 * then doAction. The object's own monitor links the two threads: doAction waits on it while hang
 * simulation is on, and onPollEvent or resetPoller call notifyAll to release it. After onCleanup
 * the tick only returns the interval.
 */
package com.tibco.ax.fw.runtime.poller.cancel;

import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.runtime.impl.FaultTolerance;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerConfigurationError;
import com.tibco.ax.fw.runtime.poller.PollerRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.IControlledJob;
import com.tibco.ax.fw.util.IJobController;
import com.tibco.ax.fw.util.ThreadPool;
import com.tibco.ax.fw.util.ThreadPoolUser;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class CancelPoller extends Poller implements ThreadPoolUser, IControlledJob
{
    /**
     * Set by onInit and nulled by onCleanup; while it is null, onPollEvent skips all work.
     */
    CancelDBAccess mCancelDbAccess;
    CancelImpl mCancelImpl;
    /**
     * Fallback returned when the configured interval cannot be read; it starts at 300 and takes
     * the value of each successful read.
     */
    private long lastKnownPollingInterval = 300;
    /**
     * Fallback for the enabled flag; it starts true, so the poller still runs if the very first
     * configuration read fails.
     */
    private boolean wasEnabled            = true;
    private ThreadPool mWorkerPool;
    /**
     * Written on the poll thread and read by the worker thread in doAction's closing debug
     * message.
     */
    private long currentPollingInterval = 300;

    private BCTrace trace;

    /**
     * Volatile because onPollEvent sets it on the poll thread while doAction reads it on the
     * worker thread.
     */
    private volatile boolean bSimulateHang = false;

    /**
     * Latched true by isSimulateHang the first time simulation is seen. It lets onPollEvent run
     * the clear-and-wake step once, after simulation is switched off.
     */
    private boolean bCouldClear = false;

    public CancelPoller()
    {
        super();
        // Each poll schedules this object on this pool, so execute runs on a pool thread, not the
        // poll thread.
        mWorkerPool = new ThreadPool(1, 1, "CancelPoller-Pool", true, true);
    }

    public void onInit(BCTrace trace) throws PollerConfigurationError
    {
        // CancelImpl must be initialised before its singleton and DB access are fetched.
        CancelImpl.init(trace);
        mCancelImpl = (CancelImpl) CancelImpl.sGetInstance();
        mCancelDbAccess = CancelImpl.sGetCancelDBAccess();

        this.trace = trace;
    }

    public long onPollEvent(BCTrace trace)
    {
        if (mCancelDbAccess != null)
        {
            // Settings are reread on every tick, so configuration changes take effect on the next
            // poll.
            currentPollingInterval = getPollingIntervalInSecs(trace);
            bSimulateHang = isSimulateHang(trace);
            // Example: one tick sees simulation on, so bCouldClear becomes true and the worker
            // waits. A later tick sees it off, clears the JMX status once, resets the latch and
            // wakes the worker.
            if (bCouldClear && !bSimulateHang)
            {
                bCouldClear = false;
                JmxServiceContext.getInstance().getPollerStatusMonitorThread().clearPollerStatus(
                        this.getClass().getName());
                // wake up the fw pool if the pool sleeps
                synchronized (this)
                {
                    // Releases a worker thread parked in doAction's wait.
                    this.notifyAll();
                }
            }

            // Update poller interval in JMX so the mon pollerthread knows what
            // interval and last execution time
            JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerInterval(
                    this.getClass().getName(),
                    currentPollingInterval);

            if (isEnabled(trace))
            {
                boolean ifDestroy = false ;
                
                if (ifDestroy)
                {
                    if ( trace.isError())
                    {
                        trace.error("CancelPoller forcing completion due to excessive processing time");
                    }
                    mWorkerPool.deepDestroy();
                }

                // Schedules execute on the worker pool; the poll thread returns at once.
                mWorkerPool.schedule(this);
            }
            else
            {
                if (trace.isDebug())
                {
                    trace.debug("Cancel Poller not enabled. Next poll is expected in "
                            + currentPollingInterval + " seconds.");
                }
            }
        }
        // Returned even when DB access is null, so the base poller keeps its schedule.
        return currentPollingInterval;
    }

    public void destroy()
    {

    }

    public void resetPoller()
    {
        // Wakes a worker parked by hang simulation before the pool is torn down.
        if(bSimulateHang)
        {
            synchronized (this)
            {
                this.notifyAll();
            }
        }
        mWorkerPool.deepDestroy();
        if ( trace.isError())
        {
            trace.error("CancelPoller forcing completion due to excessive processing time");
        }
    }

    public void execute()
    {
        execute(null);
    }

    public void execute(IJobController jc)
    {
        // doAction catches its own exceptions, so the completion time is recorded after every run,
        // failed or not.
        doAction(jc);
        JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerLastCompleteTime(
                this.getClass().getName(), System.currentTimeMillis());
    }

    private void doAction(IJobController jc)
    {
        if (jc != null)
        {
            // Registers this job with the controller so the pool side can act on it.
            jc.setControlledJob(this);
        }
        
        try
        {
            synchronized (this)
            {
                if(bSimulateHang)
                {
                    // A single wait, released by notifyAll from onPollEvent or resetPoller. An
                    // interrupt is swallowed and the poll goes ahead.
                    this.wait();
                }
            }
        }
        catch (InterruptedException e)
        {
        }

        try
        {
            // Maps each protocol name to a Vector of cancelled transaction ids.
            HashMap cancelList = mCancelDbAccess.retrieveCancelledEntries();
            if (cancelList != null)
            {
                Map result = new HashMap();

                // Collects every id retrieved on this run, flagged or not, for the cache sync.
                Map sum = new HashMap();

                Iterator it = cancelList.keySet().iterator();
                while (it.hasNext())
                {
                    String protocol = (String) it.next();

                    String[] restxns = null;

                    Vector txns = (Vector) cancelList.get(protocol);
                    if ((txns != null) && (txns.size() > 0))
                    {
                        Vector pids = new Vector();

                        for (int pos = 0, s = txns.size(); pos < s; pos++)
                        {
                            String txn = (String) txns.get(pos);

                            // Only ids for which checkForCancel returns false are passed to the
                            // protocol's extension.
                            if (!mCancelImpl.checkForCancel(txn))
                            {
                                pids.add(txn);
                            }

                            sum.put(txn, "");
                        }

                        restxns = (String[]) pids.toArray(new String[0]);

                        result.put(protocol, restxns);
                    }
                }

                // The cache is synced on every run, even when this node does not hold the DB lock;
                // only the dispatch below is gated.
                mCancelImpl.syncCache(sum);

                // Only the node holding the database lock dispatches cancellations, so they are
                // handled once.
                if (FaultTolerance.isPossessDbLock())
                {
                    Iterator it1 = result.keySet().iterator();
                    while (it1.hasNext())
                    {
                        String protocol = (String) it1.next();

                        RuntimeExtension rte = null;

                        try
                        {
                            rte = RuntimeExtension.sFetchExtension(protocol);
                        }
                        catch (Exception ex)
                        {
                            // A failed lookup is treated as no extension, and that protocol is
                            // skipped.
                            rte = null;
                        }

                        if (rte != null)
                        {
                            String[] txnids = (String[]) result.get(protocol);

                            trace.debug("Cancel for Protocol '" + protocol + "': ");
                            for (int idx = 0; idx < txnids.length; idx++)
                            {
                                trace.debug("---> " + txnids[idx]);
                            }

                            if ((txnids != null) && (txnids.length > 0))
                            {
                                rte.handleCancelledTransactions(txnids, trace);
                            }
                        }
                    }
                }
            }
            else
            {
                // With no cancelled entries, the cache is synced against an empty map.
                mCancelImpl.syncCache(new HashMap());
            }
        }
        catch (Exception e)
        {
            // Any failure aborts the rest of this run; the next tick starts afresh.
            TracerFactory.getTracer().trace(e);
        }
        if (trace.isDebug())
        {
            trace.debug("Cancel Poller completed. Next poll is expected in "
                    + currentPollingInterval + " seconds.");
        }
    }

    private long getPollingIntervalInSecs(BCTrace trace)
    {
        try
        {
            // Reads the terminate-polling interval from the server configuration; the value is
            // treated as seconds.
            IServerInfo si = mConfigHandle.getSystemStore().getServerInfo();

            int interval = si.getBcProperties().getTxTerminatePollingInterval();

            lastKnownPollingInterval = interval;

            return interval;
        }
        catch (Exception e)
        {
            trace.error("Error retrieving polling interval for poller: '" + "cancel" + "'");
            trace.error(e);
            // On failure, returns the last good value, or 300 if no read has succeeded yet.
            return lastKnownPollingInterval;
        }
    }

    private boolean isEnabled(BCTrace trace)
    {
        try
        {
            IServerInfo si = mConfigHandle.getSystemStore().getServerInfo();

            boolean enabled = si.getBcProperties().isTxTerminateEnabled();

            wasEnabled = enabled;

            return enabled;
        }
        catch (Exception e)
        {
            trace.error("Error retrieving enabled flag for poller: '" + "cancel" + "'");
            trace.error(e);
            // On failure, reuses the last good flag, which starts true.
            return wasEnabled;
        }
    }

    public long onError(PollerRuntimeException ex, BCTrace trace)
    {
        String errorMsg = "Runtime exception occured in CancelPoller, " + ex.getMessage();
        trace.error(errorMsg);

        sendPollerAdvisory(errorMsg, trace);

        // Returns the configured interval so polling continues after the error has been logged and
        // advised.
        return getPollingIntervalInSecs(trace);
    }

    public void onCleanup()
    {
        // Makes later onPollEvent calls skip all work.
        mCancelDbAccess = null;
    }

    private boolean isSimulateHang(BCTrace trace)
    {
        boolean isSimulate = false;
        try
        {
            // Each link in the configuration chain is null-checked, so a missing piece means no
            // simulation rather than an exception.
            ISystemStore ss = (mConfigHandle == null) ? null : mConfigHandle.getSystemStore();
            IServerInfo si = (ss == null) ? null : ss.getServerInfo();

            IServerProperties props = (si == null) ? null : si.getBcProperties();

            isSimulate = (props == null) ? false : props.isTxTerminateSimulateHang();

            if(!bCouldClear && isSimulate)
            {
                bCouldClear = true;
            }
        }
        catch (Exception e)
        {
            trace.error("Error retrieving polling hanging simulation for poller: '" + "cancel" + "'");
            trace.error(e);
        }

        return isSimulate;
    }
}
