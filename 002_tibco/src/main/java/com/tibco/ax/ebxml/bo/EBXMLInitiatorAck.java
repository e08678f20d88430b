/*
 * Holds an acknowledgement whose setters write straight into the inherited _aeFields map instead
 * of going through put.
 */
package com.tibco.ax.ebxml.bo;

public class EBXMLInitiatorAck extends AEClass {
 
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
	
	/**
	 * Starts with the empty field map built by the base constructor.
	 */
	public EBXMLInitiatorAck() {
	}

	/**
	 * Writing to _aeFields directly skips the null and blank check in put. A null or empty
	 * argument is therefore stored as an entry and replaces any earlier value, unlike the other
	 * message classes.
	 */
	public void setOrganization(String organization) {
		_aeFields.put(s_organization, organization);
	}
	
	public void setBusinessProcess(String businessProcess) {
		_aeFields.put(s_businessProcess, businessProcess);
	}
	
	public void setBusinessProcessVersion(String version) {
		_aeFields.put(s_businessProcessVesion, version);
	}

	public void setTransactionName(String trName) {
		_aeFields.put(s_transactionName, trName);
	}
	
	public void setCpaID(String cpaID) {
		_aeFields.put(s_cpaID, cpaID);
	}
	
	public void setConversationID(String conversationID) {
		_aeFields.put(s_conversationID, conversationID);
	}
	
	public void setMessageID(String messageID) {
		_aeFields.put(s_messageID, messageID);
	}
	
	public void setSequenceNo(String sequenceNo) {
		_aeFields.put(s_sequenceNo, sequenceNo);
	}
	
	public void setTrackingID(String trackingID) {
		_aeFields.put(s_trackingID, trackingID);
	}
	
	
}
