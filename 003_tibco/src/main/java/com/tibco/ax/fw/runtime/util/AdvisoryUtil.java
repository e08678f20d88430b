/*
 * Builds advisory payloads as HashMaps keyed by the string constants below and sends them onward.
 * The payloads are error notifications, MDN receipt alerts and MDN timeout alerts. Each public
 * send method reads a protocol name, fills a map through a populate method or inline, then hands
 * it to sSendAdvisory, which passes it to BoCommunicator. The one exception is the BMH timeout
 * path, which relays through InterCompCommunicator instead. Everything is static, so calls share
 * no state and need no set order. Only the two low-level send routines catch exceptions; the
 * context-based methods call the context directly and throw on a null one.
 */
package com.tibco.ax.fw.runtime.util;

import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.runtime.transport.Transport;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.transport.interComponent.RelayRequest;
import com.tibco.ax.fw.runtime.transport.interComponent.RelayResponse;
import com.tibco.ax.fw.runtime.util.bcediint.DebugAdvisoryUtil;
import com.tibco.ax.fw.runtime.util.bcediint.MDNTransactionEntry;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.StringUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Simple Utility to send Advisory messages.
 */
public class AdvisoryUtil
{
    /**
     * Passed as msgType by every error advisory sender; the MDN senders use their own literal
     * types instead.
     */
    public static final String  ADVISORY_TYPE               = "ErrorNotify";

    /**
     * AdvisorySchema enums
     */
    public static final String  ADVISORY_STATUS_CODE        = "statusCode";
    /**
     * Keys of the error advisory payload, which the sPopulateErrorAdvisory methods and the inline
     * error senders fill; the timeout payload reuses several of them.
     */
    public static final String  ADVISORY_STATUS_MSG         = "statusMsg";
    public static final String  ADVISORY_DETAILS            = "details";
    public static final String  ADVISORY_MSG_DIRECTION      = "msgDirection";
    public static final String  ADVISORY_CLOSURE            = "closure";
    public static final String  ADVISORY_OPERATION_ID       = "operationID";
    public static final String  ADVISORY_TRANSACTION_ID     = "transactionID";
    public static final String  ADVISORY_STANDARD_ID        = "standardID";
    public static final String  ADVISORY_TIMESTAMP          = "timestamp";
    /**
     * Error and timeout payloads store the host under "host", while MDN alert payloads use the
     * separate "hostName" key below, so a reader must know which payload kind it holds.
     */
    public static final String  ADVISORY_HOST_NAME          = "host";
    /**
     * Shared by every payload kind for the trading partner name.
     */
    public static final String  ADVISORY_TP_NAME            = "tpName";
    public static final String  ADVISORY_EXTRA_INFO         = "extraInfo";

    /**
     * MDNRcvAdvisoryTSchema enums
     */
    public static final String  ADVISORY_HOSTNAME           = "hostName";
    /**
     * Used by MDN alert and timeout payloads for their text, where error payloads use "details"
     * instead.
     */
    public static final String  ADVISORY_DESCRIPTION        = "description";
    public static final String  ADVISORY_STATE_ID           = "stateId";
    public static final String  ADVISORY_RECEIPT            = "receipt";

    /**
     * MDNTimeoutTSchema Enums
     */
    public static final String  ADVISORY_MESSAGE_TYPE       = "msgType";
    /**
     * Holds the same string as ADVISORY_STATUS_CODE, so both constants address one map entry; the
     * timeout payload stores a String under it, whereas error payloads store an Integer.
     */
    public static final String  STATUS_CODE                 = "statusCode";

    /**
     * This enum will be used for interComponent communication
     */
    public static final String  ADVISORY_MIME_MESSAGE_ID    = "mimeMessageID";

    /**
     * Private constructor, so the class is never instantiated and all members are used statically.
     */
    private AdvisoryUtil()
    {
    }

    /**
     * This function should only be used internally
     * 
     * @param dataSource
     * @param msgCxt
     * @param msgStandard
     * @param msgType
     * @param msgSuffix
     * @param smartIdData
     * @param trace
     */
    public static void sSendAdvisory(HashMap dataSource,
            MessageContext msgCxt,
            String msgStandard,
            String msgType,
            String msgSuffix,
            IDecision smartIdData,
            BCTrace trace)
    {
        // Reassigned for each message sent below, because the legacy gateway path sends two
        // messages.
        RequestMsgData data = null;
        // Sending is skipped only when the component is both a DMZ component and DMZ-decoupled; if
        // either check is false, the advisory goes out. The MDN senders reach this gate only here,
        // since they do not test it themselves.
        if ( !RuntimeBootstrap.sIsDMZComponent() || !RuntimeBootstrap.sIsDMZDecoupled() )
        {
            // send to default
            try
            {
                // The timeout and field-based senders pass a null context, which leaves transport
                // null and forces the single-message branch below.
                Transport transport = msgCxt != null ? msgCxt.getRuntimeTransport() : null;
                // On a legacy transport the first message always uses the "tibXML" standard in
                // place of the protocol name. A GatewayTransport also gets a second copy with the
                // real protocol name, while any other legacy transport gets only the tibXML one.
                if ( transport != null && transport.isLegacy() )
                {
                    // send to bw if enabled
                    data = new RequestMsgData(dataSource,
                            msgCxt,
                            "tibXML",
                            msgType,
                            msgSuffix,
                            BoCommunicator.BO_COMM_QOS_DEFAULT,
                            smartIdData);
                    // Both sends share one try block, so if this send throws, the gateway send
                    // below is skipped and only the error is logged.
                    BoCommunicator.sSendMsg(data, msgCxt, trace);
                    // send to non bw if enabled
                    if ( transport instanceof GatewayTransport )
                    {
                        data = new RequestMsgData(dataSource,
                                msgCxt,
                                msgStandard,
                                msgType,
                                msgSuffix,
                                BoCommunicator.BO_COMM_QOS_DEFAULT,
                                smartIdData);
                        BoCommunicator.sSendMsg(data, msgCxt, trace);
                    }
                }
                else
                {
                    // Non-legacy or context-less path: exactly one message, built under the
                    // caller's protocol name.
                    data = new RequestMsgData(dataSource,
                            msgCxt,
                            msgStandard,
                            msgType,
                            msgSuffix,
                            BoCommunicator.BO_COMM_QOS_DEFAULT,
                            smartIdData);
                    BoCommunicator.sSendMsg(data, msgCxt, trace);
                }
            }
            catch (Exception ex)
            {
                // Failures are logged and swallowed here, so callers never learn that an advisory
                // was not sent.
                trace.error("Internal system error while constructing " + msgType
                        + " messge for protocol " + msgStandard + ", details: " + ex.getMessage());
                trace.error(ex);
            }
        }
    }

    /**
     * This function should be called from inbound or outbound
     * 
     * @param msgCxt
     * @param statusCode
     * @param statusMsg
     * @param details
     * @param smartIdData
     * @param trace
     */
    public static void sSendErrorAdvisory(MessageContext msgCxt,
            String statusCode,
            String statusMsg,
            String details,
            IDecision smartIdData,
            BCTrace trace)
    {
        // Applies the same DMZ gate as sSendAdvisory, which also avoids building the payload when
        // it would not be sent. Java picks this overload by the compile-time type, so a
        // MessageContext variable lands here even when it holds an inbound or outbound context.
        if ( !RuntimeBootstrap.sIsDMZComponent() || !RuntimeBootstrap.sIsDMZDecoupled() )
        {
            // A null msgCxt throws NullPointerException here, since nothing above checks it.
            String msgStandard = msgCxt.getProtocolName();
            if ( msgStandard != null )
            {
                String msgSuffix = null;
                // Passes a null closure, so this generic path never adds the closure key; the
                // status code defaults to 699 when the input is blank or non-numeric.
                HashMap dataSource = AdvisoryUtil.sPopulateErrorAdvisory(msgCxt,
                        statusCode,
                        statusMsg,
                        details,
                        null,
                        trace);
                sSendAdvisory(dataSource,
                        msgCxt,
                        msgStandard,
                        ADVISORY_TYPE,
                        msgSuffix,
                        smartIdData,
                        trace);
            }
            else
            {
                trace.error("No protocol name found to generate "
                        + "Advisory message");
            }
        }
    }

    /**
     * This function can only be called from outbound
     * 
     * @param msgCxt
     * @param statusCode
     * @param statusMsg
     * @param details
     * @param smartIdData
     * @param trace
     */
    public static void sSendErrorAdvisory(OBMessageContext msgCxt,
            String statusCode,
            String statusMsg,
            String details,
            IDecision smartIdData,
            BCTrace trace)
    {
        if ( !RuntimeBootstrap.sIsDMZComponent() || !RuntimeBootstrap.sIsDMZDecoupled() )
        {
            // The outbound path routes through the OB populate overload, which takes the closure
            // from getClosureID.
            String msgStandard = msgCxt.getProtocolName();
            if ( msgStandard != null )
            {
                String msgSuffix = null;
                HashMap dataSource = AdvisoryUtil.sPopulateErrorAdvisory(msgCxt,
                        statusCode,
                        statusMsg,
                        details,
                        trace);

                // Must run after the payload is built and before it is sent, because it adds its
                // entries to the same map that sSendAdvisory then publishes.
                DebugAdvisoryUtil.sPopulateErrorAdvisoryInfo(dataSource, msgCxt);

                sSendAdvisory(dataSource,
                        msgCxt,
                        msgStandard,
                        ADVISORY_TYPE,
                        msgSuffix,
                        smartIdData,
                        trace);
            }
            else
            {
                trace.error("No protocol name found to generate "
                        + "Advisory message");
            }
        }
    }

    /**
     * This function can only be called from inbound
     * 
     * @param msgCxt
     * @param statusCode
     * @param statusMsg
     * @param details
     * @param smartIdData
     * @param trace
     */
    public static void sSendErrorAdvisory(IBMessageContext msgCxt,
            String statusCode,
            String statusMsg,
            String details,
            IDecision smartIdData,
            BCTrace trace)
    {
        // The inbound path builds its map inline rather than calling sPopulateErrorAdvisory. It
        // uses the same fields and the same partner orientation as the IB branch there, but a
        // different default status code: 0 instead of 699.
        if ( !RuntimeBootstrap.sIsDMZComponent() || !RuntimeBootstrap.sIsDMZDecoupled() )
        {
            String msgStandard = msgCxt.getProtocolName();
            if ( msgStandard != null )
            {
                String msgDir = msgCxt.getDirectionAsString();
                // The inbound message ID serves as the closure, the same value the IB populate
                // overload uses.
                String closure = msgCxt.getMessageID();
                String operationID = msgCxt.getOperationID();
                String documentID = msgCxt.getDocumentID();
                String fromPartner = msgCxt.getFromParticipantName();
                String toPartner = msgCxt.getToParticipantName();
                Calendar rightNow = Calendar.getInstance();
                Date currentDate = rightNow.getTime();
                // Date.toString gives the local default-zone text form, not an ISO timestamp.
                String timestamp = currentDate.toString();
                HashMap dataSource = new HashMap();

                // Blank input keeps 0, "500" becomes 500, and "abc" logs a warning and also keeps
                // 0, so a bad code never stops the advisory.
                Integer statusCodeInteger = new Integer(0);
                if ( StringUtils.isNotBlank(statusCode) )
                {
                    try
                    {
                        statusCodeInteger = new Integer(statusCode);
                    }
                    catch (NumberFormatException e)
                    {
                        trace.warn("Advisory status code cannot be published"
                                + " since it is not an Integer: " + statusCode);
                    }
                }
                dataSource.put(ADVISORY_STATUS_CODE, statusCodeInteger);
                dataSource.put(ADVISORY_STATUS_MSG, statusMsg);
                // Only details and closure are left out when null; every other key is put even
                // with a null value, which HashMap accepts.
                if ( details != null )
                {
                    dataSource.put(ADVISORY_DETAILS, details);
                }
                dataSource.put(ADVISORY_MSG_DIRECTION, msgDir);
                if ( closure != null )
                {
                    dataSource.put(ADVISORY_CLOSURE, closure);
                }
                dataSource.put(ADVISORY_OPERATION_ID, operationID);
                dataSource.put(ADVISORY_TRANSACTION_ID, documentID);
                dataSource.put(ADVISORY_STANDARD_ID, msgStandard);
                dataSource.put(ADVISORY_TIMESTAMP, timestamp);
                // For inbound traffic the host is the receiving participant and the trading
                // partner is the sender.
                dataSource.put(ADVISORY_HOST_NAME, toPartner);
                dataSource.put(ADVISORY_TP_NAME, fromPartner);

                // Adds extra entries to the map just before sending, as in the outbound overload.
                DebugAdvisoryUtil.sPopulateErrorAdvisoryInfo(dataSource, msgCxt);

                String msgSuffix = null;
                sSendAdvisory(dataSource,
                        msgCxt,
                        msgStandard,
                        ADVISORY_TYPE,
                        msgSuffix,
                        smartIdData,
                        trace);
            }
            else
            {
                trace.error("No protocol name found to generate "
                        + "Advisory message");
            }
        }
    }

    /**
     * Sends an Error Advisory built from the given fields, without a message
     * context.
     * 
     * @param protocolName
     * @param msgDirectionStr
     * @param closure
     * @param operationID
     * @param transactionID
     * @param hostName
     * @param tpName
     * @param statusCode
     * @param statusMsg
     * @param details
     * @param smartIdData
     * @param trace
     */
    public static void sSendErrorAdvisory(String protocolName,
            String msgDirectionStr,
            String closure,
            String operationID,
            String transactionID,
            String hostName,
            String tpName,
            String statusCode,
            String statusMsg,
            String details,
            IDecision smartIdData,
            BCTrace trace)
    {
        // Needs no context, and unlike the context-based senders it does not check protocolName
        // for null; the value goes on to sSendAdvisory as given.
        if ( !RuntimeBootstrap.sIsDMZComponent() || !RuntimeBootstrap.sIsDMZDecoupled() )
        {
            Calendar rightNow = Calendar.getInstance();
            Date currentDate = rightNow.getTime();
            String timestamp = currentDate.toString();
            HashMap dataSource = new HashMap();

            // The default of 0 matches the inline inbound sender, not the 699 used by the common
            // populate method.
            Integer statusCodeInteger = new Integer(0);
            if ( StringUtils.isNotBlank(statusCode) )
            {
                try
                {
                    statusCodeInteger = new Integer(statusCode);
                }
                catch (NumberFormatException e)
                {
                    trace.warn("Advisory status code cannot be published"
                            + " since it is not an Integer: " + statusCode);
                }
            }
            dataSource.put(ADVISORY_STATUS_CODE, statusCodeInteger);
            dataSource.put(ADVISORY_STATUS_MSG, statusMsg);
            if ( details != null )
            {
                dataSource.put(ADVISORY_DETAILS, details);
            }
            dataSource.put(ADVISORY_MSG_DIRECTION, msgDirectionStr);
            if ( closure != null )
            {
                dataSource.put(ADVISORY_CLOSURE, closure);
            }
            dataSource.put(ADVISORY_OPERATION_ID, operationID);
            dataSource.put(ADVISORY_TRANSACTION_ID, transactionID);
            dataSource.put(ADVISORY_STANDARD_ID, protocolName);
            dataSource.put(ADVISORY_TIMESTAMP, timestamp);
            dataSource.put(ADVISORY_HOST_NAME, hostName);
            dataSource.put(ADVISORY_TP_NAME, tpName);

            String msgSuffix = null;

            // A null context always takes the single-message, non-legacy path in sSendAdvisory.
            sSendAdvisory(dataSource,
                    null,
                    protocolName,
                    ADVISORY_TYPE,
                    msgSuffix,
                    smartIdData,
                    trace);
        }
    }

    /**
     * Send InterComponent message to BMH
     * 
     * @param dataSource
     * @param relayMsgType
     * @param toProtocol
     * @param trace
     */
    public static void sSendInterCompAdvisory(HashMap dataSource,
            String relayMsgType,
            String toProtocol,
            BCTrace trace)
    {
        String errMsg;

        try
        {
            // Create relay request
            double timeout = 10.0d;
            // The fixed value 10.0 is the only timeout passed to the relay; callers cannot change
            // it.
            RelayRequest req = new RelayRequest(dataSource, toProtocol, timeout);
            RelayResponse resp = InterCompCommunicator.sendInterCompRequest(req, relayMsgType);
            // Only a response whose status code equals "Error" is logged; a null response or any
            // other status counts as success and is ignored.
            if ( resp != null && "Error".equals(resp.getStatusCode()) )
            {
                errMsg = "Error sending InterComponent message of type " + relayMsgType + ". "
                        + resp.getStatusMsg();
                trace.error(errMsg);
            }
        }
        catch (Exception ex)
        {
            // Exceptions are logged as errors, with the stack only at trace level, and are not
            // rethrown, so the relay is best effort.
            errMsg = "Error sending InterComponent message. " + ex.getMessage();
            trace.error(errMsg);
            trace.trace(ex);
        }

        return;
    }

    /**
     * Populates Error Advisory message data for Outbound message contexts.
     * 
     * @param msgCxt
     * @param statusCode
     * @param statusMsg
     * @param details
     */
    public static HashMap sPopulateErrorAdvisory(OBMessageContext msgCxt,
            String statusCode,
            String statusMsg,
            String details,
            BCTrace trace)
    {
        // Outbound errors use the closure ID as the closure value; the map is otherwise built by
        // the common overload.
        String closure = msgCxt.getClosureID();
        HashMap dataSource = sPopulateErrorAdvisory(msgCxt,
                statusCode,
                statusMsg,
                details,
                closure,
                trace);

        return dataSource;
    }

    /**
     * Populates Error Advisory message data for Inbound message contexts.
     * 
     * @param msgCxt
     * @param statusCode
     * @param statusMsg
     * @param details
     */
    public static HashMap sPopulateErrorAdvisory(IBMessageContext msgCxt,
            String statusCode,
            String statusMsg,
            String details,
            BCTrace trace)
    {
        // Inbound errors use the message ID as the closure value.
        String closure = msgCxt.getMessageID();
        HashMap dataSource = sPopulateErrorAdvisory(msgCxt,
                statusCode,
                statusMsg,
                details,
                closure,
                trace);

        return dataSource;
    }

    /**
     * Common message population code for both inbound and outbound.
     */
    public static HashMap sPopulateErrorAdvisory(MessageContext msgCxt,
            String statusCode,
            String statusMsg,
            String details,
            String closure,
            BCTrace trace)
    {
        // Decides which partner is the host and which is the trading partner when the entries are
        // put below.
        boolean isIb = msgCxt instanceof IBMessageContext;
        String msgStandard = msgCxt.getProtocolName();
        String msgDir = msgCxt.getDirectionAsString();
        String operationID = msgCxt.getOperationID();
        String documentID = msgCxt.getDocumentID();
        String fromPartner = msgCxt.getFromParticipantName();
        String toPartner = msgCxt.getToParticipantName();
        Calendar rightNow = Calendar.getInstance();
        Date currentDate = rightNow.getTime();
        String timestamp = currentDate.toString();
        HashMap dataSource = new HashMap();

        // The default stays 699 when statusCode is blank or not an integer; for example, "42"
        // becomes 42 and "x" logs a warning and keeps 699.
        Integer statusCodeInteger = new Integer(699);
        if ( StringUtils.isNotBlank(statusCode) )
        {
            try
            {
                statusCodeInteger = new Integer(statusCode);
            }
            catch (NumberFormatException e)
            {
                trace.warn("Advisory status code cannot be published"
                        + " since it is not an Integer: " + statusCode);
            }
        }
        dataSource.put(ADVISORY_STATUS_CODE, statusCodeInteger);
        dataSource.put(ADVISORY_STATUS_MSG, statusMsg);
        if ( details != null )
        {
            dataSource.put(ADVISORY_DETAILS, details);
        }
        dataSource.put(ADVISORY_MSG_DIRECTION, msgDir);
        // A null closure, as passed by the generic MessageContext sender, leaves the key out
        // entirely.
        if ( closure != null )
        {
            dataSource.put(ADVISORY_CLOSURE, closure);
        }
        dataSource.put(ADVISORY_OPERATION_ID, operationID);
        dataSource.put(ADVISORY_TRANSACTION_ID, documentID);
        dataSource.put(ADVISORY_STANDARD_ID, msgStandard);
        dataSource.put(ADVISORY_TIMESTAMP, timestamp);
        // With a message from A to B, an inbound context yields host B and tpName A, while an
        // outbound one yields host A and tpName B.
        dataSource.put(ADVISORY_HOST_NAME, isIb ? toPartner : fromPartner);
        dataSource.put(ADVISORY_TP_NAME, isIb ? fromPartner : toPartner);

        return dataSource;
    }

    /**
     * Send MDN Alert on receipt of good/bad receipt from trading partner.
     * 
     * @param msgCxt
     * @param state
     * @param details
     * @param receipt
     * @param smartIdData
     * @param trace
     */
    public static void sSendMDNAlert(OBMessageContext msgCxt,
            String state,
            String details,
            String receipt,
            IDecision smartIdData,
            BCTrace trace)
    {

        // MDN alerts skip the DMZ gate at this level; sSendAdvisory still applies it before
        // anything is sent.
        String msgStandard = msgCxt.getProtocolName();

        if ( msgStandard != null )
        {
            // Good and bad receipts share the "MDNAlert" type, and only the suffix, INFO versus
            // ERROR, tells them apart.
            String msgType = "MDNAlert";
            String msgSuffix = "INFO.RECEIPT.RECEIVED";

            HashMap dataSource = AdvisoryUtil.sPopulateMDNAlert(msgCxt,
                    state,
                    details,
                    receipt);

            sSendAdvisory(dataSource,
                    msgCxt,
                    msgStandard,
                    msgType,
                    msgSuffix,
                    smartIdData,
                    trace);
        }
        else
        {
            trace.error("No protocol name found to generate MDNAlert message.");
        }

    }

    /**
     * Send MDNAlert on receipt of good receipt from trading partner.
     * 
     * @param msgCxt
     * @param state
     * @param details
     * @param receipt
     * @param smartIdData
     * @param trace
     */
    public static void sSendMDNAlert(IBMessageContext msgCxt,
            String state,
            String details,
            Object receipt,
            IDecision smartIdData,
            BCTrace trace)
    {

        // The inbound receipt is an Object; sPopulateMDNAlert turns it into a string before it
        // goes into the map.
        String msgStandard = msgCxt.getProtocolName();

        if ( msgStandard != null )
        {
            String msgType = "MDNAlert";
            // Same type and suffix as the outbound good-receipt alert, so receivers cannot tell
            // direction from these two values.
            String msgSuffix = "INFO.RECEIPT.RECEIVED";
            HashMap dataSource = AdvisoryUtil.sPopulateMDNAlert(msgCxt,
                    state,
                    details,
                    receipt);

            sSendAdvisory(dataSource,
                    msgCxt,
                    msgStandard,
                    msgType,
                    msgSuffix,
                    smartIdData,
                    trace);
        }
        else
        {
            trace.error("No protocol name found to generate MDNAlert message.");
        }

    }

    /**
     * Send MDNAlertError on receipt of bad receipt from trading partner.
     * 
     * @param msgCxt
     * @param state
     * @param details
     * @param receipt
     * @param smartIdData
     * @param trace
     */
    public static void sSendMDNAlertError(OBMessageContext msgCxt,
            String state,
            String details,
            String receipt,
            IDecision smartIdData,
            BCTrace trace)
    {

        String msgStandard = msgCxt.getProtocolName();

        if ( msgStandard != null )
        {
            String msgType = "MDNAlert";
            // The ERROR suffix is the only difference from sSendMDNAlert's payload and routing.
            String msgSuffix = "ERROR.RECEIPT.RECEIVED";

            HashMap dataSource = AdvisoryUtil.sPopulateMDNAlert(msgCxt,
                    state,
                    details,
                    receipt);

            sSendAdvisory(dataSource,
                    msgCxt,
                    msgStandard,
                    msgType,
                    msgSuffix,
                    smartIdData,
                    trace);
        }
        else
        {
            trace.error("No protocol name found to generate MDNAlertError message.");
        }

    }

    /**
     * Send MDNAlertError on receipt of bad receipt from trading partner.
     * 
     * @param msgCxt
     * @param state
     * @param details
     * @param receipt
     * @param smartIdData
     * @param trace
     */
    public static void sSendMDNAlertError(IBMessageContext msgCxt,
            String state,
            String details,
            Object receipt,
            IDecision smartIdData,
            BCTrace trace)
    {

        String msgStandard = msgCxt.getProtocolName();

        if ( msgStandard != null )
        {
            String msgType = "MDNAlert";
            // Same type and suffix as the outbound error alert; direction shows only in the host
            // and partner fields.
            String msgSuffix = "ERROR.RECEIPT.RECEIVED";

            HashMap dataSource = AdvisoryUtil.sPopulateMDNAlert(msgCxt,
                    state,
                    details,
                    receipt);

            sSendAdvisory(dataSource,
                    msgCxt,
                    msgStandard,
                    msgType,
                    msgSuffix,
                    smartIdData,
                    trace);
        }
        else
        {
            trace.error("No protocol name found to generate MDNAlertError message.");
        }

    }

    /**
     * Send MDNTimeout alert to BC (Outbound) if no receipt is received within a
     * timeout period from trading partner.
     * 
     * @param entry
     * @param smartIdData
     * @param trace
     */
    public static void sSendMDNTimeoutAlert(MDNTransactionEntry entry,
            IDecision smartIdData,
            BCTrace trace)
    {

        // Calls entry directly, so a null entry throws here and the null check in
        // sPopulateMDNTimeoutAlert is never reached from this caller.
        String msgStandard = entry.getProtocol();

        if ( msgStandard != null )
        {
            String msgType = "MDNTimeout";
            String msgSuffix = null;

            HashMap dataSource = AdvisoryUtil.sPopulateMDNTimeoutAlert(entry);

            // A null context sends one message under the entry's protocol, with no legacy or
            // gateway branching.
            sSendAdvisory(dataSource,
                    null,
                    msgStandard,
                    msgType,
                    msgSuffix,
                    smartIdData,
                    trace);
        }
        else
        {
            trace.error("No protocol name found to generate MDNTimeout alert.");
        }

    }

    /**
     * Send MDNTimeout alert to BMH through interComponent communication if no
     * receipts are received within a timeout period from trading partner.
     * 
     * @param entry
     *            Contains info of the pending MDN transaction
     * @param trace
     *            A Logger instance
     */
    public static void sSendMDNTimeoutToBMH(MDNTransactionEntry entry, BCTrace trace)
    {

        String msgStandard = entry.getProtocol();

        if ( msgStandard != null )
        {
            // Sent as a miscellaneous inter-component message rather than through BoCommunicator.
            String msgType = InterCompCommunicator.IC_MISC_MSG;
            // Populate MDN TimeoutAdvisory message
            HashMap dataSource = AdvisoryUtil.sPopulateMDNTimeoutAlert(entry);
            // The MIME message ID is added only on this BMH path, after the shared timeout payload
            // is built, so the BoCommunicator timeout alert never carries it.
            String mmsgId = entry.getMessageId();
            dataSource.put(AdvisoryUtil.ADVISORY_MIME_MESSAGE_ID, mmsgId);

            sSendInterCompAdvisory(dataSource, msgType, msgStandard, trace);
        }
        else
        {
            trace.error("No protocol name found to generate MDNTimeout alert for BMH.");
        }

    }

    /**
     * Populates MDNAlert message data for OBMessageContext.
     * 
     * @param msgCxt
     * @param state
     * @param details
     * @param receipt
     */
    public static HashMap sPopulateMDNAlert(OBMessageContext msgCxt,
            String state,
            String details,
            String receipt)
    {

        // Outbound orientation: the sender is the host and the receiver is the trading partner,
        // matching the error payload.
        String hostname = msgCxt.getFromParticipantName();
        String tpname = msgCxt.getToParticipantName();

        HashMap dataSource = AdvisoryUtil.sPopulateMDNAlert(msgCxt,
                hostname,
                tpname,
                state,
                details,
                receipt);

        return dataSource;

    }

    /**
     * Populates MDNAlert message data for IBMessageContext.
     * 
     * @param msgCxt
     * @param state
     * @param details
     * @param receipt
     */
    public static HashMap sPopulateMDNAlert(IBMessageContext msgCxt,
            String state,
            String details,
            Object receipt)
    {

        // Inbound orientation is reversed: the receiver is the host and the sender is the trading
        // partner.
        String hostname = msgCxt.getToParticipantName();
        String tpname = msgCxt.getFromParticipantName();

        HashMap dataSource = AdvisoryUtil.sPopulateMDNAlert(msgCxt,
                hostname,
                tpname,
                state,
                details,
                receipt);

        return dataSource;

    }

    /**
     * Populates MDNAlert message data
     * 
     * @param msgCxt
     * @param hostname
     * @param tpname
     * @param state
     * @param details
     * @param receipt
     */
    protected static HashMap sPopulateMDNAlert(MessageContext msgCxt,
            String hostname,
            String tpname,
            String state,
            String details,
            Object receipt)
    {
        // Protocol, operation ID and document ID come from the context; the partner names must
        // come already oriented from the direction-specific callers.
        String msgStandard = msgCxt.getProtocolName();
        String operationID = msgCxt.getOperationID();
        String documentID = msgCxt.getDocumentID();
        HashMap dataSource = new HashMap();

        dataSource.put(ADVISORY_HOSTNAME, hostname);
        dataSource.put(ADVISORY_TP_NAME, tpname);
        dataSource.put(ADVISORY_STANDARD_ID, msgStandard);
        dataSource.put(ADVISORY_OPERATION_ID, operationID);
        dataSource.put(ADVISORY_TRANSACTION_ID, documentID);
        // Only description and receipt are optional; stateId is put even when state is null.
        if ( details != null )
        {
            dataSource.put(ADVISORY_DESCRIPTION, details);
        }
        dataSource.put(ADVISORY_STATE_ID, state);

        if ( receipt != null )
        {
            // Converts any receipt object, String or otherwise, to a string, so the map always
            // holds text under the receipt key.
            String mdnrcpt = StringUtil.objectToString(receipt);
            dataSource.put(ADVISORY_RECEIPT, mdnrcpt);
        }
        return dataSource;
    }

    /**
     * Call this method to populate an MDNTimeout alert message.
     * 
     * @param entry
     *            object that contains message data prepared for further
     *            processing
     */
    protected static HashMap sPopulateMDNTimeoutAlert(MDNTransactionEntry entry)
    {
        // A null entry returns null rather than an empty map.
        HashMap dataSource = null;

        if ( entry != null )
        {
            String protocol = entry.getProtocol();
            String hostName = entry.getHostName();
            String tpName = entry.getTradingPartner();
            String operationID = entry.getOperationID();
            String transId = entry.getTransactionID();
            String msgType = "RECEIPT TIMEOUT ERROR";
            // The status code is stored as the String "680", unlike the Integer that error
            // payloads hold under the same key.
            String statusCode = "680";
            // For protocol AS2, transaction D1 and partner P this reads "Receipt for AS2 document
            // with document ID: D1 was not received within the timeout period from Trading
            // Partner: P".
            String desc = "Receipt for " + protocol + " document with document ID: " + transId
                    + " was not received within the timeout period "
                    + "from Trading Partner: " + tpName;

            dataSource = new HashMap();
            dataSource.put(ADVISORY_STANDARD_ID, protocol);
            dataSource.put(ADVISORY_HOST_NAME, hostName);
            dataSource.put(ADVISORY_TP_NAME, tpName);
            dataSource.put(ADVISORY_TRANSACTION_ID, transId);
            dataSource.put(ADVISORY_OPERATION_ID, operationID);
            dataSource.put(ADVISORY_MESSAGE_TYPE, msgType);
            // STATUS_CODE and ADVISORY_STATUS_CODE are the same key, so this is the payload's only
            // status entry.
            dataSource.put(STATUS_CODE, statusCode);
            dataSource.put(ADVISORY_DESCRIPTION, desc);
        }

        return dataSource;
    }

}
