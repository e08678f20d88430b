/*
 * Carries an HTTP status code alongside a DMZ failure message.
 */
package com.tibco.ax.fw.webengine.dmz;

import com.tibco.ax.fw.util.B2BException;

import javax.servlet.http.HttpServletResponse;

public final class DMZException extends B2BException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Stays 500 unless set; the private constructor is only reached through the public one, which
	 * overwrites it.
	 */
	private int errorCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	
	public int getErrorCode(){
		return errorCode;
	}

	private DMZException(String text) {
		super(text);
	}

	public DMZException(int errorCode, String text){
		this(text);
		this.errorCode = errorCode;
	}

	public DMZException(int errorCode, String text, Exception subexception) {
		super(text, subexception);
		this.errorCode = errorCode;
	}
}
