/*
 * Advisory record that adds routing, business-process and message-identity fields to the base
 * record. Each setter writes one key through the inherited put, so a null or blank value is
 * ignored and leaves any earlier value in place.
 */
package com.tibco.ax.ebms3.bo;

import java.util.List;

public class EBMS3Advisory extends AEClass {
	private static final long serialVersionUID = -6487451751174422016L;
	
	/**
	 * These keys have the same values as the base class's, so the overridden status setters write
	 * the same entries as the inherited ones.
	 */
	static final String s_statusCode = "statusCode";

	static final String s_statusMsg = "statusMsg";
	
	static final String s_fromRole  = "fromRole";
	
	static final String s_originalMessage = "originalMessage";
	
	static final String s_resendCount = "resendCount";
	
	static final String s_resend = "resend";
	
	static final String s_organization = "organization";

	static final String s_businessProcess = "businessProcess";
	
	static final String s_businessProcessVesion = "businessProcessVersion";
	
	static final String s_transactionName = "transactionName";
	
	static final String s_service = "service";
	
	static final String s_serviceType = "serviceType";
	
	static final String s_action = "action";
	
	static final String s_response = "response";
	
	static final String s_details = "details";
	
	static final String s_extraInfo = "extraInfo";
	
	static final String s_agreementRef = "agreementRef";
	
	static final String s_conversationID = "conversationID";

	static final String s_messageID = "messageID";

	static final String s_sequenceNo = "sequenceNo";

	static final String s_trackingID = "trackingID";

	static final String s_transportType = "transportType";

	static final String s_messageType = "messageType";

	public EBMS3Advisory() 
	{
		super();
	}
        
    @Override
    public void setStatusCode(String statusCode) 
	{
		put(s_statusCode, statusCode);
	}
    
    @Override
    public void setStatusMsg(String statusMsg) 
	{
		put(s_statusMsg, statusMsg);
	}
	
	public void setFromRole(String fromRole) 
	{
		put(s_fromRole, fromRole);
	}
	
	public void setOriginalMessage(String message) 
	{
		put(s_originalMessage, message);
	}

	public void setResendCount(String count) 
	{
		put(s_resendCount, count);
	}
	
	public void setResend(String resend)
	{
            put(s_resend, resend);
	}
	
	public void setOrganization(String organization)
	{
		put(s_organization, organization);
	}
	
	public void setBusinessProcess(String businessProcess) 
	{
		put(s_businessProcess, businessProcess);
	}

	public void setBusinessProcessVersion(String version) 
	{
		put(s_businessProcessVesion, version);
	}
	
	public void setTransactionName(String trName) {
        put(s_transactionName, trName);
    }

	public void setService(String service) 
	{
		put(s_service, service);
	}

	public void setServiceType(String serviceType) 
	{
		put(s_serviceType, serviceType);
	}
	
	public void setAction(String action) 
	{
		put(s_action, action);
	}	

	
	public void setResponse(String response) 
	{
		put(s_response, response);
	}
	
	/**
	 * The CPA id is stored under agreementRef.
	 */
	public void setCpaID(String cpaID) 
	{
		put(s_agreementRef, cpaID);
	}
	
	public void setConversationID(String conversationID)
	{
		 put(s_conversationID, conversationID);

	}
	public void setMessageID(String messageID) 
	{
		put(s_messageID, messageID);
	}
	
	public void setSequenceNo(String sequenceNo) {
        put(s_sequenceNo, sequenceNo);
    }

	public void setTrackingID(String trackingID) 
	{
		put(s_trackingID, trackingID);
	}
	
	/**
	 * Set the details.
	 */
	public void setDetails(String details) {
		put(s_details, details);	
	}

	/**
	 * Set the extraInfo.
	 */
	public void setExtraInfo(String extraInfo) {
		put(s_extraInfo, extraInfo);	
	}

	
	/**
	 * @param type
	 */
	public void setTransportType(String type){
		put(s_transportType, type);
	}
	
	
	
	/**
	 * Joins the types with slashes, with none after the last: [a, b, c] gives a/b/c and one type
	 * gives just that type. An empty list gives an empty string, which put drops.
	 */
	public void setMessageType(List<String> messageTypes){
		StringBuffer type = new StringBuffer();
		for(int i=0;i<messageTypes.size();i++){
			type.append(messageTypes.get(i));
			if(i==messageTypes.size()-1){
				continue;
			}else {
				type.append("/");
			}
			
		}
		
		put(s_messageType, type.toString());
	}
	
}
