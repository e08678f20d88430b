package com.tibco.ax.fw.runtime.util;

import java.io.Serializable;

/**
 * Serializable holder for failure details. Every field may be left unset.
 */
public class ErrorReport implements Serializable {
	private String bwStackTrace;  // the stack trace (if an exception occurred)
	private String bwMsg;   // the error message
	private String bwFullClass;  // full class name with package of the BW component 
								  // where the failure occurred
	private String bwClass;   // classname (without package) of the BW component 
								// where the failure occurred
	private String bwProcessStack; // the BOM process stack
	private String bwMsgCode;  // the BW message code.
	private Object bwData;
	
	public String getBwStackTrace() {
		return bwStackTrace;
	}
	public void setBwStackTrace(String bwStackTrace) {
		this.bwStackTrace = bwStackTrace;
	}
	public String getBwMsg() {
		return bwMsg;
	}
	public void setBwMsg(String bwMsg) {
		this.bwMsg = bwMsg;
	}
	public String getBwFullClass() {
		return bwFullClass;
	}
	public void setBwFullClass(String bwFullClass) {
		this.bwFullClass = bwFullClass;
	}
	public String getBwClass() {
		return bwClass;
	}
	public void setBwClass(String bwClass) {
		this.bwClass = bwClass;
	}
	public String getBwProcessStack() {
		return bwProcessStack;
	}
	public void setBwProcessStack(String bwProcessStack) {
		this.bwProcessStack = bwProcessStack;
	}
	public String getBwMsgCode() {
		return bwMsgCode;
	}
	public void setBwMsgCode(String bwMsgCode) {
		this.bwMsgCode = bwMsgCode;
	}	
	
	/**
	 * Each field starts on its own line, so the text begins with a line break. Unset fields print
	 * as "null".
	 */
	public String toString(){
		StringBuffer buf = new StringBuffer();
		buf.append("\nStackTrace: " + bwStackTrace);
		buf.append("\nMsg: " + bwMsg);
		buf.append("\nFullClass: " + bwFullClass);
		buf.append("\nClass: " + bwClass);
		buf.append("\nProcessStack: " + bwProcessStack);
		buf.append("\nMsgCode: " + bwMsgCode);
		return buf.toString();
	}
}
