/*
 * Builds and reads the two ebXML business signals, receipt acknowledgments and exceptions, as
 * JAXB-bound objects. Parsing and packaging both go through the private JAXB helpers, which share
 * the context from EBXMLMessagesUtil. The parse methods therefore return whatever root element the
 * stream holds, cast to the expected type. Receipt acknowledgments are filled from the inbound
 * context. Exceptions start from createDefaultException, which takes the parties from the
 * transaction context. They then add a type, a reason and a message drawn from runtime errors or
 * from the outbound status.
 */
package com.tibco.ax.ebxml.ebxmltags.runtime;

import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLParseException;
import com.tibco.ax.ebxml.ebxmltags.Exception;
import com.tibco.ax.ebxml.ebxmltags.Exception.ExceptionType;
import com.tibco.ax.ebxml.ebxmltags.MessagePartNRInformation;
import com.tibco.ax.ebxml.ebxmltags.NonRepudiationInformation;
import com.tibco.ax.ebxml.ebxmltags.PartyInfoType;
import com.tibco.ax.ebxml.ebxmltags.ProcessSpecificationType;
import com.tibco.ax.ebxml.ebxmltags.ReceiptAcknowledgment;
import com.tibco.ax.ebxml.ebxmltags.ReferenceType;
import com.tibco.ax.ebxml.ebxmltags.RoleType;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.RuntimeError;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLOBMsgContext;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

public class EBXMLBusinessSignals {
	public ReceiptAcknowledgment parseReceiptAcknowledgment(InputStream source)
			throws EBXMLParseException {
		// A document whose root is not a receipt acknowledgment fails at this cast with
		// ClassCastException, not EBXMLParseException.
		return (ReceiptAcknowledgment) jaxbUnMarshal(source);
	}

	public void packageReceiptAcknowledgment(OutputStream os,
			ReceiptAcknowledgment receiptAcknowledgment)
			throws EBXMLBuildException {
		jaxbMarshal(os, receiptAcknowledgment);
	}

	public void packageReceiptAcknowledgment(OutputStream os,
			MessageContext messageContext, boolean needSigned)
			throws EBXMLBuildException {

		// Addressing is reversed relative to the received message: its sender becomes the To party
		// with the initiating role, and its receiver becomes the From party with the responding
		// role. The context must be an EBXMLIBMsgContext whose transaction context holds an
		// EBXMLOperationInfo, or these casts fail.
		EBXMLIBMsgContext ebXMLIBMsgContext = (EBXMLIBMsgContext) messageContext;
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) ebXMLIBMsgContext
				.getCurrentTransactionContext();

		EBXMLOperationInfo opInfo = (EBXMLOperationInfo) trContext
				.getOperationInfo();
		ReceiptAcknowledgment receiptAcknowledgment = new ReceiptAcknowledgment();
		PartyInfoType partyInfo = new PartyInfoType();
		partyInfo.setValue(ebXMLIBMsgContext.getFromID());
		partyInfo.setType(ebXMLIBMsgContext.getFromDomain());
		RoleType roleType = new RoleType();

		roleType.setName(opInfo.getInitiatingRole());
		// The href joins service and role with "#", so service "urn:svc" with role "Buyer" gives
		// "urn:svc#Buyer".
		roleType.setHref(opInfo.getService() + "#"
				+ opInfo.getInitiatingRole());

		receiptAcknowledgment.setToRole(roleType);
		receiptAcknowledgment.setToPartyInfo(partyInfo);

		partyInfo = new PartyInfoType();
		partyInfo.setValue(ebXMLIBMsgContext.getToID());
		partyInfo.setType(ebXMLIBMsgContext.getToDomain());
		roleType = new RoleType();
		roleType.setName(opInfo.getRespondingRole());
		roleType.setHref(opInfo.getService() + "#"
				+ opInfo.getRespondingRole());
		receiptAcknowledgment.setFromRole(roleType);
		receiptAcknowledgment.setFromPartyInfo(partyInfo);

		// The signal time is now; the original time is built from the inbound context's timestamp,
		// read as milliseconds.
		receiptAcknowledgment.setThisMessageDateTime(EBXMLMessagesUtil
				.getCurentTime(new Date()));
		receiptAcknowledgment.setOriginalMessageIdentifier(ebXMLIBMsgContext
				.getMessageID());
		receiptAcknowledgment
				.setOriginalMessageDateTime(EBXMLMessagesUtil
						.getCurentTime(new Date(
								((EBXMLInboundMsgInterface) messageContext)
										.getTimeStamp())));

		NonRepudiationInformation nonRepudiationInformation = new NonRepudiationInformation();
		EBXMLInboundMsgInterface ebXMLInboundMsgInterface = (EBXMLInboundMsgInterface) messageContext;
		// Signed input lists its signature references, skipping any with a null or empty URI.
		// Unsigned input falls back to the message part identifiers.
		if (ebXMLInboundMsgInterface.isSigned()) {
			List<ReferenceType> list = ((EBXMLInboundMsgInterface) messageContext)
					.getReferences();
			Iterator<ReferenceType> i = list.iterator();
			while (i.hasNext()) {
				ReferenceType referenceType = (ReferenceType) i.next();
				if (referenceType.getURI() != null
						&& referenceType.getURI().length() > 0) {
					MessagePartNRInformation messagePartNRInformation = new MessagePartNRInformation();
					messagePartNRInformation.setReference(referenceType);
					nonRepudiationInformation
							.getMessagePartNRInformation().add(
									messagePartNRInformation);
				}

			}
		}

		else {
			String[] messagePartIdentifier = ebXMLInboundMsgInterface
					.getMessagePartIdentifier();
			if (messagePartIdentifier != null && messagePartIdentifier.length > 0) {
				for (int i = 0; i < messagePartIdentifier.length; i++) {
					MessagePartNRInformation messagePartNRInformation = new MessagePartNRInformation();
					
					// Each identifier gets a "cid:" prefix unless it already contains one, so
					// "part1" becomes "cid:part1" while "cid:part1" stays as is.
					messagePartNRInformation.setMessagePartIdentifier(
							(new EBXMLAttachementID(messagePartIdentifier[i])).toString());
					nonRepudiationInformation
							.getMessagePartNRInformation().add(
									messagePartNRInformation);
				}
			}

		}
		// The non-repudiation block is attached only when at least one part was added, so an
		// unsigned message with no part identifiers carries none.
		if (!nonRepudiationInformation.getMessagePartNRInformation()
				.isEmpty()) {
			receiptAcknowledgment
					.setNonRepudiationInformation(nonRepudiationInformation);
		}
		ProcessSpecificationType processSpecificationInfo = new ProcessSpecificationType();
		processSpecificationInfo.setName(opInfo.getBusinessProcess());
		processSpecificationInfo.setHref(opInfo.getService());
		processSpecificationInfo.setVersion(opInfo
				.getBusinessProcessVersion());
		// The service serves as both href and uuid, and the type is fixed to "simple";
		// createDefaultException sets the same values.
		processSpecificationInfo.setType("simple");// this is constant
		
		processSpecificationInfo.setUuid(opInfo.getService());
		receiptAcknowledgment
				.setProcessSpecificationInfo(processSpecificationInfo);

		jaxbMarshal(os, receiptAcknowledgment);
	}

	public Exception parseException(InputStream source)
			throws EBXMLParseException {
		// As with receipts, a root of another type fails at this cast rather than inside
		// jaxbUnMarshal.
		return (Exception) jaxbUnMarshal(source);
	}

	public void packageException(OutputStream os,
			Exception exception) throws EBXMLBuildException {
		jaxbMarshal(os, exception);
	}

	private Object jaxbUnMarshal(InputStream source)
			throws EBXMLParseException {
		try {
			JAXBContext jc = EBXMLMessagesUtil.getJAXBContext();
			// Each call creates a new Unmarshaller from the shared context, so no unmarshaller
			// state is kept between calls.
			Unmarshaller u = jc.createUnmarshaller();

			Object obj = u.unmarshal(source);

			return obj;
		} catch (JAXBException e) {
			// The stack trace is printed before wrapping, so a failure shows both on standard
			// error and in the thrown EBXMLParseException.
			e.printStackTrace();
			throw new EBXMLParseException(e);

		}
	}

	private void jaxbMarshal(OutputStream os, Object obj)
			throws EBXMLBuildException {
		try {

			JAXBContext jc = EBXMLMessagesUtil.getJAXBContext();
			Marshaller marshaller = jc.createMarshaller();
			// This property name belongs to the JAXB reference implementation; a provider that
			// does not support it raises a JAXBException, which becomes an EBXMLBuildException
			// below.
			marshaller
					.setProperty(
							"com.sun.xml.bind.namespacePrefixMapper",
							new EBXMLMSNamespacePrefixMapper());
			marshaller.setProperty("jaxb.formatted.output", Boolean.TRUE);

			marshaller.marshal(obj, os);
		}

		catch (JAXBException e) {
			throw new EBXMLBuildException(e);
		}

	}

	// ********************************************************************************
	// EBXML create corrsponsiding Exceptions
	private Exception createDefaultException(
			MessageContext messageContext) throws EBXMLBuildException {
		// Both parties come from the transaction context here, unlike the receipt acknowledgment,
		// which reads them from the inbound context.
		EBXMLTransactionContext trContext = (EBXMLTransactionContext) messageContext
				.getCurrentTransactionContext();

		EBXMLOperationInfo opInfo = (EBXMLOperationInfo) trContext
				.getOperationInfo();

		Exception exception = new Exception();

		PartyInfoType partyInfo = new PartyInfoType();
		// The trading partner is the To party with the responding role; the host becomes the From
		// party with the initiating role.
		partyInfo.setValue(trContext.getTpId());

		
		// A domain of exactly "URI" is written as an empty type; any other domain, null included,
		// is copied as is. The same rule applies to the host below.
		partyInfo.setType("URI".equals(trContext.getTpDomain()) ? "" :trContext
				.getTpDomain());
		RoleType roleType = new RoleType();

		roleType.setName(opInfo.getRespondingRole());
		roleType.setHref(opInfo.getService() + "#"
				+ opInfo.getRespondingRole());

		exception.setToRole(roleType);
		exception.setToPartyInfo(partyInfo);

		partyInfo = new PartyInfoType();
		partyInfo.setValue(trContext.getHostId());
		partyInfo.setType("URI".equals(trContext.getHostDomain())?"":trContext
				.getHostDomain());
		roleType = new RoleType();
		roleType.setName(opInfo.getInitiatingRole());
		roleType.setHref(opInfo.getService() + "#"
				+ opInfo.getInitiatingRole());
		exception.setFromRole(roleType);
		exception.setFromPartyInfo(partyInfo);

		exception.setThisMessageDateTime(EBXMLMessagesUtil
				.getCurentTime(new Date()));
		// The original identifier and time come from the request recorded on the transaction
		// context, with its time read as milliseconds.
		exception.setOriginalMessageIdentifier(trContext
				.getRequestMessageID());
		exception.setOriginalMessageDateTime(EBXMLMessagesUtil
				.getCurentTime(new Date(trContext
						.getOriginalMessageDateTime())));

		ProcessSpecificationType processSpecificationInfo = new ProcessSpecificationType();
		processSpecificationInfo.setName(opInfo.getBusinessProcess());
		processSpecificationInfo.setHref(opInfo.getService());
		processSpecificationInfo.setVersion(opInfo
				.getBusinessProcessVersion());
		processSpecificationInfo.setType("simple");// this is constant

		
		processSpecificationInfo.setUuid(opInfo.getService());
		exception.setProcessSpecificationInfo(processSpecificationInfo);
		return exception;
	}

	public void packageGeneralException(OutputStream os,
			MessageContext messageContext) throws EBXMLBuildException {
		// Delegates to packageAcceptanceException, so the context must be an EBXMLOBMsgContext.
		packageAcceptanceException(os, messageContext);

	}

	public void packageReceiptException(OutputStream os,
			MessageContext messageContext) throws EBXMLBuildException {
		EBXMLInboundMsgInterface ebXMLIBMsgContext = null;
		// Only inbound and sync-reply contexts are allowed; any other type throws before anything
		// is built or written to os.
		if (messageContext instanceof IBMessageContext)
			ebXMLIBMsgContext = (EBXMLInboundMsgInterface) messageContext;
		else if (messageContext instanceof EBXMLSyncReplyContext)
			ebXMLIBMsgContext = (EBXMLInboundMsgInterface) messageContext;
		else
			throw new EBXMLBuildException(
					"unsupported message context when creating ReceiptExcetption");
		Exception exception = this.createDefaultException(messageContext);
		// Every runtime error must be an EBXMLBusinesssError, or the cast in the loop fails. Each
		// pass overwrites the message, reason and type, so with errors A then B the signal carries
		// B's values. With no errors, the exception keeps no type, reason or message.
		if (ebXMLIBMsgContext.getRuntimeError() != null
				&& ebXMLIBMsgContext.getRuntimeError().size() > 0) {
			Iterator<RuntimeError> i = ebXMLIBMsgContext
					.getRuntimeError().iterator();
			while (i.hasNext()) {
				EBXMLBusinesssError ebXMLBusinesssError = (EBXMLBusinesssError) i
						.next();
				exception.setExceptionMessage(ebXMLBusinesssError
						.getExceptionMessage());
				exception.setReason(ebXMLBusinesssError.getReason());
				ExceptionType exceptionType = new ExceptionType();
				// Receipt exceptions built here are always typed "Syntax", whatever the error's
				// own exception type holds.
				exceptionType.setReceiptException("Syntax");
				exception.setExceptionType(exceptionType);
			}

		}

		jaxbMarshal(os, exception);
	}

	public void packageAcceptanceException(OutputStream os,
			MessageContext messageContext) throws EBXMLBuildException {
		Exception exception = this.createDefaultException(messageContext);
		EBXMLOBMsgContext ebXMLOBMsgContext = (EBXMLOBMsgContext) messageContext;
		// The status code must be non-null. A match, ignoring case, with the code EBXMLUtil
		// returns for key EBXML-173652 yields a Business acceptance exception. Any other status
		// yields a general exception with an empty value. Both branches take the reason from the
		// status message and the text from the response.
		if (ebXMLOBMsgContext.getStatusCode().equalsIgnoreCase(
				EBXMLUtil.getErrorCode("EBXML-173652"))) {
			ExceptionType exceptionType = new ExceptionType();
			exceptionType.setAcceptanceException("Business");
			exception.setExceptionType(exceptionType);
			exception.setReason(ebXMLOBMsgContext.getStatusMsg());
			exception.setExceptionMessage(ebXMLOBMsgContext.getResponse());
		} else {
			ExceptionType exceptionType = new ExceptionType();
			exceptionType.setGeneralException("");

			exception.setExceptionType(exceptionType);
			exception.setReason(ebXMLOBMsgContext.getStatusMsg());
			exception.setExceptionMessage(ebXMLOBMsgContext.getResponse());
		}
		jaxbMarshal(os, exception);
	}
}
