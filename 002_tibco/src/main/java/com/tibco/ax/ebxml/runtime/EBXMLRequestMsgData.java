/*
 * Adds no behaviour of its own. Both constructors pass every argument unchanged to RequestMsgData,
 * which gives the ebXML protocol its own request message data type. They differ only in whether a
 * MessageContext is supplied. Any MsgDataValidationError from the superclass goes straight to the
 * caller.
 */
package com.tibco.ax.ebxml.runtime;

import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.transport.MsgDataValidationError;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;

import java.util.HashMap;

public class EBXMLRequestMsgData extends RequestMsgData {

    public EBXMLRequestMsgData(HashMap dataSource,
                               String protocolName,
                               String reqIType,
                               String reqSuffix,
                               int qos,
                               IDecision smartIdData) throws MsgDataValidationError {
        super(dataSource, protocolName, reqIType, reqSuffix, qos, smartIdData);
    }

    /**
     * Use this form when a MessageContext is at hand; it goes to the superclass along with the
     * data source.
     */
    public EBXMLRequestMsgData(HashMap dataSource,
                               MessageContext messageContext,
                               String protocolName,
                               String reqIType,
                               String reqSuffix,
                               int qos,
                               IDecision smartIdData) throws MsgDataValidationError {
        super(dataSource, messageContext, protocolName, reqIType, reqSuffix, qos, smartIdData);
    }
}
