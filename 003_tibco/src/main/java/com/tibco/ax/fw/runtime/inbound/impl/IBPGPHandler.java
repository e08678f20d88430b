/*
 * Unpackages an inbound PGP message in two phases: createAndSetSyncReply sets up logging and
 * rejects a JRE with limited cipher strength, then setAsyncReplyContext reads the PGP settings,
 * takes the received message as a stream, runs it through IBPGPMessage, checks the configured
 * policy, and replaces the business message data with the processed output. processPgpMessage
 * chains the two phases and stops after the first unless it returns 8. Participant lookup,
 * validation, DMZ confirmation and post-processing are passed straight to the wrapped
 * IBMSHService. Fields carry state between calls: the cached input stream, the PGP config, the
 * processed message and the partners. A handler is bound at construction to one message context.
 * Status 8 means success; 64 and 128 mark failures.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.crypto.Utils;
import com.tibco.ax.fw.pgp.cfg.PGPConfigInfo;
import com.tibco.ax.fw.pgp.exception.PGPErrorObject;
import com.tibco.ax.fw.pgp.exception.PGPException;
import com.tibco.ax.fw.pgp.log.IPGPLog;
import com.tibco.ax.fw.pgp.runtime.IBPGPMessage;
import com.tibco.ax.fw.pgp.runtime.IPGPUser;
import com.tibco.ax.fw.runtime.impl.BusinessMessage;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.pgp.BCPGPLog;
import com.tibco.ax.fw.runtime.util.pgp.BCPGPLogUtil;
import com.tibco.ax.fw.runtime.util.pgp.BCPGPTracerFactory;
import com.tibco.ax.fw.runtime.util.pgp.PGPConfigHelper;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.FileNameUtil;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;

public class IBPGPHandler implements IBMSH, Serializable {

    private static final long       serialVersionUID = 2847187125715783105L;
    /**
     * Wrapped service. It supplies the message context, the service type and the smart-route
     * information for advisories, and it handles every delegated interface call.
     */
    protected IBMSHService          mService;
    protected MessageContext        mMessageContext;
    /**
     * Never null after construction, because the constructor generates an id when the context has
     * none.
     */
    protected String                mDocumentId;
    /**
     * Service type from the wrapped service. It is used only as a label in log and error text.
     */
    protected String                mPGPMsgType;
    protected int                   mBufLength       = 30 * 1024;
    // Receives a callback when PGP processing of a NAESB message fails
    protected IPGPUser              mPgpUser;

    // local state variables...
    protected transient IPGPLog     mIBLogger;
    /**
     * These status constants are cached by setupLogging and stay null until that method has run.
     */
    protected String                mLoggerErrorStatus;
    protected String                mLoggerPendingStatus;
    protected String                mLoggerSecurityErrorStatus;
    protected String                mLoggerCompletedStatus;

    /**
     * Partners are fetched lazily and cached. They are transient, so a deserialized handler starts
     * with null and fetches them again.
     */
    protected transient IParticipant mFromPartner;
    protected transient IParticipant mToPartner;
    /**
     * Assigned by setAsyncReplyContext before it calls getMessageReceived. Stream extraction
     * writes the input file name into this object, so it must be set first.
     */
    protected PGPConfigInfo         mPGPConfig;    
    protected boolean               mIsPGPMsg        = false;
    /**
     * Stream cached by getMessageReceived, so that repeated calls hand back the same stream
     * instead of reopening the message.
     */
    protected transient InputStream mPGPMsg;
    /**
     * Created by unpackageMsg. setBusinessMsgData, updateMessageContext and recordStatus read it,
     * so they are called only after processing has succeeded.
     */
    protected transient IBPGPMessage mIBPGPMessage;

    public IBPGPHandler(IBMSHService service) {
        this(service, null);
    }

    public IBPGPHandler(IBMSHService service, IPGPUser pgpUser) {
        mService = service;
        mPgpUser = pgpUser;
        mMessageContext = mService.getMessageContext();
        mPGPMsgType = mService.getMsgServiceType();
        // When the context has no document id, a new UUID is generated and written back. File
        // names later built from getDocumentID in setBusinessMsgData therefore always have a real
        // id.
        mDocumentId = mMessageContext.getDocumentID();
        if (mDocumentId == null){
            mDocumentId = UUIDHexGenerator.newUUID();
            mMessageContext.setDocumentID(mDocumentId);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //  PGP specific methods...
    //////////////////////////////////////////////////////////////////////////

    public static boolean expectPGPMessage(IBMessageContext msgCxt) {
        // Returns false only when the context is configured for passthru; in every other case the
        // caller should expect PGP content.
        boolean retval = true;
        
        // Default is to expect PGP message unless we have passthru.
        boolean pass = PGPConfigHelper.isPGPPassThru(msgCxt);
        if (pass)
        	retval = false;
        
        return retval;
    }

    /*
     * Initializes logging and checks that the JCE unlimited strength policy
     * files are installed. Returns 8 on success.
     */
    @Override
    public int createAndSetSyncReply(String opID, int prevHints, BCTrace trace) {
        int status = 8;

        // Initialize logging variables
        try {
            // Must run before the second phase, because setAsyncReplyContext and unpackageMsg log
            // through mIBLogger. A failure here ends the handler with 128.
            setupLogging(mMessageContext);
        } catch(Exception ex){
            String msg = "Error in inbound message causing logging initialization problem in PGP handler.";
            trace.error(msg);
            trace.trace(ex);
            cleanup(mPGPMsg);

            return 128;
        }

        // When the JRE reports limited ciphers, an error 699 is logged under UNPACKAGE_MSG with an
        // advisory. Both the context and the business message are then flagged as failed, and 64
        // is returned without unpackaging.
        boolean jreNeedsUpdate = Utils.isLimitedCiphers();
        if (jreNeedsUpdate) {
            String taskName = "Inbound PGP Handler: ";
            String errMsg = "PGP processing error. JCE policy files not installed." +
            		" PGP requires installation of the JCE unlimited strength" +
            		" jurisdiction policy files.";
            trace.error(taskName + errMsg);
            BCPGPLogUtil.logErrorSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext,
            		          "699", "UNPACKAGE_MSG", errMsg, 
            		          mService.getSmartRouteInformation(null, trace),
            		          trace);

            mMessageContext.setMsgFailed(true);
            BusinessMessage bmsg = mMessageContext.getBusinessMsg();
            bmsg.setIBMessageError(true);
            resetTrace(trace, taskName, true); // error
            return 64;
        }

        return status;
    }

    /*
     * Unpackages the received message unless it is configured as passthru.
     * The returned status is the overall status of the handler.
     */
    @Override
    public int setAsyncReplyContext(String execStateID, int prevHints,
            BCTrace trace) {
        int status = 8;
        String taskName = "Inbound PGP Handler: ";

        if (trace.isDebug()) {
            trace.debug(taskName + "entered...");
        }

        // Get PGP config settings
        PGPConfigInfo pgpconfig = mPGPConfig = getPGPSettings();

        // Fallback label used when no sender participant is found or the participant has a null
        // name. It only appears in log text and in the per-partner temp directory name.
        String tpName = "<Unknown> partner";
        if (mFromPartner == null){
            mFromPartner = mMessageContext.getFromParticipant();
        }

        if(mFromPartner != null) {
            tpName = mFromPartner.getName();
        }

        if(tpName == null) {
            tpName = "<Unknown> partner";
        }

        // save original message file
        BusinessMessage bmsg = mMessageContext.getBusinessMsg();
        // Saved because unpackaging can replace the business message's MessageData. The path is
        // written back onto whatever MessageData is current afterwards.
        String mOrigMsgFilePath = bmsg.getMessage().getOrigMsgFilePath();
        
        // Get pipe line from context
        InputStream ibmsg = (InputStream) getMessageReceived(trace);
        // A missing stream sets the error flag, logs 699 with an advisory and returns 64 before
        // any PGP work or policy check is done.
        if (ibmsg == null){
            bmsg.setIBMessageError(true);
            String errMsg = "Error extracting inbound "+ mPGPMsgType + " message.";
            trace.error(errMsg);
            BCPGPLogUtil.logErrorSendAdvisory(mIBLogger, (IBMessageContext) mMessageContext,
            		          "699", "UNPACKAGE_MSG", errMsg,
            		          mService.getSmartRouteInformation(null, trace),
            		          trace);
            resetTrace(trace, taskName, true); // error
            return 64;
        }

        // In passthru mode the message is left exactly as received and only a debug line is
        // written.
        if (!pgpconfig.passThruMessage()){
            status = unpackageMsg(tpName, pgpconfig, ibmsg, trace);
        } else {
            try {

                String logMsg1 = mPGPMsgType + " message from " + tpName + " received. ";
                String logMsg2 = "The message was not unpackaged using PGP.";
                String desc = logMsg1 + logMsg2;
                if (trace.isDebug()) {
                    trace.debug(taskName + desc);
                }
            } catch(Exception ex){
                // unlikely to fail.
            }
        }

        // restore the original message file path
        bmsg.getMessage().setOrigMsgFilePath(mOrigMsgFilePath);
        
        // Cleanup...
        cleanup(ibmsg);
        if (status == 8){
            resetTrace(trace, taskName, false); // not error
        } else {
            resetTrace(trace, taskName, true); // error
        }

        return status;
    }

    @Override
    public IParticipant fetchFromParticipant(IPProfileStore pstore,
            String execStateID, int prevHints, BCTrace trace) {
        // Fetched from the service only once; later calls return the cached participant.
        if (mFromPartner == null){
            mFromPartner = mService.fetchFromParticipant(pstore, execStateID, prevHints, trace);
        }

        return mFromPartner;
    }

    @Override
    public IParticipant fetchToParticipant(IPProfileStore pstore,
            String execStateID, int prevHints, BCTrace trace) {
        if (mToPartner == null){
            mToPartner = mService.fetchToParticipant(pstore, execStateID, prevHints, trace);
        }

        return mToPartner;
    }

    @Override
    public String fetchHibernationID(String execStateID, int prevHints,
            BCTrace trace) {
        // Always null, so this handler never supplies a hibernation id.
        return null;
    }

    @Override
    public boolean validateMessage(String execStateID, int prevHints,
            BCTrace trace) {
        return mService.validateMessage(execStateID, prevHints, trace);
    }

    @Override
    public boolean handleDMZConfirmation(String execStateID, int prevHints,
            BCTrace trace) {
        return mService.handleDMZConfirmation(execStateID, prevHints, trace);
    }

    @Override
    public int postprocessMSH(String execStateID, int prevHints, BCTrace trace) {
        return mService.postprocessMSH(execStateID, prevHints, trace);
    }

    //////////////////////////////////////////////////////////////////////////
    // Protected methods 
    //////////////////////////////////////////////////////////////////////////

    protected PGPConfigInfo getPGPSettings() {
    	// A fresh config is built on each call, so the NAESB overrides below never carry over to a
    	// later message.
    	PGPConfigInfo pgpconfig = new PGPConfigInfo();
    	
    	// Initialize PGP configuration settings...
    	PGPConfigHelper chelper = new PGPConfigHelper(mMessageContext);
    	chelper.initPGPConfigSettings(pgpconfig, (IBMessageContext) mMessageContext);

    	// For NAESB traffic, request_message sets verify to 0 and decrypt to 1, and
    	// error_notification and sync_receipt set both to 0. Because checkPolicy treats any value
    	// of 0 or more as required, all of these types still require an encrypted and signed
    	// message unless the no-policy setting applies.
    	if (mMessageContext.isNaesbMessage()){
    		// override values as needed...
    		String msgType = mMessageContext.getNaesbMsgType();
    		if (msgType.equalsIgnoreCase("request_message")){
    			pgpconfig.setVerifyMessage(0);
    			pgpconfig.setDecryptMessage(1);
    		} else if (msgType.equalsIgnoreCase("error_notification") ||
    				   msgType.equalsIgnoreCase("sync_receipt")){
    			pgpconfig.setVerifyMessage(0);
    			pgpconfig.setDecryptMessage(0);
    		}
    	}

    	return pgpconfig;
    }

    //////////////////////////////////////////////////////////////////////////
    //  Supporting methods for unpackaging phase...
    //////////////////////////////////////////////////////////////////////////

    @Override
    public Object getMessageReceived(BCTrace trace) {
        // Extract the stream once and reuse it on later calls.
        if (mPGPMsg == null){
            // The first call extracts the stream from the message data. Later calls try reset() so
            // that reading starts again from the mark; streams without mark support simply
            // continue from their current position.
            mPGPMsg = extractStreamFromMessageData(mMessageContext, mPGPConfig, trace);
        } else {
            // reset mark if possible otherwise ignore.
            try {
                mPGPMsg.reset();
            } catch(IOException notsupported){}
        }
        return mPGPMsg;
    }

    /**
     * Picks the source in this order: a file reference opened as a FileInputStream, an InputStream
     * held by the message data, or the message bytes wrapped in memory. Only the file case records
     * a real input file name; the other two record an empty one. Exceptions are logged rather than
     * thrown, so when the file cannot be opened the result is null, which setAsyncReplyContext
     * treats as error 64.
     */
    public InputStream extractStreamFromMessageData(MessageContext msgCxt,
            PGPConfigInfo pgpconfig, BCTrace trace) {
        InputStream mmsg = null;

        try {
            if (msgCxt != null) {
                MessageData mdata = msgCxt.getBusinessMsg().getMessage();
                if (mdata != null){
                    String filename = mdata.getMsgReference();
                    if (filename != null){
                        mmsg = new FileInputStream(filename);
                        String fname = FileNameUtil.getName(filename);
                        pgpconfig.setInputFileName(fname);
                    } else if (mdata.getMessage() instanceof InputStream){
                        mmsg = (InputStream) mdata.getMessage();
                        // reset if possible...
                        try {
                            if(mmsg!=null && mmsg.markSupported()){
                                mmsg.reset();
                            }
                        } catch (IOException ignore){}

                        // no file name available for a stream
                        pgpconfig.setInputFileName("");
                    } else {
                        mmsg = new ByteArrayInputStream(
                                mdata.getMsgAsBytes(trace));
                        // no file name available for in-memory data
                        pgpconfig.setInputFileName("");
                    }
                }
            }
        } catch (Exception e) {
            if (trace != null) {
                trace.error("Error extracting inbound message stream. " + e.getMessage());
                trace.trace(e);
            }
        }

        return mmsg;
    }

    public void setupLogging(MessageContext msgCxt) {
        // Creates the logger and caches its status constants; unpackageMsg and logResults log
        // through this instance.
        mIBLogger = new BCPGPLog(msgCxt);
        mLoggerErrorStatus = mIBLogger.getErrorStatusConstant();
        mLoggerPendingStatus = mIBLogger.getPendingStatusConstant();
        mLoggerSecurityErrorStatus = mIBLogger.getSecurityErrorStatusConstant();
        mLoggerCompletedStatus = mIBLogger.getCompletedStatusConstant();
    }

    protected void resetTrace(BCTrace trace, String taskName, boolean error) {

        if (error && trace.isDebug()) {
            trace.debug(taskName + "completed with errors...");
        } else if (trace.isDebug()) {
            trace.debug(taskName + "completed successfully...");
        }

        // Runs on every exit path of both phases, whether or not there was an error, so that
        // tracer state changed during PGP work is restored.
        BCPGPTracerFactory.restoreState();
    }

    /**
     * Closes the argument only when it is an InputStream and ignores errors raised on close. Other
     * object types are left untouched.
     */
    protected void cleanup(Object pgpmsg) {
        if (pgpmsg != null) {
            if (pgpmsg instanceof InputStream) {
                try {
                    ((InputStream) pgpmsg).close();
                } catch (IOException ioex) {
                }
                pgpmsg = null;
            }

        }
    }

    /**
     * Returns 64 if the PGP message cannot be created or initialized, which is logged without an
     * advisory. A PGPException from processing or from the policy check marks the context failed,
     * sends an advisory and returns 128. For NAESB messages it instead notifies mPgpUser and
     * returns 8. On success the business message is updated and the result is logged. Only
     * PGPException is caught in the second block.
     */
    public int unpackageMsg(String tpname, PGPConfigInfo pgpconfig,
            InputStream ibmsg, BCTrace trace) {

        int status = 8;

        try {
            mIBPGPMessage = createIBPGPMessage(pgpconfig, ibmsg);
            mIBPGPMessage.initMessage(mIBLogger, trace,mPGPMsgType);
        } catch (Exception e) {
            // Something went wrong creating or initializing IB PGP message
            String desc = "Error initializing inbound PGP message. " + e.getMessage();
            trace.error(desc);
            mIBLogger.logError("699", "UNPACKAGE_MSG", desc, trace);
            return 64;
        }

        try {
            mIBPGPMessage.processMessage(tpname);
            // The policy check runs after processMessage because it reads the signed and encrypted
            // flags that processing sets.
            checkPolicy(pgpconfig, mIBPGPMessage);
        } catch (PGPException ex) {
            // Failed processing message for some reason
            String desc = "Error processing PGP Message. " + ex.getMessage();
            trace.error(desc);
            mMessageContext.setMsgFailed(true);
            BCPGPLogUtil.logExceptionSendAdvisory(mIBLogger, (IBMessageContext)mMessageContext,
            		          ex, mService.getSmartRouteInformation(null, trace), 
            		          trace);            
            
            // For NAESB, a failure is reported to the callback rather than through the status.
            // Returning 8 lets setAsyncReplyContext finish as if it had succeeded, even though the
            // context is still marked failed.
            if(mMessageContext.isNaesbMessage()){
            	
                HashMap pgpValues = new HashMap();
                pgpValues.put("Exception", ex);
                // The decryption and verification flags are checked in this order, and checkPolicy
                // sets whichever one it raises; any other failure is reported as Others.
                if (mIBPGPMessage.isDecryptionError()){
                    pgpValues.put("SecurityType", "Decryption");
                } else if (mIBPGPMessage.isVerificationError()){
                    pgpValues.put("SecurityType", "Verification");
                } else {
                    pgpValues.put("SecurityType", "Others");
                }
                if(mPgpUser!=null){
                    mPgpUser.pgpCallback(pgpValues);
                }
                return 8;
            }

            return 128;
        }

        // updateMessageContext must run before recordStatus, because the log text is built from
        // the security flags that it copies onto the business message.
        String fname = updateMessageContext(trace, pgpconfig, tpname);
        recordStatus(trace, tpname, fname);
        return status;
    }

    /**
     * Factory hook, so that a subclass can supply its own IBPGPMessage implementation.
     */
    protected IBPGPMessage createIBPGPMessage(PGPConfigInfo config, InputStream ibmsg) throws Exception{
        return new IBPGPMessage(config, ibmsg);
    }

    /*
     * Copies the signed, encrypted and compressed flags of the processed
     * PGP message onto the business message.
     */
    public void updateSecurityInfo(IBMessageContext msgCxt, IBPGPMessage inMsg) {
        BusinessMessage bizMsg = msgCxt.getBusinessMsg();
        if (inMsg != null && bizMsg != null) {
            bizMsg.isIBMessageSigned(inMsg.getSigned());
            bizMsg.isIBMessageEncrypted(inMsg.getEncrypted());
            bizMsg.isIBMessageCompressed(inMsg.getCompressed());
        }
    }

    /*******
     * Check to see if the message fullfills all the constraints set by configuration
     * settings. If this method returns no exception, the constraints were met. Otherwise,
     * an exception is thrown indicating that processing should stop on error.
     */
    public static void checkPolicy(PGPConfigInfo pgpconfig, IBPGPMessage ibPGPMessage)
    	throws PGPException {

    	// When no policy is configured, any combination of encryption and signing is accepted.
    	if (pgpconfig.noPolicyMessage()) return;

    	boolean msgEncr = ibPGPMessage.getEncrypted();
    	// Encryption is checked first. A message that is neither encrypted nor signed therefore
    	// fails with a decryption error only, and the signature check is never reached.
    	if (pgpconfig.getDecryptMessage() >= 0 && !msgEncr){
    	    ibPGPMessage.setDecryptionError(true);
    		String taskName = "Inbound PGP Message Processing: ";
    		String errMsg = "PGP policy error.";
    		String exMsg = errMsg + " Encrypted inbound message expected but the " +
    				"received message was not encrypted.";
    		HashMap errorInfo = PGPErrorObject.createError(exMsg, "PGP_POLICY_ERROR",
    				"699", taskName);
    		PGPException pgpex = PGPErrorObject.createException(errMsg, errorInfo);
    		throw pgpex;
    	}

    	boolean msgSign = ibPGPMessage.getSigned();
    	if (pgpconfig.getVerifyMessage() >= 0 && !msgSign) {
    	    ibPGPMessage.setVerificationError(true);
    		String taskName = "Inbound PGP Message Processing: ";
    		String errMsg = "PGP policy error.";
    		String exMsg = errMsg + " Signed inbound message expected but the " +
    				"received message was not signed.";
    		HashMap errorInfo = PGPErrorObject.createError(exMsg, "PGP_POLICY_ERROR",
    				"699", taskName);
    		PGPException pgpex = PGPErrorObject.createException(errMsg, errorInfo);
    		throw pgpex;
    	}
     }

    //////////////////////////////////////////////////////////////////////////
    //  Business Message construction/encoding methods...
    //////////////////////////////////////////////////////////////////////////

    protected String updateMessageContext(BCTrace trace, PGPConfigInfo pgpconfig, String tpname) {
        BusinessMessage bmsg = mMessageContext.getBusinessMsg();
        // Stores the processed data first and then copies the security flags, returning the file
        // name, which may be null, that was used for the new message data.
        String fname = setBusinessMsgData(bmsg, pgpconfig, tpname, trace);
        updateSecurityInfo((IBMessageContext) mMessageContext, mIBPGPMessage);
        return fname;
    }

    protected String setBusinessMsgData(BusinessMessage bmsg,
            PGPConfigInfo pgpconfig, String tpName, BCTrace trace) {

        BufferedFileInputStream pmsg = mIBPGPMessage.getProcessedMessage();
        // When there is no processed output, the business message is left unchanged and null is
        // returned.
        if (pmsg == null) return null;

        // If the processed output has already switched to a file,
        // reuse that file instead of copying the buffer.
        String fname = null;
        String currentFname = pmsg.getFileName();
        boolean inFile = pmsg.isSwitchedToFile();
        // If the processed output has already spilled to a file, that file becomes the result and
        // nothing is copied.
        if (currentFname != null && inFile){
            fname = currentFname;
            pmsg.deleteFile(false);
        }

        if (fname == null){  // either currentFname is null or buffer under limit...

            // Check for original file name and persist it if present
            String origFname = mIBPGPMessage.getInboundFileName();
            String directory = PropertyUtil.sGetBCSharedTempDir();

            // The inbound file name carried inside the PGP message is used only under a
            // per-partner folder of the shared temp directory, which is created on demand.
            if (origFname != null) {
                // Create TP directory if non-existent
                String pathName = FileUtil.sAppendNameToPath(directory, tpName);
                File dir = new File(pathName);
                if (!dir.isDirectory()) {
                    dir.mkdir();
                }

                String tmpFname = FileUtil.sAppendNameToPath(pathName, origFname);
                File tmpFile = new File(tmpFname);
                // Use the original name only if it stays inside the TP
                // directory and no such file exists yet
                if (isInsideDirectory(dir, tmpFile)) {
                    boolean exists = tmpFile.exists();
                    if (!exists) {
                        fname = tmpFname;
                    }
                }
            }

            if (fname == null) {
                // Create filename
                String docId = mMessageContext.getDocumentID()
                        + "-PGPMessage";
                // The generated name is built from the partner name, the document id with
                // "-PGPMessage" added, the direction "in" and the shared temp directory.
                fname = FileUtil
                        .sGenerateFileName(tpName, docId, "in", directory);
            }

            // The buffered output is copied to the chosen file, and the returned name is what the
            // new message data refers to.
            fname = FileUtil.copy2File(pmsg, fname);
        }

        // A non-empty name makes the message data refer to the file; otherwise the processed
        // stream itself becomes the message.
        if (fname != null && fname.length() > 0) {
            MessageData mdata = new MessageData(fname,
                    true);
            mdata.setOriginalFileName(fname);
            bmsg.setMessage(mdata);
            if (trace.isDebug()) {
                trace.debug("BusinessMessage updated with decoded PGP "
                        + "message stored in file: " + fname);
            }
        } else {
            MessageData mdata = new MessageData(pmsg);
            bmsg.setMessage(mdata);
        }
        return fname;
    }

    /**
     * The separator is appended before the prefix test so that a sibling folder does not pass. For
     * example, /tmp/tpA as the base gives the prefix /tmp/tpA/, which rejects /tmp/tpAB/f. Any
     * IOException from resolving canonical paths counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    protected void recordStatus(BCTrace trace, String tpName, String fname) {
        String msgType = mPGPMsgType;
        // The processed message object is passed to the logger along with the status text.
        Object ibmsg = mIBPGPMessage.getProcessedMessage();
        String statusMsg = logResults(trace, tpName, msgType, ibmsg, fname);

        if (trace != null && trace.isDebug()) {
            trace.debug(statusMsg);
        }
    }

    /**
     * Logs with the pending status rather than completed. The text combines the partner, the file
     * name when there is one, and the security summary from createMsgActionString.
     */
    public String logResults(BCTrace trace, String tpName, String msgType, Object ibmsg, String fname){
        
    	BusinessMessage bmsg = mMessageContext.getBusinessMsg();
    	
        String logMsg1 = msgType + " message from " + tpName
                + " unpackaged using PGP. ";
        
        if (fname != null)
            logMsg1 = logMsg1 + "Extracted message stored "
                    + "in file: " + fname + ".";

        String logMsg2 = createMsgActionString(bmsg, true);
        String statusMsg = logMsg1 + logMsg2;
        mIBLogger.logMessage(mIBLogger.getPendingStatusConstant(),
                "UNPACKAGE_MSG", statusMsg, ibmsg, trace);
        return statusMsg;
    }

    /*
     * Builds a sentence describing the security operations found on the
     * business message.
     */
    public String createMsgActionString(BusinessMessage bmsg, boolean inclCompress) {
        // Signed,Encrypted,Compressed
        boolean signed = bmsg.isIBMessageSigned();
        boolean encrypted = bmsg.isIBMessageEncrypted();
        boolean compressed = bmsg.isIBMessageCompressed();

        return createMsgActionString(signed, encrypted, compressed, inclCompress);
    }

    /**
     * Builds a list of the operations: when all three are true it names them all, when all are
     * false it names all three as negatives, and in mixed cases it names only the true ones,
     * except that inclCompress set to false leaves out the compression entry. For example, all
     * true gives " The message was signed, encrypted and compressed."; only signed gives " The
     * message was signed."; nothing set gives " The message was not signed, not encrypted and not
     * compressed."
     */
    public static String createMsgActionString(boolean signed, boolean encrypted, boolean compressed, boolean inclCompress) {

        String smsg = signed ? "signed" : "not signed";
        String emsg = encrypted ? "encrypted" : "not encrypted";
        String cmsg = null;
        if (inclCompress)
            cmsg = compressed ? "compressed" : "not compressed";
        String mstr = " The message was ";

        boolean newmsg = true;
        int msgcnt = 0;
        int nummsgs = 0;
        if (signed && encrypted && compressed)
            nummsgs = 3;
        else if ((signed && encrypted) || (signed && compressed)
                || (encrypted && compressed))
            nummsgs = 2;
        else if (!signed && !encrypted && !compressed)
            nummsgs = 3;
        else
            nummsgs = 1;

        // msgcnt counts the entries already written. last becomes true when one entry remains, so
        // the final entry gets " and " and the build block exits. For signed and encrypted with
        // compression off, nummsgs is 2, so this produces "signed" and then " and encrypted".
        boolean last = ((nummsgs - msgcnt) == 1);

        build: {

            if (signed) {
                mstr = addToMsg(mstr, smsg, newmsg, last);
                if (last)
                    break build;
                newmsg = false;
                msgcnt++;
                if ((nummsgs - msgcnt) == 1)
                    last = true;
            }

            if (encrypted) {
                mstr = addToMsg(mstr, emsg, newmsg, last);
                if (last)
                    break build;
                newmsg = false;
                msgcnt++;
                if ((nummsgs - msgcnt) == 1)
                    last = true;
            }

            if (inclCompress && compressed) {
                mstr = addToMsg(mstr, cmsg, newmsg, last);
                if (last)
                    break build;
                newmsg = false;
                msgcnt++;
                if ((nummsgs - msgcnt) == 1)
                    last = true;
            }

            if (!signed) {
                mstr = addToMsg(mstr, smsg, newmsg, last);
                if (last)
                    break build;
                newmsg = false;
                msgcnt++;
                if ((nummsgs - msgcnt) == 1)
                    last = true;
            }

            if (!encrypted) {
                mstr = addToMsg(mstr, emsg, newmsg, last);
                if (last)
                    break build;
                newmsg = false;
                msgcnt++;
                if ((nummsgs - msgcnt) == 1)
                    last = true;
            }

            if (inclCompress && !compressed) {
                mstr = addToMsg(mstr, cmsg, newmsg, last);
            }

        }

        // The result starts with a space, so it can be appended directly after the sentence that
        // ends logMsg1.
        mstr = mstr + ".";

        return mstr;
    }

    /**
     * The first entry is appended bare, the last is joined with " and ", and every other entry is
     * joined with ", ".
     */
    public static String addToMsg(String msg, String submsg, boolean newmsg,
            boolean lastmsg) {

        if (newmsg) {
            msg = msg + submsg;
        } else if (lastmsg) {
            msg = msg + " and " + submsg;
        } else {
            msg = msg + ", " + submsg;
        }

        return msg;
    }

    /*
     * Runs both processing phases and returns the resulting status.
     */
    public int processPgpMessage(String opID, int prevHints, BCTrace trace) {
        // The first phase's status goes to the second as prevHints. If the first phase fails its
        // status is returned; otherwise the second phase's status is returned.
        int hints = createAndSetSyncReply(opID, prevHints, trace);
        if (hints != 8) {
            return hints;
        }
        hints = setAsyncReplyContext(opID, hints, trace);
        return hints;
    }

}
