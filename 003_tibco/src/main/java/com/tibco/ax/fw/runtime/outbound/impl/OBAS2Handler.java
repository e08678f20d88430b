package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.ediint.cfg.IAS2Config;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.inbound.AS2IBMimeMessage;
import com.tibco.ax.fw.ediint.outbound.AS2ConfigInfo;
import com.tibco.ax.fw.ediint.outbound.AS2OBMimeMessage;
import com.tibco.ax.fw.ediint.outbound.OBMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.ediint.util.EDIINTLogUtil;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.outbound.transport.FILETransport;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConfigWrapper;
import com.tibco.ax.fw.runtime.transport.Transport;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.util.HandlerUtil;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.bcediint.AS2ConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.BCEDIINTLog;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.security.Identity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provides all the execution logic for all outbound AS2/EDI-over-HTTP(S)
 * transactions.
 *
 */

public class OBAS2Handler extends OBMimeHandler
{
    /**
     * mReleasePayload defaults to true until packaging reports otherwise. mDigAlgEnabled is read
     * once per handler at construction.
     */
    static final long serialVersionUID = -6684812165552443871L;
    protected String mAS2MsgType       = null;
    protected String mURIPrefix        = "http://";
    protected boolean mReleasePayload  = true;
    protected boolean mDigAlgEnabled   = false;

    /**
     * Creates a new handler.
     *
     * @param service           The OBMSHService which is initating the handler.
     *
     */
    public OBAS2Handler(OBMSHService service)
    {
        super(service);
        mAS2MsgType = service.getOBMSType();
        if(mAS2MsgType.equals("AS2_HTTPS"))
            mURIPrefix =  "https://";

        //Check for digest algorithms override
        mDigAlgEnabled = PropertyUtil.sGetDigestAlgEnabled();
    }

    /**
     * Called during application flow execution to package the outbound request
     * message from the private process, so that it can be encoded and
     * securely persisted before being sent to a trading partner.
     *
     * This method is part of the application flow when processing any outbound
     * request from a private process.
     *
     * @param execStateID       The session persistence instance ID.
     * @param prevHints         A summary of the status of previous attempts to
     *                          send this request.
     * @param trace             The runtime trace instance to use for this call.
     *
     * @return  Previous state if sending has previously failed, Done on success or Failed.
     *
     * @throws ServiceException        A fatal exception which will put the
     *         application flow to rest until appropriate action has been taken
     *         by an administrative user.
     */
    @Override
    public int packageMsg(String execStateID, int prevHints, BCTrace trace)
    throws ServiceException
    {
        int status = 8;

        //Resend scenario for MDN request.
        if(mMessageContext instanceof IBMsgReplyContext)
        {
            IBMsgReplyContext msgCxt = (IBMsgReplyContext)mMessageContext;
            if(msgCxt.isPackaged())
                return status;
        }

        mExecStateID = execStateID;

        setupLogging(mMessageContext);


        //Check for any available outbound message
        String taskName = "OBAS2Handler.packageMsg: ";
        if(trace.isDebug())
            trace.debug(taskName + "entered...");

        IAS2Config as2config = getAS2Settings(trace);
        String tpname = mMessageContext.getToParticipantName();
        Object as2msg = getOutboundMessage(mMessageContext, false, trace);
        if(as2msg == null)
        {
            String desc = "Error extracting AS2 message for " + tpname +
                          " from outbound message context.";

            trace.error(desc);
            logError("699", "PACKAGE_MSG", desc,
                     trace);
            mMessageContext.setMsgFailed(true);
            resetTrace(trace, taskName, true);
            cleanupReferences();
            status = 64;
            return status;
        }

        //Check for EDI-INT content-type
        String contentType = MimeUtility.checkForEDIINTContentType
                                           (as2config.getContentType());
        // Only a recognised EDI-INT content type replaces the configured one.
        if(contentType != null)
            as2config.setContentType(contentType);

        //Trace AS2 configuration settings
        if(trace.isDebug())
            trace.debug(taskName + as2config.toString());
        if(trace.isDebug())
        {
            String desc = "Received AS2 request message for " + tpname +
                          " from private process.";
            trace.debug(taskName + desc);
        }

        String payloadFile;
        String msgType = mService.getOBMSType();
        //create the bcpayload file
        if (mInsituEnabled)
        {

            // The list is created once and never cleared here. Every call on this handler appends,
            // so the array written to the context holds all payload files stored so far: the main
            // payload first, then one per attachment.
            if(mInsituPayloadFile == null)
            	mInsituPayloadFile = new ArrayList<String> ();

            payloadFile = EDIINTFileUtil.storeToFile(trace, as2config, as2msg, tpname,
                                                     mDocumentId, "out",
                                                     msgType);
            mInsituPayloadFile.add(payloadFile);
            
            //In addition, check Attachments for document payload and write them out
            final List attachments = MessageContextUtil.
            sExtractAttachmentsFromMessageContext(mMessageContext);
            int numAtt = (attachments != null) ? attachments.size() : 0;

            for (int i=0; i < numAtt; i++)
            {
                
                final BCAttachmentData attData = (BCAttachmentData)attachments.get(i);
                String filename = null;
                Object data2Encode = null;
                try{
                	if (attData != null)
                	{
                		if ((data2Encode = attData.content()) != null)
                		{
                			File fref = attData.fileReference();
                			if (fref != null)
                				filename = fref.getName();
                			else
                			    filename = attData.contentName();
                		}
                		else
                		{
                			final File fref = attData.fileReference();
                			if (fref != null)
                			{
                				filename = fref.getName();
                				try {
                					// A stream is opened only when the attachment has no in-memory
                					// content. If opening fails, the error is traced and no payload
                					// file is stored for this attachment.
                					data2Encode = new BufferedFileInputStream(fref.getAbsolutePath(), false);
                				} catch (Exception e)
                				{
                					trace.error("Error opening attachment file " + fref.getAbsolutePath() +
                					            ". " + e.getMessage());
                				}
                			}
                		}

                		// Attachment files are keyed by document id plus the file name; document
                		// id "D1" and file "a.xml" give "D1_a.xml".
                		if (data2Encode != null)
                		{
                		payloadFile = EDIINTFileUtil.storeToFile(trace, as2config, data2Encode, tpname,
                                mDocumentId + "_" + filename, "out",
                                msgType);

                		mInsituPayloadFile.add(payloadFile);
                		}

                }
                }finally{
                	// This closes whichever stream was used, including one returned by content(),
                	// once it has been written. Close errors are ignored.
                	if (data2Encode instanceof InputStream)
                	{
                		try {
                			((InputStream)data2Encode).close();
                		} catch (Exception e) {
                			//ignore 
                		}
                	}
                }
            } // end-for Each attachment
            // Copy into an array because sUpdatePayloadFile takes String[].
            String[] payloadFiles = new String[mInsituPayloadFile.size()];
            int index = 0;
            for (String file : mInsituPayloadFile) {
            	payloadFiles[index++] = file;
            }
            MessageContextUtil.sUpdatePayloadFile(mMessageContext, payloadFiles);
        }

        //Package the message with AS2MimeMessage
        status = packageOutboundMessage(as2config, as2msg, trace);
        // 64 only marks the context failed here; packageMsg_cleanup decides trace state and
        // reference cleanup from the bits.
        if(status == 64)
            mMessageContext.setMsgFailed(true);
        else if(trace.isDebug())
            traceResults(trace);

        packageMsg_cleanup(taskName, status, as2msg, trace);

        return status;
    }

    /**
     * Called during application flow execution to process the synchronous
     * transport response for an outbound request (MDN Reply).
     *
     * This method is part of the application flow when a synchronous
     * transport response is returned during the outbound request processing.
     *
     * @param execStateID       The session persistence instance ID.
     * @param prevHints         A summary of the status of previous attempts to
     *                          handle this sync response.
     * @param trace             The runtime trace instance to use for this call.
     *
     * @return  RETRY, PENDING, FAILED, or DONE
     *
     * @throws ServiceException        A fatal exception which will put the
     *         application flow to rest until appropriate action has been taken
     *         by an administrative user.
     */
    @Override
    public int handleSyncResponse(String execStateID, int prevHints,
                                  BCTrace trace) throws ServiceException
    {
        String taskName = "OBAS2Handler:handleSyncResponse: ";

        if(trace.isDebug())
            trace.debug(taskName + "entered...");

        SyncReply reply = mService.getSyncReply();
        String tpname = mMessageContext.getToParticipantName();
        String recReq = ((OBMessageContext)mMessageContext).getReceiptRequest();

        //Check response code.  Only 2xx success codes will be processed.
        BusinessMessage bmsg = mMessageContext.getBusinessMsg();
        int status = checkHTTPReply(trace, reply, tpname);
        if(status != 8)
        {
            //Release payload files and clean up the failed request
            if(!(mMessageContext instanceof IBMsgReplyContext) && mReleasePayload)
            	cleanupFiles((OBMessageContext)mMessageContext, trace);

            failedRequestCleanup(taskName, recReq, bmsg, trace);
            return status;
        }

        //Handle MDN request/receipt processing
        if(recReq == null || recReq.equals("None"))
        {
            resetTrace(trace, taskName, false);
            if(mReleasePayload) cleanupFiles((OBMessageContext)mMessageContext, trace);
            cleanupReferences();
            return status;
        }
        // For an async receipt on an outbound request, payload files are released without checking
        // mReleasePayload. An MDN reply context only raises the response alert.
        if(recReq.equals("Async Signed") ||
           recReq.equals("Async Unsigned"))
        {
            //Check for MDN reply context
            if((mMessageContext) instanceof IBMsgReplyContext)
            {
                //Send MDN response alert
                sendMDNResponseAlert((IBMsgReplyContext)(mMessageContext), trace);
                cleanupReferences();
                return status;
            }

            //Hibernate asynch receipt processing
            nrLogMessage(bmsg, trace);
            if(trace.isDebug())
            {
                trace.debug(taskName + "Hibernating for async reply...");
                trace.debug(taskName + "Hibernation ID: " + ((OBMessageContext)
                                                        mMessageContext).getHibernationId());
            }
            resetTrace(trace, taskName, false);

            cleanupFiles((OBMessageContext)mMessageContext, trace);
            cleanupReferences();
            return status;
        }

        //Process synchronous mdn response
        mMDNType = "Synchronous";
        ((OBMessageContext)mMessageContext).setMDNType(mMDNType);
        mMDNTransport = mAS2MsgType;
        ((OBMessageContext)mMessageContext).setMDNTransport(mMDNTransport);
        ((OBMessageContext)mMessageContext).isMDNSyncResponse(true);

        nrLogMessage(bmsg, trace);
        //Release message data
        cleanupFiles((OBMessageContext)mMessageContext, trace);

        IAS2Config as2config = getAS2Settings(trace);

        //Read MDN response from reply message data
        Object mdnmsg = null;
        boolean resperr = false;
        if(reply == null)
            resperr = true;
        else
        {
            MessageData mdata = reply.getReplyMsg();
            if(mdata == null)
                resperr = true;
            else
            {
                mdnmsg = MessageContextUtil.sExtractDataFromMessageData(mdata, false, trace);
                if(mdnmsg == null)
                    resperr = true;
                else if(mInsituEnabled) //optionally store document to file
                {
                    String msgType = mService.getOBMSType();
                    //create the bcpayload file
                    String fname = EDIINTFileUtil.generateFileName(as2config, tpname,
                                                                   mDocumentId, "out",
                                                                   msgType);
                    // A null file name skips the copy, leaving mMDNResponseFile as it was.
                    if(fname != null)
                    {
                        //Instead of EDIINTFileUtil.storeToFile...
                        mMDNResponseFile = FileUtil.copy2File(mdnmsg, fname);
                        // A failed copy is only traced, and receipt processing goes on.
                        if(mMDNResponseFile == null)
                        {
                            String errMsg = "Error copying synchronous receipt into file " + fname ;
                            trace.error(errMsg);
                        }
                        else
                        {
                            if(trace.isDebug())
                                trace.debug(taskName + "Synchronous receipt copied to file: " + mMDNResponseFile);
                            ((OBMessageContext)mMessageContext).setMDNResponseFile(mMDNResponseFile);
                        }
                    }
                }
            }
        }

        // A null reply, null reply data or null extracted content all fail with code 607 and
        // status 64.
        if(resperr)
        {
            String desc = "Synchronous response from Trading Partner is missing.";
            String ecode = "607";
            trace.error(desc);
            logMDNError(ecode, "RESPONSE_FROM_TP", desc, trace);
            resetTrace(trace, taskName, true);
            cleanupReferences();
            mMessageContext.setMsgFailed(true);
            status = 64;
            return status;
        }

        //Process the synchronous AS2 MDN receipt.
        status = processSyncReceipt(as2config, mdnmsg, trace);
        cleanupReferences();
        return status;
    }

    /**
     * Invoke AS2MimeMessage APIs to package outbound request AS2 message,
     * log original message, update message context.
     * Store MDN request state if a receipt is requested. Send hibernation
     * request if asynchronous receipt is requested.
     *
     * @param as2config     The AS2 configuration settings.
     * @param as2msg        The outbound request AS2 message.
     * @param trace         The BCTrace to use for this operation.
     *
     * @return  DONE on success, FAILED on any error.
     */
    protected int packageOutboundMessage(IAS2Config as2config, Object as2msg,
                                         BCTrace trace)
    {
        int status = 8;
        String taskName = "OBAS2Handler:packageAsynReceiptMessage: ";
        if(trace.isDebug())
            trace.debug(taskName + "entered...");

        //Create and initialize outbound AS2 message instance
        try
        {
            List attachments = MessageContextUtil.
                               sExtractAttachmentsFromMessageContext(mMessageContext);

            mOBMimeMessage   = createOBMimeMessage(as2config, as2msg, attachments);
            // The reverse default from the constructor: only the exact value "AS2_HTTP" packages
            // as HTTP, and any other type is packaged as AS2_HTTPS.
            String as2msgtype = "AS2_HTTPS";
            if(mAS2MsgType.equals("AS2_HTTP"))
                as2msgtype = "AS2_HTTP";
            mOBMimeMessage.initMessage(mOBLogger, trace,
                                       getMDNStore(trace),
                                       as2msgtype);
        }
        catch(EDIINTException ex)
        {
            String desc = "Error initializing outbound AS2 MimeMessage.";
            trace.error(desc);
            if(trace.isDebug())
                trace.debug(taskName + ex.getMessage());
            status = 64;
            logException(ex, trace);
            resetTrace(trace, taskName, true);
            // cleanup runs only if an instance exists, since creation itself may have thrown.
            if(mOBMimeMessage != null)
                mOBMimeMessage.cleanup();
            return status;
        }
        catch(Exception e)
        {
            String desc = "Error initializing AS2OBMimeMessage. " +
                           e.getMessage();
            trace.error(desc);
            logError("699", "PACKAGE_MSG", desc,
                     trace);
            status = 64;
            resetTrace(trace, taskName, true);
            if(mOBMimeMessage != null)
                mOBMimeMessage.cleanup();
            return status;
        }

        //Package the outbound message
        String tpName = mMessageContext.getToParticipantName();
        Identity hostIdent  = null;
        Object tpCert       = null;
        boolean sign        = as2config.signMessage();
        boolean encrypt     = as2config.encryptMessage();
        // Credentials are looked up only for the operations enabled. hostIdent and tpCert stay
        // null otherwise, and tpCert is also null when no partner certificate is configured.
        if(sign || encrypt)
        {
            IDocExchange dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);
            if(sign)
                hostIdent = BCConfigHelper.getSigningIdentity(dInfo);
            if(encrypt)
            {
                ICertificateCredential tpCredential = BCConfigHelper.getOBTPCertificate(dInfo);
                if(tpCredential != null)
                    tpCert = tpCredential.getCert();
            }
        }
        try
        {
            mOBMimeMessage.packageMessage(hostIdent,tpCert, tpName);
            // mReleasePayload is taken from the packaged message here, before updateMessageContext
            // and handleSyncResponse read it. Until packaging succeeds it keeps its previous
            // value, initially true.
            mReleasePayload = ((AS2OBMimeMessage)mOBMimeMessage).releasePayload();

            // This cast, like the one above, requires createOBMimeMessage to return an
            // AS2OBMimeMessage.
            boolean optimized = ((AS2OBMimeMessage)mOBMimeMessage).packagingOptimized();
            if(trace.isDebug())
            {
                String optdesc = "Normal AS2 Packaging Used";
                if(optimized)
                    optdesc = "Optimized AS2 Packaging Used";
                trace.debug(taskName + optdesc);
            }
        }
        catch(EDIINTException ex)
        {
            String desc = "Error packaging AS2 message. " + ex.getMessage();
            trace.error(desc);
            status = 64;
            logException(ex, trace);
            resetTrace(trace, taskName, true);
            mOBMimeMessage.cleanup();
            return status;
        }
        catch(Exception e)
        {
            String desc = "Unexpected error processing AS2 message. " +
                          e.getMessage();
            trace.error(desc);
            status = 64;
            logError("699", "PACKAGE_MSG", desc,
                     trace);
            resetTrace(trace, taskName, true);
            mOBMimeMessage.cleanup();
            return status;
        }

        //Update message context
        updateMessageContext(as2config, tpName, trace);

        //Store MDN request state if needed
        String recReq = ((OBMessageContext)mMessageContext).getReceiptRequest();
        // This relies on updateMessageContext having just copied the receipt request from the
        // config. Any value other than "None", including the sync variants, stores the MDN
        // request.
        if(recReq != null && !recReq.equals("None"))
        {
            String mdnId = ((OBMessageContext)mMessageContext).getMimeMessageID();
            try
            {
                // The MDN request is stored before hibernation is set up. If setupHibernate then
                // fails, cleanupMDN removes the stored request under the same mime message id.
                storeMDN(trace);
            }
            catch(Exception ex)
            {
                if(trace.isDebug())
                    trace.debug(taskName + "MDN store error.");
                String desc = "Error storing MDN request with ID: " + mdnId +
                              ". " + ex.getMessage();
                trace.error(desc);
                trace.error(ex);
                status = 64;
                logError("699", "PACKAGE_MSG", desc,
                         trace);
                resetTrace(trace, taskName, true);
                mOBMimeMessage.cleanup();
                return status;
            }

            //Handle asynchronous recipt request
            if(recReq.equals("Async Signed") ||
               recReq.equals("Async Unsigned"))
            {
                try
                {
                    //Setup hibernation request for MDN
                    setupHibernate((OBMessageContext)mMessageContext, trace);
                    if(trace.isDebug())
                    {
                        trace.debug(taskName + "Hibernating for async reply...");
                        trace.debug(taskName + "Hibernation MDN ID: " + mdnId);
                    }
                }
                catch(Exception ex)
                {
                    if(trace.isDebug())
                        trace.debug(taskName + "Hibernation error.");
                    String desc = "Error hibernating MDN with ID: " + mdnId +
                                  ". " + ex.getMessage();
                    trace.error(desc);
                    trace.error(ex);
                    status = 64;
                    logError("699", "PACKAGE_MSG", desc,
                             trace);
                    cleanupMDN(mdnId, trace);
                    resetTrace(trace, taskName, true);
                    mOBMimeMessage.cleanup();
                    return status;
                }
            }
        }

        //Do final logging
        recordStatus(trace, tpName);

        //Release resources on the AS2OBMimeMessage
        mOBMimeMessage.releasePackagedMessage();
        // recordStatus reads getPackagedMessage, so the packaged message is released only after
        // it. The field is nulled so later calls on this handler cannot reuse a cleaned-up
        // message.
        mOBMimeMessage.cleanup();
        mOBMimeMessage = null;
        resetTrace(trace, taskName, false);

        return status;
    }

    /**
     * Update the message context following successful packaging/serialization of the outbound request message.
     *
     * @param config        The AS2 configuration settings
     * @param tpName        The trading partner associated with this message
     * @param trace         Associated BCTrace to use for this operation
     */
    protected void updateMessageContext(IAS2Config config,
                                        String tpName, BCTrace trace)
    {
        BusinessMessage bmsg = mMessageContext.getBusinessMsg();

        //Store packaged message to file
        Object pmsg = mOBMimeMessage.getPackagedMessage();
        // The packaged message goes to a request file. With mReleasePayload it is also put into
        // the context as mime content.
        if(pmsg != null)
        {
            String msgType = mService.getOBMSType();
            mInsituRequestFile = EDIINTFileUtil.storeToFile(trace, config, pmsg, tpName,
                                                    mDocumentId, "out",
                                                    msgType);
            MessageContextUtil.sUpdateRequestFile(mMessageContext, mInsituRequestFile);

            if(mReleasePayload)
                MessageContextUtil.sUpdateMimeMessageContent((OBMessageContext)mMessageContext,
                                                             pmsg, tpName, false, trace);
            pmsg = null;
        }

        //Set in AS2 mime message id
        String msgId = mOBMimeMessage.getMimeMessageID();
        ((OBMessageContext)mMessageContext).setMimeMessageID(msgId);

        //Setup MDN request data
        ((OBMessageContext)mMessageContext).setReceiptRequest(config.getReceiptRequest());
        ((OBMessageContext)mMessageContext).setReceiptTimeout(config.getReceiptTimeout());
        ((OBMessageContext)mMessageContext).setReceiptMicValue(mOBMimeMessage.getReceiptMicValue());

        //Setup message type and content type on business message
        ((OBMessageContext)mMessageContext).setMessageType(mAS2MsgType);
        // Content type, security flags and compression order copy the config used for packaging,
        // so later logging matches what was sent.
        bmsg.setOBContentType(config.getContentType());

        //Setup business message security data
        bmsg.isOBMessageSigned(config.signMessage());
        bmsg.isOBMessageEncrypted(config.encryptMessage());
        bmsg.isOBMessageCompressed(config.compressMessage());
        bmsg.setOBCompressionOrder(config.getCompressionOrder());

        //Update non-repudiation content
        Object nrContent = mOBMimeMessage.getNRContent();
        MessageContextUtil.sUpdateNRContent(mMessageContext, nrContent, config, tpName, trace);

        //Fetch transport configuration
        String url = config.getURL(mURIPrefix);
        // The URL built from the prefix and config, including any operationID added in
        // getAS2Settings, goes to the transport wrapper.
        TransportConfigWrapper trInfo = fetchTransportConfigWrapper(mExecStateID, url, trace);

        //Set custom-headers if any
        String as2Hdrs = ((AS2OBMimeMessage)mOBMimeMessage).getPackagedHeaders();
        // Custom AS2 headers require the wrapper to be an HttpConfigWrapper.
        if(as2Hdrs != null)
            ((HttpConfigWrapper)trInfo).setPackagedHeader(as2Hdrs);

        ((OBMessageContext)mMessageContext).setDestTransport(trInfo);
    }

    /**
     * Prepare final status message, log final status on executing activity.
     *
     * @param trace         Associated BCTrace to use for this operation
     * @param tpName        The trading partner associated with this message
     */
    @Override
    protected void recordStatus(BCTrace trace, String tpName)
    {
        String msgType = "AS2";
        Object obmsg = mOBMimeMessage.getPackagedMessage();
        String statusMsg = super.logResults(trace, tpName, msgType, obmsg);
        // logResults runs even with a null trace; only the extra compression note is skipped.
        if(trace == null)
            return;

        //Check for additional trace data
        String msgDesc3 = null;
        BusinessMessage bmsg = mMessageContext.getBusinessMsg();
        // For a compressed message the compression order is appended, for example "...Message
        // compression order was " plus the stored order.
        if(bmsg.isOBMessageCompressed())
        {
            msgDesc3 = "Message compression order was " +
                        bmsg.getOBCompressionOrder();
        }
        if(msgDesc3 != null)
            statusMsg += msgDesc3;

        if(trace.isDebug())
            trace.debug(statusMsg);
    }

    /**
     * Get the AS2 configuration settings from the channel.
     *
     * @param trace         Associated BCTrace to use for this operation
     *
     * @return AS2ConfigInfo instance for this activity.
     */
    protected IAS2Config getAS2Settings(BCTrace trace)
    {
        IChannelInfo trInfo = mService.retrieveChannelInfo(mExecStateID, trace);
        IAS2Config as2config = new AS2ConfigInfo();
        AS2ConfigHelper chelper = new AS2ConfigHelper(mMessageContext, trInfo);
        chelper.initAS2ConfigSettings(as2config);

        //Get and update content type, if needed
        String contentType = extractContentType();
        if(contentType != null)
            as2config.setContentType(contentType);

        //If no file name found, check for file name preservation and if so
        //retrieve file name from transport data
        String filename = extractContentDispFilename();
        // A file name from the context wins. Only with preservation on and a FILE transport is the
        // transport's file name used.
        if(filename == null && as2config.getFilenamePreservation())
        {
            Transport trans = mMessageContext.getRuntimeTransport();
            if(trans instanceof FILETransport)
                filename = ((FILETransport)trans).getFileName();
        }
        if(filename != null) //Override channel configuration with actual value
            as2config.setContentDispFilename(filename);

        //Check for message subject override
        String subject = MessageContextUtil.sExtractMsgSubject((OBMessageContext)mMessageContext);
        if(subject != null)
            as2config.setSubject(subject);

        //Check for additional configuration override fields
        if(mInsituEnabled)
            MessageContextUtil.sCheckForConfigOverrides(as2config, (OBMessageContext)mMessageContext);

        //Extract email address from channel for MDN requests
        String recReq = as2config.getReceiptRequest();
        // A from address is set only when a receipt is requested; "none" in any case counts as
        // none.
        if(recReq != null && !recReq.equalsIgnoreCase("None"))
            as2config.setFromAddress(chelper.getFromEmailAddress());

        //Check for message digest algorithm override
        as2config.setMessageDigestAlgorithm("sha1");
        if(mDigAlgEnabled)
        {
            String sAlgo = chelper.getSigningAlgorithm();
            if(sAlgo != null && sAlgo.length() > 0)
                as2config.setMessageDigestAlgorithm(sAlgo.toLowerCase());
        }

        //Check for encryption algorithm override
        String eAlgo = chelper.getEncryptionAlgorithm();
        if(eAlgo != null && eAlgo.length() > 0)
            as2config.setEncryptionAlgorithm(eAlgo );

        //Check for message length override
        long msglen = MessageContextUtil.sExtractMessageLength((OBMessageContext)mMessageContext);
        // A length of 0 means no override.
        if(msglen != 0)
            as2config.setContentLength(msglen);

        //Check for url operationID override. Unless the operationID is present
        //in the subject field, it is added to the url.
        String opId = mMessageContext.getOperationID();
        boolean opIdFound = false;
        if(opId != null)
        {
            // The subject is re-read here, so subject and config overrides above decide the check.
            // With opId "X1", a subject containing "operationID=X1" leaves the URL unchanged.
            subject = as2config.getSubject();
            if(subject != null)
            {
                String opIdStr = "operationID=" + opId;
                if(subject.indexOf(opIdStr) >= 0)
                    opIdFound = true;
            }
            if(!opIdFound)
            {
                String url = as2config.getURL(mURIPrefix);
                url = HandlerUtil.sCheckURLForOpId(url, opId);
                as2config.setURL(url);
            }
        }

        //Extract security certificates/keys from message context
        MessageContextUtil.sUpdateSecurityInfo((OBMessageContext)mMessageContext, as2config);

        return as2config;
    }

    /**
     * Processes the synchronous AS2 receipt for this outbound transaction.
     *
     * @param as2config     The AS2 configuration settings stored.
     * @param mdnmsg        The AS2 synchronous receipt.
     * @param trace         The BCTrace to use for this operation.
     *
     * @return  DONE on success, FAILED on any error.
     */
    public int processSyncReceipt(IAS2Config as2config, Object mdnmsg,
                                  BCTrace trace)
    {
        int status = 8;
        String taskName = "OBAS2Handler:processSyncReceipt: ";
        if(trace.isDebug())
            trace.debug(taskName + "entered...");


        //Create AS2 MimeMessage instance for processing MDN Receipt
        AS2IBMimeMessage ibmessage;
        try
        {
            // Receipts are always parsed as "AS2_HTTP", whether the request went over HTTP or
            // HTTPS.
            ibmessage = new AS2IBMimeMessage(mdnmsg, "AS2_HTTP", mDocumentId);
            ibmessage.initMessage(mOBLogger, trace, getMDNStore(trace));
            ibmessage.setResponse(true);
            ibmessage.setSyncMsg(true);
            // Set before processing and again after processMessage, so the context has a value
            // even if processing throws.
            mMDNSigned = (ibmessage.getSigned()) ? "yes" : "no";
            ((OBMessageContext)mMessageContext).setMDNSigned(mMDNSigned);
        }
        catch(Exception e)
        {
            String ecode = "607";
            String desc = "Error in synchronous receipt from Trading Partner. " +
                          "Malformed receipt received.";
            trace.error(desc + e.getMessage());
            logMDNError(ecode, "RESPONSE_FROM_TP", desc, trace);
            resetTrace(trace, taskName, true);
            mMessageContext.setMsgFailed(true);
            // Failures in this method return 8 | 0x80 = 136, not 64, so a caller that tests status
            // == 64 does not treat them as failed. The context is marked failed explicitly just
            // above.
            status |= 0x80;
            ibmessage = null;
            return status;
        }
        String tpName = mMessageContext.getToParticipantName();
        String desc = "Received synchronous response from Trading Partner.";
        logMessage(mLoggerPendingStatus, "RESPONSE_FROM_TP", desc, mdnmsg, trace);
        if(trace.isDebug())
            trace.debug(taskName + desc);

        //Get receipt verification data from message context.
        boolean getKeysAndCerts = false;
        // Keys and certificates are fetched only when the receipt is signed, encrypted or
        // compressed. Otherwise null is passed to processMessage.
        if(ibmessage.getSigned() || ibmessage.getEncrypted() || ibmessage.getCompressed())
            getKeysAndCerts = true;

        //Decrypt/verify receipt
        IPrivateKeyCredential pkey       = null;
        ICertificateCredential tpCredential = null;
        if(getKeysAndCerts)
        {   IDocExchange dInfo = BCConfigHelper.getIBDocExchangeInfo((OBMessageContext)mMessageContext);
            pkey = BCConfigHelper.getDecryptionPrivateKey(dInfo);
            tpCredential = BCConfigHelper.getIBTPCertificate(dInfo);
        }
        try
        {
            ibmessage.processMessage(pkey, tpCredential, tpName);
            mMDNSigned = (ibmessage.getSigned()) ? "yes" : "no";
            ((OBMessageContext)mMessageContext).setMDNSigned(mMDNSigned);
        }
        catch(EDIINTException ex)
        {
            logMDNError(ex, trace);
            desc = "Error processing synchronous receipt. " + ex.getMessage();
            trace.error(desc);
            trace.error(ex);
            ibmessage = null;
            mMessageContext.setMsgFailed(true);
            status |= 0x80;
            resetTrace(trace, taskName, true);
            return status;
        }

        //Log received MDN. Log to MDN and message logger.
        String rsigned =  (ibmessage.getSigned()) ? "signed" : "unsigned";
        IEDIINTLog syncRLogger = null;
        // syncRLogger stays null unless receipts are NR-logged. It is still passed to the logging
        // calls below.
        if(mNRLogReceipt)
        {
            // Receipt log id is the document id plus "R"; "D1" gives "D1R".
            String msgId = mOBLogger.getDocumentId() + "R";
            syncRLogger = new BCEDIINTLog(mMessageContext, msgId, "BC/Receipt");
            syncRLogger.setHostInitiates(false);
            desc = "Retrieved " + rsigned +
                    " MDN receipt in synchronous response from Trading Partner";
            EDIINTLogUtil.logStatus(syncRLogger, mLoggerPendingStatus,
                                    "RECEIPT_FROM_TP", desc, trace);
        }

        //Get original mdn request data from the IBMimeMessage and match to receipt
        //Also, proces the inbound receipt to prepare for the output mime message.
        HashMap mdnData  = null;
        HashMap errorInfo = null;
        try
        {
            mdnData = ibmessage.retrieveSyncMDNRequestInfo();
        }
        catch(EDIINTException ex)//This error must be processed immediately
        {
            logMDNError(ex, trace);
            logExceptionNoAdvisory(syncRLogger, ex, trace);

            desc = "Error processing synchronous receipt. " + ex.getMessage();
            trace.error(desc);
            trace.error(ex);
            mMessageContext.setMsgFailed(true);

            //Check for other returned exceptions
            errorInfo = ex.getErrorInfo();
            String state = (String)errorInfo.get("EDIINT-error-stateId");

            // Only ERROR_RETRIEVING_MDN lets processing continue. The 0x80 bit is set and mdnData
            // stays null for compareMICValues. Any other state returns at once with 136.
            if(!state.equals("ERROR_RETRIEVING_MDN"))
            {
                ibmessage = null;
                resetTrace(trace, taskName, true);
                return status | 0x80;
            }
            
           status |= 0x80;
        }

        try
        {
            // This runs even when retrieving the request data failed with ERROR_RETRIEVING_MDN, in
            // which case mdnData is null. A second error here overwrites errorInfo from the first
            // catch.
            ibmessage.compareMICValues(mdnData);
            if(mNRLogReceipt)
            	ibmessage.NRLogIBMessage(syncRLogger, true);
            ibmessage.prepareOutput();
        }
        catch(EDIINTException ex)
        {
            mMessageContext.setMsgFailed(true);
            //Check for other returned exceptions
            errorInfo = ex.getErrorInfo();
            status |= 0x80;
        }

        //Get the processed message from the IBMimeMessage
        Object pmdn = ibmessage.getProcessedMessage(); //not the object that was sent to us
        // errorInfo is set by either catch above, and its presence alone selects security-error
        // logging and a failed trace reset, whatever status holds.
        if(errorInfo != null)
        {
            if(trace.isDebug())
            {
                desc = "Error receipt received from Trading Partner.";
                trace.debug(taskName + desc);
            }
            String estate = (String)errorInfo.get("EDIINT-error-state");
            String edesc = (String)errorInfo.get("EDIINT-error_description");
            // A signed-receipt MIC mismatch replaces the partner's description with a fixed
            // message naming signed or unsigned.
            if("ERROR_SIGNED_RECEIPT_MISMATCH_MIC".equals(estate))
            {
                edesc = "MIC Mismatch Error! MIC of " + rsigned +
                        " synchronous MDN from Trading Partner does not match MIC of original request from Host";
            }

            //Extract MDN Log data and log to Log UI component
            logMDNErrorReceipt((OBMessageContext)mMessageContext, mLoggerSecurityErrorStatus,
                               estate, edesc, pmdn, trace);

            //Extract message log data and log to message log
            EDIINTLogUtil.logMessage(syncRLogger, mLoggerSecurityErrorStatus,
                                     estate, edesc, pmdn, trace);
        }else{
            //Extract MDN Log data and log to Log UI component
            desc = "Matched " + rsigned + " synchronous MDN from Trading Partner with original MDN request from Host.";
            if(trace.isDebug())
                trace.debug(taskName + desc);
            logMDNReceipt((OBMessageContext)mMessageContext, mLoggerPendingStatus,
                    "RECEIPT_VERIFIED", desc, pmdn, trace);

            EDIINTLogUtil.logMessage(syncRLogger, mLoggerCompletedStatus,
                    "RECEIPT_VERIFIED", desc, pmdn, trace);
        }

        //Optionally store transmission receipt to file.
        String msgType = mService.getOBMSType();
        EDIINTFileUtil.storeToFile(trace, as2config, pmdn, tpName,
                                   mDocumentId, "out",
                                   msgType);

        //Set receipt data on message context
        if(pmdn != null)
        {
            String receipt = StringUtil.objectToString(pmdn);
            ((OBMessageContext)mMessageContext).setMDNReceipt(receipt);
        }

        pmdn = null;
        ibmessage = null;
        if(errorInfo != null)
        {
            resetTrace(trace, taskName, true);
        }else {
            resetTrace(trace, taskName, false);
        }
        return status;
    }

    /**
     * Gets a transport configuration wrapper for sending this message.
     *
     * @param execStateID   The session persistence instance ID to use
     * @param url           The url for this tranport configuration
     * @param trace         Associated BCTrace to use for this operation
     *
     * @return Transport configuration for this transport.
     */
    public TransportConfigWrapper fetchTransportConfigWrapper(String execStateID,
                                                              String url, BCTrace trace)
    {
        IChannelInfo configTr = mService.retrieveChannelInfo(execStateID, trace);
        // With a url, it is set on the result of copy(); with null, the channel info is used as
        // retrieved.
        if(url != null)
        {
            configTr = (IChannelInfo)configTr.copy();
            configTr.setUrl(url);
        }
        TransportConfigWrapper wrapper = TransportConfigWrapper.
                                         sCreateConfigTrWrapper(mMessageContext, configTr, trace);

        ((HttpConfigWrapper)wrapper).setAutoGenHeaders(false);

        return wrapper;
    }

    /**
     * Verifies the message reply for a successfully sent message, which
     * will occur when the message reply consists of a MDN verifying receipt
     * of the request message or an empty synchronous reply.
     *
     * @param trace     The BCTrace to use for this operation.
     * @param reply     The transport reply that was received.
     * @param tpname    The trading partner associated with this message.
     *
     * @return  STATE_DONE on success, STATE_ERROR on any error.
     */
    public int checkHTTPReply(BCTrace trace, SyncReply reply, String tpname)
    {
        int status = 8;
        // A null reply means the send did not complete; it fails with 64 before any status code is
        // read.
        if(reply == null)
        {
            String errMsg = "Internal system error occurred while sending message to " + tpname + ".";
            logError("699", "SEND_TO_TP", errMsg, trace);
            if(trace.isDebug())
                trace.debug(errMsg);
            status = 64;
            return status;
        }
        String desc;
        String statusCode = reply.getStatusCode();
        // Only 200, 201, 202, 204, 205 and 206 count as sent. 203 and every other code fail with
        // 64. getStatusCode must not return null.
        if(statusCode.equals("200") ||
           statusCode.equals("201") ||
           statusCode.equals("202") ||
           statusCode.equals("204") ||
           statusCode.equals("205") ||
           statusCode.equals("206") )
        {
            desc = "Message sent to " + tpname + " successfully.";
        }
        else
        {
            desc = "Error sending message to " + tpname + ".";
            String errMsg = reply.getStatusMsg();
            if(errMsg != null && errMsg.length() >= 0)
                desc += " " + errMsg;
            status = 64;
        }
        if(trace.isDebug())
        {
            trace.debug(desc);
        }

        return status;
    }

    /**
     * Releases files associated with the payload data.
     *
     * @param msgCxt    The OB message context.
     * @param trace     The BCTrace to use for this operation.
     */
    protected void cleanupFiles(OBMessageContext msgCxt, BCTrace trace)
    {
        MessageData mdata = msgCxt.getBusinessMsg().getMessage();
        if(mdata != null)
        {
            String filename = mdata.getMsgReference();
            // The file is deleted and the data cleared only when the message has a file reference
            // and is flagged for deletion.
            if(filename != null && mdata.deleteMsgFile())
            {
                FileUtil.sDeleteFile(filename, trace);
                mdata.setMessage(null, false);
            }
        }
    }

    /**
     * Cleanup method for packaging route.
     *
     * @param taskName  AS2 handler nested method name for logs
     * @param status    Request processing status
     * @param obmsg     Outbound request message
     * @param trace     Associated BCTrace to use for this operation
     */
    @Override
    protected void packageMsg_cleanup(String taskName, int status,
                                      Object obmsg, BCTrace trace)
    {
        // Only bits are tested, not exact values. 8 & 8 = 8 resets the trace as success, and 64 &
        // 8 = 0 resets it as failed. Only a status carrying 0x40 (64 & 0x40 = 64) clears
        // references; 136 (8 | 0x80) resets as success and keeps them.
        int rstatus = status & 8;
        if(rstatus == 8)
            resetTrace(trace, taskName, false);
        else
            resetTrace(trace, taskName, true);

        int estatus = status & 0x40;
        if(estatus == 64)
            cleanupReferences();

        cleanup(obmsg);
        obmsg = null;
    }

    /**
     * Creates the outbound AS2 mime message.
     *
     * @param as2config   The AS2 configuration settings.
     * @param as2msg      The outbound request message.
     * @param attachments The attachments to include in the message.
     *
     * @return The outbound AS2 mime message.
     */
    @Override
    protected OBMimeMessage createOBMimeMessage(IMIMEConfig as2config, Object as2msg, List attachments)
    throws Exception
    {
      return new AS2OBMimeMessage(as2config, as2msg, attachments);
    }

    /**
     * Gets the object which is configured to be sent in this message.
     *
     * @param msgCxt     The application context containing the message.
     * @param deleteFile True if the file should be deleted after being read.
     * @param trace      Associated BCTrace to use for this operation.
     *
     * @return OutboundMessage on success, null on error.
     */
    protected Object getOutboundMessage(MessageContext msgCxt, boolean deleteFile,
                                        BCTrace trace)
    {
        // packageMsg passes deleteFile false, so the source stays in place for attachment and
        // resend handling.
        return MessageContextUtil.sExtractDataFromMessageContext(msgCxt, deleteFile, trace);
    }
}
