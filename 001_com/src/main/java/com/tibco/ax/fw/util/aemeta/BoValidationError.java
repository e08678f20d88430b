/*
 * Checked exception for validation failures. With a code, the message becomes "code: message", so
 * code "E1" and message "bad" give "E1: bad".
 */
package com.tibco.ax.fw.util.aemeta;

public class BoValidationError extends Exception {
	
	static final long serialVersionUID = 2014029444421931213L;

	public BoValidationError(String errorMsg){
		super(errorMsg);
	}
	
	public BoValidationError(String errorCode, String errorMsg){
		this(errorCode,errorMsg,null);
	}
	
	public BoValidationError(String errorCode, String errorMsg, Throwable ex){
		// A null code still appears, as "null: ...".
		super(""+errorCode+": "+errorMsg,ex);
	}
	
	public BoValidationError(String errorMsg, Throwable ex){
		super(errorMsg,ex);
	}


}
