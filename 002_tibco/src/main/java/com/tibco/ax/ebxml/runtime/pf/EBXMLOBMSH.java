/*
 * Declares the outbound-side contract: package a message by type, unpack a synchronous reply into
 * a reply context, validate that context against the type, and update the message context, each
 * call using an execution state ID, previous hints and tracer.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.fw.util.BCTrace;

public interface EBXMLOBMSH {
    public abstract int packageMessage(int type,
    		String execStateID,
    		int prevHints,
    		BCTrace trace);
    public abstract com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext unpackSyncReply(
    		String execStateID,
    		int prevHints,
    		BCTrace trace);
    public abstract int validateMessage(EBXMLSyncReplyContext replyContext,
    		int type,
    		String execStateID,
    		int prevHints,
    		BCTrace trace);
    public abstract void updateMessageContext(String execStateID,
    		int prevHints,
    		BCTrace trace);
}
