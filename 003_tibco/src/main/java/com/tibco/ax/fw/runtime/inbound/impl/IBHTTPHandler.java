/*
 * Handles an inbound message that arrived over HTTP. It joins the transport's HTTP headers with
 * the received body into a pre-processed MIME stream, answers the sender synchronously with HTTP
 * 200 or 403, and then unpackages the message. The pre-processed stream is cached in
 * mPreProcessedMsg so that getMessageReceived, setAsyncReplyContext and unpackageInboundMessage
 * build it at most once, and setAsyncReplyContext cleans it up and nulls it once unpackaging ends.
 * The Content-Type header decides whether the body is unpackaged as MIME or passed through as
 * plain data. Steps return integer status hints, such as 8 when unpackaging completes and 64 when
 * it fails.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.db.DuplicateException;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.inbound.HTTPIBMimeMessage;
import com.tibco.ax.fw.ediint.outbound.MIMEConfigInfo;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.ediint.util.EDIINTLogUtil;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTLogUtil;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.BCTrace;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

public class IBHTTPHandler extends IBMIMEHandler {
	static final long serialVersionUID = -4786401164892220793L;

	/**
	 * Cached headers-plus-body stream, null until first built. It is transient, so it is not
	 * serialized with the handler.
	 */
	protected transient InputStream mPreProcessedMsg = null;

	public IBHTTPHandler(IBMSHService service) {
	     super(service);
	}

    /**
     * Builds the pre-processed message on first call and returns it rewound. If preprocessing
     * throws, the field stays null, the reset below throws and is swallowed, and the caller gets
     * null.
     */
    public Object getMessageReceived(BCTrace trace) {
        // Combine the HTTP headers and the HTTP data stream into the
        // pre-processed message.
        if (mPreProcessedMsg == null) {
            // The raw extracted copy is only needed to build the combined stream, so it is cleaned
            // up right after.
            Object ibmsg = MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, 
                                                                             false, trace);
            try {
                GatewayTransport transport = ((IBMessageContext)mMessageContext).getTransport();
                HashMap headers = ((HttpTransport)transport).getHeaders();
                mPreProcessedMsg = preprocessMIMEMessage(headers, ibmsg);
            } catch (Exception ex) {
                String errMsg = "Error combining HTTP headers and content. " + 
                    ex.getMessage();
                trace.error(errMsg);
                trace.error(ex);
                mPreProcessedMsg = null;
            }
            // Runs whether or not preprocessing succeeded; only the combined stream is kept.
            cleanup(ibmsg, false);
        }
        try {
            // Rewinds so every caller reads from the start; any failure, including a null field,
            // is ignored.
            mPreProcessedMsg.reset();
        }
        catch (Exception ex) {}
        return mPreProcessedMsg;
    }

    /**
     * Sets the synchronous HTTP reply before the body is unpackaged, so later crypto errors reach
     * the partner by advisory, not through this reply. It returns 2 on success; either failure
     * returns 2 | 0x80 = 130 with a 403 reply and the business message flagged as an error.
     */
    public int createAndSetSyncReply(String execStateID, int prevHints,
                                     BCTrace trace) {
        int status = 2;
        String taskName = "IBHTTPHandler.createAndSetSyncReply: ";
        if (trace.isDebug())
            trace.debug(taskName + "entered...");
        BusinessMessage bmsg = mMessageContext.getBusinessMsg();
        String msgType = mService.getMsgServiceType();
        try {
            // Must succeed first, because the log calls below use mIBLogger.
            setupLogging(mMessageContext);
        } catch (Exception ex) { // problem with logging initialization
            SyncReply reply = HandlerUtil.sCreateHTTPSyncReply(mMessageContext,
                                                               "403", "Error processing message.");
            mService.setSyncReply(reply);

            String msg = "Error in inbound " + msgType +
                    " message causing logging initialization problem in HTTP transport handler." +
                    " Returning HTTP error 403.";
            trace.error(msg);
            trace.trace(ex);
            bmsg.setIBMessageError(true);
            resetTrace(trace, taskName, true);
            return (status | 0x80);
        }
        // Only when nothing was pre-processed yet does it check that a body exists; the extracted
        // copy is released at once.
        if (mPreProcessedMsg == null) {
            // check if inbound message is null
            Object ibmsg =
                MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, false, trace);
            if (ibmsg == null) {
                SyncReply reply =
                    HandlerUtil.sCreateHTTPSyncReply(mMessageContext, "403",
                                                     "Error processing message");
                mService.setSyncReply(reply);

                String msg = "Error extracting inbound " + msgType +
                        " message. Returning HTTP error 403.";
                trace.error(msg);
                bmsg.setIBMessageError(true);

                // log message
                String replyInfo = reply.getHeaders();
                // Failures are logged under the error status; the 200 path below uses the pending
                // status.
                EDIINTLogUtil.logMessage(mIBLogger, mLoggerErrorStatus,
                                         "PACKAGE_SYNC_REPLY",
                                         msg, replyInfo, trace);

                resetTrace(trace, taskName, true);
                return (status | 0x80);
            }
            cleanup(ibmsg, false);
        }

        SyncReply reply =
            HandlerUtil.sCreateHTTPSyncReply(mMessageContext, "200", "OK");
        mService.setSyncReply(reply);

        String msg = msgType + " message received. Returning HTTP 200 OK.";
        if (trace.isDebug())
            trace.debug(taskName + msg);

        // log message
        String replyInfo = reply.getHeaders();
        EDIINTLogUtil.logMessage(mIBLogger, mLoggerPendingStatus,
                                 "PACKAGE_SYNC_REPLY",
                                 msg, replyInfo, trace);

        resetTrace(trace, taskName, false);
        return status;
    }

    /**
     * Nothing to post-process for HTTP; it always reports 8.
     */
    public int postprocessMSH(String execStateID, int prevHints,
                              BCTrace trace) {
        return 8;
    }

 /**
  * Main unpackaging step. With a MIME content type and a cached stream, data is re-extracted only
  * for a by-reference message, and unpackaging otherwise works from the cache. Any other case
  * fetches the plain body and returns 64 if it is null. For example, a signed message with no
  * cached stream takes the plain branch, and its body is then pre-processed inside
  * unpackageInboundMessage.
  */
 public int setAsyncReplyContext(String execStateID,
                                 int prevHints,
                                 BCTrace trace) {
     int status = 8;
     String taskName = "IBHTTPHandler.setAsyncReplyContext: ";
     if (trace.isDebug())
         trace.debug(taskName + "entered...");
     IMIMEConfig httpconfig = getHTTPSettings();
     // fetch FromParticipant
     String tpName = "<Unknown> partner";
     // Uses a partner already fetched by fetchFromParticipant before asking the context.
     if (mFromPartner == null)
         mFromPartner = mMessageContext.getFromParticipant();
     if (mFromPartner != null)
         tpName = mFromPartner.getName();
     if (tpName == null) // should not happen
         tpName = "<Unknown> partner";


     BusinessMessage bmsg = mMessageContext.getBusinessMsg();
     String msgType = mService.getMsgServiceType();
     
     // check if root message is MIME packaged
     boolean mimeMessage = checkForMimeMessage();
     Object ibmsg = null;
     // use the pre-processed message
     if (mimeMessage && mPreProcessedMsg != null) {
         // Always true here, since the outer test already requires mimeMessage.
         if (mimeMessage) {
             MessageData mdata = bmsg.getMessage();
             // Re-extraction happens only when the message data is held by reference; an in-memory
             // body leaves ibmsg null.
             if (mdata != null && mdata.isMsgAReference()) {
                 ibmsg =
                     MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, 
                                                                  false, trace);
             }
         }
     }
     else {
         // Reached for non-MIME content and also for MIME content without a cached stream.
         ibmsg = getPlainMessage(trace);
         if (ibmsg == null) {
             bmsg.setIBMessageError(true);
             String errMsg =
                 "Error extracting inbound " + msgType + " message.";
             trace.error(errMsg);
             
             // send advisory
             BCEDIINTLogUtil.logErrorSendAdvisory(mIBLogger, (IBMessageContext)mMessageContext, 
                                 "699",
                                 "UNPACKAGE_MSG", errMsg, 
                                 mService.getSmartRouteInformation(null, trace), trace);
             
             // The cached stream is released on this failure path too, so it never outlives the
             // call.
             if (mPreProcessedMsg != null) {
                 cleanup(mPreProcessedMsg, true);
                 mPreProcessedMsg = null;
             }
             resetTrace(trace, taskName, true);
             return 64;
         }
     }
     
     if (mimeMessage) {
         // Status is 8 or 64 from unpackaging; the cache is cleared afterwards in either case.
         status = unpackageInboundMessage(httpconfig, ibmsg, tpName, trace);
         cleanup(ibmsg, false); // cleanup ibmsg
         if (mPreProcessedMsg != null) {
             cleanup(mPreProcessedMsg, true);
             mPreProcessedMsg = null;
         }
     } else {
         // A plain body is only logged as unpackaged; a logging failure is ignored and status
         // stays 8.
         try {
             String logMsg1 = msgType + " message from " + tpName +
                 " unpackaged. ";
             String logMsg2 = "The message was not signed and not encrypted.";
             String desc = logMsg1 + logMsg2;
             EDIINTLogUtil.logMessage(mIBLogger, mLoggerPendingStatus,
                                      "UNPACKAGE_MSG",
                                      desc, ibmsg, trace);
             if (trace.isDebug())
                 trace.debug(taskName + desc);
         }
         /* Ignore exc */
         catch (Exception ex) {
         }
         cleanup(ibmsg, false);
         // Moves a ".tmp" by-reference body into the shared temp directory before the cache is
         // dropped.
         renameLargeFile(trace);
         if (mPreProcessedMsg != null) {
             cleanup(mPreProcessedMsg, true);
             mPreProcessedMsg = null;
         }
     }

     // The error flag is passed to resetTrace for any status other than 8.
     if (status == 8)
         resetTrace(trace, taskName, false);
     else
         resetTrace(trace, taskName, true);
     
     return status;
 }

     protected void renameFile(BCTrace trace) {
         // no op
     }
     
    /**
     * Parses and unpackages a MIME request. It pre-processes if needed, builds an
     * HTTPIBMimeMessage, decrypts and verifies with the doc-exchange keys, splits multipart/mixed
     * content into the shared temp dir, optionally NR-logs the signed request, and prepares
     * output. It returns 8, or 64 after flagging the message and sending an advisory; after the
     * crypto step, mIBMimeMessage is cleaned up and nulled in both cases.
     */
    protected int unpackageInboundMessage(IMIMEConfig httpconfig, Object ibmsg,
                                          String tpName, BCTrace trace) {
        int status = 8;
        String errmsg;
        String taskName = "IBHTTPHandler.unpackageInboundMessage: ";
        BusinessMessage bmsg = mMessageContext.getBusinessMsg();
        String msgType = mService.getMsgServiceType();

        if (trace.isDebug())
            trace.debug(taskName + "entered...");
        // pre-process the message if not done yet
        Object mPreProcessedMsg = this.mPreProcessedMsg;
        errmsg = null;
        if (mPreProcessedMsg == null) {
            GatewayTransport transport = ((IBMessageContext)mMessageContext).getTransport();
            HashMap headers = ((HttpTransport)transport).getHeaders();
            try {
                mPreProcessedMsg = this.mPreProcessedMsg = preprocessMIMEMessage(headers, ibmsg);
            } catch (Exception e) {
                mPreProcessedMsg = null;
                errmsg = e.getMessage();
            }
        }
        // When preprocessing returned null without throwing, errmsg is still null and the text
        // ends with "null".
        if (mPreProcessedMsg == null) {
            bmsg.setIBMessageError(true);
            String errMsg =
                "Error preprocessing " + msgType + " message. " + errmsg;
            trace.error(errMsg);

            // send advisory
            BCEDIINTLogUtil.logErrorSendAdvisory(mIBLogger, (IBMessageContext)mMessageContext, 
                                "699",
                                "UNPACKAGE_MSG", errMsg, 
                                mService.getSmartRouteInformation(null, trace), trace);
            
            resetTrace(trace, taskName, true);
            return 64;
        }

        // create IBMimeMessage hierarchy from pre-processed message
        try { // Create mime message from the pre-processed message
            mIBMimeMessage =
                    new HTTPIBMimeMessage(mPreProcessedMsg, mService.getMsgServiceType(), mDocumentId);
            // Logging may not be set up yet if createAndSetSyncReply did not run first.
            if (mIBLogger == null) {
                setupLogging(mMessageContext);
            }
            mIBMimeMessage.initMessage(mIBLogger, trace, getMDNStore(trace));
            setupSigningAlgorithm(mMessageContext);
        } catch (Exception e) {
            bmsg.setIBMessageError(true);
            String errMsg =
                "Error parsing request from Trading Partner. " + e.getMessage();
            trace.error(errMsg);

            // send advisory
            BCEDIINTLogUtil.logErrorSendAdvisory(mIBLogger, (IBMessageContext)mMessageContext, 
                                "699",
                                "UNPACKAGE_MSG", errMsg, 
                                mService.getSmartRouteInformation(null, trace), trace);
            
            resetTrace(trace, taskName, true);
            return 64;
        }

        // Get private key and TP certificate.
        IDocExchange dInfo = BCConfigHelper.getIBDocExchangeInfo(mMessageContext);
        // The private key decrypts the request and the partner certificate verifies its signature.
        IPrivateKeyCredential pkey = BCConfigHelper.getDecryptionPrivateKey(dInfo);
        ICertificateCredential tpCredential = BCConfigHelper.getIBTPCertificate(dInfo);

        HashMap errorInfo = null;

        // Do cryptographic operations and NR logging of signed request.
        try {
            // Order matters: decryption and verification must finish before multipart splitting,
            // NR logging and output preparation.
            mIBMimeMessage.processMessage(pkey, tpCredential, tpName);
            mIBMimeMessage.processMultipartMixed(PropertyUtil.sGetBCSharedTempDir());
            boolean nrLogReq = httpconfig.NRofRequest();
            if (nrLogReq) { // Need to log signed message
            	try {
                    // A duplicate-record error is tolerated here so a resent request is still
                    // processed.
                    mIBMimeMessage.NRLogSignedRequest();
                }catch (EDIINTException ex) {
                	/* Apply for duplicate exception */
                	boolean dupMsg = false;
            		// A duplicate is recognised by a DuplicateException sub-exception, or by
            		// "duplicate" in either message ignoring case; for example, "Duplicate key"
            		// lower-cases to "duplicate key" and matches.
            		Exception subex = ex.getSubException();
            		if (subex != null && subex instanceof DuplicateException) {
            			dupMsg = true;
            		}
            		else {
	            		String exMsg = ex.getMessage();
	            		String exMsg_lc = exMsg == null ? null : exMsg.toLowerCase();
	            		if (exMsg_lc != null && exMsg_lc.indexOf("duplicate") >= 0) {
	            			dupMsg = true;
	            		}else { /* Check Sub Exception Msg too for duplicate string */
	            			// With no sub-exception, exMsg keeps the main message, which already
	            			// failed the check, so the result is unchanged.
	            			if (subex != null) exMsg = subex.getMessage();
	            			exMsg_lc = exMsg == null ? null : exMsg.toLowerCase();
	            			if (exMsg_lc != null && exMsg_lc.indexOf("duplicate") >= 0) 
	            				dupMsg = true;
	            		}
            		}
            		// Any other NR error is rethrown to the outer catch and yields status 64.
            		if (!dupMsg) throw ex;
                      if (trace.isDebug())
                          trace.debug("Ignoring duplicate error while NR logging.");
                  }
                
            }
            mIBMimeMessage.prepareOutput();
            
        } catch (EDIINTException e) {
            bmsg.setIBMessageError(true);
            String errMsg = "Error processing " + msgType + " message. ";
            trace.error(errMsg + e.getMessage());
            // Only EDIINTException is caught here; its error info drives the advisory sent below.
            errorInfo = e.getErrorInfo();
            status = 64;
        }

        if (status == 64) {
            mMessageContext.setMsgFailed(true);
            BCEDIINTLogUtil.logErrorInfoSendAdvisory(mIBLogger, (IBMessageContext)mMessageContext, errorInfo, 
                                 mService.getSmartRouteInformation(null, trace), trace);
        } else {
            // On success, the file name returned by updateMessageContext is passed on to
            // recordStatus.
            String fname = updateMessageContext(trace, httpconfig, tpName);
            recordStatus(trace, tpName, fname);
        }
        mIBMimeMessage.cleanup();
        mIBMimeMessage = null;

        return status;
    }
 
    /**
     * HTTP requests need no extra CRLF handling, so this always returns false.
     */
    protected boolean checkExtraCRLF(HashMap headers) {
         // no op
         return false;
    }
    
    /**
     * The partner is fetched from the service once and cached for later calls, including
     * setAsyncReplyContext.
     */
    public IParticipant fetchFromParticipant(IPProfileStore pstore,
                                             String execStateID,
                                             int prevHints, BCTrace trace) {
        if (mFromPartner == null)
            mFromPartner =
                    mService.fetchFromParticipant(pstore, execStateID, prevHints, trace);
        return mFromPartner;
    }

    public IParticipant fetchToParticipant(IPProfileStore pstore,
                                           String execStateID,
                                           int prevHints, BCTrace trace) {
        if (mToPartner == null)
            mToPartner =
                    mService.fetchToParticipant(pstore, execStateID, prevHints, trace);
        return mToPartner;
    }

    /**
     * Always returns true; if the partner cannot be inferred from the transport, that is only
     * logged.
     */
    public boolean validateMessage(String execStateID, int prevHints,
                               BCTrace trace) {
        boolean msgOK = true;
        // check that the partner can be inferred from the transport;
        // a failure is only logged
        GatewayTransport gtwyTr = ((IBMessageContext)mMessageContext).getTransport();
        if (gtwyTr.inferFromPartner() == null) {
            String errMsg =
                "Error fetching partner name from message. Incoming transport details: " +
                gtwyTr.toString();
            trace.error(errMsg);
            msgOK = true;
        }
        return msgOK;
    }

    /**
     * HTTP requests carry no hibernation ID.
     */
    public String fetchHibernationID(String execStateID, int prevHints,
                                     BCTrace trace) {
        return null;
    }

    // Get HTTP settings
    protected IMIMEConfig getHTTPSettings() {
        // A fresh config is built on each call, with only the NR-of-request flag taken from the
        // context.
        IMIMEConfig httpconfig = new MIMEConfigInfo();
        boolean nrOfReq = BCConfigHelper.sNRofRequest((IBMessageContext)mMessageContext);
        httpconfig.NRofRequest(nrOfReq);
        return httpconfig;
    }
    
    /**
     * Needs mIBMimeMessage to still be set, so it runs before that message is cleaned up.
     */
    protected void recordStatus(BCTrace trace, String tpName, String fname) {
        String msgType = mService.getMsgServiceType();
        Object pmsg = mIBMimeMessage.getProcessedMessage();
        // log results
        String statusMsg =
            logResultsNoCompress(trace, tpName, msgType, pmsg, fname);
        if (trace != null && trace.isDebug())
            trace.debug(statusMsg);
    }

    // Moves a ".tmp" inbound message file into the BC shared temp dir
    protected void renameLargeFile(BCTrace trace) {
        MessageData mdata = mMessageContext.getBusinessMsg().getMessage();
        if (mdata != null) {
            String filename = mdata.getMsgReference();
            // Matches ".tmp" anywhere in the path, so both "abc.tmp" and "a.tmp.dat" are moved.
            if (filename != null && filename.indexOf(".tmp") >= 0) {
                String tpName = mMessageContext.getFromParticipantName();
                String docId = mMessageContext.getDocumentID();
                String directory = PropertyUtil.sGetBCSharedTempDir();

                // generate name for new file
                String destFilename = EDIINTFileUtil.sGenerateFileName(directory, tpName, docId, 
                                                               "in",
                                                               "HTTP");

                // move the file
                File file = new File(filename);
                // The absolute path is used for the log text and becomes the new message
                // reference.
                File dest = new File(destFilename);
                String targetFilename = dest.getAbsolutePath();
                boolean success = false;
                try {
                    // A thrown move error is logged, and success stays false so the reference
                    // keeps the original name.
                    success = RuntimeUtils.sMoveFile(file, destFilename);
                } catch (Exception e) {
                    trace.error(e);
                }

                // log this message
                if (!success) {
                    trace.error("Failed to move file '" + filename + "' to '" + targetFilename +
                                "'");
                } else {
                    if (trace.isDebug())
                        trace.debug("File '" + filename + "' successfully moved to '" +
                                    targetFilename + "'");
                    // Points the message data at the moved file.
                    mdata.setMessage(targetFilename, false);
                }
            }
        }
    }

    protected String getMsgContentType()
    {
        GatewayTransport transport = ((IBMessageContext)mMessageContext).getTransport();
        HashMap headers = ((HttpTransport)transport).getHeaders();
        // Looked up under the lower-case header key; the result is null when the header is absent.
        return (String)headers.get(MimeUtility.CONTENT_TYPE_LC);
    }

    protected Object getPlainMessage(BCTrace trace)
    {
        return MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, false, trace);
    }

    /**
     * Treats the content as MIME if it is signed, encrypted or multipart/mixed. A null type gives
     * false, and an exception keeps whatever was set before it.
     */
    protected boolean checkForMimeMessage() {
        boolean mimeMessage = false;
        String ctype = getMsgContentType();
        if (ctype != null) {
            try {
                if (MimeUtility.isSigned(ctype, false))
                    mimeMessage = true;
                if (MimeUtility.isEncrypted(ctype, false))
                    mimeMessage = true;
                if (MimeUtility.sIsMultipartMixed(ctype))
                    mimeMessage = true;
            }
            catch (Exception ex) {}
        }
        return mimeMessage;
    }
}
