/*
 * Request message data for ebXML whose correlation ID can be replaced after construction. The
 * first constructor passes a null message context to RequestMsgData.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.transport.MsgDataValidationError;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;

import java.util.HashMap;

/**
 * ebXML request message data with a settable correlation ID.
 */
public class EBXMLRequestMsgData extends RequestMsgData
{

    public EBXMLRequestMsgData(HashMap dataSource, String protocolName,
            String reqIType, String reqSuffix, int qos,
            IDecision smartIdData) throws MsgDataValidationError {
    	super(dataSource, null, protocolName, reqIType, reqSuffix, qos, smartIdData);
    }

    public EBXMLRequestMsgData(HashMap dataSource, MessageContext context,
            String protocolName, String reqIType, String reqSuffix, 
            int qos, IDecision smartIdData) throws MsgDataValidationError {
    	super(dataSource, context, protocolName, reqIType, reqSuffix, qos, smartIdData);
    }
    
    /**
     * Writes the inherited mCorrelationID field directly without checks, so null is stored as
     * given.
     */
    public void setCorrelationID (String inCorrelationID) {
        mCorrelationID = inCorrelationID;
    }
}
