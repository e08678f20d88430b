package com.tibco.ax.fw.soap;

import com.tibco.ax.fw.util.B2BRuntimeException;

/**
 * 
 * This exception is thrown from the SOAP API of the BC framework.
 *
 */
public class BCSOAPException extends B2BRuntimeException {
    
    /** Fault code sent in a SOAP fault */
    protected String mFaultCode;
    
    /** Faultstring sent in a SOAP fault */
    protected String mFaultString;
    
    /** Fault actor sent in a SOAP fault */
    protected String mFaultActor;
    
    /** Error code of the ErrorReport provisioned */
    protected int mErrorCode; 
    
    public BCSOAPException(String message){
        super(message);
    }

    public BCSOAPException(String message, Exception exception){        
        super(message, exception);
    }
    
    public BCSOAPException(Exception exception){        
        super(exception);
    }
    
    /**
     * The fault code, string and actor stay null, so a fault built from this exception uses the
     * defaults.
     */
    public BCSOAPException(int errorCode, String message){
        super(message);
        mErrorCode= errorCode;
    }

    public BCSOAPException(int errorCode, String message, Exception exception){        
        super(message, exception);
        mErrorCode= errorCode;
    }

    /**
     * SOAP.createSoapFault reads the fault code and fault string. Either one left null there falls
     * back to its default. The error code stays 0 with these constructors.
     */
    public BCSOAPException(String faultcode, String faultstring, String faultactor, String message, Exception exception) {
        super(message, exception);
        mFaultCode = faultcode;
        mFaultString = faultstring;
        mFaultActor = faultactor;
    }

    public BCSOAPException(String faultcode, String faultstring, String faultactor, String message) {
        super(message);
        mFaultCode = faultcode;
        mFaultString = faultstring;
        mFaultActor = faultactor;
    }
    
    /**
     * Null unless one of the fault-field constructors set it.
     */
    public String getFaultCode(){
        return mFaultCode;
    }
    
    public String getFaultString(){
        return mFaultString;
    }

    public String getFaultActor(){
        return mFaultActor;
    }
    
}
