/*
 * Holds a request whose setters each place one value under a fixed key in the inherited map,
 * through put. Strings that are null or blank are skipped and leave any earlier value. Time to
 * live is boxed as an Integer, and the binary request is stored as the raw byte array.
 */
package com.tibco.ax.ebxml.bo;

public class EBXMLResponderRequest extends AEClass {

	final static String s_statusCode = "statusCode";

	final static String s_statusMsg = "statusMsg";

	final static String s_fromRole = "fromRole";

	final static String s_toRole = "toRole";

	final static String s_originalMessage = "originalMessage";

	final static String s_resendCount = "resendCount";

	final static String s_resend = "resend";

	final static String s_organization = "organization";

	final static String s_businessProcess = "businessProcess";

	final static String s_businessProcessVesion = "businessProcessVersion";

	final static String s_transactionName = "transactionName";

	final static String s_service = "service";

	final static String s_serviceType = "serviceType";

	final static String s_action = "action";

	final static String s_request = "request";

	final static String s_binaryRequest = "binaryRequest";

	final static String s_cpaID = "cpaID";

	final static String s_conversationID = "conversationID";

	final static String s_messageID = "messageID";

	final static String s_sequenceNo = "sequenceNo";

	final static String s_trackingID = "trackingID";

	final static String s_timeToLive = "timeToLive";

	/**
	 * No defaults: a field is absent until it is set with a non-blank value.
	 */
	public EBXMLResponderRequest() {
	}

	public void setFromRole(String fromRole) {
		put(s_fromRole, fromRole);
	}

	public void setToRole(String toRole) {
		put(s_toRole, toRole);
	}

	/**
	 * Any int, including zero or a negative number, produces an entry, because its text is never
	 * blank.
	 */
	public void setTimeToLive(int timeToLive) {
		put(s_timeToLive, new Integer(timeToLive));
	}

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

	/**
	 * The text request goes under the request key, which is separate from binaryRequest, so both
	 * can be present at once.
	 */
	public void setRequest(String request) {
		put(s_request, request);
	}

	/**
	 * A non-null array is always stored, even when empty, since put tests only its toString.
	 */
	public void setBinaryRequest(byte[] binaryRequest) {
		put(s_binaryRequest, binaryRequest);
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
}
