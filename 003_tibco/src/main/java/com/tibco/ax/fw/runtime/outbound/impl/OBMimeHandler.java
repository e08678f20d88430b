package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.mdn.IMDNStore;
import com.tibco.ax.fw.ediint.outbound.EmailOBMimeMessage;
import com.tibco.ax.fw.ediint.outbound.MIMEConfigInfo;
import com.tibco.ax.fw.ediint.outbound.OBMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.ediint.util.EDIINTLogUtil;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.hibernation.BCHibernator;
import com.tibco.ax.fw.runtime.hibernation.HiberRequest;
import com.tibco.ax.fw.runtime.hibernation.HiberResponse;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.impl.TransactionContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTLog;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTTracerFactory;
import com.tibco.ax.fw.runtime.util.bcediint.BCMDNUtil;
import com.tibco.ax.fw.runtime.util.bcediint.BCMdn;
import com.tibco.ax.fw.runtime.util.bcediint.DebugAdvisoryUtil;
import com.tibco.ax.fw.runtime.util.bcediint.EmailConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.ax.fw.util.INTStreamUtils;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.UUIDHexGenerator;
import com.tibco.security.Identity;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Class: OBMimeHandler
 * <p>
 * This object is the base implementation class for handling outbound mime-based
 * messaging for request/response, non-repudiation, and receipt alerts.
 */
public class OBMimeHandler implements OBMSH, Serializable {

	/**
	 * Kept constant so instances serialized earlier stay readable. Changing it makes deserializing
	 * them fail.
	 */
	static final long serialVersionUID = 2585589451859189408L;

	protected OBMSHService mService;
	protected String mExecStateID;
	protected MessageContext mMessageContext;
	protected String mDocumentId;
	/**
	 * Transient fields are not serialized and are null after deserialization until set again.
	 */
	protected transient OBMimeMessage mOBMimeMessage;
	protected transient IEDIINTLog mOBLogger;
	protected String mLoggerErrorStatus = null;
	protected String mLoggerPendingStatus = null;
	protected String mLoggerSecurityErrorStatus = null;
	protected String mLoggerReceiptPendingStatus = null;
	protected String mLoggerReceiptVerifiedStatus = null;
	protected String mLoggerCompletedStatus = null;
	protected boolean mNRLogReceipt = false;
	protected boolean mInsituEnabled = false;
	protected String mInsituRequestFile = null;
	protected ArrayList<String> mInsituPayloadFile = null;
	protected String mMDNRequestFile = null;
	protected String mMDNResponseFile = null;
	protected String mMDNReceipt = null;
	protected String mMDNTransport = null;
	protected String mMDNType = null;
	protected String mMDNSigned = null;
	protected boolean mMDNErrorResponse = false;
	protected boolean mMDNPackaged = false;

	// =========================================
	// Constructor:
	// =========================================

	/**
	 * Constructor:Initialize all of the necessary data used to perform the
	 * packaging or processing of this message.
	 * 
	 * @param service
	 *            OBMSHService object.
	 */
	public OBMimeHandler(OBMSHService service) {
		mService = service;
		mMessageContext = mService.getMessageContext();
		mInsituEnabled = PropertyUtil.sGetBCInsituEnabled();
		if (mInsituEnabled) {
			String transport = mService.getOBMSType();
			MessageContextUtil.sUpdateInsituTransport(mMessageContext,
					transport);
		}
		mDocumentId = mMessageContext.getDocumentID();
		// The generated ID is written back, so later steps and stored files share one document ID.
		if (mDocumentId == null) {
			mDocumentId = UUIDHexGenerator.newUUID();
			mMessageContext.setDocumentID(mDocumentId);
		}
		long size = PropertyUtil.sGetEDIINTStreamSize();
		// The stream size is set through a static method on INTStreamUtils, not on this handler
		// instance.
		INTStreamUtils.setStreamSize(size);
	}

	// =========================================
	// Public methods:
	// =========================================

	/**
	 * Get the MDNStore object for the outbound message.
	 * 
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 * 
	 * @return IMDNStore object.
	 */
	protected IMDNStore getMDNStore(BCTrace trace) {
		// A new store is created on every call. storeMDN and cleanupMDN each get their own
		// instance.
		return new BCMdn(trace);
	}

	/**
	 * Setup the Logger for this request.
	 * 
	 * @param msgCxt
	 *            MessageContext object from the application.
	 */
	public void setupLogging(MessageContext msgCxt) {
		// Grab the Logger to use for all of the MimeMessages.
		mOBLogger = new BCEDIINTLog(msgCxt);
		// Status constants are cached from the logger. Calling again with another context replaces
		// both the logger and these constants.
		mLoggerErrorStatus = mOBLogger.getErrorStatusConstant();
		mLoggerPendingStatus = mOBLogger.getPendingStatusConstant();
		mLoggerReceiptPendingStatus = mOBLogger
				.getReceiptPendingStatusConstant();
		mLoggerReceiptVerifiedStatus = mOBLogger
				.getReceiptVerifiedStatusConstant();
		mLoggerSecurityErrorStatus = mOBLogger.getSecurityErrorStatusConstant();
		mLoggerCompletedStatus = mOBLogger.getCompletedStatusConstant();
	}

	@Override
	public int packageMsg(String execStateID, int prevHints, BCTrace trace)
			throws ServiceException {
		// Check if message has already been packaged once.
		if (mMessageContext instanceof IBMsgReplyContext) {
			// An already packaged reply context returns 8 at once. This happens before logging is
			// set up and without dropping references, so a repeat call has no side effects.
			boolean packaged = ((IBMsgReplyContext) mMessageContext).isPackaged();
			if (packaged) {
				return 8;
			}
		}

		int status = 8;
		mExecStateID = execStateID;
		// This must precede any logError call, which writes through mOBLogger and its cached
		// status constants.
		setupLogging(mMessageContext); // Setup Logging for this request
		String taskName = "OBMimeHandler.packageMsg: ";
		if (trace.isDebug())
			trace.debug(taskName + "entered...");

		// Retrieve the necessary email settings from the host and partner
		// profiles.
		IMIMEConfig emailConfig = getEmailSettings(trace);

		// Verify necessary email settings exist
		String errDesc = checkEmailSettings(emailConfig);
		// checkEmailSettings returns an empty string, not null, when every setting is present.
		if (errDesc != null && errDesc.length() > 0) {
			trace.error(errDesc);
			logError("699", "PACKAGE_MSG", errDesc, trace); // User error
			// On error paths, log while mService and mMessageContext are still set, then restore
			// the trace, and drop references last.
			mMessageContext.setMsgFailed(true);
			// Log Exception and cleanup
			resetTrace(trace, taskName, true);
			cleanupReferences();
			return 64;
		}

		// Get Trading Partner name
		String tpname = mMessageContext.getToParticipantName();
		// Extract message from MessageContext
		Object obmsg = MessageContextUtil
				.sExtractDataFromMessageContext(
						mMessageContext, false, trace);
		if (obmsg == null) {
			String desc = "Error extracting outbound email message from message context.";
			trace.error(desc);
			logError("699", "PACKAGE_MSG", desc, trace); // User error
			mMessageContext.setMsgFailed(true);
			// Log Exception and cleanup
			resetTrace(trace, taskName, true);
			cleanupReferences();
			return 64;
		}

		// Insitu User Exit - record state
		String msgType = mService.getOBMSType();
		// Stores the unpackaged input message. The returned file name is not kept, unlike the
		// packaged copy stored in updateMessageContext.
		EDIINTFileUtil.storeToFile(trace, emailConfig, obmsg, tpname,
				mDocumentId, "out", msgType);

		// Create MimeMessage and Package the message.
		status = packageOutboundMessage(emailConfig, obmsg, trace);
		// Only the failure value marks the message failed. packageMsg_cleanup then uses the same
		// status to decide whether references are kept.
		if (status == 64) {
			mMessageContext.setMsgFailed(true);
		}

		// Cleanup and return
		packageMsg_cleanup(taskName, status, obmsg, trace);
		return status;
	}

	@Override
	public int handleSyncResponse(String execStateID, int prevHints,
			BCTrace trace) throws ServiceException {
		int status = 8;
		String taskName = "OBMimeHandler.handleSyncResponse: ";
		if (trace.isDebug())
			trace.debug(taskName + "entered...");

		// This relies on mService and mMessageContext surviving a successful packageMsg.
		SyncReply reply = mService.getSyncReply(); // Grab the Reply object
		String tpname = mMessageContext.getToParticipantName();
		String recReq = ((OBMessageContext) mMessageContext)
				.getReceiptRequest();
		BusinessMessage bmsg = ((OBMessageContext) mMessageContext)
				.getBusinessMsg();

		// Check to see if we received an error.
		status = checkSMTPReply(trace, reply, tpname);
		if (status != 8) {
			failedRequestCleanup(taskName, recReq, bmsg, trace);
			return status;
		}

		// Check to see if we are hibernating
		if (recReq != null && !recReq.equals("None")) {
			// If receipt request is "Sync Signed" or "Sync Unsigned", then
			// receipt from sync reply so handle.
			if (recReq.equals("Sync Signed") || recReq.equals("Sync Unsigned")) {
				// Cleanup and return
				resetTrace(trace, taskName, true);
				cleanupReferences();
				return status;
			}

			// A reply context means this send carried an MDN response, so only the response alert
			// is sent. No NR logging follows.
			if (mMessageContext instanceof IBMsgReplyContext) {
				// Send Advisory alert(s) for packaged MDN response
				sendMDNResponseAlert((IBMsgReplyContext) mMessageContext, trace);
				cleanupReferences();
				return status;
			}

			// Even though receipt is not from sync reply, original message was
			// sent successfully so NR log.
			nrLogMessage(bmsg, trace);

			if (trace.isDebug()) {
				trace.debug(taskName + "Hibernating for async reply...");
				trace.debug(taskName + "Hibernation ID: "
						+ ((OBMessageContext) mMessageContext)
								.getHibernationId());
			}
			// Not an error reset, because the send itself succeeded.
			resetTrace(trace, taskName, false);
			cleanupReferences();
			return 8;
		}

		// Cleanup and return
		resetTrace(trace, taskName, false);
		cleanupReferences();

		return status;
	}

	/**
	 * Setup for Hibernation when a MDN is requested
	 * 
	 * @param msgCxt
	 *            MessageContext object from the application.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 * 
	 * @throws Exception
	 *             Error
	 */
	public void setupHibernate(OBMessageContext msgCxt, BCTrace trace)
			throws Exception {
		// The hibernation entry is keyed by the MIME message ID. storeMDN stores the same ID as
		// MESSAGE_ID, and failedRequestCleanup uses it to find and remove the entry.
		String hiberId = msgCxt.getMimeMessageID();
		HashMap mdnInfo = extractMDNInfo(msgCxt);
		Long mdnExpiry = new Long((String) mdnInfo.get("mdn_timeout"));
		// mdn_timeout holds minutes, as the decimal string written by extractMDNInfo. A
		// non-numeric value would throw NumberFormatException above. intValue() truncates a
		// timeout beyond int range, and this product and the expiry below use int arithmetic.
		int mdnExpirySeconds = mdnExpiry.intValue() * 60;
		// With the property unset the default is 0, so the MDN timeout alone decides the expiry.
		int mdnPollingIntervalSeconds = PropertyUtil
				.sGetBCPropertyAsPositiveInteger("bc.mdn.poller.pollingInterval",
						0);

		// Add the expiry and one day to allow for pending messages to be
		// processed.
		int expiry = 3 * mdnExpirySeconds + 60 * 60 * 24;
		// When the polling interval exceeds the timeout, the interval takes its place. Example: a
		// 1 minute timeout (60 s) with a 300 s interval gives 3*300 + 86400 = 87300 s.
		if (mdnExpirySeconds < mdnPollingIntervalSeconds) {
			expiry = 3 * mdnPollingIntervalSeconds + 60 * 60 * 24;
		}
		// The 1000L factor widens to long, so only the conversion to milliseconds is done in long.
		long lexpiry = expiry * 1000L;
		Long hiberExpiry = new Long(lexpiry);

		// Setup Hibernator
		BCHibernator hiber = new BCHibernator(trace);
		TransactionContext txnCxt = mMessageContext.getCurrentTransactionContext();
		// The context is prepared only when a transaction context exists but lacks a from partner,
		// to partner or operation name. A null transaction context is passed to HiberRequest as
		// is.
		if (txnCxt != null) {
			if ((txnCxt.getFromPartnerName() == null)
					|| (txnCxt.getToPartnerName() == null)
					|| (txnCxt.getOperationName() == null)) {
				msgCxt.prepareToHybernate();
			}
		}
		HiberRequest hiberReq = new HiberRequest(hiberId, hiberExpiry, txnCxt);
		hiber.hibernate(hiberReq, trace);
	}

	// =========================================
	// Protected methods:
	// =========================================

	/**
	 * Get the email settings from the host and partner profiles.
	 * 
	 * @return IMIMEConfig object.
	 */
	protected IMIMEConfig getEmailSettings(BCTrace trace) {
		// Grab the necessary configuration information from the Host and
		// Partner profiles.
		IChannelInfo trInfo = mService.retrieveChannelInfo(mExecStateID, trace);

		IMIMEConfig config = new MIMEConfigInfo();
		EmailConfigHelper chelper = new EmailConfigHelper(mMessageContext,
				trInfo);
		chelper.initEmailConfigSettings(config);

		// For Content-Type and filename
		String contentType = extractContentType();
		// Content-Type and filename from the message data override the profile values only when
		// present.
		if (contentType != null) {
			config.setContentType(contentType);
		}

		String filename = extractContentDispFilename();
		if (filename != null) {
			config.setContentDispFilename(filename);
		}

		// Overrides for signing/encrypt algorithm and SMTP info
		String sAlgo = chelper.getSigningAlgorithm();
		// Each override applies only when non-empty. Otherwise the value from
		// initEmailConfigSettings stays.
		if (sAlgo != null && sAlgo.length() > 0) {
			config.setMessageDigestAlgorithm(sAlgo);
		}
		String eAlgo = chelper.getEncryptionAlgorithm();
		if (eAlgo != null && eAlgo.length() > 0) {
			config.setEncryptionAlgorithm(eAlgo);
		}
		String smtpServer = chelper.getSMTPServerName();
		if (smtpServer != null && smtpServer.length() > 0) {
			config.setEmailServerName(smtpServer);

			// SMTP user and password are only read when an SMTP server override is present.
			String smtpUser = chelper.getSMTPUser();
			if (smtpUser != null && smtpUser.length() > 0) {
				config.setSMTPUserName(smtpUser);
			}
			String smtpPassword = chelper.getSMTPPassword();
			if (smtpPassword != null && smtpPassword.length() > 0) {
				config.setSMTPUserPassword(smtpPassword);
			}
		}

		return config;
	}

	/**
	 * Obtain the Content-Type from the message data.
	 * 
	 * @return Content-Type string.
	 */
	public String extractContentType() {
		String ctype = null;
		try {
			// Any exception, including a missing business message, yields null, so the configured
			// Content-Type is kept.
			MessageData mdata = mMessageContext.getBusinessMsg().getMessage();
			if (mdata != null) {
				ctype = mdata.getContentType();
			}
		} catch (Exception ex) {
		}
		return ctype;
	}

	/**
	 * Obtain the Content-Disposition from the message data.
	 * 
	 * @return Content-Disposition string.
	 */
	public String extractContentDispFilename() {
		String filename = null;
		try {
			// As with the Content-Type, any failure yields null and the configured filename is
			// kept.
			MessageData mdata = mMessageContext.getBusinessMsg().getMessage();
			if (mdata != null) {
				filename = mdata.getContentDisposition();
			}
		} catch (Exception ex) {
		}
		return filename;
	}

	@Override
	public TransportConfigWrapper fetchTransportConfigWrapper(
			String execStateID, BCTrace trace) {
		IChannelInfo configTr = mService.retrieveChannelInfo(execStateID, trace);
		TransportConfigWrapper wrapper = TransportConfigWrapper
				.sCreateConfigTrWrapper(mMessageContext, configTr, trace);
		return wrapper;
	}

	/**
	 * Restore tracer and log any debug messages or errors.
	 * 
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 * @param taskName
	 *            Current task being executed.
	 * @param error
	 *            boolean - true if error is being reset, false if not error.
	 */
	protected void resetTrace(BCTrace trace, String taskName, boolean error) {
		// Cleanup and return
		if (error && trace.isDebug()) {
			trace.debug(taskName + " completed with errors...");
		} else if (trace.isDebug()) {
			trace.debug(taskName + " completed successfully...");
		}
		// Restored on both success and error paths.
		BCEDIINTTracerFactory.restoreState(); // Restore Tracer
	}

	/**
	 * Package cleanup for the PACKAGE_MSG task.
	 * 
	 * @param taskName
	 *            String - task name.
	 * @param status
	 *            int - return status for task.
	 * @param obmsg
	 *            Object - message input object.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	protected void packageMsg_cleanup(String taskName, int status,
			Object obmsg, BCTrace trace) {
		// Cleanup and return
		int rstatus = status & 8; // Saftey first!!!
		// If completed then a return status is expected, so clear the trace.
		if (rstatus == 8) {
			resetTrace(trace, taskName, false);
		} else {
			resetTrace(trace, taskName, true);
		}
		// 0x40 is 64, the value every failure path in this class returns. Status is read as bits:
		// the 8 bit picks the trace message, and the 64 bit drops all references. Without the 64
		// bit, mService and mMessageContext stay set for handleSyncResponse.
		int estatus = status & 0x40; // Saftey!!!
		// If exception, then references will NOT be reused so clear them
		if (estatus == 64) {
			cleanupReferences(); // Call cleanup for references
		}
		// The input message extracted in packageMsg is closed and its stream deleted on every
		// outcome, success or failure.
		cleanup(obmsg); // cleanup obmsg if necessary
	}

	/**
	 * cleanup necessary to remove file references and MimeMessage object.
	 * 
	 * @param mimemsg
	 *            Object containing MimeMessage.
	 */
	protected void cleanup(Object mimemsg) {
		// Cleanup Message
		if (MimeUtility.isInputStream(mimemsg)) {
			// Only input streams are handled: the stream is closed first, then
			// checkAndDeleteStream runs. An IOException from close skips checkAndDeleteStream and
			// is ignored.
			try {
				((InputStream) mimemsg).close();
				MimeUtility.checkAndDeleteStream(mimemsg);
			} catch (IOException ioex) {
			}
			mimemsg = null;
		}
	}

	/**
	 * Packages the outbound message.
	 * 
	 * @param config
	 *            IMIMEConfig object containing the necessary information to
	 *            package the message.
	 * @param obmsg
	 *            The object containing the input message.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 * 
	 * @return status Message status object.
	 */
	protected int packageOutboundMessage(IMIMEConfig config, Object obmsg,
			BCTrace trace) {
		int status = 8;
		String taskName = "OBMimeHandler:packageAsynReceiptMessage: ";
		if (trace.isDebug())
			trace.debug(taskName + "entered...");

		try {
			List attachments = MessageContextUtil
					.sExtractAttachmentsFromMessageContext(mMessageContext);
			// Attachments are taken from the context and passed to createOBMimeMessage, which
			// subclasses can override.
			mOBMimeMessage = createOBMimeMessage(config, obmsg, attachments);

			mOBMimeMessage.initMessage(mOBLogger, trace, getMDNStore(trace),
					"EMAIL");

			updateHeaders(config, trace);

		} catch (Exception e) {
			String desc = "Error initializing outbound email MimeMessage. "
					+ e.getMessage();
			trace.error(desc);
			logError("699", "PACKAGE_MSG", desc, trace); // User error.
			resetTrace(trace, taskName, true);
			// Release the message's resources if it was created before the failure.
			if (mOBMimeMessage != null) {
				mOBMimeMessage.cleanup();
			}
			return 64;
		}

		String tpName = mMessageContext.getToParticipantName();

		// Obtain the Certificate and Identity (in the case of signing) from the
		// partner or host.
		Identity hostIdent = null;
		Object tpCert = null;
		boolean sign = config.signMessage();
		boolean encrypt = config.encryptMessage();
		IDocExchange dInfo = null;
		// The host identity and partner certificate are looked up only when signing or encrypting.
		// If the partner has no credential, tpCert stays null and is passed on as null.
		if (sign || encrypt) {
			dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);
			if (sign) {
				hostIdent = BCConfigHelper.getSigningIdentity(dInfo);
			}
			if (encrypt) {
				ICertificateCredential tpCredential = BCConfigHelper
						.getOBTPCertificate(dInfo);
				if (tpCredential != null) {
					tpCert = tpCredential.getCert();
				}
			}
		}

		// Package the outbound email message
		try {
			mOBMimeMessage.packageMessage(hostIdent, tpCert, tpName);
		} catch (EDIINTException ex) {
			String desc = "Error packaging email message. " + ex.getMessage();
			trace.error(desc);
			// EDIINTException goes through logException, so a security-related error gets the
			// security error status. Any other exception is logged with code 699.
			logException(ex, trace); // User error.

			resetTrace(trace, taskName, true);
			mOBMimeMessage.cleanup();
			return 64;
		} catch (Exception e) {
			String desc = "Unexpected error processing email message. "
					+ e.getMessage();
			trace.error(desc);
			logError("699", "PACKAGE_MSG", desc, trace); // System error

			resetTrace(trace, taskName, true);
			mOBMimeMessage.cleanup();
			return 64;
		}

		// This must run before the receipt check below. It copies the receipt request, timeout,
		// MIC value and MIME message ID into the context, and getReceiptRequest, storeMDN and
		// setupHibernate then read them. It also sets the destination transport that logResults
		// needs.
		updateMessageContext(config, tpName, trace);

		// Check to see if we need to hibernate or if successful sync, then log
		// receipt in History
		String recReq = ((OBMessageContext) mMessageContext)
				.getReceiptRequest();
		// The receipt request must be non-null here. "None" means no receipt, so no MDN is stored
		// and nothing hibernates.
		if (!recReq.equals("None")) {
			String mdnId = ((OBMessageContext) mMessageContext)
					.getMimeMessageID();
			try {
				// The MDN is stored before hibernating. If either step fails, cleanupMDN below
				// removes the stored entry for this ID.
				storeMDN(trace); // throws B2BException
				setupHibernate((OBMessageContext) mMessageContext, trace);
				if (trace.isDebug()) {
					trace.debug(taskName + "Hibernating for async reply...");
					trace.debug(taskName + "Hibernation MDN ID: " + mdnId);
				}
			} catch (Exception ex) {
				if (trace.isDebug()) {
					trace.debug(taskName + "Hibernation error.");
				}

				// Log Error and cleanup
				String desc = "Error hibernating MDN with ID: " + mdnId + ". "
						+ ex.getMessage();
				trace.error(desc);
				trace.error(ex);
				logError("699", "PACKAGE_MSG", desc, trace); // System error.

				cleanupMDN(mdnId, trace);

				resetTrace(trace, taskName, true);
				mOBMimeMessage.cleanup();
				return 64;
			}
		}

		// record status
		recordStatus(trace, tpName);

		// cleanup content and refs
		cleanup();
		resetTrace(trace, taskName, false);

		// Always 8 here, because every failure above returns 64 directly.
		return status;
	}

	/**
	 * Update the headers for the outbound message.
	 * 
	 * @param config
	 *            IMIMEConfig object containing the necessary information to
	 *            package the message.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	protected void updateHeaders(IMIMEConfig config, BCTrace trace) {
		// Currently a No-Op. If headers need to be set, subclass should do so.
	}

	/**
	 * Update the MessageContext needed for execution of subsequent tasks of
	 * this message.
	 * 
	 * @param config
	 *            IMIMEConfig object containing the necessary information to
	 *            package the message.
	 * @param tpName
	 *            Trading Partner name for outbound message.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	protected void updateMessageContext(IMIMEConfig config, String tpName,
			BCTrace trace) {
		BusinessMessage bmsg = mMessageContext.getBusinessMsg();
		Object pmsg = mOBMimeMessage.getPackagedMessage();

		// Save MIME message in request_file for insitu
		String msgType = mService.getOBMSType();
		// Nothing is stored or copied into the context when packaging produced no message.
		if (pmsg != null) {
			mInsituRequestFile = EDIINTFileUtil.storeToFile(trace, config,
					pmsg, tpName, mDocumentId, "out", msgType);
			MessageContextUtil.sUpdateRequestFile(mMessageContext,
					mInsituRequestFile);

			MessageContextUtil
					.sUpdateMimeMessageContent(
							((OBMessageContext) mMessageContext), pmsg, tpName,
							false, trace);
		}
		String msgId = mOBMimeMessage.getMimeMessageID();
		((OBMessageContext) mMessageContext).setMimeMessageID(msgId);

		// Update receipt request flags in MessageContext
		((OBMessageContext) mMessageContext).setReceiptRequest(config
				.getReceiptRequest());
		((OBMessageContext) mMessageContext).setReceiptTimeout(config
				.getReceiptTimeout());
		((OBMessageContext) mMessageContext).setReceiptMicValue(mOBMimeMessage
				.getReceiptMicValue());

		// These flags feed createMsgActionString and traceResults.
		bmsg.setOBContentType(config.getContentType());
		bmsg.isOBMessageSigned(config.signMessage());
		bmsg.isOBMessageEncrypted(config.encryptMessage());

		Object nrContent = mOBMimeMessage.getNRContent();
		MessageContextUtil.sUpdateNRContent(mMessageContext, nrContent,
				config, tpName, trace);

		// Update message transport for audit log
		TransportConfigWrapper trInfo = fetchTransportConfigWrapper(mExecStateID,
				trace);
		((OBMessageContext) mMessageContext).setDestTransport(trInfo);
	}

	/**
	 * Log the results of a successfully packaged MimeMessage.
	 * 
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 * @param tpName
	 *            Trading Partner name for the outbound message.
	 */
	protected void recordStatus(BCTrace trace, String tpName) {
		String msgType = "Email";
		Object obmsg = mOBMimeMessage.getPackagedMessage();
		String statusMsg = logResults(trace, tpName, msgType, obmsg);
		if (trace != null && trace.isDebug()) {
			trace.debug(statusMsg);
		}

	}

	/**
	 * Extract MDN information and return in a HashMap.
	 * 
	 * @param msgCxt
	 *            OBMessageContext object from the application.
	 * 
	 * @return HashMap containing the MDN information.
	 */
	public HashMap extractMDNInfo(OBMessageContext msgCxt) {
		// mdn_timeout is stored as a decimal string, which setupHibernate parses back as minutes.
		HashMap map = new HashMap();
		map.put("MESSAGE_ID", msgCxt.getMimeMessageID());
		map.put("PROTOCOL", msgCxt.getProtocolName());
		map.put("OPERATION_ID", msgCxt.getOperationID());
		map.put("TRANSACTION_ID", msgCxt.getDocumentID());
		map.put("HOST_NAME", msgCxt.getFromParticipantName());
		map.put("TRADING_PARTNER", msgCxt.getToParticipantName());
		map.put("MESSAGE_MIC", msgCxt.getReceiptMicValue());
		Long ltime = new Long(msgCxt.getReceiptTimeout());
		map.put("mdn_timeout", ltime.toString());
		return map;
	}

	/**
	 * Store MDN information.
	 * 
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	public void storeMDN(BCTrace trace) throws B2BException {
		HashMap mdnInfo = extractMDNInfo((OBMessageContext) mMessageContext);
		getMDNStore(trace).storeMDN(mdnInfo); // throws B2BException
	}

	/**
	 * Remove an MDN from the MDN store.
	 * 
	 * @param mdnId
	 *            String - The ID of the MDN to remove
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 * @param errHdr
	 *            String - The error string to use for the cleanup exception.
	 */
	protected void cleanupMDN(String mdnId, BCTrace trace, String errHdr) {
		// A null ID is a no-op. Removal failures are traced with errHdr as prefix and not
		// rethrown, so the caller's error path continues.
		if (mdnId == null) {
			return;
		}
		try {
			getMDNStore(trace).removeMDN(mdnId);
		} catch (Exception ex) {
			// Log Error and cleanup
			String errMsg = errHdr + " " + mdnId + ". " + ex.getMessage();
			trace.error(errMsg);
			trace.error(ex);
		}
	}

	/**
	 * Cleanup an MDN.
	 * 
	 * @param mdnId
	 *            String - The ID of the MDN to remove
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	public void cleanupMDN(String mdnId, BCTrace trace) {
		cleanupMDN(mdnId, trace, "Error removing MDN");
	}

	/**
	 * Cleanup an unsent MDN.
	 * 
	 * @param mdnId
	 *            String - The ID of the MDN to remove
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	public void cleanupUnsentMDN(String mdnId, BCTrace trace) {
		cleanupMDN(mdnId, trace, "Error retrieving unsent MDN");
	}

	/**
	 * Log an error without throwing an exception.
	 * 
	 * @param ecode
	 *            String error code
	 * @param estate
	 *            String error state.
	 * @param edesc
	 *            String error description.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	public void logError(String ecode, String estate, String edesc,
			BCTrace trace) {
		// A null code defaults to 699.
		String errcode = "699";
		if (ecode != null) {
			errcode = ecode;
		}
		// Remove Duplicate Detection for failure
		mMessageContext.removeDupDetectEntry(trace);
		// mMessageContext must be an OBMessageContext, and mService must still be set.
		AdvisoryUtil.sSendErrorAdvisory((OBMessageContext) mMessageContext,
				errcode, estate, edesc,
				mService.getSmartRouteInformation(null, trace), trace);
		logErrorNoAdvisory(mOBLogger, estate, edesc, trace);
	}

	/**
	 * Log an error but without sending an advisory.
	 * 
	 * @param logger
	 *            IEDIINTLog logger
	 * @param estate
	 *            String error state.
	 * @param edesc
	 *            String error description.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	public void logErrorNoAdvisory(IEDIINTLog logger, String estate,
			String edesc, BCTrace trace) {
		EDIINTLogUtil.logStatus(logger, mLoggerErrorStatus, estate, edesc,
				trace);
	}

	/**
	 * Log a security error without throwing an exception. Analog to
	 * logError(ecode,estate,edesc).
	 * 
	 * @param ecode
	 *            String error code
	 * @param estate
	 *            String error state.
	 * @param edesc
	 *            String error description.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	public void logSecError(String ecode, String estate, String edesc,
			BCTrace trace) {
		String errcode = "699";
		if (ecode != null) {
			errcode = ecode;
		}
		// Remove Duplicate Detection for failure
		mMessageContext.removeDupDetectEntry(trace);
		AdvisoryUtil.sSendErrorAdvisory((OBMessageContext) mMessageContext,
				errcode, estate, edesc,
				mService.getSmartRouteInformation(null, trace), trace);
		logSecErrorNoAdvisory(mOBLogger, estate, edesc, trace);
	}

	/**
	 * Log a security error but without sending an advisory.
	 * 
	 * @param logger
	 *            IEDIINTLog logger
	 * @param estate
	 *            String error state.
	 * @param edesc
	 *            String error description.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	public void logSecErrorNoAdvisory(IEDIINTLog logger, String estate,
			String edesc, BCTrace trace) {
		EDIINTLogUtil.logStatus(logger, mLoggerSecurityErrorStatus, estate,
				edesc, trace);
	}

	/**
	 * Log a MDN specific error without throwing an exception.
	 * 
	 * @param ecode
	 *            String error code
	 * @param estate
	 *            String error state.
	 * @param edesc
	 *            String error description.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	public void logMDNError(String ecode, String estate, String edesc,
			BCTrace trace) {
		// The ecode argument is ignored. MDN errors always use 607 and the security error status.
		String errcode = "607";
		String estatus = mLoggerSecurityErrorStatus;
		DebugAdvisoryUtil.sSendMDNErrorAdvisory(
				((OBMessageContext) mMessageContext), errcode, estate, edesc,
				mService.getSmartRouteInformation(null, trace), trace);

		EDIINTLogUtil.logStatus(mOBLogger, estatus, estate, edesc, trace);
	}

	/**
	 * Log a MDN Exception without throwing an exception.
	 * 
	 * @param ex
	 *            EDIINTException containing the MDN error.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	public void logMDNError(EDIINTException ex, BCTrace trace) {
		String errcode = "607";
		String estatus = mLoggerSecurityErrorStatus;
		// The error info map must be non-null. State and description come from fixed keys.
		HashMap errorInfo = ex.getErrorInfo();
		String estate = (String) errorInfo.get("EDIINT-error-state");
		String edesc = (String) errorInfo.get("EDIINT-error_description");
		DebugAdvisoryUtil.sSendMDNErrorAdvisory(
				((OBMessageContext) mMessageContext), errcode, estate, edesc,
				mService.getSmartRouteInformation(null, trace), trace);

		EDIINTLogUtil.logStatus(mOBLogger, estatus, estate, edesc, trace);
	}

	/**
	 * Log an MDN receipt. This will also send a debug advisory to alert that an
	 * MDN has been received for a sent message.
	 * 
	 * @param msgCxt
	 *            OBMessageContext object from the application.
	 * @param status
	 *            String to use for the audit logging status.
	 * @param state
	 *            String to use for the audit logging state.
	 * @param desc
	 *            String describing the receipt.
	 * @param mdnrcpt
	 *            Object containing message receipt being logged.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	public void logMDNReceipt(OBMessageContext msgCxt, String status,
			String state, String desc, Object mdnrcpt, BCTrace trace) {
		String receipt = StringUtil.objectToString(mdnrcpt);
		DebugAdvisoryUtil.sSendMDNAlert(msgCxt, state, desc, receipt,
				mService.getSmartRouteInformation(null, trace), trace);
		EDIINTLogUtil
				.logMessage(mOBLogger, status, state, desc, mdnrcpt, trace);
	}

	/**
	 * Log an MDN error receipt. This will also send a debug advisory to alert
	 * that an error MDN has been received for a sent message.
	 * 
	 * @param msgCxt
	 *            OBMessageContext object from the application.
	 * @param status
	 *            String to use for the audit logging status.
	 * @param state
	 *            String to use for the audit logging state.
	 * @param desc
	 *            String describing the receipt.
	 * @param mdnrcpt
	 *            Object containing message receipt being logged.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	public void logMDNErrorReceipt(OBMessageContext msgCxt, String status,
			String state, String desc, Object mdnrcpt, BCTrace trace) {
		String receipt = StringUtil.objectToString(mdnrcpt);
		DebugAdvisoryUtil.sSendMDNAlertError(msgCxt, state, desc, receipt,
				mService.getSmartRouteInformation(null, trace), trace);
		EDIINTLogUtil
				.logMessage(mOBLogger, status, state, desc, mdnrcpt, trace);
	}

	/**
	 * Log a message without throwing an exception.
	 * 
	 * @param status
	 *            String status code.
	 * @param state
	 *            String for current state.
	 * @param desc
	 *            String description.
	 * @param msg
	 *            Object containing the message.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	public void logMessage(String status, String state, String desc,
			Object msg, BCTrace trace) {
		// Audit log failures are traced and swallowed, so logging never aborts the task.
		try {
			mOBLogger.auditLogMessage(status, state, desc, msg);
		} catch (Exception ex) {
			String errmsg = "Audit Log Failed: " + ex.getMessage();
			trace.error(errmsg);
			trace.error(ex);
		}
	}

	/**
	 * Log an action for a EDIINTException without throwing an exception.
	 * 
	 * @param ex
	 *            EDIINTException object
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	public void logException(EDIINTException ex, BCTrace trace) {
		HashMap errorInfo = ex.getErrorInfo();
		String estate = (String) errorInfo.get("EDIINT-error-state");
		String edesc = (String) errorInfo.get("EDIINT-error_description");
		String ecode = (String) errorInfo.get("EDIINT-error_code");
		Boolean secErr = (Boolean) errorInfo
				.get("EDIINT-error-security-related");
		// A missing security flag counts as not security-related, and a null error code becomes
		// 699 in logError.
		if (secErr != null && secErr.booleanValue()) {
			logSecError(ecode, estate, edesc, trace);
		} else {
			logError(ecode, estate, edesc, trace);
		}
	}

	/**
	 * Log an action for a EDIINTException without sending an advisory.
	 * 
	 * @param logger
	 *            IEDIINTLog logger
	 * @param ex
	 *            EDIINTException object
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	public void logExceptionNoAdvisory(IEDIINTLog logger, EDIINTException ex,
			BCTrace trace) {
		// A null logger or exception makes this a no-op.
		if (logger == null || ex == null) {
			return;
		}
		HashMap errorInfo = ex.getErrorInfo();
		String estate = (String) errorInfo.get("EDIINT-error-state");
		String edesc = (String) errorInfo.get("EDIINT-error_description");
		Boolean secErr = (Boolean) errorInfo
				.get("EDIINT-error-security-related");
		if (secErr != null && secErr.booleanValue()) {
			logSecErrorNoAdvisory(logger, estate, edesc, trace);
		} else {
			logErrorNoAdvisory(logger, estate, edesc, trace);
		}
	}

	/**
	 * Log the results of a successfully packaged MimeMessage.
	 * 
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 * @param tpName
	 *            Trading Partner name for the outbound message.
	 * @param msgType
	 *            The type of the message being packaged.
	 * @param obmsg
	 *            The object containing the input message.
	 * 
	 * @return String containing the log message.
	 */
	public String logResults(BCTrace trace, String tpName, String msgType,
			Object obmsg) {
		BusinessMessage bmsg = mMessageContext.getBusinessMsg();
		TransportConfigWrapper trInfo = ((OBMessageContext) mMessageContext)
				.getDestTransport();
		String logMsg1 = msgType + " message packaged for " + tpName + ". ";
		String logMsg2 = createMsgActionString(bmsg, true);
		String statusMsg = logMsg1 + logMsg2;
		String logStatus = mLoggerPendingStatus;
		String recReq = ((OBMessageContext) mMessageContext)
				.getReceiptRequest();
		// Requested receipts are logged as receipt pending and all others as pending.
		if (!recReq.equals("None")) {
			logStatus = mLoggerReceiptPendingStatus;
		}
		logMessage(logStatus, "PACKAGE_MSG", statusMsg, obmsg, trace);
		// This needs the destination transport set by updateMessageContext, and a null wrapper
		// throws here.
		String debugMsg = msgType + " message packaged for " + tpName
				+ " at URL " + trInfo.getUrl() + ". " + logMsg2;
		return debugMsg;
	}

	/**
	 * Overloaded logResults but doesn't add "compressed" to the logged status.
	 * 
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 * @param tpName
	 *            Trading Partner name for the outbound message.
	 * @param msgType
	 *            The type of the message being packaged.
	 * @param obmsg
	 *            The object containing the input message.
	 * 
	 * @return String containing the log message.
	 */
	public String logResultsNoCompress(BCTrace trace, String tpName,
			String msgType, Object obmsg) {
		BusinessMessage bmsg = mMessageContext.getBusinessMsg();
		TransportConfigWrapper trInfo = ((OBMessageContext) mMessageContext)
				.getDestTransport();
		String logMsg1 = msgType + " message packaged for " + tpName + ". ";
		String logMsg2 = createMsgActionString(bmsg, false);
		String statusMsg = logMsg1 + logMsg2;
		// Always the plain pending status, even when a receipt is requested.
		logMessage(mLoggerPendingStatus, "PACKAGE_MSG", statusMsg, obmsg, trace);
		String debugMsg = msgType + " message packaged for " + tpName
				+ " at URL " + trInfo.getUrl() + ". " + logMsg2;
		return debugMsg;
	}

	/**
	 * Log the message for non-repudiation.
	 * 
	 * @param bmsg
	 *            BusinessMessage used to retrieve the non-repudiation
	 *            information.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	protected void nrLogMessage(BusinessMessage bmsg, BCTrace trace) {
		MessageData nrMsg = bmsg.getNRMessage();
		boolean deleteFile = true; // delete file on extract
		Object nrContent = null;
		if (nrMsg != null) {
			nrContent = MessageContextUtil
					.sExtractDataFromMessageData(nrMsg, deleteFile, trace);
		}
		if (nrContent != null) {
			MessageData pkMsg = bmsg.getNRKey();
			Object pkContent = null;
			if (pkMsg != null) {
				pkContent = MessageContextUtil.sExtractDataFromMessageData(
						pkMsg, deleteFile, trace);
			}
			// Logging happens only when both the NR content and its key were extracted. Otherwise
			// mNRLogReceipt is left unchanged.
			if (pkContent != null) {
				// A logging failure is only traced. The content is still cleaned up and cleared,
				// and mNRLogReceipt is still set.
				try {
					mOBLogger.nrLogOBMessage(nrContent, pkContent);
				} catch (Exception ex) {
					String errMsg = "NR logging error. " + ex.getMessage();
					trace.error(errMsg);
					trace.error(ex);
				}
				cleanup(nrContent); // cleanup nr message
				nrContent = null;
				nrMsg = null;
				bmsg.setNRMessage(nrMsg);
				cleanup(pkContent); // cleanup nr key
				pkContent = null;
				pkMsg = null;
				bmsg.setNRKey(pkMsg);
				mNRLogReceipt = true;
			} else {
				cleanup(nrContent); // cleanup nr message
			}
		}
		// No NR Message data - no NR log done
	}

	/**
	 * Check the SMTP Reply object for error.
	 * 
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 * @param reply
	 *            SyncReply object containing status information.
	 * @param tpname
	 *            Trading Partner name for the outbound message.
	 * 
	 * @return int status Message status object.
	 */
	public int checkSMTPReply(BCTrace trace, SyncReply reply, String tpname) {
		int status = 8;
		// A missing reply is reported with an error advisory and a log entry. A non-200 reply
		// below only returns 64 and, in debug, traces the reply text.
		if (reply == null) {
			String errMsg = "Internal system error occurred while sending message to "
					+ tpname + ".";
			// System error
			logError("699", "SEND_TO_TP", errMsg, trace);
			if (trace.isDebug())
				trace.debug(errMsg);
			return 64;
		}

		String desc = null;
		String statusCode = reply.getStatusCode();
		// The status code must be non-null. Only the exact string "200" counts as success.
		if (statusCode.equals("200")) {
			if (trace.isDebug()) {
				desc = "Message sent to " + tpname + " successfully.";
				trace.debug(desc);
			}
		} else {
			if (trace.isDebug()) {
				desc = "Error sending message to " + tpname + ".";
				String errMsg = reply.getStatusMsg();
				if (errMsg != null) {
					desc += " " + errMsg;
				}
				trace.debug(desc);
			}

			status = 64;
		}
		return status;
	}

	/**
	 * Verify email settings.
	 * 
	 * @param econfig
	 *            IMIMEConfig object contain the email settings.
	 * 
	 * @return String containing error messages if any are found.
	 */
	protected String checkEmailSettings(IMIMEConfig econfig) {
		// Every check runs, so one message lists all missing settings. An empty result means all
		// four are present.
		String errMsg = "";
		String fromAddr = econfig.getFromAddress();
		if (fromAddr == null || fromAddr.length() <= 0) {
			errMsg += "Valid Email Address List not configured for Host. ";
		}
		String eURL = econfig.getURL("mailto");
		if (eURL == null || eURL.length() <= 0) {
			errMsg += "Error in URL specified for outbound email transport. ";
		}
		String toAddr = econfig.getToAddress();
		if (toAddr == null || toAddr.length() <= 0) {
			errMsg += "Unable to retrieve Trading Partner email address from URL specified in transport. ";
		}
		String eServer = econfig.getEmailServerName();
		if (eServer == null || eServer.length() <= 0) {
			errMsg += "Outbound SMTP server name not configured.";
		}
		return errMsg;
	}

	/**
	 * Send advisory alert(s) for the packaged MDN response.
	 * 
	 * @param msgCxt
	 *            IBMsgReplyContext object from the application.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	protected void sendMDNResponseAlert(IBMsgReplyContext msgCxt, BCTrace trace) {
		// Send Advisory alert(s) for packaged MDN response
		mMDNPackaged = msgCxt.getMDNPackaged();
		// Alerts are sent only when the reply context reports a packaged MDN. The MDN fields are
		// copied from it first.
		if (mMDNPackaged) {
			mMDNReceipt = msgCxt.getMDNReceipt();
			mMDNResponseFile = msgCxt.getMDNResponseFile();
			mMDNSigned = msgCxt.getMDNSigned();
			mMDNType = msgCxt.getMDNType();
			mMDNTransport = msgCxt.getMDNTransport();
			mMDNErrorResponse = msgCxt.getMDNErrorResponse();

			IDecision smartIdData = mService
					.getSmartRouteInformation(null, trace);

			String desc = "Acknowledgement sent to Trading Partner.";
			String state = "ACK_TO_TP";
			// An error response uses the error alert. The same data is passed either way.
			if (mMDNErrorResponse) {
				DebugAdvisoryUtil.sSendMDNErrorResponseAlert(
						((OBMessageContext) mMessageContext), state, desc,
						mMDNReceipt, mMDNSigned, mMDNType, mMDNTransport,
						mMDNResponseFile, smartIdData, trace);
			} else {
				DebugAdvisoryUtil.sSendMDNResponseAlert(
						((OBMessageContext) mMessageContext), state, desc,
						mMDNReceipt, mMDNSigned, mMDNType, mMDNTransport,
						mMDNResponseFile, smartIdData, trace);
			}
		}
	}

	/**
	 * Construct the message action string.
	 * 
	 * @param bmsg
	 *            BusinessMessage used for constructing the action string.
	 * @param inclCompress
	 *            boolean: true if should include "compress" in the output
	 *            string, false if should not include "compress".
	 * 
	 * @return String message action string.
	 */
	public String createMsgActionString(BusinessMessage bmsg,
			boolean inclCompress) {
		// Builds a sentence of what was applied. If at least one flag is true, only the true ones
		// are listed. If none is, all are listed negated. Examples: " The message was signed,
		// encrypted and compressed.", " The message was signed and encrypted.", " The message was
		// not signed, not encrypted and not compressed."
		boolean signed = bmsg.isOBMessageSigned();
		boolean encrypted = bmsg.isOBMessageEncrypted();
		boolean compressed = bmsg.isOBMessageCompressed();

		// The mime message keeps track of whether or not it has been
		// compressed.
		boolean isGzip = mOBMimeMessage.isGzip();
		// Compression done by the MIME message counts even when the business message flag is
		// false. This requires mOBMimeMessage to be set, so it must run before cleanup().
		if (isGzip) {
			compressed = true;
		}

		// Get Sign string
		String smsg = signed ? "signed" : "not signed";

		// Get Encrypt string
		String emsg = encrypted ? "encrypted" : "not encrypted";

		// Get Compress string
		String cmsg = null;
		if (inclCompress) {
			cmsg = compressed ? "compressed" : "not compressed";
		}

		String mstr = " The message was ";
		boolean newmsg = true;
		int msgcnt = 0;
		int nummsgs = 0;
		// nummsgs is the number of parts to append, so the last one gets " and ". Example: signed
		// and compressed gives 2, producing "signed" then " and compressed".
		if (signed && encrypted && compressed) {
			nummsgs = 3;
		} else if (signed && encrypted || signed && compressed
				|| encrypted && compressed) {
			nummsgs = 2;
		} else if (!signed && !encrypted && !compressed) {
			nummsgs = 3;
		} else {
			nummsgs = 1;
		}
		boolean lastmsg = nummsgs - msgcnt == 1;
		// The do/while(false) runs once. It exists only so break can end the sequence after the
		// last part.
		do {
			if (signed) {
				mstr = addToMsg(mstr, smsg, newmsg, lastmsg);
				if (lastmsg)
					break; // All the data has been added to the string.
				newmsg = false;
				msgcnt++;
				if (nummsgs - msgcnt == 1)
					lastmsg = true;
			}
			if (encrypted) {
				mstr = addToMsg(mstr, emsg, newmsg, lastmsg);
				if (lastmsg)
					break; // All the data has been added to the string.
				newmsg = false;
				msgcnt++;
				if (nummsgs - msgcnt == 1)
					lastmsg = true;
			}
			if (inclCompress && compressed) {
				mstr = addToMsg(mstr, cmsg, newmsg, lastmsg);
				if (lastmsg)
					break; // All the data has been added to the string.
				newmsg = false;
				msgcnt++;
				if (nummsgs - msgcnt == 1)
					lastmsg = true;
			}
			if (!signed) {
				mstr = addToMsg(mstr, smsg, newmsg, lastmsg);
				if (lastmsg)
					break; // All the data has been added to the string.
				newmsg = false;
				msgcnt++;
				if (nummsgs - msgcnt == 1)
					lastmsg = true;
			}
			if (!encrypted) {
				mstr = addToMsg(mstr, emsg, newmsg, lastmsg);
				if (lastmsg)
					break; // All the data has been added to the string.
				newmsg = false;
				msgcnt++;
				if (nummsgs - msgcnt == 1)
					lastmsg = true;
			}
			if (inclCompress && !compressed) {
				mstr = addToMsg(mstr, cmsg, newmsg, lastmsg);
			}
		} while (false);
		mstr += ".";
		return mstr;
	}

	/**
	 * Add the parameter to the string. This method is a helper method for
	 * createMsgActionString(BusinessMessage,boolean).
	 * 
	 * @param msg
	 *            String contain initial string.
	 * @param submsg
	 *            String to add to the current string.
	 * @param newmsg
	 *            boolean - true is first part of string, false if not.
	 * @param lastmsg
	 *            boolean - true is last part of string, false if not.
	 * 
	 * @return String the string containing the appended information.
	 */
	public String addToMsg(String msg, String submsg, boolean newmsg,
			boolean lastmsg) {
		// Example: parts a, b, c produce "a", then ", b", then " and c".
		if (newmsg) {
			msg += submsg;
		} else if (lastmsg) {
			msg += " and " + submsg;
		} else {
			msg += ", " + submsg;
		}
		return msg;
	}

	/**
	 * Cleanup all references that are no longer needed.
	 */
	protected void cleanupReferences() {
		// After this, any method touching these fields throws NullPointerException, so callers run
		// it as their last step.
		mService = null;
		mMessageContext = null;
		mOBMimeMessage = null;
		mOBLogger = null;
	}

	/**
	 * Failed request cleanup used for unsent messages or errors.
	 * 
	 * @param taskName
	 *            String corresponding to the current task name.
	 * @param recReq
	 *            String to indicate the receipt request type.
	 * @param bmsg
	 *            BusinessMessage used for retrieving message information.
	 * @param trace
	 *            Trace object used for tracking activity and any errors.
	 */
	protected void failedRequestCleanup(String taskName, String recReq,
			BusinessMessage bmsg, BCTrace trace) {
		// Check to see if we were hibernating
		if (recReq != null && !recReq.equals("None")) {
			// For an outbound request, remove the MDN stored before sending. For async-style
			// receipt requests, also remove the hibernation entry keyed by the same MIME message
			// ID.
			if (!(mMessageContext instanceof IBMsgReplyContext)) {
				String origMimeMsgId = ((OBMessageContext) mMessageContext)
						.getMimeMessageID();
				cleanupUnsentMDN(origMimeMsgId, trace);
				// Remove the hibernation entry for async receipt requests.
				if ((recReq.equals("Async Signed")
						|| recReq.equals("Async Unsigned")
						|| recReq.equals("Signed") || recReq
							.equals("Unsigned")) && origMimeMsgId != null) {
					BCHibernator hiber = BCMDNUtil.sGetHibernatorInstance(true,
							trace);
					HiberResponse response = null;
					response = BCMDNUtil.sGetHibernationEntry(hiber,
							origMimeMsgId, trace);
					// A missing entry is traced in debug only and is not treated as an error.
					if (response == null) {
						if (trace.isDebug()) {
							String msg = "Hibernation entry could not be retrieved for failed receipt request with MDN ID: "
									+ origMimeMsgId;
							trace.debug(msg);
						}
					} else {
						BCMDNUtil.sRemoveHibernationEntry(hiber, origMimeMsgId,
								trace);
					}
					hiber = null;
				}
			} else {
				// Setup to access inbound logs.
				String tpName = mMessageContext.getToParticipantName();
				String edesc = "Error sending async receipt to Trading Partner "
						+ tpName + ". ";
				String fname = null;
				BusinessMessage ibmsg = null;
				MessageData ibdata = null;
				GatewayTransport ibTransport = null;
				IBMessageContext ibMsgCxt = ((IBMsgReplyContext) mMessageContext)
						.getInboundContext();
				if (ibMsgCxt != null) {
					// Switches mOBLogger and its status constants to the inbound context, so
					// logMDNError below writes to the inbound log.
					setupLogging(ibMsgCxt);
					ibmsg = ibMsgCxt.getBusinessMsg();
					String docId = ibMsgCxt.getDocumentID();
					edesc += "Original inbound request with document ID '"
							+ docId + "' should not be used. ";
					ibTransport = ibMsgCxt.getTransport();
				}
				if (ibmsg != null) {
					ibdata = ibmsg.getMessage();
				}
				if (ibdata != null) {
					fname = ibdata.getMsgReference();
				}
				// Quarantine existing file if any.
				if (fname != null) {
					// null means the file was deleted and "error" means it could not be removed.
					// Any other value is the name the file was renamed to.
					String result = FileUtil.sDeleteFile(fname, trace);
					if (result == null) {
						edesc += "Document in file '" + fname + "' removed.";
					} else if (result.equals("error")) {
						edesc += "Document in file '"
								+ fname
								+ "' could not be removed. "
								+ "WARNING!!! Do not use the data from this file!!!";
					} else {
						edesc += "Document in file '" + fname
								+ "' could not be removed. "
								+ "File renamed to '" + result + "'.";
					}
				}
				// Cleanup and return
				if (ibTransport != null) {
					ibTransport.cleanup();
				}
				// The error code argument is ignored, because logMDNError always uses 607 and the
				// security error status.
				logMDNError(null, "ERROR_SENDING_MDN", edesc, trace);
			}
		}

		// cleanup request NR content
		MessageData nrMsg = bmsg.getNRMessage();
		Object nrContent = null;
		if (nrMsg != null) {
			boolean deleteFile = true; // delete file on extract
			nrContent = MessageContextUtil
					.sExtractDataFromMessageData(nrMsg, deleteFile, trace);
		}
		if (nrContent != null) {
			cleanup(nrContent); // cleanup nr message
			nrContent = null;
			nrMsg = null;
			bmsg.setNRMessage(nrMsg);
		}
		MessageData pkMsg = bmsg.getNRKey();
		Object pkContent = null;
		if (pkMsg != null) {
			boolean deleteFile = true; // delete file on extract
			pkContent = MessageContextUtil
					.sExtractDataFromMessageData(pkMsg, deleteFile, trace);
		}
		if (pkContent != null) {
			cleanup(pkContent); // cleanup nr key
			pkContent = null;
			pkMsg = null;
			bmsg.setNRKey(pkMsg);
		}
		// Cleanup and return
		resetTrace(trace, taskName, true);
		mMessageContext.setMsgFailed(true);
		// Last step, because every call above reads mMessageContext or mService.
		cleanupReferences(); // Call cleanup for references
	}

	/**
	 * Cleanup removes the packaged content, and all used data structures, if
	 * necessary.
	 */
	protected void cleanup() {
		// The packaged message is closed and deleted only when the context refers to a file.
		// Otherwise it is only released.
		if (MessageContextUtil.sContainsFileRef(mMessageContext)) {
			Object pmsg = mOBMimeMessage.getPackagedMessage();
			cleanup(pmsg);
			pmsg = null;
		}
		mOBMimeMessage.releasePackagedMessage();
		mOBMimeMessage.cleanup();
		// After this, createMsgActionString and any other use of mOBMimeMessage fail until a new
		// message is packaged.
		mOBMimeMessage = null;
	}

	protected void traceResults(BCTrace trace) {
		// Diagnostic only: it returns unless debug is on, and it tolerates a null context or
		// business message.
		if (trace == null || !trace.isDebug()) {
			return;
		}

		// Access Message Context information
		BusinessMessage bmsg = null;
		if (mMessageContext != null) {
			bmsg = mMessageContext.getBusinessMsg();
		}
		if (bmsg != null) {
			trace.debug("BusinessMsg Info: \n");
			trace.debug("    Content-Type: " + bmsg.getOBContentType());
			trace.debug("    Signed: "
					+ (new Boolean(bmsg.isOBMessageSigned())).toString());
			trace.debug("    Encrypted: "
					+ (new Boolean(bmsg.isOBMessageEncrypted())).toString());
			trace.debug("    Compressed: "
					+ (new Boolean(bmsg.isOBMessageCompressed())).toString());
			trace.debug("    Compress Order: " + bmsg.getOBCompressionOrder());
			MessageData mdata = bmsg.getMessage();
			if (mdata == null) {
				trace.error("!!!!MessageData is null!!!!");
			} else {
				if (mdata.isMsgAReference()) {
					String fname = mdata.getMsgReference();
					if (fname == null) {
						trace.error("!!!MessageData contains null filename!!!!");
					} else {
						trace.debug("MessageData contains data in file: "
								+ fname);
					}
				} else {
					Object data = mdata.getMessage();
					if (data == null) {
						trace.error("!!!!MessageData contains null!!!");
					} else if (data instanceof String) {
						trace.debug("MessageData contains String data");
					} else if (data instanceof byte[]) {
						int len = ((byte[]) data).length;
						trace.debug("MessageData contains byte[] data");
						trace.debug("byte[] length = " + len);
					} else if (data instanceof BufferedFileInputStream) {
						trace.debug("MessageData contains BufferedFileInputStream");
					} else {
						trace.debug("MessageData contains data of type: "
								+ data.getClass());
					}
				}
			}
		}
	}

	/**
	 * Create an instance of OBMimeMessage implementation.
	 * 
	 * @param config
	 *            IMIMEConfig object containing the necessary information to
	 *            package the message.
	 * @param obmsg
	 *            Object that is the outbound message.
	 * @param attachments
	 *            List of attachments for the outbound email message.
	 * 
	 * @return OBMimeMessage object.
	 */
	protected OBMimeMessage createOBMimeMessage(IMIMEConfig config,
			Object obmsg, List attachments) throws Exception {
		// Protected factory hook. This class always builds an EmailOBMimeMessage.
		return new EmailOBMimeMessage(config, obmsg, attachments);
	}

}
