package com.tibco.ax.fw.runtime.outbound.impl;

import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.crypto.Utils;
import com.tibco.ax.fw.pgp.cfg.PGPConfigInfo;
import com.tibco.ax.fw.pgp.exception.PGPException;
import com.tibco.ax.fw.pgp.keys.Key;
import com.tibco.ax.fw.pgp.log.IPGPLog;
import com.tibco.ax.fw.pgp.runtime.IPGPUser;
import com.tibco.ax.fw.pgp.runtime.OBPGPMessage;
import com.tibco.ax.fw.pgp.trace.PGPTracerFactory;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.ServiceException;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.transport.TransportConfigWrapper;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.runtime.util.bcediint.MessageContextUtil;
import com.tibco.ax.fw.runtime.util.pgp.BCPGPLog;
import com.tibco.ax.fw.runtime.util.pgp.BCPGPTracerFactory;
import com.tibco.ax.fw.runtime.util.pgp.PGPConfigHelper;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.FileNameUtil;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.ax.fw.util.INTStream;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Outbound PGP Message Sub-Handler.
 * Applies the configured PGP security (signing, encryption, compression)
 * to the outbound message.
 */
public class OBPGPHandler implements OBMSH, Serializable {

    /**
     * mOBPGPMessage is transient. After deserialization it is null until packageOutboundMessage
     * creates it again.
     */
    private static final long serialVersionUID = -5090553907241452053L;

    /**
     * The outbound message handler service
     */
    protected OBMSHService mService = null;
    /**
     * Reference to the IPGPUser
     */
    protected IPGPUser mPgpUser;
    /*
     * Reference to the isolated ExecutionState
     */
    protected String mExecStateID;
    /**
     * The message context
     */
    protected MessageContext mMessageContext = null;
    /**
     * The PGP configuration information, available if message needs to be PGP encoded.
     */
    protected PGPConfigInfo mPGPConfig = null;
    /**
     * The document Id
     */
    protected String mDocumentId = null;
    /**
     * Message type for PGP processing
     */
    protected String mPGPMsgType = null;
    /**
     * Indicated whether this is an PGP encoded message
     */
    protected boolean mIsPGPMsg = false;
    /**
     * PGPMessage for outbound PGP message processing.
     */
    protected transient OBPGPMessage mOBPGPMessage = null;

    /**
     * Logging methods
     */
    protected IPGPLog mOBLogger;

    /**
     * Store any exceptions occurring during packaging of the message.
     */
    protected Exception exp;

    /**
     * Constructor
     * @param service Outbound message service implementation
     */
    public OBPGPHandler(OBMSHService service) {
        this(service, null);
    }

    /**
     * Constructor that takes in IPGPUser parameter
     * @param service Outbound message service implementation
     */
    public OBPGPHandler(OBMSHService service, IPGPUser pgpUser) {
        mService = service;
        mPgpUser = pgpUser;
        mMessageContext = mService.getMessageContext();
        mPGPMsgType = service.getOBMSType();

        init();
    }

    /**
     * Get the PGP settings for this channel.
     */
    protected void init() {
        // Runs from the constructor, before packageMsg has set mExecStateID, so getPGPSettings
        // passes a null execution state ID. Overrides of init also run before any subclass
        // constructor body.
        BCTrace trace = PGPTracerFactory.dft();
        mPGPConfig = getPGPSettings(trace);
        mIsPGPMsg = mPGPConfig.isPGPMessage();
        if (mIsPGPMsg) {
            // this is a PGP message, save document ID
            mDocumentId = mMessageContext.getDocumentID();
            // The document ID is fixed here, before packaging, because the in-memory file name and
            // the ".pgp" collision name are both built from it.
            if (mDocumentId == null) {
                mDocumentId = UUIDHexGenerator.newUUID();
                mMessageContext.setDocumentID(mDocumentId);
            }
        }
        else {
            // This message does not have PGP encoding applied to it.
            // Clear out the trace state.
            BCPGPTracerFactory.restoreState();
        }
    }

    /**
     * Checks if the message needs to be PGP packaged.
     * @param msgCxt  The MessageContext
     * @return true if the message needs to be PGP packaged, else return false.
     */
    public static boolean sIsPGPMessage(MessageContext msgCxt) {
        boolean pgpMsg = false;

        IChannelInfo mChannelInfo = BCConfigHelper.getPrimaryOBTransport(msgCxt);

        // Verify it's FTP or SSH-FTP and check what is the value of the mask option.
        // if there is a script file than pgp is ignored
        if (!(mChannelInfo instanceof IFtpTransport) && !(mChannelInfo instanceof ISshFtpTransport)) {
            return pgpMsg;
        }

        IUploadedFile uploadedFile = (mChannelInfo instanceof IFtpTransport) ? ((IFtpTransport) mChannelInfo)
                .getScriptsFile() : ((ISshFtpTransport) mChannelInfo).getScriptsFile();
        BCIOMaskOption maskOption = (mChannelInfo instanceof IFtpTransport) ? ((IFtpTransport) mChannelInfo)
                .getMaskOption() : ((ISshFtpTransport) mChannelInfo).getMaskOption();

        if (uploadedFile != null && (maskOption == BCIOMaskOption.SCRIPTS)) {
            return pgpMsg;
        }

        boolean signed = (mChannelInfo instanceof IFtpTransport) ? ((IFtpTransport) mChannelInfo).getPgpSign()
                : ((ISshFtpTransport) mChannelInfo).getPgpSign();
        boolean encrypted = (mChannelInfo instanceof IFtpTransport) ? ((IFtpTransport) mChannelInfo).getPgpEnc()
                : ((ISshFtpTransport) mChannelInfo).getPgpEnc();
        boolean compressed = (mChannelInfo instanceof IFtpTransport) ? ((IFtpTransport) mChannelInfo).getPgpCompress()
                : ((ISshFtpTransport) mChannelInfo).getPgpCompress();

        // Any one of sign, encrypt or compress makes the message a PGP message.
        if (signed || encrypted || compressed) {
            pgpMsg = true;
        }
        return pgpMsg;
    }

    /**
     * Checks if the message needs to be PGP packaged.
     * @param mChannelInfo The transport configuration
     * @return true if the message needs to be PGP packaged, else return false.
     */
    public static boolean sIsPGPMessage(IChannelInfo mChannelInfo) {
        boolean pgpMsg = false;

        // Only plain FTP is considered here. Any scripts file disables PGP, whatever the mask
        // option.
        if (!(mChannelInfo instanceof IFtpTransport)) {
            return pgpMsg;
        }
        
        // if script file is present then pgp is ignored
        if ((((IFtpTransport) mChannelInfo).getScriptsFile()) != null) {
            return pgpMsg;
        }        

        boolean signed = ((IFtpTransport) mChannelInfo).getPgpSign();
        boolean encrypted = ((IFtpTransport) mChannelInfo).getPgpEnc();
        boolean compressed = ((IFtpTransport) mChannelInfo).getPgpCompress();

        if (signed || encrypted || compressed) {
            pgpMsg = true;
        }
        return pgpMsg;
    }

    /**
     * Package the message using PGP. Create the PGP message
     * based on the set of PGP security parameters configured.
     *
     * @param execStateID  Execution state ID
     * @param prevHints  previous execution hints
     * @param trace   Appropriate trace object to use for tracing and error reporting
     * @return  execution hints
     * @throws ServiceException If a the service delegate encounters an error from which it
     * cannot recover.
     */
    @Override
    public int packageMsg(String execStateID, int prevHints, BCTrace trace) throws ServiceException {
        // Hints are 8 for success and 64 for failure. On 64 the message context is also marked
        // failed.
        int status = 8;

        mExecStateID = execStateID;
        // Create a PGP Logger
        mOBLogger = new BCPGPLog(mMessageContext, mService);

        String taskName = "Outbound PGP Handler: ";
        if (trace.isDebug()) {
            trace.debug(taskName + "entered...");
        }

        // Check if restricted JRE
        boolean jreNeedsUpdate = Utils.isLimitedCiphers();
        if (jreNeedsUpdate) {
            String errMsg = taskName
                    + "JCE Policy Files not installed. PGP requires installation of the Java unrestricted policy files.";
            trace.error(errMsg);
            mOBLogger.logError("699", "PACKAGE_MSG", errMsg, trace);
            mMessageContext.setMsgFailed(true);
            resetTrace(trace, taskName, true);
            cleanupReferences();
            if (mPgpUser != null) {
                exp = new PGPException(errMsg);
                HashMap content = new HashMap();
                content.put("exp", exp);
                mPgpUser.pgpCallback(content);
            }
            return 64;
        }

        // If JRE doesn't need update, verify keys prior to any remote IO operations.
        String errMsg = checkPGPKeys(mPGPConfig);
        if (errMsg != null) {
            trace.error(taskName + errMsg);
            mOBLogger.logError("699", "PACKAGE_MSG", errMsg, trace);
            mMessageContext.setMsgFailed(true);
            resetTrace(trace, taskName, true);
            cleanupReferences();
            if (mPgpUser != null) {
                exp = new PGPException(errMsg);
                HashMap content = new HashMap();
                content.put("exp", exp);
                mPgpUser.pgpCallback(content);
            }
            return 64;
        }

        // Extract message as a stream from the MessageContext
        InputStream obmsg = extractStreamFromMessageData(mMessageContext, mPGPConfig, trace);
        if (obmsg == null) {
            String desc = "Error extracting outbound PGP message from message context.";
            trace.error(desc);
            mOBLogger.logError("699", "PACKAGE_MSG", desc, trace);
            mMessageContext.setMsgFailed(true);
            resetTrace(trace, taskName, true);
            cleanupReferences();
            if (mPgpUser != null) {
                exp = new PGPException(desc);
                HashMap content = new HashMap();
                content.put("exp", exp);
                mPgpUser.pgpCallback(content);
            }
            return 64;
        }

        status = packageOutboundMessage(mPGPConfig, obmsg, trace);

        // Failures inside packageOutboundMessage do not mark the context failed themselves; that
        // happens here.
        if (status == 64) {
            mMessageContext.setMsgFailed(true);
        }
        packageMsg_cleanup(taskName, status, obmsg, trace);
        return status;
    }

    /**
     * Handle the synchronous response. 
     * If an error occurred process it in this handler.
     * @param execStateID  Execution state ID
     * @param prevHints   previous execution hints
     * @param trace   Appropriate trace object to use for tracing and error reporting
     * @return   execution hints
     * @throws ServiceException If the service delegate encounters an error from which it
     * cannot recover.
     */
    @Override
    public int handleSyncResponse(String execStateID, int prevHints, BCTrace trace) throws ServiceException {
        if (!mIsPGPMsg) {
            return mService.handleSyncResponse(execStateID, prevHints, trace);
        }

        // Reply contexts skip temp-file cleanup. Only other contexts are cast to OBMessageContext.
        if (!(mMessageContext instanceof IBMsgReplyContext)) {
            cleanupFiles((OBMessageContext) mMessageContext, trace);
        }

        SyncReply reply = mService.getSyncReply();

        if (reply == null) {
            mMessageContext.setMsgFailed(true);
            return 64;
        }

        String status = reply.getStatusCode();

        // A missing reply and a bad status both fail the message the same way.
        if (!RuntimeUtils.sIsGoodStatus(status)) {
            mMessageContext.setMsgFailed(true);
            return 64;
        }

        return 8;
    }

    /**
     * Package the outbound message.
     * @param pgpconfig  the PGPConfigInfo associated with the current message
     * @param obmsg   outbound message to be PGP encoded. The message is already
     * stored in a stream.
     * @param trace   the BCTrace object that should be used to log errors and debug messages.
     * @return  execution status hints indicating whether the message was
     * successfully PGP encoded.
     */
    protected int packageOutboundMessage(PGPConfigInfo pgpconfig, InputStream obmsg, BCTrace trace) {

        int status = 8;

        String taskName = "Outbound PGP Packaging: ";
        if (trace.isDebug()) {
            trace.debug(taskName + "entered...");
        }

        try {
            mOBPGPMessage = createOBPGPMessage(pgpconfig, obmsg);
            // Creation and initialisation failures close obmsg here. packageMsg_cleanup closes it
            // again afterwards.
            mOBPGPMessage.initMessage(mOBLogger, trace, mPGPMsgType);
        }
        catch (Exception e) {
            String desc = "Error initializing outbound PGP message. " + e.getMessage();
            trace.error(desc);
            mOBLogger.logError("699", "PACKAGE_MSG", desc, trace);
            resetTrace(trace, taskName, true);
            cleanup(obmsg);
            if (mPgpUser != null) {
                exp = new PGPException(desc);
                HashMap content = new HashMap();
                content.put("exp", exp);
                mPgpUser.pgpCallback(content);
            }
            return 64;
        }

        String tpName = mMessageContext.getToParticipantName();

        try {
            mOBPGPMessage.packageMessage(tpName);
        }
        catch (PGPException ex) {
            String desc = "Error packaging PGP Message. " + ex.getMessage();
            trace.error(desc);
            mOBLogger.logException(ex, trace);
            resetTrace(trace, taskName, true);
            if (mPgpUser != null) {
                exp = new PGPException(desc);
                HashMap content = new HashMap();
                content.put("exp", exp);
                mPgpUser.pgpCallback(content);
            }
            return 64;
        }

        // Must run before recordStatus, which reads the destination transport that this call
        // guarantees is set.
        updateMessageContext(pgpconfig, tpName, trace);

        // On success the PGP user receives the lowercase digest algorithm name under "micalg".
        // Failure callbacks use "exp" instead.
        HashMap pgpValues = new HashMap();
        pgpValues.put("micalg", PGPConfigInfo.sGetStringFromBCHashAlgTag(mPGPConfig.getMessageDigestAlgorithm())
                .toLowerCase());
        if (mPgpUser != null) {
            mPgpUser.pgpCallback(pgpValues);
        }

        recordStatus(trace, tpName);

        // Runs after updateMessageContext, once the packaged stream has been copied out or handed
        // to the business message.
        cleanup();
        resetTrace(trace, taskName, false);
        return status;
    }

    /**
     *  Retrieve the transport configuration wrapper.  If no
     *  transports are available then return null.
     *
     *  @param execStateID Execution state ID
     *  @return  The TransportConfigWrapper or null if no more transports
     *           are available
     */
    @Override
    public TransportConfigWrapper fetchTransportConfigWrapper(String execStateID, BCTrace trace) {
        return mService.fetchTransportConfigWrapper(execStateID, trace);
    }

    /**
     * Removes any class variable references
     */
    protected void cleanupReferences() {
        mService = null;
        mMessageContext = null;
        mOBLogger = null;
    }

    /**
     * Handle cleanup of variables. 
     * @param taskName
     * @param status
     * @param obmsg
     * @param trace
     */
    protected void packageMsg_cleanup(String taskName, int status, Object obmsg, BCTrace trace) {
        // Set BCTracerFactory state
        int rstatus = status & 8;
        // Hints are tested as bits. Example: 72 (8|64) traces as success and also drops
        // references. Plain 64 traces as an error and drops references.
        if (rstatus == 8) {
            resetTrace(trace, taskName, false);
        }
        else {
            resetTrace(trace, taskName, true);
        }
        // Only the 64 bit releases references. The input stream is closed whatever the status.
        int estatus = status & 0x40;
        if (estatus == 64) {
            cleanupReferences();
        }
        cleanup(obmsg);
    }

    /**
     * Cleanup objects, close stream.
     * @param obj
     */
    protected void cleanup(Object obj) {
        // Close comes before delete. If close throws, the INTStream is not deleted and the
        // exception is ignored. Nulling obj only affects this local.
        if (obj != null) {
            if (obj instanceof InputStream) {
                try {
                    ((InputStream) obj).close();
                    if (obj instanceof INTStream) {
                        ((INTStream) obj).delete();
                    }
                }
                catch (Exception ex) {
                    // this exception can be eaten
                }
                obj = null;
            }
        }
    }

    protected void cleanupFiles(OBMessageContext msgCxt, BCTrace trace) {
        MessageData mdata = msgCxt.getBusinessMsg().getMessage();

        if (mdata != null) {
            String filename = mdata.getMsgReference();

            if (filename != null) {
                // Delete the temporary file
                if (mdata.deleteMsgFile()) {
                    FileUtil.sDeleteFile(filename, trace);
                    mdata.setMessage(null, false);
                }
            }
        }
    }

    protected void cleanup() {
        // The packaged stream is closed only when the context holds a file reference. In the
        // in-memory case the MessageData built from that stream still uses it.
        if (MessageContextUtil.sContainsFileRef(mMessageContext)) {
            Object pmsg = mOBPGPMessage.getPackagedMessage();
            cleanup(pmsg);
            pmsg = null;
        }
    }

    /**
     * Reset the trace log 
     * @param trace
     * @param taskName
     * @param error
     */
    protected void resetTrace(BCTrace trace, String taskName, boolean error) {
        if (error && trace.isDebug()) {
            trace.debug(taskName + " completed with errors...");
        }
        else if (trace.isDebug()) {
            trace.debug(taskName + " completed successfully...");
        }
        // Trace state is restored on every call, whether or not debug is on.
        BCPGPTracerFactory.restoreState();
    }

    /**
     * @param trace
     * @return the pgpconfig
     */
    protected PGPConfigInfo getPGPSettings(BCTrace trace) {
        IChannelInfo trInfo = mService.retrieveChannelInfo(mExecStateID, trace);

        PGPConfigInfo pgpconfig = new PGPConfigInfo();

        PGPConfigHelper chelper = new PGPConfigHelper(mMessageContext, trInfo);
        // The constructor reaches this cast through init, so the service's context must be an
        // OBMessageContext.
        chelper.initPGPConfigSettings(pgpconfig, (OBMessageContext) mMessageContext);
        // The business message flags are set now and again after packaging in
        // updateMessageContext.
        updateSecurityInfo(mMessageContext, pgpconfig);
        return (pgpconfig);
    }

    /**
     * Extracts the message data from the MessageContext and converts it
     * into an InputStream.
     * @param msgCxt The MessageContext
     * @return The InputStream associated with the MessageContext, else null
     */
    public InputStream extractStreamFromMessageData(MessageContext msgCxt, PGPConfigInfo pgpconfig, BCTrace trace) {
        InputStream mmsg = null;

        // Any exception while opening the data is swallowed and yields null. packageMsg treats
        // null as an extraction failure.
        try {
            if (msgCxt != null) {
                MessageData mdata = msgCxt.getBusinessMsg().getMessage();

                if (mdata != null) {
                    String filename = mdata.getMsgReference();

                    if (filename != null) {
                        mmsg = new FileInputStream(filename);

                        // For file data only the base name is kept as the PGP input file name.
                        String fname = FileNameUtil.getName(filename);
                        pgpconfig.setInputFileName(fname);
                    }
                    else {
                        mmsg = new ByteArrayInputStream(mdata.getMsgAsBytes(trace));

                        // In-memory data gets a synthetic name, e.g. "TP1-abc123.dat" for partner
                        // TP1 and document abc123.
                        filename = msgCxt.getToParticipantName() + "-"
                                + msgCxt.getDocumentID() + ".dat";

                        pgpconfig.setInputFileName(filename);
                    }
                }
            }
        }
        catch (Exception e) {
        }

        return (mmsg);
    }

    /**
     * @param pgpconfig
     * @return the error message
     */
    protected String checkPGPKeys(PGPConfigInfo pgpconfig) {
        String retStr = null;
        if (pgpconfig.isPGPMessage()) {
            boolean err = false;
            String serrMsg = "";
            // Only called with mPGPConfig, so testing pgpconfig and reading mPGPConfig refer to
            // the same object.
            if (mPGPConfig.signMessage()) {
                // Check the signing key.
                Key skey = mPGPConfig.getPrivateKey();
                if (skey == null) {
                    serrMsg = "PGP signing key not configured. ";
                    err = true;
                }
            }

            String eerrMsg = "";
            if (mPGPConfig.encryptMessage()) {
                // Check the encryption key.
                Key ekey = mPGPConfig.getPublicKey();
                if (ekey == null) {
                    eerrMsg = "PGP encryption key not configured. ";
                    err = true;
                }
            }

            // Both missing keys are reported together: "PGP Key Configuration Error. PGP signing
            // key not configured. PGP encryption key not configured. ".
            if (err) {
                retStr = "PGP Key Configuration Error. " + serrMsg + eerrMsg;
            }
        }
        return retStr;
    }

    /**
     * Create a OBPGPMessage
     * @param config The PGPConfigInfo
     * @param obmsg The input stream.
     * @return The OBPGPMessage
     */
    protected OBPGPMessage createOBPGPMessage(PGPConfigInfo config, InputStream obmsg) throws Exception {
        return (new OBPGPMessage(config, obmsg));
    }

    /**
     * Set the sign, compress and encrypt values
     * @param msgCxt The MessageContext
     * @param config The PGPConfigInfo
     */
    public void updateSecurityInfo(MessageContext msgCxt, PGPConfigInfo config) {
        BusinessMessage bizMsg = msgCxt.getBusinessMsg();

        if ((config != null) && (bizMsg != null)) {
            bizMsg.isOBMessageSigned(config.signMessage());
            bizMsg.isOBMessageEncrypted(config.encryptMessage());
            bizMsg.isOBMessageCompressed(config.compressMessage());
        }
    }

    /**
     * Update PGP message in msgCxt
     * @param config  the PGPConfigInfo associated with the current message 
     * @param tpName  trading partner name
     * @param trace   the BCTrace object that should be used to log errors and debug messages
     */
    protected void updateMessageContext(PGPConfigInfo config, String tpName, BCTrace trace) {
        InputStream pmsg = mOBPGPMessage.getPackagedMessage();

        // With no packaged output the business message and destination transport are left
        // unchanged.
        if (pmsg == null) {
            return;
        }

        // Store MessageData in a file

        String fname = null;
        String origFname = config.getInputFileName();

        String directory = PropertyUtil.sGetBCSharedTempDir();
        if (origFname != null) {
            // The output goes to the shared temp dir as "<input name>.pgp", e.g.
            // "TP1-abc123.dat.pgp". If that file exists, the document ID is appended to the name
            // instead of overwriting it.
            origFname = origFname + ".pgp";
            String tmpFname = FileUtil.sAppendNameToPath(directory, origFname);
            boolean exists = (new File(tmpFname)).exists();
            if (!exists) {
                fname = tmpFname;
            }
            else {
                fname = FileNameUtil.appendMsgID(tmpFname, mMessageContext.getDocumentID());
            }
        }

        fname = FileUtil.copy2File(pmsg, fname);
        BusinessMessage bmsg = mMessageContext.getBusinessMsg();
        // If copying to a file yields no name, the packaged stream itself is kept as the message
        // data.
        if ((fname != null) && (fname.length() > 0)) {
            MessageData mdata = new MessageData(fname, true);
            bmsg.setMessage(mdata); // saves the message encoded in PGP format

            if (trace.isDebug()) {
                trace.debug("BusinessMessage updated with PGP encoded message stored in file: " + fname);
            }
        }
        else {
            MessageData mdata = new MessageData(pmsg);
            bmsg.setMessage(mdata); // saves the message encoded in PGP format
        }

        updateSecurityInfo(mMessageContext, mPGPConfig);

        TransportConfigWrapper trInfo = ((OBMessageContext) mMessageContext).getDestTransport();
        // The destination transport is fetched here when absent, because logResultsNoCompress
        // calls getUrl on it.
        if (trInfo == null) {
            trInfo = fetchTransportConfigWrapper(mExecStateID, trace);
            ((OBMessageContext) mMessageContext).setDestTransport(trInfo);
        }
    }

    /**
     * Log the status
     * @param trace  the BCTrace object that should be used to log errors and debug messages
     * @param tpName  trading partner name
     */
    protected void recordStatus(BCTrace trace, String tpName) {
        String msgType = mPGPMsgType;
        Object obmsg = mOBPGPMessage.getPackagedMessage();

        String statusMsg = logResultsNoCompress(trace, tpName, msgType, obmsg);
        if ((trace != null) && (trace.isDebug())) {
            trace.debug(statusMsg);
        }
    }

    /**
     * Log PGP packaging status
     * @param trace    trace object for log files
     * @param tpName   the trading parter name
     * @param msgType  the PGP message type
     * @param obmsg    the InputStream associated with the PGP packaged message
     * @return  the diagnostic trace msg for logging
     */
    public String logResultsNoCompress(BCTrace trace, String tpName, String msgType, Object obmsg) {
        BusinessMessage bmsg = mMessageContext.getBusinessMsg();
        TransportConfigWrapper trInfo = ((OBMessageContext) mMessageContext).getDestTransport();
        String logMsg1 = msgType + " message packaged using PGP for " + tpName + ". ";
        // Compression is left out of the status text (inclCompress is false).
        String logMsg2 = createMsgActionString(bmsg, false);
        String statusMsg = logMsg1 + logMsg2;

        // Logged with pending status.
        mOBLogger.logMessage(mOBLogger.getPendingStatusConstant(), "PACKAGE_MSG", statusMsg,
                obmsg, trace);

        String debugMsg = msgType + " message packaged using PGP for " + tpName + " at URL " + trInfo.getUrl() + ". "
                + logMsg2;
        return (debugMsg);
    }

    /**
     * The message action string will say whether the message has been signed and
     * if the message has been encrypted.
     * @param bmsg  the business message
     * @param inclCompress
     * @return  the diagnostic trace msg string
     */
    public String createMsgActionString(BusinessMessage bmsg, boolean inclCompress) {
        boolean signed = bmsg.isOBMessageSigned();
        boolean encrypted = bmsg.isOBMessageEncrypted();
        boolean compressed = bmsg.isOBMessageCompressed();

        String smsg = (signed) ? "signed" : "not signed";
        String emsg = (encrypted) ? "encrypted" : "not encrypted";
        String cmsg = null;
        if (inclCompress) {
            cmsg = (compressed) ? "compressed" : "not compressed";
        }
        String mstr = " The message was ";

        boolean newmsg = true;
        int msgcnt = 0;
        int nummsgs = 0;
        boolean lastmsg = false;

        // nummsgs counts compression even when inclCompress is false, so the flag that is left out
        // can still take a slot. Example with inclCompress false, signed and encrypted but not
        // compressed: nummsgs is 2 and the result is " The message was signed and encrypted.".
        // With nothing set, nummsgs is 3 and the result is " The message was not signed, not
        // encrypted.".
        if (signed && encrypted && compressed) {
            nummsgs = 3;
        }
        else if ((signed && encrypted) || (signed && compressed) || (encrypted && compressed)) {
            nummsgs = 2;
        }
        else if ((!signed) && (!encrypted) && (!compressed)) {
            nummsgs = 3;
        }
        else {
            nummsgs = 1;
        }

        lastmsg = ((nummsgs - msgcnt) == 1) ? true : false;

        // The do/while(false) runs once so that break can skip the remaining parts once the last
        // counted part has been added. Positive parts come first, then the negated ones.
        do {
            if (signed) {
                mstr = addToMsg(mstr, smsg, newmsg, lastmsg);
                if (lastmsg) {
                    break;
                }
                newmsg = false;
                msgcnt++;
                lastmsg = ((nummsgs - msgcnt) == 1) ? true : false;
            }
            if (encrypted) {
                mstr = addToMsg(mstr, emsg, newmsg, lastmsg);
                if (lastmsg) {
                    break;
                }
                newmsg = false;
                msgcnt++;
                lastmsg = ((nummsgs - msgcnt) == 1) ? true : false;
            }
            if (inclCompress) {
                if (compressed) {
                    mstr = addToMsg(mstr, cmsg, newmsg, lastmsg);
                    if (lastmsg) {
                        break;
                    }
                    newmsg = false;
                    msgcnt++;
                    lastmsg = ((nummsgs - msgcnt) == 1) ? true : false;
                }
            }

            if (!signed) {
                mstr = addToMsg(mstr, smsg, newmsg, lastmsg);
                if (lastmsg) {
                    break;
                }
                newmsg = false;
                msgcnt++;
                lastmsg = ((nummsgs - msgcnt) == 1) ? true : false;
            }
            if (!encrypted) {
                mstr = addToMsg(mstr, emsg, newmsg, lastmsg);
                if (lastmsg) {
                    break;
                }
                newmsg = false;
                msgcnt++;
                lastmsg = ((nummsgs - msgcnt) == 1) ? true : false;
            }
            if (inclCompress) {
                if (!compressed) {
                    mstr = addToMsg(mstr, cmsg, newmsg, lastmsg);
                    break;
                }
            }

        } while (false);

        mstr += ".";
        return mstr;
    }

    /**
     * Method to add strings to edit
     * @param msg
     * @param submsg
     * @param newmsg
     * @param lastmsg
     * @return
     */
    public String addToMsg(String msg, String submsg, boolean newmsg, boolean lastmsg) {
        // The first part is appended bare, the part flagged last gets " and ", and any other part
        // gets ", ".
        if (newmsg) {
            msg += submsg;
        }
        else if (lastmsg) {
            msg += " and " + submsg;
        }
        else {
            msg += ", " + submsg;
        }
        return msg;
    }

    /**
     * Get the status of the reply based on the http code values. 
     * @param trace The BCTrace object
     * @param reply The SyncReply
     * @param tpname The trading partner's name
     */
    public int checkReply(BCTrace trace, SyncReply reply, String tpname) {
        int status = 8;
        if (reply == null) {
            String errMsg = "Internal system error occurred while sending message to " + tpname + ".";
            mOBLogger.logError("699", "SEND_TO_TP", errMsg, trace);
            if (trace.isDebug()) {
                trace.debug(errMsg);
            }
            return 64;
        }

        String desc = null;
        String statusCode = reply.getStatusCode();
        // Only the exact code "200" counts as success here, unlike the status check in
        // handleSyncResponse. Error details go to the debug trace only.
        if (statusCode.equals("200")) {
            if (trace.isDebug()) {
                desc = "Message sent to " + tpname + " successfully.";
                trace.debug(desc);
            }
        }
        else {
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
     * Package the message using PGP.
     * @param execStateID
     * @param prevHints
     * @param trace
     * @return int
     */
    public int processPgpMessage(String execStateID, int prevHints, BCTrace trace) {
        int hints = packageMsg(execStateID, prevHints, trace);
        return hints;
    }

    /**
     * Returns the PGP user.
     * @return IPGPUser
     */
    public IPGPUser getPgpUser() {
        return mPgpUser;
    }

}
