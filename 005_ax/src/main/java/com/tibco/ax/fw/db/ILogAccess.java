package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

public interface ILogAccess
{
    public static final String AUDIT_LOG_NAME    = "audit";
    public static final String NR_LOG_NAME       = "nr";
    /**
     * The same name is passed to the superclass by DupDetectAccessImpl and
     * DupDetectionTransactionEntry.
     */
    public static final String DUPDETECT_LOG_NAME = "dupDetect";
    
    public BCDBTransaction startTransaction(String name)
    throws B2BException;

    // Called when a message transaction has been correctly registered
    public long auditLog(AuditTransactionContext auditTransactionContext,
                         AuditTransactionEntry auditTransactionEntry)
    throws B2BException;
    
    // Called when a message transaction has been correctly registered
    public long auditLog(AuditTransactionContext auditTransactionContext,
                         AuditTransactionEntry auditTransactionEntry,
                         boolean includeOnlyAuxTablesInCommit)
    throws B2BException;
    
    // Called when a message transaction has been correctly registered
    public long createOrUpdateAuditLog(AuditTransactionContext auditTransactionContext,
                                       AuditTransactionEntry auditTransactionEntry)
    throws B2BException;
    
    // Called when a message transaction has been correctly stored with its NR credentials.
    public void nrLog(AuditTransactionContext auditTransactionContext,
                      NRTransactionEntry nrTransactionEntry)
    throws B2BException;

    /**
     * True when the entry was already recorded, false when it has just been stored.
     */
    public boolean dupDetect(DupDetectionTransactionEntry transEntry)
    throws B2BException;
    
	/**
	 * Matches on protocol name, installation name and fingerprint, so the fingerprint must be set
	 * on the entry first.
	 */
	public boolean removeDupDetectEntry(DupDetectionTransactionEntry transEntry)
	throws B2BException;
}
