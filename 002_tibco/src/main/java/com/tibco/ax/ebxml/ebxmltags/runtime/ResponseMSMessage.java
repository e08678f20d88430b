/*
 * Builds outbound ebXML responses and interprets inbound ones. init first calls
 * messageSpecificInit, which sets RefToMessageId from the transaction's request ID, builds the
 * Manifest from "bc-attachments", and adds a MessageOrder for outbound contexts with a sequence
 * number. For inbound contexts init then copies the message ID, action and service into the
 * context. It adds an acknowledgement when the request action's sync mode is "responseOnly", and
 * finally sets the extension element. The is*Needed overrides check that same sync mode: under
 * "responseOnly" they return false or take the answer from the response action, otherwise they
 * defer to the parent. setValuesToMessageContext keeps the serialized Acknowledgment as extra
 * info.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.Manifest;
import com.tibco.ax.ebxml.ebxmltags.MessageOrder;
import com.tibco.ax.ebxml.ebxmltags.Reference;
import com.tibco.ax.ebxml.ebxmltags.SequenceNumberType;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMsgContext;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ResponseMSMessage extends DefaultMessage {

	/**
	 * Used implicitly by StatusResponseMSMessage, whose constructor sets the context itself and
	 * defers building the message.
	 */
	public ResponseMSMessage() {
	}

	public ResponseMSMessage(MessageContext messageContext)
			throws EBXMLBuildException {
		super(messageContext);
	}

	@Override
	protected void init() throws EBXMLBuildException {
		// Runs first because subclasses such as StatusResponseMSMessage create the message here,
		// and the header reads below depend on it.
		messageSpecificInit();

		if (m_MessageContext instanceof EBXMLInboundMsgInterface) {
			((EBXMLInboundMsgInterface) m_MessageContext)
					.setCurrentMessageID(message.getMessageHeader()
							.getMessageData().getMessageId());
			((EBXMLInboundMsgInterface) m_MessageContext)
					.setCurrentAction(message.getMessageHeader().getAction());
			// The service is stored as "type:value", or as the bare value when the type is empty;
			// e.g. type "T" and value "S" give "T:S".
			String psp = StringUtils.isEmpty(message.getMessageHeader()
					.getService().getType()) ? ""
					: (message.getMessageHeader().getService().getType() + ":");
			((EBXMLInboundMsgInterface) m_MessageContext)
					.setCurrentServcice(psp
							+ message.getMessageHeader().getService()
									.getValue());
		}

		EBXMLTransactionContext trContext = (EBXMLTransactionContext) m_MessageContext
				.getCurrentTransactionContext();
		EBXMLOperationInfo opInfo = trContext.getOperationInfo();
		// Case-insensitive match; in "responseOnly" mode the response itself carries the
		// acknowledgement.
		if (opInfo.getRequestAction().getSyncMode().equalsIgnoreCase(
				"responseOnly")) {
			setAcknowledgement();
		}

		// add extension element
		setExtensionElement();
	}

	/**
	 * Overridable hook; subclasses replace it to build a different message body while keeping the
	 * rest of init.
	 */
	protected void messageSpecificInit() throws EBXMLBuildException {
		EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext
				.getCurrentTransactionContext();
		EBXMLOperationInfo opInfo = trx.getOperationInfo();

		// set refToMessageID to the MessageHeader
		message.getMessageHeader().getMessageData().setRefToMessageId(
				trx.getRequestMessageID());

		// create and add manifest
		Manifest manifest = new Manifest();
		List<BCAttachmentData> attachments = (List) m_MessageContext
				.getBusinessMsg().getOBAdditionalMsgData().get(
						"bc-attachments");
		if (attachments != null && attachments.size() > 0) {
			message.addAttachements(attachments);

			for (int i = 0; i < attachments.size(); i++) {
				BCAttachmentData data = attachments.get(i);
				Reference ref = new Reference();
				ref.setHref(new EBXMLAttachementID(data.contentID()).toString());

				// Same rule as for requests, but the document name comes from the response action.
				if (i == 0
						&& StringUtils.isNotBlank(opInfo.getResponseAction()
								.getBusinessDocumentName())) {
					String role = "simple";
					boolean populateRole = EBXMLUtil
							.sIsOBReferenceRoleAttributePopulate(m_MessageContext);
					if (populateRole) {

						try {
							role = "bpss:"
									+ URLEncoder.encode(opInfo.getOpID(), "UTF-8")
									+ "#"
									+ opInfo.getResponseAction()
											.getBusinessDocumentName();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							throw new EBXMLBuildException(e);
						}
					}
					ref.setRole(role);
				}

				ref.setType("simple");
				manifest.getReference().add(ref);
				manifest.setVersion("2.0");
			}

			message.setManifest(manifest);
		}

		// The cast is guarded, unlike in RequestMSMessage, so inbound contexts skip MessageOrder.
		if (m_MessageContext instanceof EBXMLOBMsgContext) {
			EBXMLOBMsgContext ebXMLOBMsgContext = (EBXMLOBMsgContext) m_MessageContext;
			if (ebXMLOBMsgContext.getSequenceNo() != -1) {
				// sequence is required
				MessageOrder m_messageOrder = new MessageOrder();

				SequenceNumberType seq = new SequenceNumberType();
				seq.setValue(new BigInteger(String.valueOf(ebXMLOBMsgContext
						.getSequenceNo())));
				m_messageOrder.setSequenceNumber(seq);
				m_messageOrder.setMustUnderstand(true);
				m_messageOrder.setVersion("2.0");

				message.setMessageOrder(m_messageOrder);
			}
		}
	}

	public ResponseMSMessage(EBXMLMSMessage message) {
		super(message);
	}

	@Override
	public String getMessageType() {
		return "Response";
	}

	@Override
	public boolean postValidate(MessageContext mc) {
		boolean isValid = super.postValidate(mc);
		if (isValid) {
			findPayload(mc);
			return true;
		}

		return false;
	}

	@Override
	public boolean isSyncReplyNeeded() {
		EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext
				.getCurrentTransactionContext();

		// These checks read the request action's sync mode from the transaction; in "responseOnly"
		// mode no separate sync reply is needed.
		if (StringUtils.equalsIgnoreCase(trx.getRequestAction().getSyncMode(),
				"responseOnly")) {
			return false;
		} else {
			return super.isSyncReplyNeeded();
		}
	}

	@Override
	public boolean isAckNeeded() {
		EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext
				.getCurrentTransactionContext();

		// In "responseOnly" mode no separate ack is needed, since init already added one to the
		// response.
		if (StringUtils.equalsIgnoreCase(trx.getRequestAction().getSyncMode(),
				"responseOnly")) {
			return false;
		} else {
			return super.isAckNeeded();
		}

	}

	@Override
	public boolean isAckSignedNeeded() {
		EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext
				.getCurrentTransactionContext();

		if (StringUtils.equalsIgnoreCase(trx.getRequestAction().getSyncMode(),
				"responseOnly")) {
			return false;
		} else {
			return super.isAckSignedNeeded();
		}

	}

	@Override
	public boolean isDupEliminationNeeded() {
		EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext
				.getCurrentTransactionContext();

		// In "responseOnly" mode the response action decides. "never" gives false, "perMessage"
		// gives true only if the header has a DuplicateElimination element, and any other value,
		// null included, gives true.
		if (StringUtils.equalsIgnoreCase(trx.getRequestAction().getSyncMode(),
				"responseOnly")) {
			if (StringUtils.equalsIgnoreCase(trx.getResponseAction()
					.getDupElimination(), "never")) {
				return false;
			} else if (StringUtils.equalsIgnoreCase(trx.getResponseAction()
					.getDupElimination(), "perMessage")) {
				return (message.getMessageHeader().getDuplicateElimination() != null);
			} else {
				return true;
			}
		}
		else {
			return super.isDupEliminationNeeded();
		}

	}

	@Override
	public boolean isNRNeeded() {
		EBXMLTransactionContext trx = (EBXMLTransactionContext) m_MessageContext
				.getCurrentTransactionContext();

		if (StringUtils.equalsIgnoreCase(trx.getRequestAction().getSyncMode(),
				"responseOnly")) {
			// Returns the response action's RequireNr flag instead of the parent's decision.
			return trx.getResponseAction().isRequireNr();
		}
		else {
			return super.isNRNeeded();
		}

	}

	@Override
	public void setValuesToMessageContext(EBXMLInboundMsgInterface mc) {
		super.setValuesToMessageContext(mc);
		// Only messages carrying an Acknowledgment get extra info; the parent's values are set
		// either way.
		if (message.getAcknowledgment() != null) {
			try {
				// keep the ack message in msg content as additional msg data
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Re-parses the SOAP envelope and serializes the first Acknowledgment element in
				// the ebMS 2.0 header namespace.
				Document doc = getSoapAsDocument();
				XMLUtils.outputDOM(doc.getElementsByTagNameNS(
						"http://www.oasis-open.org/committees/ebxml-msg/schema/msg-header-2_0.xsd",
						"Acknowledgment")
						.item(0), baos, true);
				// The bytes are decoded with the platform default charset.
				mc.setExtraInfo(new String(baos
						.toByteArray()));
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
