package com.tibco.ax.fw.runtime.util;

import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Interface defines 'Hook' needed by Gateway runtime but implemented by end user
 */
public interface UserHook {
	
	/*
	 * The hook to be invoked right after a new MessageContext is created for OB case.
	 * This allows user to provide customized tracer 
	 * for business-artifact-specific events to be generated at run time.
	 * 
	 * @param msgCxt the created OBMessageContext instance
	 * @param defaultTR default tracer, user may augment this object
	 * @throws GtwyRuntimeException if an error occurs                 
	 */
	public void onOBMessageContextCreate(OBMessageContext msgCxt, BCTrace defaultTR) throws GtwyRuntimeException;
	
	/*
	 * The hook to be invoked right after a business object is sent to gateway runtime. 
	 * 
	 * @param msgCxt the message context
	 * @param msgData request message data
	 * @param defaultTR default tracer, user may augment this object
	 */
	public void onBoMessageSent(MessageContext msgCxt, RequestMsgData msgData, BCTrace defaultTR);
}
