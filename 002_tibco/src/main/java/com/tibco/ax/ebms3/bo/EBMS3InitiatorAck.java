/*
 * Acknowledgement record whose setters write straight into the inherited field map instead of
 * going through put. A null or blank value is therefore stored, and it overwrites an earlier value
 * rather than being ignored.
 */
package com.tibco.ax.ebms3.bo;

public class EBMS3InitiatorAck extends AEClass
{
	private static final long serialVersionUID = 4160001133191412591L;
	/**
	 * Status fields are set through the inherited setStatusCode and setStatusMsg, which do use
	 * put; these constants have the same values as the base class's keys.
	 */
	static final String s_statusCode = "statusCode";

	static final String s_statusMsg = "statusMsg";		
	
	static final String s_organization = "organization";
	
	static final String s_businessProcess = "businessProcess";
	
	static final String s_businessProcessVesion = "businessProcessVersion";
	
	static final String s_transactionName = "transactionName";		

	static final String s_agreementRef = "agreementRef";	
	
	static final String s_conversationID = "conversationID";	

	static final String s_messageID = "messageID";

	static final String s_sequenceNo = "sequenceNo";

	static final String s_trackingID = "trackingID";

	public void setOrganization(String organization)
	{
		_aeFields.put(s_organization, organization);
	}
	
	public void setBusinessProcess(String businessProcess)
	{
		_aeFields.put(s_businessProcess, businessProcess);
	}
	
	public void setBusinessProcessVersion(String version)
	{
		_aeFields.put(s_businessProcessVesion, version);
	}
	
	public void setTransactionName(String trName)
	{
		_aeFields.put(s_transactionName, trName);
	}	

	
	/**
	 * The CPA id goes under agreementRef, the same key the advisory record uses.
	 */
	public void setCpaID(String cpaID) 
	{
		_aeFields.put(s_agreementRef, cpaID);
	}
	
	public void setConversationID(String conversationID)
	{
		_aeFields.put(s_conversationID, conversationID);
	}
	
	public void setMessageID(String messageID) 
	{
		_aeFields.put(s_messageID, messageID);
	}
	
	public void setSequenceNo(String sequenceNo) 
	{
		_aeFields.put(s_sequenceNo, sequenceNo);
	}

	public void setTrackingID(String trackingID) 
	{
		_aeFields.put(s_trackingID, trackingID);
	}
	
}
