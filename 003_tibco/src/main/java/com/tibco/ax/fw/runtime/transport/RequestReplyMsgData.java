package com.tibco.ax.fw.runtime.transport;

import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.runtime.impl.MessageContext;

import java.util.HashMap;

/**
 * An instance of this class is used to communicate data by a protocol layer to
 * the transport layer for transmission in form of a request-reply message - it
 * extends RequestMsgData with an addiotional "response message type" info.
 */
public class RequestReplyMsgData extends RequestMsgData {
    // additional elements for request-reply messages
    private String mRespIType;
    /**
     * Not range-checked here or in setWaitDuration; any long value is accepted.
     */
    private long mWaitDuration;
    
    /**
     * Creates transport-friendly convenient implementation of a request-reply
     * message data.
     * 
     * @param dataSource message data container
     * @param context inbound message context
     * @param protocolName protocol name
     * @param msgIType message initialization type
     * @param msgISuffix message initialization suffix
     * @param qos reply qos
     * @param respIType response message type
     * @param waitDuration waiting duration for reply BO response
     * @param smartIdData smart ID data
     * @throws MsgDataValidationError if message data contains errors
     */
    public RequestReplyMsgData(HashMap dataSource, MessageContext context,
    		String protocolName, String msgIType, String msgISuffix,
    		int qos, String respIType, long waitDuration, IDecision smartIdData)
    		throws MsgDataValidationError{
        // Base validation runs first, so its errors are reported before a missing response type.
        super(dataSource, context, protocolName, msgIType, msgISuffix, qos,
        		smartIdData);
        // The response type is mandatory for request-reply messages.
        if(respIType == null) {
            throw new MsgDataValidationError("Insuffient data. "+
            	"details: response message type is null");
        }
        if(msgISuffix == null) {
            if((msgISuffix = BoCommunicator.sGetDefaultSuffix(protocolName,
            		respIType)) == null) {
                throw new MsgDataValidationError("No response subject/destination suffix found,                            details: protocolName="
                		+ protocolName + ", message type="+ msgIType);
            }
        }
        // Stored only after both the base and response-type checks pass.
        mRespIType = respIType;
        mWaitDuration = waitDuration;
    }
    /**
     * Gets response message type
     * @return String containing response message type
     */
    public String getResponseType() {
        return mRespIType;
    }
    /**
     * Gets time waiting duration for reply.
     * @return long containing time waiting duration for reply.
     */
    public long getWaitDuration() {
      return mWaitDuration;
    }
    
    /**
     * Sets time waiting duration for reply.
     * @param duration time waiting duration for reply
     */
    public void setWaitDuration(long duration) {
      // Overwrites the value given at construction; no range check.
      mWaitDuration = duration;
    }

}
