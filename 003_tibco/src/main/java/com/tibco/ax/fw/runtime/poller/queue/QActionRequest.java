/*
 * Serializable carrier for a queue ID, an action type and a reply subject. The setters store their
 * values without checks.
 */
package com.tibco.ax.fw.runtime.poller.queue;

import java.io.Serializable;

public class QActionRequest implements Serializable
{
	/**
	 * A fixed UID keeps serialized instances readable. Changing it breaks deserialization of
	 * objects that were written with the old value.
	 */
	static final long serialVersionUID = -5069598750562088792L;

    /**
     * CANCEL and SEND equal the POLLER_TYPE values that the queue poller criteria match on.
     */
    public static final String CANCEL = "QUEUE_CANCEL";

    public static final String SEND = "QUEUE_SEND";
    
 	private String queueID;

    private String actionType;
    
	private String replySubject;
    
	/**
	 * The value passed as queueIndex is stored unchanged as queueID.
	 */
	public void setQueueID(String queueIndex) {
        this.queueID = queueIndex;
    }

    public String getQueueID() {
        return this.queueID;
    }
    
    public void setActionType(String actionType)  {
        this.actionType = actionType;
    }

    public String getActionType() {
        return this.actionType;
    }

	public void setReplySubject(String replySubject) {
		this.replySubject = replySubject;
	}
    
	public String getReplySubject()  {
		return this.replySubject;
	}

}
