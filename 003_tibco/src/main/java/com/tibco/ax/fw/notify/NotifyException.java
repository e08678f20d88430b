/*
 * Checked exception carrying an error code string alongside the message text, such as
 * EmailNotify's "500".
 */
package com.tibco.ax.fw.notify;

public class NotifyException extends Exception {
	
	private static final long serialVersionUID = 5939358998966364021L;
	String mErrorCode;
	
	public NotifyException(String errorCode , String errorMessage){
		super(errorMessage);
		mErrorCode = errorCode;
	}
	
	public String getErrorCode(){
		return mErrorCode;
	}

}
