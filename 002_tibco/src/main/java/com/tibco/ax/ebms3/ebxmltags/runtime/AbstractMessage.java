/*
 * Defines the shared state and lifecycle of an ebMS3 message. Construction from a context wraps it
 * in an EBMS3MessageImpl, stamps it with the subclass's message type and runs the subclass's
 * init(). For inbound contexts it also copies the message ID, action and service into the context.
 * Inbound handling goes through doAllvalidation, which chains the subclass's three validation
 * phases. Outbound handling goes through packageMessage and the abstract signing, encryption,
 * token and compression hooks, with the outcomes recorded in public status flags. A second
 * construction path wraps an already built EBMS3Message and derives its error list.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.EBMS3ParseException;
import com.tibco.ax.ebms3.ebxmltags.ErrorList;
import com.tibco.ax.ebms3.ebxmltags.SeverityType;
import com.tibco.ax.ebms3.ebxmltags.SignalMessage;
import com.tibco.ax.ebms3.ebxmltags.UserMessage;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.security.BCWSSException;
import com.tibco.ax.ebms3.security.WSSHeaderElement;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.BCTrace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPFault;
import javax.xml.validation.Schema;

import org.apache.axis2.util.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.xml.security.Init;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Base for ebMS3 messages in both directions. The message goes with the context when the BMH hands
 * it to the MSH; soapFault and schema are transient, so they are null again after deserialization.
 */
public abstract class AbstractMessage implements Serializable {

	/* below are used for all messages */
	protected EBMS3Message message = null;

	/*
	 * The soapFault and soapAsByteArray will be only used for the fault
	 * messages
	 */
	private transient SOAPFault soapFault;

	/* Used for the outbound process */
	public boolean packaged;

	/*
	 * The AS4 allows the other messages signed except the FaultMessages
	 */
	public byte[] soapAsByteArray;
	/**
	 * Status flags record which processing steps have been applied. Each is both a public field
	 * and reachable through the accessors below, so either route changes the same value.
	 */
	public boolean signed;
	public boolean addedATOOrSBRSAMLSecurity;
	/*
	 * The AS4 allows the other messages encrypted except the FaultMessages
	 */
	public boolean encrypted;
	public boolean encryptedAssertion;
	public boolean compressed;

	/* For the sending **************************** */
	public boolean if_usrtkn;
	/* Above is for the sending. */

	private transient Schema schema;

	static {
		// Initializes the Apache XML Security library once, when the class loads, before any
		// subclass signs, encrypts or verifies.
		Init.init();
	}

	/**
	 * Called from the constructors before subclass field initializers run, so implementations must
	 * not depend on subclass instance state. The result becomes both the message type and the
	 * business message subject.
	 */
	public abstract String getMessageType();

	/**
	 * Leaves message and m_MessageContext null and runs neither the type stamping nor init().
	 */
	protected AbstractMessage() {

	}

	/**
	 * Propagates EBMS3BuildException from building the message or from init().
	 */
	public AbstractMessage(MessageContext messageContext)
			throws EBMS3BuildException {
		// Stored before the message is built, so init() and subclass overrides can read it during
		// construction.
		m_MessageContext = messageContext;
		message = new EBMS3MessageImpl(m_MessageContext);
		message.setMessageType(getMessageType());
		// The context must already carry a business message with an inner message, or this call
		// fails.
		messageContext.getBusinessMsg().getMessage().setSubject(getMessageType());
		// Runs only after the message is built and typed, so init() sees the complete message.
		init();

		/* For the inbound messages, let us keep the information in the message context */
		if (messageContext instanceof EBMS3InboundMsgInterface) {
			// A user message contributes its ID, action and service. Otherwise the message is
			// treated as a signal and only its ID is recorded, so one of the two must be present.
			if (message.hasUserMessage()) {
				UserMessage userMsg = message.getUserMessage();
				((EBMS3InboundMsgInterface) messageContext)
						.setCurrentMessageID(userMsg.getMessageInfo()
								.getMessageId());
				((EBMS3InboundMsgInterface) messageContext)
						.setCurrentAction(userMsg.getCollaborationInfo()
								.getAction());
				// A non-empty type gives "type:value", otherwise just the value;
				// StringUtils.isEmpty also counts a null type as empty. Example: type T and value
				// S give "T:S", and a missing type gives "S".
				String psp = StringUtils.isEmpty(userMsg.getCollaborationInfo()
						.getService().getType()) ? "" : userMsg
						.getCollaborationInfo().getService().getType() + ":";
				((EBMS3InboundMsgInterface) messageContext)
						.setCurrentServcice(psp + userMsg.getCollaborationInfo()
								.getService().getValue());
			} else {
				SignalMessage sigMsg = message.getSignalMessage();
				((EBMS3InboundMsgInterface) messageContext)
						.setCurrentMessageID(sigMsg.getMessageInfo()
								.getMessageId());
			}

		}
	}

	/**
	 * Follows the same sequence as the constructor above, but also passes the messageType code to
	 * EBMS3MessageImpl.
	 */
	public AbstractMessage(MessageContext messageContext, int messageType)
			throws EBMS3BuildException {
		m_MessageContext = messageContext;
		message = new EBMS3MessageImpl(m_MessageContext, messageType);
		message.setMessageType(getMessageType());
		messageContext.getBusinessMsg().getMessage().setSubject(getMessageType());
		init();

		/*
		 * For the inbound messages, let us keep the information in the message
		 * context
		 */
		if (messageContext instanceof EBMS3InboundMsgInterface) {
			if (message.hasUserMessage()) {
				UserMessage userMsg = message.getUserMessage();
				((EBMS3InboundMsgInterface) messageContext)
						.setCurrentMessageID(userMsg.getMessageInfo()
								.getMessageId());
				((EBMS3InboundMsgInterface) messageContext)
						.setCurrentAction(userMsg.getCollaborationInfo()
								.getAction());
				String psp = StringUtils.isEmpty(userMsg.getCollaborationInfo()
						.getService().getType()) ? "" : userMsg
						.getCollaborationInfo().getService().getType() + ":";
				((EBMS3InboundMsgInterface) messageContext)
						.setCurrentServcice(psp + userMsg.getCollaborationInfo()
								.getService().getValue());
			} else {
				SignalMessage sigMsg = message.getSignalMessage();
				((EBMS3InboundMsgInterface) messageContext)
						.setCurrentMessageID(sigMsg.getMessageInfo()
								.getMessageId());
			}

		}
	}

	/**
	 * Wraps an already built message. m_MessageContext stays null and init() is not called, so
	 * only the type stamp and, for error messages, the error list are set up here.
	 */
	public AbstractMessage(EBMS3Message message) {
		this.message = message;
		message.setMessageType(getMessageType());

		/* We need to build the object: errorList */
		if (this.message.isErrorMessage()) {
			// This list is attached even when the error list is null or empty; in that case
			// neither setError nor setHighestSeverity is called on it.
			ErrorList errorList = new ErrorList();
			List<com.tibco.ax.ebms3.ebxmltags.Error> error = this.message
					.getError();
			if (error != null && error.size() > 0) {
				errorList.setError(error);
				/*
				 * A failure outranks everything else; otherwise the last
				 * error's severity is taken.
				 */
				String sev = SeverityType.WARNING.value();
				// Example: severities WARNING, FAILURE, WARNING stop at the second entry and give
				// FAILURE. WARNING, WARNING runs to the end and gives the last entry's value.
				int s = error.size();
				for (int i = 0; i <s; i++) {
					com.tibco.ax.ebms3.ebxmltags.Error err = error.get(i);
					sev = err.getSeverity();
					if (SeverityType.FAILURE.value().equals(sev))
						break;
				}
				// The WARNING seed never survives to this line, because the loop runs at least
				// once and overwrites sev with an error's own severity.
				errorList.setHighestSeverity(SeverityType.fromValue(sev));
			}
			this.message.setErrorList(errorList);
		}
	}

	/* Below are for other usages */
	// The transient MessageContext
	protected MessageContext m_MessageContext;

	/**
	 * Nothing in this class assigns it, so it stays false unless a subclass sets it.
	 */
	protected boolean isSignal;

	public boolean isSignal() {
		return isSignal;
	}

	/* Below are for the inbound messages */
	public boolean doAllvalidation(EBMS3IBMsgContext mc) {
		// The phases run in order and stop at the first one that returns false, so validate and
		// postValidate may assume the earlier phases passed.
		if (!preValidate(mc))
			return false;
		if (!validate(mc))
			return false;
		if (!postValidate(mc))
			return false;
		return true;
	}
	
	public abstract void setValuesToMessageContext(EBMS3InboundMsgInterface messageContext);
	
	public abstract boolean preValidate(MessageContext mc);

	public abstract boolean validate(MessageContext mc);

	public abstract boolean postValidate(MessageContext mc);

	/* Above are for the inbound messages */
	/* Below are for the outbound message */
	// method used to create BC-message from OBmsgcontext
	public byte[] packageMessageAsByteArray(ByteArrayOutputStream os)
			throws EBMS3BuildException {
		// packageMessage writes into os, and toByteArray returns everything in the stream,
		// including bytes written before this call; pass a fresh stream to get only this message.
		packageMessage(os);
		return os.toByteArray();
	}

	/*
	 * To be used to initialize for the incoming message. Called by the
	 * constructors.
	 */
	protected abstract void init() throws EBMS3BuildException;

	public abstract void postPackageMessage(MessageContext mc)
			throws EBMS3BuildException;

	// method used to create BC-message from OBmsgcontext
	public abstract void packageMessage(OutputStream os)
			throws EBMS3BuildException;

	/* For the message processing */

	public abstract OutputStream signMessage(MessageContext mc,
			Vector<WSSHeaderElement> wssVector) throws Exception;

	public abstract OutputStream encryptMessage(MessageContext mc,
			String fromPartyId) throws Exception;

	public abstract OutputStream addWSSUserToken(MessageContext mc,
			String ruleName, boolean digest) throws Exception;

	public abstract OutputStream addSAML2Assertions(MessageContext mc)
			throws Exception;

	public abstract boolean authWSSUserToken(MessageContext mc, String key)
			throws Exception;

	public abstract boolean processWSS(MessageContext bombMC, String fromId,
			String fromPartyId, BCTrace bcLog) throws BCWSSException;

	public abstract boolean varifySigedMessage(MessageContext mc)
			throws EBMS3ParseException;

	public abstract void CompressAttachments();

	public EBMS3Message getMessage() {
		return message;
	}

	public void setMessage(EBMS3Message message) {
		this.message = message;
	}

	public boolean isPackaged() {
		return packaged;
	}

	public void setPackaged(boolean packaged) {
		this.packaged = packaged;
	}

	public boolean isSigned() {
		return signed;
	}

	public void setSigned(boolean siged) {
		this.signed = siged;
	}

	public boolean isAddedATOOrSBRSAMLSecurity() {
		return addedATOOrSBRSAMLSecurity;
	}

	public void setAddedATOOrSBRSAMLSecurity(boolean addedATOOrSBRSAMLSecurity) {
		this.addedATOOrSBRSAMLSecurity = addedATOOrSBRSAMLSecurity;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public boolean isEncryptedAssertion() {
		return encryptedAssertion;
	}

	public void setEncryptedAssertion(boolean encryptedAssertion) {
		this.encryptedAssertion = encryptedAssertion;
	}

	public boolean isCopmpressed() {
		return compressed;
	}

	public void setCompressed(boolean compress) {
		this.compressed = compress;
	}

	public boolean hasUserNameToken() {
		return if_usrtkn;
	}

	public void setIfUserNameToken(boolean if_usrtkn) {
		this.if_usrtkn = if_usrtkn;
	}

	public SOAPFault getSoapFault() {
		return soapFault;
	}

	public void setSoapFault(SOAPFault soapFault) {
		this.soapFault = soapFault;
	}

	public byte[] getSoapAsByteArray() {
		// Returns a copy, so callers cannot change the stored bytes. setSoapAsByteArray must have
		// run first, since reading the length of a null array throws NullPointerException.
		byte[] ret = new byte[soapAsByteArray.length];
		System.arraycopy(soapAsByteArray, 0, ret, 0, soapAsByteArray.length);
		return ret;
	}

	public void setSoapAsByteArray(byte[] soapAsByteArray) {
		// Stores a copy, so later changes by the caller do not reach this message. The argument
		// must not be null.
		this.soapAsByteArray = new byte[soapAsByteArray.length];
		System.arraycopy(soapAsByteArray, 0, this.soapAsByteArray, 0, soapAsByteArray.length);
	}

	public  Document getSoapAsDocument() throws ParserConfigurationException, SAXException, IOException  {
		// Returns null while no bytes are stored, instead of throwing as getSoapAsByteArray does.
		if (soapAsByteArray == null)
			return null;
		// Parses the stored bytes again on every call, so each caller gets its own Document.
		Document doc = XMLUtils.newDocument(new ByteArrayInputStream(soapAsByteArray));
		return doc;
	}

	public abstract void afterSetAttachment(MessageContext mc);

	/**
	 * Subclasses answer these policy queries per message; each tells the processing flow whether
	 * one step applies to this message.
	 */
	public abstract boolean isNRNeeded();

	public abstract boolean isCompressNeeded();

	public abstract boolean isATOOrSBRSAMLSecurityNeeded();

	public abstract boolean isUsernameAuthenNeeded();

	public abstract boolean isEncryptionNeeded();

	public abstract boolean isAckNeeded();

	public abstract boolean isAckSignedNeeded();

	public abstract boolean isSyncReplyNeeded();

	public abstract boolean isDupEliminationNeeded();

}
