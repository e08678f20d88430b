/*
 * Builds, secures and checks ebMS 3 SOAP messages for both sending and receiving, keeping the
 * current SOAP envelope as a byte array that every security step reads and then replaces. When
 * sending, packageMessage serializes the message once, and addWSSUserToken, signMessage,
 * addSAML2Assertions and encryptMessage each rewrite that byte array; the signing and encryption
 * steps also set the signed or encrypted flag. When receiving, postValidate runs processWSS for
 * the outer header and then for the ebms-role header, gunzips attachments and moves a decrypted
 * body into the context. It then runs validators that record errors on the context and throw using
 * the first recorded one. setValuesToMessageContext copies parsed header fields into the inbound
 * context, and the is...Needed methods read their answers from the current transaction context
 * held in m_MessageContext.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.ebxmltags.AgreementRef;
import com.tibco.ax.ebms3.ebxmltags.CollaborationInfo;
import com.tibco.ax.ebms3.ebxmltags.Description;
import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.EBMS3ParseException;
import com.tibco.ax.ebms3.ebxmltags.MessageInfo;
import com.tibco.ax.ebms3.ebxmltags.MessageProperties;
import com.tibco.ax.ebms3.ebxmltags.PartInfo;
import com.tibco.ax.ebms3.ebxmltags.PartProperties;
import com.tibco.ax.ebms3.ebxmltags.PartyId;
import com.tibco.ax.ebms3.ebxmltags.PartyInfo;
import com.tibco.ax.ebms3.ebxmltags.PayloadInfo;
import com.tibco.ax.ebms3.ebxmltags.Property;
import com.tibco.ax.ebms3.ebxmltags.PullRequest;
import com.tibco.ax.ebms3.ebxmltags.Schema;
import com.tibco.ax.ebms3.ebxmltags.SignalMessage;
import com.tibco.ax.ebms3.ebxmltags.UserMessage;
import com.tibco.ax.ebms3.mime.EBMS3MimeReader;
import com.tibco.ax.ebms3.opinfo.EBMS3Action;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.RuntimeError;
import com.tibco.ax.ebms3.runtime.exception.BANotFoundException;
import com.tibco.ax.ebms3.runtime.exception.ErrorListException;
import com.tibco.ax.ebms3.runtime.exception.InternalErrorException;
import com.tibco.ax.ebms3.runtime.exception.SoapFaultException;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3SyncReplyContext;
import com.tibco.ax.ebms3.security.BCWSSException;
import com.tibco.ax.ebms3.security.EBMS3Encryption;
import com.tibco.ax.ebms3.security.EBMS3SAML2Assertion;
import com.tibco.ax.ebms3.security.EBMS3SecurityError;
import com.tibco.ax.ebms3.security.EBMS3Signature;
import com.tibco.ax.ebms3.security.EBMS3SignatureException;
import com.tibco.ax.ebms3.security.EBMS3UserNameToken;
import com.tibco.ax.ebms3.security.WSSCredentialHelper;
import com.tibco.ax.ebms3.security.WSSHeaderElement;
import com.tibco.ax.ebms3.security.WSSHeaderProcessor;
import com.tibco.ax.ebms3.soap.BCSOAPException;
import com.tibco.ax.ebms3.soap.SOAP;
import com.tibco.ax.ebms3.soap.SOAPFactory;
import com.tibco.ax.ebms3.util.ComposedObjectValidator;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.ebms3.util.LogicalAndObjectValidator;
import com.tibco.ax.ebms3.util.LogicalOrObjectValidator;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.security.Identity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.soap.MimeHeaders;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Default ebMS 3 behaviour on top of AbstractMessage. The hooks init, postPackageMessage,
 * setAcknowledgement, setDupEliminationElem, findPayload and afterSetAttachment are empty here, so
 * only overriding classes add behaviour through them.
 */
public class DefaultMessage extends AbstractMessage{
	private static final long serialVersionUID = 1531273319239360797L;

	protected DefaultMessage() {
		
	}
	
	public DefaultMessage(MessageContext messageContext)
			throws EBMS3BuildException {
		super(messageContext);
	}

	public DefaultMessage(MessageContext messageContext, int messageType)
			throws EBMS3BuildException {
		super(messageContext, messageType);
	}
	
	/**
	 * Empty here, so this class adds no build work of its own.
	 */
	protected void init() throws EBMS3BuildException{
	}
	
	/**
	 * Wraps an already built or parsed EBMS3Message instead of building one from a context.
	 */
	public DefaultMessage(EBMS3Message message) {
		super(message);
	}

	/**
	 * Returns null at this level, so callers must cope with a missing type name.
	 */
	public String getMessageType() {
		return null;
	}

	
	/**
	 * Adds a WS-Security UsernameToken for the given SOAP role to the stored envelope. A pull uses
	 * the context's authorization token and any other call uses the authentication token. If the
	 * token is missing, or its user or password is null, ErrorListException is thrown before the
	 * envelope is touched. The context must be an EBMS3OBMsgContext or the cast fails. The
	 * returned stream is the buffer whose bytes replace the stored envelope.
	 */
	public OutputStream addWSSUserToken(MessageContext context, String role, boolean isPull) throws Exception {
		EBMS3UserNameToken user = new EBMS3UserNameToken();
		EBMS3OBMsgContext messageContext = (EBMS3OBMsgContext) context;
		String wss_user = null;
		String wss_pass = null;
		if(isPull){
			wss_user = messageContext.getAuthorizationToken() == null ? null : messageContext.getAuthorizationToken().getUser();
			wss_pass = messageContext.getAuthorizationToken() == null ? null : messageContext.getAuthorizationToken().getPassword();
		}else{
			wss_user = messageContext.getAuthenticationToken() == null ? null : messageContext.getAuthenticationToken().getUser();
			wss_pass = messageContext.getAuthenticationToken() == null ? null : messageContext.getAuthenticationToken().getPassword();
		}
		// Both user and password must be non-null; an empty string still passes this check.
		if ( wss_user == null || wss_pass == null ) {
			String statusCode = EBMS3Util.getErrorCode("EBMS3-173124");
			String statusMsg = EBMS3Util.getErrorDescription("EBMS3-173124", null);
			throw new ErrorListException(statusCode, statusMsg, null);
		}

		
		// The result is cast to ByteArrayOutputStream, so the token writer must return one. Its
		// bytes become the envelope that any later signing or encryption step reads.
		OutputStream os = user.addUsernameToken(new ByteArrayInputStream(getSoapAsByteArray()), wss_user, wss_pass, role);
		setSoapAsByteArray(((ByteArrayOutputStream) os).toByteArray());
		return os;
		
	}
	
	/**
	 * Checks the UsernameToken addressed to the role in the stored envelope and returns whatever
	 * EBMS3UserNameToken reports. The context argument plays no part in the result.
	 */
	public boolean authWSSUserToken(MessageContext context, String role) throws Exception {
		EBMS3UserNameToken user = new EBMS3UserNameToken();
		boolean isvalid = false;
		
		isvalid = user.authUsernameToken(new ByteArrayInputStream(getSoapAsByteArray()), role);
		
		return isvalid;
	}


	/**
	 * Encrypts the SOAP body of the stored envelope using credentials built from the context, and
	 * leaves attachments out when the context asks for that. The encrypted bytes then replace the
	 * envelope and the message is flagged encrypted. A BCWSSException is converted into
	 * ErrorListException using its internal code. For an inbound context, a security error
	 * carrying the standard code, origin security and the referenced message ID is also added to
	 * the context. Any other exception is printed and rethrown unchanged.
	 */
	public OutputStream encryptMessage(MessageContext context,String role) throws Exception{

		EBMS3Encryption wssEnc = new EBMS3Encryption();
		WSSCredentialHelper wsch = new WSSCredentialHelper(context);
		EBMS3Message msg = getMessage();
		
		boolean isAttachmentsEncExcluded = EBMS3Util.sIsAttachmentsEncExcluded(context);
		
		try {
			OutputStream os = null;
			os = wssEnc.encryptSOAPBody(new ByteArrayInputStream(getSoapAsByteArray()),wsch, role, isAttachmentsEncExcluded, msg);
			setSoapAsByteArray(((ByteArrayOutputStream) os).toByteArray());
			setEncrypted(true);
			return os;
			
			} 
		
		catch(BCWSSException ewss)
		{
			String errorMsg = ewss.getStatusMessage();
			// The description template gets a blank first slot and the status message in the
			// second.
			String[] params = {"",errorMsg};
			String errorCode = EBMS3Util.getErrorCode(ewss.getInternalErrCode());
			errorMsg = EBMS3Util.getErrorDescription(ewss.getInternalErrCode() , params);
			
			if(context instanceof EBMS3IBMsgContext){
				EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext)context;
				EBMS3SecurityError error = new EBMS3SecurityError(ewss.getStdErrCode(), ewss.getStdShortDes(),ewss.getStdErrSev(), ewss.getStdErrCategory());
				error.setOrigin("security");
				error.setRefToMessageInError(messageContext.getRefToMessageID());
				error.setDescription(errorMsg);
				error.setErrorDetail(ewss.getMessage());
				messageContext.addRuntimeError(error);
			}
			BCTrace trace = null;
			if(trace == null){
				trace = TracerFactory.dft();
			}
			// The status message is logged at debug level and the whole exception at error level.
			trace.debug(ewss.getStatusMessage());
			trace.error(ewss);
			throw new ErrorListException(errorCode, errorMsg);
		} 
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Adds a signed SAML 2 assertion naming the sending participant to the stored envelope, using
	 * the signing identity and algorithm URL taken from the context. If the algorithm cannot be
	 * resolved, ErrorListException is thrown with the lookup's status message. On success the
	 * message is flagged both signed and as carrying the SAML security, and the new bytes replace
	 * the envelope.
	 */
	public OutputStream addSAML2Assertions(MessageContext context)throws Exception{
		// get the signing identity and signing algorithim
		Identity signWithIdentity = EBMS3MessagesUtil.getSigningIdentity(context);
		String sigAlgo = "";
		String errorMsgAlgo = "";

		try{
			sigAlgo = WSSCredentialHelper.getSigningAlgURL(context);
		}catch(BCWSSException ewss){ 
			ewss.printStackTrace();
			sigAlgo = null;
			errorMsgAlgo = ewss.getStatusMessage();
			String errorcode = EBMS3Util.getErrorCode("EBMS3-173134");
			throw new ErrorListException(errorcode, errorMsgAlgo);
		}
		EBMS3Message msg = getMessage();
		// The context decides whether attachments are excluded from the signature; the flag is
		// passed on together with the message object.
		boolean isAttachmentsSigExcluded = EBMS3Util.sIsAttachmentsSigExcluded(context);
		EBMS3SAML2Assertion saml2Assertion = new EBMS3SAML2Assertion();
		//add the SAML2 assertion to the soap message
		OutputStream os = null;
		
		//get from party name
		String fromParticipantName = context.getFromParticipantName();
		
		os = saml2Assertion.addSAML2Assertion(new ByteArrayInputStream(getSoapAsByteArray()), signWithIdentity, sigAlgo, isAttachmentsSigExcluded, msg, fromParticipantName);
		//set the signed flag.
		setSigned(true);
		setAddedATOOrSBRSAMLSecurity(true);
		setSoapAsByteArray(((ByteArrayOutputStream) os).toByteArray());
		
		return os;
	}
	
	/**
	 * Processes the WS-Security header addressed to the given role. When there is no such header
	 * it returns false and changes nothing. Otherwise it records which features the header carries
	 * and passes the envelope to WSSHeaderProcessor together with the sending and receiving
	 * participant names. The processed bytes then replace the envelope and it returns true. A
	 * BCWSSException from the processor reaches the caller. postValidate calls this twice, first
	 * with a null role and then with ebms.
	 */
	public boolean processWSS(MessageContext context, String role, String basedir, BCTrace trace) throws BCWSSException{
		WSSHeaderProcessor wssProcessor = new WSSHeaderProcessor();
		WSSCredentialHelper wsch = new WSSCredentialHelper(context);
		wssProcessor.setWSSInfo(new ByteArrayInputStream(getSoapAsByteArray()), role);
		if(!wssProcessor.hasWSSHeader())
			return false;
		
		OutputStream baos = new ByteArrayOutputStream();		
		boolean sign = wssProcessor.isSigned();
		boolean encrypt = wssProcessor.isEncrypted();
		boolean usrtoken = wssProcessor.isUsrToken();
		boolean encryptAssertion = wssProcessor.isEncryptedAssertion();
		// only a WSS header outside the ebms role sets the signed and encrypted flags
		// if(role==null) -> soap header is not inside the messaging header
		if(role==null || !role.contains("ebms")){
			setSigned(sign);
			setEncrypted(encrypt);
			if(context instanceof EBMS3IBMsgContext){
				EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext)context;
				ibMsgContext.setSigned(sign);
				ibMsgContext.setEncrypted(encrypt);;
			}
		}
		// The username-token and encrypted-assertion flags only move from false to true. A feature
		// found by either of the two passes therefore stays recorded after the second pass.
		if(!hasUserNameToken())
			setIfUserNameToken(usrtoken);
		
		if(!isEncryptedAssertion())
			setEncryptedAssertion(encryptAssertion);

		EBMS3Message msg = getMessage();
		// get party name
		IParticipant partner = context.getFromParticipant();
		String tpName = null; 
		if(partner!=null) {
			tpName = partner.getName();	
		}
		
		//get party hostname
		IParticipant partnerTo = context.getToParticipant();
		String hostName = null;
		if(partnerTo!=null){
			hostName = partnerTo.getName();
		}
		// The envelope is read again from the stored bytes, so the result of an earlier pass is
		// the input to this one.
		baos = wssProcessor.processWSSHeader(new ByteArrayInputStream(getSoapAsByteArray()), wsch, sign, encrypt, usrtoken, encryptAssertion, role, tpName, hostName, msg, basedir, trace);
		setSoapAsByteArray(((ByteArrayOutputStream) baos).toByteArray());
		return true;
	}

	
	/**
	 * Signs the listed header elements of the stored envelope. It uses the context's signing
	 * identity and algorithm, and the key info type configured for the context. When both the
	 * identity and the algorithm are present, the signed bytes replace the envelope and the
	 * message is flagged signed. Otherwise it throws ErrorListException. A missing identity uses
	 * the described signing error, a failed algorithm lookup uses the lookup's status message, and
	 * an inbound context also receives an EBMS:0101 FailedAuthentication security error.
	 */
	public OutputStream signMessage(MessageContext context,Vector<WSSHeaderElement> elemsToBeSigned) 
		throws EBMS3SignatureException{
		EBMS3Signature sig = new EBMS3Signature();
		// Set the key info type used in the signature
		sig.setSigningProperties("KeyInfoType", EBMS3Util.getDsigKeyInfoType(context));
		// Get ref to the message we have to sign
		EBMS3Message msg = getMessage();
		// get the signing identity and signing algorithim
		Identity signWithIdentity = EBMS3MessagesUtil.getSigningIdentity(context);
		String sigAlgo = "";
		String errorMsgAlgo = "";

		// A failed algorithm lookup does not throw here. sigAlgo becomes null and the status
		// message is kept for the error raised below.
		try{
			sigAlgo = WSSCredentialHelper.getSigningAlgURL(context);
		}catch(BCWSSException ewss){ 
			ewss.printStackTrace();
			sigAlgo = null;
			errorMsgAlgo = ewss.getStatusMessage();
		}
		//sign the message
		if(signWithIdentity != null && sigAlgo != null) {
			boolean isAttachmentsSigExcluded = EBMS3Util.sIsAttachmentsSigExcluded(context);
			//sign the soap body
			OutputStream os = null;
			os = sig.signwss(new ByteArrayInputStream(getSoapAsByteArray()), signWithIdentity, elemsToBeSigned, sigAlgo, isAttachmentsSigExcluded, msg);
			//set the signed flag.
			setSigned(true);
			setSoapAsByteArray(((ByteArrayOutputStream) os).toByteArray());
			return os;
		} 
		String[] params = {"message","signed"};
		String errorMsg = "";
		String errorCode = EBMS3Util.getErrorCode("EBMS3-173106");
		// The identity is checked first, so when both the identity and the algorithm are missing,
		// the identity's description is the one reported.
		if(signWithIdentity==null){
			errorMsg = EBMS3Util.getErrorDescription("EBMS3-173106", params);
		} else if(sigAlgo==null){
			errorMsg = errorMsgAlgo;
		}

		if(context instanceof EBMS3IBMsgContext){
			EBMS3IBMsgContext messageContext = (EBMS3IBMsgContext)context;
			EBMS3SecurityError error = new EBMS3SecurityError("EBMS:0101", "FailedAuthentication", "failure", "Processing");
			error.setOrigin("security");
			error.setRefToMessageInError(messageContext.getRefToMessageID());
			error.setDescription(errorMsg);
			messageContext.addRuntimeError(error);
		}
		throw new ErrorListException(errorCode, errorMsg);

	}
	
	/**
	 * Returns true without inspecting the message or the context.
	 */
	public boolean varifySigedMessage(MessageContext context) throws EBMS3ParseException{
		return true;
	}
	
	/**
	 * Runs after parsing on an inbound message. It processes both WS-Security headers, gunzips
	 * attachments, moves a decrypted body into the context, then runs the feature, payload-info
	 * and role validators. A security failure becomes a security error on the context plus
	 * ErrorListException. Each validator failure adds an error to the context and throws. Returns
	 * true when every check passes. The context must implement EBMS3InboundMsgInterface and have a
	 * from-participant, or the cast or the name lookup fails.
	 */
	public boolean postValidate(MessageContext mc) {
		EBMS3InboundMsgInterface messageContext = (EBMS3InboundMsgInterface)mc;
		String basedir = PropertyUtil.sGetBCSharedTempDir();
		// The sending participant's name is passed to the calls that save attachments and bodies
		// as temporary files.
		String tpName = mc.getFromParticipant().getName();
		
		BCTrace trace = TracerFactory.getTracer();
		
		//parse body
		AbstractMessage message;
		byte[] soapBytes;
		boolean wss_done = false;
		try{
			// The outer header is processed before the ebms-role header. Each pass rewrites the
			// envelope, so the second pass works on the output of the first.
			wss_done = processWSS(mc, null, basedir, trace);
			wss_done = processWSS(mc, "ebms", basedir, trace);
		}catch(BCWSSException ewss){
			Exception subExp = ewss.getSubException();
			String errorMsg = ewss.getStatusMessage() == null ? "" : ewss.getStatusMessage();
			// The sub-exception text is appended unless it contains the phrase No message with ID.
			// In that case only the status message is kept, and that value may be null.
			if(subExp != null && subExp.getMessage() != null && !subExp.getMessage().contains("No message with ID"))
				errorMsg += " " + subExp.getMessage();
			else
				errorMsg = ewss.getStatusMessage();
			
			String service = messageContext.getService() == null ? "" : messageContext.getService();
			String action = messageContext.getAction() == null ? "" : messageContext.getAction();
			// The template gets a blank first slot, then service, action and the combined message
			// text; a null service or action becomes empty.
			String[] params = {"", service, action, errorMsg};
			String errorCode = EBMS3Util.getErrorCode(ewss.getInternalErrCode());
			errorMsg = EBMS3Util.getErrorDescription(ewss.getInternalErrCode() , params);
			EBMS3SecurityError error = new EBMS3SecurityError(ewss.getStdErrCode(), ewss.getStdShortDes(),ewss.getStdErrSev(), ewss.getStdErrCategory());
			error.setOrigin("security");
			error.setRefToMessageInError(messageContext.getRefToMessageID());
			error.setDescription(errorMsg);
			error.setErrorDetail(ewss.getMessage());
			messageContext.addRuntimeError(error);
			throw new ErrorListException(errorCode, errorMsg);
		}
				
		// Attachments are gunzipped only after both security passes have finished and before the
		// body is read.
		DeCompressAttachments(basedir, tpName, trace,mc);
		
		// When the message is flagged encrypted, the body is read back out of the envelope held by
		// the message in the context, not out of this object.
		if (encrypted) {
			message = ((EBMS3InboundMsgInterface)mc).getMessage();
			soapBytes = message.getSoapAsByteArray();
			String content = null;
			Node child = null;
			try {
				MimeHeaders mhs = new MimeHeaders();
				// The envelope is parsed as SOAP 1.2 with an application/soap+xml content type;
				// any parse failure is wrapped in InternalErrorException.
				mhs.addHeader("content-type", "application/soap+xml");
				
				
				SOAP soap = SOAPFactory.parseSOAP(mhs, new ByteArrayInputStream(soapBytes),
						"SOAP 1.2 Protocol");
				
				Element soapBodyElement = soap.getFirstBodyElement();
				
				
				if (soapBodyElement != null) {
					content = EBMS3Util.w3cElement2String(soapBodyElement);
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new InternalErrorException(e);
			}
			
			// A body of up to EBMS3Util.fileSizeThresHold characters goes into the context as a
			// string. A longer body is written to a temporary file, whose path becomes both the
			// context's payload file reference and the message's body element. For example, with a
			// threshold of 1000, a 1000-character body stays inline and a 1001-character body goes
			// to a file.
			if(content!=null && content.length()>0){	
				if(content.length() <= EBMS3Util.fileSizeThresHold ){
				
					((EBMS3InboundMsgInterface)mc).setPayload(content);
					if(child!=null) {
						EBMS3Message msg = message.getMessage();
					if (msg != null)
						msg.setBodyElement((Element) child);
					}
				}
				else{
					String origPayloadFileRef = ((EBMS3InboundMsgInterface)mc).getPayloadFileRef();
					// if a file has been used as a temp previously, try delete it.
					try{
						if(origPayloadFileRef!=null){
							File file = new File(origPayloadFileRef);
							if(file!=null && file.exists()) {
								file.delete();
							}
						}
					} 
					catch(Exception e) {
						trace.warn("Error occurs while deleting the temporary file: "+origPayloadFileRef);
					}
					
					// The new file replaces the earlier reference. A failure to delete the older
					// file above is only logged as a warning and does not stop processing.
					File payloadfile = EBMS3MimeReader.sSaveAttachment(content, basedir, tpName, trace);
					((EBMS3InboundMsgInterface)mc).setPayloadFileRef(payloadfile.getAbsolutePath());
					getMessage().setBodyElement(payloadfile.getAbsolutePath());
				}
				
			}
		}
		// Feature check. Only the first reported error is added to the context, and the exception
		// is built from the context's first runtime error. On success, the message's reference ID
		// becomes the context's message part identifier.
		if(this.message != null){
			LogicalAndObjectValidator logicalAndObjectValidator = new LogicalAndObjectValidator();
			logicalAndObjectValidator.addFilter(new EBMS3MessageAnalyzer.FeatureNotSupportedValidator(getMessage()));
			logicalAndObjectValidator.complies();
			if(logicalAndObjectValidator.getErrors().size()>0){
				Iterator<EBMS3MessageValidationError> i = logicalAndObjectValidator.getErrors().iterator();
				while(i.hasNext()){
					EBMS3MessageValidationError error = (EBMS3MessageValidationError) i.next();
					((EBMS3InboundMsgInterface)mc).addRuntimeError(error);
					break;
				}
				throw new ErrorListException(((RuntimeError)((EBMS3InboundMsgInterface)mc).getRuntimeError().get(0)).getErrorCode(),
						((RuntimeError)((EBMS3InboundMsgInterface)mc).getRuntimeError().get(0)).getErrorMsg());
			}else{
				((EBMS3InboundMsgInterface)mc).setMessagePartIdentifier(this.message.getReferenceId());
			}
		}
			
		// Payload info is validated only for user messages that carry a PayloadInfo element. It
		// follows the same add-then-throw pattern and sets the part identifier again on success.
		if(this.message.hasUserMessage() && this.message.getUserMessage().getPayloadInfo()!=null){
			LogicalAndObjectValidator logicalAndObjectValidator = new LogicalAndObjectValidator();
			logicalAndObjectValidator.addFilter(new EBMS3MessageAnalyzer.PayloadInfoValidator(getMessage()));
			logicalAndObjectValidator.complies();
			if(logicalAndObjectValidator.getErrors().size()>0){
				Iterator<EBMS3MessageValidationError> i = logicalAndObjectValidator.getErrors().iterator();
				while(i.hasNext()){
					EBMS3MessageValidationError error = (EBMS3MessageValidationError) i.next();
					((EBMS3InboundMsgInterface)mc).addRuntimeError(error);
					break;
				}
				throw new ErrorListException(((RuntimeError)((EBMS3InboundMsgInterface)mc).getRuntimeError().get(0)).getErrorCode(),
						((RuntimeError)((EBMS3InboundMsgInterface)mc).getRuntimeError().get(0)).getErrorMsg());
			}else{
				((EBMS3InboundMsgInterface)mc).setMessagePartIdentifier(this.message.getReferenceId());
			}
		}
		
		// Every user message goes through role checking, which works on the context rather than on
		// the message; signal messages skip it.
		if(this.message.hasUserMessage()){
			LogicalAndObjectValidator logicalAndObjectValidator = new LogicalAndObjectValidator();
			logicalAndObjectValidator.addFilter(new EBMS3MessageAnalyzer.RoleValidator(mc));
			logicalAndObjectValidator.complies();
			if(logicalAndObjectValidator.getErrors().size()>0){
				Iterator<EBMS3MessageValidationError> i = logicalAndObjectValidator.getErrors().iterator();
				while(i.hasNext()){
					EBMS3MessageValidationError error = (EBMS3MessageValidationError) i.next();
					((EBMS3InboundMsgInterface)mc).addRuntimeError(error);
					break;
				}
				throw new ErrorListException(((RuntimeError)((EBMS3InboundMsgInterface)mc).getRuntimeError().get(0)).getErrorCode(),
						((RuntimeError)((EBMS3InboundMsgInterface)mc).getRuntimeError().get(0)).getErrorMsg());
			}
		}
		return true;
	}
	
	/**
	 * Checks that the keys the configured settings need are available. A signing key is needed
	 * when the response requires non-repudiation (counted only while processing a request) or a
	 * signed acknowledgement. An encryption certificate is needed when the operation encrypts
	 * documents. The first gap found adds an inconsistency error to the passed context and throws
	 * ErrorListException. The transaction and keys are read from the stored m_MessageContext.
	 */
	private void otherConsistenceValidation(MessageContext mc) {
		EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
		trx.getRequestAction();
		EBMS3Action resActionSettings = trx.getResponseAction();
		
		boolean inconsistent = false;
		
		// For example, take a request being processed whose response action requires NR, with no
		// signed acknowledgement and no signing key: inconsistent becomes true. The same setup
		// outside request processing passes, because only the signed-acknowledgement setting
		// counts there.
		if(trx.isProcessRequest()){
			if(resActionSettings !=null && (resActionSettings.isRequireNr() || isAckSignedNeeded()) 
					&& EBMS3Util.getSigningKey(this.m_MessageContext) == null) {
				inconsistent = true;
			} else {
				inconsistent = false;
			}
			
		} else {
			if(resActionSettings !=null && isAckSignedNeeded()
					&& EBMS3Util.getSigningKey(this.m_MessageContext) == null) {
				inconsistent = true;
			} else {
				inconsistent = false;
			}
		} 
		
		if(inconsistent) {
			EBMS3MessageValidationError error = new EBMS3MessageValidationError("EBMS3-173109",new String[]{"need Signing Key"}, "Inconsistent", "failure", null, null);
			((EBMS3InboundMsgInterface)mc).addRuntimeError(error);
			throw new ErrorListException(error.getErrorCode(),
						error.getErrorMsg());
		}
		
		
		// The encryption certificate is checked only after the signing check has passed, so at
		// most one of the two errors is raised.
		if (trx.getOperationInfo().getEncryptDoc() && EBMS3Util.getEncryptionCert(m_MessageContext) == null) {
			EBMS3MessageValidationError error = new EBMS3MessageValidationError("EBMS3-173109",new String[]{"need Encryption Cert"}, "Inconsistent", "failure", null, null);
			((EBMS3InboundMsgInterface)mc).addRuntimeError(error);
			throw new ErrorListException(error.getErrorCode(),
						error.getErrorMsg());
			
		}
				
	}

	public void postPackageMessage(MessageContext context)throws EBMS3BuildException{
	}

	protected void setAcknowledgement() throws EBMS3BuildException {
	}
	
	/**
	 * Runs the version validator on the message. Unlike postValidate, it adds every reported error
	 * to the context, then throws using the context's first runtime error. A failure throws rather
	 * than returning false.
	 */
	protected  boolean versionValidate(MessageContext mc){
		LogicalAndObjectValidator logicalAndObjectValidator = new LogicalAndObjectValidator();
		logicalAndObjectValidator.addFilter(new EBMS3MessageAnalyzer.VersionValidator(getMessage()));
		logicalAndObjectValidator.complies();
		if(logicalAndObjectValidator.getErrors().size()>0){
			Iterator<EBMS3MessageValidationError> i = logicalAndObjectValidator.getErrors().iterator();
			while(i.hasNext()){
				EBMS3MessageValidationError error = (EBMS3MessageValidationError) i.next();
				((EBMS3InboundMsgInterface)mc).addRuntimeError(error);
				
			}
			throw new ErrorListException(((RuntimeError)((EBMS3InboundMsgInterface)mc).getRuntimeError().get(0)).getErrorCode(),
					((RuntimeError)((EBMS3InboundMsgInterface)mc).getRuntimeError().get(0)).getErrorMsg());
		}
		return true;
	}
	
	/**
	 * Registers the inbound setting checks on the given composite validator. Duplicate elimination
	 * comes first, through the overridable addDupEliminationValidator, followed by acknowledgement
	 * requested, acknowledgement with NR, signature and message order. The context must implement
	 * EBMS3InboundMsgInterface.
	 */
	public void addValidator(ComposedObjectValidator logicalAndObjectValidator, MessageContext mc) {
		addDupEliminationValidator(logicalAndObjectValidator, mc);
		logicalAndObjectValidator.addFilter(new EBMS3MessageAnalyzer.SettingInconsistentValidator4AckRequested((EBMS3InboundMsgInterface)mc));
		logicalAndObjectValidator.addFilter(new EBMS3MessageAnalyzer.SettingInconsistentValidator4AckRequestedNR((EBMS3InboundMsgInterface)mc));
		logicalAndObjectValidator.addFilter(new EBMS3MessageAnalyzer.SettingInconsistentValidator4Signature((EBMS3InboundMsgInterface)mc));
		logicalAndObjectValidator.addFilter(new EBMS3MessageAnalyzer.MessageOrderValidator(getMessage()));
	}
	
	/**
	 * Overriding this changes only the duplicate-elimination check; addValidator still registers
	 * the other checks.
	 */
	public void addDupEliminationValidator(ComposedObjectValidator logicalAndObjectValidator, MessageContext mc) {
		logicalAndObjectValidator.addFilter(new EBMS3MessageAnalyzer.SettingInconsistentValidator4DuplicateElimination((EBMS3InboundMsgInterface)mc));
	}
	
	/**
	 * The version check runs first and throws on failure. The remaining checks are combined in a
	 * LogicalAndObjectValidator, every error is added to the context, and the context's first
	 * error is thrown; on success it returns true.
	 */
	public boolean validate(MessageContext mc) {
		if(!versionValidate(mc)) return false;
		LogicalAndObjectValidator logicalAndObjectValidator = new LogicalAndObjectValidator();
		addValidator(logicalAndObjectValidator, mc);
		logicalAndObjectValidator.complies();
		if(logicalAndObjectValidator.getErrors().size()>0){
			Iterator<EBMS3MessageValidationError> i = logicalAndObjectValidator.getErrors().iterator();
			while(i.hasNext()){
				EBMS3MessageValidationError error = (EBMS3MessageValidationError) i.next();
				((EBMS3InboundMsgInterface)mc).addRuntimeError(error);
				
			}
			throw new ErrorListException(((RuntimeError)((EBMS3InboundMsgInterface)mc).getRuntimeError().get(0)).getErrorCode(),
					((RuntimeError)((EBMS3InboundMsgInterface)mc).getRuntimeError().get(0)).getErrorMsg());
		}
		return true;
	}

	/**
	 * Checks party IDs and the operation through a LogicalOrObjectValidator, but only for user
	 * messages; signal messages add no filters. When errors are reported, the first one is added
	 * to the context, the message type is set to Error and BANotFoundException is thrown with that
	 * error's code and text.
	 */
	public boolean preValidate(MessageContext mc) {
		
		LogicalOrObjectValidator validator = new LogicalOrObjectValidator();
		if(message.hasUserMessage()) {
			
			validator.addFilter(new EBMS3MessageAnalyzer.PartyIdValidator(message));
			((UserMessage) message.getMessaging().getUserMessage().get(0)).getCollaborationInfo().getAction();
			
			validator.addFilter(new EBMS3MessageAnalyzer.OperationValidator(message,mc));
			validator.complies();
			
		}
		if(validator.getErrors().size()>0){
			Iterator<EBMS3MessageValidationError> i = validator.getErrors().iterator();
			while(i.hasNext()){
				EBMS3MessageValidationError error = (EBMS3MessageValidationError) i.next();
				((EBMS3InboundMsgInterface)mc).addRuntimeError(error);
				
				message.setMessageType("Error");
				throw new BANotFoundException(error.getErrorCode(), error.getErrorMsg());
				
			}
			return false;
		}
		return true;
		
	}
	
	/**
	 * Serializes the message into the stream, and does nothing if it is already packaged. When the
	 * stream is a ByteArrayOutputStream, its bytes become the stored envelope and the stream is
	 * reset. The caller therefore gets an empty buffer back, and later security steps work from
	 * the stored copy. Build, SOAP and IO failures are wrapped in EBMS3BuildException and leave
	 * the packaged flag unset.
	 */
	public void packageMessage(OutputStream ostream) throws EBMS3BuildException{
		if(isPackaged()) return;
		
		try{
			EBMS3SoapEnv.buildMessage(ostream, message);
			if(ostream instanceof ByteArrayOutputStream) {
				ByteArrayOutputStream tmp = (ByteArrayOutputStream) ostream;
				setSoapAsByteArray(tmp.toByteArray());
				tmp.reset();
			}
		}catch(B2BException e){ 
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		} catch (BCSOAPException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		}
		setPackaged(true);
	}

	/**
	 * Copies the parsed header into the inbound context. When there is a SOAP fault, only the
	 * fault and its text are stored. Otherwise the context receives this message, and becomes the
	 * stored context if none is held yet. User messages supply MPC, collaboration, party,
	 * property, payload and body data, while signal messages supply pull-request data when
	 * present. In both cases MessageInfo then supplies the message ID, the reference ID and the
	 * timestamp.
	 */
	public void setValuesToMessageContext(EBMS3InboundMsgInterface mc) {
		if(getSoapFault()!=null){
			mc.setExtraInfo(getSoapFault().toString());
			mc.setSoapFault(getSoapFault());
		}else{
			mc.setMessage(this);
			if(m_MessageContext == null){
				m_MessageContext = (MessageContext)mc;
			}
			MessageInfo messageInfo = null;
			boolean isUserMessage = message.hasUserMessage();
			if(isUserMessage){
				UserMessage userMsg = message.getUserMessage();
				String mpc = userMsg.getMpc();
				// A null MPC is stored as an empty string.
				mc.setMpc(mpc == null ? "" : mpc);
				messageInfo = userMsg.getMessageInfo();
				CollaborationInfo colla = userMsg.getCollaborationInfo();
				mc.setAckRequested(message.isMshAckOnly());
				mc.setAction(colla.getAction());
				mc.setConversationID(colla.getConversationId());
				mc.setService(colla.getService().getValue());
				mc.setServiceType(colla.getService().getType());
				AgreementRef aRef = colla.getAgreementRef();
				if(aRef!=null){
					mc.setAgreementRefValue(aRef.getValue());
					mc.setAgreementRefType(aRef.getType());
					mc.setPMode(aRef.getPmode());
				}
				mc.setCurrentAction(colla.getAction());
				// The current service is the service type and value joined by a colon, or the bare
				// value when the type is empty. For example, type T with value S gives T:S, and an
				// empty type with value S gives S.
				String psp = StringUtils.isEmpty(colla.getService().getType())?"":colla.getService().getType()+":";
				mc.setCurrentServcice(psp+colla.getService().getValue());
				PartyInfo partyInfo = userMsg.getPartyInfo();
				// Only the first PartyId of From and of To is used; an empty list fails on get(0).
				List<PartyId> partyIds = partyInfo.getFrom().getPartyId();
				PartyId pid = partyIds.get(0);
				// A blank party type is stored as the text NULL.
				mc.setFromDomain(getDomainType(pid.getType(), pid.getValue(), true));
				mc.setFromID(pid.getValue());
				partyIds = partyInfo.getTo().getPartyId();
				pid = partyIds.get(0);
				mc.setToDomain(getDomainType(pid.getType(), pid.getValue(), false));
				mc.setToID(pid.getValue());
				mc.setFromRole(partyInfo.getFrom().getRole());
				mc.setToRole(partyInfo.getTo().getRole());
				
				MessageProperties msgProps = userMsg.getMessageProperties();
				if(msgProps!=null){
					List<Property> properties = msgProps.getProperty();
					if(properties!=null  && !properties.isEmpty()){
						// Properties are keyed by their position starting at 1, and each maps to a
						// small name/value map. For example, the second property ends up under key
						// 2. Nothing is set when the list is null or empty.
						HashMap msgPropMap = new HashMap();
						int s = properties.size();
						for(int i=0;i<s;i++){
							Property p = properties.get(i);
							HashMap pMap = new HashMap();
							pMap.put("name", p.getName());
							pMap.put("value", p.getValue());
							msgPropMap.put(i+1, pMap);
						}
						mc.setMsgProps(msgPropMap);
					}
				}
				PayloadInfo payloadInfo = userMsg.getPayloadInfo();
					if(payloadInfo!=null){
					if(payloadInfo.getPartInfo()!=null && payloadInfo.getPartInfo().size()>0){
						String docName = null;
						HashMap payloadInfoMap = new HashMap(); 
						List<PartInfo> partInfos = payloadInfo.getPartInfo();
						int s = partInfos.size();
						for(int i=0;i<s;i++){
							PartInfo  partInfo = partInfos.get(i);
							HashMap partInfoMap = new HashMap();
							String href = partInfo.getHref();
							Description des = partInfo.getDescription();
							Schema schema = partInfo.getSchema();
							PartProperties partProperties = partInfo.getPartProperties();
							// Href prefixes are stripped, so #part1 becomes part1 and cid:abc
							// becomes abc. Other values, including blank ones, are stored as
							// given.
							if(StringUtils.isNotBlank(href)){
								if(href.startsWith("#")){
									href = href.substring(1);
								}
								else if(href.startsWith("cid:")){
									href = href.substring(4);;
								}
							}
							partInfoMap.put("href", href);
							// A description is stored only when it is not blank.
							if(des!=null && StringUtils.isNotBlank(des.getValue())){
								partInfoMap.put("Description", des.getValue());
							}
							if(schema !=null){
								// Each schema attribute is added only when it is not blank, but
								// the Schema map is stored even if all three attributes are blank.
								HashMap schemaMap = new HashMap();
								String location = schema.getLocation();
								String version = schema.getVersion();
								String namespace = schema.getNamespace();
								if(StringUtils.isNotBlank(location))
									schemaMap.put("location", location);
								if(StringUtils.isNotBlank(version))
									schemaMap.put("version", version);
								if(StringUtils.isNotBlank(namespace))
									schemaMap.put("namespace", namespace);
								partInfoMap.put("Schema", schemaMap);
							}
							if(partProperties!=null){
								HashMap partPropMap = new HashMap();
								List<Property> properties = partProperties.getProperty();
								if(properties!=null){
									// Part properties are keyed by name, so a repeated name keeps
									// its last value. A property named CompressionType also sets
									// the context's compression type; when there are several
									// across all parts, the last one read wins.
									HashMap<String,String> propMap = new HashMap<String, String>();
									int psize = properties.size();
									for(int j = 0; j<psize;j++){
										Property property = properties.get(j);
										propMap.put(property.getName(), property.getValue());
										if(property!=null && "CompressionType".equals(property.getName())){
											String compressValue = property.getValue();
											mc.setCompressionType(compressValue);
										}
										
									}
									partPropMap.put("Property",propMap);
								}
								partInfoMap.put("PartProperties", partPropMap);
							}
							// Unlike message properties, parts are keyed by position starting at
							// 0.
							payloadInfoMap.put(i, partInfoMap);
						}
						mc.setPayloadInfo(payloadInfoMap);
					}
				}
				// An Element body is converted into a string payload. A String body is taken as a
				// file path, which is the form postValidate stores for large decrypted bodies.
				Object bodyElement = message.getBodyElement();
				if(bodyElement instanceof Element){
					String bodyStr = null;
					if(bodyElement !=null)
						bodyStr = EBMS3Util.w3cElement2String((Element)bodyElement);
					mc.setPayload(bodyStr);
				}else if(bodyElement instanceof String){ 
					mc.setPayloadFileRef((String)bodyElement);
				}
				
				
			}else{
				SignalMessage sigMsg = message.getSignalMessage();
				messageInfo = sigMsg.getMessageInfo();
				if(sigMsg.getPullRequest()!=null){
					PullRequest pullReqMsg = sigMsg.getPullRequest();
					String mpc = pullReqMsg.getMpc();
						// A null MPC, or one equal to the default MPC URI, is stored as empty; any
						// other MPC is stored unchanged.
						if(mpc != null && !StringUtil.equals(mpc, "http://docs.oasis-open.org/ebxml-msg/ebms/v3.0/ns/core/200704/defaultMPC")){
							mc.setMpc(mpc);
						}
						else 
							mc.setMpc("");
						// The pull request's referenced message ID becomes the pulled message ID.
						mc.setPullRequest(true);
					mc.setPulledMsgId(pullReqMsg.getRefMsgId());
				}
			}
			if(messageInfo !=null){
				mc.setRefToMessageID(messageInfo.getRefToMessageId());
				// When the context holds a pulled message ID, it replaces the reference ID taken
				// from MessageInfo.
				if(mc.getPulledMsgId()!=null)
					mc.setRefToMessageID(mc.getPulledMsgId());
				mc.setMessageId(messageInfo.getMessageId());
				// The message timestamp is stored as milliseconds since the epoch.
				mc.setTimeStamp(messageInfo.getTimestamp().toGregorianCalendar().getTimeInMillis());
				// On a synchronous-reply context, the current message ID is the referenced message
				// ID when there is one, and otherwise this message's own ID.
				if(mc instanceof EBMS3SyncReplyContext){
					if(messageInfo.getRefToMessageId() != null){
						mc.setCurrentMessageID(messageInfo.getRefToMessageId());
						
					}else
						mc.setCurrentMessageID(messageInfo.getMessageId());
					
				}
			}
		}

	}
	
	/**
	 * Returns the party type unchanged, or the literal text NULL when the type is null, empty or
	 * only whitespace. For example, type " " gives NULL and type T gives T.
	 */
	private String getDomainType(String type, String id, boolean isFrom) {
		String domain = null;
		EBMS3InboundMsgInterface messageContext =(EBMS3InboundMsgInterface)m_MessageContext;
		if(StringUtils.isBlank(type)) {
			domain = "NULL";
			return domain;
		}
		return type;
	}
	
	/**
	 * For user messages, sets the collaboration action to the name of the current transaction
	 * action, creating a CollaborationInfo when there is none. It then calls
	 * setDupEliminationElem, which is empty at this level.
	 */
	protected void setExtensionElement() throws EBMS3BuildException {
		if(message.hasUserMessage()) {
			CollaborationInfo colla = message.getUserMessage().getCollaborationInfo();
			if(colla == null) 
				colla = new CollaborationInfo();
			colla.setAction(((EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext()).getCurrentAction().getActionName());
			message.getUserMessage().setCollaborationInfo(colla);
		}
		
		setDupEliminationElem();
		
	}
	
	protected void setDupEliminationElem() {
		
	}

	/**
	 * Answers from the current transaction context of the stored m_MessageContext, which must be
	 * set before this and the similar methods below are called.
	 */
	public boolean isAckNeeded() {
		EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
		return trx.isAckRequested();
	}
	
	public boolean isAckSignedNeeded() {
		EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
		return trx.isAckSigned();
	}
	
	/**
	 * A sync reply is needed for every sync mode except callback, compared ignoring case. A null
	 * mode also counts as needing a sync reply.
	 */
	public boolean isSyncReplyNeeded() {
		EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
		if(!"callback".equalsIgnoreCase(trx.getCurrentAction().getSyncMode())){
			return true;
		}
		return false;
	}

	public boolean isDupEliminationNeeded() {
		EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
		return trx.isDupElimination();
	}
	
	/**
	 * Error messages never need NR. For two way push and pull operations the
	 * push/pull state decides which action setting applies; otherwise the
	 * current action's setting is used.
	 */
	
	public boolean isNRNeeded() {


		// For example, in a two-way push-and-pull operation started by the host with push/pull
		// state 3, the response action's pull-request NR setting decides. State 1 uses the request
		// action's NR setting, and any other state uses the response action's pull-response
		// setting. For other operations, or without a response action, the current action decides,
		// and false is returned when there is no current action.
		if(this instanceof ErrorMessage) {
			return false;
		}
		EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
		
		boolean isPullingOfTwoway = trx.getOperationInfo().isTwoWayPushAndPull()&&trx.isHostInitiated()&&trx.getPushPullState()==3;
		
		if(trx.getOperationInfo().isTwoWayPushAndPull()&&trx.getResponseAction()!=null){
			if(isPullingOfTwoway){
				return trx.getResponseAction().isRequireTWPullReqNr();
			}else if(1==trx.getPushPullState()){
				return trx.getRequestAction().isRequireNr();
			}else{
				return  trx.getResponseAction().isRequireTWPullRespNr();
			}
		}else if(trx.getCurrentAction() != null)
			return trx.getCurrentAction().isRequireNr();
		return false;
	}
	
	/**
	 * Chooses the setting the same way as isNRNeeded, but for the ATO or SBR SAML security
	 * settings. One difference: state 1 reads the current action's setting rather than the request
	 * action's. Error messages never need it.
	 */
	public boolean isATOOrSBRSAMLSecurityNeeded() {
		if(this instanceof ErrorMessage) {
			return false;
		}

		EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
		
		boolean isPullingOfTwoway = trx.getOperationInfo().isTwoWayPushAndPull()&&trx.isHostInitiated()&&trx.getPushPullState()==3;
		
		if(trx.getOperationInfo().isTwoWayPushAndPull()&&trx.getResponseAction()!=null){
			if(isPullingOfTwoway){
				return trx.getResponseAction().isRequireTWPullReqATOOrSBRSAMLSecurityNeeded();
			}else if(1==trx.getPushPullState()){
				return  trx.getCurrentAction().isRequireATOOrSBRSAMLSecurity();
			}else{
				return trx.getResponseAction().isRequireTWPullRespATOOrSBRSAMLSecurityNeeded();
			}
		}else if(trx.getCurrentAction() != null)
			return trx.getCurrentAction().isRequireATOOrSBRSAMLSecurity();
		return false;
	}

	/**
	 * Taken from the current action; false when there is no current action.
	 */
	public boolean isUsernameAuthenNeeded() {
		EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
		if(trx.getCurrentAction() != null)
			return trx.getCurrentAction().isRequireUsernameAuthen();
		return false;
	}

	/**
	 * Taken from the operation info; false when there is none.
	 */
	public boolean isEncryptionNeeded() {
		EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
		if(trx.getOperationInfo() != null)
			return trx.getOperationInfo().getEncryptDoc();
		return false;
	}
	
	/**
	 * Taken from the operation info; false when there is none.
	 */
	public boolean isCompressNeeded() {
		EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
		if(trx.getOperationInfo() != null)
			return trx.getOperationInfo().getCompressDoc();
		return false;
	}
	
	/**
	 * Gzips each attachment in place and relabels it application/gzip. Byte content is compressed
	 * directly. When there is no content, the referenced file is opened and read fully into
	 * memory, and the compressed bytes become the content. The compressed flag is set only when
	 * there is at least one attachment. A missing file becomes a Sender SoapFaultException, and
	 * any other failure, IO errors included, is wrapped in InternalErrorException.
	 */
	public void CompressAttachments(){
		EBMS3Message msg = getMessage();
		if(msg.getAttachements().size() > 0){
			int j=0;
			Iterator<BCAttachmentData> i = msg.getAttachements().iterator();
			while(i.hasNext()){ 
				BCAttachmentData attData = (BCAttachmentData) i.next();
				try{
                    if (attData != null)
                    {
                    	Object data2Encode = attData.content();
                        if(data2Encode == null) {
                            File fref = attData.fileReference();
                            if(fref != null){
                            	data2Encode = new BufferedFileInputStream(fref.getAbsolutePath(), false);
                            }
                        }
                        if(data2Encode!=null) {
                            try
                            {
                                // An empty byte array is left unchanged and keeps its original
                                // content type.
                                if((data2Encode instanceof byte[]) && ((byte[])data2Encode).length > 0)
                                {
                                	data2Encode = CompressionUtil.gzip((byte[])data2Encode);
                                	attData.content((byte[])data2Encode);
                                    attData.contentType("application/gzip");
                                } else
                                if(data2Encode instanceof InputStream){
                                	byte[] content_byte = CompressionUtil.getBytesFromStream((InputStream)data2Encode);
                                	content_byte = CompressionUtil.gzip(content_byte);
                                	attData.contentType("application/gzip");
                                	attData.content(content_byte);
                                    
                                }

                            }catch (IOException e)
                            {
                                e.printStackTrace();
                                throw e;
                            }	
                        }
                    }
                }catch(FileNotFoundException ex) {
                	
        			String error[] = {"Get Mime Resouce Error"};
        			
        			throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-173601"), 
        					EBMS3Util.getErrorDescription("EBMS3-173601",error), "Sender", null, null, ex);
        		}catch(Exception e){
                	 e.printStackTrace();
                	 throw new InternalErrorException(e);
                }
			}
			setCompressed(true);
		}
	}
	
	/**
	 * Gunzips each attachment whose content type contains application/gzip. The loop runs over a
	 * copy of the list, because attachments are added to and removed from the message while it
	 * runs. Unpacked data up to EBMS3Util.fileSizeThresHold bytes replaces the attachment's
	 * content. Larger data is written to a temporary file, and a new attachment with the same
	 * type, ID and name replaces the old one. An inbound context is told whether any gzip
	 * attachment was seen.
	 */
	public void DeCompressAttachments(String basedir, String tpName, BCTrace trace, MessageContext mc){
				EBMS3Message msg = getMessage();
				if(msg.getAttachements().size() > 0){
					int j = 0;
					List<BCAttachmentData> attachList = msg.getAttachements();
					ArrayList<BCAttachmentData> attachList1 = new ArrayList<BCAttachmentData>(attachList);
					boolean isCompressed = false;
					int s = attachList1.size();
					for(int i=0;i<s;i++){
						byte[] content_byte = null;
						Object content = null;
						Object data2Encode = null;
						boolean isFileRef = false;
						boolean useFileRef = false;
						int contentSize = 0;
						BCAttachmentData attData = (BCAttachmentData) attachList1.get(i);
						try{
                            if(attData != null) {
                            	data2Encode = attData.content();
                                if(data2Encode == null) {
                                    File fref = attData.fileReference();
                                    if(fref != null) {
                                    	data2Encode =  new BufferedFileInputStream(fref.getAbsolutePath(), false) ;
                                    	content = data2Encode;
                                    	isFileRef = true;
                                    }
                                }
                                // The type test uses contains, so a gzip type followed by
                                // parameters still matches.
                                if(data2Encode!=null && attData.contentType().contains("application/gzip")) {
                                	isCompressed = true;
                                    if(data2Encode instanceof byte[] && ((byte[])data2Encode).length > 0) {
                                    	data2Encode = CompressionUtil.gunzip((byte[])data2Encode);
                                    	content_byte = (byte[])data2Encode;
                                    	data2Encode = content_byte;
                                    	contentSize = content_byte.length;
                                    	
                                    	// For example, with a threshold of 1000, 1000 unpacked
                                    	// bytes stay inline and 1001 go to a file. The size
                                    	// compared is the unpacked length, not the compressed one.
                                    	if(contentSize > EBMS3Util.fileSizeThresHold)
                                    		useFileRef = true;

                                    	
                                    	if(useFileRef){   
                                			//Save the file into temp directory
                                			File attachedFile = EBMS3MimeReader.sSaveAttachment(content_byte, basedir, tpName, trace);
                                			String ctype = attData.contentType();
                                			String cid = attData.contentID();
                                			String cname = attData.contentName();
                                			BCAttachmentData newdata = new BCAttachmentData(ctype, cid, cname, attachedFile);
                                			msg.addAttachement(newdata);
                                			msg.removeAttachement(attData);  
                                			
                                		}else{
                                			attData.content(content_byte);
                                		}

                                    } else if (data2Encode instanceof InputStream) {
                                    	data2Encode = CompressionUtil.gunzip((InputStream)data2Encode);
                                    	content_byte = CompressionUtil.getBytesFromStream((InputStream)data2Encode);
                                    	data2Encode = content_byte;
                                    	contentSize = content_byte.length;
                                    	
                                    	if(contentSize > EBMS3Util.fileSizeThresHold)
                                    		useFileRef = true;


                                    	if(useFileRef){   
                                			//Save the file into temp directory
                                			File attachedFile = EBMS3MimeReader.sSaveAttachment(content_byte, basedir, tpName, trace);
                                			String ctype = attData.contentType();
                                			String cid = attData.contentID();
                                			String cname = attData.contentName();
                                			BCAttachmentData newdata = new BCAttachmentData(ctype, cid, cname, attachedFile);
                                			msg.addAttachement(newdata);
                                			msg.removeAttachement(attData);  

                                		}else{
                                			attData.content(content_byte);
                                		}
                                    }
                                    // For file-backed input, the stream is asked to delete its
                                    // file and is then cleaned up once the data has been unpacked.
                                    if(isFileRef) {
                                    	((BufferedFileInputStream) content).deleteFile(true);
                                    	MimeUtility.sCleanupStream(content);
                                    	if(useFileRef)
                                    	msg.removeAttachement(attData);                                 	
                                    }
                                } else if(isFileRef) {
                                	MimeUtility.sCleanupStream(content);
                                }
                            }
                        }catch(FileNotFoundException e)
                        {
                            e.printStackTrace();
                        }catch(IOException ex) {

                			String error[] = {"Get Mime Resouce Error"};

                			throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-173601"), 
                					EBMS3Util.getErrorDescription("EBMS3-173601",error), "Sender", null, null, ex);
                		}catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                   	// isCompressed is true once any attachment had content and a gzip type, even
                   	// if unpacking that attachment then failed.
                   	if(mc instanceof EBMS3IBMsgContext){
                    	EBMS3IBMsgContext ibMsgContext = (EBMS3IBMsgContext) mc;
						ibMsgContext.setDeCompressed(isCompressed);
					}
                }
	}
	
	/**
	 * Empty at this level, so no payload lookup happens unless an overriding class adds one.
	 */
	protected void findPayload(MessageContext mc) {
		
	}

	public void afterSetAttachment(MessageContext mc) {
		//by default do nothing here.
		
	}
}
