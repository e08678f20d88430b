/*
 * Packages an outbound business message as an HTTP or HTTPS MIME message and, for synchronous
 * responses, fills in the reply held by an inbound reply context. packageMsg pulls the payload and
 * attachments from the message context and builds an IMIMEConfig through getHTTPSettings.
 * packageOutboundMessage then creates the MIME message, initializes it, signs and/or encrypts it,
 * and writes the results back into the context. The cached mIsSyncResponse flag decides both which
 * MIME message class is built and whether the context is updated as a sync reply or as an ordinary
 * send. Status 8 means success and 64 means failure.
 */
package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.outbound.HTTPOBMimeMessage;
import com.tibco.ax.fw.ediint.outbound.MIMEConfigInfo;
import com.tibco.ax.fw.ediint.outbound.OBMimeMessage;
import com.tibco.ax.fw.ediint.outbound.SyncRespOBMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConfigWrapper;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.HTTPConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.security.Identity;

import java.util.Hashtable;
import java.util.List;

public class OBHTTPHandler extends OBMimeHandler 
{

	static final long serialVersionUID = -7887808004223165870L;
	/**
	 * Outbound message type taken from the service; it is passed to initMessage and used as the
	 * message type in log text.
	 */
	protected String mHTTPMsgType = null;
	protected String mURIPrefix = "http://";
	/**
	 * Read once at construction; every later choice between the sync-reply path and the plain send
	 * path uses this cached value.
	 */
	protected boolean mIsSyncResponse;

	public OBHTTPHandler(OBMSHService mtoa)
	{
		super(mtoa);
		// getOBMSType must not return null here, since equals is called on its result.
		mHTTPMsgType = mtoa.getOBMSType();	
		if (mHTTPMsgType.equals("HTTPS"))
			mURIPrefix  = "https://";

		mIsSyncResponse = mtoa.isSyncResponse(null);
	}


	/**
	 * Returns 8 at once for a reply context that is already packaged, before logging is set up, so
	 * a repeated call does not package twice; mExecStateID is stored first because
	 * getHTTPConfigHelper and fetchTransportConfigWrapper read it later.
	 */
	@Override
	public int packageMsg(String execStateID, int prevHints, BCTrace logger)
	throws ServiceException
	{
		int ret = 8;
		mExecStateID = execStateID;
		String taskName = "OBHTTPHandler.packageMsg: ";
		if (mMessageContext instanceof IBMsgReplyContext)
		{
			if (((IBMsgReplyContext)mMessageContext).isPackaged())
				return ret; // message already packaged
		}
		setupLogging(mMessageContext);
		if (logger.isDebug())
			logger.debug(taskName + "entered..."); 

		String tpname = mMessageContext.getToParticipantName();
		String desc = "Received request message for "+tpname+ " from private process.";
		if (logger.isDebug())
			logger.debug(taskName + desc);
		Object obmsg = MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, false, logger);
		// A missing payload fails the message before attachments or HTTP settings are read.
		if (obmsg == null)
		{
			desc = "Error extracting message for "+tpname+ " from outbound message context.";
			logger.error(desc);
			logError("699", "PACKAGE_MSG", desc, logger);
			mMessageContext.setMsgFailed(true);
			resetTrace(logger, taskName, true);
			cleanupReferences();
			return 64;
		}

		List attachments = MessageContextUtil.sExtractAttachmentsFromMessageContext(mMessageContext);

		IMIMEConfig httpconfig = getHTTPSettings(logger);

		ret = processOBMessage(httpconfig, obmsg, attachments, logger);
		// Only status 64 marks the context failed; any other code from processOBMessage passes
		// through unchanged.
		if (ret == 64)
			mMessageContext.setMsgFailed(true);	
		
		// Runs on both success and failure paths of processOBMessage.
		packageMsg_cleanup(taskName, ret, obmsg, logger);
		return ret;
	}                                                                             


	/**
	 * Temporary message files are deleted only for contexts that are not reply contexts; the
	 * result then depends on the service's SyncReply, where a null reply or a status that
	 * RuntimeUtils.sIsGoodStatus rejects fails the message with 64.
	 */
	@Override
	public int handleSyncResponse(String execStateID, int prevHints, BCTrace logger) 
	throws ServiceException 
	{
		// cleanup temporary message files
		if (!(mMessageContext instanceof IBMsgReplyContext))
			cleanupFiles((OBMessageContext)mMessageContext, logger); 
		
		SyncReply reply = mService.getSyncReply();
		if (reply == null)
		{
			mMessageContext.setMsgFailed(true);
			return 64;
		}

		String status = reply.getStatusCode();
		if (!RuntimeUtils.sIsGoodStatus(status))
		{
			mMessageContext.setMsgFailed(true);
			return 64;
		}
		else
			return 8;         
	}


	/**
	 * Overridable hook; here it simply forwards to packageOutboundMessage.
	 */
	protected int processOBMessage(IMIMEConfig httpconfig, Object obmsg, List attchmnts, BCTrace logger)
	{
		return packageOutboundMessage(httpconfig, obmsg, attchmnts, logger);
	}


	protected int packageOutboundMessage(IMIMEConfig httpconfig, Object obmsg, List attchmnts, BCTrace logger)
	{
		int ret = 8;
		String taskName = "OBHTTPHandler:packageAsynReceiptMessage: ";
		if (logger.isDebug())
			logger.debug(taskName + "entered...");
		try
		{
			// The MIME message class comes from createOBMimeMessage; if construction fails, the
			// payload is cleaned up and 64 is returned before anything is initialized.
			mOBMimeMessage = createOBMimeMessage(httpconfig, obmsg, attchmnts);
		}
		catch (Exception e)
		{
			String desc = "Error initializing outbound HTTP MimeMessage. "+e.getMessage();
			logger.error(desc);
			logError("699", "PACKAGE_MSG", desc, logger);
			resetTrace(logger, taskName, true);
			cleanup(obmsg);
			return 64;
		}

		try
		{
			// initMessage must run before updateHeaders. An EDIINTException is logged through
			// logException without the "699" error code; any other exception is logged with "699".
			mOBMimeMessage.initMessage(mOBLogger, logger, getMDNStore(logger), mHTTPMsgType);
			updateHeaders(httpconfig, logger);
		}
		catch (EDIINTException ex)
		{
			String desc = "Error initializing outbound HTTP MimeMessage.";
			logger.error(desc);
			if (logger.isDebug())
				logger.debug(taskName + ex.getMessage());
			logException(ex, logger);
			resetTrace(logger, taskName, true);
			cleanup(obmsg);
			return 64;
		}
		catch (Exception e)
		{
			String desc = "Error initializing outbound HTTP MimeMessage. "+e.getMessage();
			logger.error(desc);
			logError("699", "PACKAGE_MSG", desc, logger);
			resetTrace(logger, taskName, true);
			cleanup(obmsg);
			return 64;
		}


		String tpName = mMessageContext.getToParticipantName();
		Identity hostIdent = null;
		Object tpCert = null;
		boolean sign = httpconfig.signMessage();
		boolean encrypt = httpconfig.encryptMessage();

		IDocExchange dInfo = null;	
		// Doc exchange info is looked up only when signing or encryption is configured, so
		// hostIdent and tpCert stay null for plain messages.
		if (sign || encrypt)
			dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);

		if (sign)  
			hostIdent = BCConfigHelper.getSigningIdentity(dInfo);

		if (encrypt) 
		{
			ICertificateCredential tpCredential = BCConfigHelper.getOBTPCertificate(dInfo);
			// With no partner credential, tpCert stays null even when encryption is requested, and
			// packageMessage receives null.
			if (tpCredential != null)
				tpCert = tpCredential.getCert();
		}

		try
		{
			mOBMimeMessage.packageMessage(hostIdent, tpCert, tpName);
		}
		catch (EDIINTException ex)
		{
			String desc = "Error packaging HTTP MimeMessage. "+ex.getMessage();
			logger.error(desc);
			logException(ex, logger);
			// For a sync response, a packaging failure also sets the pending reply to status "500"
			// so the caller sees an error reply.
			if (mIsSyncResponse)
				updateMessageContextForSyncReplyError("500", "Internal System Error");
			resetTrace(logger, taskName, true);
			return 64;
		}

		// A sync response fills the inbound reply and logs it as a reply; otherwise the outbound
		// context is updated and the send status is recorded.
		if (mIsSyncResponse)
			updateMessageContextForSyncReply(httpconfig, tpName, logger);
		else
			updateMessageContext(httpconfig, tpName, logger);

		if (mIsSyncResponse)
			logSyncReply(logger, tpName);
		else
			recordStatus(logger, tpName);

		cleanup();

		resetTrace(logger, taskName, false);
		return ret;
	}


	protected void updatePlainMessageContext(IMIMEConfig config, String tpName, BCTrace logger)
	{
		TransportConfigWrapper trInfo = ((OBMessageContext)mMessageContext).getDestTransport();
		if (trInfo == null)
		{
			trInfo = fetchTransportConfigWrapper(mExecStateID, logger);
		}
		
		((HttpConfigWrapper)trInfo).setAutoGenHeaders(true);

		String url = trInfo.getUrl();
		if (url != null)
		{
			// Lower-casing is only for the substring checks. Example: a URL containing "?fromTp=A"
			// contains "fromtp", so no fromTp header is added. A null URL adds no headers but
			// still keeps auto-generation on.
			url = url.toLowerCase();
			if (url.indexOf("fromtp") < 0)
				((HttpConfigWrapper)trInfo).setHTTPHeader("fromTp", mMessageContext.getFromParticipantName());
			if (url.indexOf("totp") < 0)
				((HttpConfigWrapper)trInfo).setHTTPHeader("toTp", mMessageContext.getToParticipantName());
			if (url.indexOf("operationid") < 0)
				((HttpConfigWrapper)trInfo).setHTTPHeader("operationID", mMessageContext.getOperationID());
		}

		((OBMessageContext)mMessageContext).setDestTransport(trInfo);

	}

	protected void updateMessageContextForSyncReply(IMIMEConfig config, String tpName, BCTrace logger)
	{
		// Reply headers and body are set only for a reply context that carries a SyncReply. The
		// packaged message is first stored to an "out" file, and that file is recorded as the
		// request file.
		if (mMessageContext instanceof IBMsgReplyContext)
		{
			SyncReply reply = ((IBMsgReplyContext)mMessageContext).getSyncReply();
			if (reply != null)
			{
				if (mOBMimeMessage instanceof SyncRespOBMimeMessage)
				{
					Hashtable hdrs = ((SyncRespOBMimeMessage)mOBMimeMessage).getReplyHeaders();
					reply.setHeaders(hdrs);
				}

				Object pmsg = mOBMimeMessage.getPackagedMessage();
				if (pmsg != null)
				{

					String msgType = mService.getOBMSType();
					mInsituRequestFile =
						EDIINTFileUtil.storeToFile(logger, config, pmsg, tpName, mDocumentId, "out", msgType);
					MessageContextUtil.sUpdateRequestFile(mMessageContext, mInsituRequestFile);
					MessageData replydata =  HandlerUtil.sCreateHTTPSyncReplyContent((OBMessageContext)mMessageContext, 
							pmsg, tpName, false, logger);
					// With noSyncReplyBody set, the file is still stored, but the reply carries no
					// body.
					if (!mService.noSyncReplyBody())
						reply.setReplyMsg(replydata);
				}
			}
		}

		// These steps run for every context, reply or not; the cast below requires an
		// OBMessageContext.
		String msgId = mOBMimeMessage.getMimeMessageID();
		((OBMessageContext)mMessageContext).setMimeMessageID(msgId);

		BusinessMessage bmsg = mMessageContext.getBusinessMsg();
		bmsg.setOBContentType(config.getContentType());
		bmsg.isOBMessageSigned(config.signMessage());
		bmsg.isOBMessageEncrypted(config.encryptMessage());

		Object nrContent = mOBMimeMessage.getNRContent();
		MessageContextUtil.sUpdateNRContent(mMessageContext, nrContent, config, tpName, logger);
	}


	protected void updateMessageContextForSyncReplyError(String statusCode, String statusMsg)
	{
		// Has no effect unless the context is a reply context with an existing SyncReply.
		if (mMessageContext instanceof IBMsgReplyContext)
		{
			SyncReply reply = ((IBMsgReplyContext)mMessageContext).getSyncReply();
			if (reply != null)
			{
				reply.setStatusCode(statusCode);
				reply.setStatusMsg(statusMsg);
			}
		}		
	}

	@Override
	protected void recordStatus(BCTrace logger, String tpName)
	{
		// Logs the packaged message through logResultsNoCompress; the returned text is only echoed
		// at debug level when a logger is present.
		String msgType = mHTTPMsgType;
		Object obmsg = mOBMimeMessage.getPackagedMessage();
		String statusMsg = super.logResultsNoCompress(logger, tpName, msgType, obmsg);
		if (logger != null && logger.isDebug())
			logger.debug(statusMsg);
	}


	public String logSyncReply(BCTrace logger, String tpName)
	{
		String msgType = mHTTPMsgType;
		Object obmsg = mOBMimeMessage.getPackagedMessage();

		boolean cleanup = false;
		// A SyncRespOBMimeMessage supplies a separate object for logging, which is cleaned up
		// after it is logged. The packaged message itself is never cleaned up here.
		if (mOBMimeMessage instanceof SyncRespOBMimeMessage)
		{
			obmsg = ((SyncRespOBMimeMessage)mOBMimeMessage).getSyncReplyForLogging();
			cleanup = true;
		}
		BusinessMessage bmsg = mMessageContext.getBusinessMsg();
		String logMsg1 = msgType + " sync reply packaged for "+tpName+". ";
		String logMsg2 = createMsgActionString(bmsg, false);
		String statusMsg = logMsg1 + logMsg2;

		logMessage(mLoggerPendingStatus, "PACKAGE_MSG", statusMsg, obmsg, logger);
		if (cleanup)
			cleanup(obmsg);
		// Holds the same text as statusMsg; packageOutboundMessage does not use the returned
		// string.
		String debugMsg = msgType + " sync reply packaged for "+tpName+". "+logMsg2;
		return debugMsg;
	}


	protected HTTPConfigHelper getHTTPConfigHelper(IMIMEConfig httpconfig, BCTrace logger)
	{
		// Channel info is resolved with mExecStateID, so packageMsg must have set it first.
		IChannelInfo trInfo = mService.retrieveChannelInfo(mExecStateID, logger);
		return new HTTPConfigHelper(mMessageContext, trInfo);
	}


	protected IMIMEConfig getHTTPSettings(BCTrace logger) 
	{

		IMIMEConfig httpconfig = new MIMEConfigInfo();
		HTTPConfigHelper chelper = getHTTPConfigHelper(httpconfig, logger);
		// Helper defaults are applied first. A content type or disposition filename found on the
		// context then overrides them. Algorithms are set only when non-empty, so otherwise the
		// initialized defaults remain.
		chelper.initHTTPConfigSettings(httpconfig);
		String contentType = extractContentType();
		if (contentType != null)
			httpconfig.setContentType(contentType);
		String filename = extractContentDispFilename();
		if (filename != null)
			httpconfig.setContentDispFilename(filename);

		httpconfig.signMessage(chelper.getIsSigned());
		String sAlgo = chelper.getSigningAlgorithm();
		if (sAlgo != null && sAlgo.length() > 0)
			httpconfig.setMessageDigestAlgorithm(sAlgo);

		httpconfig.encryptMessage(chelper.getIsEncrypted());
		String eAlgo = chelper.getEncryptionAlgorithm();
		if (eAlgo != null && eAlgo.length() > 0)
			httpconfig.setEncryptionAlgorithm(eAlgo);

		// add the operation ID to the URL unless the subject already carries it
		String opId = mMessageContext.getOperationID();
		boolean opIdFound = false;
		if (opId != null)
		{
			String subject = httpconfig.getSubject();
			if (subject != null)
			{
				// Example: for opId "42", a subject containing "operationID=42" leaves the URL
				// unchanged. The match is a case-sensitive substring test, so "operationid=42"
				// would not count.
				String opIdStr = "operationID="+opId;
				if (subject.indexOf(opIdStr) >= 0)
					opIdFound = true;
			}

			if (!opIdFound)
			{
				// The URL is built with mURIPrefix and then passed through
				// HandlerUtil.sCheckURLForOpId before being stored back.
				String url = httpconfig.getURL(mURIPrefix);
				url = HandlerUtil.sCheckURLForOpId(url, opId);
				httpconfig.setURL(url);
			}
		}      

		return httpconfig;
	}       

	@Override
	public TransportConfigWrapper fetchTransportConfigWrapper(String execStateID, BCTrace logger) 
	{
		IChannelInfo configTr = mService.retrieveChannelInfo(execStateID, logger);
		TransportConfigWrapper wrapper = TransportConfigWrapper.sCreateConfigTrWrapper(mMessageContext,
				configTr, logger);
		
		((HttpConfigWrapper)wrapper).setAutoGenHeaders(false);
		
		return wrapper;
	}
	
	protected void cleanupFiles(OBMessageContext msgCxt, BCTrace logger)
	{
		MessageData mdata = msgCxt.getBusinessMsg().getMessage();
		if (mdata != null)
		{
			String filename = mdata.getMsgReference();
			// The file is removed only when there is a reference and the data allows deletion. The
			// message is then cleared so nothing still points at the deleted file.
			if ((filename != null) && mdata.deleteMsgFile())
			{
				FileUtil.sDeleteFile(filename, logger);
				mdata.setMessage(null, false);
			}
		}
	}

	@Override
	protected OBMimeMessage createOBMimeMessage(IMIMEConfig httpconfig, Object obmsg, List attchmnts) throws Exception
	{
		OBMimeMessage rval = null;
		// A sync response builds a SyncRespOBMimeMessage, which provides reply headers and a
		// logging copy; otherwise an HTTPOBMimeMessage is built.
		if (mIsSyncResponse)
			rval = new SyncRespOBMimeMessage(httpconfig, obmsg, attchmnts);
		else
			rval = new HTTPOBMimeMessage(httpconfig, obmsg, attchmnts);
		return rval;
	}

}
