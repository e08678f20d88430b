/*
 * Processes inbound email messages and can answer them with an asynchronous MDN sent over SMTP.
 * The sender and receiver participants are found by matching To, Cc and From transport headers
 * against configured email monikers. getMessageReceived caches the extracted message, and
 * createAndSetSyncReply releases that cache. setAsyncReplyContext re-extracts the message, stores
 * it to a file and parses it into an EmailIBMimeMessage. It then decrypts or verifies the message
 * with configured keys, records results and, if headers request it, builds and routes the MDN. The
 * result is a status bit set: 8 base, 4 MDN built, 64 error. Message state lives in fields
 * inherited from IBMIMEHandler and is cleared at the end of each call.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.cfg.common.BCSmtpsSecureConstant;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.ediint.ErrorMessageFormatter;
import com.tibco.ax.fw.ediint.ErrorObject;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.inbound.EmailIBMimeMessage;
import com.tibco.ax.fw.ediint.mdn.MDNUtil;
import com.tibco.ax.fw.ediint.outbound.MIMEConfigInfo;
import com.tibco.ax.fw.ediint.util.EDIINTCertUtil;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.inbound.transport.EMAILTransport;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.transport.smtp.SmtpConfigWrapper;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTLogUtil;
import com.tibco.ax.fw.runtime.util.bcediint.EmailConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.security.Identity;

import java.io.InputStream;
import java.util.HashMap;

import javax.mail.internet.MimeMessage;

public class IBEmailHandler extends IBMIMEHandler {

    static final long serialVersionUID = -7843607086537742741L;

    /**
     * Transient, so it is not serialized with the handler; it is filled lazily by
     * getMessageReceived and dropped by createAndSetSyncReply.
     */
    private transient Object mPreProcessedMsg = null;

    public IBEmailHandler(IBMSHService service) {
	super(service);
    }

    @Override
    public Object getMessageReceived(BCTrace trace) {
	// Extraction happens once; repeated calls return the same object.
	if (mPreProcessedMsg == null)
	    mPreProcessedMsg = MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, false, trace);
	try {
	    // Rewinds a stream so each caller reads from the start; if reset fails, for example on a
	    // stream without a mark, the exception is ignored and the stream is returned as is.
	    if (mPreProcessedMsg instanceof InputStream)
		((InputStream) mPreProcessedMsg).reset();
	} catch (Exception ex) {
	}
	return mPreProcessedMsg;
    }

    @Override
    public int createAndSetSyncReply(String opID, int prevHints, BCTrace trace) {
	// Releases the cached message before the sync reply is built, so a later getMessageReceived
	// extracts it again.
	if (mPreProcessedMsg != null) {
	    cleanup(mPreProcessedMsg, false);
	    mPreProcessedMsg = null;
	}
	return super.createAndSetSyncReply(opID, prevHints, trace);
    }

    /**
     * Processes the inbound email message and, if requested, builds the
     * asynchronous MDN reply context.
     * 
     * @param trace
     * @return the resulting status flags
     */
    @Override
    public int setAsyncReplyContext(String execStateID, int prevHints, BCTrace trace) {
	// Status is a bit set. An error replaces it with 64, and a built MDN ORs in 4, so a clean run
	// with an MDN returns 8|4 = 12. handleAsyncMDN may replace it entirely.
	int status = 8;// other reply context info
	String taskName = "IBEmailHandler.setAsyncReplyContext: ";
	if (trace.isDebug())
	    trace.debug(taskName + "entered...");
	HashMap errorInfo = null;
	BusinessMessage bmsg = mMessageContext.getBusinessMsg();
	// An error flagged upstream skips extraction, parsing and processing, but an MDN is still
	// generated below when requested, carrying this error info.
	if ((bmsg != null) && bmsg.isIBMessageError()) {
	    String errMsg = ErrorMessageFormatter.format("EDIINT_UNKNOWN_ERROR");
	    trace.error(errMsg);
	    errorInfo = ErrorObject.createError(errMsg, "UNKNOWN_MIME_MSG_ERROR", "699", taskName);
	    status = 64;
	}
	// Read from the transport headers before any processing, so a requested MDN is honoured even
	// when processing fails.
	boolean asyncMDNRequest = isReceiptRequest();
	IMIMEConfig econfig = getEmailSettings();
	// Note: in failure flows we may not have succeeded in
	// determining
	// the tp name
	String tpName = "<Unknown>";
	if (mFromPartner != null)
	    tpName = mFromPartner.getName();
	if (tpName == null)
	    tpName = "<Unknown>";
	Object emailmsg = null;
	// Each step below runs only while errorInfo is still null, so the first failure stops the
	// chain and its error info is what gets logged and reported in the MDN.
	if (errorInfo == null) {
	    // retrieve the inbound message
	    emailmsg = retrieveEmailMessage(trace);
	    if (emailmsg == null) {
		bmsg.setIBMessageError(true);
		String errMsg = "Error extracting inbound email message.";
		trace.error(errMsg);
		errorInfo = ErrorObject.createError(errMsg, "UNPACKAGE_MSG", "699", taskName);
		status = 64;
	    } else {
		// The raw inbound message is stored to disk, and its path becomes the request file in the
		// message context.
		mInsituRequestFile = EDIINTFileUtil.storeToFile(trace, econfig, emailmsg, tpName, mDocumentId, "in",
			mService.getMsgServiceType());
		MessageContextUtil.sUpdateRequestFile(mMessageContext, mInsituRequestFile);
	    }
	}
	if (errorInfo == null) {
	    HashMap headers = retrieveEmailHeaders();
	    try {
		mIBMimeMessage = new EmailIBMimeMessage(emailmsg, headers, mService.getMsgServiceType(), mDocumentId);
		mIBMimeMessage.initMessage(mIBLogger, trace, getMDNStore(trace));
		setupSigningAlgorithm(mMessageContext);
	    } catch (Exception e) {
		// Nulling the message makes the MDN branch below rebuild a body-less message from headers
		// alone.
		mIBMimeMessage = null;
		bmsg.setIBMessageError(true);
		String errMsg = "Error parsing email request from Trading Partner. " + e.getMessage();
		trace.error(errMsg);
		errorInfo = ErrorObject.createError(errMsg, "UNPACKAGE_MSG", "699", taskName);
		status = 64;
	    }
	}
	boolean getKeysAndCerts = false;
	// Keys and certificates are looked up only for signed, encrypted or compressed messages;
	// otherwise processMessage receives nulls.
	if (mIBMimeMessage != null
		&& (mIBMimeMessage.getSigned() || mIBMimeMessage.getEncrypted() || mIBMimeMessage.getCompressed())) {
	    getKeysAndCerts = true;
	}
	IPrivateKeyCredential pkey = null;
	ICertificateCredential tpCredential = null;
	if (getKeysAndCerts) {
	    IDocExchange dInfo = BCConfigHelper.getIBDocExchangeInfo(mMessageContext);
	    pkey = BCConfigHelper.getDecryptionPrivateKey(dInfo);
	    tpCredential = BCConfigHelper.getIBTPCertificate(dInfo);
	}
	if (errorInfo == null) {
	    try {
		mIBMimeMessage.processMessage(pkey, tpCredential, tpName);
		MessageContextUtil.sUpdateSecurityInfo((IBMessageContext) mMessageContext, mIBMimeMessage);
		// An inbound MDN is itself the response, so the request file doubles as the MDN response
		// file and handleAsyncMDN decides the status.
		if (mIBMimeMessage.isMDNMessage()) {
		    // Explicitly update Response File
		    mMDNResponseFile = mInsituRequestFile;
		    BCConfigHelper.setNRConfig((IBMessageContext) mMessageContext, econfig);
		    status = handleAsyncMDN(econfig, tpName, trace);
		} else {
		    mIBMimeMessage.processMultipartMixed(PropertyUtil.sGetBCSharedTempDir());
		    // Non-repudiation logging needs all three: the config enables it, the message is
		    // signed, and the sender asked for a signed receipt.
		    if (econfig.NRofRequest() && mIBMimeMessage.getSigned() && isSignedReceiptRequest())
			mIBMimeMessage.NRLogRequest();
		    mIBMimeMessage.prepareOutput();
		}
	    } catch (EDIINTException e) {
		bmsg.setIBMessageError(true);
		// Security info is recorded even on failure, so partial results such as a verified
		// signature still reach the context.
		MessageContextUtil.sUpdateSecurityInfo((IBMessageContext) mMessageContext, mIBMimeMessage);
		String errMsg = "Error processing email message. ";
		trace.error(errMsg + e.getMessage());
		errorInfo = e.getErrorInfo();
		status = 64;
	    }
	}
	// Results are recorded only on full success; status 64 can come from handleAsyncMDN without
	// errorInfo being set.
	if (errorInfo == null && status != 64) {
	    String fname = updateMessageContext(trace, econfig, tpName);
	    recordStatus(trace, tpName, fname);
	}
	if (errorInfo != null)
	    BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext, errorInfo, mService
		    .getSmartRouteInformation(null, trace), trace);
	// whether there is an error or not, we no longer need to process
	cleanup(emailmsg, false);
	if (asyncMDNRequest) {
	    String mdnType = isSignedReceiptRequest() ? "signed" : "unsigned";
	    BCSmtpsSecureConstant secureMode = BCSmtpsSecureConstant.NONE;
	    IProxyInfo smtpProxy = null;
	    byte[] amdnmsg;
	    try {
		if (trace.isDebug())
		    trace.debug(taskName + "Generating " + mdnType + " async MDN...");
		// A message that was not extracted or parsed is answered from its transport headers.
		if (mIBMimeMessage == null) {
		    mIBMimeMessage = new EmailIBMimeMessage(new byte[0], retrieveEmailHeaders(), mService.getMsgServiceType(),
			    mDocumentId);
		    mIBMimeMessage.initMessage(mIBLogger, trace, getMDNStore(trace));
		}
		String hostEmailAddr = econfig.getFromAddress();
		IParticipant tp = mMessageContext.getFromParticipant();
		// Without a proxy the host, user and password stay null and the secure mode stays NONE.
		smtpProxy = BCConfigHelper.sGetSMTPProxyInfo(mMessageContext, tp);
		String hostEmailSrvr = null;
		String smtpUser = null;
		String smtpPasswd = null;
		if (smtpProxy != null) {
		    secureMode = smtpProxy.getSecureMode();
		    hostEmailSrvr = smtpProxy.getHost();
		    smtpUser = smtpProxy.getUsername();
		    smtpPasswd = smtpProxy.getPasswordAsString();
		}
		Identity signingKey = null;
		String signingAlg = null;
		// A signed MDN uses the outbound doc exchange's signing identity. When the message asks
		// for the original identity, the signing key's original replaces it if one exists.
		if (mdnType.equals("signed")) {
		    IDocExchange obDocInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext) mMessageContext);
		    signingKey = BCConfigHelper.getSigningIdentity(obDocInfo);
		    signingAlg = BCConfigHelper.getSigningAlgorithm(obDocInfo);
		    if (mIBMimeMessage.getOriginalIdentity()) {
			IPrivateKeyCredential skey = BCConfigHelper.getSigningKey(obDocInfo);
			if (skey != null) {
			    Identity origKey = EDIINTCertUtil.maybeGetOriginal(skey);
			    if (origKey != null)
				signingKey = origKey;
			}
		    }
		}
		// Passing errorInfo lets the MDN report the processing failure; the non-null case is also
		// flagged as an error response below.
		amdnmsg = mIBMimeMessage.generateAsyncMDN(hostEmailAddr, hostEmailSrvr, smtpUser, smtpPasswd, signingKey,
			signingAlg, errorInfo);
		if (trace.isDebug()) {
		    String msg = "Generated " + mdnType + " async MDN...";
		    trace.debug(taskName + msg);
		}
		mMDNResponseFile = EDIINTFileUtil.storeToFile(trace, econfig, amdnmsg, tpName, mDocumentId, "in",
			mService.getMsgServiceType());
		if (errorInfo != null)
		    mMDNErrorResponse = true;
		mMDNReceipt = StringUtil.objectToString(amdnmsg);
		status |= 4;
	    } catch (Exception ex) {
		bmsg.setIBMessageError(true);
		String errMsg = "Error generating async MDN. Please check your Host and " + "Trading Partner configurations.";
		trace.error(errMsg);
		trace.error("Exception details: " + ex.getMessage());
		HashMap asyncErrorInfo = null;
		if (ex instanceof EDIINTException)
		    asyncErrorInfo = ((EDIINTException) ex).getErrorInfo();
		if (asyncErrorInfo == null)
		    asyncErrorInfo = ErrorObject.createError(errMsg, "ERROR_IN_MDN_TASK", "607", taskName);
		amdnmsg = null;
		BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext, asyncErrorInfo,
			mService.getSmartRouteInformation(null, trace), trace);
		status = 64;
	    }
	    String asyncURL = null;
	    // The MDN can only be routed when the inbound message carried a return URL; otherwise the
	    // MDN is discarded and status becomes 64.
	    if (amdnmsg != null) {
		asyncURL = mIBMimeMessage.getAsyncURL();
		if (asyncURL == null) {
		    bmsg.setIBMessageError(true);
		    String errMsg = "Error returning async MDN to Trading Partner. "
			+ "Message from Trading Partner did not contain a return receipt "
			+ "URL. Please contact your Trading Partner.";
		    HashMap asyncErrorInfo = ErrorObject.createError(errMsg, "ERROR_IN_MDN_TASK", "607", taskName);
		    amdnmsg = null;
		    BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext, asyncErrorInfo,
			    mService.getSmartRouteInformation(null, trace), trace);
		    status = 64;
		}
	    }
	    // amdnmsg is null here if there was an error, don't
	    // continue
	    if (amdnmsg != null) {
		String logMsg = logReceipt(trace, tpName, mdnType, asyncURL, amdnmsg);
		if (trace.isDebug())
		    trace.debug(taskName + logMsg);
		// The reply is the MIME form of the MDN, not the stored byte array.
		MimeMessage mmsg = mIBMimeMessage.getAsyncMDNMimeMessage();
		MessageData amdndata = new MessageData(mmsg);
		mService.setReplyContext(execStateID, amdndata, trace);
		IBMsgReplyContext replyCxt = (IBMsgReplyContext) mService.getMsgReplyContext();
		replyCxt.isPackaged(true);
		String msgtype = "EMAIL";
		replyCxt.setMessageType(msgtype);
		if (trace.isDebug())
		    trace.debug(taskName + " Async message type= " + msgtype);
		if (asyncURL != null) {
		    replyCxt.setOBUrl(asyncURL);
		    if (trace.isDebug())
			trace.debug(taskName + " Async URL= " + asyncURL);
		}
		// A plain SMTP wrapper is used unless the proxy reports a secure mode other than NONE, in
		// which case the proxy settings are carried along.
		SmtpConfigWrapper trInfo = new SmtpConfigWrapper(asyncURL);
		if ((secureMode != null) && !(BCSmtpsSecureConstant.sameAs(BCSmtpsSecureConstant.NONE, secureMode)))
		    // create smtps transport info
		    trInfo = new SmtpConfigWrapper(asyncURL, smtpProxy);
		IParticipant tp = mMessageContext.getFromParticipant();
		String smtpServer = BCConfigHelper.sGetSMTPProxyServer(mMessageContext, tp);
		// When no SMTP server is configured the error is logged and status becomes 64, but the
		// reply-context fields below are still set.
		if (smtpServer != null) {
		    trInfo.setServer(smtpServer);
		    replyCxt.setDestTransport(trInfo);
		} else {
		    bmsg.setIBMessageError(true);
		    String errMsg = "Error returning async MDN to Trading Partner. "
			+ "SMTP Server settings, used when sending messages via email, "
			+ "are missing. Please review your Outbound Proxy Settings under System Settings.";
		    HashMap asyncErrorInfo = ErrorObject.createError(errMsg, "SEND_TO_TP", "607", taskName);
		    amdnmsg = null;
		    BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext, asyncErrorInfo,
			    mService.getSmartRouteInformation(null, trace), trace);
		    status = 64;
		}
		String recReq = mdnType.equals("signed") ? "Signed" : "Unsigned";
		replyCxt.setReceiptRequest(recReq);
		replyCxt.setMDNReceipt(mMDNReceipt);
		replyCxt.setMDNResponseFile(mMDNResponseFile);
		replyCxt.setMDNErrorResponse(mMDNErrorResponse);
		mMDNType = "Asynchronous";
		replyCxt.setMDNType(mMDNType);
		mMDNTransport = msgtype;
		replyCxt.setMDNTransport(mMDNTransport);
		// the signed state is assumed to be the same as the request
		mMDNSigned = mdnType.equals("signed") ? "yes" : "no";
		replyCxt.setMDNSigned(mMDNSigned);
		mMDNPackaged = true;
		replyCxt.setMDNPackaged(mMDNPackaged);
		// Partners are swapped, because the MDN goes back from the receiver to the original
		// sender.
		replyCxt.setToPartner(mMessageContext.getFromParticipant());
		replyCxt.setFromPartner(mMessageContext.getToParticipant());
		replyCxt.setOperationID(mMessageContext.getOperationID());
	    }
	}
	// Runs on every path, so the next call on this handler starts without a parsed message.
	if (mIBMimeMessage != null)
	    mIBMimeMessage.cleanup();
	mIBMimeMessage = null;
	// The second argument of resetTrace tells it whether the call ended in error, based on the 64
	// bit.
	if ((status & 64) != 0)
	    resetTrace(trace, taskName, true);
	else
	    resetTrace(trace, taskName, false);
	return status;
    }

    protected boolean isReceiptRequest() {
	GatewayTransport transport = ((IBMessageContext) mMessageContext).getTransport();
	HashMap headers = ((EMAILTransport) transport).getHeaders();
	return MDNUtil.mdnRequested(headers);
    }

    protected boolean isSignedReceiptRequest() {
	GatewayTransport transport = ((IBMessageContext) mMessageContext).getTransport();
	HashMap headers = ((EMAILTransport) transport).getHeaders();
	return MDNUtil.needsSignature(headers);
    }

    @Override
    protected String updateMessageContext(BCTrace trace, IMIMEConfig mcfg, String tpName) {
	String fname = super.updateMessageContext(trace, mcfg, tpName);
	BusinessMessage bmsg = mMessageContext.getBusinessMsg();
	// The cast relies on mIBMimeMessage being the EmailIBMimeMessage built in
	// setAsyncReplyContext, which is still set when this runs.
	boolean extraCRLF = ((EmailIBMimeMessage) mIBMimeMessage).hasExtraCRLF();
	bmsg.hasExtraCRLF(extraCRLF);
	return fname;
    }

    @Override
    public IParticipant fetchFromParticipant(IPProfileStore pstore, String execStateID, int prevHints, BCTrace trace) {
	// Lookup is lazy; fetchParticipants fills both partners at once, so either fetch method
	// triggers it for both.
	if (mFromPartner == null)
	    fetchParticipants();
	return mFromPartner;
    }

    @Override
    public IParticipant fetchToParticipant(IPProfileStore pstore, String execStateID, int prevHints, BCTrace trace) {
	if (mToPartner == null)
	    fetchParticipants();
	return mToPartner;
    }

    @Override
    public boolean validateMessage(String execStateID, int prevHints, BCTrace trace) {
	return true;
    }

    @Override
    public String fetchHibernationID(String execStateID, int prevHints, BCTrace trace) {
	return null;
    }

    /**
     * The receiver is the first To address that maps to a participant, and Cc is tried only if
     * none does. For To "a,b" where only b matches, b's participant wins. Each miss assigns null,
     * so no match at all leaves the partner null.
     */
    protected void fetchParticipants() {
	GatewayTransport transport = ((IBMessageContext) mMessageContext).getTransport();
	HashMap headers = ((EMAILTransport) transport).getHeaders();
	String to = (String) headers.get(MimeUtility.TO_LC);
	String from = (String) headers.get(MimeUtility.FROM_LC);
	String cc = (String) headers.get(MimeUtility.CC_LC);
	// multiple addresses are assumed to be separated by ","
	String[] tos = MimeUtility.extractEmailAddresses(to, ",");
	String[] ccs = MimeUtility.extractEmailAddresses(cc, ",");
	String[] froms = MimeUtility.extractEmailAddresses(from, ",");
	IConfigReader reader = mMessageContext.getConfigReader();
	for (String to_elem : tos) {
	    mToPartner = reader.getParticipantFromEmailMoniker(to_elem);
	    if (mToPartner != null)
		break;
	}
	if (mToPartner == null) {
	    for (String cc_elem : ccs) {
		mToPartner = reader.getParticipantFromEmailMoniker(cc_elem);
		if (mToPartner != null)
		    break;
	    }
	}
	for (String from_elem : froms) {
	    mFromPartner = reader.getParticipantFromEmailMoniker(from_elem);
	    if (mFromPartner != null)
		break;
	}
    }

    // EMAIL settings used
    // by the Send Asynchronous MDN
    protected IMIMEConfig getEmailSettings() {
	// A new config is built on each call from the context's from address and its non-repudiation
	// setting.
	IMIMEConfig econfig = new MIMEConfigInfo();
	EmailConfigHelper chelper = new EmailConfigHelper(mMessageContext);
	String fromAddr = chelper.getFromEmailAddress();
	econfig.setFromAddress(fromAddr);
	boolean nrOfReq = BCConfigHelper.sNRofRequest((IBMessageContext) mMessageContext);
	econfig.NRofRequest(nrOfReq);
	return econfig;
    }

    // determine the annotation for message type
    protected String getMsgType() {
	// An EMAIL service type becomes AS1 when the content type starts with application/edi in any
	// case, such as "Application/EDI-X12", or when the business message is compressed.
	String msgType = mService.getMsgServiceType();
	if (msgType.equals("EMAIL")) {
	    String contentType = mIBMimeMessage.getContentType();
	    if ((contentType != null) && contentType.toLowerCase().startsWith("application/edi"))
		msgType = "AS1";
	    BusinessMessage bmsg = mMessageContext.getBusinessMsg();
	    if (bmsg != null && bmsg.isIBMessageCompressed())
		msgType = "AS1";
	}
	return msgType;
    }

    protected void recordStatus(BCTrace trace, String tpName, String fname) {
	// AS1 and EMAIL results go through logResults, and other types go through
	// logResultsNoCompress. EMAIL with attachments logs the attachments' string form in place of
	// the processed message.
	String msgType = getMsgType();
	Object pmsg = mIBMimeMessage.getProcessedMessage();
	String statusMsg;
	if (msgType.equals("AS1")) {
	    statusMsg = logResults(trace, tpName, msgType, pmsg, fname);
	} else {
	    if (msgType.equals("EMAIL") && (mIBMimeMessage.getMultiAttachments() != null))
		pmsg = mIBMimeMessage.getMultiAttachments().toString();
	    if (msgType.equals("EMAIL"))
		statusMsg = logResults(trace, tpName, msgType, pmsg, fname);
	    else
		statusMsg = logResultsNoCompress(trace, tpName, msgType, pmsg, fname);
	}
	if ((trace != null) && trace.isDebug())
	    trace.debug(statusMsg);
    }

    protected Object retrieveEmailMessage(BCTrace trace) {
	// Extracts again from the context instead of using mPreProcessedMsg, so it does not depend on
	// getMessageReceived having run.
	return MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, false, trace);
    }

    protected HashMap retrieveEmailHeaders() {
	GatewayTransport transport = ((IBMessageContext) mMessageContext).getTransport();
	return ((EMAILTransport) transport).getHeaders();
    }

}
