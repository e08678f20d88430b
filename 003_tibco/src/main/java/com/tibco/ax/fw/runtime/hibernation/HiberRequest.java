package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.ax.fw.runtime.impl.TransactionContext;

import java.util.HashMap;
import java.util.Map;

/**
 * A HiberRequest object is the request object to the HiberConnection.
 */

public final class HiberRequest extends HiberInfo 
  {
    /**
     * Changing this value breaks deserialization of previously serialized requests.
     */
    static final long serialVersionUID = 5430650185578809190L;
    /**
     * Stays null until setBinIndex is called.
     */
    private Long binindex = null;
    /**
     * Every constructor creates this map, so it is never null after construction.
     */
    private Map<String,String>	mAuxValues = null;

    /**
     * Constructor
     * @param key the cached object key/id
     * @param expiry the expiration date
     * @param txnctx the Transaction Context
     */
    public HiberRequest(String key, Long expiry, TransactionContext txnctx)
      {
        super(key, expiry, txnctx);
        mAuxValues = new HashMap<String,String>();
      }
    
    /**
     * Constructor
     * @param key the cached object key/id
     * @param txnctx the Transaction Context
     */
    public HiberRequest(String key, TransactionContext txnctx)
      {
        super(key, null, txnctx);
        mAuxValues = new HashMap<String,String>();
      }
    
    /**
     * Constructor
     * @param key the cached object key/id
     * @param expiry the expiration date
     */
    public HiberRequest(String key, Long expiry)
      {
        super(key, expiry);
        mAuxValues = new HashMap<String,String>();
      }
      
    /**
     * Constructor
     * @param key the cached object key/id
     */
    public HiberRequest(String key)
      {
        super(key);
        mAuxValues = new HashMap<String,String>();
      }

    /**
     * Returns the bin index
     * @return the bin index
     */
    public Long getBinIndex()
      {
        return binindex;
      }

    /**
     * Sets the bin index
     * @param binindex the bin index
     */
    public void setBinIndex(Long binindex)
      {
        this.binindex = binindex;
      }

    /**
     * Sets the Auxillary value associated with a key
     * @param auxName the Auxillary key
     * @param value the value associated with the key
     */
    public void	setAuxValue(String auxName, String value)
      {
        // Keys are upper-cased on both put and get, so lookups ignore case: a value set under
        // "foo" is found with "FOO". A null name throws NullPointerException.
        mAuxValues.put(auxName.toUpperCase(), value);
      }
    
    /**
     * returns the Auxillary value for a specific key
     * @param auxName the key
     * @return the Auxillary value 
     */
    public String	getAuxValue(String auxName)
      {
        return mAuxValues.get(auxName.toUpperCase());
      }
      
    /**
     * Sets the auditlog id
     * @param auditID the auditlog id
     */
    public void setAuditID(String auditID)
      {
        // The audit ID shares the auxiliary map, so setAuxValue("auditlog_context_id", x) replaces
        // it.
        mAuxValues.put("AUDITLOG_CONTEXT_ID".toUpperCase(), auditID);
      }

    /**
     * Returns the AuditID
     * @return the auditlog id
     */
    public String getAuditID()
      {
        return mAuxValues.get("AUDITLOG_CONTEXT_ID".toUpperCase());
      }
  }
