/*
 * Packages an outbound CAQH MIME message as multipart form data and interprets the partner's
 * synchronous reply. packageMsg builds the settings with getCAQHSettings and passes them to
 * packageOutboundMessage. That method creates and initializes a CAQHOBMimeMessage in the inherited
 * mOBMimeMessage field, packages it around a generated boundary, then either updates the context
 * for sending or, for a sync response, puts the packaged data straight into the business message.
 * handleSyncResponse checks the HTTP status with checkHTTPReply, rebuilds a multipart Content-Type
 * when the boundary is missing, and parses the body into a CAQHMimeRequest. It records the payload
 * fields in the context's CAQH map and audits the result through syncReceiptAuditLog; 8 is
 * returned on normal paths and 64 on failure.
 */
package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.fw.caqh.mime.CAQHMimeReader;
import com.tibco.ax.fw.caqh.mime.CAQHMimeRequest;
import com.tibco.ax.fw.caqh.mime.outbound.CAQHConfigHelper;
import com.tibco.ax.fw.caqh.mime.outbound.CAQHConfigInfo;
import com.tibco.ax.fw.caqh.mime.outbound.CAQHOBMimeMessage;
import com.tibco.ax.fw.caqh.mime.util.ErrorMessageFormatter;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.ediint.outbound.OBMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.naesb.util.BoundaryGenerator;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.util.bcediint.DebugAdvisoryUtil;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

/**
 * Per-message state lives in inherited fields (mMessageContext, mOBMimeMessage, mExecStateID,
 * mIsSyncResponse), so packaging must run before getMimeHeaders or anything else that reads the
 * packaged message.
 */
public class OBCAQHMimeHandler extends OBHTTPHandler {

    /**
     * Logging is bound to whatever context the superclass constructor left in mMessageContext;
     * packageMsg repeats the setup on every call.
     */
    public OBCAQHMimeHandler(OBMSHService service) {
        super(service);
        setupLogging(mMessageContext);
    }

    @Override
    public int packageMsg(String execStateID, int prevHints, BCTrace trace) throws ServiceException {
        // A reply context that is already packaged returns 8 at once, so the same message is never
        // packaged twice.
        int status = 8;
        if (mMessageContext instanceof IBMsgReplyContext && ((IBMsgReplyContext) mMessageContext).isPackaged())
            return status;

        // The ID must be stored before getCAQHSettings, because getNaesbConfigHelper reads
        // mExecStateID to look up the channel info.
        mExecStateID = execStateID;
        setupLogging(mMessageContext);
        String taskName = "OBCAQHMimeHandler.packageMsg: ";
        if (trace.isDebug())
            trace.debug(taskName + "entered...");

        String tpname = mMessageContext.getToParticipantName();
        String desc = "Received request message for " + tpname + " from private process.";
        if (trace.isDebug())
            trace.debug(taskName + desc);

        CAQHConfigInfo httpconfig = getCAQHSettings(trace);
        // No explicit message object is passed, so CAQHOBMimeMessage works from the context alone;
        // a 64 result marks the whole message as failed.
        status = packageOutboundMessage(execStateID, prevHints, httpconfig, null, tpname, trace);
        if (status == 64)
            mMessageContext.setMsgFailed(true);

        // Cleanup runs for both the success status and the 64 status.
        packageMsg_cleanup(taskName, status, /* userData */null, trace);
        return status;
    }

    /**
     * Runs in two guarded phases: an initialization failure returns 64 after cleanup, and a
     * packaging failure also returns 64; only a fully packaged message reaches the content-type
     * and context updates below.
     */
    protected int packageOutboundMessage(String execStateID, int prevHints, CAQHConfigInfo config, Object msg,
            String tpname, BCTrace trace) {
        int status = 8;

        String taskName = "OBCAQHMIMEHandler:packageAsynReceiptMessage: ";
        if (trace.isDebug())
            trace.debug(taskName + "entered...");

        try {
            // If creation throws, nothing is assigned, which is why the catch below checks for
            // null before calling cleanup.
            mOBMimeMessage = createOBMimeMessage(mService, mMessageContext, config, msg);
            mOBMimeMessage.initMessage(mOBLogger, trace, null/* iDaoFactory */, mHTTPMsgType);

        } catch (Exception e) {
            String desc = "Error initializing CAQHOBMimeMessage. " + e.getMessage();
            trace.error(desc);
            logError("699", "PACKAGE_MSG", desc, trace);
            resetTrace(trace, taskName, true);
            if (mOBMimeMessage != null)
                mOBMimeMessage.cleanup();
            return 64;
        }

        String tpName = mMessageContext.getToParticipantName();
        try {
            // The same boundary string must reach both calls so the form body and the multipart
            // wrapper agree on the delimiter.
            String boundary4payload = "--boundary2--" + BoundaryGenerator.generateBoundary();
            ((CAQHOBMimeMessage) mOBMimeMessage).preprocessPayloadToFormBody(boundary4payload);
            ((CAQHOBMimeMessage) mOBMimeMessage).packageMessageToFormData(boundary4payload, mIsSyncResponse);

        } catch (EDIINTException ex) {
            status = 64;
            String desc = "Error packaging CAQH-MIME message. " + ex.getMessage();
            trace.error(desc);
            logException(ex, trace);
            resetTrace(trace, taskName, true);
            mOBMimeMessage.cleanup();
            return status;
        } catch (Exception e) {
            status = 64;
            String desc = "Unexpected error processing CAQH-MIME message. " + e.getMessage();
            trace.error(desc);
            logError("699", "PACKAGE_MSG", desc, trace);
            resetTrace(trace, taskName, true);
            mOBMimeMessage.cleanup();
            return status;
        } finally {
            // Because finally also runs on the early returns in both catch blocks, cleanupFiles is
            // called on every path out of packaging.
            cleanupFiles((OBMessageContext) mMessageContext, trace);
        }

        // The business message's content type is copied into config before updateMessageContext
        // reads it, and is written back to the message after the update.
        String cType = mMessageContext.getBusinessMsg().getMessage().getContentType();
        config.setContentType(cType);
        // Asynchronous sends hand config to updateMessageContext; for a sync response the packaged
        // message replaces the business message's data directly.
        if (!mIsSyncResponse)
            updateMessageContext(config, tpName, trace);
        else
            mMessageContext.getBusinessMsg().getMessage().setMessage(mOBMimeMessage.getPackagedMessage());

        mMessageContext.getBusinessMsg().getMessage().setContentType(cType);
        logResults(trace, tpName, "CAQH MIME", mOBMimeMessage.getPackagedMessage());

        // logResults has just been given this stream; reset rewinds it so the next reader starts
        // at the beginning. An IOException from reset is ignored and the status stays 8.
        Object packagedMsg = mOBMimeMessage.getPackagedMessage();
        if (packagedMsg instanceof BufferedFileInputStream) {
            try {
                ((BufferedFileInputStream) packagedMsg).reset();
            } catch (IOException ioexcp) {
            }
        }

        return status;
    }

    @Override
    public String logResults(BCTrace trace, String tpName, String msgType, Object obmsg) {
        BusinessMessage bmsg = mMessageContext.getBusinessMsg();
        String logMsg1 = msgType + " message packaged for " + tpName + ". ";
        String logMsg2 = createMsgActionString(bmsg, true);
        String statusMsg = logMsg1 + logMsg2;

        String logStatus = mLoggerPendingStatus;
        logMessage(logStatus, "PACKAGE_MSG", statusMsg, obmsg, trace);
        String debugMsg = msgType + " message packaged for " + tpName + ". " + logMsg2;
        return debugMsg;
    }

    /**
     * This works only after packageOutboundMessage has stored a CAQHOBMimeMessage in
     * mOBMimeMessage.
     */
    public Map getMimeHeaders() {
        Map<String, String> map = ((CAQHOBMimeMessage) mOBMimeMessage).getMimeHeaders();
        return map;
    }

    @Override
    public int handleSyncResponse(String execStateID, int prevHints, BCTrace trace) throws ServiceException {
        String taskName = "OBCAQHMimeHandler:handleSyncResponse: ";
        if (trace.isDebug())
            trace.debug(taskName + "entered...");

        Map<String, String> caqhMap = mMessageContext.getCaqhMap();
        SyncReply reply = mService.getSyncReply();
        String tpname = mMessageContext.getToParticipantName();

        BusinessMessage smsg = mMessageContext.getBusinessMsg();
        boolean httpReplyError = false;
        // Any result other than 8 is remembered here and turned into a 64 return further down.
        int httpStatus = checkHTTPReply(trace, reply, tpname);
        if (httpStatus != 8) {
            httpReplyError = true;
            if (!(mMessageContext instanceof IBMsgReplyContext))
                cleanupFiles((OBMessageContext) mMessageContext, trace);
        }

        cleanupFiles((OBMessageContext) mMessageContext, trace);

        Object replymsg = null;
        boolean respProcessError = false;
        // A missing reply, missing reply data or nothing extractable marks a processing error, and
        // the parsing block is skipped.
        if (reply == null) {
            respProcessError = true;
        } else {
            MessageData mdata = reply.getReplyMsg();
            if (mdata == null) {
                respProcessError = true;
            } else {
                replymsg = MessageContextUtil.sExtractDataFromMessageData(mdata, false, trace);
                if (replymsg == null) {
                    respProcessError = true;
                }
            }
        }

        CAQHMimeRequest inputData = null;
        String respProcessDesc = null;
        if (!respProcessError) {
            try {
                String originalCTypeStr = (String) reply.getHeadersMap().get("content-type");
                if (originalCTypeStr == null) {
                    // header names are case-insensitive
                    originalCTypeStr = (String) reply.getReplyHeaders().get("Content-Type");
                }
                String boundaryStr = null;
                // When the Content-Type header has no boundary parameter, the boundary is taken
                // from the first body line minus its leading two characters. For example,
                // "--abc123" yields "abc123". A stream reply is first copied into a byte[], and the
                // line is read from a separate ByteArrayInputStream, so the original bytes stay
                // whole for parsing below.
                if (originalCTypeStr != null && originalCTypeStr.indexOf("boundary=") < 0) {
                    InputStream replymsgStream = null;
                    if (replymsg instanceof byte[]) {
                        replymsgStream = new ByteArrayInputStream(((byte[]) replymsg));
                    } else if (replymsg instanceof InputStream) {
                        ByteArrayOutputStream copyBos = new ByteArrayOutputStream();
                        byte[] copyBuffer = new byte[512];
                        int copyCount = 0;
                        while ((copyCount = ((InputStream) replymsg).read(copyBuffer)) != -1) {
                            copyBos.write(copyBuffer, 0, copyCount);
                        }
                        // The original stream is exhausted after this copy, so replymsg is
                        // replaced with the bytes; the normalization below and the audit log then
                        // take the byte[] path.
                        replymsg = copyBos.toByteArray();
                        replymsgStream = new ByteArrayInputStream(((byte[]) replymsg));
                    }
                    LineNumberReader lreader = new LineNumberReader(new InputStreamReader(replymsgStream));
                    String boundarySeperator = lreader.readLine();
                    // substring(2) removes the leading "--" of the delimiter line.
                    boundaryStr = boundarySeperator.substring(2);
                }

                String newCTypeStr = null;
                // A Content-Type that already carries a boundary is used as is; otherwise the
                // found boundary is appended. For example, "multipart/form-data" with first line
                // "--abc123" becomes "multipart/form-data; boundary=abc123".
                if (originalCTypeStr.indexOf("boundary=") > 0) {
                    newCTypeStr = originalCTypeStr;
                } else {
                    newCTypeStr = originalCTypeStr + "; boundary=" + boundaryStr;
                }

                // Wrapping the bytes in a MimeBodyPart with this header lets JavaMail parse the
                // body; getContent must return a MimeMultipart, and anything else is rejected with
                // a ParseException.
                InternetHeaders headers = new InternetHeaders();
                headers.setHeader("content-type", newCTypeStr);
                // to normalize the payload into multipart message
                byte[] replymsgBytes = null;
                if (replymsg instanceof byte[]) {
                    replymsgBytes = (byte[]) replymsg;
                } else if (replymsg instanceof InputStream) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[512];
                    int count = 0;
                    // This stream path is reached only when the Content-Type already had a
                    // boundary; it copies until read returns 0 or -1.
                    while ((count = ((InputStream) replymsg).read(buffer)) > 0) {
                        bos.write(buffer, 0, count);
                    }
                    replymsgBytes = bos.toByteArray();
                }

                MimeBodyPart bodyPart = null;
                if (replymsgBytes != null) {
                    bodyPart = new MimeBodyPart(headers, replymsgBytes);
                }

                Object content = bodyPart.getContent();
                if (!(content instanceof MimeMultipart)) {
                    throw new ParseException(ErrorMessageFormatter
                            .format("CAQH_REQUEST_INPUTDATA_MULTIPART_REQUESTED"));
                }

                // The message type picked here is compared again below to choose the pull-request
                // wording and to apply the empty-payload check.
                if (!mMessageContext.isCAQHPullRequest()) {
                    inputData = new CAQHMimeRequest(originalCTypeStr, "request_message");
                } else {
                    inputData = new CAQHMimeRequest(originalCTypeStr, "pull_request");
                }

                inputData = (CAQHMimeRequest) CAQHMimeReader.xform((MimeMultipart) content, inputData);

                String errorCode = inputData.getErrorCode();
                String payloadID = inputData.getPayloadID();
                Long payloadLen = inputData.getPayloadLength();
                String payloadType = inputData.getPayloadType();

                // These map entries are written even when the error code is not Success; a missing
                // length is stored as "0".
                caqhMap.put("PayloadID", payloadID);
                caqhMap.put("PayloadType", payloadType);
                caqhMap.put("PayloadLength", ((payloadLen != null) ? payloadLen.toString() : "0"));

                // Any error code other than "Success", ignoring case, sets the reply to 500 with
                // the partner's error message and flags a processing error that is handled after
                // the try block.
                if (!"Success".equalsIgnoreCase(errorCode)) {
                    respProcessDesc = "";
                    if (inputData.getMessageType().equals("pull_request")) {
                        respProcessDesc = " Pull Request with ";
                        respProcessDesc += " PayloadID : " + payloadID + " have errors.";
                    }
                    respProcessDesc += errorCode + " ErrorMessage: " + inputData.getErrorMessage();
                    respProcessError = true;
                    reply.setStatusCode("500");
                    String ecode = "610";
                    reply.setStatusMsg(inputData.getErrorMessage());
                } else {
                    respProcessDesc = "";
                    if (inputData.getMessageType().equals("pull_request")) {
                        // A successful pull request whose length is zero or less fails at once: it
                        // is audited as completed or pending and returns 64 without an advisory. A
                        // null length skips this check.
                        if (payloadLen != null && payloadLen <= 0) {
                            // PayloadID and message content is expected
                            respProcessDesc = " Pull Request with ";
                            respProcessDesc += " PayloadID : " + payloadID + " has no payload.";
                            respProcessDesc += inputData.getErrorCode() + " Message from Partner: "
                                    + inputData.getErrorMessage();
                            respProcessError = true;
                            // The explanatory prefix is put in front only after the details are
                            // built, so the final text reads prefix, then payload ID, then partner
                            // message.
                            respProcessDesc = "Pull Request for CAQH MIME response from trading partner has no payload. "
                                    + respProcessDesc;
                            String ecode = "611";
                            trace.error(respProcessDesc);
                            reply.setStatusCode("500");
                            reply.setStatusMsg(inputData.getErrorMessage());
                            String logStatus = null;
                            // Reply contexts are audited as completed and all other contexts as
                            // pending, the same rule the success path uses below.
                            if (mMessageContext instanceof IBMsgReplyContext) {
                                logStatus = mLoggerCompletedStatus;
                            } else {
                                logStatus = mLoggerPendingStatus;
                            }
                            syncReceiptAuditLog(replymsg, respProcessDesc, logStatus, trace);
                            resetTrace(trace, taskName, true);
                            mMessageContext.setMsgFailed(true);
                            cleanupReferences();
                            return 64;
                        }
                    }

                    if (inputData.getMessageType().equals("pull_request")) {
                        respProcessDesc = " Pull Request with ";
                    }
                    // For a request_message reply the description starts as "", so the text begins
                    // with " PayloadID". The parsed content then replaces the business message's
                    // data.
                    respProcessDesc += " PayloadID : " + payloadID + " received successfully.";
                    smsg.setMessage(new MessageData(inputData.getContent()));
                }
            } catch (Exception e) {
                // When the exception has no message, the reply's own status message is used in the
                // description.
                String processErrMsg = e.getMessage();
                if (processErrMsg == null)
                    processErrMsg = reply.getStatusMsg();
                respProcessDesc = "Error parsing inbound sync response: " + processErrMsg;
                trace.error(respProcessDesc);
                respProcessError = true;
            }
        }

        // An HTTP failure wins over the parse result: the body's description is written into the
        // reply data only when parsing also failed, the audit uses the error status, and 64 is
        // returned without an advisory.
        if (httpReplyError) {
            String auditDesc = null;
            if (respProcessError) {
                MessageData msgData = (reply != null) ? reply.getReplyMsg() : null;
                if (msgData != null)
                    msgData.setMessage(respProcessDesc);
                auditDesc = respProcessDesc;
            }
            syncReceiptAuditLog(replymsg, auditDesc, mLoggerErrorStatus, trace);
            return 64;
        }

        // A parse or content error on a good HTTP reply is audited as an error, raises an advisory
        // with code 607, and marks the message as failed.
        if (respProcessError) {
            respProcessDesc = "Error occurred while processing synchronous response from trading partner. "
                    + respProcessDesc;
            String ecode = "607";
            trace.error(respProcessDesc);
            String logStatus = mLoggerErrorStatus;
            syncReceiptAuditLog(replymsg, respProcessDesc, logStatus, trace);
            String errcode = ecode;
            String estatus = mLoggerErrorStatus;
            DebugAdvisoryUtil.sSendMDNErrorAdvisory((OBMessageContext) mMessageContext, errcode, logStatus,
                    respProcessDesc, mService.getSmartRouteInformation(null, trace), trace);
            resetTrace(trace, taskName, true);
            cleanupReferences();
            mMessageContext.setMsgFailed(true);
            return 64;
        }

        String logStatus = null;
        if (mMessageContext instanceof IBMsgReplyContext) {
            logStatus = mLoggerCompletedStatus;
        } else {
            logStatus = mLoggerPendingStatus;
        }
        // The success path returns syncReceiptAuditLog's result, which is always 8.
        int status = syncReceiptAuditLog(replymsg, respProcessDesc, logStatus, trace);
        cleanupReferences();
        return status;
    }

    /**
     * Logs the partner name and description under RESPONSE_FROM_TP with the reply message
     * attached, and always returns 8. A null description is appended as the text "null" by
     * StringBuffer.append.
     */
    public int syncReceiptAuditLog(Object mdnmsg, String plainTextReceipt, String status, BCTrace trace) {
        int hint = 8;

        String taskName = "OBCAQHMimeHandler:processSyncReceipt: ";
        if (trace.isDebug())
            trace.debug(taskName + "entered...");

        String tpName = mMessageContext.getToParticipantName();
        StringBuffer descBuf = new StringBuffer("Received synchronous response from Trading Partner ").append(tpName)
                .append(":\r\n").append(plainTextReceipt);

        logMessage(status, "RESPONSE_FROM_TP", descBuf.toString(), mdnmsg, trace);
        if (trace.isDebug())
            trace.debug(taskName + descBuf.toString());

        HashMap errorInfo = null;
        if (errorInfo != null) {
            resetTrace(trace, taskName, true);
        } else {
            resetTrace(trace, taskName, false);
        }
        return hint;
    }

    /**
     * Channel settings are loaded through the helper first, then the content type is forced to
     * multipart/form-data; the content-disposition filename is set only when one is extracted.
     * packageOutboundMessage later overwrites this content type with the business message's.
     */
    protected CAQHConfigInfo getCAQHSettings(BCTrace trace) {
        CAQHConfigInfo naesbconfig = new CAQHConfigInfo();
        CAQHConfigHelper chelper = getNaesbConfigHelper(trace);
        chelper.initCAQHConfigSettings(naesbconfig);

        String contentType = "multipart/form-data";
        naesbconfig.setContentType(contentType);
        String filename = extractContentDispFilename();
        if (filename != null)
            naesbconfig.setContentDispFilename(filename);
        return naesbconfig;
    }

    /**
     * Depends on mExecStateID being set, since channel info is looked up for that execution state.
     */
    protected CAQHConfigHelper getNaesbConfigHelper(BCTrace trace) {
        IChannelInfo trInfo = mService.retrieveChannelInfo(mExecStateID, trace);
        return new CAQHConfigHelper(mMessageContext, trInfo);
    }

    /**
     * The service argument is not used here; the method is a factory point that subclasses can
     * override.
     */
    protected OBMimeMessage createOBMimeMessage(OBMSHService service, MessageContext mcontext, CAQHConfigInfo config,
            Object msg) throws Exception {
        return new CAQHOBMimeMessage(mcontext, config, msg);
    }

    /**
     * A null reply is logged as an internal error and gives 64. Only 200, 201, 202, 204, 205 and
     * 206 count as success, so 203 or 500 gives 64. Failures are written only to debug trace, with
     * the reply's status message added when it is present.
     */
    public int checkHTTPReply(BCTrace trace, SyncReply reply, String tpname) {
        int status = 8;

        if (reply == null) {
            status = 64;
            String errMsg = "Internal system error occurred while sending message to " + tpname + ".";
            logError("699", "SEND_TO_TP", errMsg, trace);
            if (trace.isDebug())
                trace.debug(errMsg);
            return status;
        }

        String desc;
        String statusCode = reply.getStatusCode();
        if (statusCode.equals("200")
                || statusCode.equals("201")
                || statusCode.equals("202")
                || statusCode.equals("204")
                || statusCode.equals("205")
                || statusCode.equals("206")) {
            desc = "Message sent to " + tpname + " successfully.";
        } else {
            status = 64;
            desc = "Error sending message to " + tpname + ".";
            String errMsg = reply.getStatusMsg();
            if (errMsg != null && errMsg.length() >= 0)
                desc = desc + " " + errMsg;
        }
        if (trace.isDebug())
            trace.debug(desc);
        return status;
    }

    /**
     * Copies the MDN settings from the reply context into handler fields, then raises an ACK_TO_TP
     * alert with the smart-route decision.
     */
    protected void sendErrorNotifyAlert(IBMsgReplyContext msgCxt, BCTrace trace) {
        mMDNReceipt = msgCxt.getMDNReceipt();
        mMDNResponseFile = msgCxt.getMDNResponseFile();
        mMDNSigned = msgCxt.getMDNSigned();
        mMDNType = msgCxt.getMDNType();
        mMDNTransport = msgCxt.getMDNTransport();
        IDecision smartIdData = mService.getSmartRouteInformation(null, trace);
        String desc = "Acknowledgement sent to Trading Partner.";
        String state = "ACK_TO_TP";
        DebugAdvisoryUtil.sSendMDNErrorResponseAlert(msgCxt, state, desc, mMDNReceipt, mMDNSigned,
                mMDNType, mMDNTransport, mMDNResponseFile, smartIdData, trace);
    }

}
