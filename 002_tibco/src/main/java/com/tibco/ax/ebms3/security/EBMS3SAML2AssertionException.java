/*
 * Checked exception that can carry an original exception. The single-argument Exception
 * constructor uses the fixed message "Internal error." and does not pass a cause to Exception, so
 * the original is shown only by these printStackTrace overrides or returned by
 * getOriginalException.
 */
package com.tibco.ax.ebms3.security;

import java.io.PrintStream;
import java.io.PrintWriter;

public class EBMS3SAML2AssertionException extends Exception{

	private static final long serialVersionUID = -2359269216951013415L;
	protected Exception originalException = null;

	public EBMS3SAML2AssertionException(Exception originalException){
		super("Internal error.");
		this.originalException = originalException;
	}
	
	public EBMS3SAML2AssertionException(String message){
		super(message);
	}
	
	public EBMS3SAML2AssertionException(String message, Exception originalException){
		super(message);
		this.originalException = originalException;
	}
	
	public void printStackTrace() {
		// Holding the System.err lock prints both traces as one block for other code that also
		// locks System.err.
		synchronized(System.err) {
			super.printStackTrace(System.err);
			if (originalException != null) {
				originalException.printStackTrace(System.err);
			}
		}
	}
	
	public void printStackTrace(PrintWriter writer) {
		super.printStackTrace(writer);
		// With no original exception, only this exception's own trace is printed.
		if (originalException != null) {
			originalException.printStackTrace(writer);
		}
	}
	
	public void printStackTrace(PrintStream stream) {
		super.printStackTrace(stream);
		if (originalException != null) {
			originalException.printStackTrace(stream);
		}
	}
	
	public Exception getOriginalException() {
		return originalException;
	}
	
}
