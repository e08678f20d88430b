/*
 * Contract that decides whether a named operation in a given state may proceed, and builds default
 * normal or error SyncReply objects with optional tracing.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.util.BCTrace;

public interface OpExecutionController {

	public boolean proceedExecution(String opName, int enum_op_state, Object aContext);

	public SyncReply createDefaultSyncReply(String replyName, String properties, BCTrace aTrace);

	public SyncReply createDefaultErrorSyncReply(String detail, String replyName, BCTrace aTrace);

	public SyncReply createDefaultErrorSyncReply(String replyName, BCTrace aTrace);	
}
