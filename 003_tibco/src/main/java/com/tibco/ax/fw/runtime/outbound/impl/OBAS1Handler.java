/*
 * Packages an outbound business message as an AS1 MIME message, signed, encrypted or compressed as
 * configured, and records the results on the message context. packageMsg checks for an already
 * packaged reply, builds the settings through getAS1Settings, stores the payload to a file, then
 * hands off to packageOutboundMessage. That method creates the message through
 * createOBMimeMessage, packages it with the signing identity and partner certificate, writes the
 * results back through updateMessageContext, and stores the MDN and hibernates when a receipt is
 * requested. The steps share inherited fields (mMessageContext, mExecStateID, mOBMimeMessage), so
 * they have to run in this order. Every path returns 8 or 64, and the failure paths return 64.
 */
package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.ediint.cfg.IEDIINTConfig;
import com.tibco.ax.fw.ediint.cfg.IMIMEConfig;
import com.tibco.ax.fw.ediint.outbound.AS1ConfigInfo;
import com.tibco.ax.fw.ediint.outbound.AS1OBMimeMessage;
import com.tibco.ax.fw.ediint.outbound.OBMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTFileUtil;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.bcediint.AS1ConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.security.Identity;

import java.util.ArrayList;
import java.util.List;

public class OBAS1Handler extends OBMimeHandler {

    static final long serialVersionUID = 808861716288956726L;

    /**
     * Read once in the constructor; when false, getAS1Settings leaves the digest algorithm at sha1
     * whatever the signing algorithm is.
     */
    protected boolean mDigAlgEnabled = false;

    public OBAS1Handler(OBMSHService service) {
        super(service);

        //check if the digest algorithm is enabled in the properties.
        mDigAlgEnabled = PropertyUtil.sGetDigestAlgEnabled();
    }

    @Override
    public int packageMsg(String execStateID, int hints, BCTrace trace) throws ServiceException {
        // check for the message already packaged scenario
        if ((mMessageContext instanceof IBMsgReplyContext) && ((IBMsgReplyContext)mMessageContext).isPackaged()) {
            // An inbound reply context that is already packaged returns 8 at once, before
            // mExecStateID, logging or any file is touched.
            return 8;
        }
        // Must be set before getAS1Settings, which passes it to retrieveChannelInfo to load the
        // channel for this execution.
        mExecStateID = execStateID;

        setupLogging(mMessageContext);
        String taskName = "OBAS1Handler.packageMsg: ";
        if (trace.isDebug()) {
            trace.debug(taskName + "entered...");
        }

        IEDIINTConfig as1config = getAS1Settings(trace);
        // Any non-empty string from checkEmailSettings counts as a configuration error, and
        // packaging stops before the payload is read.
        String errDesc = checkEmailSettings(as1config);
        if (errDesc != null && errDesc.length() > 0) {
            trace.error(errDesc);
            this.logError("699","PACKAGE_MSG",errDesc,trace);
            mMessageContext.setMsgFailed(true);
            resetTrace(trace, taskName, true);
            cleanupReferences();

            // Every early failure marks the message failed, resets the trace and clears references
            // before it returns 64.
            return 64;
        }

        String tpname = mMessageContext.getToParticipantName();

        // extract the outbound message from the Message Context
        Object obmsg = MessageContextUtil.sExtractDataFromMessageContext(mMessageContext, false, trace);

        // Without an extracted payload there is nothing to store or package, so the method fails
        // here the same way as for bad email settings.
        if (obmsg == null) {
            String desc = "Error extracting outbound AS1 message from message context.";
            trace.error(desc);
            this.logError("699","PACKAGE_MSG",desc,trace);
            mMessageContext.setMsgFailed(true);
            resetTrace(trace, taskName, true);
            cleanupReferences();

            return 64;
        }

        // The content type is replaced only when checkForEDIINTContentType returns non-null;
        // otherwise the configured value stays.
        String contentType = MimeUtility.checkForEDIINTContentType(as1config.getContentType());
        if (contentType != null) {
            as1config.setContentType(contentType);
        }

        if (trace.isDebug()) {
            trace.debug(taskName + as1config.toString());
        }

        if (trace.isDebug()) {
            String desc = "Received AS1 request message for " + tpname + " from private process.";
            trace.debug(taskName + desc);
        }

        //store the request payload
        String msgType = mService.getOBMSType();
        String fileLoc = EDIINTFileUtil.storeToFile(trace, as1config, obmsg, tpname, mDocumentId, "out", msgType);

        // The list is created lazily and only appended to, so payload files from earlier calls on
        // this handler stay in it.
        if (mInsituPayloadFile == null) {
            mInsituPayloadFile = new ArrayList<String>();
        }
        mInsituPayloadFile.add(fileLoc);
        // The whole list is copied into an array each time, so the context receives every stored
        // payload file. For example, a second call with one earlier file passes an array of two
        // paths.
        String payloadFiles[] = new String[mInsituPayloadFile.size()];
        
        int index = 0;
        
        for (String file : mInsituPayloadFile) {
        	payloadFiles[index++] = file;
		}
        
        MessageContextUtil.sUpdatePayloadFile(mMessageContext, payloadFiles);


        // packageOutboundMessage does not mark the context failed itself; only a result of 64 does
        // that here.
        int status = packageOutboundMessage(as1config, obmsg, trace);

        if (status == 64) {
            mMessageContext.setMsgFailed(true);
        }
        
        // The cleanup runs for both outcomes, with the final status passed in.
        packageMsg_cleanup(taskName, status, obmsg, trace);


        if (trace.isDebug()) {
            traceResults(trace);
        }

        return status;

    }

    @Override
    public int handleSyncResponse(String execStateID, int hints, BCTrace trace) throws ServiceException {
        // All of the logic is in the parent class.
        return super.handleSyncResponse(execStateID, hints, trace);
    }

    /**
     * Initialize the outbound configuration from the Transport information that
     * was set for the message.
     * 
     */
    protected IEDIINTConfig getAS1Settings(BCTrace trace) {
        // Uses the mExecStateID field, so packageMsg has to set that field before calling this
        // method.
        IChannelInfo trInfo = mService.retrieveChannelInfo(mExecStateID, trace);

        IEDIINTConfig as1config = new AS1ConfigInfo();


        // The helper seeds the configuration from the context and channel first, and the steps
        // below override single fields of it.
        AS1ConfigHelper chelper = new AS1ConfigHelper(mMessageContext, trInfo);
        chelper.initAS1ConfigSettings(as1config);


        //checking  Message context content type if it is not null override config
        String contentType = extractContentType();
        // A content type in the message context takes precedence over the one the helper set.
        if (contentType != null) {
            as1config.setContentType(contentType);
        }


        String filename = extractContentDispFilename();
        if (filename != null) {
            as1config.setContentDispFilename(filename);
        }

        //checking any the configuration settings is overwritten from the
        //insitu configuration
        if (mInsituEnabled) {
            // Overrides are applied before the digest is set, so any digest an override sets is
            // replaced by the assignment that follows.
            MessageContextUtil.sCheckForConfigOverrides(as1config, (OBMessageContext)mMessageContext);
        }

        //If digest algorithm is not enabled from the properties
        //default to sha-1.
        
        as1config.setMessageDigestAlgorithm("sha1");

        if (mDigAlgEnabled) {

            // Only a non-empty signing algorithm replaces sha1, and it is lowercased. For example,
            // "SHA256" becomes "sha256".
            String sAlgo = chelper.getSigningAlgorithm();
            if (sAlgo != null && sAlgo.length() > 0) {
                as1config.setMessageDigestAlgorithm(sAlgo.toLowerCase());
            }
            
        }

        // An empty or null encryption algorithm from the helper leaves the value already in the
        // configuration.
        String eAlgo = chelper.getEncryptionAlgorithm();
        if (eAlgo != null && eAlgo.length() > 0) {
            as1config.setEncryptionAlgorithm(eAlgo);
        }

        String smtpServer = chelper.getSMTPServerName();
        // The SMTP user and password are considered only when a server name is present, and each
        // is set only when non-empty.
        if (smtpServer != null && smtpServer.length() > 0) {
            as1config.setEmailServerName(smtpServer);
            String smtpUser = chelper.getSMTPUser();
            if (smtpUser != null && smtpUser.length() > 0) {
                as1config.setSMTPUserName(smtpUser);
            }
            String smtpPassword = chelper.getSMTPPassword();
            if (smtpPassword != null && smtpPassword.length() > 0) {
                as1config.setSMTPUserPassword(smtpPassword);
            }
        }

        //check if any Security overrides.
        MessageContextUtil.sUpdateSecurityInfo((OBMessageContext)mMessageContext, as1config);

        // The security overrides were applied last, so they win over everything set above.
        return as1config;
    }

    /**
     * Package the message, update the original MessageContext, and
     * hibernate for the receipt if one was requested.
     * 
     */
    protected int packageOutboundMessage(IEDIINTConfig as1config, Object as1msg, BCTrace trace) {

        // Stays 8 on the success path; each failure returns 64 directly instead of changing it.
        int status = 8;
        String taskName = "OBAS1Handler:packageAsynReceiptMessage: ";

        if (trace.isDebug()) {
            trace.debug(taskName + "entered...");
        }

        // create the outbound AS1 MimeMessage and process 
        try {
            List attachments = MessageContextUtil.sExtractAttachmentsFromMessageContext(mMessageContext);
            // The message is built from the configuration, payload and context attachments, then
            // initialized with the logger and MDN store before the headers are updated.
            mOBMimeMessage = createOBMimeMessage(as1config, as1msg, attachments);
            mOBMimeMessage.initMessage(mOBLogger, trace, this.getMDNStore(trace), "AS1");
          
            //update the headers from the transport configuration.
            updateHeaders(as1config, trace);

        } catch (EDIINTException ex) {
            String desc = "Error initializing outbound AS1 MimeMessage.";
            trace.error(desc);
            if (trace.isDebug()) {
                trace.debug(taskName + ex.getMessage());
            }

            // EDIINT errors go through logException, while other exceptions are logged with
            // logError under code 699.
            logException(ex, trace);
            resetTrace(trace, taskName, true);

            // The null check covers a failure before any message has been assigned to the field.
            if (mOBMimeMessage != null) {
                mOBMimeMessage.cleanup();
            }
            return 64;
        } catch (Exception e) {
            String desc = "Error initializing outbound AS1 MimeMessage. " + e.getMessage();
            trace.error(desc);

            logError("699","PACKAGE_MSG",desc,trace);
            
            resetTrace(trace, taskName, true);

            if (mOBMimeMessage != null) {
                mOBMimeMessage.cleanup();
            }
            return 64;
        }


        Identity hostIdent = null;

        Object tpCert = null;
        // These flags decide whether the signing identity and partner certificate are looked up at
        // all. When both are false, the document exchange lookup is skipped and null identity and
        // certificate are passed to packageMessage.
        boolean sign = as1config.signMessage();
        boolean encrypt = as1config.encryptMessage();
        IDocExchange dInfo = null;

        String tpName = mMessageContext.getToParticipantName();
        if (sign || encrypt) {
            dInfo = BCConfigHelper.getOBDocExchangeInfo(mMessageContext);
        }

        if (sign) {
            hostIdent = BCConfigHelper.getSigningIdentity(dInfo);
        }

        if (encrypt) {
            ICertificateCredential tpCredential = BCConfigHelper.getOBTPCertificate(dInfo);
            // A missing partner credential leaves tpCert null even when encryption is on.
            if (tpCredential != null) {
                tpCert = tpCredential.getCert();
            }
        }

        // package the message as AS1, signing and encrypting as configured
        try {
            // After this succeeds, updateMessageContext copies the packaged content, MIME message
            // ID and receipt settings into the context.
            mOBMimeMessage.packageMessage(hostIdent, tpCert, tpName);
        } catch (EDIINTException ex) {
            String desc = "Error packaging AS1 message. " + ex.getMessage();
            trace.error(desc);

            logException(ex, trace);
            resetTrace(trace, taskName, true);

            mOBMimeMessage.cleanup();
            return 64;
        } catch (Exception e) {

            String desc = "Unexpected error processing AS1 message. " + e.getMessage();
            trace.error(desc);

            logError("699","PACKAGE_MSG",desc,trace);
            
            resetTrace(trace, taskName, true);

            mOBMimeMessage.cleanup();
            return 64;
        }

        // update the MessageContext with the results
        this.updateMessageContext(as1config, tpName, trace);


        // if a receipt was requested, store the MDN and hibernate
        // until the receipt arrives.

        String recReq = ((OBMessageContext)mMessageContext).getReceiptRequest();
        // The receipt request and MIME message ID read here were written just before by
        // updateMessageContext. Any value other than "None" stores the MDN and hibernates.
        if (!recReq.equals("None")) {
            String mdnId = ((OBMessageContext)mMessageContext).getMimeMessageID();

            try {
                // The MDN is stored before hibernation is set up, so a failure in either is undone
                // by cleanupMDN with the same ID.
                this.storeMDN(trace);

                this.setupHibernate((OBMessageContext)mMessageContext, trace);

                if (trace.isDebug()) {
                    trace.debug(taskName + "Hibernating for async reply...");
                    trace.debug(taskName + "Hibernation MDN ID: " + mdnId);
                }
            } catch (Exception ex) {

                if (trace.isDebug()) {
                    trace.debug(taskName + "Hibernation error.");
                }
                String desc = "Error hibernating MDN with ID: " + mdnId + ". " + ex.getMessage();
                trace.error(desc);
                trace.error(ex);
                logError("699","PACKAGE_MSG",desc,trace);
                
                // if there is a problem with hibernating then we remove the
                // MDN from cache
                cleanupMDN(mdnId, trace);

                resetTrace(trace, taskName, true);

                mOBMimeMessage.cleanup();
                return 64;
            }
        }

        // Status is recorded only after packaging and any hibernation succeeded. Resetting the
        // trace with false marks this as the normal path; the error paths pass true.
        recordStatus(trace, tpName);

        cleanup();
        resetTrace(trace, taskName, false);

        return status;
    }

    /**
     * Update the MessageContext with the results of packaging the message,
     * within this activity.
     * 
     */
    protected void updateMessageContext(IEDIINTConfig config, String tpName, BCTrace trace) {

        BusinessMessage bmsg = mMessageContext.getBusinessMsg();

        Object pmsg = mOBMimeMessage.getPackagedMessage();

        // With no packaged message, the request file and MIME content are left alone, but the ID,
        // receipt and flag fields below are still updated.
        if (pmsg != null) {
            String msgType = mService.getOBMSType();

            mInsituRequestFile = EDIINTFileUtil.storeToFile(trace, config, pmsg, tpName, mDocumentId, "out", msgType);

            MessageContextUtil.sUpdateRequestFile(mMessageContext, mInsituRequestFile);

            MessageContextUtil.sUpdateMimeMessageContent((OBMessageContext)mMessageContext, pmsg, tpName, false, trace);
            pmsg = null;
        }

        String msgId = mOBMimeMessage.getMimeMessageID();
        ((OBMessageContext)mMessageContext).setMimeMessageID(msgId);

        ((OBMessageContext)mMessageContext).setReceiptRequest(config.getReceiptRequest());
        ((OBMessageContext)mMessageContext).setReceiptTimeout(config.getReceiptTimeout());
        ((OBMessageContext)mMessageContext).setReceiptMicValue(mOBMimeMessage.getReceiptMicValue());
        ((OBMessageContext)mMessageContext).setMessageType("AS1");

        // The business message gets the content type and the sign, encrypt and compress settings
        // from the configuration, not from the packaged message.
        bmsg.setOBContentType(config.getContentType());

        bmsg.isOBMessageSigned(config.signMessage());
        bmsg.isOBMessageEncrypted(config.encryptMessage());
        bmsg.isOBMessageCompressed(config.compressMessage());
        bmsg.setOBCompressionOrder(config.getCompressionOrder());

        // The non-repudiation content from the MIME message is stored in the context together with
        // the configuration and partner name.
        Object nrContent = mOBMimeMessage.getNRContent();
        MessageContextUtil.sUpdateNRContent(mMessageContext, nrContent, config, tpName, trace);

        // update the transport config.
        TransportConfigWrapper trInfo = this.fetchTransportConfigWrapper(mExecStateID, trace);
        ((OBMessageContext)mMessageContext).setDestTransport(trInfo);

    }

    @Override
    protected void recordStatus(BCTrace trace, String tpName) {
        String msgType = "AS1";

        // Called after updateMessageContext on the success path, so the packaged message is still
        // held by mOBMimeMessage.
        Object obmsg = mOBMimeMessage.getPackagedMessage();

        String statusMsg = super.logResults(trace, tpName, msgType, obmsg);

        if (trace != null) {

            String msgDesc3 = null;
            BusinessMessage bmsg = mMessageContext.getBusinessMsg();
            // The compression order is added to the logged status only when the business message
            // is marked compressed, using the values updateMessageContext copied there.
            if (bmsg.isOBMessageCompressed()) {
                msgDesc3 = "Message compression order was " + bmsg.getOBCompressionOrder();
            }

            if (msgDesc3 != null) {
                statusMsg += msgDesc3;
            }

            // The status text is built even when debug is off, but it is written only at debug
            // level.
            if (trace.isDebug()) {
                trace.debug(statusMsg);
            }
        }

    }

    /**
     * packageOutboundMessage creates its message through this factory, so the concrete message
     * here is always an AS1OBMimeMessage.
     */
    @Override
	protected OBMimeMessage createOBMimeMessage(IMIMEConfig config, Object msg, List attachments) throws Exception{
		return new AS1OBMimeMessage(config, msg, attachments);
	}

}
