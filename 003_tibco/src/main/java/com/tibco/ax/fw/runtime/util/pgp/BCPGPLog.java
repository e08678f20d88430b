/*
 * Implements the PGP logger on top of the runtime's audit and non-repudiation (NR) logging. A
 * constructor binds it to a message context: _init picks a message ID, attaches audit context and
 * entry objects, sets protocol, operation and direction, and prepares an NR entry. Status and
 * message writes then mutate the shared audit entry and hand it to the context's audit handle. NR
 * writes turn messages and keys into byte arrays first. The error helpers send an error advisory
 * and then record an ERROR or ERROR SECURITY status. logException routes a PGPException to one of
 * these helpers using its error-info map.
 */
package com.tibco.ax.fw.runtime.util.pgp;

import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.db.NRTransactionEntry;
import com.tibco.ax.fw.pgp.exception.PGPException;
import com.tibco.ax.fw.pgp.log.IPGPLog;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.util.AdvisoryUtil;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

// a logger for PGP routines for use in BC.
public class BCPGPLog implements IPGPLog
{
    /**
     * The context and entry are shared by every write, and setters change them in place, so a
     * field set in one call is still there in the next unless it is overwritten.
     */
    protected AuditTransactionContext   mAuditContext;
    protected AuditTransactionEntry     mAuditEntry;
    /**
     * Null when DbAccessFactory failed to create it; the NR logging methods then throw instead of
     * writing.
     */
    protected NRTransactionEntry        mNREntry;
    protected ILogAccess                mAuditLogHandle;
    protected String                    mMessageId;
    /**
     * Read from configuration at init; when false, auditLogMessage records status only and never
     * attaches the message body.
     */
    protected boolean                   mIncludeMsgInAuditLog;

    protected MessageContext            mMessageContext;
    /**
     * Only the service constructor sets this, and the base logError and logSecError call it to get
     * the smart-route information for the advisory.
     */
    protected OBMSHService              mService;

    protected static final String mSecurityErrorStatus = "ERROR SECURITY";
    protected static final String mCompletedStatus     = "COMPLETED";

    /**
     * Leaves every field null, so a subclass must assign the audit context, entry and log handle
     * itself before any logging method is called.
     */
    public BCPGPLog()
    {
    }

    public BCPGPLog(MessageContext msgCxt, String msgId, String opId)
    {
        this._init(msgCxt, msgId, opId);
    }

    public BCPGPLog(MessageContext msgCxt)
    {
        this._init(msgCxt, null, null);
    }

    public BCPGPLog(MessageContext msgCxt, OBMSHService service)
    {
        // Assigned before _init so the service is in place for any error path that follows.
        mService     = service;
        this._init(msgCxt, null, null);
    }

    /**
     * Message-ID precedence: an explicit msgId wins and gets its own audit objects from the
     * protocol's runtime extension; otherwise the context's document ID, then the audit
     * transaction ID, then a new UUID. Example: no msgId, document ID null and audit transaction
     * ID "T1" gives mMessageId "T1", which is also written back as the context's document ID.
     */
    protected void _init(MessageContext msgCxt, String msgId, String opId)
    {
        mMessageContext     = msgCxt;

        if(msgId != null) {
            mMessageId = msgId;
            try {
                String pname = msgCxt.getProtocolName();
                RuntimeExtension runtimeExtension =
                        RuntimeExtension.sFetchExtension(pname);
                // Fresh audit objects built for this context, so entries written under an explicit
                // msgId stay apart from the context's own audit context and entry.
                mAuditContext = runtimeExtension.createAuditTransactionContext(msgCxt);
                mAuditEntry = runtimeExtension.createAuditTransactionEntry(msgCxt);

                mAuditContext.setTransactionID(mMessageId);
                mAuditEntry.setMessageID(mMessageId);
            }
            catch(Exception ex) {
                // fall back to the context's own audit objects
                mAuditContext = msgCxt.getAuditContext();
                mAuditEntry   = msgCxt.getAuditEntry();
            }

        }
        else {
            // Without an explicit ID the logger shares the context's audit objects, so anything it
            // writes also shows through the context.
            mAuditContext = msgCxt.getAuditContext();
            mAuditEntry   = msgCxt.getAuditEntry();

            String userDocId = null;

            String mcxtDocId = msgCxt.getDocumentID();
            String auditDocId = mAuditContext.getTransactionID();

            // Copying the chosen ID back into the context keeps later users of the context on the
            // same document ID as the audit log.
            if (mcxtDocId != null) {
                userDocId = mcxtDocId;
            } else if (auditDocId != null) {
                userDocId = auditDocId;
                msgCxt.setDocumentID(userDocId);
            } else {
                userDocId = UUIDHexGenerator.newUUID();
                msgCxt.setDocumentID(userDocId);
            }

            mMessageId    = userDocId;
            mAuditContext.setTransactionID(mMessageId);
        }
        // Null operation and protocol values are skipped, so values already on the audit context
        // stay.
        if(opId != null)
            this.setOperationId(opId);

        String pname = mAuditContext.getProtocolName();
        if(pname == null)
            this.setProtocolName(msgCxt.getProtocolName());
        String dir = msgCxt.getDirectionAsString();
        // Only the exact string "Inbound" turns host-initiates off; a null or any other direction
        // string turns it on.
        if(dir != null && dir.equals("Inbound"))
            this.setHostInitiates(false);
        else
            this.setHostInitiates(true);
        mAuditLogHandle = msgCxt.getAuditHandle();

        // Must follow the mMessageId assignment above, because the NR entry copies that ID when it
        // is created.
        mNREntry = createNRTransactionEntry();

        mIncludeMsgInAuditLog = BCConfigHelper.sIncludeMessageInAuditLog();
    }

    /**
     * Null arguments are skipped by the setters, so the previous state or description stays; for
     * example auditLogStatus("COMPLETED", null, null) rewrites the status but keeps the earlier
     * state and description.
     */
    public void auditLogStatus(String status, String state, String desc)
    throws Exception {
        this.setStatus(status);
        this.setState(state);
        this.setDescription(desc);
        this.auditLog(mAuditContext);
    }

    /**
     * A message attached by an earlier call stays on the shared entry, even when this call passes
     * null or the include flag is off.
     */
    public void auditLogMessage(String status, String state, String desc, Object msg)
    throws Exception {
        this.setStatus(status);
        this.setState(state);
        this.setDescription(desc);
        if(mIncludeMsgInAuditLog == true)
            this.setMsg(msg);
        this.auditLog(mAuditContext);
    }

    /**
     * Checks its inputs and throws plain Exceptions before any conversion; a null NR entry means
     * creation failed during init.
     */
    public void nrLogIBMessage(Object msg, Object certObj)
    throws Exception {
        if(msg == null)
            throw new Exception("NR Log: Missing/invalid message for NR logging.");
        if(certObj == null)
            throw new Exception("NR Log: Missing signing cert for NR logging.");
        if(mNREntry == null)
            throw new Exception("Logger not initialized for NR logging.");

        _nrLogIBMessage(mAuditContext, mNREntry, msg, certObj);
    }

    protected void _nrLogIBMessage(AuditTransactionContext acxt,
            NRTransactionEntry nrentry,
            Object msg, Object certObj)
    throws Exception {

        // Accepts an InputStream, a byte array or a String; any other type, or an empty stream,
        // ends in the invalid-message exception.
        byte[] bamsg = this.getBytesFromMessage(msg);
        if(bamsg == null)
            throw new Exception("NR Log: Missing/invalid message for NR log.");
        // The bytes go onto the shared NR entry, replacing any message stored by an earlier NR
        // call.
        nrentry.setMessage(bamsg);

        mAuditLogHandle.nrLog(acxt, nrentry);
    }

    /**
     * Same checks as the inbound variant, but the second argument is converted to bytes and stored
     * as the signing credential.
     */
    public void nrLogOBMessage(Object msg, Object key)
    throws Exception {
        if(msg == null)
            throw new Exception("Missing message for NR logging.");
        if(key == null)
            throw new Exception("Missing signing cert for NR logging.");
        if(mNREntry == null)
            throw new Exception("Logger not initialized for NR logging.");

        _nrLogOBMessage(mAuditContext, mNREntry, msg, key);
    }

    protected void _nrLogOBMessage(AuditTransactionContext acxt,
            NRTransactionEntry nrentry,
            Object msg, Object key)
    throws Exception {

        byte[] bamsg = this.getBytesFromMessage(msg);
        if(bamsg == null)
            throw new Exception("NR Log: Missing/invalid message for NR log.");
        nrentry.setMessage(bamsg);
        // The key goes through the same conversion as the message, so it must be an InputStream, a
        // byte array or a String to be accepted.
        byte[] pkmsg = this.getBytesFromMessage(key);
        if(pkmsg == null)
            throw new Exception("NR Log: Missing/invalid private key for NR log.");
        nrentry.setSigningCredential(pkmsg);

        mAuditLogHandle.nrLog(acxt, nrentry);
    }

    /**
     * Status strings written to the audit entry; the error helpers below choose between the error
     * and security-error values.
     */
    public String getErrorStatusConstant()
    {
        return "ERROR";
    }

    public String getPendingStatusConstant()
    {
        return "PENDING";
    }

    public String getSecurityErrorStatusConstant()
    {
        return mSecurityErrorStatus;
    }

    public String getCompletedStatusConstant()
    {
        return mCompletedStatus;
    }

    /**
     * Writes straight to the audit context, so it needs mAuditContext to be assigned first; _init
     * calls it only after that.
     */
    public void setHostInitiates(boolean bval)
    {
        mAuditContext.setHostInitiates(bval);
    }

    public void setProtocolName(String sval)
    {
        if(sval != null)
            mAuditContext.setProtocolName(sval);
    }

    public void setOperationId(String sval)
    {
        if(sval != null)
            mAuditContext.setOperationID(sval);
    }

    /**
     * Keeps the audit context's transaction ID and the audit and NR entries' message IDs in step;
     * null is ignored.
     */
    public void setDocumentId(String sval)
    {
        if(sval != null)
        {
            mAuditContext.setTransactionID(sval);
            mAuditEntry.setMessageID(sval);
            if(mNREntry != null)
                mNREntry.setMessageID(sval);
        }
    }

    public String getDocumentId() {
        return mAuditContext.getTransactionID();
    }

    public void setTPName(String sval)
    {
        if(sval != null)
            mAuditContext.setTPName(sval);
    }

    public void setStatus(String sval)
    {
        if(sval != null)
            mAuditEntry.setStatus(sval);
    }

    public void setState(String sval)
    {
        if(sval != null)
            mAuditEntry.setState(sval);
    }

    public void setDescription(String sval)
    {
        if(sval != null)
            mAuditEntry.setDescription(sval);
    }

    public void setMsg(Object msg)
    {
        if(msg != null)
            mAuditEntry.setMessage(msg);
    }

    /**
     * Unlike the other setters, these pass null through to the audit context.
     */
    public void setAux1(String sval)
    {
        mAuditContext.setAUX1(sval);
    }

    public void setAux2(String sval)
    {
        mAuditContext.setAUX2(sval);
    }

    public void setAux3(String sval)
    {
        mAuditContext.setAUX3(sval);
    }

    public void setAux4(String sval)
    {
        mAuditContext.setAUX4(sval);
    }

    public void setAux5(String sval)
    {
        mAuditContext.setAUX5(sval);
    }

    public void setAux6(String sval)
    {
        mAuditContext.setAUX6(sval);
    }

    public void setAux7(String sval)
    {
        mAuditContext.setAUX7(sval);
    }

    /**
     * Writes the given context together with this logger's shared audit entry through the audit
     * handle.
     */
    public void auditLog(AuditTransactionContext auditContext)
    throws Exception
    {
        mAuditLogHandle.auditLog(auditContext, mAuditEntry);
    }

    protected NRTransactionEntry createNRTransactionEntry()
    {
        // Any failure while creating or setting up the entry returns null rather than throwing, so
        // logger construction still succeeds.
        NRTransactionEntry nrentry = null;
        try {
            nrentry = DbAccessFactory.createNRTransactionEntry();
            nrentry.setMessageID(mMessageId);
        }
        catch(Exception ex) {
            nrentry = null;
        }
        return nrentry;
    }

    /**
     * Returns null for null input, for unsupported types, for an empty stream and on any read or
     * cast failure; callers treat null as invalid input.
     */
    protected byte[] getBytesFromMessage(Object msg)
    {
        byte[] bamsg             = null;

        if(msg != null) {
            try {
                if (msg instanceof InputStream) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int r = -1;
                    InputStream is = (InputStream)msg;
                    try {
                        // For a stream that supports mark, this rewinds to the last mark so the
                        // whole marked content is read; a reset that fails is ignored.
                        if(is.markSupported() == true)
                            is.reset();
                    }
                    catch(Exception ex) {
                    }

                    // Reads in 8192-byte chunks; a 20000-byte stream is read as 8192, 8192 and
                    // 3616 bytes.
                    byte[] ba = new byte[8192];
                    while((r = is.read(ba)) != -1)
                        baos.write(ba, 0, r);
                    // Zero bytes read leaves the result null, so an empty stream counts as a
                    // missing message.
                    if(baos != null && baos.size() > 0)
                        bamsg = baos.toByteArray();

                    // Rewinds again after reading so the caller can read the same stream again
                    // when mark is supported.
                    try {
                        if(is.markSupported() == true)
                            is.reset();
                    }
                    catch(Exception ex) {
                    }
                    is = null;
                }
                else if (msg instanceof byte[]) {
                    // The caller's array is returned as the same reference, so later changes to it
                    // show up in the logged bytes.
                    bamsg = (byte[])msg;
                }
                else {
                    // Any other type is cast to String; a non-String fails with
                    // ClassCastException, which the catch below turns into null. Encoding uses the
                    // platform default charset.
                    bamsg = ((String)msg).getBytes();
                }
            }
            catch(Exception ex) {
                bamsg = null;
            }
        }
        return bamsg;
    }


    /************************************************************
     * Common Methods
     ************************************************************/

    public void logMessage(String status, String state, String desc, Object msg, BCTrace trace)
    {
        // Never throws; an audit failure is traced as both a message and the exception itself.
        try {
            this.auditLogMessage(status, state, desc, msg);
        }
        catch(Exception ex) {
            String errmsg = "Audit Log Failed: "+ex.getMessage();
            trace.error(errmsg);
            trace.error(ex);
        }
    }

    public void logStatus(String status, String state, String desc, BCTrace trace)
    {
        // Never throws; failures are traced only when a trace is given.
        try {
            this.auditLogStatus(status, state, desc);
        }
        catch(Exception ex) {
            if(trace != null) {
                String errmsg = "Audit Log Failed: "+ex.getMessage();
                trace.error(errmsg);
            }
        }
    }

    // following does NOT send an advisory, but simply audit logs
    public void logErrorNoAdvisory(String estate, String edesc, BCTrace trace)
    {
        // Records an ERROR status with the given state and description.
        this.logStatus(getErrorStatusConstant(),
                estate, edesc, trace);
    }

    // send error advisory, then log error (ecode default is "699")
    public void logError(String ecode, String estate, String edesc, BCTrace trace)
    {
        // "699" is used whenever the caller passes a null error code.
        String errcode = "699";
        if(ecode != null)
            errcode = ecode;

        // Runs before the advisory and the audit write, using the message context set at
        // construction.
        mMessageContext.removeDupDetectEntry(trace);

        // The context is cast to OBMessageContext, so this path needs an outbound message context;
        // the advisory goes out before the audit entry is written.
        AdvisoryUtil.sSendErrorAdvisory(
                (OBMessageContext)mMessageContext,
                errcode, estate, edesc,
                mService.getSmartRouteInformation(null, trace),
                trace);
        // then log the error in the audit log
        this.logErrorNoAdvisory(estate, edesc, trace);
    }

    /**
     * Like logErrorNoAdvisory but records the ERROR SECURITY status.
     */
    public void logSecErrorNoAdvisory(String estate, String edesc, BCTrace trace)
    {
        this.logStatus(getSecurityErrorStatusConstant(),
                estate, edesc, trace);
    }

    public void logSecError(String ecode, String estate, String edesc, BCTrace trace)
    {
        String errcode = "699";
        if(ecode != null)
            errcode = ecode;

        // Same order as logError: duplicate-detect removal, then advisory, then the security-error
        // audit write.
        mMessageContext.removeDupDetectEntry(trace);

        AdvisoryUtil.sSendErrorAdvisory(
                (OBMessageContext)mMessageContext,
                errcode, estate, edesc,
                mService.getSmartRouteInformation(null, trace),
                trace);
        // then log the error in the audit log
        this.logSecErrorNoAdvisory(estate, edesc, trace);
    }

    /**
     * Reads the error details from the exception's error-info map; the keys must match these exact
     * strings, including the mix of hyphens and underscores.
     */
    public void logException(PGPException ex, BCTrace trace)
    {
        HashMap errorInfo = ex.getErrorInfo();
        String estate  = (String)errorInfo.get("PGP-error-state");
        String edesc   = (String)errorInfo.get("PGP-error_description");
        String ecode   = (String)errorInfo.get("PGP-error_code");
        Boolean secErr = (Boolean)errorInfo.get("PGP-error-security-related");

        // A missing security flag counts as false, so the error goes to logError.
        if(secErr != null && secErr.booleanValue() == true)
            this.logSecError(ecode, estate, edesc, trace);
        else
            this.logError(ecode, estate, edesc, trace);
    }

}
