/*
 * Routes each step of ebMS3 message handling to a state processor chosen by message type. Most
 * public methods read the service's message context, take the type code from it and forward the
 * call, with the same arguments, to the processor that getMessageStateProcessor returns for that
 * code. The processor's hint is passed back unchanged. One shared engine is reached through
 * getInstance; it builds each processor on first use and reuses it afterwards. packageMessage is
 * the only route with extra choices: a retried message skips the processor, and a reply of another
 * protocol is packaged by the response processor.
 */
package com.tibco.ax.ebms3.runtime.pf;

import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBBMHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMSHService;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgReplyContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBBMHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMSHService;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.util.BCTrace;

import java.io.Serializable;

/**
 * The State Engine for ebms V3.
 */
public class EBMS3StateEngine implements EBMS3Constants, RuntimeConstants, Serializable {
    private static final long serialVersionUID = 7094034339774008262L;

    /**
     * The processor fields are transient, so a deserialized engine starts with all of them null
     * and getMessageStateProcessor builds them again on demand.
     */
    private transient EBMS3StateProcessor mshAckStateProcessor;

    private transient EBMS3StateProcessor receiptAckStateProcessor;

    private transient EBMS3StateProcessor requestStateProcessor;

    private transient EBMS3StateProcessor responseStateProcessor;

    private transient EBMS3StateProcessor errorListStateProcessor;

    private transient EBMS3StateProcessor exceptionStateProcessor;

    private transient EBMS3StateProcessor pullRequestProcessor;

    private transient EBMS3StateProcessor pullResponseProcessor;

    /**
     * Static, so it is not serialized with an instance; the first getInstance call sets it.
     */
    private static EBMS3StateEngine engine;

    /**
     * Constructor for this class. Restricted access.
     */
    private EBMS3StateEngine() {
    }

    /**
     * Return the single engine object.
     * 
     * @return EBMS3StateEngine object.
     */
    public static final EBMS3StateEngine getInstance() {
        // The first call builds the engine, and later calls return that same object.
        if (engine == null) {
            engine = new EBMS3StateEngine();
        }
        return engine;
    }

    /**
     * Get the state processor for a message type, creating it on first use.
     * 
     * @param type message type.
     * @return EBMS3StateProcessor object, or null for an unknown type.
     */
    private EBMS3StateProcessor getMessageStateProcessor(int type) {
        // Maps a message-type code to its processor, and the same code yields the same object once
        // it is built; for example, type 4 builds an ErrorListStateProcessor on the first call and
        // returns that instance from then on.
        switch (type) {
        case 1: // MSH ack
            if (mshAckStateProcessor == null) {
                mshAckStateProcessor = new MSHAckStateProcessor();
            }
            return mshAckStateProcessor;
        case 2: // receipt ack
            if (receiptAckStateProcessor == null) {
                receiptAckStateProcessor = new ReceiptAckStateProcessor();
            }
            return receiptAckStateProcessor;
        case 6: // exception
            if (exceptionStateProcessor == null) {
                exceptionStateProcessor = new ExceptionStateProcessor();
            }
            return exceptionStateProcessor;
        case 0: // request
            if (requestStateProcessor == null) {
                requestStateProcessor = new RequestStateProcessor();
            }
            return requestStateProcessor;
        case 3: // response
            if (responseStateProcessor == null) {
                responseStateProcessor = new ResponseStateProcessor();
            }
            return responseStateProcessor;
        case 4: // error list
            if (errorListStateProcessor == null) {
                errorListStateProcessor = new ErrorListStateProcessor();
            }
            return errorListStateProcessor;

        case 8: // pull request
        	if(pullRequestProcessor == null)
        	{
        		pullRequestProcessor = new PullRequestProcessor();
        	}
        	return pullRequestProcessor;
        case 9: // pull response
			if (pullResponseProcessor == null) {
				pullResponseProcessor = new PullResponseProcessor();
			}
			return pullResponseProcessor;
        // Codes 5 and 7, and any code not listed above, get null.
        default:
            return null;
        }
    }

    /**
     * The context must be an EBMS3IBMsgContext, and its getMessageType picks the processor.
     */
    public int handleAsyncMsgInMsh(EBMS3IBMSHService service, EBMS3IBMSH ibmsh, String execStateID, int prevHints,
            BCTrace mTrace) {
        // retrieve message context.
        EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) service.getMessageContext();
        // use it to select the right processor.
        return getMessageStateProcessor(ibMsgContext.getMessageType()).handleAsyncMsgInMsh(service, ibmsh, execStateID,
                prevHints, mTrace);
    }

    /**
     * Inbound BMH step, routed in the same way as the MSH step above.
     */
    public int handleAsyncMsgInBmh(EBMS3IBBMHService service, String execStateID, int prevHints, BCTrace mTrace) {
        // retrieve message context.
        EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) service.getMessageContext();
        // use it to select the right processor.
        return getMessageStateProcessor(ibMsgContext.getMessageType()).handleAsyncMsgInBmh(service, execStateID,
                prevHints, mTrace);
    }

    /**
     * Forwards to the processor's createSyncMshReply; for an error list (type 4) that stores an
     * HTTP 204 reply and returns 2.
     */
    public int createSyncReply(EBMS3IBMSHService service, IBMSH ibmsh, String execStateID, int prevHints,
            BCTrace mTrace) {
        // retrieve message context.
        EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) service.getMessageContext();
        // use it to select the right processor.
        return getMessageStateProcessor(ibMsgContext.getMessageType()).createSyncMshReply(service, ibmsh, execStateID,
                prevHints, mTrace);
    }

    public int createAsyncMshReply(EBMS3IBMSHService service, IBMSH ibmsh, String execStateID, int prevHints,
            BCTrace mTrace) {
        // retrieve message context.
        EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) service.getMessageContext();
        // use it to select the right processor.
        return getMessageStateProcessor(ibMsgContext.getMessageType()).createAsyncMshReply(service, ibmsh, execStateID,
                prevHints, mTrace);
    }

    /**
     * Unlike the other routes this returns message data, which the adapter's default leaves null.
     */
    public MessageData createAsyncBmhReply(EBMS3IBBMHService service, String execStateID, int prevHints, BCTrace mTrace) {
        // retrieve message context.
        EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) service.getMessageContext();
        // use it to select the right processor.
        return getMessageStateProcessor(ibMsgContext.getMessageType()).createAsyncBmhReply(service, execStateID,
                prevHints, mTrace);
    }

    public int handleBmhAsyncAckReply(EBMS3IBBMHService service, String execStateID, int prevHints, BCTrace mTrace) {
        // retrieve message context.
        EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) service.getMessageContext();
        // use it to select the right processor.
        return getMessageStateProcessor(ibMsgContext.getMessageType()).handleBmhAsyncAckReply(service, execStateID,
                prevHints, mTrace);
    }

    /**
     * The class of the context decides the processor. An EBMS3IBMsgReplyContext or
     * EBMS3OBMsgContext uses its own message type, and any other IBMsgReplyContext uses the
     * response processor (type 3).
     */
    public int packageMessage(EBMS3OBMSHService service, EBMS3OBMSH obmsh, String execStateID, int prevHints,
            BCTrace mTrace) throws Exception {
        EBMS3StateProcessor sp = null;
        // determine message type.
        MessageContext mctx = service.getMessageContext();
        if (mctx instanceof EBMS3IBMsgReplyContext) {
            EBMS3IBMsgReplyContext ibMsgReplyContext = (EBMS3IBMsgReplyContext) mctx;
            // A retried message is not packaged again: only obmsh.updateMessageContext runs, hint
            // 8 is returned, and no processor is consulted.
            if (!ibMsgReplyContext.isRetry()) {
                sp = getMessageStateProcessor(ibMsgReplyContext.getMsgType());
                return sp.packageMessage(service, obmsh, execStateID, prevHints, mTrace);
            } else {
                obmsh.updateMessageContext(execStateID, prevHints, mTrace);
                return 8;
            }
        } else if (mctx instanceof IBMsgReplyContext) {
            // replies of other protocols are packaged as responses
            sp = getMessageStateProcessor(3);
            return sp.packageMessage(service, obmsh, execStateID, prevHints, mTrace);
        } else {
            // Any context not matched above must be an EBMS3OBMsgContext for this cast to succeed;
            // its retry flag is handled the same way as the inbound reply's.
            EBMS3OBMsgContext ebMsgContext = (EBMS3OBMsgContext) mctx;
            if (!ebMsgContext.isRetry()) {
                // use msg type to select the state processor.
                sp = getMessageStateProcessor(ebMsgContext.getMsgType());
                return sp.packageMessage(service, obmsh, execStateID, prevHints, mTrace);
            } else {
                obmsh.updateMessageContext(execStateID, prevHints, mTrace);
                return 8;
            }
        }
    }
    
    /**
     * The processor comes from the outbound context's type; otherwise the context is treated as an
     * EBMS3IBMsgReplyContext.
     */
    public int handleSyncReplyInMsh(EBMS3SyncReplyContext syncReply, EBMS3OBMSHService service, EBMS3OBMSH obmsh,
            String execStateID, int prevHints, BCTrace mTrace) {
        EBMS3StateProcessor sp = null;
        MessageContext mctx = service.getMessageContext();
        if (mctx instanceof EBMS3OBMsgContext) {
            // use msg type to select the state processor.
            sp = getMessageStateProcessor(((EBMS3OBMsgContext) mctx).getMsgType());
        } else {
            sp = getMessageStateProcessor(((EBMS3IBMsgReplyContext) mctx).getMsgType());
        }
        return sp.handleSyncReplyInMsh(syncReply, service, obmsh, execStateID, prevHints, mTrace);
    }

    /**
     * The context must be an EBMS3OBMsgContext; its getMsgType picks the processor.
     */
    public int handleSyncReplyInBmh(EBMS3OBBMHService service, String execStateID, int prevHints, BCTrace mTrace) {
        // retrieve message context.
        EBMS3OBMsgContext obMsgContext = (EBMS3OBMsgContext) service.getMessageContext();
        // use it to select the right processor.
        return getMessageStateProcessor(obMsgContext.getMsgType()).handleSyncReplyInBmh(service, execStateID,
                prevHints, mTrace);
    }

    /**
     * For an error list this removes the transaction's hibernation and, in a pull transaction, may
     * also delete the pulled message.
     */
    public int hibernateOnReceivingMsg(EBMS3IBMSHService service, String execStateID, int prevHints, BCTrace mTrace) {
        // retrieve message context.
        EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) service.getMessageContext();
        return getMessageStateProcessor(ibMsgContext.getMessageType()).hibernateOnReceivingMsg(service, execStateID,
                prevHints, mTrace);
    }

    /**
     * Returns whether the service's message context has the given message type.
     */
    public boolean isProcessMsgType(EBMS3OBMSHService service, int msgType) {
        // Uses the same two-way cast as handleSyncReplyInMsh; for example, an outbound context of
        // type 4 checked against msgType 4 gives true.
        MessageContext mctx = service.getMessageContext();
        if (mctx instanceof EBMS3OBMsgContext) {
            return ((EBMS3OBMsgContext) mctx).getMsgType() == msgType;
        }
        return ((EBMS3IBMsgReplyContext) mctx).getMsgType() == msgType;
    }
}
