/*
 * Keeps a received JMS message's payload and selected header and property values in a serializable
 * form. The constructor sets every field once, and only the original-message text can be replaced
 * afterwards.
 */
package com.tibco.ax.fw.runtime.transport;

import java.io.Serializable;

/* Serializable holder for the contents and header values of a received JMS message.
 */

public class JMSSerializableMsg implements Serializable {
		
	/**
	 * Fixed serial version, so serialized instances stay readable while the field layout stays
	 * compatible.
	 */
	static final long serialVersionUID = -7072021617379208348L;
	
	private String mTextMsg;
	private Object mObjMsg;
	private String mCorrelationID;
	private String mPropSmartID;
	private String mJMSType;
	private int mJMSDeliveryMode;
	private String mPropOpID;
	private String originalMessage;
	
	/**
	 * The payload is stored as given; when it is a String it is also returned by getText, which
	 * otherwise returns null.
	 */
	public JMSSerializableMsg(Object msg, String corrID, String jmsType,
			int deliveryMode, String smartID, String opID,
			String orMsg) {
		mObjMsg = msg;
		if (msg instanceof String) {
			mTextMsg = (String) msg;
		}
		mCorrelationID = corrID;
		mPropSmartID = smartID;
		mJMSType = jmsType;
		mJMSDeliveryMode = deliveryMode;
		mPropOpID = opID;	
		originalMessage = orMsg;
	}

	public String getText(){
		return mTextMsg;
	}
	
	public Object getObjectMsg(){
		return mObjMsg;
	}
	
	public String getPropertyOpID() {
		return mPropOpID;	
	}

	public String getPropertySmartID() {
		return mPropSmartID;
	}

	public String getJMSCorrelationID() {
		return mCorrelationID;
	}

	public int getJMSDeliveryMode() {
		return mJMSDeliveryMode;
	}

	public String getJMSType() {
		return mJMSType;
	}
	
	public String getOriginalMsg() {
		return originalMessage;
	}


	public void setOriginalMsg(String origMsg) {
		originalMessage = origMsg;
	}

}
