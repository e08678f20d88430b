/*
 * Holds an advisory message whose setters each store one string under a fixed key in the inherited
 * field map, through the base put that skips null or blank values. The status setters override the
 * base ones but use the same key strings, so they behave the same. setMessageType is the only
 * setter here that derives its value, joining a list into one slash-separated string.
 */
package com.tibco.ax.ebxml.bo;

import java.util.List;

public class EBXMLAdvisory extends AEClass {
	private static final long serialVersionUID = -6487451751174422016L;

	/**
	 * These key strings repeat the base class ones and hide them inside this class, so editing one
	 * here leaves the base key unchanged.
	 */
	final static String s_statusCode       = "statusCode";
	final static String s_statusMsg        = "statusMsg";

	final static String s_fromRole         = "fromRole";

	final static String s_originalMessage  = "originalMessage";
	final static String s_resendCount      = "resendCount";
	final static String s_resend           = "resend";

	final static String s_organization     = "organization";
	final static String s_businessProcess  = "businessProcess";
	final static String s_businessProcessVesion = "businessProcessVersion";
	final static String s_transactionName  = "transactionName";
	final static String s_service          = "service";
	final static String s_serviceType      = "serviceType";
	final static String s_action           = "action";
	final static String s_response         = "response";
	final static String s_details          = "details";
	final static String s_extraInfo        = "extraInfo";

	final static String s_cpaID            = "cpaID";
	final static String s_conversationID   = "conversationID";
	final static String s_messageID        = "messageID";
	final static String s_sequenceNo       = "sequenceNo";
	final static String s_trackingID       = "trackingID";

	final static String s_transportType    = "transportType";
	final static String s_messageType      = "messageType";

	
	@Override
	public void setStatusCode(String statusCode) {
		put(s_statusCode, statusCode);
	}
	
	@Override
	public void setStatusMsg(String statusMsg) {
		put(s_statusMsg, statusMsg);
	}


	public void setFromRole(String fromRole) {
		put(s_fromRole, fromRole);
	}
	
	/**
	 * The message text is stored as given; a blank message leaves no entry.
	 */
	public void setOriginalMessage(String message) {
		put(s_originalMessage, message);
	}

	public void setResendCount(String count) {
		put(s_resendCount, count);
	}
	
	public void setResend(String resend) {
		put(s_resend, resend);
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
	
	public void setService(String service) {
		put(s_service, service);
	}
	
	public void setServiceType(String serviceType) {
		put(s_serviceType, serviceType);
	}
	
	public void setAction(String action) {
		put(s_action, action);
	}
	
	public void setResponse(String response) {
		put(s_response, response);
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
	
	public void setDetails(String details) {
		put(s_details, details);
	}
	
	public void setExtraInfo(String extraInfo) {
		put(s_extraInfo, extraInfo);
	}
	
	public void setTransportType(String type) {
		put(s_transportType, type);
	}
	
	/**
	 * Joins the entries in order with a slash between them and none after the last, so [A, B, C]
	 * gives A/B/C. An empty list yields an empty string, which put ignores, so any earlier message
	 * type is kept. A null element is appended as the text null.
	 */
	public void setMessageType(List<String> messageTypes) {
		StringBuffer type = new StringBuffer();
		for (int i = 0; i < messageTypes.size(); i++) {
			type.append(messageTypes.get(i));
			if (i != messageTypes.size() - 1) {
				type.append("/");
			}
		}
		put(s_messageType, type.toString());
	}
}
