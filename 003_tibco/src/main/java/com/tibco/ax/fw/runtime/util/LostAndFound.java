package com.tibco.ax.fw.runtime.util;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.BadDBConnectionException;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;

/**
 * This class encapsulates functions needed to deal with lost and found messages
 */
public class LostAndFound implements RuntimeConstants,BCConstants {

    /**
     * Handles audit logging and sending advisory message when a message is
     * lost and found
     * 
     * @param auditState -
     *            Audit State
     * @param description -
     *            description
     * @param msgData -
     *            message Data
     * @param msgContext -
     *            IBMessageContext
     * @param includeMessage -
     *            allow messages to be included in the audit log
     * @param trace -
     *            BCTrace object for tracing
     * @throws B2BException
     */
    public static void sLogIt(String closureID, String auditState, String description, MessageData msgData,
            IBMessageContext msgContext, boolean includeMessage, BCTrace trace) throws B2BException
    {
        sLogIt(auditState, description, msgData, msgContext.getTransport(), includeMessage, trace);
    }

    /**
     * Handles audit logging and sending advisory message when a message is
     * lost and found
     * 
     * @param auditState -
     *            Audit State
     * @param description -
     *            description
     * @param msgData -
     *            message Data
     * @param msgContext -
     *            OBMessageContext
     * @param includeMessage -
     *            allow messages to be included in the audit log
     * @param trace -
     *            BCTrace object for tracing
     * @throws B2BException
     */
    public static void sLogIt(String auditState, String description, MessageData msgData, OBMessageContext msgContext,
            boolean includeMessage, BCTrace trace) throws B2BException
    {
        // The outbound context supplies its own closure ID and transport to the outbound variant.
        sLogIt(msgContext.getClosureID(), auditState, description, msgData, msgContext.getTransport(),
                includeMessage, trace);
    }

    /**
     * Handles audit logging and sending advisory message when a message is
     * lost and found
     * 
     * @param auditState -
     *            Audit State
     * @param description -
     *            description
     * @param msgData -
     *            message Data
     * @param transport -
     *            GatewayTransport
     * @param includeMessage -
     *            allow messages to be included in the audit log
     * @param trace -
     *            BCTrace object for tracing
     * @throws B2BException
     */
    public static void sLogIt(String auditState, String description, MessageData msgData,
            GatewayTransport transport, boolean includeMessage, BCTrace trace) throws B2BException
    {
        // The message is attached only when includeMessage is set. It falls back to the
        // transport's message, and a reference is preferred over the message body.
        Object data = null;
        if (includeMessage) {
            if (msgData == null) {
                msgData = transport.getMessage();
            }
            if (msgData.isMsgAReference()) {
                data = msgData.getMsgReference();
            }
            else {
                data = msgData.getMessage();
            }
        }

        // direction 1: inbound
        sLogIt(transport.inferToPartner(), transport.inferFromPartner(), 1, transport
                .inferOperationID(), null, transport.getMessageID(), null, auditState, description, data, trace);
    }

    /**
     * Handles audit logging and sending advisory message when a message is
     * lost and found
     * 
     * @param auditState -
     *            Audit State
     * @param description -
     *            description
     * @param msgData -
     *            message Data
     * @param transport -
     *            BoTransport
     * @param includeMessage -
     *            allow messages to be included in the audit log
     * @param trace -
     *            BCTrace object for tracing
     * @throws B2BException
     */
    public static void sLogIt(String closureID, String auditState, String description, MessageData msgData,
            BoTransport transport, boolean includeMessage, BCTrace trace) throws B2BException
    {
        // Same message selection as the inbound variant. The outbound record carries only the
        // closure and transaction IDs, with partners, operation ID and message ID null.
        Object data = null;
        if (includeMessage) {
            if (msgData == null) {
                msgData = transport.getMessage();
            }
            if (msgData.isMsgAReference()) {
                data = msgData.getMsgReference();
            }
            else {
                data = msgData.getMessage();
            }
        }

        // direction 2: outbound
        sLogIt(null, null, 2, null, closureID, null, transport.getTransactionID(), auditState, description, data,
                trace);
    }

    /**
     * Handles audit logging and sending advisory message when a message is
     * lost and found
     * 
     * @param toPartner -
     *            receiving party
     * @param fromPartner -
     *            sending party
     * @param msgDirection -
     *            1 for inbound, 2 for outbound
     * @param auditState -
     *            Audit State
     * @param description -
     *            description
     * @param data -
     *            message Data
     * @param trace -
     *            BCTrace object for tracing
     * @throws B2BException
     */
    public static void sLogIt(String toPartner, String fromPartner, int msgDirection, String opID, String closureID,
            String msgID, String transactionID, String auditState, String description, Object data, BCTrace trace)

    throws B2BException
    {
        // The host is always the local side: on inbound it is the receiver, and for direction 2
        // the from and to roles are swapped.
        String hostName = toPartner;
        String partnerName = fromPartner;
        if (msgDirection == 2) {
            // outbound, swap the host name and partner
            hostName = fromPartner;
            partnerName = toPartner;
        }

        // Only 1 reads as "Inbound"; any other value is reported as "Outbound", while the swap and
        // hostInitiates apply only to 2.
        String msgDirectionStr = (msgDirection == 1) ? "Inbound" : "Outbound";
        // send out advisory
        AdvisoryUtil.sSendErrorAdvisory("LostandFound", msgDirectionStr, closureID, opID, transactionID, hostName,
                partnerName, "500", "Internal System Error", description, null, trace);

        // log the event to auditlog
        AuditTransactionContext auditContext = DbAccessFactory.createAuditTransactionContext();
        // The advisory has already gone out, so it is sent even if the audit write below fails.
        AuditTransactionEntry auditEntry = DbAccessFactory.createAuditTransactionEntry();
        // AUX1 and AUX2 carry the closure and transaction IDs, either of which may be null.
        auditContext.setAUX1(closureID);
        auditContext.setAUX2(transactionID);

        // Only direction 2 is recorded as host-initiated.
        boolean hostInitiates = (msgDirection == 2) ? true : false;

        // Null host or partner names are left unset on the context.
        if (hostName != null) {
            auditContext.setHostID(hostName);
        }
        if (partnerName != null) {
            auditContext.setTPID(partnerName);
        }

        // Only a bad DB connection is caught here; any other exception from auditLog propagates to
        // the caller.
        try {
            AuditLogUtil.auditLog(auditContext, auditEntry, "LostandFound", "1.0", auditState, "ERROR",
                    description, hostName, partnerName, msgID, transactionID, null, hostInitiates, data, trace);
        }
        catch (BadDBConnectionException e) {

            // The audit failure is reported through a second advisory that carries the full cause.
            String details = "Error writing to audit log, " + MiscUtil.extractFullCause(e);

            AdvisoryUtil.sSendErrorAdvisory("LostandFound", msgDirectionStr, closureID, opID, transactionID,
                    hostName, partnerName, "500", "Internal System Error", details, null, trace);

        }
    }
}
