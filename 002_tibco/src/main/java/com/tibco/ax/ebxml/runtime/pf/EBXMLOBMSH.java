package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.fw.util.BCTrace;

public interface EBXMLOBMSH {
    public abstract int packageMessage(int p0,
    		String p1,
    		int p2,
    		BCTrace p3);
    /**
     * Returns the same context type that validateMessage takes as its first argument.
     */
    public abstract com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext unpackSyncReply(
    		String p0,
    		int p1,
    		BCTrace p3);
    public abstract int validateMessage(EBXMLSyncReplyContext p0,
    		int p1,
    		String p2,
    		int p3,
    		BCTrace p4);
    public abstract void updateMessageContext(String p0,
    		int p1,
    		BCTrace p2);
}
