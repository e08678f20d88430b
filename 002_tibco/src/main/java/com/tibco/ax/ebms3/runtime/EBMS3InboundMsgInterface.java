/*
 * Declares the accessor contract for an ebMS3 message's state. This covers party domains, IDs,
 * roles and participants; service and action; reliability and signing flags; the payload as text,
 * a file reference or bytes; references, errors and SOAP faults; and pull and status-response
 * data. Most properties come as get/set pairs, a few are read-only, and runtime errors and message
 * types accumulate through add methods.
 */
package com.tibco.ax.ebms3.runtime;

import com.tibco.ax.ebms3.ebxmltags.ReferenceType;
import com.tibco.ax.ebms3.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;

import java.util.HashMap;
import java.util.List;

import javax.xml.soap.SOAPFault;

public interface EBMS3InboundMsgInterface {



	// Get/Set OperationID
	public String getOperationID();
	public void setOperationID(String id);

	// Get/Set MessageID attribute
	public String getMessageID();
	/**
	 * The setter is spelled setMessageId while the getter is getMessageID, and implementations
	 * must declare both names exactly as written.
	 */
	public void setMessageId(String id);

	// Get/Set fromDomain
	public String getFromDomain();
	public void setFromDomain(String domain);

	// Get/Set fromID
	public String getFromID();
	public void setFromID(String id);
	
	// Get/Set toDomain
	public String getToDomain();
	public void setToDomain(String domain);

	// Get/Set toID
	public String getToID();
	public void setToID(String id);

	// Get/Set service
	public String getService();
	public void setService(String str);

	// Get/Set serviceType
	public String getServiceType();
	public void setServiceType(String str);

	// Get/Set action
	public String getAction();
	public void setAction(String str);

   // Get/Set persistDuration
	public int getPersistDuration();
	public void setPersistDuration(int i);

	// Get/Set convsersationID
	public String getConversationID();
	public void setConversationID(String str);

	// Get/Set timeToLive
	public long getTimeToLive();
	public void setTimeToLive(long l);
	
	public int getTimeToPerform();
	public void setTimeToPerform(int timeToPerform);

	// Get/Set dupElimination
	public boolean isDupElimination();
	public void setDupElimination(boolean b);
	
	public boolean isAckRequested();
	public void setAckRequested(boolean	ackRequested);
	
	public boolean isRequireNr();
	/**
	 * The parameter is named dupElimination, but the method pairs with isRequireNr.
	 */
	public void setRequireNr(boolean dupElimination);

	// Get/Set sequenceNo
	public int getSequenceNo();
	public void setSequenceNo(int i);

	// Get/Set refToMessageID
	public String getRefToMessageID();
	public void setRefToMessageID(String str);

	// Get/Set payload
	public String getPayload();
	public void setPayload(String str);
	
	/**
	 * The payload is declared in three forms, as text, as a file reference and as bytes, each with
	 * its own accessor pair.
	 */
	public String getPayloadFileRef();
	public void setPayloadFileRef(String str);

	public void setBinaryPayload(byte[] payload);
	public byte[] getBinaryPayload();
	
	// Get/Set organization
	public String getOrgnization();
	public void setOrgnization(String str);

	// Get businessProcess
	public String getBusinessProcess();
	
	/**
	 * The setters are named setFromPartner and setToPartner while the getters are
	 * getFromParticipant and getToParticipant; all four take or return IParticipant.
	 */
	public void setFromPartner(IParticipant participant);
	public void setToPartner(IParticipant participant);
	
	public IParticipant getFromParticipant();
	public IParticipant getToParticipant();
	

	// Set businessProcess
	public void setBusinessProcess(String str);
	
	// Get/Set businessProcessVersion
	public String getBusinessProcessVersion();
	public void setBusinessProcessVersion(String str);

	// Get/Set transactionName
	public String getTransactionName();
	public void setTransactionName(String str);

	// Get/Set extraInfo
	public void setExtraInfo(String str);
	public String getExtraInfo();

	public void setCompressionType(String compressionType);
	public String getCompressionType();
	
	public void setAckRefToMessageID(String val);
	public String getAckRefToMessageID();

	public boolean isSigned();
	
	public void setSigned(boolean val);

	public List<ReferenceType> getReferences();
	
	public void setReferences(List<ReferenceType> param);
	
	/**
	 * This is read-only here: no setter for the business message is declared, so its value comes
	 * from the implementation.
	 */
	public BusinessMessage getBusinessMsg();
	
	public void setMessagePartIdentifier(String[] param);
	public String[] getMessagePartIdentifier();
	
	public long getTimeStamp();
	public void setTimeStamp(long timeStamp);
	
	/**
	 * A read-only int message type, separate from the string list built by addMessageType.
	 */
	public int getMessageType();
	
	public String getAgreementRefValue();
	public void setAgreementRefValue(String param);

	public String getAgreementRefType();
	public void setAgreementRefType(String param);
	
	/**
	 * Runtime errors accumulate through addRuntimeError and are read back as a list; no setter
	 * replaces them.
	 */
	public void addRuntimeError(RuntimeError error);
	
	public List<RuntimeError> getRuntimeError();
	
	public boolean isAckRequireSigned();
	
	/**
	 * The parameter is named asyncReply, but the method pairs with isAckRequireSigned.
	 */
	public void setAckRequireSigned(boolean asyncReply);
	
	public boolean isSyncReplyneeded();
	
	public void setSyncReplyneeded(boolean syncPulReplyNeeded);
	
	/**
	 * The fully qualified ebxmltags Exception keeps this type from resolving to
	 * java.lang.Exception, which every Java file sees by default.
	 */
	public void setBusinessException(
			com.tibco.ax.ebms3.ebxmltags.Exception businessException);
	
	public com.tibco.ax.ebms3.ebxmltags.Exception getBusinessException(); 
	public AbstractMessage getMessage();
	public void setMessage(AbstractMessage message);
	
	public void setFromRole(String role);
	public String getFromRole();
	
	public void setToRole(String role);
	public String getToRole();
	
	public void setBusinessDocumentName(String documentName);
	public String getBusinessDocumentName();
	
	public String getDetails();
	public void setDetails(String aString);
	
	public String getExceptionType();
	public void setExceptionType(String aString);
	
	/**
	 * Message types accumulate one string at a time, and getMessageTypes returns them as a list.
	 */
	public void addMessageType(String messageType);
	public List<String> getMessageTypes();
	
	public void setTransportType(String transportType);
	public String getTransportType();
	
	public void setHasAcknowledgement(boolean flag);
	public boolean isHasAcknowledgement();
	
	public String getCurrentMessageID();
	public void setCurrentMessageID(String param);
	
	public String getCurrentAction();
	public void setCurrentAction(String param);
	
	public String getCurrentService();
	/**
	 * The setter is spelled setCurrentServcice while the getter is getCurrentService.
	 */
	public void setCurrentServcice(String param);
	
	public SOAPFault getSoapFault();
	public void setSoapFault(SOAPFault param);
	
	public void setStatusResponseStatus(String val);
	public String getStatusResponseStatus();
	
	public void setStatusResponseTS(long val);
	public long getStatusResponseTS();
	
	public void setStatusResponseRefMessageId(String val);
	public String getStatusResponseRefMessageId();
	
	public void setErrorDescription(String val);
	public String getErrorDescription();
	
	public void setMpc(String val);	
	public String getMpc();
	
	public String getPulledMsgId();
	public void setPulledMsgId(String val);
	
	public void setPullRequest(boolean value);
	public boolean isPullRequest();
	
	/**
	 * This is fully qualified for the same reason as the business exception, since an unqualified
	 * Error would mean java.lang.Error.
	 */
	public void setErrors(List<com.tibco.ax.ebms3.ebxmltags.Error> errors);
	public List<com.tibco.ax.ebms3.ebxmltags.Error> getErrors();
	
	/**
	 * The envelope is typed as Object, so callers cast it to whatever type the implementation
	 * stores.
	 */
	public Object getSoapEnv();
	public void setSoapEnv(Object soapEnv);
	
	public String getPullMsgSFTransID();
	public void setPullMsgSFTransID(String val);
	
	/**
	 * The raw HashMap here and in getMsgProps leaves keys and values unchecked, so callers cast on
	 * read.
	 */
	public HashMap getPayloadInfo();
	public void setPayloadInfo(HashMap payloadinfo);	
	
	public void setPMode(String pmode);
    public String getPMode();
	
    public String getSOAPContentType();
    public void setSOAPContentType(String mSOAPContentType);
    
    public HashMap getMsgProps();
    public void setMsgProps(HashMap msgProps);
}
