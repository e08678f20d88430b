package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.db.NRTransactionEntry;
import com.tibco.ax.fw.ediint.util.IEDIINTLog;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.util.UUIDHexGenerator;
import com.tibco.security.Cert;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.cert.X509Certificate;

/**
 * The EDIINT Log utility class.
 * Provides a set of APIs to simplify logging operations,
 * including logging for non-repudiation.
 */
public class BCEDIINTLog
    implements IEDIINTLog
{
    /**
     * mNREntry stays null when the three-argument constructors are used or
     * createNRTransactionEntry fails; the NR log methods then throw "Logger not initialized".
     */
    protected AuditTransactionContext mAuditContext;
    protected AuditTransactionEntry mAuditEntry;
    protected NRTransactionEntry mNREntry;
    protected ILogAccess mAuditLogHandle;
    protected String mMessageId;
    protected boolean mIncludeMsgInAuditLog;

    protected static final String mReceiptPendingStatus = "RECEIPT PENDING";
    protected static final String mReceiptVerifiedStatus = "RECEIPT VERIFIED";
    protected static final String mSecurityErrorStatus = "ERROR SECURITY";
    protected static final String mCompletedStatus = "COMPLETED";

    /**
     * Constructor for results from inbound interface.
     * Guess at the message id in the message context.
     * @param msgCxt
     */
    public BCEDIINTLog(MessageContext msgCxt)
    {
        // A null message ID makes _init reuse the context's document ID, or else the audit
        // transaction ID, or else generate one.
        _init(msgCxt, null, null);
    }

    /**
     * Constructor for results in MDN transaction.
     * Use supplied transaction/message Id. and protocol
     * @param msgCxt
     * @param msgId
     * @param opId
     */
    public BCEDIINTLog(MessageContext msgCxt, String msgId, String opId)
    {
        _init(msgCxt, msgId, opId);
    }

    /**
     * Constructor.
     *
     * @param msgCxt            Message context providing audit logging handle.
     * @param auditCxt          Audit context.
     * @param auditEntry        Audit entry.
     */
    public BCEDIINTLog(MessageContext msgCxt,
                     AuditTransactionContext auditCxt,
                     AuditTransactionEntry auditEntry) {

        // This form never creates an NR entry or sets mMessageId, so nrLogIBMessage and
        // nrLogOBMessage throw here.
        mAuditContext = auditCxt;
        mAuditEntry = auditEntry;
        mAuditLogHandle = msgCxt.getAuditHandle();
        mIncludeMsgInAuditLog = BCConfigHelper.sIncludeMessageInAuditLog();
    }

    /**
     * Constructor.
     *
     * @param auditHandle       Provides audit logging.
     * @param auditCxt          Audit context.
     * @param auditEntry        Audit entry.
     */
    public BCEDIINTLog(ILogAccess auditHandle,
                     AuditTransactionContext auditCxt,
                     AuditTransactionEntry auditEntry) {

        mAuditContext = auditCxt;
        mAuditEntry = auditEntry;
        mAuditLogHandle = auditHandle;
        mIncludeMsgInAuditLog = BCConfigHelper.sIncludeMessageInAuditLog();
    }

    /**
     * Initialize the logging utility.
     * @param msgCxt
     * @param msgId If null, reuse/generate Id. If not null, use this Id.
     */
    protected void _init(MessageContext msgCxt, String msgId, String opId)
    {
        // With an explicit ID, fresh audit objects come from the protocol's runtime extension and
        // are stamped with that ID.
        if (msgId != null) {
            // Add contexts
            mMessageId = msgId;

            try {
                // Create our own
                String protocol = msgCxt.getProtocolName();
                RuntimeExtension extension = RuntimeExtension.sFetchExtension(protocol);
                mAuditContext = extension.createAuditTransactionContext(msgCxt);
                mAuditEntry = extension.createAuditTransactionEntry(msgCxt);
                mAuditContext.setTransactionID(mMessageId);
                mAuditEntry.setMessageID(mMessageId);
            } catch (Exception ex) {
                // Use existing
                mAuditContext = msgCxt.getAuditContext();
                // On any failure above, the context's own audit objects are used and their IDs are
                // left as they are.
                mAuditEntry = msgCxt.getAuditEntry();
            }
        } else {
            mAuditContext = msgCxt.getAuditContext();
            mAuditEntry = msgCxt.getAuditEntry();

            // Reuse id if exists; generate if it does not.
            String userDocId = null;
            // Precedence is the context document ID, then the audit transaction ID, then a new
            // UUID. The chosen ID is written back to msgCxt so later loggers on the same context
            // get the same ID.
            String mcxtDocId = msgCxt.getDocumentID();
            String auditDocId = mAuditContext.getTransactionID();

            if (mcxtDocId != null) {
                userDocId = mcxtDocId;
            } else if (auditDocId != null) {
                userDocId = auditDocId;
                msgCxt.setDocumentID(userDocId);
            } else {
                // This should never happen normally
                userDocId = UUIDHexGenerator.newUUID();
                msgCxt.setDocumentID(userDocId);
            }
            mMessageId = userDocId;
            mAuditContext.setTransactionID(mMessageId);
        }

        // Set operation Id
        if (opId != null) {
            setOperationId(opId);
        }

        // Sanity checks
        String pname = mAuditContext.getProtocolName();
        // An existing protocol name is kept; setProtocolName also ignores null.
        if (pname == null) {
            setProtocolName(msgCxt.getProtocolName());
        }
        String dir = msgCxt.getDirectionAsString();
        // Only the exact string "Inbound" counts as partner-initiated; null or any other value is
        // host-initiated.
        if ((dir != null) && dir.equals("Inbound")) {
            setHostInitiates(false);
        } else {
            setHostInitiates(true);
        }

        // Create NR entry
        mAuditLogHandle = msgCxt.getAuditHandle();
        // mMessageId must be set before this call, because the NR entry is stamped with it.
        mNREntry = createNRTransactionEntry();
        mIncludeMsgInAuditLog = BCConfigHelper.sIncludeMessageInAuditLog();
    }

    /**
     * Log status information. Message is not logged.
     */
	public void auditLogStatus(String status,
                               String state,
                               String desc)
        throws Exception
    {
        // Null arguments leave the existing field unchanged, so values from an earlier call are
        // logged again.
        setStatus(status);
        setState(state);
        setDescription(desc);
        auditLog(mAuditContext);
    }

    /**
     * Log status information, and the message if message logging
     * is enabled.
     */
    @Override
	public void auditLogMessage(String status,
                                String state,
                                String desc,
                                Object msg)
      throws Exception
    {
        setStatus(status);
        setState(state);
        setDescription(desc);
        // When disabled, any message set earlier on the shared entry stays in place and is logged.
        if (mIncludeMsgInAuditLog) { // do not bloat logs if not enabled
            setMsg(msg);
        }
        auditLog(mAuditContext);
    }

    /**
     * Log NR inbound message.
     * Allows for common code in MDN and message handling -
     * context does the right thing in setting up the NR context.
     * @param msg
     * @param certObj
     * @throws Exception
     */
    public void nrLogIBMessage(Object msg, Object certObj)
        throws Exception
    {
        // Null checks come first. Conversion failures are reported separately by _nrLogIBMessage.
        if (msg == null) {
            throw new Exception ("NR Log: Missing/invalid message for NR logging.");
        }
        if (certObj == null) {
            throw new Exception("NR Log: Missing signing cert for NR logging.");
        }

        if (mNREntry == null) {
            throw new Exception("Logger not initialized for NR logging.");
        }

        _nrLogIBMessage(mAuditContext,
                       mNREntry,
                       msg,
                       certObj);

    }

    protected void _nrLogIBMessage(AuditTransactionContext acxt,
                                NRTransactionEntry nrentry,
                                Object msg,
                                Object certObj)
      throws Exception
    {
        byte[] bamsg = getBytesFromMessage(msg);
        if (bamsg == null) {
            throw new Exception ("NR Log: Missing/invalid message for NR log.");
        }
        // The NR entry is reused, so each call overwrites its message. If the certificate check
        // fails, the message stays set but nothing is logged.
        nrentry.setMessage(bamsg);

        // A Cert whose getCertificate returns null ends up in the null check below.
        X509Certificate partnerCert = getCertToLog(certObj);
        if (partnerCert == null) {
            throw new Exception ("NR Log: Missing/invalid signing cert for NR log.");
        }
        nrentry.setSigningCredential(partnerCert);

        mAuditLogHandle.nrLog(acxt, nrentry);


    }

    /**
     * Log NR message (outbound only).
     *
     * @param msg               Message to log.
     * @param key				Signing private key as used (PKCS8?). 
     * @throws Exception
     */
    @Override
    public void nrLogOBMessage(Object msg, Object key)
        throws Exception
    {
        if (msg == null) {
            throw new Exception ("Missing message for NR logging.");
        }


        if (key == null) {
            throw new Exception("Missing signing cert for NR logging.");
        }

        if (mNREntry == null) {
            throw new Exception("Logger not initialized for NR logging.");
        }

        _nrLogOBMessage(mAuditContext,
                       mNREntry,
                       msg,
                       key);

    }

    protected void _nrLogOBMessage(AuditTransactionContext acxt,
                                NRTransactionEntry nrentry,
                                Object msg,
                                Object key)
      throws Exception
    {
        byte[] bamsg = getBytesFromMessage(msg);
        if (bamsg == null) {
            throw new Exception ("NR Log: Missing/invalid message for NR log.");
        }
        nrentry.setMessage(bamsg);

        // The key goes through the same conversion as the message: byte[] as is, an InputStream
        // drained, anything else cast to String.
        byte[] pkmsg = getBytesFromMessage(key);
        if (pkmsg == null) {
            throw new Exception ("NR Log: Missing/invalid private key for NR log.");
        }
        nrentry.setSigningCredential(pkmsg);

        mAuditLogHandle.nrLog(acxt, nrentry);
    }

    /**
     * Returns the "ERROR" status constant for audit logging.
     */
    @Override
	public String getErrorStatusConstant()
    {
        // ERROR and PENDING are returned as literals, not from the constants above.
        return "ERROR";
    }

    /**
     * Returns the "PENDING" status constant for audit logging.
     */
    @Override
	public String getPendingStatusConstant()
    {
        return "PENDING";
    }

    /**
     * Returns the "RECEIPT PENDING" status constant for audit logging.
     */
    @Override
	public String getReceiptPendingStatusConstant()
    {
        return mReceiptPendingStatus;
    }

    /**
     * Returns the "RECEIPT VERIFIED" status constant for audit logging.
     */
    @Override
	public String getReceiptVerifiedStatusConstant()
    {
        return mReceiptVerifiedStatus;
    }

    /**
     * Returns the "ERROR SECURITY" status constant for audit logging.
     */
    @Override
	public String getSecurityErrorStatusConstant()
    {
        return mSecurityErrorStatus;
    }

    /**
     * Returns the "COMPLETED" status constant for audit logging.
     */
    @Override
	public String getCompletedStatusConstant()
    {
        return mCompletedStatus;
    }

    /*
     * Methods to set methods in log tracking object.
     * Only the ones needed by Inbound BC are provided.
     */

    /**
     * Set the direction of the logged operation.
     *
     * @param bval		True if the host initiates (outbound).
     */
    @Override
	public void setHostInitiates(boolean bval) {
        mAuditContext.setHostInitiates(bval);
    }

    /**
     * Set the audit log's protocol (aka user) name.
     *
     * @param sval		The user name.
     */
    public void setProtocolName(String sval) {
        if (sval != null) {
            mAuditContext.setProtocolName(sval);
        }
    }

    /**
     * Set the audit log's "operation ID".
     *
     * @param sval		The operation id.
     */
    @Override
	public void setOperationId(String sval) {
        if (sval != null) {
            mAuditContext.setOperationID(sval);
        }
    }

    /**
     * Set the audit log's "document ID".
     *
     * @param sval		The document id.
     */
    @Override
	public void setDocumentId(String sval) {
        // Keeps the context, entry and NR entry IDs in step; mMessageId is not changed.
        if (sval != null) {
            mAuditContext.setTransactionID(sval);
            mAuditEntry.setMessageID(sval);
            if (mNREntry != null) {
                mNREntry.setMessageID(sval);
            }
        }
    }

    /**
     * Return current document id .
     */
    @Override
	public String getDocumentId() {
        return mAuditContext.getTransactionID();
    }

    /**
     * Set the audit log's trading partner name.
     *
     * @param sval		The partner name.
     */
    public void setTPName(String sval) {
        if (sval != null) {
            mAuditContext.setTPName(sval);
        }
    }

    /**
     * Set the audit log entry's "status" field.
     *
     * @param sval		The status value.
     */
    public void setStatus(String sval) {
        if (sval != null) {
            mAuditEntry.setStatus(sval);
        }
    }

    /**
     * Set the audit log entry's "state" field.
     *
     * @param sval		The state value.
     */
    public void setState(String sval) {
        if (sval != null) {
            mAuditEntry.setState(sval);
        }
    }

    /**
     * Set the audit log entry's "description" field.
     *
     * @param sval		The description value.
     */
    public void setDescription(String sval) {
        if (sval != null) {
            mAuditEntry.setDescription(sval);
        }
    }

    /**
     * Set the audit log entry's "message" field.
     *
     * @param msg		The message value.
     */
    public void setMsg(Object msg) {
        if (msg != null) {
            mAuditEntry.setMessage(msg);
        }
    }

    /**
     * Set the audit log's "auxiliary" field.
     *
     * @param sval		The aux value.
     */
    public void setAux1(String sval) {
        // Unlike the other setters, the AUX setters pass null through.
        mAuditContext.setAUX1(sval);
    }

    /**
     * Set the audit log's "auxiliary" field.
     *
     * @param sval		The aux value.
     */
    public void setAux2(String sval) {
        mAuditContext.setAUX2(sval);
    }

    /**
     * Set the audit log's "auxiliary" field.
     *
     * @param sval		The aux value.
     */
    public void setAux3(String sval) {
        mAuditContext.setAUX3(sval);
    }

    /**
     * Set the audit log's "auxiliary" field.
     *
     * @param sval		The aux value.
     */
    public void setAux4(String sval) {
        mAuditContext.setAUX4(sval);
    }

    /**
     * Set the audit log's "auxiliary" field.
     *
     * @param sval		The aux value.
     */
    public void setAux5(String sval) {
        mAuditContext.setAUX5(sval);
    }

    /**
     * Set the audit log's "auxiliary" field.
     *
     * @param sval		The aux value.
     */
    public void setAux6(String sval) {
        mAuditContext.setAUX6(sval);
    }

    /**
     * Set the audit log's "auxiliary" field.
     *
     * @param sval		The aux value.
     */
    public void setAux7(String sval) {
        mAuditContext.setAUX7(sval);
    }

    /*
     * Methods used by log API methods.
     */

    /**
     * Log an activity, e.g. received, sent, etc.
     *
     * @param auditContext 	Activity's (updated) AuditTransactionContext instance.
     * @throws Exception	If API failure.
     */
    public void auditLog(AuditTransactionContext auditContext)
        throws Exception
    {
        // Any context may be passed, but the entry logged is always this logger's mAuditEntry.
        mAuditLogHandle.auditLog(auditContext, mAuditEntry);
    }

    /**
     * Create NR log entry.
     */
    protected NRTransactionEntry createNRTransactionEntry()
    {
        // Failure gives null instead of an exception. The NR log methods then report the logger as
        // not initialized.
        NRTransactionEntry nrentry = null;
        try {
            nrentry = DbAccessFactory.createNRTransactionEntry();
            nrentry.setMessageID(mMessageId);
        } catch (Exception ex) {
            nrentry = null;
        }
        return nrentry;
    }

    /**
     * Get bytes from supplied message input.
     * @param msg
     * @return
     */
    protected byte[] getBytesFromMessage(Object msg)
    {
        byte[] bamsg = null;
        if (msg != null) {
            try {
                if (msg instanceof InputStream) {
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int r = -1;
                    InputStream is = (InputStream)msg;
                    try {
                        // Rewinds to an earlier mark if one exists; a stream without a mark throws
                        // here and is read from its current position.
                        if (is.markSupported()) {
                            is.reset();
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                    // Reads in 8192-byte chunks; the whole stream is held in memory.
                    byte[] ba = new byte[8192];
                    while ((r = is.read(ba)) != -1) {
                        baos.write(ba, 0, r);
                    }
                    // An empty stream yields null, which callers treat as a missing message.
                    if (baos != null && baos.size() > 0) {
                        bamsg = baos.toByteArray();
                    }
                    try {
                        // Rewinds again so the caller can reread a marked stream.
                        if (is.markSupported()) {
                            is.reset();
                        }
                    } catch (Exception ex) {
                        // ignore
                    }
                    is = null;
                } else if (msg instanceof byte[]) {
                    // The caller's array is used directly, not copied.
                    bamsg = (byte[])msg;
                } else {
                    // Any type other than String throws ClassCastException and yields null.
                    // getBytes uses the platform default charset.
                    bamsg = ((String)msg).getBytes();
                }
            } catch (Exception ex) {
                bamsg = null;
            }
        }
        return bamsg;
    }

    /**
     * Get partner certificate to log for NR.
     * Certificate provided may be X509CertificateE style
     *
     * @param certObj   Partner cert object.
     * @return          The partner X509 certificate representation, or exception.
     * @throws Exception
     */
    protected java.security.cert.X509Certificate getCertToLog(Object certObj)
      throws Exception
    {
        X509Certificate partnerCert = null;
        if (certObj == null) {
            throw new Exception("Missing Trading Partner cert.");
        } else {
            // Accepts a single certificate, a chain (only element 0 is logged), or a Cert wrapper;
            // any other type throws.
            if (certObj instanceof X509Certificate) { // X509CertificateE style
                partnerCert = (X509Certificate)certObj;
            } else if (certObj instanceof X509Certificate[]) { // X509CertificateE style
                if (((X509Certificate[])certObj).length < 1) {
                    throw new Exception("Empty Trading Partner cert chain.");
                }
                X509Certificate[] partnerCertChain = (X509Certificate[])certObj;
                partnerCert = partnerCertChain[0];
            } else if (certObj instanceof Cert) {            // X509Cert style
                partnerCert = ((Cert)certObj).getCertificate();
            } else {
                throw new Exception("Invalid cert type.");
            }
        }
        return partnerCert;
    }

}
