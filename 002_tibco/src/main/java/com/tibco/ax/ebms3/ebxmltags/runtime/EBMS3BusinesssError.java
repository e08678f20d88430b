/*
 * Describes one business error for an exception signal: a RuntimeError that also carries a reason,
 * an exception type and an exception message. The two full constructors fall back to the base
 * class's error message when the exception message is blank. The single-argument constructor
 * leaves all three fields null. packageReceiptException reads the reason and message from each
 * error of this type.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.runtime.RuntimeError;

import org.apache.commons.lang.StringUtils;

public class EBMS3BusinesssError extends RuntimeError {

	private static final long serialVersionUID = 4178141805188982118L;
	private String m_reason;
	private String m_exceptionType;
	private String m_exceptionMessage;
	
	public EBMS3BusinesssError (String errorCode, String[] params, String reason, String exceptionType, String exceptionMessage){
		super(errorCode, params);
		this.m_reason = reason;
		this.m_exceptionType = exceptionType;
		// isBlank is true for null, empty or whitespace-only text. In that case getErrorMsg() is
		// read after super() has stored the code and parameters, so it gives the base class's
		// message for them.
		if(StringUtils.isBlank(exceptionMessage))
		{
			this.m_exceptionMessage =getErrorMsg();
		}else{
			this.m_exceptionMessage = exceptionMessage;
		}
	}
	
	public EBMS3BusinesssError (String errorCode, String message, String reason, String exceptionType, String exceptionMessage){
		super(errorCode, message);
		this.m_reason = reason;
		this.m_exceptionType = exceptionType;
		if(StringUtils.isBlank(exceptionMessage))
		{
			this.m_exceptionMessage =getErrorMsg();
		}else{
			this.m_exceptionMessage = exceptionMessage;
		}
	}
	
	/**
	 * The reason, type and message stay null until set.
	 */
	public EBMS3BusinesssError(String errorCode) {
		super(errorCode);
	}
	@Override
    public int getErrorType(){
    	return 3;
    }
	public String getReason() {
	    return m_reason;
	}
	public void setReason(String reason) {
	    this.m_reason = reason;
	}
	public String getExceptionType() {
	    return m_exceptionType;
	}
	
	public void setExceptionType(String exceptionType) {
	    this.m_exceptionType = exceptionType;
	}
	
	public String getExceptionMessage() {
	    return m_exceptionMessage;
	}
	
	public void setExceptionMessage(String exceptionMessage) {
	    this.m_exceptionMessage = exceptionMessage;
	}
	
}
