/*
 * Declares the inbound-side contract for building ebXML error content: an error list returned as
 * MessageData, or a SyncReply carrying either an error list or a SOAP fault built from an
 * EBXMLRuntimeException.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.runtime.exception.EBXMLRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.util.BCTrace;

public interface EBXMLIBMSH {

    public abstract MessageData createErrorList(String execStateID,
    		int prevHints,
    		BCTrace trace);
    public abstract SyncReply createSyncErrorList(EBXMLRuntimeException ex,
    		String execStateID,
    		int prevHints,
    		BCTrace trace);
	public abstract com.tibco.ax.fw.runtime.impl.SyncReply createSyncSoapFault(
		EBXMLRuntimeException ex,
		String execStateID,
		int prevHints,
		BCTrace trace);

}
