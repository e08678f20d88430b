package com.tibco.ax.be.bean;

/**
 * A bus subject (or JMS destination) on which one type of gateway message is
 * published to BE.
 */
public class BEMsgSubject {

	protected String mName;
	protected String mType;
	protected String mMsgType;
	protected boolean mEnabled;

	/**
	 * @param name subject or destination name
	 * @param type "Queue" or "Topic"
	 * @param msgType message type, e.g. INBOUND.MESSAGE or ERROR
	 * @param enabled whether messages are published on the subject
	 */
	public BEMsgSubject(String name, String type, String msgType, boolean enabled) {
		mName = name;
		mType = type;
		mMsgType = msgType;
		mEnabled = enabled;
	}

	public String getName() {
		return mName;
	}

	public String getType() {
		return mType;
	}

	public String getMsgType() {
		return mMsgType;
	}

	public boolean isEnabled() {
		return mEnabled;
	}
}
