/*
 * Holds a transaction header's summary fields in a Hashtable keyed by upper-cased field names,
 * together with an integer state that records what has changed since creation. setSummaryField
 * stores a non-null value and then calls summaryFieldModified, which raises STATE_UDPATE_DETAIL to
 * STATE_UDPATE_TX_AND_DETAIL. changeState moves STATE_CREATE or STATE_UDPATE_TX_AND_DETAIL to
 * STATE_UDPATE_DETAIL. Subclasses supply how the context ID is stored and read. The DbAccess
 * reference is transient and must be set again with setDbAccess after deserialization.
 */
package com.tibco.ax.fw.db;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p><strong>Class:</strong>: Abstracts the common summary info found in Transaction Headers.</p>
 * <p><strong>Usage:</strong>:The Audit Log supports Audit Transaction Logging, that is, everything entered is
 * committed to persistent/stable storage (e.g. the database). This
 * involves numerous side effects to BC data structures </p>
 */
public abstract class TransactionContext implements Serializable
{
//  ---------------------------------------------------------------------------
//  Static Constants
//  ---------------------------------------------------------------------------
    protected static final int STATE_CREATE                = 0;
    /**
     * STATE_UDPATE_DETAIL and STATE_UDPATE_TX_AND_DETAIL are reached only through changeState and
     * summaryFieldModified, or directly through setState.
     */
    protected static final int STATE_UDPATE_DETAIL         = 1;
    protected static final int STATE_UDPATE_TX_AND_DETAIL  = 2;
    public static final String STATUS                       = "STATUS";

    /**
     * The set, remove and get methods upper-case their keys, but setSummaryFieldMap installs a map
     * as given, so mixed-case keys in that map would not be found.
     */
    private Hashtable mSummaryFields                        ;

//  ---------------------------------------------------------------------------
//  Member Variables
//  ---------------------------------------------------------------------------
    protected int mState                                    ;

    /** BusinessConnect Transaction ID */
    protected String mTransactionID                         ;

    /**
     * Defaults to true and is only read and written through isNoWaitLog and setNoWaitLog.
     */
    private boolean     bNoWaitLog = true;

    /** Database Access object */
    protected   transient DbAccess dbAccess                               = null;

//  ---------------------------------------------------------------------------
//  Constructor
//  ---------------------------------------------------------------------------
    /** Constructor
     */
    protected TransactionContext()
    {
        mState                                              = STATE_CREATE;
        mSummaryFields                                      = new Hashtable();

    }


//  ---------------------------------------------------------------------------
//  Public Methods
//  ---------------------------------------------------------------------------
    public void setSummaryField(String fieldName, Object value)
    {
        // A null value is ignored and leaves the state unchanged; removeSummaryField is the way to
        // clear a field, and it does not call summaryFieldModified.
        if (value != null) {
            // Upper-casing makes "status" and "STATUS" the same entry.
            mSummaryFields.put(fieldName.toUpperCase(), value);
            summaryFieldModified();
        }
    }


    public void removeSummaryField(String fieldName) {
        mSummaryFields.remove(fieldName.toUpperCase());
    }

    protected Hashtable getSummaryFieldMap() {
        return mSummaryFields;
    }

    protected void setSummaryFieldMap(Hashtable map) {
        mSummaryFields = map;
    }

    protected void summaryFieldModified()
    {
        // A field change in STATE_CREATE or STATE_UDPATE_TX_AND_DETAIL leaves the state as it is;
        // only STATE_UDPATE_DETAIL moves up.
        if (mState == STATE_CREATE) {
            return;
        }

        if (mState == STATE_UDPATE_DETAIL) {
            mState = STATE_UDPATE_TX_AND_DETAIL;
            return;
        } // end if

    }

    protected void changeState()
    {
        // Transitions: from 0 to 1, from 2 to 1, and 1 stays 1; any other value is left unchanged.
        if (mState == STATE_UDPATE_DETAIL) {
            return;
        }

        if (mState == STATE_CREATE) {
            mState = STATE_UDPATE_DETAIL;
            return;
        } // end if

        if (mState == STATE_UDPATE_TX_AND_DETAIL) {
            mState = STATE_UDPATE_DETAIL;
            return;
        } // end if

    }

    public int getState()
    {
        return mState;
    }

    protected void setState(int state)
    {
        // setState skips the transition rules and stores any integer as given.
        mState = state;
    }




    public Enumeration getFieldNames()
    {
        return mSummaryFields.keys();
    }

    /** Returns the field value, or an empty string when the field is not set */
    public Object getFieldValue(String fieldName)
    {
        // A missing field comes back as "" and never as null, so callers cannot tell an unset
        // field from an empty one; ResendTransactionSummary.getContextID checks for both.
        Object value = mSummaryFields.get(fieldName.toUpperCase());
        if (value == null) {
            return "";
        }
        return value;
    }

    public abstract String getContextID();

    public abstract String getContextIDFieldName();
    protected abstract void setContextID(String contextID);

    public void setStatus(String status)
    {
        setSummaryField(STATUS,status);
    }

    public String getStatus()
    {
        // The cast fails with ClassCastException if a non-String value was stored under STATUS.
        return (String)getFieldValue(STATUS);
    }

    protected void setDbAccess(DbAccess dbAccess) {
        this.dbAccess = dbAccess;
    }


    @Override
    public Object clone()
    {
        return null;
    }

    public boolean isNoWaitLog() {
        return bNoWaitLog;
    }

    public void setNoWaitLog(boolean nowait){  
        this.bNoWaitLog = nowait;
    }

}
