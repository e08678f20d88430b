package com.tibco.ax.fw.runtime.poller.cancel;

import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the cancel facility for the ICancel Interface.
 */
public class CancelImpl implements ICancel 
{
    private static CancelDBAccess 		mCancelDbAccess;
    protected static Map 				mCache;

    private static CancelImpl mCancel;
    
    /**
     * Initializes the Cancel module.
     */
    public static void init(BCTrace trace) 
    {
		// Repeated init keeps the existing instance but fetches a new DB access and empties the
		// cache until the next syncCache.
		synchronized(CancelImpl.class) { 	    
		    // initialize the Cancel DB access methods.
			CancelDBAccess.init();	    
			try {
			    mCancelDbAccess     = (CancelDBAccess)DbAccessFactory.getDbAccessWithAuditJDBCHandle("RUNTIMECANCEL");
			} catch (Exception e) {
			    throw new RuntimeException("Error initializing Cancel api.", e);
			}	 
			
			if(mCancel == null) {
			    mCancel = new CancelImpl();
			}
	
		    mCache   = new HashMap();
		}
    }
  
    
	//Constructor to avoid creation without initialization
    private CancelImpl() {}

    /**
     * Synchronize the CANCEL cache with the DB.
     * Method updates the existing cache at run time
     * @param updatedList the new cancel cache
     */
    protected void syncCache(Map updatedList)
	{
	    synchronized(CancelImpl.class) 
	    {
		TracerFactory.getTracer().debug("Old cache: " + mCache);
		// Stores the caller's map itself. Passing null makes checkForCancel throw as if
		// uninitialized.
		mCache   = updatedList;
		TracerFactory.getTracer().debug("New cache: " + mCache);	    
	    }	    
	}
    
    /**
     * Returns the initialized cancel instance.
     */
    public static ICancel sGetInstance() 
    {
		// Only init() sets the instance, so this throws until init has run once.
		if(mCancel == null) {
		    throw new RuntimeException("Cancel api not initialized.");
		}
	
		return mCancel;
    }

    public static CancelDBAccess sGetCancelDBAccess() 
    {
		if(mCancelDbAccess == null) {
		    throw new RuntimeException("Cancel api not initialized.");
		}
	
		return mCancelDbAccess;
    }
    
    /**
     * 
     * @return whether the cancel api has been initialized
     */
    public static boolean isEnabled() 
    {
    	// True only after init() has run.
    	if(mCancel!=null) {
    		return true;
    	} else {
    		return false;
    	}
    }
    

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.runtime.poller.cancel.ICancel#checkForCancel(java.lang.String)
     */
    public boolean checkForCancel(String transactionID) 
    {
		synchronized(CancelImpl.class) 
		{
			if(mCache == null) {
			    throw new RuntimeException("Cancel api not initialized.");
			}
			// Only the presence of a non-null value counts; a key mapped to null is not cancelled.
			return mCache.get(transactionID) != null;
		}
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.runtime.poller.cancel.ICancel#cancelComplete(java.lang.String)
     */
    public void cancelComplete(String transactionID) 
    {
		if(mCancelDbAccess == null) {
		    throw new RuntimeException("Cancel api not initialized.");
		}
		
		try {
			mCancelDbAccess.cancelComplete(transactionID);
		} catch (B2BException be) {
			// DB failures reach callers unchecked.
			throw new RuntimeException(be);
		}
    }
}
