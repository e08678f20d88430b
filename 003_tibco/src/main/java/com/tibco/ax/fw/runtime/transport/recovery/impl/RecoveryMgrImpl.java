package com.tibco.ax.fw.runtime.transport.recovery.impl;

import com.tibco.ax.fw.runtime.transport.recovery.IConstants;
import com.tibco.ax.fw.runtime.transport.recovery.IRecoveryInfo;
import com.tibco.ax.fw.runtime.transport.recovery.IRecoveryMgr;
import com.tibco.ax.fw.runtime.transport.recovery.IRecoveryReport;
import com.tibco.ax.fw.runtime.transport.recovery.IntegrityInfo;
import com.tibco.ax.fw.runtime.transport.recovery.ParamSet;
import com.tibco.ax.fw.runtime.transport.recovery.RecoveryException;
import com.tibco.ax.fw.runtime.transport.recovery.RecoveryIdentifier;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Utility class for checking in and checking out recovery data
 *
 */
public abstract class RecoveryMgrImpl implements IRecoveryMgr, IConstants {

	/**
	 * Static state shared by every manager in the JVM. Until setup runs, recoverydir is null and
	 * getInfos returns an empty map.
	 */
	protected static transient File recoverydir = null;
	private static transient boolean mEnabledOut = false;
	private static transient boolean mEnabledIn = false;
	/**
	 * Keys are the ids of recoveries in progress. Only the presence of a key matters, and the
	 * value is always the empty string.
	 */
	private static Map<String,String> registry = new HashMap<String,String> (20); // list of active recoveries

	private static Object regLock = new Object ();
	protected static Object infoLock = new Object ();
	
	protected static transient BCTrace mTrace = TracerFactory.getTracer();

	private static String agent;

	/**
	 * Checkout a recovery.
	 *
	 * @param params The list of parameters and their value.
	 *
	 * @return The recovery info or NULL if none was found.
	 */
	public abstract IRecoveryInfo checkout(ParamSet params);

	/**
	 * Checks-in a recovery.
	 *
	 * @param params The list of parameters and their value.
	 *
	 * @return The recovery info or NULL if none was found.
	 */
	public abstract IRecoveryInfo checkin(ParamSet params);

	/**
	 * Updates a recovery.
	 *
	 * @param position The position reached
	 * @param isEnd True, if the end was reached
	 * @param integrityInfo The integrity information, if any
	 */
	public abstract void update(long position, boolean isEnd, IntegrityInfo integrityInfo);
	
	/**
	 * Completes the recovery and removes recovery data and metadata 
	 * from the storage associated with this manager.
	 */
	public abstract void complete();

	/**
	 * Completes the recovery and removes recovery data and metadata
	 * from the storage associated with this manager. Unlike the normal
	 * completion, a failed completion means we are still waiting for some data
	 * to be delivered
	 */
	public abstract void fail();
	
	/**
	 * Retrieves the inbound reports
	 */
	public Map<Object,IRecoveryReport> getInboundReports () {
		// wantActive is false, so recoveries still registered as in progress are left out.
		return this.getInfos (IONLY, false);
	}
	
	/**
	 * Retrieves the outbound reports
	 */
	public Map<Object,IRecoveryReport> getOutboundReports () {
		return this.getInfos (OONLY, false);
	}
	
	/**
	 * Retrieves the outbound reports, active or non-active
	 */
	public Map<Object,IRecoveryReport> getOutboundReports (boolean wantActive) {
		return this.getInfos (OONLY, wantActive);
	}
	
	/**
	 * Retrieves an inbound recovery given a recovery identifier
	 */
	public IRecoveryReport getInboundReportByRecoveryId (String rid) {
		final IRecoveryInfo ri = this.getInfoByRecoveryId (false, rid);
		return (ri != null) ? new RecoveryReportImpl ((RecoveryInfoImpl)ri) : null;
	}

	/**
	 * Retrieves an outbound recovery given a recovery identifier
	 */
	public IRecoveryReport getOutboundReportByRecoveryId (String rid) {
		final IRecoveryInfo ri = this.getInfoByRecoveryId (true, rid);
		return (ri != null) ? new RecoveryReportImpl ((RecoveryInfoImpl)ri) : null;
	}

	/**
	 * Checks for an inbound recovery given a recovery identifier
	 */
	public boolean isInboundReportExists (String rid) {
		return this.infoExists (false, rid);
	}

	/**
	 * Checks for an outbound recovery given a recovery identifier
	 */
	public boolean isOutboundReportExists (String rid) {
		return this.infoExists (true, rid);
	}
	
	/**
	 * Retrieve the info associated with the recovery identifier
	 */
	protected abstract IRecoveryInfo getInfoByRecoveryId (boolean isOutbound, String rid);
	
	/**
	 * Check if info exists associated with the recovery identifier
	 */
	protected abstract boolean infoExists (boolean isOutbound, String rid);
	
	/** Used for restricting the search scope */
	protected static final int IANDO = 1;
	
	/** Used for restricting the search scope */
	protected static final int IONLY = 2;
	
	/** Used for restricting the search scope */
	protected static final int OONLY = 3;
	
	/**
	 * Retrieves the recovery records based on the indicated scope<br/>
	 * 			{@link #IONLY} <br/>
	 * 			{@link #OONLY}
	 *
	 * @param effScope The scope
	 * @param wantActive True, if records of active recoveries are included
	 *
	 * @return Map of recovery info
	 */
	private Map<Object,IRecoveryReport> getInfos (int effScope, boolean wantActive) {
		final Map<Object,IRecoveryReport> map = new HashMap<Object,IRecoveryReport> ();
		
		try {
			synchronized (RecoveryMgrImpl.infoLock) {
				// listFiles returns null if the folder cannot be read. The outer catch then turns
				// this into an empty result.
				final File infos[] = RecoveryMgrImpl.recoverydir.listFiles ();
				final List infoList = new Vector (); // list of File
				File f = null;
				
				// Filter out the names with I or O when needed
				for (int i = 0; i < infos.length; i++) {
					final String name = infos[i].getName ();
					if (effScope == IONLY && name.startsWith ("I")) infoList.add (infos[i]);
					if (effScope == OONLY && name.startsWith ("O")) infoList.add (infos[i]);
				}
				
				FileInputStream fis = null;
				BufferedInputStream bis = null;
				ObjectInputStream ois = null;
				for (Iterator it = infoList.iterator(); it.hasNext();) {
					fis = null;
					bis = null;
					ois = null;
					try {
						f = (File)it.next ();
						
						fis = new FileInputStream (f);
						bis = new BufferedInputStream (fis);
						ois = new ObjectInputStream (bis);
						final RecoveryInfoImpl ri = (RecoveryInfoImpl)ois.readObject ();
						// Records written for another agent are skipped. A null agent name throws
						// here, and that file is skipped by the catch below.
						if (! getAgentName().equals(ri.getAgent())) continue;
						
						// Ids still in the registry belong to active recoveries and are included
						// only when wantActive is set.
						final boolean registered;
						synchronized (RecoveryMgrImpl.regLock) {
							registered = registry.get (ri.getOrigId ()) != null;
						}
						if (wantActive || ! registered) {
							if (effScope == OONLY) // no extra info for outbound
				                map.put (ri.getTransactionId(), new RecoveryReportImpl (ri));
							else if (effScope == IONLY) {
								RecoveryIdentifier id = new RecoveryIdentifier();
								id.setId(ri.getOrigId());
								id.setExtraInfo(ri.getExtraInfo());
								map.put (id, new RecoveryReportImpl (ri));
							}
						}
					} catch (Exception e) {
						// Ignore
					} finally {
						if (ois != null) ois.close ();
						if (bis != null) bis.close ();
						if (fis != null) fis.close ();
					}
				}
			}
		}
		catch (Exception e) {
			// Ignore
		}
		// Callers get a read-only map.
		return Collections.unmodifiableMap (map);
	}
	
	/**
	 * Registers a message id in the recovery map
	 * 
	 * @param id The id
	 */
	public void register (String id) {
		synchronized (RecoveryMgrImpl.regLock) {
			// The check and the put are both done under regLock, so two threads cannot register
			// the same id. A duplicate throws instead.
			if (RecoveryMgrImpl.registry.get (id) != null) throw new RecoveryException ("Message requested recovery service but a message with an identical id is pending delivery: " + id);
			// A non-null value is required, because the duplicate check relies on get returning
			// non-null.
			RecoveryMgrImpl.registry.put (id, "");
		}
	}
	
	/**
	 * Unregisters an id in the recovery map
	 * 
	 * @param id The id
	 */
	public void unregister (String id) {
		synchronized (RecoveryMgrImpl.regLock) {
			RecoveryMgrImpl.registry.remove (id);
		}
	}
	
	/**
	 * Writes the message to the debug trace
	 * 
	 * @param msg The message
	 */
	protected void debug (String msg) {
		debug (null, msg);
	}

	/**
	 * Writes the message to the debug trace
	 * 
	 * @param id  The correlation id
	 * @param msg The message
	 */
	protected void debug (String id, String msg) {
	    if (mTrace.isDebug()) {
			final StringBuilder buf = new StringBuilder ("Recovery: ");
		    if (id != null) buf.append("[").append(id).append("] ");
			mTrace.debug (buf.append(msg).toString ());
		}
	}

	/**
	 * Returns true, if the recovery is for output
	 *
	 * @return True, if the recovery is for output
	 */
	protected boolean isEnabledOut() {
		return RecoveryMgrImpl.mEnabledOut;
	}

	/**
	 * Returns true, if the recovery is for input
	 *
	 * @return True, if the recovery is for input
	 */
	protected boolean isEnabledIn() {
		return RecoveryMgrImpl.mEnabledIn;
	}

	/**
	 * Sets up the recovery environment
	 * 
	 * @param dir The parent recovery directory
	 * @param agentName The agent name
	 */
	public static void setup (File dir, String agentName) {
		try {
			// A path that exists but is not a directory is rejected. mkdir creates only the last
			// level, not missing parents.
			if (dir == null || (dir.exists () && ! dir.isDirectory ())) throw new Exception ("Invalid recovery root folder provided");
			if (! dir.exists () && ! dir.mkdir ()) throw new Exception ("Recovery folder couldn't be created: " + dir.getCanonicalPath ());
			recoverydir = dir;
			agent = agentName;
		} catch (Exception e) {
			RecoveryMgrImpl.mEnabledIn = false;
			RecoveryMgrImpl.mEnabledOut = false;
			throw new RecoveryException ("Recovery folder couldn't be created: " + e.getMessage ());
		}
	}
	
	/**
	 * Enables or disables the recovery
	 * 
	 * @param out True, if recovery is to be enforced on output
	 * @param in True, if recovery is to be enforced on input
	 */
	public static void setEnabled (boolean out, boolean in) {
		// Enabling either direction requires setup to have run first. Disabling both is always
		// allowed.
		if ((out || in) && RecoveryMgrImpl.recoverydir == null) throw new RecoveryException ("Recovery folder must be initialized");
		RecoveryMgrImpl.mEnabledOut = out;
		RecoveryMgrImpl.mEnabledIn = in;
	}

	/**
	 * @return returns the value of agent
	 */
	@Override
	public String getAgentName() {
		return agent;
	}
	
}
