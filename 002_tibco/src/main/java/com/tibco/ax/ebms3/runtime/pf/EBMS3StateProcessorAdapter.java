/*
 * Base class for state processors that supplies a default for every EBMS3StateProcessor method, so
 * a subclass overrides only the steps its message type needs. Every int default returns 8 without
 * reading its arguments, and createAsyncBmhReply returns null. ErrorListStateProcessor, for
 * example, keeps the defaults for createAsyncMshReply, createAsyncBmhReply, handleBmhAsyncAckReply
 * and handleSyncReplyInBmh.
 */
package com.tibco.ax.ebms3.runtime.pf;

import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBBMHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMSHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBBMHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMSHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.util.BCTrace;

import java.io.Serializable;

/**
 * An adapter for ebms v3 state processors. Every hook returns hint 8 unless overridden.
 */
public abstract class EBMS3StateProcessorAdapter implements EBMS3StateProcessor, RuntimeConstants, EBMS3Constants,
        Serializable {

    private static final long serialVersionUID = -8810990307467335103L;

    /**
     * This is the only default that is not a hint: null, so callers of createAsyncBmhReply through
     * the engine get null for any type that does not override it.
     */
    public MessageData createAsyncBmhReply(EBMS3IBBMHService service, String execStateID, int prevHint, BCTrace mTrace) {
        return null;
    }

    public int createAsyncMshReply(EBMS3IBMSHService service, IBMSH ibmshPublic, String execStateID, int prevHint,
            BCTrace mTrace) {
        return 8;
    }

    public int createSyncMshReply(EBMS3IBMSHService service, IBMSH ibmsh, String execStateID, int prevHints,
            BCTrace mTrace) {
        return 8;
    }

    public int handleAsyncMsgInBmh(EBMS3IBBMHService ibbmh, String execStateID, int prevHint, BCTrace mTrace) {
        return 8;
    }

    public int handleAsyncMsgInMsh(EBMS3IBMSHService service, EBMS3IBMSH ibmshPublic, String execStateID, int prevHint,
            BCTrace mTrace) {
        return 8;
    }

    public int handleBmhAsyncAckReply(EBMS3IBBMHService ibbmh, String execStateID, int prevHint, BCTrace mTrace) {
        return 8;
    }

    public int handleSyncReplyInBmh(EBMS3OBBMHService obbmh, String execStateID, int prevHint, BCTrace mTrace) {
        return 8;
    }

    public int handleSyncReplyInMsh(EBMS3SyncReplyContext syncReply, EBMS3OBMSHService service, EBMS3OBMSH obmsh,
            String execStateID, int prevHints, BCTrace mTrace) {
        return 8;
    }

    public int hibernateOnReceivingMsg(EBMS3IBMSHService ibmsh, String execStateID, int prevHint, BCTrace mTrace) {
        return 8;
    }

    /**
     * Declared to throw Exception to match the interface, though this default itself never throws.
     */
    public int packageMessage(EBMS3OBMSHService serivce, EBMS3OBMSH obmshPublic, String execStateID, int prevHint,
            BCTrace mTrace) throws Exception {
        return 8;
    }
}
