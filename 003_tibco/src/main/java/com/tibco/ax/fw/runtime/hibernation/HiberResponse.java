package com.tibco.ax.fw.runtime.hibernation;

import java.util.HashMap;
import java.util.Map;

/**
 * The HiberResponse object is provided in response to a HiberRequest.
*/

public final class HiberResponse extends HiberInfo
  {
    /**
     * Changing this value breaks deserialization of previously serialized responses.
     */
    static final long serialVersionUID = -1836724763757818124L;
    /**
     * Every shown constructor overwrites this default with its result argument.
     */
    private int				mResult = 128;
    private String			mProt = null;
    private Throwable mException = null;
    /**
     * Starts empty. Auxiliary values and the audit ID of the request are not carried over, because
     * super(req) copies only key, expiry and context.
     */
    private Map<String,String> mAuxValues = null;

    /**
     * Constructor
     * @param req the HiberRequest
     * @param result the Result of the operation 
     */
    HiberResponse(HiberRequest req, int result)
      {
        // Constructors are package-private, so only classes in this package create responses. A
        // null request leaves key, expiry and context null.
        super(req);
        mAuxValues = new HashMap<String,String>();
        mResult = result;
      }
  
    /**
     * Constructor
     * @param req the HiberRequest
     * @param result the Result of the operation 
     * @param prot the protocol for the response. 
     */
    HiberResponse(HiberRequest req, int result, String prot)
      {
        super(req);
        mAuxValues = new HashMap<String,String>();
        mResult = result;
        // The exception stays null when a response is built with a protocol.
        mProt = prot;
      }
      
    /**
     * Constructor
     * @param req the HiberRequest
     * @param result the Result of the operation 
     * @param	e the Throwable
     */
    HiberResponse( HiberRequest req, int result, Throwable e)
      {
        super(req);
        mAuxValues = new HashMap<String,String>();
        mResult = result;
        mException = e;
      }
   
    /**
    * Returns the result
    * @return the result
    */
    public int getResult()
      {
        return mResult;
      }
        
    /**
     * Returns the protocol
     * @return the protocol
     */
    public String getProtocolName()
      {
        return mProt;
      }

    /**
     * Sets the protocol
     * @param prot the protocol
     */
    public void	setProtocolName(String prot)
      {
        mProt = prot;
      }

    /**
     * Returns the exception
     * @return the Exception
     */
    public Throwable getException()
      {
        return mException;
      }

    /**
     * Sets the Auxillary value associated with a key
     * @param auxName the Auxillary key
     * @param value the value associated with the key
     */
    public void	setAuxValue(String auxName, String value)
      {
        // Keys are upper-cased on both put and get, so lookups ignore case. A null name throws
        // NullPointerException.
        mAuxValues.put(auxName.toUpperCase(), value);
      }
    
    /**
     * returns the Auxillary value for a specific key
     * @param auxName the key
     * @return the Auxillary value 
     */
    public String getAuxValue(String auxName)
      {
        return mAuxValues.get(auxName.toUpperCase());
      }

    /**
     * Sets the auditlog id
     * @param auditID the auditlog id
     */
    public void setAuditID(String auditID)
      {
        // The audit ID lives in the auxiliary map, so setAuxValue with the same name in any case
        // overwrites it.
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
