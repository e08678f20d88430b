package com.tibco.ax.fw.crypto.token;

import com.tibco.ax.fw.util.B2BException;

/**
 * Extended from B2BException to aggregate multiple exceptions, a single exception behaves according to B2BException 
 */

public class TokenException extends B2BException{
	
	

	/**
	 * @param text
	 * @param subexception
	 */
	public TokenException(String text, Exception subexception) {
		super(text, subexception);
	}

	/**
	 * @param subexception
	 */
	public TokenException(Exception subexception) {
		super(subexception);
	}

	/**
	 * @param message
	 */
	public TokenException(String message) {
		super(message);
	}
	
	/**
	 * Set only by the String[] constructor; with the other constructors getExceptions returns null
	 * and toString returns "".
	 */
	private String[] tokenErrors=null;
	
	/**
	 * for multiple exceptions
	 * @param message
	 */
	public TokenException(String[] message) {
		// The message is always "Policy violation"; the individual errors are kept separately.
		super("Policy violation");
		tokenErrors=message;
	}

	private static final long serialVersionUID = 2881011120908963886L;
	
	public String[] getExceptions(){
		return tokenErrors;
	}

	@Override
	public String toString() {
		if(tokenErrors==null) return "";
		StringBuffer sb=new StringBuffer();
		for(String e:tokenErrors){
			// Each error on its own CRLF-terminated line.
			sb.append(e).append("\r\n");
		}
		return sb.toString();
	}
}
