package com.tibco.ax.fw.runtime.util;

import com.tibco.ax.fw.runtime.impl.RuntimeConstants;

/**
 * The ScriptException class extends Exception and is thrown when the invoked
 * function in the script file throws an exception.
 */
public class ScriptException extends Exception implements RuntimeConstants {

	static final long serialVersionUID = 337303836029498871L;

	private String mErrorCode;

	/**
	 * Creates a new ScriptException object.
	 * 
	 * @param errorCode
	 * @param errorMsg
	 */
	public ScriptException(String errorCode, String errorMsg) {
		super(errorMsg);
		mErrorCode = errorCode;
	}

	/**
	 * Creates a new ScriptException object.
	 * 
	 * @param errorCode
	 * @param errorMsg
	 * @param cause
	 */
	public ScriptException(String errorCode, String errorMsg, Throwable cause) {
		super(errorMsg, cause);
		mErrorCode = errorCode;
	}

	/**
	 * Creates a new ScriptException object.
	 * 
	 * @param errorMsg
	 * @param cause
	 */
	public ScriptException(String errorMsg, Throwable cause) {
		super(errorMsg, cause);
	}

	/**
	 * Creates a new ScriptException object.
	 * 
	 * @param errorMsg
	 */
	public ScriptException(String errorMsg) {
		super(errorMsg);
	}

	/**
	 * Gets the error code.
	 * 
	 * @return String errorCode
	 */
	public String getErrorCode() {
		return mErrorCode;
	}

}
