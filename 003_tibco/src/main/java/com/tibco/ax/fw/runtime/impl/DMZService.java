/*
 * Runs a DMZ message through the service stages without doing work itself: each stage returns 8
 * straight away, and postProcessMsg turns any pending exception into a Confirmation. The sync
 * reply comes either from setSyncReply or from processError. cleanupService reads that reply to
 * decide how a FILE transport's file is handled, so one of those two must run before it. The
 * confirmation and reply fields are transient, so they are null after deserialization.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.FILETransport;
import com.tibco.ax.fw.runtime.transport.Transport;
import com.tibco.ax.fw.runtime.util.NanoTime;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;

import java.io.Serializable;

public class DMZService extends AbstractService implements Serializable {

	static final long serialVersionUID = -5332133495068255309L;

	public static final String PROCESS_ERROR_NO_SYNC_REPLY   = "NO_SYNC_REPLY";
	
	// Confirmation holding the result of post-processing
	private transient Confirmation mDMZConfirmation;
	
	/**
	 * Written by setSyncReply and processError; read by cleanupService and getConfirmationID, and
	 * cleared at cleanup.
	 */
	private transient SyncReply mSyncReply;

	/**
	 * Creates a DMZ service for the given inbound message context.
	 * 
	 * @param context the inbound message context
	 */
	public DMZService(IBMessageContext context) {
		super(context, DMZService.class.getName());
	}

	protected int preProcessMsg(String execStateID, int prevHints) {
		// A perf-test trace is written only when the DMZ is decoupled and the tracer is in
		// perf-test mode.
		if (RuntimeBootstrap.sIsDMZDecoupled()) {
			BCTrace trace = getTracer(execStateID);
			if (trace.isPerfTest()) {
				trace.trace(BCTraceLevel.PERFTEST, "sending request to MSH-end_time=" + NanoTime.getNanoTime() + "nanoseconds");
			}
		}
		return 8;
	}

	/* Nothing to do but wait for an response */
	protected int processMsg(String execStateID, int prevHints) throws ServiceException {
		return 8;
	}

	/* Prepare Return message */
	protected int postProcessMsg(String execStateID, int prevHints) {
		getTracer(execStateID);
		String msgCode = Confirmation.MSG_CODE_SUCCESS;
		String msg = Confirmation.MSG_INFO_SUCCESS;
		String detailedMsg = null;
		
		// Clearing mException after reporting means cleanupService later sees null, so the file
		// outcome then depends on mSyncReply.getMsgFailed().
		if (mException != null) {
			msgCode = Confirmation.MSG_CODE_ERROR;
			msg = mException.getErrorCode()+": "+mException.getMessage();
			detailedMsg = "Error while sending sync reply";
			// As indicate that the error has been reported.
			mException = null;
		}
		
		// Create legacy AX confirmationt to talk to DMZ
		mDMZConfirmation = new Confirmation(msgCode,msg,detailedMsg,-1,null);
		
		return 8;
	}
	
	/* No hibernation here */
	protected int hybernate(String execStateID) {
		return 8;
	}
	
	/**
	 * The error reply also becomes the sync reply, so cleanupService and getConfirmationID work
	 * from it.
	 */
	protected ErrorReply processError(String execStateID,	ServiceException ex) {
		BCTrace trace = getTracer(execStateID);
		trace.error(ex);
		ErrorReply errorReply = createDefaultErrorReply(trace);
		mSyncReply = errorReply;
		return errorReply;
	}

	protected void cleanupService(String execStateID) {
		BCTrace trace = getTracer(execStateID);
		
		Transport transport = ((IBMessageContext)mMessageContext).getTransport();
		String trType = transport.getType();
		// Comparing the constant first means a null transport type takes the separate null branch
		// instead of throwing.
		if ("FILE".equals(trType)) {
			// The success path needs both no failure flag on the reply and no pending exception;
			// the reply also decides whether the file is deleted.
			if (!mSyncReply.getMsgFailed() && mException == null) {
				boolean deleteFile = mSyncReply.getDeleteFile();

				trace.debug("DMZ Service delivered file successfully: "+ ((FILETransport) transport).getFileFullName());
				handleFileSuccess(transport, deleteFile, trace);
			} else {
				String errorDir = mSyncReply.getErrorDir();
				trace.error("DMZ Service failed to deliver file: "+ ((FILETransport) transport).getFileFullName());
				handleFileError(transport, errorDir, trace);
			}
		} else if (trType == null) {
			trace.error("DMZ Service could not get transport type, inbound files may not be cleaned up");
		}
		
		// Service state is cleared before the context is cleaned up with false and dropped.
		mDMZConfirmation = null;
		mSyncReply = null;
		
		if (mMessageContext != null) {
			IBMessageContext ibMsgContext = (IBMessageContext)mMessageContext;
			ibMsgContext.cleanup(false);
			mMessageContext = null;
		}
		super.cleanupService(trace);
	}

	/**
	 * The service is not persisted at start.
	 * 
	 * @return boolean flag to indicate whether service must be persisted before
	 *         hibernation
	 */
	public boolean persistAtStart() {
		return false;
	}
	
	protected void prepareToCancelTransaction(String opID, int prevHints, BCTrace trace) {
		
	}

	public Confirmation getDMZConfirmation() {
		return mDMZConfirmation;
	}

	public void setSyncReply(SyncReply syncReply) {
		mSyncReply = syncReply;
	}
	
	public String getConfirmationID() {
		// Returns null when no sync reply has been set.
		return (mSyncReply != null) ? mSyncReply.getConfirmationID() : null;
	}
	
	public String createMsgClosure() {
		// For message ID "M1" the closure is "dmzmsh-msg-reply-M1".
		return "dmzmsh-msg-reply-"+mMessageContext.getMessageID();
	}
}
