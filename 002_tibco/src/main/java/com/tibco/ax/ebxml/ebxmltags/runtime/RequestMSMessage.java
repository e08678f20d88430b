/*
 * Builds the outbound ebXML request message and handles the matching inbound request. init reads
 * the current transaction's operation info and the "bc-attachments" list from the business
 * message. It attaches each item and lists it in a Manifest, adds a MessageOrder when the outbound
 * context carries a sequence number, and then sets the extension element. After packaging,
 * postPackageMessage parses the packaged SOAP bytes back into a DOM and stores reference entries
 * on the transaction context when a signed or non-repudiation ack is expected. postValidate runs
 * the parent's checks and then locates the payload.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.Manifest;
import com.tibco.ax.ebxml.ebxmltags.MessageOrder;
import com.tibco.ax.ebxml.ebxmltags.Reference;
import com.tibco.ax.ebxml.ebxmltags.ReferenceType;
import com.tibco.ax.ebxml.ebxmltags.SequenceNumberType;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMsgContext;
import com.tibco.ax.ebxml.security.EBXMLSignature;
import com.tibco.ax.ebxml.security.EBXMLSignatureCidResolver;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.axis.utils.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class RequestMSMessage extends DefaultMessage {

	private static final long serialVersionUID = -3555463250825473275L;

	public RequestMSMessage(MessageContext messageContext)
			throws EBXMLBuildException {
		super(messageContext);
	}

	@Override
	protected void init() throws EBXMLBuildException {
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) m_MessageContext
				.getCurrentTransactionContext();
		EBXMLOperationInfo opInfo = trContext.getOperationInfo();

		// create and add manifest
		Manifest manifest = new Manifest();
		// Unchecked cast from the raw map value; a null or empty list means no attachments are
		// added and no Manifest is set at all.
		List<BCAttachmentData> attachments = (List) m_MessageContext
				.getBusinessMsg().getOBAdditionalMsgData().get(
						"bc-attachments");
		if (attachments != null && attachments.size() > 0) {
			message.addAttachements(attachments);

			for (int i = 0; i < attachments.size(); i++) {
				BCAttachmentData data = attachments.get(i);
				Reference ref = new Reference();
				// The href is derived from the attachment's content ID, so each Reference points
				// at its attached part.
				ref.setHref(new EBXMLAttachementID(data.contentID()).toString());

				// Only the first attachment is given a role, and only when the request action
				// names a business document; later references carry just href and type.
				if (i == 0
						&& StringUtils.isNotBlank(opInfo.getRequestAction()
								.getBusinessDocumentName())) {
					// only the first is business payload
					String role = "simple";
					// When role population is off, the role stays "simple".
					boolean populateRole = EBXMLUtil
							.sIsOBReferenceRoleAttributePopulate(m_MessageContext);
					if (populateRole) {
						try {
							// The operation ID is URL-encoded but the document name is not, e.g.
							// op ID "Order Op" and document "PO" give "bpss:Order+Op#PO".
							role = "bpss:"
									+ URLEncoder.encode(opInfo.getOpID(), "UTF-8")
									+ "#"
									+ opInfo.getRequestAction()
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
				// Set on every pass with the same value; effectively set once per non-empty list.
				manifest.setVersion("2.0");
			}

			message.setManifest(manifest);
		}

		// create and add messageOrder element
		EBXMLOBMsgContext ebXMLOBMsgContext = (EBXMLOBMsgContext) m_MessageContext;
		// A sequence number of -1 means no ordering is required; e.g. 7 becomes SequenceNumber 7
		// with mustUnderstand set. The cast above fails for contexts that are not
		// EBXMLOBMsgContext.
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

		// add extension element
		setExtensionElement();
	}

	/**
	 * Wraps an already built message instead of building one from a context.
	 */
	public RequestMSMessage(EBXMLMSMessage message) {
		super(message);
	}

	@Override
	public String getMessageType() {
		return "Request";
	}

	@Override
	public void postPackageMessage(MessageContext context)
			throws EBXMLBuildException {
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) context
				.getCurrentTransactionContext();
		EBXMLOBMsgContext obContext = (EBXMLOBMsgContext) context;

		try {
			// Runs only when the transaction has no references yet, so a later call in the same
			// transaction reuses the stored list. Also needs a signed ack to be required, or the
			// current process action's RequireNrAck to be "always" in any case.
			if (trContext.getReferences() == null
					&& (obContext.isAckRequireSigned() || EBXMLUtil
							.getCurrentProcessAction(trContext)
							.getRequireNrAck().equalsIgnoreCase("always"))) {
				// Re-parses the packaged SOAP envelope, so this must run after the message has
				// been packaged.
				Document document = XMLUtils
						.newDocument(new ByteArrayInputStream(
								getSoapAsByteArray()));
				EBXMLMSMessageImpl msg = ((EBXMLMSMessageImpl) getMessage());
				EBXMLSignatureCidResolver cidResolver = new EBXMLSignatureCidResolver(
						msg);
				// The resolver lets the reference builder resolve content-ID references against
				// this message's attachments.
				List<ReferenceType> list = EBXMLSignature
						.generateReferenceTypeWithouSign(document, cidResolver,
								msg);

				// A null or empty list is treated as a build failure rather than stored.
				if (list != null && list.size() > 0) {
					trContext.setReferences(list);
				} else {
					throw new EBXMLBuildException("no references got");
				}
			}
		} catch (ParserConfigurationException e) {
			// Parse and I/O failures are printed and rethrown as EBXMLBuildException.
			e.printStackTrace();
			throw new EBXMLBuildException(e);
		} catch (SAXException e) {
			e.printStackTrace();
			throw new EBXMLBuildException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new EBXMLBuildException(e);
		}
	}

	@Override
	public boolean postValidate(MessageContext mc) {
		// The payload is searched only when the parent's validation passes; the parent's result is
		// returned unchanged.
		boolean isValid = super.postValidate(mc);
		if (isValid) {
			findPayload(mc);
			return true;
		}

		return false;
	}
}
