/*
 * Implements the resend data access on top of DbAccess. The static init registers this class with
 * DbAccessFactory under RESEND_DBACCESS_NAME, and it must run before the factory can hand the
 * access out. The constructor builds one reusable criterion that selects rows whose POLLER_TYPE is
 * RESEND. pollResend returns the matching rows as an array, and removeResend deletes a single row
 * by its BININDEX.
 */
package com.tibco.ax.fw.runtime.poller.resend;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.util.B2BException;

import java.util.Vector;

public class ResendDbAccessImpl extends DbAccess implements IResendDbAccess
{
    /**
     * Built once in the constructor and reused for every poll. It stays null if building the
     * condition throws B2BException.
     */
    Criteria mResendPollerCriteria;
    
    public ResendDbAccessImpl(IJdbcInfo jdbcInfo) 
    {
        super( RESEND_DBACCESS_NAME, jdbcInfo);
        buildCriteria();
    }
    
    public static void init()
    {
        try
        {
            // Any B2BException from registration is caught here, so init never throws.
            DbAccessFactory.registerDbAccessImpl(RESEND_DBACCESS_NAME, ResendDbAccessImpl.class.getName(), RESEND_PARAMS, RESEND_AUX_TABLES, null, ResendTransactionDetail.class.getName());
        } 
        catch (B2BException e)
        {
            // TODO Log warning !!!
        }
    }

    public ResendTransactionDetail[] pollResend(int maxResendEntries)  throws B2BException
    {
        Vector resultSet = retrieveTransactionEntry (mResendPollerCriteria, (Vector) null, maxResendEntries);
        int arraySize = resultSet.size();
        // The array is presized to the result size, so toArray fills and returns this same
        // instance, already typed as ResendTransactionDetail[].
        ResendTransactionDetail[] result = new ResendTransactionDetail[ arraySize ];
        return (ResendTransactionDetail[]) resultSet.toArray( result );
    }

    public void removeResend(ResendTransactionDetail resendDetail) throws B2BException
    {
        Condition condition = new Condition(IResendDbAccess.RESEND_ID,  0, resendDetail.getBinIndex());
        Criteria criteria = new Criteria(condition);
        remove(criteria);
    }
    
    private void buildCriteria()
    {
        try
        {
            Condition condition = new Condition( "POLLER_TYPE", 0, IResendDbAccess.RESEND_TYPE );
            mResendPollerCriteria = new Criteria(condition);
        } 
        catch (B2BException e)
        {
            // TODO Log warning !!!
        }
    }

}
