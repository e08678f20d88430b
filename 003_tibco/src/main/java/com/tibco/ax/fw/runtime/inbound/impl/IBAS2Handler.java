/*
 * Receives an AS2 message posted over HTTP and decides what goes back to the trading partner. It
 * joins the HTTP headers and body into one MIME stream and caches it. It then parses, decrypts,
 * verifies and decompresses the message through AS2IBMimeMessage and stores the payload in the
 * BusinessMessage. It answers with a plain HTTP 200, a synchronous MDN inside the HTTP reply, or
 * an asynchronous MDN placed in a reply context for later sending. The inherited handler fields
 * carry state between methods: the message context, the parsed message, the logger and the MDN
 * post-processing fields. createAndSetSyncReply runs first. When it handles a sync MDN it marks
 * the business message as preprocessed, and setAsyncReplyContext then returns at once so the
 * message is not processed twice.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.db.DuplicateException;
import com.tibco.ax.fw.ediint.ErrorMessageFormatter;
import com.tibco.ax.fw.ediint.ErrorObject;
import com.tibco.ax.fw.ediint.cfg.IAS2Config;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.inbound.AS2IBMimeMessage;
import com.tibco.ax.fw.ediint.mdn.MDNUtil;
import com.tibco.ax.fw.ediint.outbound.AS2ConfigInfo;
import com.tibco.ax.fw.ediint.util.AS2Header;
import com.tibco.ax.fw.ediint.util.EDIINTCertUtil;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.ediint.util.EDIINTLogUtil;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpsConfigWrapper;
import com.tibco.ax.fw.runtime.outbound.transport.smtp.SmtpConfigWrapper;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.bcediint.AS2ConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTLogUtil;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.security.Identity;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;

import javax.mail.internet.MimeMessage;

/**
 * AS2 specialisation of the MIME inbound handler. It reads its AS2 request options (sync or async
 * MDN, signed receipt, trading partner identifiers) from the HTTP headers of the HttpTransport in
 * the message context. Every header lookup casts the transport to HttpTransport, so the handler
 * assumes the message arrived over HTTP.
 */
public class IBAS2Handler extends IBMIMEHandler {
    static final long serialVersionUID = -5243000191775474281L;

    /**
     * Cached result of combining the HTTP headers with the received body. It is null until
     * getMessageReceived builds it successfully. createAndSetSyncReply checks it to decide whether
     * raw data must be extracted. Being transient, it is not written when the handler is
     * serialized.
     */
    protected transient InputStream mPreProcessedMsg = null;

    public IBAS2Handler(IBMSHService service) {
        super(service);
    }

    /**
     * Returns message received from TP
     *
     * @param trace
     *            debug trace
     * @return message received
     */
    public Object getMessageReceived(BCTrace trace) {

        // Only the first successful call builds the combined stream. Later calls reuse the cached
        // one, so the headers are not merged into the body twice.
        if (mPreProcessedMsg == null) {

            // The raw body is pulled from the message context here. It is used only as input to
            // preprocessing and is handed to cleanup once the combined stream exists.
            Object ibmsg = MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, false, trace);

            InputStream ppmsg = null;
            try {
                // If the transport is not an HttpTransport, the cast throws. The catch below then
                // logs the error and leaves ppmsg null.
                GatewayTransport transport = ((IBMessageContext) mMessageContext).getTransport();
                HashMap headers = ((HttpTransport) transport).getHeaders();
                // The inherited preprocessMIMEMessage merges the header map and the body into one
                // MIME stream. AS2IBMimeMessage parses that stream later.
                ppmsg = preprocessMIMEMessage(headers, ibmsg);
            } catch (Exception ex) {
                String errMsg = "Error combining HTTP headers and content. " + ex.getMessage();
                trace.error(errMsg);
                trace.error(ex);
            }

            // On failure this stores null, so the next call attempts extraction and preprocessing
            // again instead of returning a cached failure.
            mPreProcessedMsg = ppmsg;
            cleanup(ibmsg, false);
        }
        /* Rewind streams in case we are called multiple times */
        try {
            // reset lets every caller read the stream from its start. When the field is still
            // null, the call throws, the exception is ignored, and null is returned to the caller.
            mPreProcessedMsg.reset();
        } catch (Exception ex) {
            // ignore
        } ;
        return mPreProcessedMsg;
    }

    /**
     * Creates and sets synchronous reply for inbound messages acting as server
     * when the TP is expecting a sync reply for either the message sent or a sync
     * MDN
     *
     * @param execStateID
     *            Execution state ID
     * @param prevHints
     *            Result of previous component
     * @param trace
     *            Debug trace
     * @return Bitmap indicating status of operation
     */
    public int createAndSetSyncReply(String execStateID, int prevHints, BCTrace trace) {
        // Base status 2 is returned unchanged when no MDN is requested. Error paths OR in 0x80,
        // giving 2 | 0x80 = 130.
        int status = 2;
        String taskName = "IBAS2Handler.createAndSetSyncReply: ";

        if (trace.isDebug())
            trace.debug(taskName + "entered...");

        BusinessMessage bmsg = mMessageContext.getBusinessMsg();

        try {
            // Logging is initialised before anything else because the error paths below write to
            // mIBLogger. If it cannot be set up, the partner gets HTTP 403 and no further
            // processing happens.
            setupLogging(mMessageContext);
        } catch (Exception ex) {
            SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(mMessageContext, "403", "Error processing message.");
            mService.setSyncReply(reply);
            String msg = "Error in inbound message causing logging initialization problem in AS2 transport handler. Returning HTTP error 403.";
            trace.error(msg);
            trace.trace(ex);
            bmsg.setIBMessageError(true);
            resetTrace(trace, taskName, true);
            return status | 0x80;
        }

        // The AS2 settings are rebuilt from the message context on every call. Nothing is cached
        // between messages.
        IAS2Config as2config = getAS2Settings();
        String tpName = "<Unknown>";
        // mFromPartner may still be null if no participant lookup succeeded. The placeholder name
        // keeps the file storage and log calls working.
        if (mFromPartner != null) {
            tpName = mFromPartner.getName();
        }

        // Only the HTTP headers decide whether a sync MDN is expected. The body has not been
        // parsed at this point.
        boolean syncMDNRequest = isSyncReceiptRequest();

        Object as2msg = null;
        // Extraction is checked only when no combined stream was cached. If a stream exists,
        // as2msg stays null and processSyncMDNRequest relies on the cached stream.
        if (mPreProcessedMsg == null) {
            as2msg = MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, false, trace);
            if (as2msg == null) {
                bmsg.setIBMessageError(true);

                String errMsg = "Error extracting inbound AS2 message.";
                trace.error(errMsg);

                // Error code "699" and the UNPACKAGE_MSG category are reported with an advisory
                // before the 403 reply is built.
                BCEDIINTLogUtil.logErrorSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext,
                        "699", "UNPACKAGE_MSG", errMsg,
                        mService.getSmartRouteInformation(null, trace), trace);

                errMsg = "Returning HTTP error 403 for error while processing message.";
                SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(mMessageContext, "403", "Error processing message");
                mService.setSyncReply(reply);
                // The reply headers, not a body, are what gets stored to file and logged for this
                // sync reply.
                String replyInfo = reply.getHeaders();

                // Log msg
                EDIINTFileUtil.storeToFile(trace, as2config, replyInfo, tpName, mDocumentId, "in",
                        mService.getMsgServiceType());
                EDIINTLogUtil.logMessage(mIBLogger, mLoggerErrorStatus, "PACKAGE_SYNC_REPLY", errMsg,
                        replyInfo, trace);

                resetTrace(trace, taskName, true);
                return status | 0x80;
            }
        }

        // Without a sync MDN request, the partner is answered 200 OK straight away. The message
        // itself is processed later by setAsyncReplyContext, which runs fully because the
        // preprocessed flag is not set on this path.
        if (!syncMDNRequest) { // always 200 OK
            SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(mMessageContext, "200", "OK");
            mService.setSyncReply(reply);
            String msg = "AS2 MIME message received. Returning HTTP 200 OK.";
            if (trace.isDebug()) {
                trace.debug(taskName + msg);
            }

            // Log msg
            String replyInfo = reply.getHeaders();
            // Store msg
            EDIINTFileUtil.storeToFile(trace, as2config, replyInfo, tpName, mDocumentId, "in",
                    mService.getMsgServiceType());
            // Logged with the pending status, since at this point the message has only been
            // acknowledged at the HTTP level and not yet processed.
            EDIINTLogUtil.logMessage(mIBLogger, mLoggerPendingStatus, "PACKAGE_SYNC_REPLY", msg, replyInfo,
                    trace);

            resetTrace(trace, taskName, false);
            return status; // no errors for this handler
        } else if (trace.isDebug()) {
            trace.debug(taskName + "AS2 MIME message received. Synchronous MDN requested.");
        }

        // This flag makes setAsyncReplyContext return 8 immediately, so a message handled on the
        // sync path is not parsed and processed a second time.
        bmsg.setIBMessagePreprocessed();
        int retcode = processSyncMDNRequest(trace, as2config, as2msg);
        // processSyncMDNRequest returns 8 on success or 128 on failure. The caller therefore sees
        // 2 | 8 = 10 or 2 | 128 = 130, and the trace is reset with the error flag only in the
        // second case.
        if (retcode == 8) {
            resetTrace(trace, taskName, false);
        } else { // Otherwise, it is an error in processing message
            resetTrace(trace, taskName, true);
        }
        return status | retcode;
    }

    /**
     * Sets async reply context for inbound messages acting as server and client when
     * the TP is expecting an async MDN
     *
     * @param execStateID
     *            Execution state ID
     * @param prevHints
     *            Result of previous component
     * @param trace
     *            Debug trace
     * @return Bitmap indicating status of operation
     */
    public int setAsyncReplyContext(String execStateID, int prevHints, BCTrace trace) {
        // 8 is the normal result and 64 marks an error. The value may later be replaced by
        // handleAsyncMDN or processAsyncMDNRequest.
        int status = 8;

        BusinessMessage bmsg = mMessageContext.getBusinessMsg();

        // The sync path already processed this message and produced its MDN, so nothing is left to
        // do here.
        if ((bmsg != null) && bmsg.isIBMessagePreprocessed()) {
            return status;
        }

        // The partner name comes from the message context here, while the sync path uses
        // mFromPartner.
        String tpName = mMessageContext.getFromParticipantName();
        if (tpName == null) {
            tpName = "<Unknown>";
        }

        String taskName = "IBAS2Handler.setAsyncReplyContext: ";
        if (trace.isDebug()) {
            trace.debug(taskName + "entered...");
        }

        HashMap errorInfo = null;
        // An error flagged by an earlier stage skips parsing and processing, because every later
        // step runs only while errorInfo is null. The error is still reported in the advisory and,
        // if requested, in the async MDN.
        if (bmsg != null && bmsg.isIBMessageError()) {
            String errMsg = ErrorMessageFormatter.format("EDIINT_UNKNOWN_ERROR");
            trace.error(errMsg);
            errorInfo = ErrorObject.createError(errMsg, "UNKNOWN_MIME_MSG_ERROR", "699", taskName);
            status = 64;
        }

        boolean asyncMDNRequest = isReceiptRequest();
        IAS2Config as2config = getAS2Settings();

        Object as2msg = null;
        // This normally returns the combined stream cached by getMessageReceived. Null means
        // preprocessing failed there, and the two blocks below try again from freshly extracted
        // data.
        Object messageReceived = (InputStream) getMessageReceived(trace);

        if (errorInfo == null && messageReceived == null) {
            // Raw data is extracted only as the input for the retry below. If it is missing, the
            // message is flagged as failed with code "699".
            as2msg = MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, false, trace);
            if (as2msg == null) {
                bmsg.setIBMessageError(true);

                String errMsg = "Error extracting inbound AS2 message.";
                trace.error(errMsg);
                errorInfo = ErrorObject.createError(errMsg, "UNPACKAGE_MSG", "699", taskName);
                status = 64;
            }
        }

        if (errorInfo == null && messageReceived == null) {
            GatewayTransport transport = ((IBMessageContext) mMessageContext).getTransport();
            HashMap headers = ((HttpTransport) transport).getHeaders();

            String errmsg = "";
            try {
                // This is the second attempt at combining headers and body. An exception is turned
                // into a null result so that one error path handles both failure kinds.
                messageReceived = preprocessMIMEMessage(headers, as2msg);
            } catch (Exception e) {
                messageReceived = null;
                errmsg = e.getMessage();
            }
            if (messageReceived == null) {
                bmsg.setIBMessageError(true);
                String errMsg = "Error preprocessing AS2 message. " + errmsg;
                trace.error(errMsg);
                errorInfo = ErrorObject.createError(errMsg, "UNPACKAGE_MSG", "699", taskName);
                status = 64;
            }
        }

        if (errorInfo == null) {
            // The combined request is stored to file under the document ID, and the resulting file
            // name is recorded in the message context so later steps can refer to it.
            mInsituRequestFile = EDIINTFileUtil.storeToFile(trace, as2config, messageReceived, tpName, mDocumentId,
                    "in", mService.getMsgServiceType());
            MessageContextUtil.sUpdateRequestFile(mMessageContext, mInsituRequestFile);

            try {
                // Parsing happens here. Any exception from construction, initialisation or
                // algorithm setup is reported as an UNPACKAGE_MSG error with code "699".
                mIBMimeMessage = new AS2IBMimeMessage(messageReceived, mService.getMsgServiceType(), mDocumentId);
                if (mIBLogger == null) {
                    // initMessage needs a logger, so one is created here if no earlier step
                    // created it.
                    setupLogging(mMessageContext);
                }
                mIBMimeMessage.initMessage(mIBLogger, trace, getMDNStore(trace));

                GatewayTransport transport = ((IBMessageContext) mMessageContext).getTransport();
                HashMap headers = ((HttpTransport) transport).getHeaders();
                // The signing and MIC algorithms are fixed now from the request headers, before
                // processMessage and the MDN generation that rely on them.
                setupSigningAlgorithm(headers, mMessageContext);
            } catch (Exception e) {
                bmsg.setIBMessageError(true);
                String errMsg = "Error parsing request from Trading Partner. " + e.getMessage();
                trace.error(errMsg);
                errorInfo = ErrorObject.createError(errMsg, "UNPACKAGE_MSG", "699", taskName);
                status = 64;
            }
        }

        boolean getKeysAndCerts = false;
        // Credentials are looked up only when the parsed message is signed, encrypted or
        // compressed. Otherwise null key and certificate are passed to processMessage.
        if (mIBMimeMessage != null
                && (mIBMimeMessage.getSigned() || mIBMimeMessage.getEncrypted() || mIBMimeMessage.getCompressed())) {
            getKeysAndCerts = true;
        }
        // We will get the keys and certs whenever we will need to do some cyrpto
        IPrivateKeyCredential pkey = null;
        ICertificateCredential tpCredential = null;

        if (getKeysAndCerts) {
            IDocExchange dInfo = BCConfigHelper.getIBDocExchangeInfo(mMessageContext);
            // The private key comes from the inbound document exchange settings and is used to
            // decrypt. The partner certificate from the same settings is used to check the
            // sender's signature.
            pkey = BCConfigHelper.getDecryptionPrivateKey(dInfo);
            tpCredential = BCConfigHelper.getIBTPCertificate(dInfo);
        }

        if (errorInfo == null) {
            try {
                mIBMimeMessage.processMessage(pkey, tpCredential, tpName);
                MessageContextUtil.sUpdateSecurityInfo((IBMessageContext) mMessageContext, mIBMimeMessage);
                // The incoming message may itself be an MDN answering an earlier outbound message.
                // In that case handleAsyncMDN's result replaces status, and the request NR logging
                // and payload output steps are skipped.
                if (mIBMimeMessage.isMDNMessage()) {
                    mMDNResponseFile = mInsituRequestFile;
                    BCConfigHelper.setNRConfig((IBMessageContext) mMessageContext, as2config);
                    status = handleAsyncMDN(as2config, tpName, trace);
                } else {
                    // Non-repudiation logging of the request happens only when the configuration
                    // enables it, the message is signed, and the sender asked for a signed
                    // receipt.
                    boolean nrLogReq = as2config.NRofRequest();
                    if (nrLogReq && (mIBMimeMessage.getSigned()) && isSignedReceiptRequest()) {
                        try {
                            mIBMimeMessage.NRLogRequest();
                        } catch (EDIINTException ex) {
                            // A duplicate NR record is tolerated. The check looks at the
                            // sub-exception type first, then for "duplicate" in the exception's
                            // message, then in the sub-exception's message. For example, an
                            // exception whose message is "Duplicate entry" is lowercased, matches,
                            // and is ignored.
                            boolean dupMsg = false;

                            Exception subex = ex.getSubException();
                            if ((subex != null) && (subex instanceof DuplicateException)) {
                                dupMsg = true;
                            } else {
                                String exMsg = ex.getMessage();
                                String exMsg_lc = (exMsg == null) ? null : exMsg.toLowerCase();
                                if ((exMsg_lc != null) && (exMsg_lc.indexOf("duplicate") >= 0)) {
                                    dupMsg = true;
                                } else {
                                    if (subex != null) {
                                        exMsg = subex.getMessage();
                                    }
                                    exMsg_lc = (exMsg == null) ? null : exMsg.toLowerCase();
                                    if ((exMsg_lc != null) && (exMsg_lc.indexOf("duplicate") >= 0)) {
                                        dupMsg = true;
                                    }
                                }
                            }

                            // Any other NR logging failure is rethrown to the outer catch, which
                            // fails the whole message with status 64.
                            if (!dupMsg)
                                throw ex;

                            if (trace.isDebug())
                                trace.debug("Ignoring duplicate error while NR logging.");
                        }
                    }

                    // This prepares the processed payload that updateMessageContext reads next.
                    mIBMimeMessage.prepareOutput();
                }
            } catch (EDIINTException e) {
                bmsg.setIBMessageError(true);
                // Security details such as signature and encryption state are recorded even on
                // failure, so they appear alongside the error.
                MessageContextUtil.sUpdateSecurityInfo((IBMessageContext) mMessageContext, mIBMimeMessage);
                String errMsg = "Error processing AS2 message. ";
                trace.error(errMsg + e.getMessage());
                // The error info comes from the exception and may be null. Status 64 is set
                // anyway, and the check below tests status as well as errorInfo so that a failed
                // message is never recorded as processed.
                errorInfo = e.getErrorInfo();
                status = 64;
            }
        }

        if (errorInfo == null && status != 64) {
            // updateMessageContext stores the payload in the business message and returns its file
            // name. recordStatus then logs the outcome with that name.
            String fname = updateMessageContext(trace, as2config, tpName);
            recordStatus(trace, tpName, fname);
        }

        if (errorInfo != null) {
            BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext, errorInfo,
                    mService.getSmartRouteInformation(null, trace), trace);
        }

        // Both the raw extracted data and the combined stream are released here, after their last
        // use. as2msg is often null at this point.
        cleanup(as2msg, true);
        cleanup(messageReceived, true);

        if (asyncMDNRequest) {
            // When the sender asked for an MDN, the status from generating it replaces the
            // processing status. errorInfo is passed so the MDN can reflect a failed message.
            status = processAsyncMDNRequest(execStateID, tpName, as2config, errorInfo, trace);
        }

        // The parsed message is released and dropped so it does not carry over into a later call
        // on this handler.
        if (mIBMimeMessage != null)
            mIBMimeMessage.cleanup();
        mIBMimeMessage = null;

        if (status == 64) {
            resetTrace(trace, taskName, true);
        } else {
            resetTrace(trace, taskName, false);
        }
        return status;
    }

    /**
     * Indicates whether message is a sync receipt request or not
     *
     * @return TRUE if synchronous receipt request, FALSE otherwise
     */
    protected boolean isSyncReceiptRequest() {
        GatewayTransport transport = ((IBMessageContext) mMessageContext).getTransport();
        HashMap headers = ((HttpTransport) transport).getHeaders();
        // The sync and async checks read the same header map. MDNUtil decides from those headers
        // alone.
        return MDNUtil.isSyncMDNRequest(headers);
    }

    /**
     * Indicates whether message is a receipt request or not
     *
     * @return TRUE if receipt request, FALSE otherwise
     */
    protected boolean isReceiptRequest() {
        GatewayTransport transport = ((IBMessageContext) mMessageContext).getTransport();
        HashMap headers = ((HttpTransport) transport).getHeaders();
        return MDNUtil.mdnRequested(headers);
    }

    /**
     * Indicates whether the message is a signed receipt request or not
     */
    protected boolean isSignedReceiptRequest() {
        GatewayTransport transport = ((IBMessageContext) mMessageContext).getTransport();
        HashMap headers = ((HttpTransport) transport).getHeaders();
        // The result of this check decides whether the NR request is logged and whether the MDN is
        // signed.
        return MDNUtil.needsSignature(headers);
    }

    /**
     * Processes the request for the sync path and returns 8 on success or 128 on any failure. It
     * always leaves a SyncReply on the service, holding either the MDN or an HTTP error, and fills
     * the MDN post-processing fields.
     */
    protected int processSyncMDNRequest(BCTrace trace, IAS2Config as2config, Object as2msg) {
        int status = 8;
        BusinessMessage bmsg = mMessageContext.getBusinessMsg();
        // mFromPartner may be null here, as createAndSetSyncReply allows.
        String tpName = (mFromPartner != null) ? mFromPartner.getName() : "<Unknown>";
        HashMap errorInfo = null;

        String taskName = "IBAS2Handler.processSyncMDNRequest: ";
        if (trace.isDebug())
            trace.debug(taskName + "entered...");

        // Usually this is the cached combined stream. The block below retries preprocessing only
        // when it is null.
        Object messageReceived = (InputStream) getMessageReceived(trace);

        if (messageReceived == null) {
            GatewayTransport transport = ((IBMessageContext) mMessageContext).getTransport();
            HashMap headers = ((HttpTransport) transport).getHeaders();

            String errmsg = "";
            try {
                messageReceived = preprocessMIMEMessage(headers, as2msg);
            } catch (Exception e) {
                messageReceived = null;
                errmsg = e.getMessage();
            }
            if (messageReceived == null) {
                bmsg.setIBMessageError(true);
                String errMsg = "Error preprocessing AS2 message..." + errmsg;
                trace.error(errMsg);
                errorInfo = ErrorObject.createError(errMsg, "UNPACKAGE_MSG", "699", taskName);
                // 128 is the failure value for this path, compared with 64 on the async path.
                status = 128;
            }
        }

        if (errorInfo == null) {
            mInsituRequestFile = EDIINTFileUtil.storeToFile(trace, as2config, messageReceived, tpName, mDocumentId,
                    "in", mService.getMsgServiceType());
            MessageContextUtil.sUpdateRequestFile(mMessageContext, mInsituRequestFile);

            try {
                mIBMimeMessage = new AS2IBMimeMessage(messageReceived, mService.getMsgServiceType(), mDocumentId);
                // No logger is created here, unlike the async path. createAndSetSyncReply calls
                // setupLogging before reaching this method.
                mIBMimeMessage.initMessage(mIBLogger, trace, getMDNStore(trace));

                GatewayTransport transport = ((IBMessageContext) mMessageContext).getTransport();
                HashMap headers = ((HttpTransport) transport).getHeaders();
                setupSigningAlgorithm(headers, mMessageContext);
            } catch (Exception e) {
                bmsg.setIBMessageError(true);
                String errMsg = "Error parsing request from Trading Partner. " + e.getMessage();
                trace.error(errMsg);
                errorInfo = ErrorObject.createError(errMsg, "UNPACKAGE_MSG", "699", taskName);
                status = 128;
            }
        }

        boolean getKeysAndCerts = false;
        if (mIBMimeMessage != null
                && (mIBMimeMessage.getSigned() || mIBMimeMessage.getEncrypted() || mIBMimeMessage.getCompressed())) {
            getKeysAndCerts = true;
        }

        // We will get the keys and certs whenever we will need to do some cyrpto
        IPrivateKeyCredential pkey = null;
        ICertificateCredential tpCredential = null;

        if (getKeysAndCerts) {
            IDocExchange dInfo = BCConfigHelper.getIBDocExchangeInfo(mMessageContext);
            pkey = BCConfigHelper.getDecryptionPrivateKey(dInfo);
            tpCredential = BCConfigHelper.getIBTPCertificate(dInfo);
        }

        // Every message on this path is processed as a request. There is no check for an incoming
        // MDN as on the async path.
        if (errorInfo == null) {
            try {
                mIBMimeMessage.processMessage(pkey, tpCredential, tpName);
                mIBMimeMessage.prepareOutput();
            } catch (EDIINTException e) {
                bmsg.setIBMessageError(true);
                // The context is marked failed as well as the business message.
                mMessageContext.setMsgFailed(true);
                String errMsg = "Error processing AS2 message. ";
                trace.error(errMsg + e.getMessage());
                errorInfo = e.getErrorInfo();
                status = 128;
            }
        }

        // Security info is recorded whenever a parsed message exists, whether processing succeeded or failed.
        if (mIBMimeMessage != null)
            MessageContextUtil.sUpdateSecurityInfo((IBMessageContext) mMessageContext, mIBMimeMessage);

        // NR logging happens only after successful processing. A failure here is only traced and
        // does not change status, while on the async path a non-duplicate NR error fails the
        // message.
        if (errorInfo == null) {
            String fname = updateMessageContext(trace, as2config, tpName);
            recordStatus(trace, tpName, fname);
            boolean nrOfReq = as2config.NRofRequest();
            if (nrOfReq == true) {
                if ((mIBMimeMessage.getSigned()) && isSignedReceiptRequest()) {
                    try {
                        mIBMimeMessage.NRLogRequest();
                    } catch (Exception ex) {
                        String errMsg = "NR Log: Error logging signed receipt request. " + ex.getMessage();
                        trace.error(errMsg);
                        trace.error(ex);
                    }
                }
            }
        } else {
            // Log error and send advisory
            BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext, errorInfo,
                    mService.getSmartRouteInformation(null, trace), trace);
        }

        cleanup(as2msg, true);
        cleanup(messageReceived, true);

        byte[] smdnmsg = null;
        // The sender's headers decide whether the MDN is signed. The same flag later sets
        // mMDNSigned to "yes" or "no".
        String mdnType = isSignedReceiptRequest() ? "signed" : "unsigned";
        try {
            if (trace.isDebug()) {
                trace.debug(taskName + "Generating " + mdnType + " sync MDN...");
            }
            String hostEmailAddr = as2config.getFromAddress();
            Identity signingKey = null;
            String signingAlg = null;
            // The signing identity comes from the outbound document exchange settings. If the
            // message asks for the original identity and the signing key has one, that original
            // identity is used instead.
            if (mdnType.equals("signed")) {
                IDocExchange obDocInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext) mMessageContext);
                signingKey = BCConfigHelper.getSigningIdentity(obDocInfo);
                signingAlg = mIBMimeMessage.getSigningAlgorithm();
                if (mIBMimeMessage.getOriginalIdentity()) {
                    IPrivateKeyCredential skey = BCConfigHelper.getSigningKey(obDocInfo);
                    if (skey != null) {
                        Identity origKey = EDIINTCertUtil.maybeGetOriginal(skey);
                        if (origKey != null)
                            signingKey = origKey;
                    }
                }
            }
            // Errors from earlier steps are passed in as errorInfo. When it is non-null, the
            // stored MDN is marked as an error response below.
            smdnmsg = mIBMimeMessage.generateSyncMDN("http", hostEmailAddr, signingKey, signingAlg, errorInfo);
            if (trace.isDebug()) {
                String msg = "Generated " + mdnType + " sync MDN...";
                trace.debug(taskName + msg);
            }
            mMDNResponseFile = EDIINTFileUtil.storeToFile(trace, as2config, smdnmsg, tpName, mDocumentId, "in",
                    mService.getMsgServiceType());
            if (errorInfo != null) {
                mMDNErrorResponse = true;
            }
            mMDNReceipt = StringUtil.objectToString(smdnmsg);
        } catch (Exception ex) {
            bmsg.setIBMessageError(true);
            String errMsg = "Error generating synchronous MDN. ";
            HashMap syncErrorInfo = null;
            // A structured error from an EDIINTException is preferred. Otherwise a generic
            // ERROR_IN_MDN_TASK error with code "607" is built from the exception message.
            if (ex instanceof EDIINTException) {
                syncErrorInfo = ((EDIINTException) ex).getErrorInfo();
            }
            if (syncErrorInfo == null) {
                errMsg = errMsg + ex.getMessage();
                syncErrorInfo = ErrorObject.createError(errMsg, "ERROR_IN_MDN_TASK", "607", taskName);
            } else {
                errMsg = errMsg + (String) syncErrorInfo.get("EDIINT-error_description");
            }
            // A null MDN makes generateSyncReply build a plain HTTP error reply, and status
            // becomes 128.
            smdnmsg = null;
            BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext, syncErrorInfo,
                    mService.getSmartRouteInformation(null, trace), trace);
            trace.error(errMsg);
            status = 128;
        }

        boolean errrcpt = true;
        // The reply is set whether or not an MDN was built, so the partner always gets an HTTP
        // answer.
        SyncReply reply = generateSyncReply(trace, as2config, smdnmsg, tpName);
        mService.setSyncReply(reply);
        String statusCode = reply.getStatusCode();
        // The receipt is logged as an error receipt unless the reply carries status 200.
        if ((statusCode != null) && statusCode.equals("200")) {
            errrcpt = false;
        }
        if (smdnmsg != null) {
            mMDNPackaged = true;
            String logMsg = logSyncReceipt(trace, tpName, mdnType, smdnmsg, errrcpt);
            if (trace.isDebug()) {
                trace.debug(taskName + logMsg);
            }
        } else {
            // No MDN was produced, so only the HTTP error reply is logged and the context is
            // marked failed.
            String errMsg = "Error generating MDN. Sync reply with error code " + statusCode + " returned to TP.";
            String replyInfo = reply.getHeaders();
            EDIINTLogUtil.logMessage(mIBLogger, mLoggerErrorStatus, "PACKAGE_SYNC_REPLY", errMsg,
                    replyInfo, trace);
            mMessageContext.setMsgFailed(true);
        }

        // set post processing info
        mMDNTransport = mService.getMsgServiceType();
        mMDNSigned = mdnType.equals("signed") ? "yes" : "no";
        mMDNType = "Synchronous";

        if (mIBMimeMessage != null)
            mIBMimeMessage.cleanup();
        mIBMimeMessage = null;

        // The trace is reset without the error flag even on failure. createAndSetSyncReply resets
        // it again with the flag when the result is not 8.
        resetTrace(trace, taskName, false);
        return status;
    }

    /**
     * Returns true if extra crlf is required before boundary. false otherwise.
     *
     * @param headers
     *            Headers received on MIME message
     */
    protected boolean checkExtraCRLF(HashMap headers) {
        // The AS2 handler never asks for an extra CRLF before MIME boundaries. Being protected, a
        // subclass can override this.
        return false;
    }

    /**
     * Generates sync reply
     *
     * @param trace
     *            debug trace
     * @param as2config
     *            AS2 config
     * @param syncmdn
     *            Sync MDN
     * @param tpName
     *            trading partner name
     */
    protected SyncReply generateSyncReply(BCTrace trace, IAS2Config as2config, byte[] syncmdn, String tpName) {
        String taskName = "IBAS2Handler.generateSyncReply: ";
        if (trace.isDebug()) {
            trace.debug(taskName + "entered...");
        }

        SyncReply reply = null;
        BusinessMessage bmsg = mMessageContext.getBusinessMsg();
        // The status code and message from the parsed message default to 200 and OK when there is
        // no parsed message or it set none.
        String statusCode = (mIBMimeMessage != null) ? mIBMimeMessage.getStatusCode() : null;
        if (statusCode == null) {
            statusCode = "200";
        }
        String statusMsg = (mIBMimeMessage != null) ? mIBMimeMessage.getStatusMessage() : null;
        if (statusMsg == null) {
            statusMsg = "OK";
        }

        // The message is flagged as failed when there is no MDN, or when the parsed message
        // reported a status other than 200.
        if ((syncmdn == null) || !statusCode.equals("200")) { // kind of redundant
            bmsg.setIBMessageError(true);
        }

        // When an MDN exists, the HTTP reply is always 200 OK and any failure is reported inside
        // the MDN itself.
        if (syncmdn != null) {
            // Forget what statusCode and statusMsg were set to in mMimeMessage. set
            // statusCode & Msg
            // to what is in 'syncmdn'
            statusCode = "200";
            statusMsg = "OK";
            boolean removeContentLengthHeader = true;
            // The MDN bytes are split into a header table and a content body, with the
            // Content-Length header dropped. The headers become the HTTP reply headers and the
            // body becomes the reply message.
            HashMap splitMsg = MimeUtility.splitMIMEMessage(syncmdn, removeContentLengthHeader);
            if (splitMsg != null) {
                Hashtable headers = (Hashtable) splitMsg.get("headers");
                byte[] content = (byte[]) splitMsg.get(MimeUtility.CONTENT_LC);
                if (content != null) {
                    reply = new SyncReply(statusCode, statusMsg, mMessageContext, headers);
                    MessageData mdnreply = new MessageData(content);
                    mdnreply.setEncoding("UTF-8");
                    reply.setReplyMsg(mdnreply);
                }
            }
        }

        // This is the fallback when no MDN reply could be built. A missing MDN with status 200, or
        // an MDN that could not be split, becomes 500 "Internal system error". A non-200 status
        // such as "403" is kept and paired with "Configuration error".
        if (reply == null) {
            if (statusCode.equals("200")) {
                statusCode = "500";
                statusMsg = "Internal system error";
            } else {
                statusMsg = "Configuration error";
            }
            reply = HandlerUtil.sCreateHTTPSyncReply(mMessageContext, statusCode, statusMsg);
            bmsg.setIBMessageError(true);
            String msg = "Error generating sync MDN. " + statusMsg;
            // Log msg
            String replyInfo = reply.getHeaders();
            // Store msg
            EDIINTFileUtil.storeToFile(trace, as2config, replyInfo, tpName, mDocumentId, "in",
                    mService.getMsgServiceType());
            trace.error(msg);
        }
        resetTrace(trace, taskName, false);
        return reply;
    }

    /**
     * Fetch sender of inbound message
     *
     * @param pstore
     *            Partner Profile store
     * @param execStateID
     *            Execution state ID
     * @param prevHints
     *            Result of previous component
     * @param trace
     *            Debug trace
     * @return Sender of inbound message
     */
    public IParticipant fetchFromParticipant(IPProfileStore pstore, String execStateID, int prevHints, BCTrace trace) {
        // Lookup is lazy and shared with fetchToParticipant, so one successful call fills both
        // partners. If no protocol binding is found, both stay null and every later call tries
        // again.
        if (mFromPartner == null) {
            fetchParticipants();
        }
        return mFromPartner;
    }

    /**
     * Fetch receiver of inbound message
     *
     * @param pstore
     *            Partner Profile store
     * @param execStateID
     *            Execution state ID
     * @param prevHints
     *            Result of previous component
     * @param trace
     *            Debug trace
     * @return Receiver of inbound message
     */
    public IParticipant fetchToParticipant(IPProfileStore pstore, String execStateID, int prevHints, BCTrace trace) {
        if (mToPartner == null) {
            fetchParticipants();
        }
        return mToPartner;
    }

    /**
     * Validate inbound message
     *
     * @param execStateID
     *            Execution state ID
     * @param prevHints
     *            Result of previous component
     * @param trace
     *            Debug trace
     * @return TRUE if message is valid, FALSE otherwise
     */
    public boolean validateMessage(String execStateID, int prevHints, BCTrace trace) {
        // No AS2-specific validation is done, so every message passes this step.
        return true;
    }

    /**
     * Fetch hibernation ID
     *
     * @param execStateID
     *            Execution state ID
     * @param prevHints
     *            Result of previous component
     * @param trace
     *            Debug trace
     * @return Hibernation ID
     */
    public String fetchHibernationID(String execStateID, int prevHints, BCTrace trace) {
        // No hibernation ID is used for inbound AS2 messages.
        return null;
    }

    protected void fetchParticipants() {
        GatewayTransport transport = ((IBMessageContext) mMessageContext).getTransport();
        HashMap headers = ((HttpTransport) transport).getHeaders();
        // The header names are lowercased before lookup, so the map is expected to hold lower-case
        // keys such as "as2-to".
        String headerTo = (String) headers.get("AS2-To".toLowerCase());
        String headerFrom = (String) headers.get("AS2-From".toLowerCase());

        String as2_to = null;
        String as2_from = null;
        // Extraction failures are ignored. Any identifier not yet extracted stays null and is
        // passed to the binding lookup as null.
        try {
            as2_to = AS2Header.extractAS2HeaderOnInbound(headerTo);
            as2_from = AS2Header.extractAS2HeaderOnInbound(headerFrom);
        } catch (Exception e) {
        }

        IConfigReader reader = mMessageContext.getConfigReader();

        String protocol = mMessageContext.getProtocolName();

        // The config reader fills this array: index 0 is the receiving participant and index 1 the
        // sending one, which matches the swapped order of the AS2-To and AS2-From arguments.
        IParticipant result[] = new IParticipant[2];
        IProtocolBinding pbinding = null;
        pbinding = reader.getProtocolBinding(as2_to, as2_from, protocol, result);

        // Partners are assigned only when a binding exists, so a failed lookup leaves any earlier
        // values untouched.
        if (pbinding != null) {
            mToPartner = result[0];
            mFromPartner = result[1];
        }
    }

    /**
     * Fetch AS2 settings
     */
    protected IAS2Config getAS2Settings() {
        // A new settings object is built on each call from the AS2 configuration in the message
        // context. Each setter copies one value across.
        IAS2Config as2config = new AS2ConfigInfo();
        AS2ConfigHelper chelper = new AS2ConfigHelper(mMessageContext);

        // First get 'from' address
        String fromAddr = chelper.getFromEmailAddress();
        as2config.setFromAddress(fromAddr);

        // Get non-repudiation of request
        boolean nrOfReq = BCConfigHelper.sNRofRequest((IBMessageContext) mMessageContext);
        as2config.NRofRequest(nrOfReq);

        // Get retry count
        int retryCount = chelper.getReplyRetryCount();
        as2config.setReplyRetryCount(retryCount);

        // Get retry interval
        int retryInterval = chelper.getReplyRetryInterval();
        as2config.setReplyRetryInterval(retryInterval);

        // Get timeout
        int socketTimeout = chelper.getReplySocketTimeout();
        as2config.setReplySocketTimeout(socketTimeout);

        // Filename preservation
        boolean fnamePreserve = chelper.getFilenamePreservation();
        as2config.setFilenamePreservation(fnamePreserve);

        return as2config;
    }

    public void setupSigningAlgorithm(HashMap headers, MessageContext msgCxt) {
        // "sha1" is the default. A MIC algorithm requested in the headers overrides it.
        String signingAlg = "sha1";
        String micalg = MimeUtility.sGetSignedReceiptMicAlg(headers);
        if (micalg != null) {
            signingAlg = micalg;
        }
        // When the headers name no algorithm and the inherited mDigAlgEnabled flag is set, the
        // outbound document exchange setting is used instead of the default.
        if ((micalg == null) && mDigAlgEnabled) {
            IDocExchange obDocInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext) mMessageContext);
            signingAlg = BCConfigHelper.getSigningAlgorithm(obDocInfo);
        }
        // The same algorithm is used for signing the MDN and for computing the MIC, so
        // mIBMimeMessage must already exist when this is called.
        mIBMimeMessage.setSigningAlgorithm(signingAlg); // set the algorithm
        mIBMimeMessage.setMicAlgorithm(signingAlg);
    }

    protected void recordStatus(BCTrace trace, String tpName, String fname) {
        String msgType = "AS2";
        // This reads the processed payload, so it must run after processMessage and
        // updateMessageContext.
        Object pmsg = mIBMimeMessage.getProcessedMessage();

        // The inherited logResults builds the status text. The compression note below is added to
        // the debug output only.
        String statusMsg = logResults(trace, tpName, msgType, pmsg, fname);
        if (trace != null) {
            String msgDesc3 = null;
            BusinessMessage bmsg = mMessageContext.getBusinessMsg();
            // Only compressed messages get the extra note. For example, the text gets "Message
            // compression order was " plus the stored order value appended.
            if (bmsg.isOBMessageCompressed()) {
                msgDesc3 = "Message compression order was " + bmsg.getOBCompressionOrder();
            }
            if (msgDesc3 != null)
                statusMsg = statusMsg + msgDesc3;
            if (trace.isDebug()) {
                trace.debug(statusMsg);
            }
        }
    }

    /**
     * Set inbound message data in BusinessMessage.
     *
     * @param bmsg
     *            BusinessMessage
     * @param mcfg
     *            MIME message configuration
     * @param tpName
     *            trading partner name
     * @param trace
     *            debug trace
     * @return filename containing the message data (if localized)
     */
    protected String setBusinessMsgData(BusinessMessage bmsg, IMIMEConfig mcfg, String tpName, BCTrace trace) {
        // The payload file name comes from the parsed MIME message. The preserve setting comes
        // from the AS2 config, so mcfg must be an IAS2Config.
        Object pmsg = mIBMimeMessage.getProcessedMessage();
        String pmsgFilename = mIBMimeMessage.getPayloadFilename();
        boolean fnamePreserve = ((IAS2Config) mcfg).getFilenamePreservation();

        if (pmsg == null) { // It should not happen
            return null;
        } else if (!fnamePreserve) { // store filename as attribute
            String fname = super.setBusinessMsgData(bmsg, mcfg, tpName, trace);
            if (pmsgFilename != null) {
                MessageData mdata = bmsg.getMessage();
                mdata.setOriginalFileName(pmsgFilename); // store original filename in MessageData object
            }
            return fname;
        }

        // fnamePreserve is set true, use the payload filename
        if (pmsgFilename == null) { // but no payload filename is set
            // Preservation is on but the message named no file, so default storage is used.
            return super.setBusinessMsgData(bmsg, mcfg, tpName, trace);
        } else if (mInsituEnabled) {
            // When in-situ storage is enabled, copies are stored first. The payload is then still
            // saved under its own name below.
            storeInsituFiles(pmsg, mcfg, tpName, trace);
        }

        // Save processed payload under its payload filename
        String fullFilename = saveExtractedPayload(pmsg, pmsgFilename, tpName, mDocumentId);

        if (fullFilename == null) {
            String errmsg = "Error storing extracted inbound data into file. Storing extracted inbound data as a data object.";
            trace.warn(errmsg);
        } else if (pmsg instanceof BufferedFileInputStream) {
            ((BufferedFileInputStream) pmsg).deleteFile(true);
            mIBMimeMessage.removeProcessedMessage(true);
        }

        // Remove file reference of received data, if it exists
        if (bmsg.getMessage() != null) {
            if (bmsg.getMessage().isMsgAReference()) {
                String filename = bmsg.getMessage().getMsgReference();
                FileUtil.sDeleteFile(filename, trace);
            }
        }

        MessageData mdata = null;
        if (fullFilename == null) {
            // If the file could not be saved, the payload object itself is kept in the message
            // instead of a file reference.
            mdata = new MessageData(pmsg);
        } else {
            // The message references the saved file by full path and keeps the payload file name.
            mdata = new MessageData(fullFilename, pmsgFilename, false);
        }
        bmsg.setMessage(mdata);

        return fullFilename;
    }

    protected String saveExtractedPayload(Object pmsg, String pmsgFilename, String tpName, String docId) {
        // The shared temp directory comes from getSharedTempDir, which a subclass may override.
        String directory = getSharedTempDir();

        return EDIINTFileUtil.sSavePreservedFile(pmsg, directory, pmsgFilename, tpName, docId);
    }

    /**
     * Builds the async MDN and, on success, a reply context describing where and how to send it.
     * It returns 8 | 4 = 12 when the MDN was generated and 64 on any failure. A failure after
     * generation replaces the 12 with 64.
     */
    protected int processAsyncMDNRequest(String execStateID, String tpName, IAS2Config as2config, HashMap errorInfo,
            BCTrace trace) {
        String taskName = "IBAS2Handler.processAsyncMDNRequest: ";
        if (trace.isDebug())
            trace.debug(taskName + "entered...");

        int status = 8;

        BusinessMessage bmsg = mMessageContext.getBusinessMsg();
        // The signed or unsigned choice decides the signing key, the receipt request label and
        // mMDNSigned.
        String mdnType = isSignedReceiptRequest() ? "signed" : "unsigned";

        // Generate Async MDN
        byte[] amdnmsg = null;
        try {
            if (trace.isDebug()) {
                trace.debug(taskName + "Generating " + mdnType + " async MDN...");
            }
            String hostEmailAddr = as2config.getFromAddress();
            IParticipant tp = mMessageContext.getFromParticipant();
            // Now configure SMTP
            IProxyInfo smtpProxy = BCConfigHelper.sGetSMTPProxyInfo(mMessageContext, tp);
            String hostEmailSrvr = null;
            String smtpUser = null;
            String smtpPasswd = null;
            if (smtpProxy != null) {
                hostEmailSrvr = smtpProxy.getHost();
                smtpUser = smtpProxy.getUsername();
                smtpPasswd = smtpProxy.getPasswordAsString();
            }
            Identity signingKey = null;
            // The algorithm fixed earlier by setupSigningAlgorithm is read even for unsigned MDNs.
            String signingAlg = mIBMimeMessage.getSigningAlgorithm();
            if (mdnType.equals("signed")) {
                IDocExchange obDocInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext) mMessageContext);
                signingKey = BCConfigHelper.getSigningIdentity(obDocInfo);
                if (mIBMimeMessage.getOriginalIdentity()) {
                    IPrivateKeyCredential skey = BCConfigHelper.getSigningKey(obDocInfo);
                    if (skey != null) {
                        Identity origKey = EDIINTCertUtil.maybeGetOriginal(skey);
                        if (origKey != null)
                            signingKey = origKey;
                    }
                }
            }
            amdnmsg = mIBMimeMessage.generateAsyncMDN(hostEmailAddr, hostEmailSrvr, smtpUser, smtpPasswd, signingKey,
                    signingAlg, errorInfo);
            if (trace.isDebug()) {
                String msg = "Generated " + mdnType + " async MDN...";
                trace.debug(taskName + msg);
            }
            mMDNResponseFile = EDIINTFileUtil.storeToFile(trace, as2config, amdnmsg, tpName, mDocumentId, "in",
                    mService.getMsgServiceType());
            if (errorInfo != null) {
                mMDNErrorResponse = true;
            }
            mMDNReceipt = StringUtil.objectToString(amdnmsg);
            // 4 is ORed onto 8 only after the MDN was generated and stored.
            status |= 4;
        } catch (Exception ex) {
            bmsg.setIBMessageError(true);
            String errMsg = "Error generating async MDN. Please check your Host and Trading Partner configurations.";
            trace.error(errMsg);
            trace.error("Exception details: " + ex.getMessage());
            HashMap asyncErrorInfo = null;
            // A structured error from an EDIINTException is preferred. Otherwise a generic error
            // with code "607" is built from the fixed message.
            if (ex instanceof EDIINTException) {
                asyncErrorInfo = ((EDIINTException) ex).getErrorInfo();
            }
            if (asyncErrorInfo == null) {
                asyncErrorInfo = ErrorObject.createError(errMsg, "ERROR_IN_MDN_TASK", "607", taskName);
            }
            amdnmsg = null;
            BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext, asyncErrorInfo,
                    mService.getSmartRouteInformation(null, trace), trace);
            status = 64;
        }

        // get receipt URL
        String asyncURL = null;
        if (amdnmsg != null) {
            // An MDN with no return URL from the request cannot be delivered, so it is dropped and
            // status becomes 64.
            asyncURL = mIBMimeMessage.getAsyncURL();
            if (asyncURL == null) {
                bmsg.setIBMessageError(true);
                String errMsg = "Error returning async MDN to Trading Partner. Message from Trading Partner did not contain a return receipt URL. Please contact your Trading Partner.";
                HashMap asyncErrorInfo = ErrorObject.createError(errMsg, "ERROR_IN_MDN_TASK", "607", taskName);
                amdnmsg = null;
                BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext, asyncErrorInfo,
                        mService.getSmartRouteInformation(null, trace), trace);
                status = 64;
            }
        }

        if (amdnmsg != null) {
            // Log the async MDN
            String logMsg = logReceipt(trace, tpName, mdnType, asyncURL, amdnmsg);
            if (trace.isDebug()) {
                trace.debug(taskName + logMsg);
            }

            // Do the following only if Async MDN was successfully generated

            // Now set its type and transport type
            String msgtype = "AS2_HTTP";
            // The reply message type follows the requested transport: HTTPS gives AS2_HTTPS and
            // EMAIL gives AS1. Anything else, including null, stays AS2_HTTP.
            String asyncTransport = mIBMimeMessage.getAsyncTransportType();
            if (asyncTransport != null) {
                if (asyncTransport.equals("HTTPS")) {
                    msgtype = "AS2_HTTPS";
                } else if (asyncTransport.equals("EMAIL")) {
                    msgtype = "AS1";
                }
            }

            // Create MessageData with this mdn for downstream use
            MessageData amdndata;
            // HTTP and HTTPS replies carry the raw MDN bytes. Any other transport, including
            // email, carries the MIME message built by the parsed message.
            if ("HTTP".equals(asyncTransport) || "HTTPS".equals(asyncTransport)) {
                amdndata = new MessageData(amdnmsg);
            } else {
                MimeMessage mmsg = mIBMimeMessage.getAsyncMDNMimeMessage();
                amdndata = new MessageData(mmsg);
            }

            // The service creates the reply context from this data. It is then fetched back and
            // cast to IBMsgReplyContext to fill in the sending details.
            mService.setReplyContext(execStateID, amdndata, trace);
            IBMsgReplyContext replyCxt = (IBMsgReplyContext) mService.getMsgReplyContext();

            replyCxt.isPackaged(true);
            replyCxt.setDocumentID(mIBLogger.getDocumentId());
            replyCxt.setMessageType(msgtype);
            if (trace.isDebug())
                trace.debug(taskName + "Async message type= " + msgtype);
            if (asyncURL != null) {
                replyCxt.setOBUrl(asyncURL);
                if (trace.isDebug())
                    trace.debug(taskName + "Async URL= " + asyncURL);
            }
            TransportConfigWrapper trInfo = null;
            // Timeout, retry count and retry interval come from the AS2 settings built by
            // getAS2Settings. They apply only to the HTTP and HTTPS wrappers.
            int timeout = as2config.getReplySocketTimeout();
            int retry = as2config.getReplyRetryCount();
            int retryInterval = as2config.getReplyRetryInterval();

            // Configure transport for the reply
            if ("HTTP".equals(asyncTransport)) {
                // Automatic headers are switched off, since the MDN already carries its own
                // headers.
                trInfo = new HttpConfigWrapper(asyncURL);
                ((HttpConfigWrapper) trInfo).setAutoGenHeaders(false);
                ((HttpConfigWrapper) trInfo).setRetryCount(retry);
                ((HttpConfigWrapper) trInfo).setTimeout(timeout);
                ((HttpConfigWrapper) trInfo).setRetryInterval(retryInterval);
                IParticipant tp = mMessageContext.getFromParticipant();
                // Now configure HTTP
                IProxyInfo pinfo = BCConfigHelper.sGetHTTPProxyInfo(mMessageContext, tp);
                if (pinfo != null)
                    trInfo.setProxyInfo(pinfo);
            } else if ("HTTPS".equals(asyncTransport)) {
                // HTTPS adds a client identity for authentication, when one is configured, and
                // requires the partner's SSL server certificate.
                trInfo = new HttpsConfigWrapper(asyncURL);
                ((HttpsConfigWrapper) trInfo).setAutoGenHeaders(false);
                ((HttpsConfigWrapper) trInfo).setRetryCount(retry);
                ((HttpsConfigWrapper) trInfo).setTimeout(timeout);
                ((HttpsConfigWrapper) trInfo).setRetryInterval(retryInterval);
                IParticipant tp = mMessageContext.getFromParticipant();
                // Now configure HTTP
                IProxyInfo pinfo = BCConfigHelper.sGetHTTPProxyInfo(mMessageContext, tp);
                if (pinfo != null)
                    trInfo.setProxyInfo(pinfo);
                // Pass credentials for POSTing response
                IPrivateKeyCredential HTTPSCAKey = BCConfigHelper.getIBHTTPSCACertificate(mMessageContext);
                if (HTTPSCAKey != null)
                    ((HttpsConfigWrapper) trInfo).setAuthenticationIdentity(HTTPSCAKey);
                // Pass server cert for POST response
                ICertificateCredential sslCert = BCConfigHelper.getIBTPSSLCertificate(mMessageContext);
                if (sslCert != null) {
                    ((HttpsConfigWrapper) trInfo).setRemoteServerIdentity(sslCert);

                } else {
                    // A missing server certificate sets status 64. The rest of this block still
                    // runs, so the reply context is filled in anyway.
                    bmsg.setIBMessageError(true);
                    String errMsg = "Error returning async MDN to Trading Partner. AS2 Remote Server Certificate setting, used when sending messages via HTTPS, is missing. Please review your Business Agreement settings.";
                    HashMap asyncErrorInfo = ErrorObject.createError(errMsg, "SEND_TO_TP", "607", taskName);
                    amdnmsg = null;
                    BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext,
                            asyncErrorInfo, mService.getSmartRouteInformation(null, trace), trace);
                    status = 64;
                }
            } else if ("EMAIL".equals(asyncTransport)) {
                // For email, the return URL is passed to the SMTP wrapper. A missing SMTP server
                // setting is an error with code "607".
                trInfo = new SmtpConfigWrapper(asyncURL);
                IParticipant tp = mMessageContext.getFromParticipant();
                // Now configure SMTP
                String smtpServer = BCConfigHelper.sGetSMTPProxyServer(mMessageContext, tp);
                if (smtpServer != null) {
                    ((SmtpConfigWrapper) trInfo).setServer(smtpServer);
                } else {
                    bmsg.setIBMessageError(true);
                    String errMsg = "Error returning async MDN to Trading Partner. SMTP Server settings, used when sending messages via email, are missing. Please review your Outbound Proxy Settings under System Settings.";
                    HashMap asyncErrorInfo = ErrorObject.createError(errMsg, "SEND_TO_TP", "607", taskName);
                    amdnmsg = null;
                    BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext,
                            asyncErrorInfo, mService.getSmartRouteInformation(null, trace), trace);
                    status = 64;
                }
            }
            // trInfo is null when the transport type is none of HTTP, HTTPS or EMAIL.
            replyCxt.setDestTransport(trInfo);

            String recReq = mdnType.equals("signed") ? "Async Signed" : "Async Unsigned";
            replyCxt.setReceiptRequest(recReq);

            // The MDN text, stored file and error flag are copied from the handler fields into the
            // reply context for post-processing.
            replyCxt.setMDNReceipt(mMDNReceipt);
            replyCxt.setMDNResponseFile(mMDNResponseFile);
            replyCxt.setMDNErrorResponse(mMDNErrorResponse);

            // Set Post processing info
            mMDNType = "Asynchronous";
            // Each post-processing field is set both on the handler and on the reply context.
            replyCxt.setMDNType(mMDNType);
            mMDNTransport = msgtype;
            replyCxt.setMDNTransport(mMDNTransport);
            mMDNSigned = mdnType.equals("signed") ? "yes" : "no";
            replyCxt.setMDNSigned(mMDNSigned);
            mMDNPackaged = true;
            replyCxt.setMDNPackaged(mMDNPackaged);

            // The partners are swapped because the MDN travels back from this host to the original
            // sender.
            replyCxt.setToPartner(mMessageContext.getFromParticipant());
            replyCxt.setFromPartner(mMessageContext.getToParticipant());
            replyCxt.setOperationID(mMessageContext.getOperationID());
        }
        return status;
    }

    protected String getSharedTempDir() {
        // The shared temp directory comes from system properties and is used as the target folder
        // for preserved payload files.
        return PropertyUtil.sGetBCSharedTempDir();
    }

}
