/*
 * Carries ebMS 3.0 messages over HTTP on the outbound side. It packages a business message into a
 * multipart/related SOAP MIME message, unpacks the synchronous reply that comes back, and checks a
 * receipt against what was sent. packageMsg and packageMessage unwrap a SyncReply, build the SOAP
 * envelope and then run the base handler's packaging; the protected packageOutboundMessage and
 * getHTTPSettings overrides build the MIME form and its HTTP settings. unpackSyncReply goes
 * through unpackMessage, which parses the MIME and SOAP parts, enforces the PMode match and
 * collects ebMS errors and attachments into a new EBMS3SyncReplyContext. The digests found in the
 * sent XML are kept on the outbound context as its receipt MIC value, and validateNR later
 * requires every digest a receipt repeats to be among them.
 */
package com.tibco.ax.ebms3.runtime.outbound;

import com.tibco.ax.ebms3.EBMS3Exception;
import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.ErrorList;
import com.tibco.ax.ebms3.ebxmltags.MessagePartNRInformation;
import com.tibco.ax.ebms3.ebxmltags.NonRepudiationInformation;
import com.tibco.ax.ebms3.ebxmltags.Receipt;
import com.tibco.ax.ebms3.ebxmltags.ReferenceType;
import com.tibco.ax.ebms3.ebxmltags.SignalMessage;
import com.tibco.ax.ebms3.ebxmltags.To;
import com.tibco.ax.ebms3.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageValidationError;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessagesUtil;
import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3StanrdError;
import com.tibco.ax.ebms3.ebxmltags.runtime.S12Error;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3Constants;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.BANotFoundException;
import com.tibco.ax.ebms3.runtime.exception.SoapFaultException;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMimeMessage;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgReplyContext;
import com.tibco.ax.ebms3.runtime.pf.EBMS3OBMSH;
import com.tibco.ax.ebms3.util.EBMS3Packager;
import com.tibco.ax.ebms3.util.EBMS3Parser;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.outbound.MIMEConfigInfo;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBHTTPHandler;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.security.Identity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.NodeList;

/**
 * Subclass of the framework OBHTTPHandler that adds ebMS 3.0 packaging, reply unpacking and
 * receipt checks. It declares no state beyond serialVersionUID, so all shared state is the
 * inherited mMessageContext, mService, mOBMimeMessage and related fields.
 */
public class EBMS3OBHTTPHandler extends OBHTTPHandler implements
		EBMS3Constants, EBMS3OBMSH {
	private static final long serialVersionUID = -8923769882560141825L;

	/**
	 * Hands the service to the base handler; this class adds no construction of its own.
	 */
	public EBMS3OBHTTPHandler(OBMSHService service) {
		super(service);
	}

	/**
	 * Builds the SOAP form of the business message in place. When the context holds a SyncReply,
	 * the reply's own message replaces it first, so the packaging sees the reply payload rather
	 * than the wrapper. Only an AbstractMessage payload is packaged; any other payload is left as
	 * it is.
	 */
	@SuppressWarnings("rawtypes")
	private void packageBusinessMsg(String ExecStateID, int PrevHints,
			BCTrace trace) throws Exception {
		MessageData md = mMessageContext.getBusinessMsg()
				.getMessage();

		// md must be read again after the swap, otherwise the AbstractMessage test below would
		// still look at the wrapper.
		if (md.getMessage() instanceof SyncReply) {
			mMessageContext.getBusinessMsg().setMessage(
					((SyncReply) md.getMessage()).getReplyMsg());

			md = mMessageContext.getBusinessMsg().getMessage();
		}

		if (md.getMessage() instanceof AbstractMessage) {
			EBMS3Packager.packageSOAPMessage(mMessageContext, trace);
		}
	}

	/**
	 * This method will package the supplied business message into a mime
	 * message which conforms to the ebMS 3.0 Message Service Specification
	 * 
	 * @param httpconfig
	 *            -- HTTP Settings
	 * @param obmsg
	 *            -- business message
	 * @param attchmnts
	 *            -- list of attachments
	 * @param trace
	 *            - BC tracing
	 * 
	 * @return - 8 if the operation is successful, 64 if the mime message
	 *         could not be packaged.
	 */

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected int packageOutboundMessage(IMIMEConfig httpconfig, Object obmsg,
			List attchmnts, BCTrace trace) {
		// 8 means success; the result stays 8 on every path that does not return 64 early.
		int stat = 8;
		MessageData md = mMessageContext.getBusinessMsg()
				.getMessage();

		// In the sync-response case the result is not sent on its own. Instead it is wrapped as a
		// 200 OK SyncReply that replaces the business message, which is the wrapping
		// packageBusinessMsg undoes when it meets a SyncReply.
		if (mService.isSyncResponse(trace)) {
			// Passed to the packager and then to the SyncReply as its header table, so whatever
			// the packager puts in it travels with the reply.
			Hashtable headers = new Hashtable();

			// Only a SOAP payload is turned into MIME here. Any other content type skips packaging
			// but still gets the context update and the SyncReply wrapping below.
			if (!md.getContentType().equals(
					"application/soap+xml")) {
			} else {
				String taskName = "OBHTTPHandler:packageOutboundMessage: ";

				if (trace.isDebug()) {
					trace.debug(taskName + "entered...");
				}

				// A null result means the MIME message could not be built, which this method
				// reports as 64.
				mOBMimeMessage = (EBMS3OBMimeMessage) EBMS3Packager
						.packageMimeMessage(httpconfig,
								mMessageContext,
								mService.getOBMSType(), headers, trace,
								attchmnts, obmsg);

				if (mOBMimeMessage == null) {
					return 64;
				}

				// The content type now describes the multipart MIME body rather than the bare SOAP
				// envelope.
				mMessageContext
						.getBusinessMsg()
						.getMessage()
						.setContentType(
								"multipart/related; type=\"application/soap+xml\";");
				md.setContentType("multipart/related; type=\"application/soap+xml\";");
			}

			// Runs with copyMessage false, unlike the asynchronous branch. It also runs before the
			// wrapping, so the subject and content type it writes land on the unwrapped message
			// that the reply then carries.
			updateMessageContext(httpconfig, false, trace);

			SyncReply reply = new SyncReply("200", "OK", mMessageContext,
					headers, false);
			reply.setReplyMsg(mMessageContext.getBusinessMsg().getMessage());
			// A fresh MessageData holds the reply, so the packaged message stays reachable through
			// the reply's getReplyMsg(); the subject is copied onto the wrapper.
			md = new MessageData();
			md.setMessage(reply);
			md.setSubject(mMessageContext.getBusinessMsg().getMessage()
					.getSubject());
			mMessageContext.getBusinessMsg().setMessage(md);
		}

		else {
			// Asynchronous send: the same packaging as above, but with no header table.
			if (!md.getContentType().equals("application/soap+xml")) {
			} else {
				String taskName = "OBHTTPHandler:packageOutboundMessage: ";

				if (trace.isDebug()) {
					trace.debug(taskName + "entered...");
				}

				mOBMimeMessage = EBMS3Packager
						.packageMimeMessage(httpconfig,
								mMessageContext,
								mService.getOBMSType(), null, trace, attchmnts,
								obmsg);

				// On success the receipt MIC stored below is the digest list of obmsg, for example
				// " abc def" for a byte[] holding two DigestValue elements. For any other kind of
				// object it is null, and checkMicValue then accepts any receipt.
				if (mOBMimeMessage == null) {
					return 64;
				}
				// the digests of the signed parts, which a receipt may repeat (see validateNR)
				((OBMessageContext) mMessageContext).setReceiptMicValue(sDigestValues(obmsg));
			}

			// Runs with copyMessage true, and also when the payload was not SOAP, so the transport
			// and content type are still set.
			updateMessageContext(httpconfig, true, trace);
		}

		return stat;
	}

	/**
	 * This method will call the base framework method to retrieve the generic
	 * settings.However, here we will calculate the settings that are specific
	 * to ebMS message. These include encryption and compression settings.
	 */
	@Override
	protected IMIMEConfig getHTTPSettings(BCTrace trace) {
		IMIMEConfig httpconfig = new MIMEConfigInfo();

		// The base settings come first. Only encryption, compression and content type are then
		// taken from the operation info; every other setting is kept.
		httpconfig = super.getHTTPSettings(trace);
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) mMessageContext
				.getCurrentTransactionContext();
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		String encryptionMimeType = opInfo.getMimeType();

		/*
		 * Encryption for the following cases should be disabled. Case 1: for
		 * PullRequest messge Case2:for Pull part in a two-way transaction
		 */
		boolean isEncrypt = opInfo.getEncryptDoc();
		boolean isCompress = opInfo.getCompressDoc();

		// msgType follows the context type. A context of neither ebMS type is handled as a
		// synchronous reply and gets 3, which leaves the operation's encryption flag in force.
		int msgType = -1;

		if (mMessageContext instanceof EBMS3OBMsgContext) {
			msgType = ((EBMS3OBMsgContext) mMessageContext).getMsgType();
		} else if (mMessageContext instanceof EBMS3IBMsgReplyContext) {
			msgType = ((EBMS3IBMsgReplyContext) mMessageContext).getMsgType();
		} else {
			/* For synchronize reply */
			msgType = 3;
		}
		// Type 1 always goes out unencrypted, whatever the operation says: getEncryptDoc() true
		// with msgType 1 gives isEncrypt false.
		if (msgType == 1) {
			isEncrypt = false;
		}

		// In push/pull state 3 of a two-way push-and-pull operation, encryptMessage is not called
		// at all. The base setting then stays in force rather than the operation's flag.
		boolean isTwoWayPulling = opInfo.isTwoWayPushAndPull()
				&& (trContext.getPushPullState() == 3);
		if (!isTwoWayPulling) {
			httpconfig.encryptMessage(isEncrypt);
		}
		httpconfig.compressMessage(isCompress);

		// The compression flag is also written as the text "true" or "false" into the SMTP user
		// name setting.
		if (isCompress) {
			httpconfig.setSMTPUserName("true");
		} else {
			httpconfig.setSMTPUserName("false");
		}

		// The operation's MIME type replaces the base content type.
		httpconfig.setContentType(encryptionMimeType);

		return httpconfig;
	}

	/**
	 * Points the context at the destination transport. When a MIME message was packaged, it also
	 * records the message's id, writes the packaged bytes to a file and stores them as the
	 * context's MIME content; copyMessage is passed on to sUpdateMimeMessageContent. Either way,
	 * the business message leaves with the subject it had on entry and the multipart/related SOAP
	 * content type.
	 */
	protected void updateMessageContext(IMIMEConfig config,
			boolean copyMessage, BCTrace trace) {
		// Looked up by the inherited mExecStateID, not by a parameter.
		TransportConfigWrapper trInfo = fetchTransportConfigWrapper(
				mExecStateID, trace);
		((OBMessageContext) mMessageContext).setDestTransport(trInfo);

		String tpName = mService.getToParticipant().getName();
		String msgType = mService.getOBMSType();
		// Read before the file and MIME updates and written back after them, so those updates
		// cannot leave a different subject behind.
		String subject = mMessageContext.getBusinessMsg().getMessage()
				.getSubject();

		// Store the packaged message and update the context with its content.
		if (mOBMimeMessage != null) {
			((OBMessageContext) mMessageContext)
					.setMimeMessageID(mOBMimeMessage.getMimeMessageID());

			Object pmsg = mOBMimeMessage.getPackagedMessage();

			if (pmsg != null) {
				// Stored with the partner name, mDocumentId, direction "out" and the message type.
				// The returned file is kept in mInsituRequestFile and also set as the context's
				// request file.
				mInsituRequestFile = EDIINTFileUtil.storeToFile(trace, config,
						pmsg, tpName, mDocumentId, "out", msgType);

				MessageContextUtil.sUpdateRequestFile(mMessageContext,
						mInsituRequestFile);

				// The prefix applies only to the MIME content update; the file above used the bare
				// partner name.
				tpName = "ebxmlmime_" + tpName;
				MessageContextUtil
						.sUpdateMimeMessageContent((OBMessageContext) mMessageContext,
								pmsg, tpName, copyMessage, trace);
			}
		}

		mMessageContext.getBusinessMsg().getMessage().setSubject(subject);

		// Set even when nothing was packaged, so every caller ends with the multipart/related
		// type.
		mMessageContext
				.getBusinessMsg()
				.getMessage()
				.setContentType(
						"multipart/related; type=\"application/soap+xml\";");
	}

	/**
	 * This method packages the business message and calls the base framework
	 * packaging to generate the substructure of the outbound message
	 * 
	 * @param ExecStateID
	 *            -- execution state ID
	 * @param PrevHints
	 *            -- Error status in previous BC operation
	 * @param trace
	 *            - BC tracing
	 * @return - return hints of the packaging operation.
	 * @throws ServiceException
	 *             if packaging fails
	 */
	@Override
	public int packageMsg(String ExecStateID, int PrevHints, BCTrace trace)
			throws ServiceException {
        try {
            // Hints are combined as bit flags: 1 is set first and the base packageMsg result is
            // OR-ed in, so a base result of 8 gives 9.
            int iHints = 0;

            // The ebMS reply context is tested before the wider IBMsgReplyContext, which it is
            // also cast to below. If the order were reversed, its retry and FILE checks would be
            // skipped.
            if (mMessageContext instanceof EBMS3IBMsgReplyContext){
				// On retry nothing is repackaged. Only the settings and the context are refreshed,
				// and 8 is returned without the 1 flag.
				if(((EBMS3IBMsgReplyContext)mMessageContext).isRetry()){
					IMIMEConfig httpconfig = getHTTPSettings(trace);
					updateMessageContext(httpconfig, true, trace);
					return 8;
				}
            	
                iHints = 1;
                IBMsgReplyContext ibMsgReplyContext = (IBMsgReplyContext) mMessageContext;
                String ibTransportType = ibMsgReplyContext.getInboundTransportType();
                // A reply to a message that arrived over FILE is not packaged at all; the method
                // returns 1.
                if ("FILE".equals(ibTransportType)) {
					return iHints;
				}

            	// The SOAP envelope is built before the base packageMsg runs.
            	packageBusinessMsg(ExecStateID, PrevHints, trace);
            	
            	iHints |= super.packageMsg(ExecStateID, PrevHints, trace);
            } else if (mMessageContext instanceof IBMsgReplyContext) {
                iHints = 1;

                packageBusinessMsg(ExecStateID, PrevHints, trace);

                iHints |= super.packageMsg(ExecStateID, PrevHints, trace);
            } else {
            	// Any other context is cast to EBMS3OBMsgContext. A context of another type makes
            	// the cast fail, and the catch turns that into a ServiceException.
            	if(((EBMS3OBMsgContext)mMessageContext).isRetry()){
					IMIMEConfig httpconfig = getHTTPSettings(trace);
					updateMessageContext(httpconfig, true, trace);
					return 8;
				}
                iHints = 1;

                packageBusinessMsg(ExecStateID, PrevHints, trace);

                iHints |= super.packageMsg(ExecStateID, PrevHints, trace);
            }

            return iHints;
        } catch (Exception e) {
            /*
             * There are no soap level errors here. so the message context need
             * not be used.
             */

            throw new ServiceException("Error occurred during outbound message packaging.", e);
        }
	}

	/**
	 * Parses the service's synchronous HTTP reply into a new EBMS3SyncReplyContext. The steps run
	 * in this order: MIME parsing, SOAP parsing, pull-operation lookup, PMode check, copying of
	 * ebMS errors, then attachments. Each failure records an error and throws rather than
	 * returning, so the returned context is never null.
	 */
	@SuppressWarnings("rawtypes")
	private EBMS3SyncReplyContext unpackMessage(String execStateID,
			int prevHints, BCTrace trace) {
		// Built on the sending side's transaction context, so the reply shares that transaction
		// and its operation info.
		EBMS3SyncReplyContext replyContext = new EBMS3SyncReplyContext(
				mService.getMessageContext()
						.getCurrentTransactionContext());

		MessageData md = mService.getSyncReply().getReplyMsg();
		// Read from the new context's own message, not from the reply data, and passed on to
		// descryptAttachment.
		boolean isFileRef = (replyContext.getBusinessMsg().getMessage())
				.isMsgAReference();
		Object msg = md.getMessage();

		EBMS3IBMimeMessage mimeMsg = new EBMS3IBMimeMessage(msg, mHTTPMsgType,
				mDocumentId);

		// initMessage runs first; each of the three failure kinds of processMessage is turned into
		// a Receiver fault below.
		mimeMsg.initMessage(trace);

		try {
			mimeMsg.processMessage();
		} catch (MessagingException ex) {
			// Each catch builds the same SOAP 1.2 Receiver fault with no node, role or detail. The
			// fault is recorded on the current context only when that context implements
			// EBMS3InboundMsgInterface, and it is then thrown.
			String errorCode = "EBMS3-173601";

			String[] errorMessage = new String[] { "Parse MimeMessage Error" };
			S12Error s12Err=new S12Error(errorCode, errorMessage);
			s12Err.setCode("Receiver");
			s12Err.setReason(s12Err.getErrorMsg());
			s12Err.setNode(null);
			s12Err.setRole(null);
			s12Err.setDetail(null);

			if (mMessageContext instanceof EBMS3InboundMsgInterface) {
				((EBMS3InboundMsgInterface) mMessageContext).addRuntimeError(s12Err);
			} else if (mMessageContext instanceof EBMS3OBMsgContext) {
			}

			throw new SoapFaultException(s12Err.getErrorCode(),
					s12Err.getErrorMsg());
		} catch (IOException ex) {
			// Shares code EBMS3-173601 with the MIME parse failure; only the message text differs.
			String[] errorMessage = new String[] { "Get Mime Resource Error" };
			String errorCode = "EBMS3-173601";

			S12Error s12Err=new S12Error(errorCode, errorMessage);
			s12Err.setCode("Receiver");
			s12Err.setReason(s12Err.getErrorMsg());
			s12Err.setNode(null);
			s12Err.setRole(null);
			s12Err.setDetail(null);

			if (mMessageContext instanceof EBMS3InboundMsgInterface) {
				((EBMS3InboundMsgInterface) mMessageContext).addRuntimeError(s12Err);
			} else if (mMessageContext instanceof EBMS3OBMsgContext) {
			}

			throw new SoapFaultException(s12Err.getErrorCode(),
					s12Err.getErrorMsg());
		} catch (SoapFaultException ex) {
			// Unlike the two catches above, this fault takes its code and text from EBMS3Util's
			// lookup for EBMS3-173625 rather than from the S12Error.
			String[] errorMessage = new String[] { "Duplicated content-id for attachments exist in received message." };
			String errorCode="EBMS3-173625";
			S12Error s12Err=new S12Error(errorCode, errorMessage);
			s12Err.setCode("Receiver");
			s12Err.setReason(s12Err.getErrorMsg());
			s12Err.setNode(null);
			s12Err.setRole(null);
			s12Err.setDetail(null);

			if (mMessageContext instanceof EBMS3InboundMsgInterface) {
				((EBMS3InboundMsgInterface) mMessageContext).addRuntimeError(s12Err);
			} else if (mMessageContext instanceof EBMS3OBMsgContext) {
			}

			throw new SoapFaultException(EBMS3Util.getErrorCode(errorCode),
					EBMS3Util.getErrorDescription(errorCode, errorMessage));
		}
		// The SOAP part and its content type come from the parsed MIME. The content type is kept
		// on the reply context even if the SOAP part then turns out to be empty.
		String soap = mimeMsg.getHeaderContainerXML();

		String contentType = mimeMsg.getSoapContentType();
		replyContext.setSOAPContentType(contentType);

		// A null or empty SOAP part fails with EBMS3-173621 before any SOAP parsing.
		if (soap == null || soap.length() == 0) {
			throw new SoapFaultException(EBMS3Util.getErrorCode("EBMS3-173621"),
					EBMS3Util.getErrorDescription("EBMS3-173621", new String[0]));
		}

		AbstractMessage message = null;
		try {
			message = EBMS3Parser.unpackageSOAPMsg(
					replyContext,
					soap.getBytes(), soap.getBytes(),
					trace);
		} catch (BANotFoundException ex) {
			// A BANotFoundException is first reported through the service's async error handling
			// and then thrown again, wrapped, so the caller still sees the failure.
			EBMS3OBMSHService service = (EBMS3OBMSHService) mService;
			service.handleAsyncError(replyContext, execStateID, prevHints,
					ex.getErrorCode(), ex.getMessage(), trace);
			throw new BANotFoundException(ex);
		}
		
		// For a pull transaction the operation info is reset from the pulled reply before the
		// PMode check below. That check therefore compares against the PMode of the operation
		// resolveWhatOperationToUse chose.
		EBMS3TransactionContext trx = (EBMS3TransactionContext) mService.getMessageContext().getCurrentTransactionContext();
		if(trx != null && trx.getOperationInfo().getOperationType().equals("pullTransaction")) {
			resetPullOpInfo(replyContext,trace);
		}
		
		// The check runs only when the reply carries a non-blank PMode. Example: reply "A" with
		// local "A" passes, while reply "A" with local null or "B" records EBMS:0010
		// ProcessingModeMismatch and throws EBMS3-173808.
		String pmode = replyContext.getPMode();
		if (StringUtils.isNotBlank(pmode) && trx != null) {
			EBMS3OperationInfo opInfo = trx.getOperationInfo(); 
			if (opInfo != null) {
				String localPMode = opInfo.getPMode();
				if (!StringUtils.equals(pmode, localPMode)) {
					String[] params = new String[]{};
					String errorCode = EBMS3Util.getErrorCode("EBMS3-173808");
					String errorMsg = EBMS3Util.getErrorDescription("EBMS3-173808",params);
					
					EBMS3MessageValidationError anEBMS3StanrdError = new EBMS3MessageValidationError(
							"EBMS:0010",
							"ProcessingModeMismatch",
							"failure",
							"Processing");
					anEBMS3StanrdError.setOrigin("ebMS");
					anEBMS3StanrdError.setRefToMessageInError(replyContext.getRefToMessageID());
					anEBMS3StanrdError.setDescription(errorMsg);
					anEBMS3StanrdError.setErrorDetail(errorMsg);
					replyContext.addRuntimeError(anEBMS3StanrdError);
					
					throw new BANotFoundException(errorCode, errorMsg);
				}
			}
		}
		
		// From here on, the reply's business message holds the SOAP envelope bytes rather than the
		// raw MIME.
		replyContext.getBusinessMsg().getMessage().setMessage(
				message.getSoapAsByteArray());

		// For an ebMS Error signal, each Error entry is copied field by field into a runtime error
		// on the reply context; the description is copied only when present.
		if (message.getMessageType().equals("Error")) {
			ErrorList errorList = message.getMessage().getErrorList();
			List<com.tibco.ax.ebms3.ebxmltags.Error> listError = errorList.getError();
			EBMS3StanrdError ebms3Error = null;
			for (com.tibco.ax.ebms3.ebxmltags.Error error : listError) {
				ebms3Error = new EBMS3StanrdError(error.getErrorCode());
				ebms3Error.setM_MessageErrorCode(error.getErrorCode());
				ebms3Error.setM_shortDescription(error.getShortDescription());
				ebms3Error.setM_severity((error.getSeverity()));
				ebms3Error.setM_category(error.getCategory());
				ebms3Error.setM_origin(error.getOrigin());
				ebms3Error.setM_refToMessageInError((error
						.getRefToMessageInError()));
				ebms3Error.setM_errorDetail(error.getErrorDetail());
				if (error.getDescription() != null) {
					ebms3Error.setM_description(error.getDescription().getValue());
				}
				replyContext.addRuntimeError(ebms3Error);
			}

		}

		/*
		 * If there are no runtime errors and the message has attachments,
		 * unpack the attachments as well.
		 */
		if ((replyContext.getRuntimeError() == null)
				|| replyContext.getRuntimeError().size() == 0) {

			// Attachments are read only when no runtime error was recorded, so an Error signal
			// with any entries never gets its attachments unpacked. A "payload_attachment1" key
			// among the parsed parts is taken as the sign that there is at least one attachment.
			boolean isAttached = mimeMsg.getRequestParsedMessage().containsKey(
					"payload_attachment1");
			if (isAttached) {
				descryptAttachment(replyContext, mimeMsg, isFileRef);

				// descryptAttachment left the list in the outbound context's additional data under
				// "bc-attachments". It is read back from there, added to the message, and then set
				// on the reply context in a fresh map.
				List<BCAttachmentData> list = (List<BCAttachmentData>) mMessageContext
						.getBusinessMsg().getIBAdditionalMsgData()
						.get("bc-attachments");

				message.getMessage().addAttachements(list);

				message.afterSetAttachment(replyContext);

				HashMap<String, List<BCAttachmentData>> atts = new HashMap<String, List<BCAttachmentData>>();
				atts.put("bc-attachments", list);
				replyContext.getBusinessMsg().setIBAdditionalMsgData(atts);

			}
		}

		return replyContext;
	}

	/**
	 * @param ibMsgContext
	 * @param mimeMsg
	 * @param isFileRef
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void descryptAttachment(EBMS3InboundMsgInterface ibMsgContext,
			EBMS3IBMimeMessage mimeMsg, boolean isFileRef) {
		// Decryption uses the identity from the current context's inbound document exchange
		// settings.
		IDocExchange dInfo = BCConfigHelper
				.getIBDocExchangeInfo((OBMessageContext) mMessageContext);
		Identity ident = BCConfigHelper.getDecryptionIdentity(dInfo);
		String tpName = mMessageContext.getFromParticipant().getName();
		// Attachments are stored under the From partner's name, except in a pull transaction,
		// where the To participant's name is used.
		if(mMessageContext.getOperationType().equals("pullTransaction")){
			tpName = mMessageContext.getToParticipant().getName();	
		}
		mimeMsg.setAttachmentList(ibMsgContext, tpName, ident, isFileRef);
		List attachments = mimeMsg.getAttachmentList();
		// The new map replaces the context's whole additional data, with the attachment list as
		// its only entry; unpackMessage reads it back from there.
		Map attachmap = new HashMap();
		attachmap.put("bc-attachments", attachments);
		mMessageContext.getBusinessMsg().setIBAdditionalMsgData(attachmap);

	}

	/**
	 * Branches the same way as packageMsg, but exceptions pass straight to the caller and the
	 * hints differ. It starts from 8, so retries and FILE replies return 8. Only the ebMS reply
	 * branch ORs the base result into 8; the other two branches return the base result alone.
	 */
	@Override
	public int packageMessage(int type, String ExecStateID, int PrevHints,
			BCTrace trace) throws Exception {
		int iHints = 8;
		if (mMessageContext instanceof EBMS3IBMsgReplyContext) {
			if(((EBMS3IBMsgReplyContext)mMessageContext).isRetry()){
				IMIMEConfig httpconfig = getHTTPSettings(trace);
				updateMessageContext(httpconfig, true, trace);
				return iHints;
			}
		
            IBMsgReplyContext ibMsgReplyContext = (IBMsgReplyContext) mMessageContext;
            String ibTransportType = ibMsgReplyContext.getInboundTransportType();
            if ("FILE".equals(ibTransportType)) {
				return iHints;
			}
        	
			packageBusinessMsg(ExecStateID, PrevHints, trace);

			iHints |= super.packageMsg(ExecStateID, PrevHints, trace);
		} else if (mMessageContext instanceof IBMsgReplyContext) {
			packageBusinessMsg(ExecStateID, PrevHints, trace);

			iHints = super.packageMsg(ExecStateID, PrevHints, trace);
		} else {
			if(((EBMS3OBMsgContext)mMessageContext).isRetry()){
				IMIMEConfig httpconfig = getHTTPSettings(trace);
				updateMessageContext(httpconfig, true, trace);
				return 8;
			}

			packageBusinessMsg(ExecStateID, PrevHints, trace);

			iHints = super.packageMsg(ExecStateID, PrevHints, trace);
		}

		return iHints;
	}

	/**
	 * Unpacks the reply, then resolves its From and To partners from the configured domain ids,
	 * but only when the reply carries a From domain. A To partner that is not found falls back to
	 * the default host only for a user message whose To role is "ANONYMOUS". For a signal message
	 * no role is read, so a missing To partner stays null.
	 */
	@Override
	public EBMS3SyncReplyContext unpackSyncReply(String ExecStateID,
			int PrevHints, BCTrace trace) {
		EBMS3SyncReplyContext syncReply = unpackMessage(ExecStateID,
				PrevHints, trace);

		if (syncReply != null && syncReply.getFromDomain() != null) {
			IParticipant fromParticipaint = mMessageContext.getConfigReader()
					.getParticipantByDomainId(syncReply.getFromDomain(),
							syncReply.getFromID());
			syncReply.setFromPartner(fromParticipaint);

			IParticipant toParticipaint = mMessageContext.getConfigReader()
					.getParticipantByDomainId(syncReply.getToDomain(),
							syncReply.getToID());
			AbstractMessage msg = syncReply.getMessage();
			EBMS3Message ebMsg = msg.getMessage();
			
			boolean isRoleAnonymous = false;
			if (msg.isSignal() == false) {
				To to = ebMsg.getUserMessage().getPartyInfo().getTo();
				String toRole = to.getRole();

				isRoleAnonymous = "ANONYMOUS"
						.equals(toRole);
			}
			if (toParticipaint == null && isRoleAnonymous) {
				toParticipaint = mMessageContext.getConfigReader()
						.getDefaultHost();
			}
			syncReply.setToPartner(toParticipaint);
		}

		return syncReply;
	}

	/**
	 * Accepts every reply without checking it and returns 8.
	 */
	@Override
	public int validateMessage(EBMS3SyncReplyContext replyContext,
			int type, String execStateID, int prevHints, BCTrace trace) {
			return 8;
	}

	/**
	 * Recomputes the HTTP settings and updates the context with copyMessage true, the same refresh
	 * a retry performs in packageMsg.
	 */
	@Override
	public void updateMessageContext(String ExecStateID, int PrevHints,
			BCTrace trace) {
		IMIMEConfig httpconfig = getHTTPSettings(trace);
		updateMessageContext(httpconfig, true, trace);
	}
	
	/**
	 * Checks that every digest the receipt repeats was in the sent message, whose digests are the
	 * receipt MIC value stored on the outbound context during packaging. The reply's parsed
	 * message is cleared once the digests are read, before the check. A failed check is recorded
	 * on the reply context as EBMS:0302 InvalidReceipt and thrown as a BANotFoundException with
	 * EBMS3-173125; success returns 8.
	 */
	@Override
	public int validateNR(EBMS3SyncReplyContext replyContext,EBMS3OBMSHService service, String execStateID, int prevHints, BCTrace trace) {
		try{
			EBMS3OBMsgContext obCtx = (EBMS3OBMsgContext)service.getMessageContext();
			String sentMic = obCtx.getReceiptMicValue();
			String receiptMic = parseReceiptMicValue(replyContext);
			replyContext.setMessage(null);
			checkMicValue(sentMic, receiptMic);
			
			return 8;
		} catch (B2BException b2be) {
			EBMS3InboundMsgInterface messageContext = replyContext;

			String errorCode;
			String errorDescription;

			String IaError = "errorMsg:InvalidReceipt";
			String[] params = { IaError };

			errorCode = EBMS3Util.getErrorCode("EBMS3-173125");

			errorDescription = EBMS3Util.getErrorDescription("EBMS3-173125", params);

			EBMS3MessageValidationError anEBMS3StanrdError = new EBMS3MessageValidationError("EBMS:0302", "InvalidReceipt", "failure", "Communication");
			anEBMS3StanrdError.setOrigin("ebMS");
			anEBMS3StanrdError.setRefToMessageInError(messageContext.getRefToMessageID());
			anEBMS3StanrdError.setDescription(errorDescription);
			anEBMS3StanrdError.setErrorDetail(errorDescription);

			messageContext.addRuntimeError(anEBMS3StanrdError);

			throw new BANotFoundException(errorCode, errorDescription);
		}
	}	
	
	/**
	 * Each digest the receipt repeats must be one of the sent message's. Without the sent
	 * message's digests (null) nothing is checked.
	 */
	public void checkMicValue(String sentMic, String receiptMic) throws B2BException{
		// sentMic is null when no digests were stored, for example when the sent payload was not a
		// byte array; then every receipt passes.
		if (sentMic == null)
			return;
		// receiptMic comes from parseReceiptMicValue and is not null there. A receipt without
		// references yields no digests and so passes.
		for (String digest : StringUtils.split(receiptMic)) {
			// Padding both sides with spaces makes this a whole-token match. With sentMic " abc
			// def", the digest "def" is found in " abc def ", while "ab" is not.
			if (!(sentMic + " ").contains(" " + digest + " "))
				throw new B2BException("The receipt's digest " + digest + " is not one of the sent message's.");
		}
	}	
	/**
	 * The digests of the receipt's non-repudiation references, each after a space.
	 */
	public String parseReceiptMicValue(EBMS3SyncReplyContext replyContext) throws B2BException{
		StringBuilder mic = new StringBuilder();
		AbstractMessage receiptMessage = replyContext.getMessage(); 

		EBMS3Message ebMS3Message = receiptMessage.getMessage();
		SignalMessage signalMessage = ebMS3Message.getSignalMessage();
        
		Receipt receipt = signalMessage.getReceipt();
		// Only NonRepudiationInformation entries among the receipt's contents are read; other
		// entries are ignored.
		List<Object> receiptContents = receipt.getAny(); 
		
		for (Object receiptContent: receiptContents){
					
			if (receiptContent instanceof NonRepudiationInformation){
				NonRepudiationInformation nrInfo = (NonRepudiationInformation) receiptContent;
				List<MessagePartNRInformation> mpNRInfoList = nrInfo.getMessagePartNRInformation();
				for (MessagePartNRInformation mpNRInfo : mpNRInfoList){
					
					// Parts without a reference add nothing.
					if (mpNRInfo.getReference() != null) {
						ByteArrayOutputStream reference = new ByteArrayOutputStream();
						try {
							// Each reference is marshalled back to XML as an XML-DSig Reference
							// element so sDigestValues can read its DigestValue. A marshal failure
							// becomes a B2BException, which validateNR reports as an invalid
							// receipt.
							EBMS3MessagesUtil.jaxbMarshal(reference, new JAXBElement<ReferenceType>(
									new QName("http://www.w3.org/2000/09/xmldsig#", "Reference"), ReferenceType.class, mpNRInfo.getReference()));
						} catch (EBMS3BuildException e) {
							throw new B2BException(e);
						}
						// an unreadable reference gives "null", which matches no digest
						mic.append(' ').append(sDigestValues(reference.toByteArray()));
					}

				}
			}
		}
		// sDigestValues already puts a space before each digest, so entries end up separated by
		// two spaces, which StringUtils.split in checkMicValue ignores.
		return mic.toString();
	}

	/**
	 * The XML-DSig digest values in the XML bytes, each after a space; null for other content or
	 * XML that cannot be read.
	 */
	private static String sDigestValues(Object xml) {
		// Only raw bytes are parsed; a String or any other object gives null.
		if (!(xml instanceof byte[]))
			return null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// A document with a DOCTYPE fails to parse, and a parser that does not recognize this
			// feature fails here. Both cases end in the catch and return null.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList digests = dbf.newDocumentBuilder().parse(new ByteArrayInputStream((byte[]) xml))
					.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue");
			StringBuilder values = new StringBuilder();
			// Every DigestValue in the XML-DSig namespace anywhere in the document counts, in
			// document order. Whitespace inside a value is removed, so line-wrapped base64 still
			// matches. A document with no DigestValue gives an empty string, not null.
			for (int i = 0; i < digests.getLength(); i++)
				values.append(' ').append(StringUtils.deleteWhitespace(digests.item(i).getTextContent()));
			return values.toString();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * For a pull transaction, finds the operation that matches the pulled reply and copies its
	 * settings onto the current operation info and the transaction. The roles are swapped: the
	 * current initiating role becomes the resolved responding role, and the reverse. A missing
	 * sender, receiver, service or PMode leaves everything unchanged. An EBMS3Exception is logged
	 * and swallowed, so unpacking continues.
	 */
	private void resetPullOpInfo(EBMS3SyncReplyContext reply,BCTrace trace) {
			
		EBMS3TransactionContext trx = (EBMS3TransactionContext) mService.getMessageContext().getCurrentTransactionContext();
		try{
			IParticipant sender = reply.getFromParticipant();
			IParticipant receiver = reply.getToParticipant();
			String serviceType = reply.getServiceType();
			String service = reply.getService();
			String actionCode = reply.getAction();
			String pmode = reply.getPMode();
			
			int direction = reply.getDirection();
			if( sender == null || receiver == null || service == null || pmode == null )
				return;
			
			EBMS3OperationInfo opInfo = EBMS3Util.resolveWhatOperationToUse(sender, receiver, serviceType,service, actionCode, pmode, direction);
			if(opInfo == null)
				throw new BANotFoundException("no operation","no corresponding opreation found");
			trx.setPulledOperationInfo(opInfo);
			
			String pMode = opInfo.getPMode();
			String agreementRef = opInfo.getAgreementRef();
			String agreementRefType = opInfo.getAgreementRefType();
			
			trx.getOperationInfo().setAgreementRef(agreementRef);
			trx.getOperationInfo().setAgreementRefType(agreementRefType);
			trx.getOperationInfo().setPMode(pMode);
			trx.getOperationInfo().setInitiatingRole(opInfo.getRespondingRole());
			trx.getOperationInfo().setRespondingRole(opInfo.getInitiatingRole());
			trx.getOperationInfo().setEncryptDoc(opInfo.getEncryptDoc());
			
			// Ack requested becomes true only for the exact value "always"; any other value,
			// including null, gives false.
			trx.setRequestAckRequested("always".equals(opInfo.getRequestAction().getAckRequested()));
			trx.setRequestNrMshReceipt(opInfo.getRequestAction().getRequireNrMshReceipt());
			trx.setNrEnabled(opInfo.getRequestAction().isRequireNr());
			
			
		}catch(EBMS3Exception eb3e){
			trace.error(eb3e.getDetail());
		}
	}	
}
