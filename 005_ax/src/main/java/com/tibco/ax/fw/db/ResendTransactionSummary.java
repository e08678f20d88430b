package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

import java.util.Vector;

/**
 *
 * Class ResendTransactionSummary provides an object into which the Resend (TRANSACTION table) summary 
 * Transaction fields are loaded, in order to support the retrieval of the individual Transaction Details
 */
public class ResendTransactionSummary extends TransactionContext {
    
    /** mTransactionDetailState limits the retrieval to the specified state */
    protected String mTransactionDetailState = null;    

    public void setTransactionDetailState(String transactionDetailState) {
        mTransactionDetailState = transactionDetailState;
    }

    @Override
    public String getContextID()
    {
        // An empty value also counts as unset, since getFieldValue returns "" for a missing field.
        String val = (String)getFieldValue("BC_TRANS_ID");
        if (val == null || "".equals(val)) {
            // Rows from a joined query may store the id under the table-qualified column name.
            val = (String)getFieldValue("BC_TRANSACTIONS.BC_TRANS_ID");
        }
        
        return val;
    }

    @Override
    public String getContextIDFieldName() {
        return "BC_TRANS_ID";
    }

    @Override
    protected void setContextID(String contextID) {
        // Because this goes through setSummaryField, a null id is ignored.
        super.setSummaryField("BC_TRANS_ID",contextID);
    }

    public Vector getChildTransactions() throws B2BException {
        return getChildTransactions(null);
    }

    /** Retrieves the Transaction Contexts whose parent is this transaction,
     * using the DbAccess Transaction Context retrieve method
     */
    public Vector getChildTransactions(Vector selectColumnNames)  throws B2BException{

        // prepare Condition for parent transactionID
        Condition condition = new Condition(AuditTransactionContext.BC_PARENT_TRANS_ID,0,getContextID());
        Criteria criteria = new Criteria(condition);

        // Returns the contexts whose parent id equals this context's id, that is, the child
        // transactions.
        Vector parentTransactions = dbAccess.retrieveTransactionContext(criteria,selectColumnNames);

        return parentTransactions;
    }

    public Vector getTransactionDetails() throws B2BException {
        return getTransactionDetails(null);
    }

    public Vector getTransactionDetails(Vector selectColumnNames)  throws B2BException{

        // prepare Condition for the resend flag
        Condition condition = new Condition(AuditTransactionEntry.RESEND_FLAG,0,"Y");
        Criteria criteria = new Criteria(condition);

        // A null state or "ANY" means no state filter is applied.
        if ((mTransactionDetailState != null) && (!"ANY".equals(mTransactionDetailState))) {
            condition = new Condition(AuditTransactionEntry.STATE,0,mTransactionDetailState);
            criteria.addCondition(1, condition);
        }

        try {
            return dbAccess.retrieveTransactionEntry(this,selectColumnNames, criteria);
        } catch (B2BException e) {
            throw new B2BException("Error retrieving Transaction Detail. ",e);
        }
    }
    
}
