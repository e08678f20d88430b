/*
 * Builds and reads ebXML receipt acknowledgment signals. init fills an existing message with the
 * transaction's hibernation ID, a reference to the received message, the ebXML service and the
 * ReceiptAcknowledgment action. It then attaches the signal body written by EBXMLBusinessSignals
 * as a single text/xml attachment named in the manifest. On the inbound side, postValidate parses
 * the payload as a receipt acknowledgment, while afterSetAttachment and setValuesToMessageContext
 * copy the payload text and a summary line into the context.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.EBXMLParseException;
import com.tibco.ax.ebxml.ebxmltags.Manifest;
import com.tibco.ax.ebxml.ebxmltags.MessageHeader;
import com.tibco.ax.ebxml.ebxmltags.Reference;
import com.tibco.ax.ebxml.ebxmltags.Service;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.util.ComposedObjectValidator;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReceiptMSMessage extends DefaultMessage {

	public ReceiptMSMessage(EBXMLMSMessage message) {
		super(message);
	}

	public ReceiptMSMessage(MessageContext messageContext)
			throws EBXMLBuildException {
		super(messageContext);
	}

	protected void init() throws EBXMLBuildException {

		// init does not create the message object; it must already exist before this runs.
		setExtensionElement();
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) m_MessageContext
				.getCurrentTransactionContext();
		message.getMessageHeader().getMessageData().setMessageId(
				trContext.getHibernationID());
		message.getMessageHeader().getMessageData().setRefToMessageId(
				m_MessageContext.getMessageID());
		message.setMessageType("Receipt");
		Service service = new Service();
		service.setValue("urn:oasis:names:tc:ebxml-msg:service");

		message.getMessageHeader().setService(service);
		message.getMessageHeader().setAction("ReceiptAcknowledgment");

		EBXMLBusinessSignals ebXMLBusinessSignals = new EBXMLBusinessSignals();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Whether non-repudiation content goes into the signal follows isNRNeeded, which reads the
		// current action's NR-receipt setting.
		ebXMLBusinessSignals.packageReceiptAcknowledgment(baos, m_MessageContext, isNRNeeded());

		// The content ID is the transaction ID plus "-0", e.g. T1-0, and is shared by the
		// attachment and the manifest href.
		String cid = m_MessageContext.getTransactionID() + "-" + 0;

		BCAttachmentData data = new BCAttachmentData();
		data.contentID(cid);
		data.contentType("text/xml");

		data.content(baos.toByteArray());

		message.addAttachement(data);

		Manifest manifest = new Manifest();
		Reference ref = new Reference();
		ref.setHref(new EBXMLAttachementID(cid).toString());
		ref
				.setRole("http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS#ReceiptAcknowledgment");
		ref.setType("simple");
		manifest.getReference().add(ref);
		manifest.setVersion("2.0");

		// The same attachment is also handed to the business message as a one-item list under
		// bc-attachments.
		ArrayList attachments = new ArrayList();
		attachments.add(data);

		// Set attachment to the outbound additional message data.
		Map attachmap = new HashMap();
		attachmap.put("bc-attachments",
				attachments);
		m_MessageContext.getBusinessMsg().setOBAdditionalMsgData(attachmap);

		message.setManifest(manifest);
	}
	
	protected void setDupEliminationElem() {
		// DuplicateElimination is set with an empty value only when it is needed and is not waived
		// for outbound acknowledgements.
		if(this.isDupEliminationNeeded() && !EBXMLUtil.sIsOBAckDupElimWaived(m_MessageContext)){
			message.getMessageHeader().setDuplicateElimination("");
		}
	}
		
	public String getMessageType() {
		return "Receipt";
	}
	
	@Override
	public void afterSetAttachment(MessageContext mc) {
		// Takes the first attachment as the receipt body and stores its text as extra info; mc
		// must be an EBXMLInboundMsgInterface.
		BCAttachmentData payLoadsData = (BCAttachmentData)message.getAttachements().get(0);	
		((EBXMLInboundMsgInterface) mc)
				.setExtraInfo(EBXMLMessagesUtil.readBCAttachmentDataAsString(payLoadsData));
	}
	
	public void addDupEliminationValidator(ComposedObjectValidator logicalAndObjectValidator, MessageContext mc){
		// No validator is added when inbound acknowledgement duplicate elimination is waived.
		if (!EBXMLUtil.sIsIBAckDupElimWaived(mc)) {
			logicalAndObjectValidator
					.addFilter(new EBXMLMessageAnalyzer.SettingInconsistentValidator4DuplicateElimination(
							(EBXMLInboundMsgInterface)mc));
		}
	}

	public boolean postValidate(MessageContext mc) {
		if(!super.postValidate(mc)){
			return false;
		}
		
		EBXMLBusinessSignals sigals = new EBXMLBusinessSignals();
		// mc must be an EBXMLIBMsgContext, and findPayload runs before its binary payload is read.
		EBXMLIBMsgContext ibmc = (EBXMLIBMsgContext)mc;
		findPayload(mc);
		ByteArrayInputStream xmlSource = new ByteArrayInputStream(ibmc.getBinaryPayload());
		try {
			sigals.parseReceiptAcknowledgment(xmlSource);
			// Returns true only when the parent checks pass and the payload parses; a parse
			// failure adds a runtime error and returns false.
			return true;
		} catch (EBXMLParseException e) {
			e.printStackTrace();
			ibmc.addRuntimeError(new EBXMLMessageValidationError(""));
		}
		return false;
	}

	public void setValuesToMessageContext(EBXMLInboundMsgInterface mc) {
		super.setValuesToMessageContext(mc);
		MessageHeader messageHeader = message.getMessageHeader();
		StringBuffer detailsBuffer = new StringBuffer(EBXMLUtil
				.getInfoDescription("EBXML-171651", new String[] { messageHeader
						.getMessageData().getMessageId() }));
		// The details read as the info text for the message ID, followed by the sender's domain
		// and ID and the message timestamp.
		detailsBuffer.append(" from: [type=" + mc.getFromDomain() + ", id="
				+ mc.getFromID() + "]; message time: "
				+ messageHeader.getMessageData().getTimestamp());
		mc.setDetails(detailsBuffer.toString());
	}
	
	public boolean isNRNeeded() {
		EBXMLTransactionContext trx = (EBXMLTransactionContext)m_MessageContext.getCurrentTransactionContext();
		// Reads the requirement from the current action of the transaction held in the shared
		// context.
		return trx.getCurrentAction().isRequireNrReceipt();
	}

}
