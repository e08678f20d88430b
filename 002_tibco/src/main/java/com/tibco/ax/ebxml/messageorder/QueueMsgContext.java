/*
 * Holds the request data and ebXML message context that MsgQueDBAccess.retrieveQueueMsgContext
 * reads from one queued entry, so a caller gets both in one value. Both references are set once,
 * in the constructor.
 */
package com.tibco.ax.ebxml.messageorder;

import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;

import java.io.Serializable;

public class QueueMsgContext implements Serializable
{
	private static final long serialVersionUID = 5315588634555613121L;
    
	private EBXMLIBMsgContext mMessageContext;
	private RequestMsgData mFormattedBoMsg;
	
	public QueueMsgContext(
			EBXMLIBMsgContext messageContext,
			RequestMsgData formattedBoMsg)
	{
		this.mMessageContext = messageContext;
		this.mFormattedBoMsg = formattedBoMsg;
	}
		
	public EBXMLIBMsgContext getMsgContext()
	{
		return mMessageContext;
	}
	
	public RequestMsgData getRequestMsgData()
	{
		return mFormattedBoMsg;
	}
	
}
