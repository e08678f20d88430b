/*
 * Represents an ebXML message on both outbound and inbound paths. On the way out, it fills header
 * extension elements from the current transaction context and writes the SOAP envelope into a byte
 * array. That byte array can then be signed. On the way in, it runs three validation stages:
 * preValidate, validate and postValidate. It then copies header values into the inbound context
 * and extracts the business payload from the attachments. The methods share the wrapped message,
 * m_MessageContext and the stored SOAP bytes. signMessage, varifySigedMessage and
 * afterSetAttachment all read those bytes, so packageMessage (or whatever fills them inbound) must
 * run first. Validation failures are added to the context's runtime error list before an exception
 * is thrown.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.ebxmltags.AckRequested;
import com.tibco.ax.ebxml.ebxmltags.Acknowledgment;
import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.EBXMLParseException;
import com.tibco.ax.ebxml.ebxmltags.From;
import com.tibco.ax.ebxml.ebxmltags.MessageHeader;
import com.tibco.ax.ebxml.ebxmltags.PartyId;
import com.tibco.ax.ebxml.ebxmltags.Reference;
import com.tibco.ax.ebxml.ebxmltags.ReferenceType;
import com.tibco.ax.ebxml.ebxmltags.SyncReply;
import com.tibco.ax.ebxml.opinfo.EBXMLAction;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.RuntimeError;
import com.tibco.ax.ebxml.runtime.exception.BANotFoundException;
import com.tibco.ax.ebxml.runtime.exception.ErrorListException;
import com.tibco.ax.ebxml.runtime.exception.InternalErrorException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMessagePayload;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMsgContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.ebxml.security.EBXMLSignature;
import com.tibco.ax.ebxml.security.EBXMLSignatureCidResolver;
import com.tibco.ax.ebxml.security.EBXMLSignatureException;
import com.tibco.ax.ebxml.soap.BCSOAPException;
import com.tibco.ax.ebxml.util.ComposedObjectValidator;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.ebxml.util.LogicalAndObjectValidator;
import com.tibco.ax.ebxml.util.LogicalOrObjectValidator;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.axis.utils.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.xml.utils.URI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Concrete message whose init does nothing and whose getMessageType reports null. Behaviour comes
 * from the overrides below plus the state kept in AbstractMessage.
 */
public class DefaultMessage extends AbstractMessage{

	
	
	
	/**
	 * No setup of its own beyond the implicit superclass constructor.
	 */
	protected DefaultMessage(){
		
	}
	
	public DefaultMessage(MessageContext messageContext) throws EBXMLBuildException{
		super(messageContext);
	}

	/**
	 * Nothing extra is built here, so everything the other methods need must come from the
	 * superclass constructor or from later setters.
	 */
	@Override
	protected void init() throws EBXMLBuildException {
		//   don't need any thing 	
	}
	
	/**
	 * Wraps an already built message object instead of reading one from a context.
	 */
	public DefaultMessage(EBXMLMSMessage message) {
		super(message);
	}
	
	
	/**
	 * Callers get null, so this class reports no message type label of its own.
	 */
	@Override
	public String getMessageType() {
		return null;
	}

	
	/**
	 * Signs the currently stored SOAP bytes, so the message must already be packaged. It needs
	 * both a certificate chain and a private key from the context. On success it marks the message
	 * signed, stores the signature references on the transaction context and replaces the stored
	 * SOAP bytes with the signed output.
	 */
	@Override
	public OutputStream signMessage(MessageContext context) throws EBXMLSignatureException {
		EBXMLSignature  sig = new EBXMLSignature();
		sig.setSigningProperties("KeyInfoType", EBXMLUtil.getDsigKeyInfoType(context) );
		X509Certificate[] cert = EBXMLMessagesUtil.getSignInfoX509Cert(context);
		PrivateKey pk = EBXMLMessagesUtil.getSigningKey(context);
		// A null or empty certificate chain, or a missing key, aborts signing with EBXML-173106.
		// The arguments are the host as "domain:id" followed by "message" and "signed".
		if(null == cert || cert.length == 0 || pk == null){
			String error[] = {((EBXMLTransactionContext)context.getCurrentTransactionContext()).getHostDomain()+":"+((EBXMLTransactionContext)context.getCurrentTransactionContext()).getHostId() , "message","signed" };
	    	throw new InternalErrorException(EBXMLUtil.getErrorCode("EBXML-173106"),EBXMLUtil.getErrorDescription("EBXML-173106", error));
	    }
		// The cid resolver lets the signer resolve references to MIME attachments by content id,
		// not only elements inside the envelope.
		OutputStream os = sig.sign(new ByteArrayInputStream(this.getSoapAsByteArray()), pk, cert, new EBXMLSignatureCidResolver((EBXMLMSMessageImpl)message), (EBXMLMSMessageImpl)message);
		this.setSiged(true);
		((EBXMLTransactionContext)context.getCurrentTransactionContext()).setReferences(sig.getReferences());
		// Assumes sign returns a ByteArrayOutputStream; its bytes become the new SOAP content that
		// later packaging or sending reads.
		setSoapAsByteArray(((ByteArrayOutputStream)os).toByteArray());
		return os;
	}

	
	/**
	 * Checks the signature against the stored SOAP bytes using the trading partner's certificate.
	 * Unsigned messages pass without any check.
	 */
	@Override
	public boolean varifySigedMessage(MessageContext context) throws EBXMLParseException {
		if(this.isSiged()){
			EBXMLSignature sig = new EBXMLSignature();
			ByteArrayInputStream bais = new ByteArrayInputStream(this.getSoapAsByteArray());
			X509Certificate cert  = EBXMLMessagesUtil.getVerifiySignatureCert(context);
			// A missing partner certificate raises EBXML-173106, naming the trading partner as
			// "domain:id" with "message" and "signature verified".
			if(cert == null){
				String error[] = {((EBXMLTransactionContext)context.getCurrentTransactionContext()).getTpDomain()+":"+((EBXMLTransactionContext)context.getCurrentTransactionContext()).getTpId() , "message","signature verified" };
		    	throw new InternalErrorException(EBXMLUtil.getErrorCode("EBXML-173106"),EBXMLUtil.getErrorDescription("EBXML-173106", error));
		    }
			return sig.verify(bais, cert, new EBXMLSignatureCidResolver(message));
		}else{
		
			// Returning true here lets postValidate go on to its manifest and consistency checks
			// for unsigned messages.
			return true;
		}

		
	}

	/**
	 *    signature validation and Manifest validation 
	 * 
	 */
	@Override
	public boolean postValidate(MessageContext mc) {
		
		// A false verification result and a parse failure both end as EBXML-173505
		// SecurityFailure. The error is recorded on the inbound context and then thrown as
		// ErrorListException. The message arguments are the URL-encoded (UTF-8) service value, the
		// action and a reason.
		try {
			if (!varifySigedMessage(mc)) {
				String errorCode = "EBXML-173505";
				String errorMessage[] = { URLEncoder.encode(message
						.getMessageHeader().getService().getValue(), "UTF-8"), getMessage().getMessageHeader().getAction(), "Validation failed" };
				// XPointer error location, with namespace bindings, that points the receiver at
				// the ds:Signature element in the SOAP header.
				String errLoc = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/ds:Signature)";
				EBXMLMessageValidationError error = new EBXMLMessageValidationError(errorCode, errorMessage, "SecurityFailure", "Error", errLoc, null);
				((EBXMLInboundMsgInterface)mc).addRuntimeError(error);
				throw new ErrorListException(error.getErrorCode(),error.getErrorMsg());
			}
		} catch (EBXMLParseException e) {
			// Here the reason argument is the parse exception's own message rather than the fixed
			// text "Validation failed".
			e.printStackTrace();
			String errorCode = "EBXML-173505";
			String[] errorMessage;
			try {
				errorMessage = new String[] {
						URLEncoder.encode(message.getMessageHeader()
								.getService().getValue(), "UTF-8"),
								getMessage().getMessageHeader().getAction(),
						e.getMessage() };
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				// UTF-8 is a standard Java charset, so this path wraps the original parse
				// exception as an internal error.
				throw new InternalErrorException(e);
			}
			String errLoc = "xmlns(SOAP-ENV=http://schemas.xmlsoap.org/soap/envelope/)xmlns(eb=http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd)xpointer(//SOAP-ENV:Envelope/SOAP-ENV:Header/ds:Signature)";
			EBXMLMessageValidationError error = new EBXMLMessageValidationError(errorCode, errorMessage, "SecurityFailure", "Error", errLoc, null);
			((EBXMLInboundMsgInterface)mc).addRuntimeError(error);
			throw new ErrorListException(error.getErrorCode(),error.getErrorMsg());
		} catch (UnsupportedEncodingException e) {
			// Raised only if URL encoding of the service value fails in the signature-failure
			// branch above.
			e.printStackTrace();
			throw new InternalErrorException(e);
		} 
		// Manifest checks run only when a Manifest element exists; a message without one skips
		// straight to the consistency checks.
		if (this.getMessage().getManifest() != null) {
			LogicalAndObjectValidator logicalAndObjectValidator = new LogicalAndObjectValidator();
	        logicalAndObjectValidator.addFilter(
	                new EBXMLMessageAnalyzer.ManifestValidator(this.getMessage()));
	        logicalAndObjectValidator.complies();
	        if(logicalAndObjectValidator.getErrors().size() > 0){
	        	// The first validator error is added to the context and thrown at once. The thrown
	        	// code and text come from the first entry of the context's list, which may be an
	        	// error recorded earlier in processing.
	        	for (Iterator<EBXMLMessageValidationError> i = logicalAndObjectValidator.getErrors().iterator(); i.hasNext();) {
					EBXMLMessageValidationError error = (EBXMLMessageValidationError)i.next();
					((EBXMLInboundMsgInterface)mc).addRuntimeError(error);
					throw new ErrorListException(((RuntimeError)((EBXMLInboundMsgInterface)mc).getRuntimeError().get(0)).getErrorCode(),((RuntimeError)((EBXMLInboundMsgInterface)mc).getRuntimeError().get(0)).getErrorMsg());
				
				}
	        	return false;
	        }
	        
	        ((EBXMLInboundMsgInterface)mc).setMessagePartIdentifier(message.getReferenceId());
				
		}
		// Runs whether or not a manifest exists. It throws on failure, so reaching the return
		// means every post-validation step passed.
		otherConsistenceValidation(mc);
		return true;
	}
	
	/**
	 * checks that a signing key and an encryption cert are present when the settings need them
	 * 
	 * @param mc
	 */
	private  void otherConsistenceValidation(MessageContext mc){

		 // Reads settings through m_MessageContext but records errors on the mc argument, so both
		 // must refer to a usable inbound context.
		 EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext.getCurrentTransactionContext();
		 EBXMLAction reqActionSettings = trx.getRequestAction();
		 EBXMLAction resActionSettings = trx.getResponseAction();
		 boolean inconsistent = false;
			// When this side is processing a request, a signing key is needed if the response
			// action requires NR, the request action requires an NR receipt, or the ack must be
			// signed. Otherwise only a response NR receipt or a signed ack demand one. Both
			// branches check only when response action settings exist.
			if (trx.isProcessRequest()) {

				if (resActionSettings != null) {
					if(resActionSettings.isRequireNr() || reqActionSettings.isRequireNrReceipt() || isAckSignedNeeded()){
						if (EBXMLUtil.getSigningKey(m_MessageContext)==null){
							inconsistent = true;
						}
					}
				}
			} else {
				if (resActionSettings != null) {
					if(resActionSettings.isRequireNrReceipt() || isAckSignedNeeded()){
						if (EBXMLUtil.getSigningKey(m_MessageContext)==null){
							inconsistent = true;
						}
					}
				}
		
			}
			// A missing signing key becomes EBXML-173109 Inconsistent with the argument "need
			// Signing Key".
			if (inconsistent) {
				EBXMLMessageValidationError error = new EBXMLMessageValidationError(
						"EBXML-173109", new String[] { "need Signing Key" },
						"Inconsistent", "Error", null, null);
				
				((EBXMLInboundMsgInterface)mc).addRuntimeError(error);
				throw new ErrorListException(error.getErrorCode(),error.getErrorMsg());
			}
			// Any encryption setting other than "NONE" (case-insensitive) requires an encryption
			// certificate; without one, EBXML-173109 is raised with "need Encryption Cert".
			if(!trx.getOperationInfo().getEncryptDoc().equalsIgnoreCase("NONE")){
				if(EBXMLUtil.getEncryptionCert(m_MessageContext)==null){
					EBXMLMessageValidationError error = new EBXMLMessageValidationError(
							"EBXML-173109", new String[] { "need Encryption Cert" },
							"Inconsistent", "Error", null, null);
					
					((EBXMLInboundMsgInterface)mc).addRuntimeError(error);
					throw new ErrorListException(error.getErrorCode(),error.getErrorMsg());
				}	
			}
	}

	/**
	 * Intentionally empty here, so packaging has no follow-up step for this message type.
	 */
	@Override
	public void postPackageMessage(MessageContext context) throws EBXMLBuildException {
		
	}

	
	
	
    /**
     * Adds an Acknowledgment only when one was asked for. On an inbound context that means the
     * received AckRequested flag; on an outbound context it means the transaction's request-ack
     * setting. Any other context type gets none.
     */
    protected void setAcknowledgement() throws EBXMLBuildException{
    	 
    	EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext.getCurrentTransactionContext();
    	 boolean ackRequired = false;
    	 if(m_MessageContext instanceof EBXMLInboundMsgInterface){
    		 ackRequired = ((EBXMLInboundMsgInterface) m_MessageContext).isAckRequested();
    	 }else if(m_MessageContext instanceof EBXMLOBMsgContext){
    		 ackRequired = trx.isRequestAckRequested();
    	 }
    	 
	        if (ackRequired) { 
	        	
	        	
	        	EBXMLOperationInfo opInfo = trx.getOperationInfo();
	           
	            Acknowledgment acknowledgment = new Acknowledgment(); 
	            // The element is marked mustUnderstand, version 2.0, and addressed to the
	            // receiving party's message service handler actor.
	            acknowledgment.setMustUnderstand(Boolean.TRUE);
	            acknowledgment.setVersion("2.0");
	            acknowledgment.setActor("urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
	            String role = "";

	            From fm = new From();
	            // The From party is this host, built from the transaction's host domain and id.
	            fm.getPartyId().add(((EBXMLMSMessageImpl)message).getPartyId(trx.getHostDomain(), trx.getHostId()));
	            
	            role = EBXMLMessagesUtil.getRole(opInfo, m_MessageContext, true);
	            // The role is set only when it is non-null and non-empty, so an empty role leaves
	            // the attribute absent.
	            if(null !=  role && role.length()>0)
	                    fm.setRole(role);

	            acknowledgment.setFrom(fm);
	            // RefToMessageId links the acknowledgment to the message id held on the context.
	            acknowledgment.setRefToMessageId(m_MessageContext.getMessageID());

	            acknowledgment.setTimestamp(EBXMLMessagesUtil.getCurentTime(new Date()));
	                  
	            // Signature references stored on the transaction context, such as those
	            // signMessage records, are echoed as extra child elements.
	            if( trx.getReferences()!=null){
	            	
	            	acknowledgment.getAny().addAll(trx.getReferences());
	            }
	            message.setAcknowledgment(acknowledgment);
	        }
	 }
	 

	
	


	/**
	 * Runs only the version check. It returns true when there are no errors and otherwise throws,
	 * after recording every error, with the first error on the context's list.
	 */
	protected  boolean versionValidate(MessageContext mc){
		  LogicalAndObjectValidator logicalAndObjectValidator = new LogicalAndObjectValidator();
	        logicalAndObjectValidator.addFilter(
	                new EBXMLMessageAnalyzer.VersionValidator(this.getMessage()));
	        logicalAndObjectValidator.complies();
	        if(logicalAndObjectValidator.getErrors().size() > 0){
	        	for (Iterator<EBXMLMessageValidationError> i = logicalAndObjectValidator.getErrors().iterator(); i.hasNext();) {
					EBXMLMessageValidationError error = (EBXMLMessageValidationError) i.next();
					((EBXMLInboundMsgInterface)mc).addRuntimeError(error);


				}
	        	throw new ErrorListException(((RuntimeError)((EBXMLInboundMsgInterface)mc).getRuntimeError().get(0)).getErrorCode(),((RuntimeError)((EBXMLInboundMsgInterface)mc).getRuntimeError().get(0)).getErrorMsg());
	        }
	        return true;
	}
	
	/**
	 * Builds the settings checks in a fixed order. Duplicate elimination comes first, then ack
	 * requested, ack-requested NR, sync reply, signature, time-to-live (only when the header
	 * carries TimeToLive), message order, and finally role.
	 */
	public void addValidator(ComposedObjectValidator logicalAndObjectValidator, MessageContext mc ){
		// Kept in its own public method, so a subclass overriding it alone changes only the
		// duplicate-elimination check.
		addDupEliminationValidator(logicalAndObjectValidator,mc);
		logicalAndObjectValidator.addFilter(
                new EBXMLMessageAnalyzer.SettingInconsistentValidator4AckRequested((EBXMLInboundMsgInterface)mc));
		logicalAndObjectValidator.addFilter(
                new EBXMLMessageAnalyzer.SettingInconsistentValidator4AckRequestedNR((EBXMLInboundMsgInterface)mc));
		logicalAndObjectValidator.addFilter(
                new EBXMLMessageAnalyzer.SettingInconsistentValidator4SyncReply( (EBXMLInboundMsgInterface)mc));
		logicalAndObjectValidator.addFilter(
                new EBXMLMessageAnalyzer.SettingInconsistentValidator4Signature((EBXMLInboundMsgInterface)mc));
		if(this.getMessage().getMessageHeader().getMessageData().getTimeToLive() != null){
			logicalAndObjectValidator.addFilter(new EBXMLMessageAnalyzer.TimeToLiveValidator(this.getMessage().getMessageHeader()));
		}
		logicalAndObjectValidator.addFilter(new EBXMLMessageAnalyzer.MessageOrderValidator(this.getMessage()));
		// The message service Ping and StatusRequest operations skip the role check; every other
		// operation id gets it (compared case-insensitively).
		if(!StringUtils.equalsIgnoreCase(((EBXMLTransactionContext)mc.getCurrentTransactionContext()).getOperationInfo().getOpID(), "ebxml.org/MessageService/2.0/Ping") && 
		   !StringUtils.equalsIgnoreCase(((EBXMLTransactionContext)mc.getCurrentTransactionContext()).getOperationInfo().getOpID(), "ebxml.org/MessageService/2.0/StatusRequest")){
			logicalAndObjectValidator.addFilter(new EBXMLMessageAnalyzer.RoleValidator(mc));
		}
	}
	
	public void addDupEliminationValidator(ComposedObjectValidator logicalAndObjectValidator, MessageContext mc){
		logicalAndObjectValidator.addFilter(
                new EBXMLMessageAnalyzer.SettingInconsistentValidator4DuplicateElimination((EBXMLInboundMsgInterface)mc));
	}
	/**
	 * The version check runs before the combined settings checks, so a version error is reported
	 * without the others being evaluated.
	 */
	@Override
	public boolean validate(MessageContext mc) {
		
	        if(!versionValidate(mc)){
	        	return false;
	        }
	        LogicalAndObjectValidator logicalAndObjectValidator = new LogicalAndObjectValidator();
	        
	       addValidator(logicalAndObjectValidator, mc);
	        logicalAndObjectValidator.complies();
	        // Unlike postValidate, every error is recorded on the context before a single
	        // ErrorListException is thrown for the first one in the context's list.
	        if(logicalAndObjectValidator.getErrors().size() > 0){
	        	for (Iterator<EBXMLMessageValidationError> i = logicalAndObjectValidator.getErrors().iterator(); i.hasNext();) {
					EBXMLMessageValidationError error = (EBXMLMessageValidationError) i.next();
					((EBXMLInboundMsgInterface)mc).addRuntimeError(error);


				}
	        	throw new ErrorListException(((RuntimeError)((EBXMLInboundMsgInterface)mc).getRuntimeError().get(0)).getErrorCode(),((RuntimeError)((EBXMLInboundMsgInterface)mc).getRuntimeError().get(0)).getErrorMsg());
	        }
	        return true;
	
	}
	
	@Override
	public boolean preValidate(MessageContext mc) {
		// The party and operation filters are combined in a LogicalOrObjectValidator, unlike the
		// And validator used by validate and postValidate.
		LogicalOrObjectValidator validator = new LogicalOrObjectValidator();
        validator.addFilter( new EBXMLMessageAnalyzer.PartyIdValidator(this.message.getMessageHeader().getFrom()));
        validator.addFilter( new EBXMLMessageAnalyzer.PartyIdValidator(this.message.getMessageHeader().getTo()));
        String action = this.message.getMessageHeader().getAction();
        // Message service signal actions (Acknowledgment, MessageError, DeliveryReceipt,
        // ReceiptAcknowledgment, AcceptanceAcknowledgment, Exception, compared case-insensitively)
        // skip the operation lookup. Only business actions are checked against configured
        // operations.
        if (!(action.equalsIgnoreCase("Acknowledgment") || action.equalsIgnoreCase("MessageError")|| action.equalsIgnoreCase("DeliveryReceipt") || action.equalsIgnoreCase("ReceiptAcknowledgment") ||action.equalsIgnoreCase("AcceptanceAcknowledgment")|| action.equalsIgnoreCase("Exception") ) )
              validator.addFilter(new EBXMLMessageAnalyzer.OperationValidator(this.message.getMessageHeader()));
        validator.complies();
        if(validator.getErrors().size() > 0){
        	// The first error is recorded and thrown as BANotFoundException.
        	for (Iterator<EBXMLMessageValidationError> i = validator.getErrors().iterator(); i.hasNext();) {
				EBXMLMessageValidationError error = (EBXMLMessageValidationError) i.next();
				((EBXMLInboundMsgInterface)mc).addRuntimeError(error);
				throw new BANotFoundException(error.getErrorCode(),error.getErrorMsg());
			}
            return false;
            
        }
        

        return true;
	
	}

	@Override
	public void packageMessage(OutputStream ostream) throws EBXMLBuildException {
		// The packaged flag makes repeat calls do nothing. It is set only after building succeeds,
		// so a failed attempt can be retried.
		if(!isPackaged()){
			try {
				EBXMLSoapEnv.buildMessage(ostream, message);
				// For a byte array stream, the envelope bytes are kept as the stored SOAP content
				// and the stream is emptied. The caller's stream is therefore left with no data.
				// Other stream types leave the stored bytes unchanged.
				if(ostream instanceof  ByteArrayOutputStream){
					ByteArrayOutputStream tmp = (ByteArrayOutputStream)ostream;
					setSoapAsByteArray(tmp.toByteArray());
					tmp.reset();
				}
			} catch (B2BException e) {
				e.printStackTrace();
				throw new EBXMLBuildException(e);
			} catch (BCSOAPException e) {
				e.printStackTrace();
				throw new EBXMLBuildException(e);
			} catch (IOException e) {
				e.printStackTrace();
				throw new EBXMLBuildException(e);
			}
			this.setPackaged(true);
		}
		
	}

	
	@Override
	public void setValuesToMessageContext(EBXMLInboundMsgInterface mc) {
	        
	       EBXMLInboundMsgInterface messageContext = ((EBXMLInboundMsgInterface)mc);
	     // A received SOAP fault carries no usable ebXML header, so only the fault and its text
	     // are put on the context.
	     if (this.getSoapFault() !=null){
	    	 messageContext.setExtraInfo(getSoapFault().toString());
	    	 messageContext.setSoapFault(getSoapFault());
	       }else{

	    	// Binds this message to the inbound context. The context is also adopted as
	    	// m_MessageContext when none is set, which getDomainType needs below.
	    	mc.setMessage(this);
   
	        if(m_MessageContext == null)
	        	m_MessageContext = (MessageContext)mc;
	   
	        
	        MessageHeader header = message.getMessageHeader();

	        // A later call below overwrites this value with whether an AckRequested element is
	        // present.
	        messageContext.setAckRequested(message.isMshAckOnly());
		    messageContext.setAction(header.getAction());
			messageContext.setConversationID(header.getConversationId());
			List<PartyId> partyIds = header.getFrom().getPartyId();
			// Only the first PartyId of From and of To is used. The domain comes from
			// getDomainType, which may throw for an untyped id that is not a URI.
			PartyId pid = partyIds.get(0);
			messageContext.setFromDomain(getDomainType(pid.getType(),pid.getValue(),true));				 
			messageContext.setFromID(pid.getValue());
			partyIds = header.getTo().getPartyId();
			pid =  partyIds.get(0);
			messageContext.setToDomain(getDomainType(pid.getType(),pid.getValue(),false));					
			messageContext.setToID(pid.getValue());
			messageContext.setService(header.getService().getValue());
			messageContext.setServiceType(header.getService().getType());
			messageContext.setRefToMessageID(header.getMessageData().getRefToMessageId());
			messageContext.setMessageId(header.getMessageData().getMessageId());
			// The header timestamp is stored as epoch milliseconds.
			messageContext.setTimeStamp(header.getMessageData().getTimestamp()
					.toGregorianCalendar().getTimeInMillis());
			messageContext.setCAPId(header.getCPAId());
			// A signed message carries its ds:Reference list and adds the "Signed" message type.
			if (message.isSigned()){
				messageContext.setSigned(true);
				messageContext.setReferences(message.getDsReferences());
				messageContext.addMessageType("Signed");
			}
			// The sequence number is copied only when a MessageOrder element exists.
			if(message.getMessageOrder() != null )
				messageContext.setSequenceNo(message.getMessageOrder().getSequenceNumber().getValue().intValue());
			if(messageContext instanceof MessageContext ){
				((MessageContext)messageContext).setDocumentID(header.getConversationId());
			}
			
			// These flags depend only on whether each element is present, not on its content.
			messageContext.setDupElimination(header.getDuplicateElimination()  != null);
			messageContext.setAckRequested(message.getAckRequested()  != null);
			messageContext.setSyncReplyneeded(message.getSyncReply() != null);
		    messageContext.setAckRequireSigned(message.getAckRequested() == null ? false : message.getAckRequested().isSigned());
			messageContext.setSyncReplyneeded(message.getSyncReply() != null);

			if( message.getMessageHeader().getMessageData().getTimeToLive() != null)
				messageContext.setTimeToLive(message.getMessageHeader().getMessageData().getTimeToLive().toGregorianCalendar().getTimeInMillis());
			messageContext.setFromRole(message.getMessageHeader().getFrom().getRole());
			messageContext.setToRole(message.getMessageHeader().getTo().getRole());
			
			// The business document name comes from the first manifest reference's role, taking
			// the text after the first '#'. For example, "urn:x#PurchaseOrder" gives
			// "PurchaseOrder". A role with no '#', or an empty role, leaves the name null.
			if(message.getManifest() != null && message.getManifest().getReference() !=  null && message.getManifest().getReference().size() > 0)
			{
				String docName = null;
				if(StringUtils.isNotEmpty(((Reference)message.getManifest().getReference().get(0)).getRole())){
					String role = ((Reference)message.getManifest().getReference().get(0)).getRole();
					 
					if(role.indexOf("#") != -1 )
						  docName = role.substring(role.indexOf("#")+1);
						
				}
				messageContext.setBusinessDocumentName(docName);
			} 
			if (message.getAcknowledgment() != null)
				messageContext.setHasAcknowledgement(true);
			
			// Only sync reply contexts also get the current message id.
			if(messageContext instanceof EBXMLSyncReplyContext){
				messageContext.setCurrentMessageID(message.getMessageHeader().getMessageData().getMessageId());
			}
			messageContext.setCurrentAction(header.getAction());
			// The current service is "type:value" when a service type exists and just the value
			// otherwise. For example, type "T" with value "S" gives "T:S".
			String psp = StringUtils.isEmpty(message.getMessageHeader().getService().getType()) ? "" : message.getMessageHeader().getService().getType() + ":";
			
			
			messageContext.setCurrentServcice( psp+ message.getMessageHeader().getService().getValue());
			
       }
	}
	
	/**
	 * Returns the PartyId type when it is non-blank. An untyped id is accepted only if it parses
	 * as a URI, in which case the domain is "URI".
	 */
	private String getDomainType(String type, String id, boolean isFrom){
		String domain = null;
		EBXMLInboundMsgInterface messageContext = (EBXMLInboundMsgInterface)m_MessageContext;
		if(StringUtils.isBlank(type)){
		   try{
		      new URI(id);
		      domain = "URI";
		   }catch (URI.MalformedURIException e){
		   	  // From and To failures use different codes, EBXML-173121 and EBXML-173111. The error
		   	  // is flagged as needing a sync reply, recorded, and thrown as BANotFoundException.
		   	  String errorCode;
		   	  if(isFrom)
		   	     errorCode = "EBXML-173121";
		   	  else
		   	  	 errorCode = "EBXML-173111";
		   	  
			  // The domain argument is still null at this point; only the id carries information.
			  EBXMLMessageValidationError error = new EBXMLMessageValidationError(errorCode, new String[] {domain,id }, "Inconsistent", "Error",null, null);
			  error.setNeedSyncReply(true);
			  messageContext.addRuntimeError(error);
			  throw new BANotFoundException(errorCode, error.getErrorMsg());
		   }
		   
		   return domain;
		}else{
			return type;
		}
		
	}
	
	
    /**
     * Fills outbound header extensions from the transaction context. These are AckRequested
     * (signed when a signed ack is wanted), SyncReply unless the sync mode is "none", the header
     * action and DuplicateElimination.
     */
    protected void setExtensionElement() throws EBXMLBuildException{
    	
    	if(this.isAckNeeded()){
            AckRequested ackRequested = new AckRequested();
              ackRequested.setActor("urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
            if(isAckSignedNeeded())
               ackRequested.setSigned(true);
            ackRequested.setMustUnderstand(true);
            ackRequested.setVersion("2.0");
            ackRequested.setActor("urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
            message.setAckRequested(ackRequested);
        }
          if(this.isSyncReplyNeeded()){
            SyncReply syncReply = new SyncReply();
            syncReply.setMustUnderstand(true);
            syncReply.setVersion("2.0");
            // SyncReply is addressed to the next SOAP actor, whereas AckRequested targets the
            // receiving party's message service handler.
            syncReply.setActor("http://schemas.xmlsoap.org/soap/actor/next");
            message.setSyncReply(syncReply);
        }
          // The header action is always replaced by the transaction's current action name,
          // whatever it held before.
          message.getMessageHeader().setAction( ((EBXMLTransactionContext)m_MessageContext.getCurrentTransactionContext()).getCurrentAction().getActionName() );

        setDupEliminationElem();
          
    }
    
    /**
     * Only the element's presence matters on the receiving side, since setValuesToMessageContext
     * tests DuplicateElimination only for non-null.
     */
    protected void setDupEliminationElem(){
        if(isDupEliminationNeeded())
            message.getMessageHeader().setDuplicateElimination("");
        
    }	
	

	@Override
	public boolean isAckNeeded() {
		// Reads the decision from the transaction context rather than from the message itself.
		EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext.getCurrentTransactionContext();
		return trx.isAckRequested();
		       
	}

	@Override
	public boolean isAckSignedNeeded() {
		EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext.getCurrentTransactionContext();
		return trx.isAckSigned();
	}

	@Override
	public boolean isSyncReplyNeeded() {
		// Any sync mode other than "none" (case-insensitive) means a SyncReply is wanted.
		EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext.getCurrentTransactionContext();
		if(trx.getCurrentAction().getSyncMode().equalsIgnoreCase("none"))
		       return false;
		return true;
	}

	@Override
	public boolean isDupEliminationNeeded() {
		EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext.getCurrentTransactionContext();
				 return trx.isDupElimination();
	}

	
	@Override
	public boolean isNRNeeded() {
		// With no current action set, non-repudiation is treated as not needed.
		EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext.getCurrentTransactionContext();
		if(trx.getCurrentAction() != null)
		  return trx.getCurrentAction().isRequireNr();
		else 
			return false;
	}

	/**
	 * Runs only when a manifest exists with at least one reference. The chosen attachment is
	 * converted into text and byte payloads on the inbound context and then removed from the
	 * message's attachment list.
	 */
	protected void findPayload(MessageContext mc) {
		EBXMLTransactionContext trx = (EBXMLTransactionContext) mc.getCurrentTransactionContext();
		EBXMLOperationInfo opInfo = trx.getOperationInfo();
		if (this.message.getManifest() != null && this.message.getManifest().getReference().size() >=1 ){
			/*
			 * take the attachment whose manifest role names the business document,
			 * otherwise the first attachment
			 */
			List<Reference> references = message.getManifest().getReference();
			boolean found = false;
			
			// With a business document name configured on the request action, references are
			// scanned in order. The first one whose role contains that name wins.
			if(StringUtils.isNotBlank(opInfo.getRequestAction().getBusinessDocumentName())){
				for(Iterator<Reference> i = references.iterator(); i.hasNext();){
				  Reference reference = (Reference)i.next();
				  String role = reference.getRole();
				  String href = reference.getHref();
				  // A "cid:" href has its first four characters dropped to get the content id. For
				  // example, "cid:part1" becomes "part1", which is the key used to look up the
				  // attachment.
				  if(href.startsWith("cid"))
				     href = href.substring(4);
				  if(StringUtils.contains(role, opInfo.getRequestAction().getBusinessDocumentName())){
					    BCAttachmentData payLoadsData = this.message.getAttachement(href);
		
						EBXMLIBMessagePayload h = new EBXMLIBMessagePayload(payLoadsData);
		
						((EBXMLInboundMsgInterface)mc).setPayload(h.getPayload());
						
						((EBXMLInboundMsgInterface)mc).setBinaryPayload(h.getPayloadAsBytes());
						this.message.getAttachements().remove(payLoadsData);
						found = true;
					    break;
				  }

                  
				}
	

			}
			// With no configured name, or no matching role, the first attachment in the list
			// becomes the payload.
			if(!found){
		
					 BCAttachmentData payLoadsData = (BCAttachmentData)this.message.getAttachements().get(0);
		
					EBXMLIBMessagePayload h = new EBXMLIBMessagePayload(payLoadsData);
					((EBXMLInboundMsgInterface)mc).setPayload(h.getPayload());
					((EBXMLInboundMsgInterface)mc).setBinaryPayload(h.getPayloadAsBytes());
					this.message.getAttachements().remove(payLoadsData);	
			}

		}

	}		
	
	
	/**
	 * Runs only when the sender asked for a signed acknowledgment. It collects the references the
	 * receipt must echo.
	 */
	@Override
	public void afterSetAttachment(MessageContext mc) {
		EBXMLInboundMsgInterface messageContext = (EBXMLInboundMsgInterface)mc; 
		if(messageContext.isAckRequireSigned()){
			try {
				// Re-parses the stored SOAP bytes and looks for the first XML Signature element
				// anywhere under the envelope.
				Document document = XMLUtils.newDocument(new ByteArrayInputStream(this.getSoapAsByteArray()));
				Node ds = document.getDocumentElement().getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
				List<ReferenceType> list;
				EBXMLMSMessageImpl msg = (EBXMLMSMessageImpl)getMessage();
				// A signed message reuses its own ds:Reference list. An unsigned one gets
				// references computed over the document and attachments without signing.
				if(ds != null){
					//signed: use the references of the signature 
					list = msg.getDsReferences();
				}else{
					//not signed: build the references without signing 
					list = EBXMLSignature.generateReferenceTypeWithouSign(document, new EBXMLSignatureCidResolver(msg), msg);
				}
				// The context is updated only when at least one reference was produced.
				if(list != null && list.size() > 0 ){
					messageContext.setReferences(list);
				}
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				throw new InternalErrorException(e);
			} catch (SAXException e) {
				e.printStackTrace();
				throw new InternalErrorException(e);
			} catch (IOException e) {
				e.printStackTrace();
				throw new InternalErrorException(e);
			} catch (EBXMLBuildException e){
				e.printStackTrace();
				throw new InternalErrorException(e);
			}
		}

	}

}
