/*
 * Builds and reads ebXML MSH acknowledgment messages. init fills the header of an existing message
 * with an ID from BCMimeMessage.getRFC2822MsgID, a reference to the acknowledged message, the
 * ebXML service and the Acknowledgment action, and then adds the acknowledgement element. On
 * receipt, setValuesToMessageContext copies the Acknowledgment XML and a summary line into the
 * inbound context, and addValidator chooses which consistency checks apply.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.MessageHeader;
import com.tibco.ax.ebxml.ebxmltags.Service;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.InternalErrorException;
import com.tibco.ax.ebxml.util.ComposedObjectValidator;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.mime.BCMimeMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class MSHACKMSMessage extends DefaultMessage {

	
	public MSHACKMSMessage(EBXMLMSMessage message) {
		super(message);
	}

	public MSHACKMSMessage(MessageContext messageContext)
			throws EBXMLBuildException {
		super(messageContext);
	}

	protected void init() throws EBXMLBuildException {

		// The ID is generated on each call instead of being taken from the transaction's
		// hibernation ID, and init does not create the message, so the message must already exist.
		String messageID = BCMimeMessage.getRFC2822MsgID();

		message.getMessageHeader().getMessageData().setMessageId(messageID);

		message.getMessageHeader().getMessageData().setRefToMessageId(
				m_MessageContext.getMessageID());
		message.setMessageType("MshAck");
		Service service = new Service();
		service.setValue("urn:oasis:names:tc:ebxml-msg:service");

		message.getMessageHeader().setService(service);
		message.getMessageHeader().setAction("Acknowledgment");
		setExtensionElement();
		
		setAcknowledgement();

	}
	
	protected void setExtensionElement() throws EBXMLBuildException {
			// DuplicateElimination is set, with an empty value, only when the message needs it and
			// outbound acknowledgement duplicate elimination is not waived for this context.
			if(this.isDupEliminationNeeded() && !EBXMLUtil.sIsOBAckDupElimWaived(m_MessageContext)){
				message.getMessageHeader().setDuplicateElimination("");
			}
	}
	
	public void setValuesToMessageContext(EBXMLInboundMsgInterface mc) {
		super.setValuesToMessageContext(mc);
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Document doc = getSoapAsDocument();
			// Serializes the first Acknowledgment element in the ebXML header namespace into baos,
			// whose text becomes the context's extra info.
			XMLUtils.outputDOM(doc.getElementsByTagNameNS(
					"http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd",
					"Acknowledgment").item(0), baos, true);

			MessageHeader messageHeader = message.getMessageHeader();
			StringBuffer detailsBuffer = new StringBuffer(EBXMLUtil
					.getInfoDescription("EBXML-171653", new String[] { messageHeader
							.getMessageData().getMessageId() }));
			detailsBuffer.append(" from: [type=" + mc.getFromDomain() + ", id="
					+ mc.getFromID() + "]; message time: "
					+ messageHeader.getMessageData().getTimestamp());

			mc.setDetails(detailsBuffer.toString());
			mc.setExtraInfo(new String(baos.toByteArray()));
		} catch (ParserConfigurationException e) {
			throw new InternalErrorException(e);
		} catch (SAXException e) {
			throw new InternalErrorException(e);
		} catch (IOException e) {
			throw new InternalErrorException(e);
		}

	}
	
	public String getMessageType(){
		return "MshAck";
	}
	
	public boolean isNRNeeded(){
		// Non-repudiation follows the transaction's signed-acknowledgement setting.
		return  ((EBXMLTransactionContext)m_MessageContext.getCurrentTransactionContext()).isAckSigned();
	}
	
	/**
	 * An acknowledgment asks for no acknowledgment, signed acknowledgment or sync reply of its
	 * own.
	 */
	public boolean isAckNeeded(){
		return false;
	}
	
	 public boolean isAckSignedNeeded(){
		 return false;
	 }
	 
	 public boolean isSyncReplyNeeded(){
		 return false;
	 }
	 
	 /**
	  * Adds the duplicate-elimination consistency validator unless inbound acknowledgement
	  * duplicate elimination is waived, and always adds the signature consistency validator; mc
	  * must be an EBXMLInboundMsgInterface for the casts.
	  */
	 public void addValidator(ComposedObjectValidator logicalAndObjectValidator, MessageContext mc){
			//Duplicate elimination
			if (!EBXMLUtil.sIsIBAckDupElimWaived(mc)) {
				logicalAndObjectValidator
						.addFilter(new EBXMLMessageAnalyzer.SettingInconsistentValidator4DuplicateElimination(
								(EBXMLInboundMsgInterface) mc));
			}

			logicalAndObjectValidator
					.addFilter(new EBXMLMessageAnalyzer.SettingInconsistentValidator4Signature(
							(EBXMLInboundMsgInterface) mc));
		}
}
