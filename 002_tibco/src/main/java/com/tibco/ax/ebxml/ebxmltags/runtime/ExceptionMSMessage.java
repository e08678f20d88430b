/*
 * Builds and reads ebXML Exception signal messages. A factory method picks one of three private
 * subclasses, and each writes a different exception body (general, acceptance or receipt) through
 * EBXMLBusinessSignals. init wraps those bytes as a single text/xml attachment, points a manifest
 * reference at it, and copies the message ID, action and service into the context when it is an
 * inbound one. On the receiving side, afterSetAttachment parses the first attachment back and
 * records which kind of exception it carries, and postValidate locates the payload once the parent
 * checks pass.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.EBXMLParseException;
import com.tibco.ax.ebxml.ebxmltags.Manifest;
import com.tibco.ax.ebxml.ebxmltags.Reference;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ExceptionMSMessage extends DefaultMessage {
	private ExceptionMSMessage exception;

	/**
	 * The three factories differ only in the subclass they return, and so in which exception body
	 * init attaches.
	 */
	public static ExceptionMSMessage createAcceptanceException(
			MessageContext messageContext) throws EBXMLBuildException {

		return new AcceptanceExceptionMessage(messageContext);
	}

	public static ExceptionMSMessage createGeneralException(
			MessageContext messageContext) throws EBXMLBuildException {

		return new GeneralExceptionMessage(messageContext);
	}

	public static ExceptionMSMessage createRecieptException(
			MessageContext messageContext) throws EBXMLBuildException {

		return new RecieptExceptionMessage(messageContext);
	}

	public ExceptionMSMessage(MessageContext messageContext)
			throws EBXMLBuildException {
		super(messageContext);
	}

	protected void init() throws EBXMLBuildException {

		// init builds a new message object on every call, so anything set on an earlier one is
		// replaced.
		message = new EBXMLMSMessageImpl(m_MessageContext);

		message.setMessageType(getMessageType());
		setExtensionElement();
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) m_MessageContext
				.getCurrentTransactionContext();
		// The message ID comes from the transaction's hibernation ID and the reference from the
		// original request's message ID; the receipt subclass overwrites that reference after this
		// method returns.
		message.getMessageHeader().getMessageData().setMessageId(
				trContext.getHibernationID());
		message.getMessageHeader().getMessageData().setRefToMessageId(
				trContext.getRequestMessageID());

		message.getMessageHeader().setAction("Exception");

		// The content ID is the transaction ID with "-0" appended, e.g. transaction T1 gives T1-0;
		// the same string feeds both the attachment and the manifest href, which is what ties them
		// together.
		String cid = m_MessageContext.getTransactionID()+"-"+0;

		BCAttachmentData data = new BCAttachmentData();
		data.contentID(cid);
		data.contentType("text/xml");

		// The body bytes come from getExceptionAsByteArray as overridden by the subclass that the
		// factory built.
		data.content(getExceptionAsByteArray(m_MessageContext));

		message.addAttachement(data);

		Manifest manifest = new Manifest();
		Reference ref = new Reference();
		ref.setHref(new EBXMLAttachementID(cid).toString());
		ref.setRole("http://www.ebxml.org/BusinessProcess/BPSS_SIGNALS#Exception");
		ref.setType("simple");
		manifest.getReference().add(ref);
		manifest.setVersion("2.0");

		// The same attachment object goes both into the message and into a one-item list handed to
		// the business message under the key bc-attachments.
		ArrayList<BCAttachmentData> attachments = new ArrayList<BCAttachmentData>();
		attachments.add(data);

		message.setManifest(manifest);

		// Set attachment to the outbound additional message data.
		Map attachmap = new HashMap();
		attachmap.put("bc-attachments",
				attachments);
		m_MessageContext.getBusinessMsg().setOBAdditionalMsgData(attachmap);

		// Only a context that is an EBXMLInboundMsgInterface gets the message ID, action and
		// service recorded; any other context skips this block.
		if (m_MessageContext instanceof EBXMLInboundMsgInterface) {
			((EBXMLInboundMsgInterface) m_MessageContext)
					.setCurrentMessageID(message.getMessageHeader()
							.getMessageData().getMessageId());
			((EBXMLInboundMsgInterface) m_MessageContext)
					.setCurrentAction(message.getMessageHeader().getAction());
			// A service type prefixes the value with a colon, e.g. type T and value V give T:V; an
			// empty or null type gives just V.
			String psp = StringUtils.isEmpty(message.getMessageHeader()
					.getService().getType()) ? "" : message.getMessageHeader()
					.getService().getType()
					+ ":";
			((EBXMLInboundMsgInterface) m_MessageContext)
					.setCurrentServcice(psp
							+ message.getMessageHeader().getService()
									.getValue());
		}
	}

	public ExceptionMSMessage(EBXMLMSMessage message) {
		super(message);
	}

	public ExceptionMSMessage() {

	}

	public String getMessageType() {
		return "Exception";
	}

	/**
	 * Assumes the first attachment holds the exception XML and that mc is an
	 * EBXMLInboundMsgInterface, or the cast fails.
	 */
	public void afterSetAttachment(MessageContext mc) {

		BCAttachmentData payLoadsData = (BCAttachmentData) message
				.getAttachements().get(0);
		String payload = EBXMLMessagesUtil
				.readBCAttachmentDataAsString(payLoadsData);
		ByteArrayInputStream xmlSource = new ByteArrayInputStream(payload
				.getBytes());

		EBXMLBusinessSignals sigals = new EBXMLBusinessSignals();
		try {
			// A non-blank acceptance exception wins over a receipt exception; if neither is set,
			// the type falls back to generalException.
			com.tibco.ax.ebxml.ebxmltags.Exception exception = sigals
					.parseException(xmlSource);
			((EBXMLInboundMsgInterface) mc)
					.setExceptionType(StringUtils.isNotBlank(exception
							.getExceptionType().getAcceptanceException()) ? "acceptanceException"
							: (StringUtils.isNotBlank(exception.getExceptionType().getReceiptException()) ? "receiptExcepiton"
									: "generalException"));

			((EBXMLInboundMsgInterface) mc).setExtraInfo(payload);

		} catch (EBXMLParseException e) {
			// On a parse failure the exception type and extra info stay unset, and a runtime error
			// is added to the context instead.
			e.printStackTrace();
			((EBXMLInboundMsgInterface) mc).addRuntimeError(new EBXMLMessageValidationError(
					""));
		}

	}

	/**
	 * findPayload runs only after the parent's checks pass; a parent failure returns false without
	 * looking for the payload.
	 */
	public boolean postValidate(MessageContext mc) {
		if(!super.postValidate(mc)){
			return false;
		}
		findPayload(mc);
		return true;
	}
	
	protected byte[] getExceptionAsByteArray(MessageContext messageContext)throws EBXMLBuildException {
		return null;
	}

	private static class GeneralExceptionMessage extends ExceptionMSMessage {

		public GeneralExceptionMessage(MessageContext messageContext)
				throws EBXMLBuildException {
			super(messageContext);
		}

		@Override
		protected byte[] getExceptionAsByteArray(
				MessageContext messageContext) throws EBXMLBuildException {
			EBXMLBusinessSignals ebXMLBusinessSignals = new EBXMLBusinessSignals();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ebXMLBusinessSignals.packageGeneralException(baos, messageContext);
			return baos.toByteArray();
		}
	}
	
	private static class AcceptanceExceptionMessage extends ExceptionMSMessage {

		public AcceptanceExceptionMessage(MessageContext messageContext)
				throws EBXMLBuildException {
			super(messageContext);
		}

		@Override
		protected byte[] getExceptionAsByteArray(
				MessageContext messageContext) throws EBXMLBuildException {
			EBXMLBusinessSignals ebXMLBusinessSignals = new EBXMLBusinessSignals();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ebXMLBusinessSignals.packageAcceptanceException(baos, messageContext);
			return baos.toByteArray();
		}
	}

	/**
	 * The constructor sets the context and the business message subject itself and then calls
	 * init, rather than passing the context to the parent constructor.
	 */
	private static class RecieptExceptionMessage extends ExceptionMSMessage {

		public RecieptExceptionMessage(MessageContext messageContext)
				throws EBXMLBuildException {
			m_MessageContext = messageContext;
			messageContext.getBusinessMsg().getMessage().setSubject(getMessageType());
			init();
		}

		@Override
		protected byte[] getExceptionAsByteArray(
				MessageContext messageContext) throws EBXMLBuildException {
			EBXMLBusinessSignals ebXMLBusinessSignals = new EBXMLBusinessSignals();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ebXMLBusinessSignals.packageReceiptException(baos, messageContext);
			return baos.toByteArray();
		}
		
		/**
		 * Runs the shared init first, then overwrites the reference: a sync reply context supplies
		 * its own ref-to-message ID, and any other context supplies its message ID.
		 */
		protected void init () throws EBXMLBuildException{
			super.init();
			if (m_MessageContext instanceof EBXMLSyncReplyContext) {
				message
					.getMessageHeader()
					.getMessageData()
					.setRefToMessageId(
							((EBXMLSyncReplyContext) m_MessageContext)
									.getRefToMessageID());
		} else {
			message.getMessageHeader().getMessageData().setRefToMessageId(
					m_MessageContext.getMessageID());
		}
		}

		@Override
		public void packageMessage(OutputStream ostream)
				throws EBXMLBuildException {
			// Builds the message only if none exists yet, so the one built in the constructor is
			// reused and not rebuilt.
			if(this.message == null){
				init();
			}
			super.packageMessage(ostream);
		}
		
		
	}
	
	/**
	 * Always reports valid; no checks are made here.
	 */
	public boolean validate(MessageContext mc){
		return true;
	}

}
