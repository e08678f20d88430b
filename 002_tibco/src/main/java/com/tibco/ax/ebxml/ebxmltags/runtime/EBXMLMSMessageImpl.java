/*
 * Holds one ebXML message-service message: its SOAP header blocks, one body element, an optional
 * signature and attachment payloads. init(MessageContext) builds a MessageHeader from the
 * transaction context, the inbound message, or both: From and To party ids, roles, CPAId, Service,
 * ConversationId and MessageData. Each header setter stores its block in a field and also in a
 * name-keyed table, which getHeaderElements reads in a fixed order. unMarshal parses XML with JAXB
 * and passes the result to the setter whose name matches the parsed class, while marshal writes a
 * tag back out. The is-predicates classify the message by the header's Service and Action values.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.EBXMLException;
import com.tibco.ax.ebxml.ebxmltags.AckRequested;
import com.tibco.ax.ebxml.ebxmltags.Acknowledgment;
import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.EBXMLParseException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLTag;
import com.tibco.ax.ebxml.ebxmltags.ErrorList;
import com.tibco.ax.ebxml.ebxmltags.From;
import com.tibco.ax.ebxml.ebxmltags.Manifest;
import com.tibco.ax.ebxml.ebxmltags.MessageData;
import com.tibco.ax.ebxml.ebxmltags.MessageHeader;
import com.tibco.ax.ebxml.ebxmltags.MessageOrder;
import com.tibco.ax.ebxml.ebxmltags.PartyId;
import com.tibco.ax.ebxml.ebxmltags.ReferenceType;
import com.tibco.ax.ebxml.ebxmltags.Service;
import com.tibco.ax.ebxml.ebxmltags.SignatureType;
import com.tibco.ax.ebxml.ebxmltags.StatusRequest;
import com.tibco.ax.ebxml.ebxmltags.StatusResponse;
import com.tibco.ax.ebxml.ebxmltags.SyncReply;
import com.tibco.ax.ebxml.ebxmltags.To;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.InternalErrorException;
import com.tibco.ax.ebxml.security.SignatureReferenceProvider;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.nio.charset.Charset;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.lang.StringUtils;

/**
 * Keeps each header block in its own field and, for the blocks that belong in the SOAP header,
 * also in m_headerElements. Both constructors call init() first, because every setter writes into
 * that table and would fail on a null one.
 */
public class EBXMLMSMessageImpl implements EBXMLMSMessage, SignatureReferenceProvider {

    private MessageHeader   m_messageHeader;
    private String m_version;
    private Acknowledgment  m_acknowledgment;
    private AckRequested    m_ackRequested;
    private ErrorList       m_errorList;
    private MessageOrder    m_messageOrder;
    private StatusRequest   m_statusRequest;
    private StatusResponse  m_statusResponse;
    private SyncReply       m_syncReply;
    private Manifest 		m_manifest;
    /**
     * Keys are element names such as "MessageHeader" or "SyncReply". "Description" holds a plain
     * String and is skipped by getHeaderElements.
     */
    private Hashtable 		m_headerElements;
    /**
     * Only one body element is kept, so setManifest, setStatusRequest and setStatusResponse
     * replace each other here.
     */
    private EBXMLTag 	    m_bodyElement;
    private SignatureType   m_signature;
    private boolean requestedMessage;
    /**
     * Attachment list used by the attachment and reference-id methods. It is separate from
     * m_payLoad, which only getPayloadAsString reads.
     */
    private List<BCAttachmentData> payloads;
    private String          m_messageType;
    private List<ReferenceType> m_dsReferences;
    private BCAttachmentData m_payLoad;
    private String 		  m_description;
    
    public void setVersion(String version) {
		this.m_version = version;
	}

    public EBXMLMSMessageImpl() {
    	init();
    }

    public EBXMLMSMessageImpl( MessageContext messageContext) throws EBXMLBuildException {
    	this.init(messageContext);
    }
    
    
    public void init( MessageContext messageContext) throws EBXMLBuildException {
    	this.init();
    	// The transaction context may be null. In that case opInfo stays null and only the
    	// inbound-message data can fill the header.
    	EBXMLTransactionContext trx = (EBXMLTransactionContext) messageContext.getCurrentTransactionContext();
    	EBXMLOperationInfo opInfo = null;
    	if (trx != null)
    		opInfo = trx.getOperationInfo();
    	m_messageHeader = new MessageHeader();
    	m_messageHeader.setMustUnderstand( new Boolean( true));
    	m_messageHeader.setVersion( "2.0");
    	// Must follow setVersion("2.0") on the header, because setMessageHeader copies the
    	// header's version into m_version and registers it under "MessageHeader".
    	this.setMessageHeader(m_messageHeader);
    	// MessageHeader
    	// creating  MessageHeader From
    	String role = "";
		// For outbound contexts, From is the host's domain and id. For inbound contexts without
		// operation info, the inbound message's To becomes this message's From, since this message
		// is sent back the other way.
		From fm = new From(); 
    	if ( messageContext instanceof OBMessageContext) {
    		fm.getPartyId().add(getPartyId(trx.getHostDomain(), trx.getHostId()));    		    	    		
    	}
    	else  
    		if ( messageContext instanceof EBXMLInboundMsgInterface) {
    			EBXMLInboundMsgInterface ebXMLInboundMsgInterface = (EBXMLInboundMsgInterface) messageContext;
    			// if it is not a acktest Message
    			if (trx!= null && trx.getOperationInfo() != null)
    				fm.getPartyId().add(getPartyId(trx.getHostDomain(), trx.getHostId()));
    			else fm.getPartyId().add(getPartyId(ebXMLInboundMsgInterface.getToDomain(), ebXMLInboundMsgInterface.getToID()));
    		}
    	// The boolean selects the From-side role (true) or the To-side role (false). An empty or
    	// null role leaves the attribute unset.
    	role = EBXMLMessagesUtil.getRole(opInfo, messageContext, true);
		if ( role != null && role.length() > 0)
			fm.setRole(role);
		m_messageHeader.setFrom(fm);
	    	// CrearingMessageHeader To
		To to = new To();
		if ( messageContext instanceof OBMessageContext) 
			to.getPartyId().add(getPartyId(trx.getTpDomain(), trx.getTpId()) );
		else  
    		if ( messageContext instanceof EBXMLInboundMsgInterface) {
    			EBXMLInboundMsgInterface ebXMLInboundMsgInterface = (EBXMLInboundMsgInterface) messageContext;
    			// if it is not a acktest Message
    			if (trx!= null && trx.getOperationInfo() != null)
    				to.getPartyId().add(getPartyId(trx.getTpDomain(), trx.getTpId()));
    			else to.getPartyId().add(getPartyId(ebXMLInboundMsgInterface.getFromDomain(), ebXMLInboundMsgInterface.getFromID()));
    		}
    	role = EBXMLMessagesUtil.getRole(opInfo, messageContext, false);
		if ( role != null && role.length() > 0)
			to.setRole(role);
		m_messageHeader.setTo(to);
		// that means it is not acktest message
		if (opInfo != null) {
			// With operation info, CPAId comes from the transaction's specification id, and
			// Service and type come from the operation info.
			m_messageHeader.setCPAId(trx.getSpecificationID());
			{
				Service service = new Service();
				service.setValue(opInfo.getService());
				if ( opInfo.getServiceType() != null && opInfo.getServiceType().length() > 0)
					service.setType(opInfo.getServiceType());
				m_messageHeader.setService(service);
			}
		}
		else if ( messageContext instanceof EBXMLInboundMsgInterface) {
			EBXMLInboundMsgInterface ebXMLInboundMsgInterface = (EBXMLInboundMsgInterface) messageContext;
			m_messageHeader.setCPAId(ebXMLInboundMsgInterface.getCAPId());			
			Service service = new Service();
			service.setValue(ebXMLInboundMsgInterface.getService());
			if ( ebXMLInboundMsgInterface.getServiceType() != null && ebXMLInboundMsgInterface.getServiceType().length() > 0)
				service.setType(ebXMLInboundMsgInterface.getServiceType());
			m_messageHeader.setService(service);
			m_messageHeader.setConversationId(ebXMLInboundMsgInterface.getConversationID());				
		}
		// conversation ID from the transaction wins over the inbound message's one
		if ( trx!= null && StringUtils.isNotBlank(trx.getConversationID()) )
			m_messageHeader.setConversationId(trx.getConversationID());
		else if (messageContext instanceof EBXMLInboundMsgInterface) {
			m_messageHeader.setConversationId(((EBXMLInboundMsgInterface)messageContext).getConversationID());			
		}
			// creating MessageData
    	MessageData mdata = new MessageData();
    	mdata.setMessageId(messageContext.getMessageID());
    	// The same timestamp is the base for TimeToLive. For example, a time-to-live of "30" gives
    	// a TimeToLive 30 minutes after this timestamp, through advanceCurentTimeByMins.
    	XMLGregorianCalendar currentTime = EBXMLMessagesUtil.getCurentTime(new Date());
    	mdata.setTimestamp(currentTime);
    	try {
	    	String timeTolive = EBXMLMessagesUtil.getTimeToLive(messageContext);
	    	if (timeTolive != null) 
	    		mdata.setTimeToLive(EBXMLMessagesUtil.advanceCurentTimeByMins(currentTime, timeTolive));
    	} catch (EBXMLException e) {
    		e.printStackTrace();
    	}
		// For transactions the host did not start, RefToMessageId points at the request. This is
		// what makes isRequest false and isResponse true when requestedMessage is unset.
		if ( trx != null &&  !trx.isHostInitiated()) {
			mdata.setRefToMessageId(trx.getRequestMessageID());			
		}
		m_messageHeader.setMessageData(mdata);		
    }
    
    @Deprecated
    void setRequestAndReponseSettings(MessageContext messageContext) {
    	EBXMLTransactionContext trx = (EBXMLTransactionContext) messageContext.getCurrentTransactionContext();
    	EBXMLOperationInfo opInfo = trx.getOperationInfo();
		// setting the AckRequested if the transaction asks for it
		if ( trx.isAckRequested()) {
			AckRequested ackRequested = new AckRequested();
			ackRequested.setActor("urn:oasis:names:tc:ebxml-msg:actor:nextMSH");
			// The signed flag is only set when the analyzer reports that this operation's
			// acknowledgment request must be signed.
			if (EBXMLMessageAnalyzer.isAckRequestSigned(opInfo, messageContext))
				ackRequested.setSigned(true);
			
			ackRequested.setMustUnderstand(true);
			ackRequested.setVersion("2.0");
			setAckRequested(ackRequested);
		}
		
		boolean syncReplyneeded =false;
		// The request action's sync mode decides for a process request, and the response action's
		// sync mode decides otherwise. Any value other than "none" (ignoring case) adds a
		// SyncReply.
		if (trx.isProcessRequest()) {
			if (!opInfo.getRequestAction().getSyncMode().equalsIgnoreCase("none"))
				syncReplyneeded = true;			
		}
		else { 
			if (!opInfo.getResponseAction().getSyncMode().equalsIgnoreCase("none"))
				syncReplyneeded = true;						
		}
		// setting the SyncReply Header if it is needed
		if (syncReplyneeded) {
			SyncReply syncReply = new SyncReply();
			syncReply.setMustUnderstand(true);
			syncReply.setVersion("2.0");
			syncReply.setActor("urn:oasis:names:tc:ebxml-msg:actor:nextMSH");
			setSyncReply(syncReply);
		}
		// Setting Action
		if (trx.isProcessRequest()) 
			m_messageHeader.setAction(opInfo.getRequestAction().getActionName());
		else m_messageHeader.setAction(opInfo.getResponseAction().getActionName());
		// duplicate elimination
		if (trx.isDupElimination()) {
			// An empty string is enough to mark DuplicateElimination as present.
			m_messageHeader.setDuplicateElimination("");
		}
    }
    // Called by both Constructor  
    public void init() {
    	// Called by both constructors and at the start of init(MessageContext). Calling it again
    	// discards every stored header element and attachment.
    	m_headerElements = new Hashtable<String, EBXMLTag>();
    	payloads = new ArrayList<BCAttachmentData>();
    }

    @Override
    public void marshal(OutputStream destination,EBXMLTag ebxmlTag) throws EBXMLBuildException {
		jaxbMarshal(destination, ebxmlTag);
    }    
    
    private void jaxbUnMarshal(InputStream source) throws EBXMLParseException {
    	// jaxb the messagepart
    	try {
        	JAXBContext jc = EBXMLMessagesUtil.getJAXBContext();
        	Unmarshaller u = jc.createUnmarshaller();
        	// setObject runs before the JAXBElement unwrap below, but it unwraps on its own. The
        	// unwrap here is only needed for the SignatureType check.
        	Object o = u.unmarshal(source);
        	this.setObject(o);
        	if (o instanceof JAXBElement)
        		o = ((JAXBElement)o).getValue();
        	
        	if (o instanceof SignatureType )  {
        		// The ds:Reference list of a parsed signature is kept so getDsReferences can
        		// return it later.
        		List<ReferenceType> referenceList = ((SignatureType)o).getSignedInfo().getReference();
        		setDsReferences(referenceList);
        	}
        } catch( JAXBException e) {
        	e.printStackTrace();
			throw new EBXMLParseException(e);
        }    	
    }

    private void jaxbMarshal(OutputStream os, Object obj) throws EBXMLBuildException {
    	try {    			 
        	JAXBContext jc = EBXMLMessagesUtil.getJAXBContext();
        	Marshaller marshaller = jc.createMarshaller();
        	// This property name belongs to the JAXB reference implementation. A marshaller that
        	// rejects it throws a PropertyException, a JAXBException, which surfaces here as
        	// EBXMLBuildException.
        	marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new EBXMLMSNamespacePrefixMapper());
        	marshaller.marshal(obj, os);
        } catch( JAXBException e) {
			throw new EBXMLBuildException(e);
        }
    
    }


	@Override
	public boolean computeResponseType() {
		return false;
	}

	@Override
	public boolean containsError() {
		return false;
	}

	@Override
	public boolean containsMessageHeader() {
		return false;
	}

	@Override
	public boolean containsMskAck() {
		return false;
	}

	@Override
	public boolean containsPayLoads() {
		return false;
	}

	@Override
	public boolean containsRecieptAck() {
		return false;
	}

	@Override
	public AckRequested getAckRequested() {
		return m_ackRequested;
	}
	@Override
	public Acknowledgment getAcknowledgment() {
		return m_acknowledgment;
	}

	@Override
	public ErrorList getErrorList() {
		return m_errorList;		
	}

	@Override
	public MessageHeader getMessageHeader() {
		return m_messageHeader;
	}

	@Override
	public MessageOrder getMessageOrder() {
		return m_messageOrder;
	}

	@Override
	public StatusRequest getStatusRequest() {
		return m_statusRequest;
	}

	@Override
	public StatusResponse getStatusResponse() {
		return m_statusResponse;
	}

	@Override
	public SyncReply getSyncReply() {
		return m_syncReply;
	}

	@Override
	public boolean isAcceptanceAckOnly() {
		return false;
	}

	@Override
	public boolean isConfidential() {
		return false;
	}

	@Override
	public boolean isErrorMessage() {
		// Compares the header's Action ignoring case. The header and its Action must be set,
		// because neither is null-checked.
		return getMessageHeader().getAction().equalsIgnoreCase("MessageError");
	}

	@Override
	public boolean isException() {
		return getMessageHeader().getAction().equalsIgnoreCase("Exception");
	}

	@Override
	public boolean isInSequence() {
		return false;
	}

	@Override
	public boolean isMessageService() {
		// True only for the fixed ebXML message-service URN. Ping, Pong, StatusRequest and
		// StatusResponse all require this besides the Action match.
		return getMessageHeader().getService().getValue().equalsIgnoreCase("urn:oasis:names:tc:ebxml-msg:service");
	}

	@Override
	public boolean isMshAckOnly() {
		return getMessageHeader().getAction().equalsIgnoreCase("Acknowledgment");
	}

	@Override
	public boolean isPing() {
		// Both conditions must hold: a Ping action under some other service returns false.
		return isMessageService() && getMessageHeader().getAction().equalsIgnoreCase("Ping");
	}

	@Override
	public boolean isPong() {
		return isMessageService() && getMessageHeader().getAction().equalsIgnoreCase("Pong");
	}

	@Override
	public boolean isRecieptOnly() {
		return getMessageHeader().getAction().equalsIgnoreCase("ReceiptAcknowledgment");
	}

	@Override
	public boolean isStatusRequest() {
		return isMessageService() && getMessageHeader().getAction().equalsIgnoreCase("StatusRequest");
	}

	@Override
	public boolean isStatusResponse() {
		return isMessageService() && getMessageHeader().getAction().equalsIgnoreCase("StatusResponse");
	}

	@Override
	public void unMarshal(InputStream source) throws EBXMLParseException {
		jaxbUnMarshal(source);		
	}

	@Override
	public void setAckRequested(AckRequested ackRequested) {
		// Only this setter accepts null: null clears the field and removes the entry, so
		// getHeaderElements no longer returns an AckRequested.
		if (ackRequested != null ) {
			this.m_ackRequested = ackRequested;
			m_headerElements.put("AckRequested", m_ackRequested);
		}
		else {
			this.m_ackRequested = null;
			m_headerElements.remove("AckRequested");
		}
		
	}

	@Override
	public void setAcknowledgment(Acknowledgment acknowledgement) {
		this.m_acknowledgment = acknowledgement;
		// Like the other version-copying setters, this overwrites m_version, so the last block set
		// decides getVersion. A null argument throws when its version is read.
		setVersion(acknowledgement.getVersion());
		m_headerElements.put("Acknowledgment", m_acknowledgment);
	
	}

	@Override
	public void setErrorList(ErrorList errorList) {
		this.m_errorList = errorList;
		setVersion(errorList.getVersion());
		m_headerElements.put("ErrorList", m_errorList);
	}

	@Override
	public void setMessageHeader(MessageHeader messageHeader) {
		this.m_messageHeader = messageHeader;
		setVersion(messageHeader.getVersion());
		m_headerElements.put("MessageHeader", m_messageHeader);
	}


	@Override
	public void setMessageOrder(MessageOrder messageOrder) {
		this.m_messageOrder = messageOrder;
		setVersion(messageOrder.getVersion());
		m_headerElements.put("MessageOrder", m_messageOrder);
	}

	@Override
	public void setStatusRequest(StatusRequest statusRequest) {
		this.m_statusRequest = statusRequest;
		setVersion(statusRequest.getVersion());
		// Status requests and responses become the body element, not header entries, so
		// getHeaderElements never returns them.
		this.setBodyElement(m_statusRequest);
	}

	@Override
	public void setStatusResponse(StatusResponse statusResponse) {
		this.m_statusResponse = statusResponse;
		setVersion(statusResponse.getVersion());
		this.setBodyElement(m_statusResponse);
		
	}

	@Override
	public void setSyncReply(SyncReply syncReply) {
		this.m_syncReply = syncReply;
		setVersion(syncReply.getVersion());
		// Stored under "SyncReply", which getHeaderElements places after Acknowledgment and before
		// Signature.
		m_headerElements.put("SyncReply", syncReply);
	}
	
	public void setDescription(String description) {
		this.m_description = description;
		// The String stored here is why getHeaderElements shrinks its array by one and why
		// getElementAsString checks for String values.
		m_headerElements.put("Description", description);
	}
	
	public String getDescription() {
		return m_description;
	}

	public static void main( String[] args) {
	}

	public String getNamespace() {
		return "http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd" ;
	}

	@Override
	public EBXMLTag[] getHeaderElements() {
		// Fills slots in the order MessageHeader, AckRequested, Acknowledgment, SyncReply,
		// Signature, MessageOrder, ErrorList. Each pass takes the first key still left in the
		// copy. For example, with MessageHeader, SyncReply and Description stored, the size is 3 -
		// 1 = 2, giving [MessageHeader, SyncReply].
		EBXMLTag[] rt = new EBXMLTag[m_headerElements.size() - (m_headerElements.containsKey("Description") ? 1 : 0)];
		// Entries are removed from a clone, so the stored table is left intact.
		Hashtable tmp = (Hashtable) m_headerElements.clone();
		for (int i = 0; i < rt.length; i++) {
			if (tmp.containsKey("MessageHeader")) {
				rt[i] = (EBXMLTag) m_headerElements.get("MessageHeader");
				tmp.remove("MessageHeader");
			}
			else if (tmp.containsKey("AckRequested")) {
				rt[i] = (EBXMLTag) m_headerElements.get("AckRequested");
				tmp.remove("AckRequested");
			}
			else if (tmp.containsKey("Acknowledgment")) {
				rt[i] = (EBXMLTag) m_headerElements.get("Acknowledgment");
				tmp.remove("Acknowledgment");
			}
			else if (tmp.containsKey("SyncReply")) {
				rt[i] = (EBXMLTag) m_headerElements.get("SyncReply");
				tmp.remove("SyncReply");
			}
			else if (tmp.containsKey("Signature")) {
				rt[i] = (EBXMLTag) m_headerElements.get("Signature");
				tmp.remove("Signature");			
			}
			else if (tmp.containsKey("MessageOrder")) {
				rt[i] = (EBXMLTag) m_headerElements.get("MessageOrder");
				tmp.remove("MessageOrder");
			}
			else if (tmp.containsKey("ErrorList")) {
				rt[i] = (EBXMLTag) m_headerElements.get("ErrorList");
				tmp.remove("ErrorList");
			}
			
		}
	
		return rt;
	}

	@Override
	public String getVersion() {
		// Falls back to "2.0" until a setter has copied some block's version.
		if (m_version == null) {
			return "2.0";
		}
		return m_version;
	}

	public void setObject( Object object) throws EBXMLParseException {
		if (object instanceof JAXBElement) { 
			JAXBElement element = (JAXBElement) object;
			object = element.getValue();
		}
		// the simple class name selects the setter that is invoked
		String setingClassName = null;
		// Class.toString gives "class " followed by the qualified name. Splitting on dots leaves
		// the simple name in the last token: for example, MessageHeader maps to setMessageHeader
		// and SignatureType maps to setSignatureType.
		StringTokenizer st = new StringTokenizer(object.getClass().toString(),".");
		while( st.hasMoreTokens()) {
			setingClassName = st.nextToken();
		}
		if( setingClassName ==null)
			throw new EBXMLParseException("invalid Object");
		try {
			// getMethod finds only public methods whose parameter type equals the object's exact
			// class. Any parsed class without such a setter fails with NoSuchMethodException,
			// wrapped as a parse error.
			Method setMet = this.getClass().getMethod("set"+setingClassName, object.getClass());		
			setMet.invoke(this, object);
		} catch (SecurityException e) {
			throw new EBXMLParseException(e);
		} catch (NoSuchMethodException e) {
			throw new EBXMLParseException(e);
		} catch (IllegalArgumentException e) {
			throw new EBXMLParseException(e);
		} catch (IllegalAccessException e) {
			throw new EBXMLParseException(e);
		} catch (InvocationTargetException e) {
			throw new EBXMLParseException(e);
		} 
	}

	@Override
	public Manifest getManifest() {
		return this.m_manifest;
	}

	@Override
	public void setManifest(Manifest manifest) {
		this.m_manifest = manifest;
		setVersion(manifest.getVersion());
		// A manifest replaces any status request or response held as the body element.
		this.setBodyElement(this.m_manifest);
	}

	@Override
	public EBXMLTag getBodyElement() {
		return this.m_bodyElement;
	}

	@Override
	public void setBodyElement(EBXMLTag element) {
		this.m_bodyElement = element;
	}

	@Override
	public boolean isRequest() {
		// A true requestedMessage flag forces true. Otherwise the message counts as a request when
		// RefToMessageId is blank, which requires the header and its MessageData to be set.
		return (requestedMessage) ? true: StringUtils.isBlank(getMessageHeader().getMessageData().getRefToMessageId());
	}

	@Override
	public boolean isResponse() {
		// With requestedMessage set this is always false; otherwise a message counts as a response
		// when it has a RefToMessageId.
		return (requestedMessage) ? false: StringUtils.isNotBlank(getMessageHeader().getMessageData().getRefToMessageId()) ; 
	}
	@Override
	public boolean isSigned() {
		return m_signature != null; 
	}

	public SignatureType getSignatureType() {
		return m_signature;
	}

	public void setSignatureType(SignatureType signature) {
		this.m_signature = signature;
		// Registering under "Signature" puts the signature among the header elements, between
		// SyncReply and MessageOrder.
		m_headerElements.put("Signature", m_signature);
	}

	@Override
	public void addAttachements(List<BCAttachmentData> payloads) {
		// The caller's list becomes the internal list, so later addAttachement calls append to it.
		// It is stored before validation, so it stays in place even when a missing file raises the
		// error.
		this.payloads = payloads;
		if (payloads.size() >0) {
			// this is to validate whether all the sent attachments are valid
			for(int i=0; i<payloads.size(); i++) {
				BCAttachmentData data = payloads.get(i);
				// Only file-reference attachments are checked. The first missing file raises
				// EBXML-173402, with the file name as the description argument.
				if ( data.isFileReference() && !data.fileReference().exists()){
					String error[] = new String[1];
					error[0] = "File " + data.fileReference().getName() +" doesn't exist" ;
					throw new InternalErrorException(EBXMLUtil.getErrorCode("EBXML-173402"),EBXMLUtil.getErrorDescription("EBXML-173402",error));					
				}
			}
		}
	}

	@Override
	public List<BCAttachmentData> getAttachements() {
		return payloads;
	}

	@Override
	public boolean containAttachement(String cid) {
		// Content ids are compared ignoring case, and a null list counts as holding nothing.
		if (payloads == null) 
			return false;
		for(Iterator i = payloads.iterator(); i.hasNext(); ) {
			BCAttachmentData payload = (BCAttachmentData) i.next();
			if (payload.contentID().equalsIgnoreCase(cid))
				return true;
		}
		return false;
	}

	@Override
	public BCAttachmentData getAttachement(String cid) {
		int seq=0;
		// Returns the first attachment whose content id matches ignoring case, or null when none
		// matches.
		for(Iterator i = payloads.iterator(); i.hasNext(); ) {
			BCAttachmentData payload = (BCAttachmentData) i.next();
			if (payload.contentID().equalsIgnoreCase(cid))
				return payload;
			seq++;
		}
		return null;
	}

	@Override
	public String getMessageType() {
		return m_messageType;
	}
	
	@Override
	public void setMessageType(String messagetype) {
		m_messageType = messagetype;
	}
	
	PartyId getPartyId(String domain, String Id) {
		// Returns null when either the domain or the id is null or empty. Otherwise the domain
		// becomes the type: domain "DUNS" and id "123" give type DUNS and value 123.
		if (StringUtils.isEmpty(domain) || StringUtils.isEmpty(Id)) {
			return null;
		}
		else {
			PartyId partyId = new PartyId();
			partyId.setValue(Id);
			partyId.setType(domain);
			return partyId;
		}
	}
	@Override
	public String[] getReferenceId() {
	
		// Returns one id per attachment, in list order, each built by EBXMLAttachementID from the
		// content id. With no attachments it returns null rather than an empty array.
		if (this.getAttachements().size() >0) {
			
			String ret[] = new String[this.getAttachements().size()];
			int j =0;
			for(Iterator i = this.getAttachements().iterator(); i.hasNext();) {
				BCAttachmentData payload = (BCAttachmentData) i.next();
				ret[j++] = (new EBXMLAttachementID(payload.contentID()).toString());
			}
			return ret;
		}
		return null;
	}
	public String getElementAsString(String elementName) {
		if (m_headerElements.containsKey(elementName)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// String entries such as Description are returned as they are. Every other entry is
			// marshalled to XML.
			Object element = m_headerElements.get(elementName);
			if (element instanceof String)
				return (String) element;
			try {
				jaxbMarshal(baos, m_headerElements.get(elementName));
				// The bytes are decoded as UTF-8, the marshaller's default encoding. Null is returned when
				// the element is absent or marshalling fails.
				return new String(baos.toByteArray(), Charset.forName("UTF-8"));
			
			} catch (EBXMLBuildException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	public String getPayloadCid(int seq) {
		// seq is a zero-based index into the attachment list. An index outside the list makes
		// List.get throw, and null is returned only when the list is empty.
		if (this.getAttachements().size() >0) {
			BCAttachmentData data = (BCAttachmentData) this.getAttachements().get(seq);
			return(new EBXMLAttachementID(data.contentID()).toString());			
		}
		return null;
	}
    
	@Override
	public void addAttachement(BCAttachmentData o) {
		// Appends to whatever list addAttachements last stored, or to the empty list created by
		// init.
		payloads.add(o);
	}
	


	@Override
	public List<ReferenceType> getDsReferences() {
		// Set during unMarshal when the parsed element is a signature, or directly through
		// setDsReferences.
		return this.m_dsReferences;
	}

	@Override
	public void setDsReferences(List<ReferenceType> dsReferences) {
		this.m_dsReferences = dsReferences; 
	}

	@Override
	public String getPayloadAsString() {
		if (this.m_payLoad != null) {
			// Reads the single payload set by setPayload, not the attachment list, and returns
			// null when none is set.
			return EBXMLMessagesUtil.readBCAttachmentDataAsString(m_payLoad);
		}
		return null;
	}
	@Override
	public void setPayload(BCAttachmentData load) {
		this.m_payLoad = load;
	}
	
}
