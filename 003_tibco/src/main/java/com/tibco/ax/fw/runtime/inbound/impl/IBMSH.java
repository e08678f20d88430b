/*
 * Defines the steps an inbound message service handler runs for one message, each given the
 * execution state ID, the hints from the previous step and a trace. Implementations are
 * serializable and share the runtime constants. Integer-returning steps give status hints, such as
 * the 8 and 64 that IBHTTPHandler returns.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.util.BCTrace;

import java.io.Serializable;

public interface IBMSH extends Serializable, RuntimeConstants {
    public static final long serialVersionUID = 5481875737233778476L;
    /* Return true if message is OK, false otherwise
     */
    public boolean validateMessage(String execStateID, int prevHints, BCTrace trace);
    
    /* Return hibernation ID for MDN. For all others return null.
     */
    public String fetchHibernationID(String execStateID, int prevHints, BCTrace trace);
    
    public IParticipant fetchFromParticipant(IPProfileStore pstore, String execStateID, 
                                             int prevHints, BCTrace trace);
    public IParticipant fetchToParticipant(IPProfileStore pstore, String execStateID, 
                                           int prevHints, BCTrace trace);
    
    /**
     * IBHTTPHandler returns the headers-plus-body stream here, rewound, or null when it cannot be
     * built.
     */
    public Object getMessageReceived(BCTrace trace);
    
    public boolean handleDMZConfirmation(String execStateID, int prevHints, BCTrace trace);
    
    public int createAndSetSyncReply(String execStateID, int prevHints, BCTrace trace);
    
    public int setAsyncReplyContext(String execStateID, int prevHints, BCTrace trace);
    
    public int postprocessMSH(String execStateID, int prevHints, BCTrace trace);
    
}
