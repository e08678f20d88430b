/*
 * Holds one pulled message as built by getMPCMessages: the message id (AUX5), transaction id
 * (TRANS_ID), opId (AUX1), hiberID (AUX6) and the payload stream.
 */
package com.tibco.ax.ebms3.runtime.pullmsgsfws;

import java.io.InputStream;

public class PulledMessageEntry {

	private String messageID;
	private String transactionID;
	private InputStream msgContextIs;
	private String opId;
	private String hiberID;
	
	/**
	 * constructor
	 * @param msgID
	 * @param transID
	 * @param is: message payload input stream
	 */
	public PulledMessageEntry(String msgID, String transID, String opId, InputStream is){
		this.messageID = msgID;
		this.transactionID = transID;
		this.msgContextIs = is;
		this.opId = opId;
	}
	
	public PulledMessageEntry(String msgID, String transID, String opId, String hiberID, InputStream is){
		this.messageID = msgID;
		this.transactionID = transID;
		this.msgContextIs = is;
		this.opId = opId;
		this.hiberID = hiberID;
	}
	
	public String getMsgID(){
		return this.messageID;
	}
	
	public String getTransID(){
		return this.transactionID;
	}
	
	public InputStream getMsgIS(){
		return this.msgContextIs;
	}
	
	public String getOpId(){
		return this.opId;
	}
	
	public String getHiberID(){
		return this.hiberID;
	}
	
}
