package com.tibco.ax.fw.db;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Basic audit data for any message transaction
 *  
 **/
public abstract class TransactionContext implements Serializable {
	/**
	 * When log entry is freshly created
	 */
	protected static final int STATE_CREATE = 0;
	/**
	 * if only message details need to be updated
	 */
	protected static final int STATE_UDPATE_DETAIL = 1;
	/**
	 * if both summary and message details need to be updated
	 */
	protected static final int STATE_UDPATE_TX_AND_DETAIL = 2;
	
	// The update status of this entry. One of STATE_*
	protected int mState;
	// Store summary fields in this map until they can be committed to database
    private Hashtable mSummaryFields;
    protected String mTransactionID;
    
    public static final String STATUS = "STATUS";
    
    // don't wait for the database to queue the transaction
    private boolean bNoWaitLog = true;

	/**
	 * Construct a new entry object
	 */
    protected TransactionContext() {
		// New entries start in STATE_CREATE.
		mState = STATE_CREATE;
        mSummaryFields = new Hashtable();
    }
    
	/**
	 * Store field name/value into table
	 * @param fname             Field name
	 * @param value             Field value
	 */
	public void setSummaryField(String fname, Object value) {
        // A null value is ignored and the state is left unchanged. Names are stored uppercased, so
        // lookups in any case find them.
        if (value != null) {
            // if the field name is not all capitals, then we want to 
            // capitalize all the letters.  when getting attributes, we
            // must always use all caps
            fname = fname.toUpperCase();
            mSummaryFields.put(fname, value);
            summaryFieldModified();
        }
	}

	/**
	 * Remove a field name/value from table
	 * @param fname             Field name
	 */
	public void removeSummaryField(String fname) {
            // if the field name is not all capitals, then we want to 
            // capitalize all the letters.  when getting attributes, we
            // must always use all caps
            fname = fname.toUpperCase();
            // Removing a field does not call summaryFieldModified, so the update state stays as it
            // was.
            mSummaryFields.remove(fname);
	}
    protected Hashtable getSummaryFieldMap()
    {
        return mSummaryFields;
    }

    protected void setSummaryFieldMap(Hashtable fields)
    {
        // The given table is used as is, and its keys are not uppercased.
        mSummaryFields = fields;
    }

	/**
	 * Record the fact that a summary field has been modified
	 */
	protected void summaryFieldModified() {
		// Change the appropriate state variable to indicate that
		// updates have indeed occured.
        if (mState == STATE_CREATE) {
            // State changes here: CREATE stays CREATE, DETAIL becomes TX_AND_DETAIL, and
            // TX_AND_DETAIL stays as it is.
            return;
        }
        if (mState == STATE_UDPATE_DETAIL) {
            // If detail was already modified, and now we change
            // a summary field then we have to update summary as well as
            // detail
            mState = STATE_UDPATE_TX_AND_DETAIL;
            return;
        }
        //if mState == STATE_UDPATE_TX_AND_DETAIL then no change
	}

	/**
	 * Update the state of the message appropriately
	 * by changing state information.
	 */
	protected void changeState() {
        // State changes here: CREATE and TX_AND_DETAIL both become DETAIL, and DETAIL stays as it
        // is.
        if (mState == STATE_UDPATE_DETAIL) {
            // Already only detail pending; no change
            return;
        }
        if (mState == STATE_CREATE) {
            // Note that detail must be updated
            mState = STATE_UDPATE_DETAIL;
            return;
        }
        if (mState == STATE_UDPATE_TX_AND_DETAIL) {
            // Only details remain to be updated, not summary
            mState = STATE_UDPATE_DETAIL;
            return;
        }
    }

    public int getState() {
        return mState;
    }
    public void detailInserted()
    {
        // Forces TX_AND_DETAIL whatever the current state is.
        mState = STATE_UDPATE_TX_AND_DETAIL;
    }
    
    protected void setState(int state) {
        mState = state;
    }

    public Enumeration getFieldNames() {
        // The names come back in the uppercased form they were stored in.
        return mSummaryFields.keys();
    }

	/**
	 * Look up a summary field value.
	 * @param field_name            Field name to lookup
	 * @return the field value, or an empty string if not set
	 */
    public Object getFieldValue(String field_name) {
        // A missing field returns "" rather than null. A null field_name throws
        // NullPointerException.
        Object value = mSummaryFields.get(field_name.toUpperCase());
        if (value == null) {
            return "";
        }
        
        return value;
    }

    

	/**
	 * Returns the ID of this context
	 */
    public abstract String getContextID();
    
    public abstract String getContextIDFieldName();

    // set ContextID
    protected abstract void setContextID(String contextID);

    public void setStatus(String status) {
        setSummaryField(STATUS, status);
    }
    public String getStatus() {
        // A non-String value stored under STATUS makes this cast throw.
        return (String)getFieldValue(STATUS);
    }
    // if this context was created from db then this is reference to that db
    protected transient DbAccess dbAccess = null;
    protected void setDbAccess(DbAccess db) {
        dbAccess = db;
    }
    
    
    
    public boolean isNoWaitLog() {
        return bNoWaitLog;
    }
    public void setNoWaitLog(boolean bNoWaitLog) {
        this.bNoWaitLog = bNoWaitLog;
    }

	@Override
	public Object clone() {
		return null;
	}
    

}
