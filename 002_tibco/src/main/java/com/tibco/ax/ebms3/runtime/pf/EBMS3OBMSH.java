/*
 * Declares the outbound MSH operations that state processors drive: packaging a message, unpacking
 * and validating a synchronous reply, and refreshing the message context. For a retried message
 * the state engine calls only the refresh, instead of packaging the message again.
 */
package com.tibco.ax.ebms3.runtime.pf;

import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMSHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Public interface for OBMSH.
 */
public interface EBMS3OBMSH {
	public int packageMessage(int preProcessHint, String execStateID, int prevHints, BCTrace mTrace) throws Exception;

	public EBMS3SyncReplyContext unpackSyncReply(String execStateID, int prevHints, BCTrace mTrace);

	public int validateMessage(EBMS3SyncReplyContext ebSyncContext, int prevHint, String execStateID, int in_prevHints,
			BCTrace mTrace);

	public int validateNR(EBMS3SyncReplyContext httpSyncContext, EBMS3OBMSHService es, String execStateID,
			int prevHint, BCTrace mTrace);

	public void updateMessageContext(String execStateID, int prevHints, BCTrace trace);

}
