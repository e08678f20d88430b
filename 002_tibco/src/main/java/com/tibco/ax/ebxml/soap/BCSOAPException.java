package com.tibco.ax.ebxml.soap;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Wraps exceptions from underlying SOAP implemntation 
 */
public class BCSOAPException extends Exception {

	/**
	 * Stays null when built from a message alone; the printStackTrace overrides then print only
	 * this trace.
	 */
	protected Exception originalException = null;

	public BCSOAPException(Exception e) {
		// A wrapped IOException with message "closed" gives "java.io.IOException and message
		// closed"; a null message shows as "null".
		super(e.getClass().getName() + " and message " + e.getMessage());
		originalException = e;
	}

	public BCSOAPException(String s) {
		super(s);
	}

	public BCSOAPException(String s, Exception e) {
		super(s);
		originalException = e;
	}

	/**
	 * Prints this trace followed by the trace of the wrapped exception.
	 */
	public void printStackTrace() {
		// Holding the System.err lock keeps both traces together against other printStackTrace
		// calls on that stream.
		synchronized (System.err) {
			super.printStackTrace(System.err);
			if(originalException!=null){
					originalException.printStackTrace(System.err);
			}
		}
	}

	/**
	 * Prints this trace followed by the trace of the wrapped exception.
	 */
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if(originalException!=null){
			originalException.printStackTrace(s);
		}
	}

	/**
	 * Prints this trace followed by the trace of the wrapped exception.
	 */
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if(originalException!=null){
			originalException.printStackTrace(s);
		}
	}


	public Exception getOriginalException(){
		return originalException;
	}
}
