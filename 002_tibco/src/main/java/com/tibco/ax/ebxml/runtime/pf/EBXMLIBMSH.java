package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.util.BCTrace;

public interface EBXMLIBMSH {

    public abstract MessageData createErrorList(String p0,
    		int p1,
    		BCTrace p2);
    public abstract SyncReply createSyncErrorList(EBXMLRuntimeException p0,
    		String p1,
    		int p2,
    		BCTrace p3);
	/**
	 * Parameters follow the same order as createSyncErrorList: exception, execution state ID,
	 * previous hints, then tracer.
	 */
	public abstract com.tibco.ax.fw.runtime.impl.SyncReply createSyncSoapFault(
		EBXMLRuntimeException ex,
		String execStateID,
		int prevHints,
		BCTrace trace);

}
