package com.tibco.ax.ebxml.runtime;

import com.tibco.ax.ebxml.ebxmltags.ErrorList;
import com.tibco.ax.ebxml.ebxmltags.ReferenceType;
import com.tibco.ax.ebxml.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;

import java.util.List;

import javax.xml.soap.SOAPFault;

/**
 * Accessors for an inbound ebXML message: header fields, payload, participants, acknowledgement
 * flags and errors.
 */
public interface EBXMLInboundMsgInterface {
	/**
	 * Get operation ID for this message
	 * @return String operation ID
	 */
	public String getOperationID() ;

	public void setOperationID(String operationId);

	/**
	 * Get the message ID of this message
	 * @return String message ID
	 */
	public String getMessageID() ;

	public void setMessageId(String messageId);

	/**
	 * Get the from domain for this message, 
	 * @return String from domain
	 */
	public String getFromDomain() ;

	public void setFromDomain(String fromDomain) ;

	/**
	 * Get the fromID for this message, 
	 * @return String from ID 
	 */
	public String getFromID() ;

	public void setFromID(String fromId);

	/**
	 * Get the to domain for this message, 
	 * @return String to domain
	 */
	public String getToDomain() ;

	public void setToDomain(String toDomain);
	/**
	 * Get the to ID for this message, 
	 * @return String to ID 
	 */
	public String getToID() ;

	public void setToID(String toId);

	public String getService() ;

	public void setService(String mService) ;

	/**
	 * Get the service type for this message, 
	 * @return String service type 
	 */
	public String getServiceType() ;

	public void setServiceType(String serviceType) ;
	/**
	 * get the action for this message. 
	 */
	public String getAction() ;

	/**
	 * set the action name for this message. 
	 */
	public void setAction(String action);
	/**
	 * get the number of days that content of this message needs to be persisted.  
	 */
	public int getPersistDuration();

	/**
	 * Measured in days, per the getter above.
	 */
	public void setPersistDuration(int persistDuration) ;

	/**
	 * Get the conversation id for this message 
	 * @return String conversation ID 
	 */
	public String getConversationID() ;
	public void setConversationID(String conversationId) ;
	/**
	 * Get time to live for this message
	 * @return long time to live value 
	 */
	public long getTimeToLive() ;
	/**set the time to live for the message.
	 * @param timeToLive
	 */

	public void setTimeToLive(long timeToLive) ;

	/**
	 * Return the time To Perform information for the message
	 * @return time to perform
	 */
	public int  getTimeToPerform() ;

	public void setTimeToPerform(int timeToPerform);
	/**
	 * returns boolean value indicating whether DupElimination is needed
	 * @return boolean for dup elimination
	 */
	public boolean isDupElimination() ;

	public void setDupElimination(boolean dupElimination) ;

	/**
	 * Is an acknowledegment requested
	 * @return boolean for ack requested
	 */
	public boolean isAckRequested() ;

	public void setAckRequested(boolean ackRequested) ;

	/**
	 * returns whether non-repudiation of receipt is required
	 * @return boolean for non-repudiation required
	 */
	public boolean isRequireNr() ;

	public void setRequireNr(boolean requireNr) ;
	/**
	 * get the sequence number for the message;
	 */

	public int getSequenceNo() ;

	public void setSequenceNo(int sequenceNo) ;
	public String getRefToMessageID() ;
	public void setRefToMessageID(String refToMessageId);
	/**
	 * gets the payload for the message.
	 * @return String payload
	 */
	public String getPayload();

	public void setPayload(String payload);

	/**
	 * The payload can be held as bytes as well as a string.
	 */
	public void setBinaryPayload(byte []payload);

	public byte[] getBinaryPayload() ;

	/**
	 * get the organization that is sending the ebxml payload
	 * 
	 */
	public String getOrgnization() ;

	/**
	 * set the organization name as in the conversation def file
	 * 
	 * @param organization
	 */
	public void setOrgnization(String organization);

	/**
	 * get the bussiness process name
	 */
	public String getBusinessProcess();
	/**
	 * Set the from partner for this message
	 * @param fromPartner
	 */
	public void setFromPartner(IParticipant fromPartner);
	/**
	 * The setters say Partner but the getters say Participant. Both refer to the same IParticipant
	 * values.
	 */
	public void setToPartner(IParticipant toPartner);
	public IParticipant getFromParticipant() ;
	public IParticipant getToParticipant() ;

	/**
	 * set the bussiness process 
	 * @param businessProcess
	 */
	public void setBusinessProcess(String businessProcess) ;

	public String getBusinessProcessVersion();

	public void setBusinessProcessVersion(String businessProcessVersion) ;
	/**
	 * gets the transaction name
	 * @return String transaction name
	 */
	public String getTransactionName() ;
	public void setTransactionName(String transactionName) ;
	
	/**
	 * sets extra information parsed from the message
	 * 
	 * @param info extra information
	 */
	public void setExtraInfo(String info) ;
	public String getExtraInfo() ;

	public void setAckRefToMessageID(String ackRefToMessageId) ;

	public String getAckRefToMessageID() ;

	public boolean isSigned() ;

	public void setSigned(boolean signed) ;
	public List<ReferenceType> getReferences()  ;

	public void setReferences(List<ReferenceType> references) ;

	/**
	 * gets the business Message Object
	 * 
	 * @return BusinessMessage
	 */
	public BusinessMessage getBusinessMsg();

	/**
	 * Identifiers for the message parts, held as an array.
	 */
	public void setMessagePartIdentifier(String[] messagePartIdentifier) ;
	public String[] getMessagePartIdentifier();
	public long getTimeStamp() ;

	public void setTimeStamp(long timeStamp) ;
	/*
	 * Returns -1, if the message type is not known, 1 if the message is a request message 0 if the 
	 * message is an acknowledgement message, 2 if the payload type is an external payload type. 
	 */
	public int getMessageType() ;

	public String getCAPId() ;

	public void setCAPId(String CAPId) ;

	/**
	 * Errors are appended one at a time and read back as a list.
	 */
	public void addRuntimeError(RuntimeError error);

	public List<RuntimeError> getRuntimeError() ;

	public boolean isAckRequireSigned() ;

	public void setAckRequireSigned(boolean ackRequireSigned);

	public boolean isSyncReplyneeded() ;

	public void setSyncReplyneeded(boolean syncReplyneeded) ;

	public void setErrorList(ErrorList errorList);

	public ErrorList getErrorList() ;

	/**
	 * This Exception is the ebxmltags type, not java.lang.Exception.
	 */
	public void setBusinessException(
			com.tibco.ax.ebxml.ebxmltags.Exception businessException);
	public com.tibco.ax.ebxml.ebxmltags.Exception getBusinessException() ;

	public AbstractMessage getMessage() ;
	public void setMessage(AbstractMessage message) ;

	public void setFromRole(String fromRole) ;

	public String getFromRole();

	public void setToRole(String toRole);

	public String getToRole();

	/**
	 * @return Returns the uniqueBusinessDocumentName.
	 */
	public String getBusinessDocumentName();

	/**
	 * @param uniqueBusinessDocumentName The uniqueBusinessDocumentName to set.
	 */
	public void setBusinessDocumentName(String uniqueBusinessDocumentName);

	public String getDetails();

	public void setDetails(String details);

	/**
	 * Returns the exception type.
	 * @return String
	 */
	public String getExceptionType();

	/**
	 * Sets the exception type.
	 * @param exceptionType The exception type to set
	 */
	public void setExceptionType(String exceptionType);

	/**
	 * Message types accumulate through addMessageType and are read back as a list.
	 */
	public void addMessageType(String aMessageType);
	public List<String> getMessageTypes();

	public void setTransportType(String transportType) ;

	public String getTransportType() ;

	public void setHasAcknowledgement(boolean hasAcknowledgement) ;

	public boolean isHasAcknowledgement() ;

	/**
	 * The current message id, action and service are kept apart from getMessageID, getAction and
	 * getService.
	 */
	public String getCurrentMessageID();

	public void setCurrentMessageID(String currentMessageID);

	public String getCurrentAction() ;

	public void setCurrentAction(String currentAction);

	public String getCurrentService();

	/**
	 * Implementations must keep the spelling setCurrentServcice. The getter is spelled
	 * getCurrentService.
	 */
	public void setCurrentServcice(String currentService);

	/**
	 * @return Returns the soapFault.
	 */
	public SOAPFault getSoapFault();

	/**
	 * @param soapFault The soapFault to set.
	 */
	public void setSoapFault(SOAPFault soapFault);
	
	/**
	 * Status response fields: a status string, a long timestamp and the id of the referenced
	 * message.
	 */
	public void setStatusResponseStatus(String status);
	public String getStatusResponseStatus();
	public void setStatusResponseTS(long ts);
	public long getStatusResponseTS();
	public void setStatusResponseRefMessageId(String refMessageId);
	public String getStatusResponseRefMessageId();
	
	public void setErrorDescription(String errorDescription);
	public String getErrorDescription();
	
}
