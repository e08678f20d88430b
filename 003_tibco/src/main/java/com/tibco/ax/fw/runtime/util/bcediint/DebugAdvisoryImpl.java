/*
 * Sends MDN-related advisories for outbound (OBMessageContext) and inbound (IBMessageContext)
 * message contexts. Every method first reads the protocol name from the context. If that name is
 * null, it only logs an error to the supplied trace and sends nothing. Otherwise it builds a
 * HashMap data source and passes it to AdvisoryUtil.sSendAdvisory together with an advisory type
 * and a message suffix. The data source is built in one of two ways. sendMDNErrorAdvisory and the
 * two short outbound alert overloads start from an AdvisoryUtil populator and then let
 * DebugAdvisoryUtil add fields. The remaining seven methods build the whole map with
 * DebugAdvisoryUtil.createInsituAlert.
 */
package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.util.BCTrace;

import java.util.HashMap;

/**
 * Has no fields, so each call depends only on its arguments and the static helpers, and one
 * instance can serve any number of messages.
 */
public class DebugAdvisoryImpl implements IDebugAdvisory
{

    /**
     * The only method that sends advisory type "ErrorNotify", and the only one that passes a null
     * suffix; every other method sends "MDNAlert" with a suffix.
     */
    public void sendMDNErrorAdvisory(OBMessageContext msgCxt,
            String statusCode, String statusMsg, String details,
            IDecision smartIdData, BCTrace trace)
    {

        // get the protocol name
        String standardID = msgCxt.getProtocolName();
        // msgCxt must not be null, because getProtocolName is called on it before any check. A
        // null protocol name only produces a trace error and no advisory.
        if (standardID != null)
        {
            String advisoryType = "ErrorNotify";
            // Unlike the MDN alert populators, the error populator also receives the trace.
            HashMap dataSource = AdvisoryUtil.sPopulateErrorAdvisory(msgCxt,
                    statusCode, statusMsg, details, trace);

            // populate variables
            DebugAdvisoryUtil.sPopulateMDNErrorInfo(dataSource, msgCxt);

            // The null argument in the suffix position makes this differ from the alert methods
            // below.
            AdvisoryUtil.sSendAdvisory(dataSource, msgCxt, standardID,
                    advisoryType, null, smartIdData, trace);
        }
        else
        {
            trace
                    .error("No protocol name found to generate Insitu ErrorNotify advisory message.");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.tibco.ax.fw.runtime.util.bcediint.IDebugAdvisory#sendMDNAlert(com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext,
     *      java.lang.String, java.lang.String, java.lang.String,
     *      com.tibco.ax.fw.cfg.routing.IDecision,
     *      com.tibco.ax.fw.util.BCTrace)
     */
    public void sendMDNAlert(OBMessageContext msgCxt, String state,
            String details, String receipt, IDecision smartIdData, BCTrace trace)
    {
        // get the protocol name
        String standardID = msgCxt.getProtocolName();
        // Same guard as every method here: a missing protocol name stops the send and only logs an
        // error.
        if (standardID != null)
        {
            String advisoryType = "MDNAlert";
            String msgSuffix = "INFO.RECEIPT.RECEIVED";
            // AdvisoryUtil builds the base map, and DebugAdvisoryUtil then adds context fields
            // into that same map. The second call needs the map the first returns, so it must
            // follow it and come before the send.
            HashMap dataSource = AdvisoryUtil.sPopulateMDNAlert(msgCxt, state,
                    details, receipt);
            // populate variables
            DebugAdvisoryUtil.sPopulateMDNAlert(dataSource, msgCxt);
            AdvisoryUtil.sSendAdvisory(dataSource, msgCxt, standardID,
                    advisoryType, msgSuffix, smartIdData, trace);
        }
        else
        {
            trace.error("No protocol name found to generate MDNAlert message");
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.tibco.ax.fw.runtime.util.bcediint.IDebugAdvisory#sendMDNAlertError(com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext,
     *      java.lang.String, java.lang.String, java.lang.String,
     *      com.tibco.ax.fw.cfg.routing.IDecision,
     *      com.tibco.ax.fw.util.BCTrace)
     */
    public void sendMDNAlertError(OBMessageContext msgCxt, String state,
            String details, String receipt, IDecision smartIdData,
            BCTrace trace)
    {
        // get the protocol name
        String standardID = msgCxt.getProtocolName();
        if (standardID != null)
        {
            String advisoryType = "MDNAlert";
            // Identical to the short outbound sendMDNAlert except for the suffix. For example, a
            // failed receipt goes out as "MDNAlert" with "ERROR.RECEIPT.RECEIVED" instead of
            // "INFO.RECEIPT.RECEIVED".
            String msgSuffix = "ERROR.RECEIPT.RECEIVED";
            
            HashMap dataSource = AdvisoryUtil.sPopulateMDNAlert(msgCxt, state,
                    details, receipt);
            // populate variables
            DebugAdvisoryUtil.sPopulateMDNAlert(dataSource, msgCxt);
            AdvisoryUtil.sSendAdvisory(dataSource, msgCxt, standardID,
                    advisoryType, msgSuffix, smartIdData, trace);

        }
        else
        {
            trace.error("No protocol name found to generate MDNAlertError message");
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.tibco.ax.fw.runtime.util.bcediint.IDebugAdvisory#sendMDNAlert(com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext,
     *      java.lang.String, java.lang.String, java.lang.Object,
     *      java.lang.String, java.lang.String, java.lang.String,
     *      java.lang.String, com.tibco.ax.fw.cfg.routing.IDecision,
     *      com.tibco.ax.fw.util.BCTrace)
     */
    public void sendMDNAlert(IBMessageContext msgCxt, String state,
            String details, Object receipt, String signed,
            String rtype, String transport, String fname,
            IDecision smartIdData, BCTrace trace)
    {
        // Inbound counterpart of the short alert; here the receipt arrives as an Object rather
        // than a String.
        String standardID = msgCxt.getProtocolName();
        if (standardID != null)
        {
            String advisoryType = "MDNAlert";
            String msgSuffix = "INFO.RECEIPT.RECEIVED";
            // createInsituAlert builds the entire map from the context and the extra arguments
            // (signed, rtype, transport, fname). No separate DebugAdvisoryUtil populate step
            // follows.
            HashMap dataSource = DebugAdvisoryUtil.createInsituAlert(msgCxt,
                    state, details, receipt, signed, rtype,
                    transport, fname);
            AdvisoryUtil.sSendAdvisory(dataSource, msgCxt, standardID,
                    advisoryType, msgSuffix, smartIdData, trace);
        }
        else
        {
            trace
                    .error("No protocol name found to generate Insitu MDNAlert message.");
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.tibco.ax.fw.runtime.util.bcediint.IDebugAdvisory#sendMDNAlertError(com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext,
     *      java.lang.String, java.lang.String, java.lang.String,
     *      java.lang.String, java.lang.String, java.lang.String,
     *      java.lang.String, com.tibco.ax.fw.cfg.routing.IDecision,
     *      com.tibco.ax.fw.util.BCTrace)
     */
    public void sendMDNAlertError(OBMessageContext msgCxt,
            String state, String details, String receipt,
            String signed, String rtype, String transport,
            String fname, IDecision smartIdData, BCTrace trace)
    {
        String standardID = msgCxt.getProtocolName();
        // Outbound long-form overload. It sends the same type and suffix as the short
        // sendMDNAlertError, but its map comes from createInsituAlert with the extra arguments.
        if (standardID != null)
        {
            String advisoryType = "MDNAlert";
            String msgSuffix = "ERROR.RECEIPT.RECEIVED";
            HashMap dataSource = DebugAdvisoryUtil.createInsituAlert(msgCxt,
                    state, details, receipt, signed, rtype,
                    transport, fname);
            AdvisoryUtil.sSendAdvisory(dataSource, msgCxt, standardID,
                    advisoryType, msgSuffix, smartIdData, trace);
        }
        else
        {
            trace
                    .error("No protocol name found to generate Insitu MDNAlertError message.");
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.tibco.ax.fw.runtime.util.bcediint.IDebugAdvisory#sendMDNAlertError(com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext,
     *      java.lang.String, java.lang.String, java.lang.Object,
     *      java.lang.String, java.lang.String, java.lang.String,
     *      java.lang.String, com.tibco.ax.fw.cfg.routing.IDecision,
     *      com.tibco.ax.fw.util.BCTrace)

     */
    public void sendMDNAlertError(IBMessageContext msgCxt,
            String state, String details, Object receipt,
            String signed, String rtype, String transport,
            String fname, IDecision smartIdData, BCTrace trace)
    {
        String standardID = msgCxt.getProtocolName();
        // Inbound form of sendMDNAlertError, with the same "ERROR.RECEIPT.RECEIVED" suffix as the
        // outbound overloads and an Object receipt.
        if (standardID != null)
        {
            String advisoryType = "MDNAlert";
            String msgSuffix = "ERROR.RECEIPT.RECEIVED";
            HashMap dataSource = DebugAdvisoryUtil.createInsituAlert(msgCxt,
                    state, details, receipt, signed, rtype,
                    transport, fname);
            AdvisoryUtil.sSendAdvisory(dataSource, msgCxt, standardID,
                    advisoryType, msgSuffix, smartIdData, trace);
        }
        else
        {
            trace
                    .error("No protocol name found to generate Insitu MDNAlertError message.");
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.tibco.ax.fw.runtime.util.bcediint.IDebugAdvisory#sendMDNResponseAlert(com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext,
     *      java.lang.String, java.lang.String, java.lang.Object,
     *      java.lang.String, java.lang.String, java.lang.String,
     *      java.lang.String, com.tibco.ax.fw.cfg.routing.IDecision,
     *      com.tibco.ax.fw.util.BCTrace)
     */
    public void sendMDNResponseAlert(IBMessageContext msgCxt,
            String state, String details, Object receipt,
            String signed, String rtype, String transport,
            String fname, IDecision smartIdData, BCTrace trace)
    {
        String standardID = msgCxt.getProtocolName();
        if (standardID != null)
        {
            String advisoryType = "MDNAlert";
            // The response alerts use "SENT" where the alerts above use "RECEIVED". The suffix is
            // chosen by pairing INFO or ERROR with RECEIVED or SENT: this method takes INFO and
            // SENT.
            String msgSuffix = "INFO.RECEIPT.SENT";
            HashMap dataSource = DebugAdvisoryUtil.createInsituAlert(msgCxt,
                    state, details, receipt, signed, rtype,
                    transport, fname);
            AdvisoryUtil.sSendAdvisory(dataSource, msgCxt, standardID,
                    advisoryType, msgSuffix, smartIdData, trace);

        }
        else
        {
            trace
                    .error("No protocol name found to generate Insitu MDNResponseAlert message.");
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.tibco.ax.fw.runtime.util.bcediint.IDebugAdvisory#sendMDNResponseAlert( com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext, java.lang.String,
     *                                java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String,
     *                                com.tibco.ax.fw.cfg.routing.IDecision, com.tibco.ax.fw.util.BCTrace)
     */
    public void sendMDNResponseAlert(OBMessageContext msgCxt,
            String state, String details, String receipt,
            String signed, String rtype, String transport,
            String fname, IDecision smartIdData, BCTrace trace)
    {
        String standardID = msgCxt.getProtocolName();
        // Outbound counterpart of the inbound sendMDNResponseAlert. It has the same suffix and
        // builder, and differs only in the context type and a String receipt.
        if (standardID != null)
        {
            String advisoryType = "MDNAlert";
            String msgSuffix = "INFO.RECEIPT.SENT";
            HashMap dataSource = DebugAdvisoryUtil.createInsituAlert(msgCxt,
                    state, details, receipt, signed, rtype,
                    transport, fname);
            AdvisoryUtil.sSendAdvisory(dataSource, msgCxt, standardID,
                    advisoryType, msgSuffix, smartIdData, trace);

        }
        else
        {
            trace
                    .error("No protocol name found to generate Insitu MDNResponseAlert message.");
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.tibco.ax.fw.runtime.util.bcediint.IDebugAdvisory#sendMDNErrorResponseAlert(com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext,
     *      java.lang.String, java.lang.String, java.lang.Object,
     *      java.lang.String, java.lang.String, java.lang.String,
     *      java.lang.String, com.tibco.ax.fw.cfg.routing.IDecision,
     *      com.tibco.ax.fw.util.BCTrace)
     */
    public void sendMDNErrorResponseAlert(IBMessageContext msgCxt,
            String state, String details, Object receipt,
            String signed, String rtype, String transport,
            String fname, IDecision smartIdData, BCTrace trace)
    {
        String standardID = msgCxt.getProtocolName();
        if (standardID != null)
        {
            String advisoryType = "MDNAlert";
            // The error variant of the response alert, pairing ERROR with SENT. It is otherwise
            // built and sent exactly like sendMDNResponseAlert.
            String msgSuffix = "ERROR.RECEIPT.SENT";
            HashMap dataSource = DebugAdvisoryUtil.createInsituAlert(msgCxt,
                    state, details, receipt, signed, rtype,
                    transport, fname);
            AdvisoryUtil.sSendAdvisory(dataSource, msgCxt, standardID,
                    advisoryType, msgSuffix, smartIdData, trace);

        }
        else
        {
            trace
                    .error("No protocol name found to generate Insitu MDNErrorResponseAlert message.");
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see com.tibco.ax.fw.runtime.util.bcediint.IDebugAdvisory#sendMDNErrorResponseAlert(com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext,
     *      java.lang.String, java.lang.String, java.lang.String,
     *      java.lang.String, java.lang.String, java.lang.String,
     *      java.lang.String, com.tibco.ax.fw.cfg.routing.IDecision,
     *      com.tibco.ax.fw.util.BCTrace)
     */
    public void sendMDNErrorResponseAlert(OBMessageContext msgCxt,
            String state, String details, String receipt,
            String signed, String rtype, String transport,
            String fname, IDecision smartIdData, BCTrace trace)
    {
        String standardID = msgCxt.getProtocolName();
        // Outbound counterpart of the inbound sendMDNErrorResponseAlert, giving each of the four
        // response methods one inbound and one outbound form.
        if (standardID != null)
        {
            String advisoryType = "MDNAlert";
            String msgSuffix = "ERROR.RECEIPT.SENT";
            HashMap dataSource = DebugAdvisoryUtil.createInsituAlert(msgCxt,
                    state, details, receipt, signed, rtype,
                    transport, fname);
            // As everywhere else, the smartIdData and trace arguments pass straight through to
            // sSendAdvisory, and nothing is returned to tell the caller whether the advisory was
            // sent.
            AdvisoryUtil.sSendAdvisory(dataSource, msgCxt, standardID,
                    advisoryType, msgSuffix, smartIdData, trace);

        }
        else
        {
            trace
                    .error("No protocol name found to generate Insitu MDNErrorResponseAlert message.");
        }

    }
}
