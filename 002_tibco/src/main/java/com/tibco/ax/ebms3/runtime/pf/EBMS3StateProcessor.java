/*
 * Defines how one message type behaves at each handling step. EBMS3StateEngine picks an
 * implementation by message type and forwards its calls here unchanged. Most methods return an int
 * hint that the engine passes back to its own caller, while createAsyncBmhReply returns message
 * data instead.
 */
package com.tibco.ax.ebms3.runtime.pf;

import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBBMHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMSHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBBMHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMSHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Defination for EBMS3 StateProcessor
 */
public interface EBMS3StateProcessor {
    /**
     * Inbound MSH step; ErrorListStateProcessor throws StaleOrInvalidMsgException here to reject
     * an orphan or duplicate message.
     */
    public int handleAsyncMsgInMsh(EBMS3IBMSHService service, EBMS3IBMSH ibmshPublic, String execStateID, int prevHint,
            BCTrace mTrace);

    public int createSyncMshReply(EBMS3IBMSHService service, IBMSH ibmsh, String execStateID, int prevHints,
            BCTrace mTrace);

    public int createAsyncMshReply(EBMS3IBMSHService service, IBMSH ibmshPublic, String execStateID, int prevHint,
            BCTrace mTrace);

    public MessageData createAsyncBmhReply(EBMS3IBBMHService service, String execStateID, int prevHint, BCTrace mTrace);

    /**
     * Outbound packaging; the engine calls it only for messages that are not retries, and it may
     * throw.
     */
    public int packageMessage(EBMS3OBMSHService serivce, EBMS3OBMSH obmshPublic, String execStateID, int prevHint,
            BCTrace mTrace) throws Exception;

    public int handleSyncReplyInBmh(EBMS3OBBMHService service, String execStateID, int prevHint, BCTrace mTrace);

    public int handleAsyncMsgInBmh(EBMS3IBBMHService service, String execStateID, int prevHint, BCTrace mTrace);

    public int handleBmhAsyncAckReply(EBMS3IBBMHService service, String execStateID, int prevHint, BCTrace mTrace);

    public int handleSyncReplyInMsh(EBMS3SyncReplyContext syncReply, EBMS3OBMSHService service, EBMS3OBMSH obmsh,
            String execStateID, int prevHints, BCTrace mTrace);

    /**
     * ErrorListStateProcessor uses this step to remove the transaction's hibernation.
     */
    public int hibernateOnReceivingMsg(EBMS3IBMSHService service, String execStateID, int prevHint, BCTrace mTrace);
}
