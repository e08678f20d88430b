/*
 * Routes each runtime step of an ebXML exchange to the state processor for the current message's
 * type. Each public method reads the type from the service's message context: inbound contexts
 * through getMessageType, outbound and reply contexts through getMsgType. It then calls the
 * same-named method on the matching processor. One instance is shared through getInstance, and
 * each processor is created on first use and then reused. The processor fields are transient, so
 * an instance that has been deserialized starts with none and rebuilds them on demand.
 * packageMessage and handleSyncReplyInMsh also pick their processor from the context's class, and
 * a packaging retry skips the processor entirely.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgReplyContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMsgContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.util.BCTrace;

import java.io.Serializable;

/**
 * This is facade class which delegates the processing of messages to relevant state processors.
 *
 */
public class StateEngine implements EBXMLConstants, RuntimeConstants, Serializable {

    private static final long serialVersionUID = 7094034339774008262L;

    /**
     * These processor references are filled in lazily by getMessageStateProcessor and are left out
     * of serialization.
     */
    private transient StateProcessor mshAckStateProcessor;
    private transient StateProcessor receiptAckStateProcessor;
    private transient StateProcessor requestStateProcessor;
    private transient StateProcessor responseStateProcessor;
    private transient StateProcessor errorListStateProcessor;
    private transient StateProcessor exceptionStateProcessor;
    

    /**
     * Holds the single engine that getInstance creates on its first call.
     */
    private static StateEngine engine = null;

    private StateEngine() {
    }

    /**
     * The engine is created on the first call and returned unchanged on every later call.
     */
    public static final StateEngine getInstance() {
        if (engine == null) {
            engine = new StateEngine();
        }
        return engine;
    }

    /**
     * Gets the message state processor for the given message type.
     *
     * @param msgType
     *            the message type
     * @return the processor
     */
    private StateProcessor getMessageStateProcessor(int msgType) {
        // Type 0 maps to request, 1 to MSH ack, 2 to receipt ack, 3 to response, 4 to error list
        // and 6 to exception processing; each processor is built once and kept.
        switch (msgType) {
        case 0:
            if (requestStateProcessor == null)
                requestStateProcessor = new RequestStateProcessor();
            return requestStateProcessor;
        case 1:
            if (mshAckStateProcessor == null)
                mshAckStateProcessor = new MSHAckStateProcessor();
            return mshAckStateProcessor;
        case 2:
            if (receiptAckStateProcessor == null)
                receiptAckStateProcessor = new ReceiptAckStateProcessor();
            return receiptAckStateProcessor;
        case 3:
            if (responseStateProcessor == null)
            	responseStateProcessor = new ResponseStateProcessor();
            return responseStateProcessor;
        case 4:
            if (errorListStateProcessor == null)
                errorListStateProcessor = new ErrorListStateProcessor();
            return errorListStateProcessor;
        case 6:
            if (exceptionStateProcessor == null)
                exceptionStateProcessor = new ExceptionStateProcessor();
            return exceptionStateProcessor;
        // Type 5 and any unmapped value give null, and the public methods call straight through on
        // the result.
        default:
            return null;
        }
    }

    public int handleAsyncMsgInMsh(EBXMLPFIBMSH service, EBXMLIBMSH ibmsh, String execStateID, int prevHints,
	    BCTrace trace) {

        return getMessageStateProcessor(((EBXMLIBMsgContext) service.getMessageContext()).getMessageType())
                .handleAsyncMsgInMsh(service, ibmsh, execStateID, prevHints, trace);
    }

    public int handleAsyncMsgInBmh(EBXMLPFIBBMH service, String execStateID, int prevHints, BCTrace trace) {
        EBXMLIBMsgContext msgContext = (EBXMLIBMsgContext) service.getMessageContext();

        return getMessageStateProcessor(msgContext.getMessageType()).handleAsyncMsgInBmh(service, execStateID,
                prevHints, trace);
    }

    public int createSyncReply(EBXMLPFIBMSH service, IBMSH msh, String execStateID, int prevHints, BCTrace trace) {
    	EBXMLIBMsgContext msgContext = (EBXMLIBMsgContext) service.getMessageContext();

        return getMessageStateProcessor(msgContext.getMessageType()).createSyncMshReply(service, msh, execStateID,
                prevHints, trace);
    }

    public int createAsyncMshReply(EBXMLPFIBMSH service, IBMSH ibmsh, String execStateID, int prevHints, BCTrace trace) {
    	EBXMLIBMsgContext msgContext = (EBXMLIBMsgContext) service.getMessageContext();

        return getMessageStateProcessor(msgContext.getMessageType()).createAsyncMshReply(service, ibmsh, execStateID,
                prevHints, trace);
    }

    public MessageData createAsyncBmhReply(EBXMLPFIBBMH service, String execStateID, int prevHints, BCTrace trace) {
    	 EBXMLIBMsgContext msgContext = (EBXMLIBMsgContext) service.getMessageContext();

         return getMessageStateProcessor(msgContext.getMessageType()).createAsyncBmhReply(service, execStateID,
                 prevHints, trace);
    }

    public int handleBmhAsyncAckReply(EBXMLPFIBBMH service, String execStateID, int prevHints, BCTrace trace) {
    	 EBXMLIBMsgContext msgContext = (EBXMLIBMsgContext) service.getMessageContext();

         return getMessageStateProcessor(msgContext.getMessageType()).handleBmhAsyncAckReply(service, execStateID,
                 prevHints, trace);
    }

    public int packageMessage(EBXMLPFOBMSH service, EBXMLOBMSH obmsh, String execStateID, int prevHints, BCTrace trace) {
        MessageContext msgContext = service.getMessageContext();

        // An ebXML inbound reply context is tested first and uses its own type; any other
        // IBMsgReplyContext is packaged with the response processor (type 3).
        if (msgContext instanceof EBXMLIBMsgReplyContext) {
            EBXMLIBMsgReplyContext replyContext = (EBXMLIBMsgReplyContext) msgContext;

            // On a retry the message is already packaged, so only the context is updated and 8 is
            // returned without calling a processor.
            if (!replyContext.isRetry()) {
                return getMessageStateProcessor(replyContext.getMsgType()).packageMessage(service, obmsh, execStateID,
                        prevHints, trace);
            } else {
                obmsh.updateMessageContext(execStateID, prevHints, trace);
                return 8;
            }
        } else if (msgContext instanceof IBMsgReplyContext) {
            return getMessageStateProcessor(3).packageMessage(service, obmsh, execStateID, prevHints,
                    trace);
        } else {
            // Every context that is not a reply is cast to EBXMLOBMsgContext, so any other class
            // fails with ClassCastException.
            EBXMLOBMsgContext ebContext = (EBXMLOBMsgContext) msgContext;

            if (!ebContext.isRetry()) {
                return getMessageStateProcessor(ebContext.getMsgType()).packageMessage(service, obmsh, execStateID,
                        prevHints, trace);
            } else {
                obmsh.updateMessageContext(execStateID, prevHints, trace);
                return 8;
            }
        }
    }

    public int handleSyncReplyInMsh(EBXMLSyncReplyContext syncReply, EBXMLPFOBMSH service, EBXMLOBMSH obmsh,
            String execStateID, int prevHints, BCTrace trace) {
        StateProcessor processor = null;
        MessageContext msgContext = service.getMessageContext();

        // A context that is not outbound is assumed to be an ebXML inbound reply, the same split
        // that isProcessMsgType makes.
        if (msgContext instanceof EBXMLOBMsgContext) {
            processor = getMessageStateProcessor(((EBXMLOBMsgContext) msgContext).getMsgType());
        } else {
            processor = getMessageStateProcessor(((EBXMLIBMsgReplyContext) msgContext).getMsgType());
        }

        return processor.handleSyncReplyInMsh(syncReply, service, obmsh, execStateID, prevHints, trace);
    }

    public int handleSyncReplyInBmh(EBXMLPFOBBMH service, String execStateID, int prevHints, BCTrace trace) {
        EBXMLOBMsgContext msgContext = (EBXMLOBMsgContext) service.getMessageContext();

        return getMessageStateProcessor(msgContext.getMsgType()).handleSyncReplyInBmh(service, execStateID, prevHints,
                trace);
    }

    public int hibernateOnReceivingMsg(EBXMLPFIBMSH service, String execStateID, int prevHints, BCTrace trace) {
        EBXMLIBMsgContext msgContext = (EBXMLIBMsgContext) service.getMessageContext();

        return getMessageStateProcessor(msgContext.getMessageType()).hibernateOnReceivingMsg(service, execStateID,
                prevHints, trace);
    }

    /**
     * Compares against the stored type only; it does not check whether a processor exists for that
     * type.
     */
    public boolean isProcessMsgType(EBXMLPFOBMSH service, int msgType) {
        MessageContext msgContext = service.getMessageContext();

        if (msgContext instanceof EBXMLOBMsgContext) {
            return ((EBXMLOBMsgContext) msgContext).getMsgType() == msgType;
        } else {
            return ((EBXMLIBMsgReplyContext) msgContext).getMsgType() == msgType;
        }
    }

}
