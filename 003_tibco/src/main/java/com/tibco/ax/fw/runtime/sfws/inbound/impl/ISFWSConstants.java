/*
 * Names the XML vocabulary of the store-and-forward web service: its namespace and version, the
 * request and response element names of each operation, and the element and attribute names found
 * in an upload message. SFWSUploadXMLStreamWrapper compares local names against the upload
 * attribute names and the ID element names while it scans an upload. Interface fields are
 * implicitly public static final, so implementing classes use them unqualified.
 */
package com.tibco.ax.fw.runtime.sfws.inbound.impl;

public interface ISFWSConstants
{
	static final String SFWS_NS_URI = "http://www.tibco.com/2008/AX/BC/StoreForwardService";
	
	static final String SFWS_VERSION_1_0 = "1.0";
	
	static final String SFWS_SIGNON = "SFSignOn";
	
	static final String SFWS_UPLOAD_REQUEST= "SFUploadMessage";
	
	static final String SFWS_UPLOAD_PAYLOAD_ELM = "payload";
	/**
	 * These four attribute names are compared with the attribute's local part only, so any
	 * namespace prefix on the attribute is ignored when matching.
	 */
	static final String SFWS_UPLOAD_PAYLOAD_COMPRESS_ATTR = "compression-enabled";
	static final String SFWS_UPLOAD_PAYLOAD_ENCODING_ATTR = "content-encoding";
	static final String SFWS_UPLOAD_PAYLOAD_FILENAME_ATTR = "filename";
	static final String SFWS_UPLOAD_PAYLOAD_SIZE_ATTR = "payload-size";
	static final String SFWS_UPLOAD_PAYLOAD_CONTENT_ELM = "content";
	
	/**
	 * The messageID, correlationID, operationID and operationType names are matched against the
	 * last start tag seen, to capture the text that follows it.
	 */
	static final String SFWS_MESSAGE_ID_ELM = "messageID";
	static final String SFWS_MESSAGE_DETAILS_ELM = "messageDetails";
	static final String SFWS_CORRELATION_ID_ELM = "correlationID";
	static final String SFWS_OPERATION_ID_ELM = "operationID";
	static final String SFWS_OPERATION_TYPE_ELM = "operationType";
	
	static final String SFWS_NOTIFY_TYPE = "Notify";
	static final String SFWS_ASYNC_TYPE = "Asynchronous";
	
	/**
	 * Most operations come as a Request/Response pair of element names; the upload request is
	 * named SFUploadMessage and pairs with SFUploadResponse.
	 */
	static final String SFWS_UPLOAD_RESPONSE = "SFUploadResponse";
	static final String SFWS_RETR_OPERATION_LIST_REQUEST = "SFRetrieveListOfOperationsRequest";
	static final String SFWS_RETR_OPERATION_LIST_RESPONSE = "SFRetrieveListOfOperationsResponse";
	static final String SFWS_RETR_INBOX_MSG_HDR_REQUEST = "SFRetrieveInboxMsgRequest";
	static final String SFWS_RETR_INBOX_MSG_HDR_RESPONSE = "SFRetrieveInboxMsgResponse";
	static final String SFWS_RETR_OUTBOX_MSG_HDR_REQUEST = "SFRetrieveOutboxMsgRequest";
	static final String SFWS_RETR_OUTBOX_MSG_HDR_RESPONSE = "SFRetrieveOutboxMsgResponse";
	static final String SFWS_RETR_MSG_PAYLOAD_REQUEST = "SFRetrieveMessagePayloadRequest";
	static final String SFWS_RETR_MSG_PAYLOAD_RESPONSE = "SFRetrieveMessagePayloadResponse";
	static final String SFWS_DELETE_MSG_REQUEST = "SFDeleteMessageRequest";
	static final String SFWS_DELETE_MSG_RESPONSE = "SFDeleteMessageResponse";
		
	/**
	 * Sign-on, sign-off and password change follow the same Request/Response naming as the message
	 * operations above.
	 */
	static final String SFWS_SIGNON_REQUEST = "SFSignOnRequest";
	static final String SFWS_SIGNON_RESPONSE = "SFSignOnResponse";
	static final String SFWS_SIGNOFF_REQUEST = "SFSignOffRequest";
	static final String SFWS_SIGNOFF_RESPONSE = "SFSignOffResponse";
	static final String SFWS_CHG_PWD_REQUEST = "SFChangePasswdRequest";
	static final String SFWS_CHG_PWD_RESPONSE = "SFChangePasswdResponse";

	static final String SFWS_DETACH_TP_REQUEST = "SFDetachTPFromMessageRequest";
	static final String SFWS_DETACH_TP_RESPONSE = "SFDetachTPFromMessageResponse";
}
