/*
 * Request message data for ebMS3 that adds only a public setter for the inherited correlation ID;
 * both constructors hand every argument to RequestMsgData.
 */
package com.tibco.ax.ebms3.runtime.pf;

import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.transport.MsgDataValidationError;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;

import java.util.HashMap;

public class EBMS3RequestMsgData extends RequestMsgData {

    public EBMS3RequestMsgData(HashMap dataSource, String protocolName, String policyName,
            String endpointDuplicateEligibility, int qos, IDecision smartIdData) throws MsgDataValidationError {
        // With no message context given, null is passed on in its place.
        super(dataSource, null, protocolName, policyName, endpointDuplicateEligibility, qos, smartIdData);
    }

    public EBMS3RequestMsgData(HashMap dataSource, MessageContext msgCtx, String protocolName, String policyName,
            String endpointDuplicateEligibility, int qos, IDecision smartIdData) throws MsgDataValidationError {
        // Same as above, but keeps the caller's message context; any MsgDataValidationError from
        // the superclass reaches the caller.
        super(dataSource, msgCtx, protocolName, policyName, endpointDuplicateEligibility, qos, smartIdData);
    }

    /**
     * @param correlationID The correlation ID to set.
     */
    public void setCorrelationID(String correlationID) {
        // set to mCorrelationID
        this.mCorrelationID = correlationID;
    }
}
