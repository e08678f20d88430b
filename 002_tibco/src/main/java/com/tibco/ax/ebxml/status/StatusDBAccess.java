/*
 * Stores ebXML message status rows through the DbAccess framework. init registers this class with
 * DbAccessFactory under STATUS_NAME, and getInstance fetches that handle, so init must run first,
 * as main shows. Every public operation passes the caller's raw ID through deriveKey before it
 * reaches the table.
 */
package com.tibco.ax.ebxml.status;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.util.Base64;

import java.security.MessageDigest;
import java.util.Vector;

public class StatusDBAccess extends DbAccess implements IStatusAccess, IStatusConstants {

	private static final long serialVersionUID = -9130967946294857185L;
	/**
	 * IDs up to this many characters are used as keys unchanged; longer ones are hashed by
	 * deriveKey.
	 */
	private static final int KEY_MAXLENGTH = 255;

	public static void init()  {

        try {
            DbAccessFactory.registerDbAccessImpl(
                    STATUS_NAME,
                    StatusDBAccess.class.getName(),
                    STATUS_PARAMS,
                    null,
                    StatusTransEntry.class.getName());
        } catch (B2BException e) {
            throw new BCRuntimeException("Error registering Status DB Access.", e);
        }
    }

    public StatusDBAccess(IJdbcInfo jdbcInfo) {
        super(STATUS_NAME, jdbcInfo, DEFAULT_TRANSCONTEXT_CLASSNAME, StatusTransEntry.class.getName());
    }

    public static IStatusAccess getInstance() {
    	return (IStatusAccess) DbAccessFactory.getDbAccessHandle(STATUS_NAME);
    } 

   public void removeStatusInfo( String key) throws B2BException {
    	Condition condition = new Condition(FLD_KEY, 0, deriveKey(key));
    	Criteria criteria = new Criteria(condition);
    	remove(criteria);
    }
    
    public StatusTransEntry retrieveStatusInfo( String key) throws B2BException {
    	
    	Condition condition = new Condition(FLD_KEY, 0, deriveKey(key));
    	Criteria criteria = new Criteria(condition);
    	StatusTransEntry transEntry = null;
    	Vector resultSet = null;
    	try {
    		resultSet = retrieveTransactionEntry(criteria);
   	
    		if ((resultSet == null) || (resultSet.size() == 0)) {
    			// This is thrown inside the try, so the catch below rewraps it; callers see a
    			// missing record as the generic retrieval error.
    			throw new B2BException("No message exists for key: " + key);
    		}
   	
    		transEntry = (StatusTransEntry) resultSet.firstElement();
   	
    	} catch (Exception e) {
    		throw new B2BException("Error retrieving Hibernation transaction entry", e);
    	}
   	
    	return transEntry;
    }

    public void storeStatusInfo(StatusTransEntry transEntry) throws B2BException {
        try {
            String id = transEntry.getMessageID();
            String hid = deriveKey(id);
            // The caller's entry is changed in place: after this call it holds the derived key,
            // not the original ID.
            transEntry.setMessageID(hid);
            Log(transEntry);
        }
        catch (B2BException e) {
                throw new B2BException("Error storing Status info", e);
        }
    }
    
    public void updateStatus(String key, String status) throws B2BException {
    	StatusTransEntry transEntry = null;
    	
		// The new entry carries only the status, which updateColumns applies to the rows matching
		// the derived key.
		transEntry = new StatusTransEntry();
		transEntry.setStatus(status);
		
    	Condition condition = new Condition(FLD_KEY, 0, deriveKey(key));
    	Criteria criteria = new Criteria(condition);
    	updateColumns(criteria, transEntry);
    }
    
    public String deriveKey(String key)
    {
    	
    	String hkey = null ;
    	// Example: a 40-character ID is returned as is, while a 300-character ID becomes the
    	// Base64 form of its 20-byte SHA-1 digest, which is 28 characters. A null key throws
    	// NullPointerException here.
    	if (key.length()<=KEY_MAXLENGTH)
    			return key ;
    	try 
    	{
    		//derive 20 byte key
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(key.getBytes());			
			hkey = com.tibco.util.Base64.encode(md.digest());			
		} catch (Exception e) 
		{			
			// If hashing fails, null is returned rather than an exception.
			return null	;		
		}	 
		return hkey ;
    }
    
    public String retrieveStatus(String messageID) throws B2BException {
    	String status = null;
    	// A missing record arrives as a B2BException from retrieveStatusInfo, not as null.
    	StatusTransEntry transEntry = retrieveStatusInfo(messageID);
    	if (transEntry != null) {
    		status = transEntry.getStatus();
    	}
        return status;
    }

    public void storeStatusInfo( String messageID, String status) throws B2BException {

    	StatusTransEntry transEntry;
    	
    	// Insert-if-absent: any retrieval failure, including no row found, counts as absent; when
    	// a row already exists, nothing is written and the given status is ignored.
    	try{
    		transEntry = retrieveStatusInfo(messageID);    	    		
    	}
    	catch (B2BException ex)
    	{   		
    	    transEntry = null;
    	}
    	if (transEntry == null)
    	{
    		transEntry = new StatusTransEntry();
    		transEntry.setMessageID(messageID);
    		transEntry.setStatus(status);
    		
    		storeStatusInfo(transEntry);
    	}
    	
    }
    
    public static void main(String argv[]) throws B2BException {
    	
    	StatusDBAccess.init();
    	IStatusAccess dbAccess = StatusDBAccess.getInstance();
    	dbAccess.storeStatusInfo("aaa", "bbb");
    	System.out.println(dbAccess.retrieveStatus("aaa"));
    	
    }

}
