/*
 * Builds and handles the ebMS3 receipt signal that acknowledges an inbound user message. For a
 * message with no user message, init parses the inbound SOAP envelope and fills the messageid and
 * timestamp parameters of a bundled receipt stylesheet. It then transforms the envelope through
 * that stylesheet and stores the result both as receipt bytes and as the SOAP byte array. On
 * receipt of such a signal, postValidate parses the payload as a receipt acknowledgement, and
 * setValuesToMessageContext writes a fixed service, action and a description into the inbound
 * context.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.EBMS3ParseException;
import com.tibco.ax.ebms3.ebxmltags.MessageInfo;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.soap.SOAP;
import com.tibco.ax.ebms3.soap.SOAPFactory;
import com.tibco.ax.ebms3.util.ComposedObjectValidator;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MSHReceiptMessage extends DefaultMessage {

	private static final long serialVersionUID = 596266765154003432L;

	public MSHReceiptMessage(EBMS3Message message) {
		super(message);
		isSignal = true;
	}

	public MSHReceiptMessage(MessageContext messageContext)
			throws EBMS3BuildException {
		super(messageContext);
		isSignal = true;

	}
	
	public MSHReceiptMessage(MessageContext messageContext, int messagingType)
			throws EBMS3BuildException {
		super(messageContext, messagingType);
		isSignal = true;
		 
	}

	/**
	 * The extension element is set first. A receipt is generated only when the wrapped message has
	 * no user message, and the type is set to "MshAck" in both cases.
	 */
	@Override
	protected void init() throws EBMS3BuildException {
		setExtensionElement();
		if (!message.hasUserMessage()) {
			createReceiptFromInboundMsg();
		}
		message.setMessageType("MshAck");
	}

	/**
	 * Empty override, so no duplicate-elimination element is set on a receipt.
	 */
	@Override
	protected void setDupEliminationElem() {
	}

	@Override
	public String getMessageType() {
		return "MshAck";
	}

	/**
	 * Reads the first attachment as a string and stores it as extra info on the context. It
	 * assumes at least one attachment exists and that mc implements EBMS3InboundMsgInterface.
	 */
	@Override
	public void afterSetAttachment(MessageContext mc) {
	        BCAttachmentData payLoadsData = (BCAttachmentData) message
	            .getAttachements().get(0);
	        ((EBMS3InboundMsgInterface) mc).setExtraInfo(EBMS3MessagesUtil
	            .readBCAttachmentDataAsString(payLoadsData));
	 }

	/**
	 * Left empty because addValidator below decides whether a duplicate-elimination check is
	 * registered.
	 */
	@Override
	public void addDupEliminationValidator(
			ComposedObjectValidator logicalAndObjectValidator,
			MessageContext mc) {

	}

	/**
	 * The base validation must pass first. findPayload then fills the context's binary payload,
	 * and if one is present it is parsed as a receipt acknowledgement. A parse failure records a
	 * validation error on the context and returns false. A missing payload counts as valid.
	 */
	@Override
	public boolean postValidate(MessageContext mc) {
		if (!super.postValidate(mc)){
			return false;
		}
	
		EBMS3BusinessSignals sigals = new EBMS3BusinessSignals();
		EBMS3IBMsgContext ibmc = (EBMS3IBMsgContext)mc;
		findPayload(mc);
		if (ibmc != null && ibmc.getBinaryPayload() != null){
			ByteArrayInputStream xmlSource = new ByteArrayInputStream(ibmc.getBinaryPayload());
			try {
				sigals.parseReceiptAcknowledgement(xmlSource);
			} catch (EBMS3ParseException e) {
				e.printStackTrace();
				ibmc.addRuntimeError(new EBMS3MessageValidationError(""));
				return false;
			}
		}
		return true;
		
	}

	/**
	 * MessageInfo comes from the user message when there is one, otherwise from the signal
	 * message. Its referenced message id feeds the info description and its timestamp is appended,
	 * giving details of the form "<description> message time: <timestamp>".
	 */
	@Override
	public void setValuesToMessageContext(EBMS3InboundMsgInterface mc) {
		super.setValuesToMessageContext(mc);
		MessageInfo messageInfo = null;
		if (message.hasUserMessage()){
			messageInfo = message.getUserMessage().getMessageInfo();
		}else {
			messageInfo = message.getSignalMessage().getMessageInfo();
		}
		
		mc.setService("urn:oasis:names:tc:ebxml-msg:service");
		mc.setAction("Acknowledgment");
		
	    StringBuffer detailsBuffer = new StringBuffer(
	              EBMS3Util
	                  .getInfoDescription("EBMS3-171653", new String[] { messageInfo
	                      .getRefToMessageId() }));
	          detailsBuffer.append(" message time: "
	              + messageInfo.getTimestamp());
	          mc.setDetails(detailsBuffer.toString());
		
	}

	/**
	 * Non-repudiation is needed exactly when the current transaction context says acks are signed.
	 * The three flags below return false, so a receipt never requests an ack, a signed ack or a
	 * synchronous reply of its own.
	 */
	@Override
	public boolean isNRNeeded() {
		return (((EBMS3TransactionContext) m_MessageContext.getCurrentTransactionContext()).isAckSigned());
	}

	@Override
	public boolean isAckNeeded() {
		return false;
	}

	@Override
	public boolean isAckSignedNeeded() {
		return false;
	}

	@Override
	public boolean isSyncReplyNeeded() {
		return false;
	}

	/**
	 * The duplicate-elimination consistency check is added unless the context waives it for
	 * inbound acks. The signature consistency check is always added.
	 */
	@Override
	public void addValidator(
			ComposedObjectValidator logicalAndObjectValidator, MessageContext mc){
		if (!EBMS3Util.sIsIBAckDupElimWaived(mc)) {
			logicalAndObjectValidator
					.addFilter(new EBMS3MessageAnalyzer.SettingInconsistentValidator4DuplicateElimination(
							(EBMS3InboundMsgInterface) mc));
		}

		logicalAndObjectValidator
				.addFilter(new EBMS3MessageAnalyzer.SettingInconsistentValidator4Signature(
						(EBMS3InboundMsgInterface) mc));

	}
	
	/**
	 * Returns without building anything if the context is not inbound or no envelope source
	 * exists. A stored SOAP envelope stream is preferred; otherwise the raw business message bytes
	 * are wrapped in a stream.
	 */
	public void createReceiptFromInboundMsg() throws EBMS3BuildException {
		Object soapEnvInstream = null;
		if (!(m_MessageContext instanceof EBMS3InboundMsgInterface)) {
			return;
		}
		// The id is generated before parsing so it can be written into the stylesheet's messageid
		// parameter.
		String messageID = BCMimeMessage.getRFC2822MsgID();
		EBMS3InboundMsgInterface msg = (EBMS3InboundMsgInterface) m_MessageContext;
		soapEnvInstream = msg.getSoapEnv();
		ByteArrayInputStream bais = null;
		if (soapEnvInstream == null) {
			soapEnvInstream = msg.getBusinessMsg().getMessage().getMessage();
			bais = new ByteArrayInputStream((byte[])soapEnvInstream);
		}

		if (soapEnvInstream == null) {
			return;
		}
		
		InputStream is = null;
		if (bais == null){
			is = (InputStream)soapEnvInstream;
		}else if (bais != null){
			is = (InputStream)bais;
		}
		try {
			MimeHeaders mimeHeaders = new MimeHeaders();
			mimeHeaders.addHeader("content-type","application/soap+xml");
			
			// The envelope is parsed as SOAP 1.2 with content type application/soap+xml.
			SOAP soap = SOAPFactory.parseSOAP(mimeHeaders, (InputStream) is, "SOAP 1.2 Protocol");
			// Clears the envelope reference on the context, so a later call would fall back to the
			// business message bytes.
			msg.setSoapEnv(null);
			// The envelope is re-serialised to a trimmed string, which becomes the transformation
			// input.
			String xmlStr = EBMS3Util
					.w3cElement2String(soap.getSOAPPart().getEnvelope()).trim();
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			InputStream inxml =     new ByteArrayInputStream(xmlStr.getBytes());
			
			// The stylesheet is loaded through the system class loader. The finally block below
			// closes it once it has been parsed into a DOM.
			InputStream xsl =  ClassLoader.getSystemClassLoader()
			.getResourceAsStream("com/tibco/ax/ebms3/resource/" + "as4receipt.xsl");
				// fill the messageid and timestamp parameters of the stylesheet
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setIgnoringElementContentWhitespace(true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc;
				try {
					doc = builder.parse(new org.xml.sax.InputSource(xsl));
				} finally {
					if (xsl != null) {
						xsl.close();
					}
				}
				// Matching is by qualified tag name, so parameters are found only if the
				// stylesheet uses the "xsl" prefix. A parameter named messageid receives the
				// generated id, one named timestamp receives the current time, and any other
				// parameter is left unchanged.
				NodeList nodes = doc.getElementsByTagName("xsl:param");
				if (nodes != null && nodes.getLength() > 0) {
					int l = nodes.getLength();
					for (int i = 0; i < l; i++) {
						Node n = nodes.item(i);
						if (org.w3c.dom.Node.TEXT_NODE == n.getNodeType()) {
							continue;
						}
						Element e = (Element) n;
						String name = e.getAttribute("name");
						if ("messageid".equals(name)) {
							e.setTextContent(messageID);
						}else if ("timestamp".equals(name)) {
							e.setTextContent(EBMS3MessagesUtil.getCurentTime(new Date()).toString());
						}
					}
				}
				
				// The edited stylesheet is serialised again and replaces the original stream as
				// the transform's stylesheet input.
				String xslStr = EBMS3Util.w3cElement2String(doc.getDocumentElement());
				xsl = new ByteArrayInputStream(xslStr.trim().getBytes());
				
			// The transform writes into os, and the same output bytes are stored both as the
			// receipt and as the outgoing SOAP content.
			EBMS3MessagesUtil.generateReceiptFromUserMessage(inxml, os, xsl);
			message.setReceiptBytes(os.toByteArray());
			setSoapAsByteArray(os.toByteArray());
			
		} catch (B2BException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		} catch (SOAPException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new EBMS3BuildException(e);
		}	
	}
	
}
