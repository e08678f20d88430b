/*
 * Base for ebXML runtime errors. It holds an error code normalised through EBXMLUtil.getErrorCode
 * and a message that is either passed in or built from the code's description. Subclasses supply
 * getErrorType, and getErrorMsg returns the stored text URL-decoded as UTF-8.
 */
package com.tibco.ax.ebxml.runtime;

import com.tibco.ax.ebxml.util.EBXMLUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public abstract class RuntimeError implements Serializable
{
    
	private String m_errorCode;
    private int m_severity;
    private String m_message;
    
    public RuntimeError(String errorCode, String message) {
    	    m_errorCode = EBXMLUtil.getErrorCode(errorCode);
        m_message = message;
    } 
    
    /**
     * The raw errorCode, not the normalised one, is used to look up the description that params
     * fill in.
     */
    public RuntimeError(String errorCode, String[] params) {
        m_errorCode = EBXMLUtil.getErrorCode(errorCode);
        m_message = EBXMLUtil.getErrorDescription(errorCode, params);
    } 
    
    /**
     * Passes null parameters, so the description is built with nothing to substitute.
     */
    public RuntimeError(String errorCode) {
        m_errorCode = EBXMLUtil.getErrorCode(errorCode);
        m_message = EBXMLUtil.getErrorDescription(errorCode, null);
    } 
    
   
    public String getErrorCode () {
        return m_errorCode;
    }
    
    public abstract int getErrorType ();
    
    /**
     * Decodes on every call without changing the stored text: "a%20b" and "a+b" both return "a b".
     * If the encoding is not supported, the raw message is returned.
     */
    public String getErrorMsg () {
        try{
        	String decodedMsg = URLDecoder.decode(m_message, "UTF-8");
        	return decodedMsg;
        }catch(UnsupportedEncodingException e){
        	e.printStackTrace();
        }
        return m_message;
    }
    
    public void setErrorMsg (String msg)
    {
        m_message = msg;
    }
    
}
