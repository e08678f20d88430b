/*
 * Receives a NAESB post over HTTP and answers it with a synchronous acknowledgement receipt, then
 * sends an asynchronous error notification when the payload could not be PGP-decrypted.
 * createAndSetSyncReply sets up logging and reads the post. It hands off to prepareSyncReceipt,
 * which parses the MIME request, records the partners and audit names, runs PGP decryption and
 * verification, and builds the receipt through generateSyncReply and createResponseContent. The
 * message object and its error flags are stored on the shared message context. Later,
 * postprocessMSH and setAsyncReplyContext read them to choose the step status and whether to
 * package a form-data error notification back to the partner. An error notification that arrives
 * from the partner is only logged as a security error.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.ediint.ErrorObject;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTLogUtil;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.naesb.INaesbInputDataObject;
import com.tibco.ax.fw.naesb.INaesbMessageObject;
import com.tibco.ax.fw.naesb.NaesbErrorNotification;
import com.tibco.ax.fw.naesb.NaesbRequest;
import com.tibco.ax.fw.naesb.inbound.NaesbErrorNotifyMimeMessage;
import com.tibco.ax.fw.naesb.inbound.NaesbIBMimeMessage;
import com.tibco.ax.fw.naesb.outbound.NaesbConfigHelper;
import com.tibco.ax.fw.naesb.outbound.NaesbConfigInfo;
import com.tibco.ax.fw.naesb.util.BoundaryGenerator;
import com.tibco.ax.fw.naesb.util.ErrorMessageFormatter;
import com.tibco.ax.fw.naesb.util.NaesbErrorObject;
import com.tibco.ax.fw.naesb.util.NaesbException;
import com.tibco.ax.fw.pgp.cfg.PGPConfigInfo;
import com.tibco.ax.fw.pgp.exception.PGPErrorObject;
import com.tibco.ax.fw.pgp.exception.PGPException;
import com.tibco.ax.fw.pgp.runtime.OBPGPMessage;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTLogUtil;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.runtime.util.pgp.PGPConfigHelper;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Inbound transport handler for NAESB posts, built on the HTTP handler so that it shares its
 * message context, service, logger and partner fields.
 */
public class IBNaesbHandler extends IBHTTPHandler
{
	/**
	 * Server name read once at class load; every receipt body writes it after "server-id=".
	 */
	public static String domainName = null;
	static
	{
		domainName = RuntimeBootstrap.sGetServerName();
	}

	/**
	 * Marks the context as NAESB before any other step runs, so that shared utilities can tell
	 * these messages apart from other HTTP traffic.
	 */
	public IBNaesbHandler(IBMSHService MSH)
	{
		super(MSH);
		mMessageContext.setNaesbMessage(true);
	}

	/**
	 * The sender and receiver are the participants of the request's DUNS numbers; without them
	 * (a post that does not parse, an unknown number) the service refuses the message.
	 */
	@Override
	public IParticipant fetchFromParticipant(IPProfileStore pstore, String execStateID, int prevHints, BCTrace trace)
	{
		if (mFromPartner == null)
			fetchParticipants(trace);
		return mFromPartner;
	}

	@Override
	public IParticipant fetchToParticipant(IPProfileStore pstore, String execStateID, int prevHints, BCTrace trace)
	{
		if (mToPartner == null)
			fetchParticipants(trace);
		return mToPartner;
	}

	/**
	 * Parses a throwaway copy of the post only to learn its partners. A parse failure is traced
	 * but not thrown, so either partner can come back null, and the fetch methods above return
	 * that null. The temporary message is cleaned up here and is never reused for the receipt.
	 */
	private void fetchParticipants(BCTrace trace)
	{
		NaesbIBMimeMessage msg = new NaesbIBMimeMessage(mService.combineMessage((IBMessageContext) mMessageContext,
				MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, false, trace), trace),
				mService.getMsgServiceType(), mDocumentId, mMessageContext);
		try
		{
			msg.initMessage(null, trace, null);
		}
		catch (Exception e)
		{
			trace.error("NAESB request names no known participants: " + e.getMessage());
		}
		// These getters are read even after initMessage threw, so they return whatever the parser
		// set before it failed.
		mFromPartner = msg.getFromPartner();
		mToPartner = msg.getToPartner();
		msg.cleanup();
	}

	/**
	 * Accepts every message here; a parse or PGP failure is reported through the receipt's status
	 * rather than by rejecting the step.
	 */
	@Override
	public boolean validateMessage(String execStateID, int prevHints, BCTrace trace)
	{
		return true;
	}

	/**
	 * Entry point for the synchronous leg; the returned int is a bit set of step hints. Bit 2 is
	 * always set, 0x80 is added when no receipt could be built, and the bits from
	 * prepareSyncReceipt are ORed in.
	 */
	@Override
	public int createAndSetSyncReply(String execStateID, int prevHints, BCTrace trace)
	{
		// With the failure bit, 2 | 0x80 gives 130, which is returned on both early error paths
		// below.
		int status = 2;
		String taskName = "IBNaesbHandler.createAndSetSyncReply: ";
		if (trace.isDebug()) trace.debug (taskName + "entered...");
		BusinessMessage bmsg = mMessageContext.getBusinessMsg();
		try
		{
			setupLogging (mMessageContext);
		}
		catch (Exception ex)
		{
			SyncReply reply
			= HandlerUtil.sCreateHTTPSyncReply (mMessageContext,"500","Error processing message.");
			mService.setSyncReply(reply);
			String msg = "Error in inbound message causing logging initialization problem "
                                            +"in NAESB transport handler. Returning HTTP error 500.";
			trace.error(msg);
			trace.trace(ex);
			bmsg.setIBMessageError(true);
			resetTrace (trace, taskName, true);
			// The HTTP 500 reply is set before returning, so the partner still gets an answer even
			// though logging failed.
			return (status | 0x80);
		}

		Object naesb_msg = null;

		// The payload is extracted and null-checked only when no preprocessed message exists;
		// otherwise naesb_msg stays null.
		if (mPreProcessedMsg == null)
		{
			naesb_msg = MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, false, trace);

			if (naesb_msg == null)
			{
				bmsg.setIBMessageError(true);
				String errMsg = "Error extracting inbound NAESB message.";
				trace.error (errMsg);
				BCEDIINTLogUtil.logErrorSendAdvisory (mIBLogger, (IBMessageContext)mMessageContext, "500",
				"UNPACKAGE_MSG", errMsg, mService.getSmartRouteInformation(null, trace), trace);

				errMsg = "Returning HTTP error 500 for error while processing message.";
				SyncReply reply =
                                                HandlerUtil.sCreateHTTPSyncReply (mMessageContext, "500", "Error processing message");
				mService.setSyncReply(reply);
				String replyInfo = reply.getHeaders();
				EDIINTLogUtil.logMessage(mIBLogger, mLoggerErrorStatus, "PACKAGE_SYNC_REPLY", errMsg, replyInfo, trace);
				resetTrace (trace, taskName, true);
				return (status | 0x80);
			}
		}

		if( trace.isDebug() )
		{
			trace.debug(taskName + "NAESB MIME message received. Preparing synchronous response ...");
		}

		bmsg.setIBMessagePreprocessed();

		// prepareSyncReceipt re-reads the context itself, so a null naesb_msg here does not stop
		// the receipt. A return of 8 resets the trace without the error flag, and any other value
		// resets it with the error flag.
		int retcode = prepareSyncReceipt(execStateID, prevHints, trace, naesb_msg);
		if( retcode == 8 )
		{
			resetTrace (trace, taskName, false);
		}
		else
		{
			resetTrace (trace, taskName, true);
		}
		return (status | retcode);
	}



	/**
	 * Builds the receipt for the post and returns the hints for this step. It parses the request,
	 * records partners and the audit context, and runs PGP when the request asks for it. It then
	 * converts any failure into errorInfo, generates and sets the sync reply, and decides whether
	 * the message counts as failed.
	 */
	protected int prepareSyncReceipt(String execStateID, int prevHints, BCTrace trace, Object naesb_msg)
	{
		int hints=8;
		BusinessMessage bmsg =  mMessageContext.getBusinessMsg();
		HashMap errorInfo = null;
		String taskName = "IBNaesbHandler.prepareSyncReceipt: ";

		if( trace.isDebug() )
		{
			trace.debug(taskName + "entered...");
		}

		// time_c is CCYYMMDDHHMMSS, as the receipt's time-c gives it
		Calendar calendar = new GregorianCalendar();
		String time_c = String.format("%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", calendar);
		// The qualifier is the whole-hour offset from the raw zone offset, and
		// Calendar.ZONE_OFFSET excludes daylight saving. For example, -18000000 ms / 3600000 gives
		// "-5", and integer division turns a +5:30 zone (19800000 ms) into "5".
		String time_c_qual = String.valueOf(calendar.get(Calendar.ZONE_OFFSET)/3600000);

		// The data is read again from the context here, so it does not come from the naesb_msg
		// argument, and joined to the post's headers, whose Content-Type the MIME reader needs.
		Object pp_naesb_msg = mService.combineMessage((IBMessageContext) mMessageContext,
				MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, false, trace), trace);

		INaesbMessageObject messageObject = null;

		if (errorInfo == null)
		{
			try
			{
				// The parsed message is kept in mIBMimeMessage because the PGP step below and the
				// error flag checks after the reply read it again.
				mIBMimeMessage =
                                    new NaesbIBMimeMessage( pp_naesb_msg,mService.getMsgServiceType(),mDocumentId, mMessageContext);
				mIBMimeMessage.initMessage(mIBLogger, trace,null);
			}
			catch (Exception e)
			{
				bmsg.setIBMessageError (true);
				String generalMsg = "Error parsing request from Trading Partner. ";
				errorInfo = createErrorInfo (e, generalMsg, taskName, trace);
			}

			// Set TPs and AuditTransaction context
			mFromPartner = ((NaesbIBMimeMessage)mIBMimeMessage).getFromPartner();
			mToPartner = ((NaesbIBMimeMessage)mIBMimeMessage).getToPartner();

			mMessageContext.setFromPartner(mFromPartner);
			mMessageContext.setToPartner(mToPartner);

			AuditTransactionContext auditContext = mMessageContext.getAuditContext();
			// a request that failed parsing names no partners, and is still answered with a receipt
			auditContext.setTPName( (mFromPartner != null) ? mFromPartner.getName() : null );
			auditContext.setHostName( (mToPartner != null) ? mToPartner.getName() : null );

			if (errorInfo == null)
			{
				messageObject = ((NaesbIBMimeMessage)mIBMimeMessage).getNaesbMesssgeObject();
				messageObject.setTime_c(time_c);
				messageObject.setTime_c_qual(time_c_qual);
				mMessageContext.setNaesbMsgType(messageObject.getMessageType());

				// For a PGP request, the business payload is swapped for the still-encrypted PGP
				// part and its file name, which is the input the later processMessage call works
				// on.
				if(messageObject.isPgpRequired())
				{
					INaesbInputDataObject inputDataObject = messageObject.getInputData();
					Object pgpMessage = inputDataObject.getPgpMessage();
					String filename = inputDataObject.getFilename();

					MessageData messageData = mMessageContext.getBusinessMsg().getMessage();
					messageData.setMessage(pgpMessage);
					messageData.setOriginalFileName(filename);
				}
			}
			else
			{
				// When parsing failed there is no parsed object, so an empty NaesbRequest carries
				// the times and error, letting the receipt code run on the same path as for a good
				// request.
				messageObject = new NaesbRequest();
				messageObject.setTime_c(time_c);
				messageObject.setTime_c_qual(time_c_qual);
				messageObject.setErrorInfo(errorInfo);
			}
			mMessageContext.setNaesbMessageObj(messageObject);

			//if it is Error Notification
			if(messageObject instanceof NaesbErrorNotification)
			{
				String opId = "BC/Receipt";
				mMessageContext.setOperationID(opId);
			}

		}

		//decrypt/verify pgp message

		if(errorInfo == null && messageObject.isPgpRequired())
		{
			// processMessage may overwrite hints, but every branch after the reply sets hints to 2
			// again, so its value is not what this method returns.
			try
			{
				hints=((NaesbIBMimeMessage)mIBMimeMessage).processMessage(mService, execStateID,
						prevHints, trace);
				mIBMimeMessage.prepareOutput();
			}
			catch (Exception e)
			{
				bmsg.setIBMessageError (true);
				mMessageContext.setMsgFailed (true);
				String generalMsg = "Error occurred during doing PGP decryption/verification to NAESB message. ";
				errorInfo = createErrorInfo (e, generalMsg, taskName, trace);
			}

			// These flags are checked even if processMessage threw, and they replace any errorInfo
			// built in the catch above. A decryption error gets code "699" and sets the object's
			// decryption flag, which generateSyncReply and createResponseContent treat as success.
			if( ((NaesbIBMimeMessage)mIBMimeMessage).isDecryptionError() )
			{
				Exception e = ((NaesbIBMimeMessage)mIBMimeMessage).getPgpException();
				String eedm_code = ErrorMessageFormatter.format("EEDM699");
				errorInfo = NaesbErrorObject.createError(e.getMessage(), null, "699", null, eedm_code, true);
				messageObject.setDecryptionError(true);
				messageObject.setErrorInfo(errorInfo);
			}
			else if( ((NaesbIBMimeMessage)mIBMimeMessage).isVerificationError() )
			{
				// A verification error keeps the request undecrypted-flag false, so the receipt
				// reports the error instead of "ok".
				Exception e = ((NaesbIBMimeMessage)mIBMimeMessage).getPgpException();
				String eedm_code = ErrorMessageFormatter.format("EEDM604");
				errorInfo = NaesbErrorObject.createError(e.getMessage(), null, "500", null, eedm_code, true);
				messageObject.setErrorInfo(errorInfo);
			}
		}

		//generate sync reply

		SyncReply reply =
                                 generateSyncReply(messageObject, errorInfo, trace, mMessageContext.getFromParticipantName());

		// The reply is set on the service before the failure flags are decided, so the partner
		// receives it whatever the outcome.
		mService.setSyncReply(reply);

		// Decryption errors leave the message not failed here because their failure is reported
		// later. setAsyncReplyContext sends an error notification for them, and postprocessMSH
		// returns 64. Any other error marks the message failed.
		if( errorInfo != null )
		{
			if( ((NaesbIBMimeMessage)mIBMimeMessage).isDecryptionError() )
			{
				hints=2;
				mMessageContext.setMsgFailed (false);
			}
			else
			{
				hints=2;
				mMessageContext.setMsgFailed (true);
			}
		}
		else
		{
			// A "500" at this point comes only from generateSyncReply's catch, meaning the receipt
			// body itself could not be built.
			if( reply.getStatusCode().equals("500") )
			{
				hints=2;
				mMessageContext.setMsgFailed (true);
			}
			else
				hints=2;
		}

		// The parsed message is released and the field nulled so that the next call starts without
		// stale partner or PGP state.
		if (mIBMimeMessage != null)
		{
			mIBMimeMessage.cleanup();
		}
		mIBMimeMessage = null;
		resetTrace (trace, taskName, false);
		return hints;
	}


	/**
	 * Maps errorInfo to an HTTP status and a receipt status, builds the MIME headers and body, and
	 * returns the SyncReply. receiptStatus is 1 for success, 0 for warning and -1 for error, and
	 * is used only to word the log line.
	 */
	protected SyncReply generateSyncReply(INaesbMessageObject messageObject, HashMap errorInfo,
			BCTrace trace, String tpName)
	{
		String taskName = "IBNaesbHandler.generateSyncReply: ";
		if( trace.isDebug() )
		{
			trace.debug(taskName + "entered...");
		}

		SyncReply reply = null;
		String statusCode = null;
		String statusMsg = null;
		int receiptStatus=1;

		// A decryption error is answered with 200 OK and success, since it is reported separately
		// by the async error notification.
		if( errorInfo == null || messageObject.isDecryptionError() )
		{
			statusCode = "200";
			statusMsg = "OK";
			receiptStatus = 1;
		}
		else
		{
			// A WARNING severity still returns 200 OK but is logged as a warning receipt.
			if( (errorInfo.get("EEDM_SEVERITY") != null)
					&& errorInfo.get("EEDM_SEVERITY").equals("WARNING") )
			{
				statusCode = "200";
				statusMsg = "OK";
				receiptStatus = 0;
			}
			else
			{
				// Missing code or description default to "200" and "OK". Only a code other than
				// "200" makes the receipt an error, for example "699" gives receiptStatus -1.
				statusCode = (String)errorInfo.get("Naesb-error_code");
				if( statusCode == null )
					statusCode = "200";

				statusMsg = (String)errorInfo.get("Naesb-error_description");
				if( statusMsg == null )
					statusMsg = "OK";

				if(!statusCode.equals("200"))
				{
					receiptStatus = -1;
				}
			}
		}

		//create receipt mime message
		//create mime headers
		String plainReceiptBoundary = BoundaryGenerator.generateBoundary();
		// Holds the outer boundary, which is only generated when the receipt must be signed;
		// otherwise it stays null and createResponseContent writes no signed wrapper.
		String signedRecriptBoundary = null;
		String contentType = null;
		// A signed receipt is multipart/signed with micalg "pgp-" plus the lowercased algorithm,
		// for example "SHA1" becomes "pgp-sha1". Its inner report part reuses
		// plainReceiptBoundary.
		if(messageObject instanceof NaesbRequest && ((NaesbRequest)messageObject).isReceiptSignRequired())
		{
			String micAlgUsed = ((NaesbRequest)messageObject).getReceiptMicalg();
			micAlgUsed = micAlgUsed.toLowerCase();
			signedRecriptBoundary = BoundaryGenerator.generateBoundary();
			contentType = new StringBuffer("multipart/signed; micalg=pgp-").append(micAlgUsed.toLowerCase())
			.append("; protocol=\"application/pgp-signature\"; boundary=\"").append(signedRecriptBoundary)
			.append("\"").toString();
		}
		else
		{
			contentType = "multipart/report; report-type=\"gisb-acknowledgement-receipt\"; boundary=\""+
			plainReceiptBoundary+"\"";
		}

		// Header names are lowercase; content-length is added only after the body exists.
		Hashtable headers = new Hashtable();
		headers.put("content-type",contentType);

		//create content
		byte [] contentBytes = null;
		// On failure the PGP error fields are logged if present; any other exception is logged as
		// code "500" and state PGP_PROCESSING_ERROR. A 500 reply is returned with the content-type
		// header but no body or content-length.
		try
		{
			contentBytes = createResponseContent(messageObject, errorInfo, plainReceiptBoundary,signedRecriptBoundary,
					trace);
		}
		catch(Exception e)
		{
			String ecode = null;
			String estate = null;
			String edesc = null;

			if( e instanceof PGPException )
			{
				HashMap pgpErrorInfo = ((PGPException) e).getErrorInfo();
				if (pgpErrorInfo != null)
				{
					ecode = (String) pgpErrorInfo.get("PGP-error_code");
					estate = (String) pgpErrorInfo.get("PGP-error-state");
					edesc = (String) pgpErrorInfo.get("PGP-error_description");
				}
			}
			else
			{
				ecode = "500";
				estate = "PGP_PROCESSING_ERROR";
				edesc = e.getMessage();
			}

			String errMsg = "Failed to create synchronous response: " + edesc;
			BCEDIINTLogUtil.logErrorSendAdvisory (mIBLogger, (IBMessageContext)mMessageContext, ecode, estate, edesc, mService.getSmartRouteInformation(null, trace), trace);
			return new SyncReply("500", errMsg, mMessageContext, headers);
		}
		// The length counts the encoded bytes, not characters, and matches the body set as the
		// reply message below.
		headers.put("content-length",String.valueOf(contentBytes.length));
		// Create SyncReply
		reply = new SyncReply(statusCode, statusMsg, mMessageContext, headers);
		MessageData replyContent = new MessageData (contentBytes);
		replyContent.setEncoding ("UTF-8");
		reply.setReplyMsg(replyContent);

		//if it is Error Notification
		if(messageObject instanceof NaesbErrorNotification)
		{
			// Sets the same receipt operation ID on the logger, which prepareSyncReceipt has
			// already set on the context.
			String opId = "BC/Receipt";
			mIBLogger.setOperationId(opId);
		}
		// Logs the receipt bytes before the reply is returned; the message text is also traced at
		// debug level.
		String logMsg = logSyncReceipt(messageObject, mMessageContext.getFromParticipantName(), contentBytes, reply, receiptStatus, taskName, trace);

		if( trace.isDebug() )
			trace.debug(taskName + logMsg);

		return reply;
	}


	/**
	 * Builds the receipt body as a multipart/report with an HTML part and a plain text part
	 * carrying the same five fields, each ended by "*". When signing is required, that report is
	 * wrapped in a multipart/signed body with a detached, armored PGP signature. PGP failures are
	 * thrown as PGPException for generateSyncReply to log.
	 */
	protected byte[] createResponseContent(INaesbMessageObject messageObject,HashMap errorInfo,
			String plainReceiptBoundary,String boundary4SignedReceipt, BCTrace trace)
	throws Exception
	{
		String crlf = "\r\n";
		String requestStatus=null;
		String header=null;
		// request-status is "ok" on success or a decryption error. Otherwise it is the EEDM text,
		// falling back to the error description; the title says Warning only for severity WARNING
		// and Error for any other or missing severity.
		if( errorInfo == null || messageObject.isDecryptionError() )
		{
			requestStatus = "ok";
			header = "<HTML><HEAD><TITLE>Acknowledgement Receipt Success</TITLE></HEAD><BODY><P>";
		}
		else
		{
			requestStatus = (String)errorInfo.get("EEDM");
			if( requestStatus == null )
				requestStatus =  (String)errorInfo.get("Naesb-error_description");
			if( (String)errorInfo.get("EEDM_SEVERITY") != null )
			{
				if( ((String)errorInfo.get("EEDM_SEVERITY")).equals("ERROR") )
					header = "<HTML><HEAD><TITLE>Acknowledgement Receipt Error</TITLE></HEAD><BODY><P>";
				else if( ((String)errorInfo.get("EEDM_SEVERITY")).equals("WARNING") )
					header = "<HTML><HEAD><TITLE>Acknowledgement Receipt Warning</TITLE></HEAD><BODY><P>";
				else
					header = "<HTML><HEAD><TITLE>Acknowledgement Receipt Error</TITLE></HEAD><BODY><P>";
			}
			else
				header = "<HTML><HEAD><TITLE>Acknowledgement Receipt Error</TITLE></HEAD><BODY><P>";
		}

		//non signed receipt
		StringBuffer sb = new StringBuffer();
		// Each part starts with "--" plus the boundary and CRLF, and its header block ends with an
		// empty line, as MIME requires.
		sb.append("--").append(plainReceiptBoundary).append(crlf);
		sb.append("content-type: text/html").append(crlf).append(crlf);

		sb.append(header).append(crlf);
		sb.append("time-c=").append(messageObject.getTime_c()).append("*").append(crlf);
		sb.append("time-c-qualifier=").append(messageObject.getTime_c_qual()).append("*").append(crlf);
		sb.append("request-status=").append(requestStatus).append("*").append(crlf);
		sb.append("server-id=").append(domainName).append("*").append(crlf);
		// trans-id is the context transaction ID, so the receipt identifies the post it answers.
		sb.append("trans-id=").append(mMessageContext.getTransactionID()).append("*").append(crlf);
		sb.append("</P></BODY></HTML>").append(crlf);

		sb.append("--").append(plainReceiptBoundary).append(crlf);
		sb.append("content-type: text/plain").append(crlf).append(crlf);
		sb.append("time-c=").append(messageObject.getTime_c()).append("*").append(crlf);
		sb.append("time-c-qualifier=").append(messageObject.getTime_c_qual()).append("*").append(crlf);
		sb.append("request-status=").append(requestStatus).append("*").append(crlf);
		sb.append("server-id=").append(domainName).append("*").append(crlf);
		sb.append("trans-id=").append(mMessageContext.getTransactionID()).append("*").append(crlf);
		// The closing delimiter is the boundary followed by "--"; without it the reader would not
		// know the report has ended.
		sb.append("--").append(plainReceiptBoundary).append("--").append(crlf);
		// getBytes() uses the platform default charset; these bytes are both the unsigned body and
		// the content that gets signed.
		byte[] plainReceiptBytes = sb.toString().getBytes();
		if(!messageObject.isReceiptSignRequired())
			return plainReceiptBytes;


		//signed receipt
		NaesbRequest request = (NaesbRequest)messageObject;
		//set OB business config info
		IParticipant from = mMessageContext.getToParticipant();
		IParticipant to = mMessageContext.getFromParticipant();
		// The PGP input file name has the form "receipt-<fromID>-<transactionID>.not".
		String respFileName = "receipt-"+messageObject.getFromID()+"-"+mMessageContext.getTransactionID()+".not";
		PGPConfigInfo  pgpconfig = getReceiptPpgConfigInfo(request, from, to, respFileName, trace);

		String taskName = "Sync Response PGP Packaging: ";

		if( trace.isDebug() )
		{
			trace.debug(taskName + "entered...");
		}

		// Initialize PGP File packager
		OBPGPMessage mOBPGPMessage;
		// Init failures become PGPExceptions. An existing one gets a prefixed detail text and is
		// rethrown; any other exception is wrapped with state ERROR_PGP_INFLATE and code "699".
		try
		{
			mOBPGPMessage = new OBPGPMessage(pgpconfig, new ByteArrayInputStream(plainReceiptBytes));
			mOBPGPMessage.initMessage(null, trace, null);
		}
		catch (Exception e)
		{
			PGPException pgpExp;
			if (e instanceof PGPException)
			{
				HashMap pgpErrorInfo = ((PGPException) e).getErrorInfo();
				if (pgpErrorInfo != null)
				{
					String desc = "Error initializing outbound PGP message for sync response: "
							+ pgpErrorInfo.get("PGP-error-details");
					pgpErrorInfo.put("PGP-error-details", desc);
					trace.error(desc);
				}

				throw (PGPException) e;
			}
			else
			{
				String desc = "Error initializing outbound PGP message for sync response: " + e.getMessage();
				pgpExp = PGPErrorObject.createException(desc, "ERROR_PGP_INFLATE", "699");
				trace.error(desc);
				throw pgpExp;
			}
		}

		// Package the message
		String tpName = mMessageContext.getFromParticipantName();
		// Packaging uses the partner name from the context; its PGPException gets the same detail
		// prefix before being rethrown.
		try
		{
			mOBPGPMessage.packageMessage(tpName);
		}
		catch (PGPException ex)
		{
			HashMap pgpErrorInfo = ex.getErrorInfo();
			String desc = "Error packaging PGP Message for sync response: "
					+ pgpErrorInfo.get("PGP-error-details");
			pgpErrorInfo.put("PGP-error-details", desc);
			trace.error(desc);

			throw ex;
		}
		// The packaged stream holds the armored signature, because the config turns encryption and
		// compression off and signing on.
		InputStream pmsg = mOBPGPMessage.getPackagedMessage();

		//create signed message
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			// The first signed part repeats the report's content-type header, followed by the
			// report bytes and a CRLF before the next boundary.
			String boundarySeperator = "--"+boundary4SignedReceipt;
			bos.write(boundarySeperator.getBytes());
			bos.write(crlf.getBytes());
			bos.write(("content-type: multipart/report; report-type=\"gisb-acknowledgement-receipt\"; boundary=\"" +
					plainReceiptBoundary+"\""+crlf+crlf).getBytes());
			bos.write(plainReceiptBytes);
			bos.write(crlf.getBytes());

			bos.write(boundarySeperator.getBytes());
			bos.write(crlf.getBytes());
			// The second part carries the signature under application/pgp-signature.
			bos.write("content-type: application/pgp-signature\r\n\r\n".getBytes());

			byte[] buffer17 = new byte[512];
			int count = 0;
			// Copies the signature in 512-byte chunks; read returns -1 at end of stream, which
			// stops the loop.
			while ((count = pmsg.read(buffer17)) > 0)
				bos.write(buffer17, 0, count);

			// Closes the multipart/signed body with the outer boundary and "--".
			bos.write((boundarySeperator+"--\r\n").getBytes());

			bos.flush();
		}
		catch(IOException e)
		{
			// A write error is only traced, and the bytes written so far are still returned below.
			trace.error(e);
		}
		finally{
			try{
				pmsg.close();
				bos.close();
			}catch(IOException e){

			}
		}

		// Reads the buffer after close, which ByteArrayOutputStream allows.
		return bos.toByteArray();

	}



	/**
	 * Builds a sign-only PGP config for a receipt or error notification: no encryption, no
	 * compression, armored output. The channel is resolved from `from` to `to` under the current
	 * operation ID, and that channel plus the outbound document settings feed the helper that
	 * fills in the rest. The file name argument becomes the PGP input file name.
	 */
	public PGPConfigInfo getReceiptPpgConfigInfo(NaesbRequest request, IParticipant from, IParticipant to,
			String errorNotifyFileName, BCTrace trace)
	{
		// Retrieve business config info
		IDocExchange obDocInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext)mMessageContext);
		IConfigReader reader = mMessageContext.getConfigReader();
		String opID = mMessageContext.getOperationID();
		IChannelInfo channel = getOBChannelInfo(reader, from, to, opID, trace);
		PGPConfigHelper chelper = new PGPConfigHelper (mMessageContext.getProtocolName(), channel, obDocInfo);
		// Initialize PGP config settings

		PGPConfigInfo pgpconfig = new PGPConfigInfo();

		pgpconfig.encryptMessage(false);
		pgpconfig.signMessage(true);
		pgpconfig.compressMessage(false);
		pgpconfig.ArmorFile(true);
		pgpconfig.setInputFileName(errorNotifyFileName);

		// The request's micalg is uppercased for the digest setting. When it is null the helper's
		// settings decide the digest.
		if(request.getReceiptMicalg()!=null)
			pgpconfig.setMessageDigestAlgorithm(request.getReceiptMicalg().toUpperCase());

		// Runs after the flags above are set, so any setting it applies takes the place of those
		// values.
		chelper.initOBPGPConfigSettings(pgpconfig, obDocInfo, true);

		return pgpconfig;
	}

	/**
	 * Returns 64 only when the stored object is a NaesbRequest flagged with a decryption error, so
	 * that message ends as failed after the async notification; everything else returns 8.
	 */
	@Override
	public int postprocessMSH(String execStateID, int prevHints, BCTrace trace)
	{
		int status = 8;
		if(mMessageContext.getNaesbMessageObj() != null && mMessageContext.getNaesbMessageObj() instanceof NaesbRequest)
		{
			NaesbRequest request = (NaesbRequest)mMessageContext.getNaesbMessageObj();
			if(request.isDecryptionError())
			{
				status = 64;
			}
		}
		return status;
	}

	/**
	 * Logs the sync receipt with its bytes and returns the same text. A 200 reply is logged as
	 * PENDING and worded by receiptStatus; any other status is logged as ERROR with "failed to be
	 * unpackaged" wording.
	 */
	public String logSyncReceipt(INaesbMessageObject messageObject, String tpName, byte[] receipt, SyncReply reply, int receiptStatus, String taskName, BCTrace trace)
	{
		String status = "PENDING";
		String msgType =null;
		if(messageObject instanceof NaesbErrorNotification)
		{
			msgType = "NAESB Error Notification ";
		}
		else
			msgType = "NAESB message ";

		StringBuffer msgbuf = new StringBuffer();
		if( reply.getStatusCode().equals("200") )
		{

			// Maps 0 to "warning", 1 to "success" and any other value, for example -1, to an empty
			// word.
			String receiptStatusStr =receiptStatus==0?"warning":(receiptStatus==1?"success":"");
			msgbuf.append(msgType).append("received and unpackaged successfully. Packaged ")
			.append(receiptStatusStr).append(" receipt for ").append(tpName)
			.append(", returning HTTP ").append(reply.getStatusCode())
			.append(" ").append(reply.getStatusMsg());
		}
		else
		{
			msgbuf.append(msgType).append("received but failed to be unpackaged. Packaged error receipt for ")
			.append(tpName).append(", returning HTTP ").append(reply.getStatusCode())
			.append(" ").append(reply.getStatusMsg());
			status= "ERROR";
		}

		EDIINTLogUtil.logMessage(mIBLogger, status,"PACKAGE_RECEIPT", msgbuf.toString(), receipt, trace);
		return msgbuf.toString();
	}


	/**
	 * An EDIINTException keeps its own error map. Anything else becomes an EEDM999 error with
	 * state UNPACKAGE_MSG, code "699" and the general text plus the exception message.
	 */
	private HashMap createErrorInfo(Exception e, String generalMsg, String taskName, BCTrace trace)
	{
		HashMap errorInfo = null;
		if (e instanceof EDIINTException)
		{
			errorInfo = ((EDIINTException) e).getErrorInfo();
		}
		else
		{
			String errMsg = generalMsg + e.getMessage();
			String eedm = ErrorMessageFormatter.format ("EEDM999");
			errorInfo =
				NaesbErrorObject.createError (errMsg, "UNPACKAGE_MSG", "699", taskName, eedm, false);
		}
		return errorInfo;
	}

	/**
	 * Second leg after the sync reply. A request with a decryption error gets an async error
	 * notification, and an inbound error notification is logged. Other requests and a missing
	 * message object return 8.
	 */
	@Override
	public int setAsyncReplyContext(String execStateID, int prevHints, BCTrace trace)
	{
		int status = 8;
		String taskName = null;
		INaesbMessageObject messageObject = mMessageContext.getNaesbMessageObj();

		if( messageObject instanceof NaesbRequest )
		{			
			//only a decryption error gets an async error notification
			if( !messageObject.isDecryptionError() )
			{
				// Returns before resetTrace, so a request without a decryption error leaves the
				// trace as it is.
				return status;
			}
			
			taskName = "IBNaesbHandler.setAsyncReplyContext: ";
			try
			{
				// If this throws, the error is logged and advised, and the message fails with 64.
				status = createAndSetAsyncReceipt(execStateID, prevHints, messageObject, trace);
			}
			catch(Exception e)
			{
				String desc = "Error creating async Error Notification. " + e.getMessage();
				trace.error (desc);
				BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext)mMessageContext,
						ErrorObject.createError (desc, "SEND_TO_TP", "607", taskName), mService.getSmartRouteInformation(null, trace), trace);
				mMessageContext.setMsgFailed (true);
				status = 64;
			}
		}
		else if( messageObject instanceof NaesbErrorNotification )
		{
			// The inbound notification is only logged and acknowledged; nothing is sent back.
			taskName = "IBNaesbHandler.handleAsyncErrorNotification: ";
			status = handleAsyncError((NaesbErrorNotification)messageObject, taskName, trace);
		}
		
		// Clean-up and return
		if( status == 64 )
			resetTrace (trace, taskName, true);
		else
			resetTrace (trace, taskName, false);
		// Status 64 resets the trace with the error flag. Other values include 8 from
		// handleAsyncError and the hint bits from packaging, for example 12.
		return status;
	}


	/**
	 * Creates the reply context, reads the NAESB transport settings for it and packages the error
	 * notification. A 64 from packaging marks the inbound message failed; config errors are thrown
	 * to the caller, which converts them to 64.
	 */
	protected int createAndSetAsyncReceipt(String execStateID, int prevHints,
			INaesbMessageObject messageObject, BCTrace trace)
	throws Exception
	{
		String taskName = "IBNaesbHandler.createAndSetAsyncReceipt: ";
		if( trace.isDebug() )
			trace.debug(taskName + "entered...");
		
		int status = 8;
		NaesbRequest request = null;
		if( messageObject instanceof NaesbRequest )
			request = (NaesbRequest)messageObject;

		// Create context
		MessageData receiptData = new MessageData();
		// The reply context must be set before getMsgReplyContext returns it; its message data
		// starts empty and is filled by updateReplyMessageContext.
		mService.setReplyContext (execStateID, receiptData, trace);
		IBMsgReplyContext replyMessageContext = (IBMsgReplyContext)mService.getMsgReplyContext();
		// The operation ID is copied so that the channel lookup in getNaesbSettings resolves the
		// same destination as the request.
		replyMessageContext.setOperationID(mMessageContext.getOperationID());
		replyMessageContext.setNaesbMsgType("error_notification");
		// Retrieve config info
		NaesbConfigInfo httpconfig = getNaesbSettings(replyMessageContext, execStateID, trace);

		// Package the message
		status = packageAsynReceiptMessage(execStateID, prevHints, replyMessageContext, httpconfig, request, trace);

		// Update the context
		if( status == 64 )
		{
			mMessageContext.setMsgFailed (true);
		}
		return status;
	}


	/**
	 * Builds, optionally signs and packages the error notification as form data, then records it
	 * in the reply context. It returns 64 on any failure, after cleaning up the MIME message, and
	 * otherwise returns the status ORed with 4. `request` must not be null because its sender
	 * names the file.
	 */
	protected int packageAsynReceiptMessage(String execStateID, int prevHints, IBMsgReplyContext replyMessageContext,
			NaesbConfigInfo config, NaesbRequest request, BCTrace trace)
	{
		int status = 8;
		String taskName = "IBNaesbHandler:packageAsynReceiptMessage: ";

		if( trace.isDebug() )
		{
			trace.debug(taskName + "entered...");
		}

		NaesbErrorNotifyMimeMessage mReceiptMimeMessage = null;
		// The file name has the form "error-<from>-<transactionID>.not" and is also the PGP input
		// name when signing.
		String errorNotifyFileName = "error-"+request.getFrom()+"-"+mMessageContext.getTransactionID()+".not";

		// Initialize MIME Message
		String httpMsgType = null;
		String url = null;	//for logging
		try
		{
			mReceiptMimeMessage = new NaesbErrorNotifyMimeMessage(mService,
					mMessageContext, replyMessageContext, config, null);
			// Determine message type to be sent, HTTP or HTTPS
			url = config.getURL(null);
			// "https" is tested first because every "https" URL also contains "http"; a URL with
			// neither leaves the type null.
			if (url.indexOf("https") >= 0)
			{
				httpMsgType = "HTTPS";
			}
			else if (url.indexOf("http") >= 0)
			{
				httpMsgType = "HTTP";
			}
			mReceiptMimeMessage.initMessage (request, httpMsgType, errorNotifyFileName, mIBLogger, trace);
		}
		catch (EDIINTException ex)
		{
			String desc = "Error initializing outbound NAESB Async Receipt MimeMessage.";
			trace.error (desc);
			if (trace.isDebug())
				trace.debug (taskName + ex.getMessage());
			HashMap asyncErrorInfo = ErrorObject.createError (desc, "SEND_TO_TP",
					"607", taskName);
			// Log using BCEDIINTLogUtil method which adds smart routing data to log
			BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext)mMessageContext,
					asyncErrorInfo, mService.getSmartRouteInformation(null, trace), trace);
			// Clean-up and return
			resetTrace (trace, taskName, true);
			if (mReceiptMimeMessage != null)
				mReceiptMimeMessage.cleanup();
			// Both init failures send an advisory and return 64: code "607" for an EDIINTException
			// and "699" for any other exception.
			return (64);
		}
		catch(Exception e){
			String desc = "Error initializing NaesbOBMimeMessage. " + e.getMessage();
			trace.error (desc);
			HashMap asyncErrorInfo = ErrorObject.createError (desc, "SEND_TO_TP",
					"699", taskName);
			// Log using BCEDIINTLogUtil method which adds smart routing data to log
			BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext)mMessageContext,
					asyncErrorInfo, mService.getSmartRouteInformation(null, trace), trace);
			// Clean-up and return
			resetTrace (trace, taskName, true);
			if (mReceiptMimeMessage != null)
				mReceiptMimeMessage.cleanup();
			return (64);
		}

		//need to sign async receipt?
		try
		{
			// Signing follows the request's receipt-signing flag, using the reply context's
			// partners; its status replaces the default 8.
			if( request.isReceiptSignRequired() )
			{
				IParticipant from = replyMessageContext.getFromParticipant();
				IParticipant to = replyMessageContext.getToParticipant();
				PGPConfigInfo  pgpconfig = getReceiptPpgConfigInfo(request, from, to, errorNotifyFileName,
						trace);
				status = mReceiptMimeMessage.processPgpMessage(pgpconfig, execStateID, prevHints, trace);
			}
		}
		catch(Exception e)
		{
			// A PGP failure marks the inbound message failed and returns 64 without an advisory.
			mMessageContext.setMsgFailed (true);

			String errMsg = "Error doing PGP processIng to NAESB message. ";
			trace.error (errMsg + e.getMessage());

			HashMap errorInfo = new HashMap();
			if (e instanceof PGPException)
			{
				errorInfo = ((PGPException) e).getErrorInfo();
			}
			else if (e instanceof NaesbException)
			{
				errorInfo = ((NaesbException) e).getErrorInfo();
			}

			mReceiptMimeMessage.cleanup();
			return ( 64 );
		}

		// Package message
		try
		{
			// The boundary is the literal prefix plus a generated value, and it is used for both
			// the signed payload and the form data.
			String boundary4SignedReceipt = "--boundary2--"+BoundaryGenerator.generateBoundary();
			// A signed payload is laid out under the boundary first, so that the form-data
			// packaging wraps the signed form.
			if(mReceiptMimeMessage.isPgpPackaged())
			{
				mReceiptMimeMessage.preprocessSignedPayload(boundary4SignedReceipt);
			}
			mReceiptMimeMessage.packageMessageToFormData(boundary4SignedReceipt);
		}
		catch (EDIINTException ex)
		{
			String desc = "Error packaging NAESB message. " + ex.getMessage();
			trace.error(desc);

			// Clean-up and return
			resetTrace(trace, taskName, true);
			mReceiptMimeMessage.cleanup();
			return (64);
		}
		catch(Exception e)
		{
			String desc = "Unexpected error processing NAESB message. " + e.getMessage();
			trace.error(desc);

			// Clean-up and return
			resetTrace(trace, taskName, true);
			mReceiptMimeMessage.cleanup();
			return (64);
		}

		// Update reply context
		replyMessageContext.isPackaged(true);
		// The document ID and HTTP or HTTPS type are stored on the reply context before its
		// content is filled from the packaged message.
		replyMessageContext.setDocumentID (mIBLogger.getDocumentId());
		replyMessageContext.setMessageType (httpMsgType);
		String tpName = replyMessageContext.getToParticipantName();
		updateReplyMessageContext(config, replyMessageContext, mReceiptMimeMessage, httpMsgType, tpName, trace);
		// The URL is passed through the logging check before it is written to the log.
		String urlToLog = HandlerUtil.sCheckURLForLogging (url);
		String logMsg = "Packaged async Error Notification for " + tpName + " at URL " +urlToLog + ".";
		EDIINTLogUtil.logMessage (mIBLogger, mLoggerPendingStatus, "PACKAGE_RECEIPT",
				logMsg, null, trace);
		// For example, 8 | 4 gives 12.
		return (status | 4);
	}

	/**
	 * Handles an error notification sent by the partner. It switches the logger and context to the
	 * receipt operation, logs the notification as a security error (signed or unsigned by its PGP
	 * flag), marks the transport as acknowledged and returns 8.
	 */
	private int handleAsyncError (NaesbErrorNotification errorReceipt, String taskName, BCTrace trace)
	{
		int status = 8;

		String opId = "BC/Receipt";
		mIBLogger.setOperationId(opId);
		mMessageContext.setOperationID(opId);

		// Log error received in response from TP
		IEDIINTLog origReqLogger = mIBLogger;

		String errorType = (errorReceipt.isPgpRequired())?"signed":"unsigned";
		StringBuffer errorDesc = new StringBuffer(200);
		errorDesc.append ("Retrieved ")
		.append(errorType)
		.append(" Error Notification in asynchronous response from Trading Partner: ")
		.append (errorReceipt.getErrorInPlainText());
		BCEDIINTLogUtil.logMDNErrorReceipt (mIBLogger, (IBMessageContext)mMessageContext, mLoggerSecurityErrorStatus,
				"RECEIPT_FROM_TP", errorDesc.toString(), null, mService.getSmartRouteInformation(null, trace), trace);

		//	Update transport acknowledgement in the MessageContext
		MessageContextUtil.sUpdateTransportAck (mMessageContext, true);

		return status;
	}


	/**
	 * Builds the NAESB config helper from the reply context's partners and the channel resolved
	 * for its operation ID; lookup failures propagate as GtwyRuntimeException.
	 */
	protected NaesbConfigHelper getNaesbConfigHelper(IBMsgReplyContext replyMessageContext, String execStateID,
			BCTrace trace) throws Exception
	{
		// Initialize config helper
		IConfigReader reader = replyMessageContext.getConfigReader ();
		IParticipant from = replyMessageContext.getFromParticipant();
		IParticipant to = replyMessageContext.getToParticipant();
		String opID = replyMessageContext.getOperationID();
		IChannelInfo primaryTr = getOBChannelInfo(reader, from, to, opID, trace);
		return new NaesbConfigHelper(replyMessageContext, primaryTr);
	}

	/**
	 * Resolves the outbound channel from `from` to `to`. A missing binding view for `from`, or no
	 * destination for the operation, marks the message failed and throws GtwyRuntimeException.
	 */
	protected IChannelInfo getOBChannelInfo(IConfigReader reader,
			IParticipant from, IParticipant to, String opID, BCTrace trace)
	{
		// Retrieve transport/protocol info
		IProtocolBindingView fromParticipantView = reader.getProtocolBinding(from, to).getView(from);
		if (trace.isDebug())
		{
			trace.debug("retrieveChannelInfo: Partner view retrieved, fromParticipantView=" + fromParticipantView);
		}

		IChannelInfo primaryTr = null;
		if (fromParticipantView == null)
		{
			mMessageContext.setMsgFailed(true);
			String errorMsg = "Error retrieving " + from.getName() + " host protocol binding view";
			trace.error(errorMsg);
			throw new GtwyRuntimeException(errorMsg);
		}

		// The view is only checked for existence; the channel itself comes from resolveDestination
		// using the operation ID.
		primaryTr = reader.resolveDestination(from, to, opID);
		if (primaryTr == null)
		{

			mMessageContext.setMsgFailed(true);
			String errorMsg = "No primary transport configured for partner '" + to.getName() + "'";
			trace.error(errorMsg);
			GtwyRuntimeException gre = new GtwyRuntimeException(errorMsg);
			trace.trace (BCTraceLevel.DEBUG, gre);
			throw gre;
		}

		return primaryTr;
	}


	/**
	 * Fills the transport settings for the error notification: multipart/form-data with a
	 * disposition file name of "error-<transactionID>.txt". Transport-level signing and encryption
	 * are off because any signing is done by PGP in packageAsynReceiptMessage.
	 */
	protected NaesbConfigInfo getNaesbSettings(IBMsgReplyContext replyMessgeContext, String execStateID,
			BCTrace trace) throws Exception
	{
		NaesbConfigInfo naesbconfig = new NaesbConfigInfo();
		NaesbConfigHelper chelper = getNaesbConfigHelper(replyMessgeContext, execStateID, trace);

		// Initialize configuration settings
		chelper.initNaesbConfigSettings(naesbconfig);

		//Set Content Type
		String contentType="multipart/form-data";

		naesbconfig.setContentType(contentType);

		//set Content disposition
		String txnID = mMessageContext.getTransactionID();
		String filename = "error-"+txnID+".txt";
		naesbconfig.setContentDispFilename(filename);

		naesbconfig.signMessage(false);
		naesbconfig.encryptMessage(false);

		return naesbconfig;
	}


	/**
	 * Copies the packaged notification into the reply context when there is one, then records its
	 * MIME ID. It asks for no receipt and copies the content type and sign and encrypt flags from
	 * the config, which getNaesbSettings sets to form-data and false.
	 */
	protected void updateReplyMessageContext(NaesbConfigInfo config,
			IBMsgReplyContext replyMsgContext, NaesbErrorNotifyMimeMessage mimeMessage, String msgType,
			String tpName, BCTrace trace)
	{
		BusinessMessage bmsg = replyMsgContext.getBusinessMsg ();		
		Object pmsg = mimeMessage.getPackagedMessage();		
		if (pmsg != null)
		{
			MessageContextUtil.sUpdateMimeMessageContent (replyMsgContext, pmsg, tpName, false, trace);
		}

		String msgId = mimeMessage.getMimeMessageID();
		replyMsgContext.setMimeMessageID (msgId);
		replyMsgContext.setReceiptRequest ("None");
		bmsg.setOBContentType (config.getContentType());
		bmsg.isOBMessageSigned (config.signMessage());
		bmsg.isOBMessageEncrypted (config.encryptMessage());
	}	 
}
