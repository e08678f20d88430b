/*
 * Pairs a received JMS message with its delivering consumer and subject, so a handler can
 * acknowledge it and match subjects.
 */
package com.tibco.plugin.ax.bc.transports.jms;

import com.tibco.plugin.ax.bc.B2BPluginConstants;
import com.tibco.plugin.ax.bc.B2BTracer;

import javax.jms.Message;

public class JMSEventData implements B2BPluginConstants
{
	protected B2BJMSMsgConsumer mCons;
	protected Message mMsg;
	protected String mSubject;

	protected JMSEventData(B2BJMSMsgConsumer cons, Message msg, String sub)
	{
		mCons = cons;
		mSubject = sub;
		mMsg = msg;
	}

	public Message getMessage()
	{
		return mMsg;
	}

	/**
	 * Acknowledges the message, then closes the delivering consumer unless the correlation ID is
	 * exactly "global".
	 */
	public void confirm() throws Exception
	{
		mMsg.acknowledge();
		mTrace.debug("Custom-confirming message with id '" + mMsg.hashCode() + "'.");
		if (mCons != null && mMsg != null && !"global".equals(mMsg.getJMSCorrelationID())) {
			mCons.close();
		}
	}

	protected boolean isRelevantEvent(String subj)
	{
		// A null stored subject matches nothing, not even a null argument.
		return mSubject != null ? mSubject.equals(subj) : false;
	}

	protected B2BTracer mTrace = B2BTracer.getTracer();

}
