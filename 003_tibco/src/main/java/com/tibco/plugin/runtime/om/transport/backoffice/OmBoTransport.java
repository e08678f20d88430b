/*
 * Abstract base for back-office transports. It holds the routing fields, the request flag and the
 * resend payload that subclasses fill in their init methods, and inferBusinessProtocol answers
 * with the mBusinessProtocol they set. removeRawResendData hands the resend payload out once.
 * cleanup clears the routing fields and then delegates to the superclass.
 */
package com.tibco.plugin.runtime.om.transport.backoffice;

import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.BoTransportException;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.plugin.runtime.om.transport.OmTransport;

import java.io.Serializable;
import java.util.Map;

public abstract class OmBoTransport extends OmTransport implements BoTransport, Serializable
{
	static final long serialVersionUID = -4362560363684510735L;
	
	protected String mFrom;
    protected String mTo;
    protected String mOperationID;
    protected String mTransactionID;
    protected String mClosureID;
    protected boolean mIsRequest;
    /**
     * Transient, so it is not serialized and is null after deserialization.
     */
    protected transient Object mRawResendMsg;

    
    /**
     * Runs once when the class loads. The aeInfoMap declaration further down has no initializer.
     * Adding one would overwrite this value, because static initializers run in textual order.
     */
    static
    {
    	aeInfoMap = BoCommunicator.aeInfoMap();
    }
    
    public OmBoTransport(String ttype, boolean isRequest, Object transportData, Serializable messageBody, BCTrace trace) throws RuntimeTransportException
    {   
    	super(ttype, transportData, messageBody, BoTransport.class.getName(),trace);
        mIsRequest = isRequest;
    }
    public OmBoTransport(String ttype, boolean isRequest, Object rawMsg, BCTrace trace) throws RuntimeTransportException
    {
    	super(ttype, rawMsg, BoTransport.class.getName(),trace);
        mIsRequest = isRequest;
    }
    
    public String inferBusinessProtocol() throws BoTransportException
    {
        return mBusinessProtocol;
    }
    
    public String getTransactionID()
    {
        return mTransactionID; 
    }
    
    public boolean isRequest()
    {
        return mIsRequest;
    }
            
    /**
     * Returns the payload and clears the field, so a second call returns null until init sets it
     * again.
     */
    public Object removeRawResendData()
    {
        Object rawResendMsg    = mRawResendMsg;
        mRawResendMsg    = null;
        
        return rawResendMsg;
    }
    
    public void cleanup()
    {
        mFrom = null;
        mTo = null;
        mOperationID = null;
        mTransactionID = null;
        mClosureID  = null;
        
        super.cleanup();
    }

    // Provide 'cached' original Aeinfo info
    protected static Map aeInfoMap;
}
