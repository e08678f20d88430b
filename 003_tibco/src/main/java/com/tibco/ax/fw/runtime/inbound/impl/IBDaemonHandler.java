/*
 * Supplies default inbound message-handling hooks for messages that arrive as file events. The
 * service passed to the constructor is the only state, and it gives access to the message context.
 * The hook methods other than getMessageReceived return fixed values: true, null, false or 0.
 * getMessageReceived picks the event from the current business message and records it in the
 * transaction context for file get or put actions. It then returns either the referenced file path
 * or the event payload. Subclasses override the hooks that need real behaviour.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.transport.daemons.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.util.BCTrace;

import java.io.File;

public abstract class IBDaemonHandler implements IBMSH, IConstants, RuntimeConstants 
{
    /**
     * Source of the message context that getMessageReceived reads the business message and
     * transaction context from.
     */
    private IBMSHService svc;
    
    public IBDaemonHandler(IBMSHService svc1)
    {
        svc = svc1;        
    }
  
    @Override
    public boolean validateMessage(String execStateID, int prevHints, BCTrace trace) 
    {
        // no validation required
        return true;
    } 
    
    @Override
    public String fetchHibernationID(String execStateID, int prevHints, BCTrace trace)
    {
        // Null here means no hibernation ID is supplied for this flow.
        return null;
    }

    @Override
    public IParticipant fetchFromParticipant(IPProfileStore pstore, String execStateID, int prevHints, BCTrace trace)
    {
        return null;
    }

    @Override
    public IParticipant fetchToParticipant(IPProfileStore pstore, String execStateID, int prevHints, BCTrace trace)
    {
        return null;
    }

    @Override
    public Object getMessageReceived(BCTrace trace)
    {
        
        MessageData msg = svc.getMessageContext().getBusinessMsg().getMessage();
        // Prefers the original message when it is a BcEvent, and otherwise treats the current
        // message object as the event.
        BcEvent evt = msg.getOrigMsg() instanceof BcEvent ? (BcEvent)msg.getOrigMsg() : (BcEvent)msg.getMessage(); 

        // Only file get and put events are stored as the original message object, and only when a
        // transaction context is active.
        if (evt != null && (evt.getAction() == OP_GET_FILE || evt.getAction() == OP_PUT_FILE) && svc.getMessageContext().getCurrentTransactionContext() != null)
            svc.getMessageContext().getCurrentTransactionContext().setOrigMsgObject(evt);
        Object obj = null;
        // Three cases: a reference yields its path after an existence check, a non-stream message
        // yields the event payload, and a stream leaves the result null.
        if (msg.isMsgAReference()) 
        {
            File file = new File(msg.getMsgReference());
            if (!file.exists())
                throw new GtwyRuntimeException("file: " + msg.getMsgReference() + " doesn't exist");
            obj = msg.getMsgReference();
        }
        else if (!msg.isMsgAStream())
        {
            obj = ((IFile) evt.getParams()).getPayload();
            // The extracted payload replaces the message content, so later readers of msg see the
            // payload rather than the event.
            msg.setMessage(obj);
            
        }
        // The original file name is recorded in every case where the event parameters are an
        // IFile, including the reference and stream cases.
        if (evt.getParams() != null && evt.getParams() instanceof IFile)
            msg.setOriginalFileName(((IFile) evt.getParams()).getName());
        return obj;
    }

    @Override
    public boolean handleDMZConfirmation(String execStateID, int prevHints, BCTrace trace)
    {
        return false;
    }

    @Override
    public int createAndSetSyncReply(String execStateID, int prevHints, BCTrace trace)
    {
        // 0 means no status flags are set; the email subclass uses 8, 4 and 64.
        return 0;
    }
 
    @Override
    public int setAsyncReplyContext(String execStateID, int prevHints, BCTrace trace)
    {
        return 0;
    }

    @Override
    public int postprocessMSH(String execStateID, int prevHints, BCTrace trace)
    {
        return 0;
    }
    
    protected String getType()
    {
        return null;
    }
    

}
