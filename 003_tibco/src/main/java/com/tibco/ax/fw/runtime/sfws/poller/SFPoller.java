/*
 * Polls the store-and-forward message store and hands each pending inbound message to the gateway
 * as a simulated DMZ transport, then marks it completed and writes an audit entry. On the poller
 * thread, onPollEvent reads the interval and the enabled flag from the server properties and
 * schedules this same object on a worker pool; the worker runs execute, which calls doAction to do
 * the database work. A hang-simulation flag, read on every poll, makes the worker wait on this
 * object's monitor until a later poll sees the flag cleared or resetPoller notifies it. A payload
 * is passed in memory, or as a file path when it is a file or larger than the payload size limit.
 */
package com.tibco.ax.fw.runtime.sfws.poller;

import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.db.ISFMsgStatusConstants;
import com.tibco.ax.fw.db.ISFMsgTPInfo;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.runtime.impl.GtwyException;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.impl.TransportFactory;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerConfigurationError;
import com.tibco.ax.fw.runtime.poller.PollerRuntimeException;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMessageAccess;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.util.LostAndFound;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.IControlledJob;
import com.tibco.ax.fw.util.IJobController;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.ThreadPool;
import com.tibco.ax.fw.util.ThreadPoolUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis.utils.StringUtils;

/**
 * The poller schedules itself as the worker job, so fields such as bSimulateHang and
 * currentPollingInterval are written on the poller thread and read on the worker thread.
 */
public class SFPoller extends Poller implements RuntimeConstants,
		ThreadPoolUser, IControlledJob {

	/**
	 * Handle for retrieving the store-and-forward messages
	 */
	private ISFMessageAccess dbAccess;

	private static final int DEFAULT_POLL_MAX_MSG_PER_POLL = 500;

	// assumes an innocent time-dynamic until changed.
	private long lastKnownPollingInterval = 300L;

	// assumes an innocent choke limit until changed.
	private int lastKnownMaxMessagePerPoll = 500;


	/** Assumes "enabled" for the first time! */
	private boolean wasEnabled = true;

	/**
	 * Loaded from the runtime bootstrap's system store the first time getPollingInterval or
	 * isEnabled needs it, then reused.
	 */
	@SuppressWarnings("unused")
	private IServerProperties serverProps;

	/**
	 * Pool that runs this poller's execute; resetPoller tears it down with deepDestroy.
	 */
	private ThreadPool mWorkerPool;

	/**
	 * Interval in seconds from the latest poll; doAction repeats it in its debug message.
	 */
	private long currentPollingInterval = 300L;

	/** Logging instance */
	private BCTrace trace;

	/**
	 * Set on each enabled poll by isSimulateHang; while true, doAction blocks on this object's
	 * monitor before touching the database.
	 */
	private boolean bSimulateHang = false;
	/**
	 * Latched true once a simulated hang is seen, so that the first later poll with the flag off
	 * clears the status entry and wakes the waiting worker.
	 */
	private boolean bCouldClear = false;

	/**
	 * Constructor.
	 */
	public SFPoller() {
		mWorkerPool = new ThreadPool(1, 1, "SFPoller-Pool", true, true);
	}

	/**
	 * Do the initialisation that are necessary before we can go and process
	 * requests
	 * 
	 * @param trace
	 *            - a handle to be used to facilitate logging to the global log
	 *            file.
	 */
	@Override
	public void onInit(BCTrace trace) throws PollerConfigurationError {
		// dbAccess must be set before the first scheduled doAction runs; onCleanup sets it back to
		// null.
		this.trace = trace;

		dbAccess = SFMessageAccess.newInstance();
	}

	/** Run if we are querying the DB for directed msgs*/
	@Override
	public long onPollEvent(BCTrace trace) {

		// Read fresh on each poll so a property change takes effect on the next cycle; the same
		// value is returned as the delay before the next poll.
		currentPollingInterval = getPollingInterval(trace);

		if (isEnabled(trace)){

			// support simulated hanging for routing server crash/hanging error conditions. 
			bSimulateHang = isSimulateHang(trace);
			// Runs only when a hang was seen earlier and is now switched off: it resets this
			// poller's status entry and releases the worker blocked in doAction.
			if(bCouldClear && !bSimulateHang) {
				bCouldClear = false;

				JmxServiceContext.getInstance().getPollerStatusMonitorThread().clearPollerStatus(this.getClass().getName());
				synchronized (SFPoller.this) { 
					notifyAll(); 
				}		
			}

			// The status monitor entries are keyed by this class's name.
			JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerInterval(this.getClass().getName(), currentPollingInterval);

			// the scheduled worker queries the database and forwards the msgs
			boolean ifDestroy = false;

			if(ifDestroy){
				if(trace.isError()) {
					trace.error("SFPoller forcing completion due to excessive processing time"); 
				}

				mWorkerPool.deepDestroy();
			}

			// The database work happens on the pool thread in execute(IJobController), not on the
			// poller thread.
			mWorkerPool.schedule(this);

		} else {
			if (trace.isDebug()) {
				trace.debug("SF Poller not enabled. Next poll is expected in "
						+ currentPollingInterval + " seconds.");
			}
		}

		// Returned whether or not the poller is enabled, so a disabled poller keeps checking on
		// the same schedule.
		return currentPollingInterval;
	}

	public void destroy() {
		// Nothing to do now.
	}

	/**
	 * reset the poller due to an error.
	 */
	@Override
	public void resetPoller() {
		// Wakes a worker held in the simulated hang before the pool is destroyed.
		if(bSimulateHang){
			synchronized(SFPoller.this){
				SFPoller.this.notifyAll();
			}		
		}

		mWorkerPool.deepDestroy();

		if(trace.isError()) {
			trace.error("SFPoller forcing completion due to excessive processing time"); 
		}
	}

	public void execute() {
		execute(null);
	}

	/**
	 * jc is null when called through execute().
	 */
	public void execute(IJobController jc) {
		doAction(jc);
		
		// runtime call into JMX, update poller status table with completion time
		JmxServiceContext.getInstance().getPollerStatusMonitorThread().updatePollerLastCompleteTime(this.getClass().getName(), System.currentTimeMillis());		
		
	}

	private void doAction(IJobController jc) {
		// Update status info with worker this job is assigned to
		if (jc != null) {
			jc.setControlledJob(this);
		}

		// The flag is tested again while holding the monitor, so a hang cleared before the lock is
		// taken does not block the worker.
		if(bSimulateHang){
			try {
				synchronized(SFPoller.this){
					if(bSimulateHang){
						// Waits with no timeout; a notifyAll from onPollEvent or resetPoller, or
						// an interrupt, ends the wait, and the poll then goes ahead.
						SFPoller.this.wait();
					}
				}
			}
			catch (java.lang.InterruptedException ie) {
				// ignored; proceed with the poll.
			}
		}

		try {

			
			// A B2BException here, in updateMsgStatus or in auditLog goes to the outer catch,
			// which drops the remaining messages of this run.
			List<ISFMessage> msgs = dbAccess.getInteriorMsgsForPoller();

			for (ISFMessage msg : msgs) {
				
				// A true direction means outbound in auditLog; only inbound (false) messages are
				// forwarded here.
				if (msg.getDirection()) {
					continue;
				} 

				String protocolName = msg.getProtocolName();

				/*
				 * Retrieve the runtime extension (for that particular protocol)
				 * to facilitate rest of the processing work
				 */
				RuntimeExtension extension;
				try {
					extension = RuntimeExtension.sFetchExtension(protocolName);
				} catch (GtwyException e) {
					String errorMsg = "Could not fetch RuntimeExtension for protocol '"
							+ protocolName + "'";
					try {
						// A failure to log is only traced, so the GtwyRuntimeException below is
						// still thrown; it leaves doAction and execute, skipping the remaining
						// messages and the completion-time update.
						LostAndFound.sLogIt(null, null,
								2, null,
								null, null, null, "RECEIVED_FROM_TP",
								errorMsg, null, trace);
					} catch (B2BException ex) {
						trace.error(ex.getMessage());
						trace.trace(BCTraceLevel.DEBUG, ex);
					}

					throw new GtwyRuntimeException(errorMsg, e);
				}

				try {
					GatewayTransport transport = getTranport(msg, trace);
					InterCompCommunicator.sSimulateDMZMessage(transport);
					// handed on: no longer pending, so the next poll leaves it
					dbAccess.updateMsgStatus(msg, ISFMsgStatusConstants.ISFMsgStatus.COMPLETED);
				} catch (RuntimeTransportException e) {
					// On a transport failure the status update above is not reached, so the
					// message keeps its previous status and gets no audit entry.
					String errorMsg = "Failed to process message: "
							+ MiscUtil.extractFullCause(e);
					trace.error(errorMsg);
					trace.trace(e);

					// @TODO update database with error if available
					
					this.sendPollerAdvisory(errorMsg, trace);
					
					continue;
				}

				// Audit logging
				auditLog(extension, msg);

			}

		} catch (B2BException e) {
			String errorMsg = "DB Access related error:"
					+ MiscUtil.extractFullCause(e);
			trace.error(errorMsg);
			trace.trace(e);

			sendPollerAdvisory(errorMsg, trace);

		}

		if (trace.isDebug()) {
			trace.debug("SF Poller completed. Next poll is expected in "
					+ currentPollingInterval + " seconds.");

		}
	}


	
	/**
	 * To and from partners follow the direction: an inbound message with host H and partner P
	 * gives to=H, from=P, direction 1. Without TP details both partners are null and the IDs and
	 * domains stay unset.
	 */
	private void auditLog(RuntimeExtension extension, ISFMessage msg) throws B2BException {
		ISFMsgTPInfo tpInfo = msg.getFirstTPDetail();
		String toPartner;
		String fromPartner;
		int dir;

		if (msg.getDirection()) {
			toPartner = (tpInfo == null) ? null : tpInfo.getPartnerName();
			fromPartner = (tpInfo == null) ? null : tpInfo.getHostName();
			dir = 2; // outbound
		} else {
			toPartner = (tpInfo == null) ? null : tpInfo.getHostName();
			fromPartner = (tpInfo == null) ? null : tpInfo.getPartnerName();
			dir = 1; // inbound
		}

		// create and audit
		AuditTransactionContext auditContext = extension
		.createAuditTransactionContext(toPartner, fromPartner, dir, msg.getOperationID(), null);

		// copy corr. msg info...
		if (tpInfo != null) {
			auditContext.setHostID(tpInfo.getHostID());
			auditContext.setHostDomain(tpInfo.getHostDomain());
			auditContext.setTPID(tpInfo.getPartnerID());
			auditContext.setTPDomain(tpInfo.getPartnerDomain());
		}

		// The entry is keyed by the message ID and carries the operation ID in aux2.
		AuditTransactionEntry auditEntry = extension
		.createAuditTransactionEntry(dir, msg.getID());
		auditEntry.setDescription("Send message to MSH");
		auditEntry.setAux2(msg.getOperationID());

		ILogAccess logHandle = DbAccessFactory.getAuditLogHandle();
		logHandle.auditLog(auditContext, auditEntry);
	}
	
	private GatewayTransport getTranport(ISFMessage msg, BCTrace trace) {
		
		// Header and partner values become named properties of an inbound transport of type
		// "SFWS_POLLED"; partner keys are added only when TP details exist.
		Map<String, Object> map = new HashMap<String, Object>();
		
		ISFMsgTPInfo tpInfo = msg.getFirstTPDetail();
		if (tpInfo != null) {
			// Add tp info data for persistence
			map.put("HostDomain", tpInfo.getHostDomain());
			map.put("HostID", tpInfo.getHostID());
			map.put("HostName", tpInfo.getHostName());
			map.put("TPDomain", tpInfo.getPartnerDomain());
			map.put("TPID", tpInfo.getPartnerID());
			map.put("TPName", tpInfo.getPartnerName());
		}

		// Populate msg header cols in map
		map.put("TransactionID", msg.getID());
		map.put("UserTransID", msg.getUserTransactionID());
		map.put("CorrelationID", msg.getCorrelationID());
		map.put("OperationID", msg.getOperationID());
		map.put("ProtocolName", msg.getProtocolName());		
		map.put("ActionType", msg.getActionType());
		
		// Status is added only when it is neither null nor empty.
		if (!StringUtils.isEmpty(msg.getStatus()))
			map.put("Status", msg.getStatus());

		setPayload(msg, map, trace);
		
		return TransportFactory.sCreateInboundTransport("SFWS_POLLED", map, null, trace);
		
	}
	
	@SuppressWarnings("unused")
	private void setPayload(ISFMessage msg, Map<String, Object> map, BCTrace trace) {
		// Only the first attachment is used; with none, the map gets no Payload key at all.
		List<IMessageAttachment> atts = msg.getAttachments();
		if (atts == null || atts.size() == 0 || atts.get(0) == null) {
			// @TODO handle no atts
			trace.debug("No payload found for message: " + msg.getID());
			return;
		}
		
		try {
			
			ISFMsgTPInfo tpInfo = msg.getFirstTPDetail();
			
			// @TODO handle the case where there are multiple atts?
			IMessageAttachment att = atts.get(0);
			
			// Placeholder value: it is replaced below when a file or byte payload is found, and
			// stays as the message object when the attachment yields neither.
			map.put("Payload", msg);
			
			Object o1 = att.getPayload();
			// the database store gives the payload as a stream, read here whole
			InputStream in = (o1 == null) ? att.getPayloadAsStream() : null;
			if (in != null) {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				try {
					CompressionUtil.streamToStream(in, buf);
				} finally {
					in.close();
				}
				o1 = buf.toByteArray();
			}
			// A file payload is passed by its canonical path, with FileRef "true", and is not
			// copied.
			File file = (o1 instanceof File)? (File)o1 : null;
			if (file != null) {
				map.put("FileRef", "true");
				map.put("Payload", file.getCanonicalPath());
				return;
			}
			
			byte[] bytes = (o1 instanceof byte[])? (byte[]) o1 : null;
			if (bytes == null) {
				// @TODO handle no atts
				trace.debug("No payload found for message: " + msg.getID());
				return;
			}
			
			long size = bytes.length;
			// Strictly greater: with a limit of 1000, a 1500-byte payload is written to a file
			// under the shared temp directory and passed by path, while a 1000-byte payload stays
			// in memory.
			if (size > MessageData.sMaxPayloadSize) {
				String directory = PropertyUtil.sGetBCSharedTempDir();
				
				String docId = msg.getID();
				String tpName = (tpInfo == null) ? null : tpInfo.getPartnerName();
				String msgtype = "REQUEST";
				String destfile = EDIINTFileUtil.sGenerateFileName(
						directory, tpName, docId, "in", msgtype);
				trace.debug("Payload size exceeding private process threshold: copying to file " + destfile);
				InputStream is = new ByteArrayInputStream(bytes);
				OutputStream os = new FileOutputStream(destfile);
				try {
					CompressionUtil.streamToStream(is, os);
				} finally {
					os.close();
					is.close();
				}
				map.put("FileRef", "true");
				map.put("Payload", destfile);
			} else {
				map.put("FileRef", "false");
				map.put("Payload", bytes);
			}
			
		} catch (IOException ioe) {
			trace.error("Failed to generate large inbound request file to private process");
			trace.error(ioe);
		}
	}	
	
	@Override
	public long onError(PollerRuntimeException ex, BCTrace trace) {
		// Reports the failure as a poller advisory and returns the configured interval as the
		// delay before the next poll.
		String errorMsg = "Runtime exception occured in SFPoller, "
				+ ex.getMessage();
		trace.error(errorMsg);
		sendPollerAdvisory(errorMsg, trace);

		return getPollingInterval(trace);
	}

	@Override
	public void onCleanup() {
		dbAccess = null;
	}

	private long getPollingInterval(BCTrace trace) {
		if (serverProps == null) {
			serverProps = RuntimeBootstrap.sGetInstance().getConfigHandle().getSystemStore().getServerInfo().getBcProperties();
		}
		Object val = serverProps.getPropertyValue("bc.sfws.poller.pollingInterval");
		// A missing property gives 300; a value that is not an integer makes Integer.parseInt
		// throw NumberFormatException.
		long interval = (val == null) ? 300L : Integer.parseInt(val.toString());

		return interval;
	}

	private boolean isEnabled(BCTrace trace) {
		if (serverProps == null) {
			serverProps = RuntimeBootstrap.sGetInstance().getConfigHandle().getSystemStore().getServerInfo().getBcProperties();
		}
		Object val = serverProps.getPropertyValue("bc.sfws.poller.enabled");
		// A missing property counts as enabled; any other value is false unless it is "true",
		// ignoring case.
		wasEnabled = (val == null) ? true : Boolean.parseBoolean(val.toString());

		return wasEnabled;
	}

	@SuppressWarnings("unused")
	private int getMaxMsgPerPoll(BCTrace trace) {
		return DEFAULT_POLL_MAX_MSG_PER_POLL;
	}
	
	/**
	 * Method that calls B2BDirectory system store to retrieve service info including the simulateHang property linked to the polled setup.
	 * 
	 * @param trace Logging handle
	 * @return boolean Indicates whether a polling routine should do nothing until it is able to re-acquire system store
	 * 
	 */   
	private boolean isSimulateHang(BCTrace trace){

		boolean isSimulate = false;

		try{

			// Reads through the inherited mConfigHandle, not serverProps; a null at any step
			// yields false, and an exception is logged and also yields false.
			ISystemStore ss = (mConfigHandle == null) ? null : mConfigHandle.getSystemStore();
			IServerInfo si = ( ss == null ) ? null : ss.getServerInfo();
			IServerProperties props = ( si == null ) ? null : si.getBcProperties();			
			isSimulate = ( props == null ) ? false : props.isSFPollerSimulateHang();

			// Never reset here; only onPollEvent clears the latch, after the flag turns off.
			if(!bCouldClear && isSimulate){
				bCouldClear = true;
			}

		}
		catch(Exception e){
			trace.error("Error retrieving polling hanging simulation for poller: 'SFWS'");
			trace.error(e);
		}

		return isSimulate;
	}
}
