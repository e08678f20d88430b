package com.tibco.ax.ebxml.runtime.outbound;

import com.tibco.ax.ebxml.ebxmltags.runtime.AbstractMessage;
import com.tibco.ax.ebxml.opinfo.EBXMLOperationInfo;
import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.ebxml.runtime.EBXMLTransactionContext;
import com.tibco.ax.ebxml.runtime.exception.SoapFaultException;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMimeMessage;
import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgReplyContext;
import com.tibco.ax.ebxml.runtime.pf.EBXMLOBMSH;
import com.tibco.ax.ebxml.util.EBXMLPackager;
import com.tibco.ax.ebxml.util.EBXMLParser;
import com.tibco.ax.ebxml.util.EBXMLUtil;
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
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.security.Identity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

/**
 * This is http handler to handle outbound requests/replies sent over HTTP
 * transport.
 * 
 */

public class EBXMLOBHTTPHandler extends OBHTTPHandler implements EBXMLConstants, EBXMLOBMSH {

    /**
	 * SerialVersionUID 
	 */
	private static final long serialVersionUID = -8923769882560141825L;

	/**
     * Constructor.
     * 
     * @param service
     *            OBMSHService
     */
    public EBXMLOBHTTPHandler(OBMSHService service) {
        super(service);
    }

    /**
     * If the business message wraps a SyncReply, the wrapped reply replaces it before SOAP
     * packaging. Only AbstractMessage content is SOAP-packaged; any other content is left
     * untouched.
     */
    private void packageBusinessMsg(String execStateID, int prevHints,
            BCTrace trace) {
        MessageData md = mMessageContext.getBusinessMsg().getMessage();
        if (md.getMessage() instanceof SyncReply) {
            mMessageContext.getBusinessMsg().setMessage(
                    ((SyncReply) md.getMessage()).getReplyMsg());
            // Re-read here, because md still points at the SyncReply wrapper that was just
            // replaced.
            md = mMessageContext.getBusinessMsg().getMessage();
        }

        if (md.getMessage() instanceof AbstractMessage) {
            EBXMLPackager.packageSOAPMessage(mMessageContext);
        }
    }

    /**
     * Packages the outbound message as a MIME message and updates the message
     * context.
     * 
     * @param httpconfig
     *            HTTP/MIME configuration
     * @param obmsg
     *            outbound message
     * @param attchmnts
     *            attachments to package
     * @param trace
     *            a BCTrace
     * @return hints
     */
    protected int packageOutboundMessage(IMIMEConfig httpconfig, Object obmsg,
            List attchmnts, BCTrace trace) {
        // Hint 8 is returned on success and for content that is not text/xml. Hint 64 is returned
        // when MIME packaging throws or yields no message.
        int status = 8;
        MessageData md = mMessageContext.getBusinessMsg().getMessage();
        if (mService.isSyncResponse(trace)) {
            /*
             * In case of sync response the packaged message is wrapped in a
             * SyncReply which is set as the business message.
             */
            Hashtable<String, String> headers = new Hashtable<String, String>();
            // Only text/xml content is MIME-packaged. The content type must be non-null here, or
            // equals throws.
            if (md.getContentType().equals("text/xml")) {
                String taskName = "OBHTTPHandler:packageOutboundMessage: ";
                if (trace.isDebug())
                    trace.debug(taskName + "entered...");
                try {

                    // The cast sits inside the try, so a packager result of another type is caught
                    // like any other failure and gives 64.
                    mOBMimeMessage = (EBXMLOBMimeMessage) EBXMLPackager
                            .packageMimeMessage(httpconfig, mMessageContext,
                                    mService.getOBMSType(), headers, trace,
                                    attchmnts, obmsg);
                } catch (Exception e) {
                    trace.error(e);
                    return 64;
                }
                if (mOBMimeMessage == null)
                    return 64;

                // Sets the multipart type both on the context's current message and on md, the
                // message read before packaging.
                mMessageContext.getBusinessMsg().getMessage()
                        .setContentType("multipart/related; type=\"text/xml\";");
                md.setContentType("multipart/related; type=\"text/xml\";");
            }
            // The sync path passes false here, while the async path below passes true.
            updateMessageContext(httpconfig, false, trace);
            // Headers filled in by the packager become the headers of the 200 OK reply. The
            // packaged message becomes the reply content.
            SyncReply reply = new SyncReply("200", "OK", mMessageContext,
                    headers, false);
            reply.setReplyMsg(mMessageContext.getBusinessMsg().getMessage());
            // A fresh MessageData carrying the SyncReply replaces the business message. The
            // subject is copied over so it survives the swap.
            md = new MessageData();
            md.setMessage(reply);
            md.setSubject(mMessageContext.getBusinessMsg().getMessage()
                    .getSubject());
            mMessageContext.getBusinessMsg().setMessage(md);
        } else {
            if (md.getContentType().equals("text/xml")) {
                String taskName = "OBHTTPHandler:packageOutboundMessage: ";
                if (trace.isDebug())
                    trace.debug(taskName + "entered...");
                // On the async path the packager receives null headers.
                mOBMimeMessage = EBXMLPackager
                        .packageMimeMessage(httpconfig, mMessageContext,
                                mService.getOBMSType(), null, trace, attchmnts,
                                obmsg);
                if (mOBMimeMessage == null)
                    return 64;
            }
            updateMessageContext(httpconfig, true, trace);
        }
        return status;
    }

    /**
     * This will get called before OBMessagePayload is created as that required
     * to package the payload with these configuration parameters.
     * 
     * @param trace
     *            BCTrace
     * @return IMIMEConfig
     */
    @Override
    protected IMIMEConfig getHTTPSettings(BCTrace trace) {
        IMIMEConfig httpconfig = new MIMEConfigInfo();
        httpconfig = super.getHTTPSettings(trace);

        // Assumes the current transaction context is an EBXMLTransactionContext.
        EBXMLOperationInfo opInfo = ((EBXMLTransactionContext) mMessageContext
                .getCurrentTransactionContext()).getOperationInfo();

        String encryptionType = opInfo.getEncryptDoc();
        String encryptionMimeType = opInfo.getMimeType();
        // Only "SMIME" or "XMLEncryption" turns encryption on. Any other value, including null,
        // leaves it off.
        boolean isEncrypt = "SMIME".equals(encryptionType) || "XMLEncryption".equals(encryptionType);
        // The message type comes from the outbound context or the inbound reply context. Any other
        // context gets 3.
        int msgType = -1; 
		if (mMessageContext instanceof EBXMLOBMsgContext) {
			msgType = ((EBXMLOBMsgContext)mMessageContext).getMsgType();
		} else if (mMessageContext instanceof EBXMLIBMsgReplyContext) {
			msgType = ((EBXMLIBMsgReplyContext)mMessageContext).getMsgType();
		} else {
			msgType = 3;
		}
        // Message type 2 is never encrypted, whatever the operation setting says.
        if(msgType == 2){
        	isEncrypt = false;
        }
        httpconfig.encryptMessage(isEncrypt);
        // SubjectName should store the encryption type
        httpconfig.setSubject(encryptionType); // encryption type
        httpconfig.setContentType(encryptionMimeType); // encryption mime type
        return httpconfig;
    }

    /**
     * This will get called once package is done with either primary content or
     * with mime related payload, based on package status it will decide to
     * update message context objects. If message to be package directly second
     * argument will be false., else it will be true
     * 
     * @param config
     *            HTTP/MIME configuration
     * @param copyMessage
     *            whether the packaged message is copied into the context
     * @param trace
     *            BCTrace
     */
    protected void updateMessageContext(IMIMEConfig config, boolean copyMessage,
            BCTrace trace) {
        /** update dest transport */
        TransportConfigWrapper trInfo = fetchTransportConfigWrapper(mExecStateID,
                trace);
        ((OBMessageContext) mMessageContext).setDestTransport(trInfo);

        // create OB files
        String tpName = mService.getToParticipant().getName();
        // The outbound message service type is used as the file's message type.
        String msgType = mService.getOBMSType();
        // The subject is captured before the MIME update and restored afterwards, so it is kept
        // whatever that update does to the business message.
        String subject = mMessageContext.getBusinessMsg().getMessage()
                .getSubject(); // subject

        // Without a MIME message, for example for non-text/xml content, only the destination
        // transport, subject and content type are updated.
        if (mOBMimeMessage != null) {
            ((OBMessageContext) mMessageContext)
                    .setMimeMessageID(mOBMimeMessage.getMimeMessageID());
            Object pmsg = mOBMimeMessage.getPackagedMessage();

            if (pmsg != null) {
                // The file is stored under the plain partner name. The "ebxmlmime_" prefix below
                // applies only to the MIME content update.
                mInsituRequestFile = EDIINTFileUtil.storeToFile(trace, config,
                        pmsg, tpName, mDocumentId, "out",
                        msgType);

                MessageContextUtil.sUpdateRequestFile(mMessageContext,
                        mInsituRequestFile);
                tpName = "ebxmlmime_" + tpName;
                MessageContextUtil.sUpdateMimeMessageContent(
                        (OBMessageContext) mMessageContext, pmsg, tpName,
                        copyMessage, trace);
            }
        }
        mMessageContext.getBusinessMsg().getMessage().setSubject(subject); // subject
        // The content type is always forced to multipart/related, even when nothing was
        // MIME-packaged.
        mMessageContext.getBusinessMsg().getMessage().setContentType("multipart/related; type=\"text/xml\";");
    }

    /**
     * Packages the outbound message. On retry only the message context is
     * updated; replies to inbound FILE transport messages are not packaged.
     * 
     * @param execStateID
     *            execution state id
     * @param prevHints
     *            hints of the previous step
     * @param trace
     *            BCTrace
     * @return hint
     */
    @Override
    public int packageMsg(String execStateID, int prevHints,
            BCTrace trace) throws ServiceException {
        // This check must come before the IBMsgReplyContext branch, because the ebXML reply
        // context is also cast to IBMsgReplyContext below.
        if (mMessageContext instanceof EBXMLIBMsgReplyContext) {
            // On retry nothing is repackaged: only the context is refreshed from current settings,
            // and 8 is returned.
            if(((EBXMLIBMsgReplyContext) mMessageContext).isRetry()){
                IMIMEConfig httpconfig = getHTTPSettings(trace);
                updateMessageContext(httpconfig, true, trace);
                return 8;
            }else{
	            int hints = 1;
	            IBMsgReplyContext ibMsgReplyContext = (IBMsgReplyContext) mMessageContext;
				String ibTransportType = ibMsgReplyContext.getInboundTransportType();
				// Replies to messages that arrived over FILE transport return hint 1 without any
				// packaging.
				if("FILE".equals(ibTransportType)) {
					return hints;
				}
	            packageBusinessMsg(execStateID, prevHints, trace);
	            // Bit 1 is ORed into whatever the superclass packaging returns.
	            return (hints | super.packageMsg(execStateID, prevHints, trace));
            }
        } else if (mMessageContext instanceof IBMsgReplyContext) {
            packageBusinessMsg(execStateID, prevHints, trace);
            return (1 | super.packageMsg(execStateID,
                    prevHints, trace));
        } else {
            // Any remaining context must be an EBXMLOBMsgContext, otherwise this cast throws
            // ClassCastException.
            if(((EBXMLOBMsgContext) mMessageContext).isRetry()){
                IMIMEConfig httpconfig = getHTTPSettings(trace);
                updateMessageContext(httpconfig, true, trace);
                return 8;
            }else{
	            packageBusinessMsg(execStateID, prevHints, trace);
	            return (1 | super.packageMsg(execStateID,
	                    prevHints, trace));
            }
        }
    }

    // unpackage incoming message. This is required irrespective of async or
    // sync mode.
    private EBXMLSyncReplyContext unpackMessage(String execStateID, int prevHints, BCTrace trace) {

        // The reply context is built from the service's current transaction context. The
        // file-reference flag is read from this new context.
        EBXMLSyncReplyContext replyContext = new EBXMLSyncReplyContext(
                mService.getMessageContext().getCurrentTransactionContext());
        MessageData md = mService.getSyncReply().getReplyMsg();

        boolean isFileRef = replyContext.getBusinessMsg().getMessage().isMsgAReference();

        Object msg = md.getMessage();

        EBXMLIBMimeMessage mimeMsg =
                new EBXMLIBMimeMessage(msg, mHTTPMsgType, mDocumentId);
        mimeMsg.initMessage(trace);
        try {
            // MIME parse and read failures are turned into SOAP faults, not returned as null.
            mimeMsg.processMessage();
        } catch (MessagingException ex) {

            String[] error = { "Parse MimeMessage Error" };
            throw new SoapFaultException(EBXMLUtil
                    .getErrorCode("EBXML-173601"), EBXMLUtil
                    .getErrorDescription("EBXML-173601", error));
        } catch (IOException ex) {
            String[] error = { "Get Mime Resource Error" };
            throw new SoapFaultException(EBXMLUtil
                    .getErrorCode("EBXML-173621"), EBXMLUtil
                    .getErrorDescription("EBXML-173621", error));
        }

        // Need to check which container we should choose i.e. Resource or XML
        String soap = mimeMsg.getHeaderContainerXML();
        // A missing or empty SOAP header container is a SOAP fault, EBXML-173621.
        if (soap != null && soap.length() != 0) {

            AbstractMessage message = EBXMLParser.unpackageSOAPMsg(
                    replyContext, soap.getBytes());

            replyContext.getBusinessMsg().getMessage().setMessage(
                    message.getSoapAsByteArray());

            // Attachments are handled only when unpacking the SOAP message recorded no runtime
            // errors.
            if (replyContext.getRuntimeError() == null
                    || replyContext.getRuntimeError().size() == 0) {
                // Before message validator is called check for attachment
                boolean isAttached = mimeMsg.getRequestParsedMessage()
                        .containsKey("payload_attachment1");
                if (isAttached) {
                    // first decrypt the attachment that is less error prone.
                    descryptAttachment(replyContext, mimeMsg, isFileRef);
                    // This reads the list that descryptAttachment just stored under
                    // "bc-attachments", so the call above must run first.
                    List<BCAttachmentData> list = (List<BCAttachmentData>) mMessageContext.getBusinessMsg().getIBAdditionalMsgData().get("bc-attachments");
                    message.getMessage().addAttachements(list);
                    message.afterSetAttachment(replyContext);
                }
            }
            return replyContext;
        } else {
            throw new SoapFaultException(EBXMLUtil
                    .getErrorCode("EBXML-173621"), EBXMLUtil
                    .getErrorDescription("EBXML-173621", new String[0]));
        }

    }

    /**
     * The decryption identity comes from the inbound document exchange settings of the current
     * context. The sender's name is passed along to the attachment extraction.
     */
    protected void descryptAttachment(
            EBXMLInboundMsgInterface ibMsgContext, EBXMLIBMimeMessage mimeMsg,
            boolean isFileRef) {
        IDocExchange dInfo = BCConfigHelper
                .getIBDocExchangeInfo((OBMessageContext) mMessageContext);
        Identity ident = BCConfigHelper.getDecryptionIdentity(dInfo);
        String tpName = mMessageContext.getFromParticipant().getName();
        // extract the clear attachments from the mime message
        mimeMsg.setAttachmentList(ibMsgContext, tpName, ident, isFileRef);
        //get attachments into map
        //set the map in ib additional msg data.
        List attachments = mimeMsg.getAttachmentList();
        // The map passed on holds only the attachment list under "bc-attachments".
        Map attachmap = new HashMap();
        attachmap.put("bc-attachments", attachments);
        mMessageContext.getBusinessMsg().setIBAdditionalMsgData(attachmap);
    }

    /**
     * Packages the message. On retry only the message context is updated;
     * replies to inbound FILE transport messages are not packaged.
     * 
     * @param type
     *            message type
     * @param execStateID
     *            execution state id
     * @param prevHints
     *            hints of the previous step
     * @param trace
     *            BCTrace
     * @return integer hint
     */
    @Override
    public int packageMessage(int type, String execStateID, int prevHints,
            BCTrace trace) {

        // Unlike packageMsg, FILE replies and retries return 8 here. Only the ebXML reply path ORs
        // 8 into the superclass hints; the other paths return them unchanged.
        int hints = 8;
        if (mMessageContext instanceof EBXMLIBMsgReplyContext) {
            if(((EBXMLIBMsgReplyContext) mMessageContext).isRetry()){
                IMIMEConfig httpconfig = getHTTPSettings(trace);
                updateMessageContext(httpconfig, true, trace);
                return hints;
            }else{
	            IBMsgReplyContext ibMsgReplyContext = (IBMsgReplyContext) mMessageContext;
				String ibTransportType = ibMsgReplyContext.getInboundTransportType();
				if("FILE".equals(ibTransportType)) {
					return hints;
				}
	            packageBusinessMsg(execStateID, prevHints, trace);
	
	            return (hints | super.packageMsg(execStateID, prevHints, trace));
            }
        } else if (mMessageContext instanceof IBMsgReplyContext) {
            packageBusinessMsg(execStateID, prevHints, trace);
            return super.packageMsg(execStateID, prevHints, trace);
        } else {
            if(((EBXMLOBMsgContext) mMessageContext).isRetry()){
                IMIMEConfig httpconfig = getHTTPSettings(trace);
                updateMessageContext(httpconfig, true, trace);
                return hints;
            }else{
	            packageBusinessMsg(execStateID, prevHints, trace);
	
	            return super.packageMsg(execStateID, prevHints, trace);
            }
        }
    }

    /**
     * Unpackages the received sync reply and its attachments, if any, and
     * returns the ebxml reply context.
     * 
     * @param execStateID
     *            execution state id
     * @param prevHints
     *            hints of the previous step
     * @param trace
     *            BCTrace
     * @return EBXMLSyncReplyContext
     */
    @Override
    public EBXMLSyncReplyContext unpackSyncReply(String execStateID,
            int prevHints, BCTrace trace) {
        EBXMLSyncReplyContext syncReply = unpackMessage(execStateID, prevHints, trace);
        // Partners are resolved by domain and ID only when the reply carries a from-domain. The
        // to-partner is looked up under the same condition.
        if(syncReply != null && syncReply.getFromDomain() != null){
            IParticipant fromParticipaint = mMessageContext.getConfigReader().getParticipantByDomainId(syncReply.getFromDomain(), syncReply.getFromID());
            syncReply.setFromPartner(fromParticipaint);
            IParticipant toParticipaint = mMessageContext.getConfigReader().getParticipantByDomainId(syncReply.getToDomain(), syncReply.getToID());
            syncReply.setToPartner(toParticipaint);
        }
        return syncReply;
    }

    /**
     * Validates the received reply message.
     * 
     * @param replyContext
     *            EBXMLSyncReplyContext
     * @param type
     *            message type
     * @param execStateID
     *            execution state id
     * @param prevHints
     *            hints of the previous step
     * @param trace
     *            BCTrace
     * @return hint
     */

    @Override
    public int validateMessage(EBXMLSyncReplyContext replyContext, int type,
            String execStateID, int prevHints, BCTrace trace) {

        // Pre-validation, validation and post-validation run in this order on the same context.
        // The message is then cleared from the context.
        AbstractMessage message = replyContext.getMessage();
        message.preValidate(replyContext);
        message.validate(replyContext);
        message.postValidate(replyContext);
        replyContext.setMessage(null);
        return 8;
    }

    /**
     * Updates the message context using the current HTTP settings.
     * 
     * @param execStateID
     *            execution state id
     * @param prevHints
     *            hints of the previous step
     * @param trace
     *            BCTrace
     */
    @Override
    public void updateMessageContext(String execStateID, int prevHints,
            BCTrace trace) {
        // Settings are fetched fresh on every call, and the packaged message is passed with
        // copyMessage true.
        IMIMEConfig httpconfig = getHTTPSettings(trace);
        updateMessageContext(httpconfig, true, trace);
    }

}
