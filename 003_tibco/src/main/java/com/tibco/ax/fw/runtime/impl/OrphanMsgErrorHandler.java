/*
 * Records errors about messages that dropped out of normal processing, choosing one of two
 * recording paths for the whole lifetime of the handler. The constructor reads the protocol name
 * and version from the runtime extension and gets a config reader. When the protocol name is null,
 * handleOrphanMsgError sends the message to lost and found through the
 * handleUnknownProtocolOrphanMsg overloads. Otherwise the handleOrphanMsg overloads write an ERROR
 * audit entry through AuditLogUtil and send an error advisory only after that write succeeds.
 * Which overload runs depends on the direction, the operation, sometimes the service location, and
 * the runtime type of the data argument; sGetProtocolName repeats part of that dispatch only to
 * read a protocol name.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.runtime.transport.Transport;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.runtime.util.AuditLogUtil;
import com.tibco.ax.fw.runtime.util.LostAndFound;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Handles errors for messages that could not be processed along the normal
 * path. The error is described by:
 * 1. Message Direction: Inbound or Outbound
 * 2. Service Location: for inbound DMZ, MSH or BMH; for outbound MSH or BMH
 * 3. Operation: the step at which the error occurred
 * 4. Error Code and Error Message Description
 *
 * Messages of an unknown protocol are written to lost and found; messages of
 * a known protocol are written to the audit log and an error advisory is sent.
 */
public class OrphanMsgErrorHandler implements RuntimeConstants {

    public static final String ORPHAN_PROP_MSGDIR_IB = "Inbound";
    public static final String ORPHAN_PROP_MSGDIR_OB = "Outbound";
    /**
     * The two direction strings that handleOrphanMsgError compares against; any other value,
     * including null, matches neither branch and the call returns false.
     */
    public static final String[] mMsgDirPropList = new String[] { ORPHAN_PROP_MSGDIR_IB, ORPHAN_PROP_MSGDIR_OB };
    public static final String ORPHAN_PROP_SLOC_DMZ = "DMZ";
    public static final String ORPHAN_PROP_SLOC_MSH = "MSH";
    public static final String ORPHAN_PROP_SLOC_BMH = "BMH";
    /**
     * Inbound errors can come from three service locations, DMZ among them.
     */
    public static final String[] mIBSLocPropList = new String[] { ORPHAN_PROP_SLOC_DMZ, ORPHAN_PROP_SLOC_MSH,
            ORPHAN_PROP_SLOC_BMH };
    /**
     * Outbound errors come only from MSH or BMH; DMZ is not listed for this direction.
     */
    public static final String[] mOBSLocPropList = new String[] { ORPHAN_PROP_SLOC_MSH, ORPHAN_PROP_SLOC_BMH };
    // Sub-location within service location
    public static final String ORPHAN_PROP_OPLOC_SOURCE = "Source";
    public static final String ORPHAN_PROP_OPLOC_CR_TR = "Transport Creation";
    public static final String ORPHAN_PROP_OPLOC_CR_MSGCNTXT = "MsgContext Creation";
    public static final String ORPHAN_PROP_OPLOC_CR_SERVICE = "Service Creation";
    public static final String ORPHAN_PROP_OPLOC_GLOBAL = "Global Handler";
    /**
     * The five operation values; inside each direction, an operation not among these is only
     * written to the trace and the call returns false.
     */
    public static final String[] mOPLocPropList = new String[] { ORPHAN_PROP_OPLOC_SOURCE, ORPHAN_PROP_OPLOC_CR_TR,
            ORPHAN_PROP_OPLOC_CR_MSGCNTXT, ORPHAN_PROP_OPLOC_CR_SERVICE, ORPHAN_PROP_OPLOC_GLOBAL };

    /**
     * Protocol name and version are captured once here, so the choice between the lost-and-found
     * and audit paths is fixed for every later call on this instance.
     */
    public OrphanMsgErrorHandler(RuntimeExtension runtimeExtension) {
        mRuntimeExtension = runtimeExtension;
        // Without a runtime extension the protocol is unknown
        mProtocolName = (mRuntimeExtension != null) ? mRuntimeExtension.getProtocolName() : null;
        // Version follows the same rule as the name: both are null when no extension is given.
        mProtocolVersion = (mRuntimeExtension != null) ? mRuntimeExtension.getProtocolVersion() : null;
        try {
            // If the bootstrap lookup throws GtwyRuntimeException, the exception is swallowed and
            // mConfigReader stays null, which makes getIncludeMessageFlag return false.
            mConfigReader = RuntimeBootstrap.sGetInstance().getConfigHandle().getAnonymousReader();
        } catch (GtwyRuntimeException e) {
        }
    }

    /**
     * With no extension the protocol name is null, so every error routed through this instance
     * goes to lost and found.
     */
    public OrphanMsgErrorHandler() {
        this(null);
    }

    /**
     * Decides whether message bodies go into the logs; it falls back to false when the reader is
     * missing or when reading the setting throws anything.
     */
    private boolean getIncludeMessageFlag() {
        boolean includeMessageFlag = false;
        if (mConfigReader != null) {
            try {
                includeMessageFlag = mConfigReader.getIncludeMessageIntoLog();
            } catch (Throwable t) {
            }
        }

        return includeMessageFlag;
    }

    /**
     * Returns the protocol name carried by the data object for a combination of direction and
     * operation, or null for combinations it does not cover, such as transport creation or source
     * at either direction, or an unrecognised data type under the inbound global handler.
     */
    public static String sGetProtocolName(String msgDirection, String serviceLocation, String operation, Object data) {
        String protocolName = null;

        if (ORPHAN_PROP_MSGDIR_IB.equals(msgDirection)) {
            // The global handler is tested first and dispatches on data type, so serviceLocation
            // is never read on that path; the later inbound tests call serviceLocation.equals and
            // so need a non-null location.
            if (ORPHAN_PROP_OPLOC_GLOBAL.equals(operation)) {
                if (data instanceof GatewayTransport) {
                    return ((GatewayTransport) data).getBusinessProtocol();
                } else if (data instanceof IBMessageContext) {
                    return ((IBMessageContext) data).getProtocolName();
                } else if (data instanceof IBMsgReplyContext) {
                    return ((IBMsgReplyContext) data).getProtocolName();
                } else if (data instanceof OBMessageContext) {
                    return ((OBMessageContext) data).getProtocolName();
                }
            } else if ((serviceLocation.equals(ORPHAN_PROP_SLOC_DMZ) && ORPHAN_PROP_OPLOC_CR_SERVICE.equals(operation))
                    || (serviceLocation.equals(ORPHAN_PROP_SLOC_MSH) && ORPHAN_PROP_OPLOC_CR_MSGCNTXT
                            .equals(operation))) {
                // DMZ service creation and MSH context creation both expect a GatewayTransport;
                // any other non-null type makes this cast throw ClassCastException.
                GatewayTransport gatewayTransport = (GatewayTransport) data;
                return gatewayTransport.getBusinessProtocol();
            } else if (ORPHAN_PROP_OPLOC_CR_SERVICE.equals(operation)
                    && (serviceLocation.equals(ORPHAN_PROP_SLOC_MSH) || serviceLocation.equals(ORPHAN_PROP_SLOC_BMH))) {
                // Reached for service creation at MSH or BMH, where the data is expected to be an
                // inbound message context.
                IBMessageContext msgContext = (IBMessageContext) data;
                return msgContext.getProtocolName();
            }
        } else if (ORPHAN_PROP_MSGDIR_OB.equals(msgDirection)) {
            if (serviceLocation.equals(ORPHAN_PROP_SLOC_BMH) && ORPHAN_PROP_OPLOC_CR_MSGCNTXT.equals(operation)) {
                // Only BMH context creation reads the name from a back office transport; outbound
                // context creation at MSH falls through to the null result.
                BoTransport transport = (BoTransport) data;
                return transport.getBusinessProtocol();
            } else if (ORPHAN_PROP_OPLOC_CR_SERVICE.equals(operation) || ORPHAN_PROP_OPLOC_GLOBAL.equals(operation)) {
                // Outbound service creation and global errors at any location read the name from
                // an outbound message context.
                OBMessageContext msgContext = (OBMessageContext) data;
                return msgContext.getProtocolName();
            }
        }

        return protocolName;
    }

    /**
     * Main entry point: reads the include-message flag, then picks a helper from direction,
     * operation and data, calling the lost-and-found helper when mProtocolName is null and the
     * audit helper otherwise. It returns the helper's result, or false when no branch applies.
     */
    public boolean handleOrphanMsgError(String msgDirection, String serviceLocation, String operation,
            String errorCode, String errorMsg, Object data, BCTrace trace) {
        boolean handled = false;

        // Read once per call and passed to each helper that may store the message body.
        boolean includeMessage = getIncludeMessageFlag();

        // Compared as constant.equals, so a null direction is not an error here; it simply leaves
        // handled false.
        if (ORPHAN_PROP_MSGDIR_IB.equals(msgDirection)) {
            if (ORPHAN_PROP_OPLOC_GLOBAL.equals(operation)) {
                if (data instanceof GatewayTransport) {
                    GatewayTransport gatewayTransport = (GatewayTransport) data;
                    // This null test appears in nearly every branch and is the sole switch between
                    // lost and found and audit plus advisory.
                    if (mProtocolName == null) {
                        handled = handleUnknownProtocolOrphanMsg(errorMsg, gatewayTransport, includeMessage, trace);
                    } else {
                        handled = handleOrphanMsg(gatewayTransport, errorCode, errorMsg, includeMessage, trace);
                    }
                } else if (data instanceof IBMessageContext) {
                    IBMessageContext ibMessageContext = (IBMessageContext) data;
                    if (mProtocolName == null) {
                        // In the int-direction helpers, 1 means inbound and 2 outbound; an inbound
                        // context is audited with hostInitiates false.
                        handled = handleUnknownProtocolOrphanMsg(1, errorMsg,
                                ibMessageContext.getTransport(), ibMessageContext, includeMessage, trace);
                    } else {
                        handled = handleOrphanMsg(1, ibMessageContext, errorCode, errorMsg, false,
                                includeMessage, trace);
                    }
                } else if (data instanceof IBMsgReplyContext) {
                    IBMsgReplyContext ibMsgReplyContext = (IBMsgReplyContext) data;
                    if (mProtocolName == null) {
                        // A reply to an inbound message is treated as direction 2 and uses the
                        // transport of its inbound context; with a known protocol the
                        // reply-specific overload builds the audit entry instead.
                        handled = handleUnknownProtocolOrphanMsg(2, errorMsg,
                                ibMsgReplyContext.getInboundContext().getTransport(), ibMsgReplyContext, includeMessage,
                                trace);
                    } else {
                        handled = handleOrphanMsg(ibMsgReplyContext, errorCode, errorMsg, includeMessage, trace);
                    }
                } else if (data instanceof OBMessageContext) {
                    OBMessageContext obMessageContext = (OBMessageContext) data;
                    if (mProtocolName == null) {
                        // An outbound context under the inbound global handler is handled exactly
                        // as in the outbound branch: direction 2 with hostInitiates true.
                        handled = handleUnknownProtocolOrphanMsg(2, errorMsg,
                                obMessageContext.getTransport(), obMessageContext, includeMessage, trace);
                    } else {
                        handled = handleOrphanMsg(2, obMessageContext, errorCode, errorMsg, true,
                                includeMessage, trace);
                    }
                } else if (data != null) {
                    // An unrecognised data type is only traced; handled stays false and nothing
                    // reaches lost and found or the audit log.
                    trace.error("OrphanMsgErrorHandler encountered unexpected data type '" + data.getClass().getName()
                            + "' for service location '" + serviceLocation + "', operation '" + operation + "'");
                } else {
                    // data can be null if the error occurs before the
                    // MessageContext and Transport objects are created
                    handled = handleUnknownProtocolOrphanMsg(1, errorMsg, null, trace);
                }
            } else if (ORPHAN_PROP_OPLOC_CR_SERVICE.equals(operation)) {
                // At DMZ the data must be a GatewayTransport and at MSH or BMH an inbound context;
                // any other location matches neither test, leaving handled false with no trace
                // entry.
                if (serviceLocation.equals(ORPHAN_PROP_SLOC_DMZ)) {
                    GatewayTransport gatewayTransport = (GatewayTransport) data;
                    if (mProtocolName == null) {
                        handled = handleUnknownProtocolOrphanMsg(errorMsg, gatewayTransport, includeMessage, trace);
                    } else {
                        handled = handleOrphanMsg(gatewayTransport, errorCode, errorMsg, includeMessage, trace);
                    }
                } else if (serviceLocation.equals(ORPHAN_PROP_SLOC_MSH) || serviceLocation.equals(ORPHAN_PROP_SLOC_BMH)) {
                    IBMessageContext ibMessageContext = (IBMessageContext) data;
                    if (mProtocolName == null) {
                        handled = handleUnknownProtocolOrphanMsg(1, errorMsg,
                                ibMessageContext.getTransport(), ibMessageContext, includeMessage, trace);
                    } else {
                        handled = handleOrphanMsg(1, ibMessageContext, errorCode, errorMsg, false,
                                includeMessage, trace);
                    }
                }
            } else if (ORPHAN_PROP_OPLOC_CR_MSGCNTXT.equals(operation)) {
                // Context creation casts the data to GatewayTransport whatever the service
                // location.
                GatewayTransport gatewayTransport = (GatewayTransport) data;
                if (mProtocolName == null) {
                    handled = handleUnknownProtocolOrphanMsg(errorMsg, gatewayTransport, includeMessage, trace);
                } else {
                    handled = handleOrphanMsg(gatewayTransport, errorCode, errorMsg, includeMessage, trace);
                }
            } else if (ORPHAN_PROP_OPLOC_CR_TR.equals(operation)) {
                // Transport creation carries only a string, or null, describing the failure; a
                // non-string value makes the cast throw.
                if (mProtocolName == null) {
                    handled = handleUnknownProtocolOrphanMsg(1, errorMsg, (String) data, trace);
                } else {
                    handled = handleOrphanMsg(ORPHAN_PROP_MSGDIR_IB, errorCode, errorMsg, (String) data, trace);
                }
            } else if (ORPHAN_PROP_OPLOC_SOURCE.equals(operation)) {
                // A string is passed through as the details; any other object is reduced to its
                // class name, and null data gives null details.
                if (data instanceof String) {
                    if (mProtocolName == null) {
                        handled = handleUnknownProtocolOrphanMsg(1, errorMsg, (String) data, trace);
                    } else {
                        handled = handleOrphanMsg(ORPHAN_PROP_MSGDIR_IB, errorCode, errorMsg, (String) data, trace);
                    }
                } else {
                    String dataClassName = (data != null) ? data.getClass().getName() : null;
                    if (mProtocolName == null) {
                        handled = handleUnknownProtocolOrphanMsg(1, errorMsg, dataClassName, trace);
                    } else {
                        handled = handleOrphanMsg(ORPHAN_PROP_MSGDIR_IB, errorCode, errorMsg, dataClassName, trace);
                    }
                }
            } else {
                // Also reached when operation is null, because every test uses constant.equals.
                trace.error("OrphanMsgErrorHandler encountered unexpected inbound operation '" + operation
                        + "' for service location '" + serviceLocation + "'");
            }
        } else if (ORPHAN_PROP_MSGDIR_OB.equals(msgDirection)) {
            // The outbound global handler accepts only an outbound message context; any other
            // non-null type is just traced.
            if (ORPHAN_PROP_OPLOC_GLOBAL.equals(operation)) {
                if (data instanceof OBMessageContext) {
                    OBMessageContext obMessageContext = (OBMessageContext) data;
                    if (mProtocolName == null) {
                        handled = handleUnknownProtocolOrphanMsg(2, errorMsg,
                                obMessageContext.getTransport(), obMessageContext, includeMessage, trace);
                    } else {
                        handled = handleOrphanMsg(2, obMessageContext, errorCode, errorMsg, true,
                                includeMessage, trace);
                    }
                } else if (data != null) {
                    trace.error("OrphanMsgErrorHandler encountered unexpected data type '" + data.getClass().getName()
                            + "' for service location '" + serviceLocation + "', operation '" + operation + "'");
                } else { // data can be null if the error occurs before the
                         // MessageContext and Transport objects are created
                    handled = handleUnknownProtocolOrphanMsg(2, errorMsg, null, trace);
                }
            } else if (ORPHAN_PROP_OPLOC_CR_SERVICE.equals(operation)) {
                // Outbound service creation casts to OBMessageContext at any service location.
                OBMessageContext obMessageContext = (OBMessageContext) data;
                if (mProtocolName == null) {
                    handled = handleUnknownProtocolOrphanMsg(2, errorMsg,
                            obMessageContext.getTransport(), obMessageContext, includeMessage, trace);
                } else {
                    handled = handleOrphanMsg(2, obMessageContext, errorCode, errorMsg, true,
                            includeMessage, trace);
                }
            } else if (ORPHAN_PROP_OPLOC_CR_MSGCNTXT.equals(operation)) {
                // Outbound context creation expects a back office transport.
                BoTransport boTransport = (BoTransport) data;
                if (mProtocolName == null) {
                    handled = handleUnknownProtocolOrphanMsg(errorMsg, boTransport, includeMessage, trace);
                } else {
                    handled = handleOrphanMsg(boTransport, errorCode, errorMsg, includeMessage, trace);
                }
            } else if (ORPHAN_PROP_OPLOC_CR_TR.equals(operation)) {
                // Same string-only handling as inbound transport creation, but tagged as direction
                // 2 or Outbound.
                if (mProtocolName == null) {
                    handled = handleUnknownProtocolOrphanMsg(2, errorMsg, (String) data, trace);
                } else {
                    handled = handleOrphanMsg(ORPHAN_PROP_MSGDIR_OB, errorCode, errorMsg, (String) data, trace);
                }
            } else if (ORPHAN_PROP_OPLOC_SOURCE.equals(operation)) {
                if (data instanceof String) {
                    if (mProtocolName == null) {
                        handled = handleUnknownProtocolOrphanMsg(2, errorMsg, (String) data, trace);
                    } else {
                        handled = handleOrphanMsg(ORPHAN_PROP_MSGDIR_OB, errorCode, errorMsg, (String) data, trace);
                    }
                } else {
                    // Example: an Integer passed as source data becomes the details
                    // "java.lang.Integer".
                    String dataClassName = (data != null) ? data.getClass().getName() : null;
                    if (mProtocolName == null) {
                        handled = handleUnknownProtocolOrphanMsg(2, errorMsg, dataClassName, trace);
                    } else {
                        handled = handleOrphanMsg(ORPHAN_PROP_MSGDIR_OB, errorCode, errorMsg, dataClassName, trace);
                    }
                }
            } else {
                trace.error("OrphanMsgErrorHandler encountered unexpected outbound operation '" + operation
                        + "' for service location '" + serviceLocation + "'");
            }
        }

        // Stays false when no branch assigned it, for example an unknown direction or an
        // unexpected data type.
        return handled;
    }

    public String getHandlerResponse() {
        return mErrorHandlerResponse;
    }

    // For unknown protocol message with transport and message context
    private boolean handleUnknownProtocolOrphanMsg(int msgDirection, String errorMsg, Transport transport,
            MessageContext msgContext, boolean includeMessage, BCTrace trace) {
        // Lost-and-found path for a message that already has a transport and a context; it returns
        // false with no trace entry if either is null.
        boolean handled = true;

        if ((transport == null) || (msgContext == null)) {
            return false;
        }

        try {
            if (msgDirection == 1) {
                IBMessageContext mctx = (IBMessageContext) msgContext;
                // The context's own transport is tested, while the message body comes from the
                // transport argument; if the context has no transport the method returns false
                // without logging.
                if (mctx.getTransport() != null) {
                    LostAndFound.sLogIt(null, "RECEIVED_FROM_TP", errorMsg,
                            (transport == null) ? null : transport.getMessage(), mctx, includeMessage, trace);
                } else {
                    return false;
                }
            } else if (msgDirection == 2) {
                // Outbound messages are tagged RECEIVED_FROM_PP, where inbound ones use
                // RECEIVED_FROM_TP.
                LostAndFound.sLogIt("RECEIVED_FROM_PP", errorMsg, transport.getMessage(), (OBMessageContext) msgContext,
                        includeMessage, trace);
            } else {
                // Direction codes other than 1 and 2 log nothing but still reach the trace line
                // below.
                handled = false;
            }
        } catch (B2BException e) {
            trace.error(e);
            handled = false;
        }

        // Written on every path that got past the null check, whether lost and found succeeded or
        // not.
        trace.error("Orphan message error handler invoked: " + errorMsg);
        return handled;
    }

    // For unknown protocol message known only by string details
    private boolean handleUnknownProtocolOrphanMsg(int msgDirection, String errorMsg, String data, BCTrace trace) {
        // Lost-and-found path for errors described only by a string; only the direction code, the
        // tag, the error text and the details are passed. For example, inbound transport creation
        // with data "conn refused" logs direction 1, "RECEIVED_FROM_TP", errorMsg, "conn refused".
        boolean handled = true;

        try {
            if (msgDirection == 1) {
                LostAndFound.sLogIt(null, null, msgDirection, null, null, null, null, "RECEIVED_FROM_TP", errorMsg, data,
                        trace);
            } else if (msgDirection == 2) {
                LostAndFound.sLogIt(null, null, msgDirection, null, null, null, null, "RECEIVED_FROM_PP", errorMsg, data,
                        trace);
            } else {
                handled = false;
            }
        } catch (B2BException e) {
            trace.error(e);
            handled = false;
        }

        // Unlike the other lost-and-found helpers, this trace line also carries the details
        // string.
        trace.error("Orphan message error handler invoked: " + errorMsg + ", data: " + data);
        return handled;
    }

    // For inbound unknown protocol message
    private boolean handleUnknownProtocolOrphanMsg(String errorMsg, GatewayTransport gatewayTransport,
            boolean includeMessage, BCTrace trace) {
        // Inbound lost and found for a gateway transport, which must be non-null because its
        // message is read before logging.
        boolean handled = true;
        try {
            LostAndFound.sLogIt("RECEIVED_FROM_TP", errorMsg, gatewayTransport.getMessage(), gatewayTransport,
                    includeMessage, trace);
        } catch (B2BException e) {
            trace.error(e);
            handled = false;
        }

        trace.error("Orphan message error handler invoked: " + errorMsg);
        return handled;
    }

    // For outbound unknown protocol message
    private boolean handleUnknownProtocolOrphanMsg(String errorMsg, BoTransport boTransport, boolean includeMessage,
            BCTrace trace) {
        // Outbound counterpart using the back office transport and the RECEIVED_FROM_PP tag.
        boolean handled = true;

        try {
            LostAndFound.sLogIt(null, "RECEIVED_FROM_PP", errorMsg, boTransport.getMessage(), boTransport,
                    includeMessage, trace);
        } catch (B2BException e) {
            trace.error(e);
            handled = false;
        }

        trace.error("Orphan message error handler invoked: " + errorMsg);
        return handled;
    }

    // For inbound known protocol message with gateway transport
    private boolean handleOrphanMsg(GatewayTransport gatewayTransport, String errorCode, String errorMsg,
            boolean includeMessage, BCTrace trace) {
        // A new audit context and entry are created on each call, so nothing is shared between
        // errors.
        AuditTransactionContext auditContext = DbAccessFactory.createAuditTransactionContext();
        AuditTransactionEntry auditEntry = DbAccessFactory.createAuditTransactionEntry();

        String messageID = gatewayTransport.getMessageID();
        MessageData messageData = gatewayTransport.getMessage();
        // Message has to be logged only if it is not null and is configured for
        // logging
        String message = ((messageData != null) && includeMessage) ? messageData.getMsgAsString(trace) : null;
        // Example: errorCode "E100" and errorMsg "bad header" give "E100 bad header"; a null code
        // gives "null bad header" by Java string concatenation.
        String description = errorCode + " " + errorMsg;

        // Log Error message into database
        try {
            // The audit entry carries the gateway message ID and leaves the transaction ID slot
            // null, which is the reverse of the back office variant.
            AuditLogUtil.auditLog(auditContext, auditEntry, mProtocolName, mProtocolVersion, null, "ERROR", description,
                    null, null, messageID, null, null, false, message, trace);
        } catch (B2BException e) {
            // Internal exception, no advisory is sent
            trace.error(e);
            // Returning here skips the advisory, so an advisory goes out only for an error that
            // was audited.
            return false;
        }

        // The inbound advisory names the protocol and direction but carries no transaction ID.
        AdvisoryUtil.sSendErrorAdvisory(mProtocolName, ORPHAN_PROP_MSGDIR_IB, null, null, null, null, null, errorCode,
                errorMsg, null, null, trace);

        trace.error("Error handler invoked for protocol: " + mProtocolName + ", errorCode: " + errorCode
                + ", errorMsg: " + errorMsg);
        return true;
    }

    // For outbound known protocol message with back office transport
    private boolean handleOrphanMsg(BoTransport boTransport, String errorCode, String errorMsg, boolean includeMessage,
            BCTrace trace) {
        // Mirrors the gateway variant, but keys the entry by transaction ID, passes true in the
        // flag slot where the gateway passes false, and puts the transaction ID into the advisory.
        AuditTransactionContext auditContext = DbAccessFactory.createAuditTransactionContext();
        AuditTransactionEntry auditEntry = DbAccessFactory.createAuditTransactionEntry();

        String transactionID = boTransport.getTransactionID();
        MessageData messageData = boTransport.getMessage();
        // Message has to be logged only if it is not null and is configured for
        // logging
        String message = ((messageData != null) && includeMessage) ? messageData.getMsgAsString(trace) : null;
        String description = errorCode + " " + errorMsg;

        // Log Error message into database
        try {
            AuditLogUtil.auditLog(auditContext, auditEntry, mProtocolName, mProtocolVersion, null, "ERROR", description,
                    null, null, null, transactionID, null, true, message, trace);
        } catch (B2BException e) {
            // Internal exception, no advisory is sent
            trace.error(e);
            return false;
        }

        AdvisoryUtil.sSendErrorAdvisory(mProtocolName, ORPHAN_PROP_MSGDIR_OB, null, null, transactionID, null, null,
                errorCode, errorMsg, null, null, trace);

        trace.error("Error handler invoked for protocol: " + mProtocolName + ", errorCode: " + errorCode
                + ", errorMsg: " + errorMsg);
        return true;
    }

    // For known protocol message with message context
    private boolean handleOrphanMsg(int msgDirection, MessageContext messageContext, String errorCode, String errorMsg,
            boolean hostInitiates, boolean includeMessage, BCTrace trace) {
        // Audit path for a message that already has a context; this auditLog overload takes the
        // context itself, so only the version is passed explicitly alongside it.
        AuditTransactionContext auditContext = DbAccessFactory.createAuditTransactionContext();
        AuditTransactionEntry auditEntry = DbAccessFactory.createAuditTransactionEntry();

        // Message has to be logged only if it is configured for logging
        MessageData messageData = messageContext.getRuntimeTransport().getMessage();
        String message = ((messageData != null) && includeMessage) ? messageData.getMsgAsString(trace) : null;
        String description = errorCode + " " + errorMsg;

        // Log Error message into database
        try {
            AuditLogUtil.auditLog(auditContext, auditEntry, mProtocolVersion, null, "ERROR", description, messageContext,
                    hostInitiates, message, trace);
        } catch (B2BException e) {
            // Internal exception, no advisory is sent
            trace.error(e);
            return false;
        }

        // Known-protocol paths run only when mProtocolName is non-null, which needs a non-null
        // mRuntimeExtension, so this call does not hit a null extension. The routing decision
        // looks up the participants and operation of the failed message for the given direction.
        IDecision smartIdData = mRuntimeExtension.getSmartRouteInformation(null, msgDirection,
                messageContext.getToParticipantName(), messageContext.getFromParticipantName(),
                messageContext.getOperationID());

        // The advisory is built from the context and the routing decision, not from the protocol
        // name field.
        AdvisoryUtil.sSendErrorAdvisory(messageContext, errorCode, errorMsg, null, smartIdData, trace);

        trace.error("Error handler invoked, errorCode: " + errorCode + ", errorMsg: " + errorMsg);
        return true;
    }

    // For reply to an inbound message
    private boolean handleOrphanMsg(IBMsgReplyContext ibMsgReplyContext, String errorCode, String errorMsg,
            boolean includeMessage, BCTrace trace) {
        AuditTransactionContext auditContext = DbAccessFactory.createAuditTransactionContext();
        AuditTransactionEntry auditEntry = DbAccessFactory.createAuditTransactionEntry();
        // Replies always use direction 2 for the routing lookup.
        int msgDirection = 2;

        // Get the message to log to database
        String description = errorCode + " " + errorMsg;
        SyncReply syncReply = ibMsgReplyContext.getSyncReply();
        BusinessMessage businessMsg = ibMsgReplyContext.getBusinessMsg();
        // Example: with a sync reply, hostInitiates is false and the reply message is the body;
        // without one it is true and the business message's body is used, if any.
        boolean hostInitiates = (syncReply == null);
        MessageData messageData = null;
        String message = null;
        // The body is looked up only when configured, preferring the sync reply over the business
        // message; if neither exists, null is logged.
        if (includeMessage) {
            if (syncReply != null) {
                messageData = syncReply.getReplyMsg();
            } else if (businessMsg != null) {
                messageData = businessMsg.getMessage();
            }
            if (messageData != null) {
                message = messageData.getMsgAsString(trace);
            }
        }

        // Log Error message into database
        try {
            AuditLogUtil.auditLog(auditContext, auditEntry, mProtocolVersion, null, "ERROR", description,
                    ibMsgReplyContext, hostInitiates, message, trace);
        } catch (B2BException e) {
            // Internal exception, no advisory is sent
            trace.error(e);
            return false;
        }

        IDecision smartIdData = mRuntimeExtension.getSmartRouteInformation(null, msgDirection,
                ibMsgReplyContext.getToParticipantName(), ibMsgReplyContext.getFromParticipantName(),
                ibMsgReplyContext.getOperationID());

        AdvisoryUtil.sSendErrorAdvisory(ibMsgReplyContext, errorCode, errorMsg, null, smartIdData, trace);

        trace.error("Error handler invoked, errorCode: " + errorCode + ", errorMsg: " + errorMsg);
        return true;
    }

    // For known protocol message known only by string details
    private boolean handleOrphanMsg(String msgDirectionStr, String errorCode, String errorMsg, String details,
            BCTrace trace) {
        // Audit path for errors described only by a string: the details take the place of the
        // message body in the audit entry and are also sent in the advisory, under the direction
        // string the caller gives.
        AuditTransactionContext auditContext = DbAccessFactory.createAuditTransactionContext();
        AuditTransactionEntry auditEntry = DbAccessFactory.createAuditTransactionEntry();

        String description = errorCode + " " + errorMsg;

        // Log Error message into database
        try {
            AuditLogUtil.auditLog(auditContext, auditEntry, mProtocolName, mProtocolVersion, null, "ERROR", description,
                    null, null, null, null, null, false, details, trace);
        } catch (B2BException e) {
            // Internal exception, no advisory is sent
            trace.error(e);
            return false;
        }

        AdvisoryUtil.sSendErrorAdvisory(mProtocolName, msgDirectionStr, null, null, null, null, null, errorCode,
                errorMsg, details, null, trace);

        trace.error("Error handler invoked for protocol: " + mProtocolName + ", errorCode: " + errorCode
                + ", errorMsg: " + errorMsg + ", details: " + details);
        return true;
    }

    // Instance data
    private RuntimeExtension mRuntimeExtension;
    private String mErrorHandlerResponse;
    /**
     * Null selects lost and found for every call on this instance.
     */
    private String mProtocolName;
    private String mProtocolVersion;
    /**
     * Null when the bootstrap lookup failed; message bodies are then never included.
     */
    private IConfigReader mConfigReader;

}
