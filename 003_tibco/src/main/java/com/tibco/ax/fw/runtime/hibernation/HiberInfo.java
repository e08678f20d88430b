package com.tibco.ax.fw.runtime.hibernation;

import com.tibco.ax.fw.runtime.impl.TransactionContext;

import java.io.Serializable;

/**
 * HiberInfo is the superclass of HiberResponse and HiberRequest.  It is the Parent of the two objects and contains
 * the transaction context reference, expiration date of the record, and the object key/id.
 */

public abstract class HiberInfo implements IHiberConstants, Serializable
  {
    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    static final long serialVersionUID = 9174505325665577748L;
    private String	  mKey  = null;
    private Long	  mExpiry = null;
    /**
     * Serialization fails with NotSerializableException if this is non-null and its class is not
     * Serializable.
     */
    private TransactionContext mCTX = null;
    
    /**
     * Constructor
     */
    protected HiberInfo()
      {
      }

    /**
     * Constructor
     * @param key the cached object key/id
     * @param expiry the expiration date
     * @param txnctx the Transaction Context
     */
    protected HiberInfo(String key, Long expiry, TransactionContext txnctx)
      {
        // Every constructor that takes values goes through init. Expiry and context left
        // unspecified stay null.
        init(key, expiry, txnctx);
      }
      
    /**
     * Constructor
     * @param key the cached object key/id
     * @param expiry the expiration date
     */
    protected HiberInfo(String key, Long expiry)
      {
        init(key, expiry, null);
      }
      
    /**
     * Constructor
     * @param key the cached object key/id
     */
    protected HiberInfo(String key)
      {
        init(key, null, null);
      }
      
    /**
     * Private method for Initializing object
     * @param key the cached object key/id
     * @param expiry the expiration date
     * @param txnctx the Transaction Context
     */
    private void init(String key, Long expiry, TransactionContext txnctx)
      {
        mKey = key;
        mExpiry = expiry;
        mCTX = txnctx;
      }
      
    /**
     * Constructor
     * @param hi the HiberInfo object used to initialize values
     */
    protected HiberInfo(HiberInfo hi)
      {
        // A null source leaves key, expiry and context null instead of throwing.
        if (hi == null) return;
        mKey = hi.getHiberKey();
        mExpiry = hi.getExpiration();
        // The reference is copied, so both objects share the same TransactionContext instance.
        mCTX = hi.getTransactionContext();
      }


    /**
     * Returns expiry date
     * @return the expiration date
     */
    public Long getExpiration()
      {
        return mExpiry;
      }

    /**
     * Sets the Transaction Context
     * @param txnctx the Transation Context
     */
    public void	setTransactionContext(TransactionContext txnctx)
      {
        mCTX = txnctx;
      }

    /**
     * Sets expiry date
     * @param expiry the expiration date
     */
    public void	setExpiration( Long expiry)
      {
        mExpiry = expiry;
      }

    /**
     * Returns the Transaction Context
     * @return the Transaction Context
     */
    public TransactionContext getTransactionContext()
      {
        return mCTX;
      }
    /**
     * Returns hibernation key
     * @return the hibernation key
     */
    public String getHiberKey()
      {
        return mKey;
      }
  }
