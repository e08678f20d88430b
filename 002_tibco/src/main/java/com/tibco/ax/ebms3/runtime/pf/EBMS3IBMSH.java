/*
 * Declares the inbound error-reply operations that state processors call. Two build a synchronous
 * reply from an EBMS3RuntimeException, either as a SOAP fault or as an error list, and one builds
 * error-list message data.
 */
package com.tibco.ax.ebms3.runtime.pf;

import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Public interface for IBMSH.
 */
public interface EBMS3IBMSH {

    public SyncReply createSyncSoapFault(EBMS3RuntimeException e, String execStateID, int prevHint, BCTrace mTrace);

    public SyncReply createSyncErrorList(EBMS3RuntimeException e, String execStateID, int prevHint, BCTrace mTrace)
            throws Exception;

    public MessageData createErrorList(String execStateID, int prevHints, BCTrace trace);
}
