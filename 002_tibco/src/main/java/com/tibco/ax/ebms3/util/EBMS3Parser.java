/*
 * Parses an inbound ebMS3 message into the message context. unpackageInboundMessage reads the raw
 * MIME input, or a configured simulation file, and processes it. It then hands the SOAP header XML
 * to unpackageSOAPMsg and attaches decrypted payloads afterwards. unpackageSOAPMsg builds the
 * message object and authenticates the WS-Security user. It also handles pull requests and
 * receipts and resolves the from and to partners. Both methods share one MessageContext, which is
 * cast to EBMS3InboundMsgInterface. Each failure is first recorded on that context with
 * addRuntimeError and then thrown as a SoapFaultException or BANotFoundException.
 */
package com.tibco.ax.ebms3.util;

import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.EBMS3ParseException;
import com.tibco.ax.ebms3.ebxmltags.MessageInfo;
import com.tibco.ax.ebms3.ebxmltags.SignalMessage;
import com.tibco.ax.ebms3.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageFactory;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageValidationError;
import com.tibco.ax.ebms3.ebxmltags.runtime.MSHReceiptMessage;
import com.tibco.ax.ebms3.ebxmltags.runtime.S12Error;
import com.tibco.ax.ebms3.hibernate.EBMS3Hibernation;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.BANotFoundException;
import com.tibco.ax.ebms3.runtime.exception.SoapFaultException;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMimeMessage;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgContext;
import com.tibco.ax.ebms3.security.EBMS3UserNameToken;
import com.tibco.ax.ebms3.soap.BCSOAPException;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.ediint.inbound.IBMimeMessage;
import com.tibco.ax.fw.runtime.auth.props.UserPwdProps;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.web.ServletHttpTransport;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.security.Identity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Header;
import javax.mail.MessagingException;

import org.apache.axis2.saaj.SOAPFaultImpl;

public class EBMS3Parser {

	/**
	 * Every member is static, and the private constructor keeps instances from being created.
	 */
	private EBMS3Parser() {
	}

	/**
	 * Looks up the inbound document exchange settings from the context and returns the decryption
	 * identity configured there; descryptEncAttachment uses it to open attachments.
	 */
	private static Identity getIdent(MessageContext mMessageContext) {
		IDocExchange dInfo = BCConfigHelper
				.getIBDocExchangeInfo(mMessageContext);
		Identity hostIdent = BCConfigHelper.getDecryptionIdentity(dInfo);
		return hostIdent;
	}

	/*
	 * This method is to handle inbound message Firstly unpack mime message and
	 * then unpack soap message
	 */
	public static IBMimeMessage unpackageInboundMessage(
			MessageContext mMessageContext, Object ibMsg, String mMsType,
			BCTrace trace) {
		EBMS3IBMimeMessage mime = null;

		// In simulation mode the configured file's bytes replace ibMsg. If no filename is
		// configured, or reading the file fails (only logged), the original ibMsg is parsed
		// instead.
		if (EBMS3Util.sIsIBFileSimulatingEnabled(mMessageContext)) {
			// read the simulated inbound message from file
			String simulate_file = null;
			BufferedFileInputStream bfis = null;
			try {
				simulate_file = EBMS3Util
						.sGetIBFileSimulatingFilename(mMessageContext);
				if (simulate_file != null) {
					bfis = new BufferedFileInputStream(simulate_file);
					// Sizes the buffer from available() and fills it with a single read, so the
					// whole file is loaded in memory before parsing.
					byte rawMessageBytes[] = new byte[bfis.available()];
					bfis.read(rawMessageBytes);
					ibMsg = new ByteArrayInputStream(rawMessageBytes);
				}
			} catch (Exception e) {
				trace.error("No file exists for simulating inbound message: "
						+ simulate_file);
			} finally {
				if (bfis != null)
					try {
						bfis.close();
					} catch (IOException e) {
					}
			}
		}

		// The MIME wrapper is keyed by the context's document ID, and initMessage must run before
		// processMessage parses the parts.
		mime = new EBMS3IBMimeMessage(ibMsg, mMsType,
				mMessageContext.getDocumentID());
		mime.initMessage(trace);
		// Every catch below builds an S12Error with code "Receiver" and adds it to the context
		// before throwing, so callers find the same error on the context that the exception
		// carries.
		try {
			mime.processMessage();
		} catch (MessagingException ex) {
			trace.error(ex);
			String errorCode = "EBMS3-173601";
			String[] errorMessage = new String[] { "Parse MimeMessage Error" };
			S12Error error = new S12Error(errorCode, errorMessage);
			error.setCode("Receiver");
			error.setReason(errorMessage[0]);
			error.setNode(null);
			error.setRole(null);
			error.setDetail(null);
			((EBMS3InboundMsgInterface) mMessageContext)
					.addRuntimeError(error);
			throw new SoapFaultException(error.getErrorCode(),
					error.getErrorMsg());
		} catch (IOException ex) {
			trace.error(ex);
			String[] errorMessage = new String[] { "Get Mime Resource Error" };
			String errorCode = "EBMS3-173601";
			S12Error error = new S12Error(errorCode, errorMessage);
			error.setCode("Receiver");
			error.setReason(errorMessage[0]);
			error.setNode(null);
			error.setRole(null);
			error.setDetail(null);
			((EBMS3InboundMsgInterface) mMessageContext)
					.addRuntimeError(error);
			throw new SoapFaultException(error.getErrorCode(),
					error.getErrorMsg());
		} catch (SoapFaultException ex) {
			String[] errorMessage = new String[] { ex.getMessage() };
			String errorCode = ex.getErrorCode();
			S12Error error = new S12Error(errorCode, errorMessage);
			error.setCode("Receiver");
			error.setReason(errorMessage[0]);
			error.setNode(null);
			error.setRole(null);
			error.setDetail(null);
			((EBMS3InboundMsgInterface) mMessageContext)
					.addRuntimeError(error);
			throw new SoapFaultException(error.getErrorCode(),
					error.getErrorMsg());
		} catch (Exception ex) {
			trace.error(ex);
			String errStr = ex.getMessage();

			// Falls back to fixed text when the exception has no message, so the fault reason is
			// never null.
			errStr = errStr == null ? "Unknown error during inbound mime message parsing"
					: errStr;
			String[] errorMessage = new String[] { errStr };
			String errorCode = "EBMS3-173601";
			S12Error error = new S12Error(errorCode, errorMessage);
			error.setCode("Receiver");
			error.setReason(errorMessage[0]);
			error.setNode(null);
			error.setRole(null);
			error.setDetail(null);
			((EBMS3InboundMsgInterface) mMessageContext)
					.addRuntimeError(error);
			throw new SoapFaultException(error.getErrorCode(),
					error.getErrorMsg());
		}

		try {
			// In simulation mode the HTTP headers come from the parsed file under
			// "transport_headers". Their names are lower-cased and pushed into the transport,
			// which must be a ServletHttpTransport or the cast fails.
			if (EBMS3Util.sIsIBFileSimulatingEnabled(mMessageContext)) {
				// retrieve http header from parsed message
				HashMap parsedMessage = mime.getRequestParsedMessage();
				Enumeration headerEnum = (Enumeration) parsedMessage
						.get("transport_headers");
				HashMap headers = new HashMap();
				while (headerEnum.hasMoreElements()) {
					Header header = (Header) headerEnum.nextElement();
					headers.put(header.getName().toLowerCase(),
							header.getValue());
				}

				// pass the headers on to the ServletHttpTransport
				GatewayTransport transport = ((IBMessageContext) mMessageContext)
						.getTransport();
				((ServletHttpTransport) transport).setHeaders(headers);

			}

			// The SOAP content type is stored on the context before unpackageSOAPMsg runs, because
			// that method reads it back with getSOAPContentType to parse these UTF-8 bytes.
			byte[] soapAsByteArray = mime.getHeaderContainerXML().getBytes(StandardCharsets.UTF_8);

			String contentType = mime.getSoapContentType();
			EBMS3InboundMsgInterface msgContext = (EBMS3InboundMsgInterface) mMessageContext;
			msgContext.setSOAPContentType(contentType);

			AbstractMessage message;
			message = EBMS3Parser.unpackageSOAPMsg(msgContext, soapAsByteArray,
					null, trace);
			// If any runtime error is already on the context after SOAP parsing, the mime is
			// returned at once and no attachments are added.
			if ((((EBMS3InboundMsgInterface) mMessageContext)
					.getRuntimeError() != null)
					&& (((EBMS3InboundMsgInterface) mMessageContext)
							.getRuntimeError().size() != 0)) {
				return mime;
			}
			// Attachments are handled only when the parsed map has "payload_attachment1". The list
			// is then read back from "bc-attachments", where descryptEncAttachment has just stored
			// it.
			boolean isAttached = mime.getRequestParsedMessage().containsKey(
					"payload_attachment1");
			if (isAttached) {
				if (descryptEncAttachment(mMessageContext, mime)) {
					@SuppressWarnings("unchecked")
					List<BCAttachmentData> list = (List<BCAttachmentData>) mMessageContext
							.getBusinessMsg().getIBAdditionalMsgData()
							.get("bc-attachments");
					message.getMessage().addAttachements(list);
					message.afterSetAttachment(mMessageContext);
				}
			}
		} catch (IOException ex) {
			trace.error(ex);
			String[] errorMessage = new String[] { "Get Mime Resource Error" };
			String errorCode = "EBMS3-173601";
			S12Error error = new S12Error(errorCode, errorMessage);
			error.setCode("Receiver");
			error.setReason(errorMessage[0]);
			error.setNode(null);
			error.setRole(null);
			error.setDetail(null);
			((EBMS3InboundMsgInterface) mMessageContext)
					.addRuntimeError(error);
			throw new SoapFaultException(error.getErrorCode(),
					error.getErrorMsg());
		}
		return mime;
	}

	/**
	 * This method is access as unpackage the soap part
	 */
	public static AbstractMessage unpackageSOAPMsg(
			EBMS3InboundMsgInterface messageContext, byte[] ibmsg4Soap,
			byte[] all, BCTrace trace) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(ibmsg4Soap);

			/* Get instance from the SOAP bytes */
			String contentType = messageContext.getSOAPContentType();
			// The factory parses the SOAP bytes according to the stored content type. An
			// AbstractMessage is unpacked, a SOAPFaultImpl is rethrown, and any other result
			// returns null.
			Object o = EBMS3MessageFactory.getInstatancFromInputStream(
					contentType, bais);

			if (o instanceof AbstractMessage) {
				AbstractMessage message = (AbstractMessage) o;
				/* Set the values to Message Context */
				message.setValuesToMessageContext(messageContext);

				// Values are copied onto the context before preValidate, which reads the message
				// back from the context.
				messageContext.getMessage().preValidate(
						(MessageContext) messageContext);
				String username = null;
				String errorMsg = "";
				IUACStore us = null;
				IUser user = null;
				String password = "";
				// When the WS-Security token carries a username, it must name an external user in
				// the UAC store. Otherwise an EBMS:0004 error is recorded and BANotFoundException
				// is thrown. With no username, the auth props get a null user and an empty
				// password.
				ByteArrayInputStream in = new ByteArrayInputStream(messageContext
						.getMessage().getSoapAsByteArray());
				username = EBMS3UserNameToken.getWSSUserName(in, "ebms");
				if (null != username) {
					us = RuntimeBootstrap.sGetInstance().getConfigHandle()
							.getUACStore();
					user = us.getExternalUser(username);
					if (null == user) {
						errorMsg = "User not exist";
						String errorCode = EBMS3Util.getErrorCode(
								"EBMS3-173997");
						EBMS3MessageValidationError error = new EBMS3MessageValidationError(
								"EBMS:0004", "Other", "failure", "Content");
						error.setOrigin("ebMS");
						error.setRefToMessageInError(messageContext.getRefToMessageID());
						error.setDescription(errorMsg);
						error.setErrorDetail(errorMsg);
						messageContext.addRuntimeError(error);
						throw new BANotFoundException(errorCode, errorMsg,
								new Exception(username + "."));
					}
					password = user.getPassword();	
				}
				if (messageContext instanceof EBMS3IBMsgContext) {
					UserPwdProps up = new UserPwdProps(username, password);
					((EBMS3IBMsgContext) messageContext).setAuthProps(up);
				}
				// For pull requests the user's bound partner becomes the from partner and the
				// default host becomes the to partner. Any exception in this block is reported as
				// EBMS:0004, passing the last errorMsg set ("User not exist" or "User not bind
				// with TP.") to the description lookup.
				if (messageContext.isPullRequest()) {
					try {
						username = EBMS3UserNameToken.getWSSUserName(in, "ebms");
						us = RuntimeBootstrap.sGetInstance().getConfigHandle()
								.getUACStore();
						user = us.getExternalUser(username);
						errorMsg = (null == user) ? "User not exist" : errorMsg;
						password = user.getPassword();
						if (messageContext instanceof EBMS3IBMsgContext) {
							((EBMS3IBMsgContext) messageContext).setAuthProps(new UserPwdProps(
									username, password));
						}
						IParticipant fromParticipaint = user.getPartner();
						errorMsg = (null == fromParticipaint) ? "User not bind with TP."
								: errorMsg;
						IParticipant toParticipaint = RuntimeBootstrap
								.sGetInstance().getConfigHandle()
								.getPProfileStore().getDefaultHost();

						messageContext.setFromPartner(fromParticipaint);
						messageContext.setToPartner(toParticipaint);
					} catch (Exception e) {
						String[] params = new String[] { errorMsg };
						String errorCode = EBMS3Util.getErrorCode(
								"EBMS3-173997");
						errorMsg = EBMS3Util.getErrorDescription(
								"EBMS3-173997", params);
						EBMS3MessageValidationError error = new EBMS3MessageValidationError(
								"EBMS:0004", "Other", "failure", "Content");
						error.setOrigin("ebMS");
						error.setRefToMessageInError(messageContext.getRefToMessageID());
						error.setDescription(errorMsg);
						error.setErrorDetail(errorMsg);
						messageContext.addRuntimeError(error);
						throw new BANotFoundException(errorCode, errorMsg,
								new Exception(username + "."));

					}
					// Pull requests get a fixed operation ID and the matching operation type from
					// config. They then return early, skipping the receipt and partner lookups
					// below.
					messageContext
							.setOperationID("tibco.com/EBMS Pull Request/1.0/Pull Request");
					IConfigReader creader = ((MessageContext) messageContext)
							.getConfigReader();
					IOperationInfo opInfo = creader
							.getOperationById("tibco.com/EBMS Pull Request/1.0/Pull Request");
					((MessageContext) messageContext).setOperationType(opInfo
							.getOperationType());
					return message;
				}

				// For a receipt, the RefToMessageId of the first signal message selects the stored
				// transaction. If that fetch fails, an EBMS:0302 InvalidReceipt error is recorded
				// and BANotFoundException is thrown.
				if (message instanceof MSHReceiptMessage) {
					EBMS3Message msg = message.getMessage();
					MessageInfo msgInfo = ((SignalMessage) msg.getMessaging()
							.getSignalMessage().get(0)).getMessageInfo();
					String refToMessageId = msgInfo.getRefToMessageId();
					EBMS3TransactionContext trans = null;
					try {
						trans = (EBMS3TransactionContext) EBMS3Hibernation
								.fetchHiberTransaction(refToMessageId, trace);
					} catch (B2BException e) {
						errorMsg = "errorMsg:InvalidReceipt";
						String[] params = new String[] { errorMsg };
						String errorCode = EBMS3Util.getErrorCode(
								"EBMS3-173103");
						errorMsg = EBMS3Util.getErrorDescription(
								"EBMS3-173103", params);
						EBMS3MessageValidationError error = new EBMS3MessageValidationError(
								"EBMS:0302", "InvalidReceipt", "failure",
								"Communication");
						error.setOrigin("ebMS");
						error.setRefToMessageInError(messageContext.getRefToMessageID());
						error.setDescription(errorMsg);
						error.setErrorDetail(errorMsg);
						messageContext.addRuntimeError(error);
						throw new BANotFoundException(errorCode, errorMsg);
					}

					String hostDomain = trans.getHostDomain();
					String hostId = trans.getHostId();
					String tpDomain = trans.getTpDomain();
					String tpId = trans.getTpId();
					String transSFID = trans.getSFMsgTransID();
					// Agreement reference and stored transaction ID are copied from the
					// transaction. From and to are filled only when both their domain and ID are
					// null: the trading partner becomes the from side and the host the to side.
					messageContext
							.setAgreementRefValue(trans.getAgreementRefValue());
					messageContext.setAgreementRefType(trans
							.getAgreementRefType());
					messageContext.setPullMsgSFTransID(transSFID);
					if (messageContext.getFromDomain() == null
							&& messageContext.getFromID() == null) {
						messageContext.setFromDomain(tpDomain);
						messageContext.setFromID(tpId);
					}
					if (messageContext.getToDomain() == null
							&& messageContext.getToID() == null) {
						messageContext.setToDomain(hostDomain);
						messageContext.setToID(hostId);
					}

				}
				// Partners are resolved by domain and ID from the "ebMS3" config reader. If no to
				// partner is found and ToRole is exactly "ANONYMOUS", the default host is used;
				// otherwise the to partner may stay null.
				IConfigReader rdr = RuntimeBootstrap.sGetInstance()
						.getConfigHandle().getReader("ebMS3");
				IParticipant fromParticipaint = rdr
						.getParticipantByDomainId(
								messageContext.getFromDomain(),
								messageContext.getFromID());
				messageContext.setFromPartner(fromParticipaint);
				IParticipant toParticipaint = rdr.getParticipantByDomainId(
						messageContext.getToDomain(), messageContext.getToID());
				String toRole = messageContext.getToRole();
				boolean isRoleAnonymous = "ANONYMOUS".equals(toRole);
				if (null == toParticipaint && isRoleAnonymous) {
					toParticipaint = rdr.getDefaultHost();
				}
				messageContext.setToPartner(toParticipaint);

				return message;
			} else if (o instanceof SOAPFaultImpl) {
				SOAPFaultImpl fault = (SOAPFaultImpl) o;
				messageContext.setExtraInfo(fault.toString());
				throw new SoapFaultException(fault.getFaultCode(),
						fault.getFaultString(), null);
			} else {
				return null;
			}
		} catch (B2BException e) {
			e.printStackTrace();
			String[] params = new String[] { e.getMessage() };
			String errorCode = "EBMS3-173801";
			String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173801",
					params);
			S12Error error = null;
			if (e
					.getMessage()
					.contains(
							"Transport level information does not match with SOAP Message namespace URI")) {
				error = new S12Error(errorCode, params);
				error.setCode("VersionMismatch");
				error.setReason(errorMsg);
				error.setNode(null);
				error.setRole(null);
				error.setDetail(null);
			} else {
				error = new S12Error(errorCode, params);
				error.setCode("Sender");
				error.setReason(errorMsg);
				error.setNode(null);
				error.setRole(null);
				error.setDetail(null);
			}
			messageContext.addRuntimeError(error);
			throw new SoapFaultException(error.getErrorCode(),
					error.getErrorMsg(), e);
		} catch (BCSOAPException e) {
			e.printStackTrace();
			String[] params = new String[] { e.getMessage() };
			String errorCode = "EBMS3-173801";
			String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173801",
					params);
			S12Error error = new S12Error(errorCode, params);
			error.setCode("Sender");
			error.setReason(errorMsg);
			error.setNode(null);
			error.setRole(null);
			error.setDetail(null);
			messageContext.addRuntimeError(error);
			throw new SoapFaultException(error.getErrorCode(),
					error.getErrorMsg(), e);
		} catch (EBMS3ParseException e) {
			e.printStackTrace();
			String[] params = new String[] { e.getMessage() };
			String errorCode = "EBMS3-173801";
			String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173801",
					params);
			S12Error error = new S12Error(errorCode, params);
			error.setCode("Sender");
			error.setReason(errorMsg);
			error.setNode(null);
			error.setRole(null);
			error.setDetail(null);
			messageContext.addRuntimeError(error);
			throw new SoapFaultException(error.getErrorCode(),
					error.getErrorMsg(), e);
		}
	}

	/**
	 * Decrypts attachments only when the from participant is known. Its name and the decryption
	 * identity are passed to the mime, and the resulting list is stored under "bc-attachments" in
	 * a fresh map that replaces the business message's additional data. Returns false otherwise,
	 * so the caller adds no attachments.
	 */
	private static boolean descryptEncAttachment(MessageContext mMessageContext,
			EBMS3IBMimeMessage mime) throws IOException {
		Identity ident = null;
		ident = getIdent(mMessageContext);
		IParticipant ip = mMessageContext.getFromParticipant();
		String tpName = null;
		if (ip != null) {
			tpName = ip.getName();
			mime.setAttachmentList(((EBMS3InboundMsgInterface) mMessageContext),
					tpName, ident);
			List attachments = mime.getAttachmentList();
			Map attachmap = new HashMap();
			attachmap.put("bc-attachments", attachments);
			mMessageContext.getBusinessMsg().setIBAdditionalMsgData(attachmap);
			return true;
		} else {
			return false;
		}

	}
}
