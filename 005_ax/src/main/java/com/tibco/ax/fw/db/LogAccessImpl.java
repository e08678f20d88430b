/*
 * Routes audit, non-repudiation (NR) and duplicate-detection log operations to three database
 * access handles obtained from DbAccessFactory under the keys "audit", "nr" and "dupDetect". The
 * static init registers those keys with the factory and must run before either constructor asks
 * for handles, because each constructor casts what the factory returns to the matching
 * implementation class. After construction each public method forwards to one handle, and nrLog
 * also flags the shared context while the NR write runs.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.TracerFactory;

public class LogAccessImpl implements ILogAccess {
    protected AuditAccessImpl mAuditAccess;
    protected NRLogAccessImpl mNRAccess;
    protected DupDetectAccessImpl mDupDetectAccess;
    /**
     * True when NR entries go to a different database than audit entries; only the public
     * constructor sets it, so it stays false with the single-info constructor.
     */
    protected boolean mbNR;

    public LogAccessImpl(IJdbcInfo auditJDBCInfo, IJdbcInfo NRJDBCInfo,
            boolean bLogMessage) {
        mAuditAccess = (AuditAccessImpl)DbAccessFactory.getDbAccessHandle (auditJDBCInfo, "audit");
        mAuditAccess.setLogMessage(bLogMessage);
        mNRAccess = (NRLogAccessImpl)DbAccessFactory.getDbAccessHandle (NRJDBCInfo, "nr");
        // Duplicate detection uses the audit connection info, not the NR one.
        mDupDetectAccess = (DupDetectAccessImpl)DbAccessFactory.getDbAccessHandle (auditJDBCInfo, "dupDetect");

        // NR logging is separate when the audit and NR databases differ
        mbNR = false;
        // Example: audit info null and NR info set gives true; both set with the same name gives
        // false; both null matches neither branch and leaves false.
        if ((auditJDBCInfo == null && NRJDBCInfo != null) ||
                (auditJDBCInfo != null && NRJDBCInfo == null)) {
            mbNR = true;
        } else if (auditJDBCInfo != null && NRJDBCInfo != null) {
            if (auditJDBCInfo.getName().equals(NRJDBCInfo.getName())) {
                mbNR = false;
            } else {
                mbNR = true;
            }
        }
    }

    /**
     * One connection info serves all three handles; only subclasses and the package can call this
     * form.
     */
    protected LogAccessImpl(IJdbcInfo jdbcInfo) {
        mAuditAccess = (AuditAccessImpl)DbAccessFactory.getDbAccessHandle(jdbcInfo, "audit");
        mNRAccess = (NRLogAccessImpl)DbAccessFactory.getDbAccessHandle(jdbcInfo, "nr");
        mDupDetectAccess = (DupDetectAccessImpl)DbAccessFactory.getDbAccessHandle (jdbcInfo, "dupDetect");
    }

    protected void setPPTransportType(String transportType) {
        mAuditAccess.setPPTransportType(transportType);
    }

    @Override
    public long auditLog(AuditTransactionContext context,
            AuditTransactionEntry auditEntry) throws B2BException {
        return mAuditAccess.auditLog(context, auditEntry);
    }

    @Override
    public long auditLog(AuditTransactionContext context,
            AuditTransactionEntry auditEntry, boolean bAsync) throws B2BException {
        return mAuditAccess.auditLog(context, auditEntry, bAsync);
    }

    @Override
    public long createOrUpdateAuditLog(AuditTransactionContext context, AuditTransactionEntry auditEntry) throws B2BException {
        return mAuditAccess.createOrUpdateAuditLog(context, auditEntry);
    }

    @Override
    public void nrLog(AuditTransactionContext context, NRTransactionEntry nrEntry)
        throws B2BException {
        // The flag is cleared in finally, so the context is never left marked for NR logging, even
        // when nrLog throws.
        context.setNRLogging(true);
        try {
            this.mNRAccess.nrLog(context, nrEntry);
        } finally {
            context.setNRLogging(false);
        }
    }

    @Override
    public boolean dupDetect(DupDetectionTransactionEntry transEntry)
        throws B2BException {
        return this.mDupDetectAccess.dupDetect(transEntry);
    }

    @Override
    public boolean removeDupDetectEntry(DupDetectionTransactionEntry transEntry)
        throws B2BException {
        return this.mDupDetectAccess.removeDupDetectEntry(transEntry);
    }

    @Override
    public BCDBTransaction startTransaction(String logName) throws B2BException {
        DbAccess dbAccess = null;
        if("dupDetect".equals(logName)){
            dbAccess = mDupDetectAccess;
        }else if("nr".equals(logName)){
            dbAccess = mNRAccess;
        }else if("audit".equals(logName)){
            dbAccess = mAuditAccess;
        }
        // Any other name, including null, returns null instead of throwing, so callers must check
        // the result.
        return dbAccess == null ? null : dbAccess.startTransaction();
    }

    /**
     * Each key is registered with its class, parameter list, auxiliary tables and context and
     * entry class names; "nr" gets no context or entry class and "dupDetect" no auxiliary tables.
     * A registration failure is only traced, so init returns normally without that registration.
     */
    protected static void init() {
        try {
            DbAccessFactory.registerDbAccessImpl("audit",
                AuditAccessImpl.class.getName(), ILogConstants.AUDIT_PARAMS,
                ILogConstants.AUDIT_AUX_TABLES,
                AuditTransactionContext.class.getName(),
                AuditTransactionEntry.class.getName());

            DbAccessFactory.registerDbAccessImpl("nr",
                NRLogAccessImpl.class.getName(), ILogConstants.NR_PARAMS,
                ILogConstants.NR_AUX_TABLES, null, null);

            DbAccessFactory.registerDbAccessImpl("dupDetect",
                DupDetectAccessImpl.class.getName(), ILogConstants.DUPDETECT_PARAMS,
                null, AuditTransactionContext.class.getName(),
                AuditTransactionEntry.class.getName());

        } catch (B2BException be) {
            TracerFactory.dft().trace(be);
        }
    }
}
