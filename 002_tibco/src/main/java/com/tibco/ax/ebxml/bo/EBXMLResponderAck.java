/*
 * Holds an acknowledgement whose setters each store one string under a fixed key through the base
 * put, so a null or blank argument stores nothing and keeps the prior value.
 */
package com.tibco.ax.ebxml.bo;

public class EBXMLResponderAck extends AEClass {

	final static String s_statusCode       = "statusCode";
	final static String s_statusMsg        = "statusMsg";

	final static String s_organization     = "organization";
	final static String s_businessProcess  = "businessProcess";
	final static String s_businessProcessVesion = "businessProcessVersion";
	final static String s_transactionName  = "transactionName";

	final static String s_cpaID            = "cpaID";
	final static String s_conversationID   = "conversationID";
	final static String s_messageID        = "messageID";
	final static String s_sequenceNo       = "sequenceNo";
	final static String s_trackingID       = "trackingID";
	static final String s_operationType = "operationType";
	/**
	 * Nothing is defaulted, so every field stays absent until it is set.
	 */
	public EBXMLResponderAck() {
	}

	public void setOrganization(String organization) {
		put(s_organization, organization);
	}
	
	public void setBusinessProcess(String businessProcess) {
		put(s_businessProcess, businessProcess);
	}
	
	public void setBusinessProcessVersion(String version) {
		put(s_businessProcessVesion, version);
	}

	public void setTransactionName(String trName) {
		put(s_transactionName, trName);
	}
	
	public void setCpaID(String cpaID) {
		put(s_cpaID, cpaID);
	}
	
	public void setConversationID(String conversationID) {
		put(s_conversationID, conversationID);
	}
	
	public void setMessageID(String messageID) {
		put(s_messageID, messageID);
	}
	
	public void setSequenceNo(String sequenceNo) {
		put(s_sequenceNo, sequenceNo);
	}
	
	public void setTrackingID(String trackingID) {
		put(s_trackingID, trackingID);
	}

	/**
	 * Uses its own constant, but its text matches the base operationType key, so this writes the
	 * same entry that the base setter and getOperationType use.
	 */
	@Override
	public void setOperationType(String operationType) {
		put(s_operationType, operationType);
	}	
}
