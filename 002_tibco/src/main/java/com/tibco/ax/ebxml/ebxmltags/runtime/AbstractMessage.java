/*
 * Defines the shared shape of an ebXML message wrapper. Subclasses supply the message type, the
 * validation steps, packaging, signing and the reliability flags. This base builds the underlying
 * EBXMLMSMessageImpl and keeps the packaged SOAP bytes. When built from a context, init() runs
 * after the type is stamped, and inbound contexts then get the current message ID, action and
 * service copied from the header. Validation runs the pre, main and post checks in that order.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.EBXMLParseException;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.security.EBXMLSignatureException;
import com.tibco.ax.fw.runtime.impl.MessageContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPFault;
import javax.xml.validation.Schema;

import org.apache.axis.utils.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Base for the ebXML message kinds: subclasses supply the type, validation, packaging, signing and
 * the reliability flags. The message goes with the context when the BMH hands it to the MSH; the
 * fault and schema fields are transient, so they are null again after deserialization.
 */
public abstract class AbstractMessage implements java.io.Serializable {
	/**
	 * Starts null under the no-arg constructor; the other two constructors set it, and getMessage
	 * returns it without a null check.
	 */
	protected EBXMLMSMessage message = null;

	private transient SOAPFault soapFault;

	public boolean packaged;

	/**
	 * Holds the packaged SOAP bytes; getSoapAsDocument parses them and returns null while this is
	 * unset.
	 */
	public byte[] soapAsByteArray;

	public boolean siged;

	private transient Schema schema;

	static {
		// Runs once when the class loads, so the XML security library is initialised before any
		// subclass signs or verifies a message.
		org.apache.xml.security.Init.init();

	}

	public abstract String getMessageType();

	protected MessageContext m_MessageContext;

	protected AbstractMessage() {
		super();
	}

	public AbstractMessage(MessageContext messageContext)
			throws EBXMLBuildException {
		m_MessageContext = messageContext;
		message = new EBXMLMSMessageImpl(m_MessageContext);
		message.setMessageType(getMessageType());
		// Copies the same type string into the business message's subject, so header and business
		// message agree.
		messageContext.getBusinessMsg().getMessage()
				.setSubject(getMessageType());
		// init() is called from this constructor, so it runs before any subclass field
		// initialisers and must not rely on them; the inbound block below reads the header only
		// after it returns.
		init();
		if (messageContext instanceof EBXMLInboundMsgInterface) {
			((EBXMLInboundMsgInterface) messageContext)
					.setCurrentMessageID(message.getMessageHeader()
							.getMessageData().getMessageId());
			((EBXMLInboundMsgInterface) messageContext)
					.setCurrentAction(message.getMessageHeader().getAction());
			// Service becomes "type:value" when a type is present, else just the value: type
			// "urn:t" with value "Svc" gives "urn:t:Svc". Concatenation binds before the
			// conditional, so the colon appears only with a type.
			String psp = StringUtils.isEmpty(message.getMessageHeader()
					.getService().getType()) ? "" : message.getMessageHeader()
					.getService().getType()
					+ ":";
			((EBXMLInboundMsgInterface) messageContext)
					.setCurrentServcice(psp
							+ message.getMessageHeader().getService()
									.getValue());
		}
	}

	/**
	 * Wraps an existing message and only stamps its type; m_MessageContext stays null and init()
	 * is not called.
	 */
	public AbstractMessage(EBXMLMSMessage message) {
		this.message = message;
		message.setMessageType(getMessageType());
	}

	/**
	 * Each hook gets the same context; the first false return ends the run and becomes the result,
	 * so later hooks are skipped.
	 */
	public boolean doAllvalidation(EBXMLIBMsgContext mc) {
		if (!preValidate(mc))
			return false;
		if (!validate(mc))
			return false;
		if (!postValidate(mc))
			return false;
		return true;
	}

	public abstract void setValuesToMessageContext(EBXMLInboundMsgInterface inbound);

	public abstract boolean preValidate(MessageContext messageContext);

	public abstract boolean validate(MessageContext messageContext);

	public abstract boolean postValidate(MessageContext messageContext);

	/**
	 * Returns everything in os after packageMessage writes, including any bytes the caller had
	 * already put in it.
	 */
	public byte[] packageMessageAsByteArray(ByteArrayOutputStream os)
			throws EBXMLBuildException {
		packageMessage(os);
		return os.toByteArray();
	}

	protected abstract void init() throws EBXMLBuildException;

	public abstract void postPackageMessage(MessageContext messageContext) throws EBXMLBuildException;

	public abstract void packageMessage(OutputStream os)
			throws EBXMLBuildException;

	public abstract OutputStream signMessage(MessageContext messageContext)
			throws EBXMLSignatureException;

	public abstract boolean varifySigedMessage(MessageContext messageContext)
			throws EBXMLParseException;

	/**
	 * @return the message
	 */
	public EBXMLMSMessage getMessage() {
		return message;
	}

	/**
	 * @param message
	 *            the message to set
	 */
	public void setMessage(EBXMLMSMessage message) {
		this.message = message;
	}

	/**
	 * @return the packaged
	 */
	public boolean isPackaged() {
		return packaged;
	}

	/**
	 * @param packaged
	 *            the packaged to set
	 */
	public void setPackaged(boolean packaged) {
		this.packaged = packaged;
	}

	/**
	 * @return the siged
	 */
	public boolean isSiged() {
		return siged;
	}

	/**
	 * @param siged
	 *            the siged to set
	 */
	public void setSiged(boolean siged) {
		this.siged = siged;
	}

	/**
	 * @return the soapFault
	 */
	public SOAPFault getSoapFault() {
		return soapFault;
	}

	/**
	 * @param soapFault
	 *            the soapFault to set
	 */
	public void setSoapFault(SOAPFault soapFault) {
		this.soapFault = soapFault;
	}

	/**
	 * @return the soapAsByteArray
	 */
	public byte[] getSoapAsByteArray() {
		// Returns a copy, so callers cannot change the stored bytes; the bytes must have been set
		// first.
		byte[] ret = new byte[soapAsByteArray.length];
		System.arraycopy(soapAsByteArray, 0, ret, 0, soapAsByteArray.length);
		return ret;
	}

	/**
	 * @param soapAsByteArray
	 *            the soapAsByteArray to set
	 */
	public void setSoapAsByteArray(byte[] soapAsByteArray) {
		// Stores a copy, so later changes to the caller's array do not reach the packaged bytes;
		// the argument must be non-null.
		this.soapAsByteArray = new byte[soapAsByteArray.length];
		System.arraycopy(soapAsByteArray, 0, this.soapAsByteArray, 0,
				soapAsByteArray.length);
	}

	/**
	 * @return the soapAsDocument
	 */
	public Document getSoapAsDocument() throws ParserConfigurationException,
			SAXException, IOException {
		if (soapAsByteArray == null)
			return null;
		// Parses the stored bytes afresh on each call, so each caller gets its own Document and
		// edits to it are not written back.
		Document doc = XMLUtils.newDocument(new ByteArrayInputStream(
				soapAsByteArray));
		return doc;
	}

	public abstract void afterSetAttachment(MessageContext messageContext);

	public abstract boolean isNRNeeded();

	public abstract boolean isAckNeeded();

	public abstract boolean isAckSignedNeeded();

	public abstract boolean isSyncReplyNeeded();

	public abstract boolean isDupEliminationNeeded();
}
