package com.tibco.ax.fw.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Provides an API for wrapping exceptions and overrides
 * <code>toString()</code> in order to provide the original subexception
 * messages as part of the general exception message
 *
 */

public class B2BException extends Exception {
	/**
	 * Transient, so a deserialized instance has a null subexception: getSubException() returns
	 * null and no subexception trace is printed.
	 */
	protected transient Exception
		mSubException;		// Additional exception 

	/**
	* Construct the B2B exception wrapper for another exception
	* @param  text      Customizing message about the subexception
	* @param  subexception   The subexception being thrown
	*/
	public B2BException(String text, Exception subexception) {
		// The message is "text: submessage", or just the submessage when text is null. If the
		// subexception has no message, its toString() is used instead. For example, "Load failed"
		// and "timeout" give "Load failed: timeout". A null subexception throws
		// NullPointerException here.
		super((text == null ? "" : text + ": ") + 
				(subexception.getMessage() == null ?
				 subexception.toString() : subexception.getMessage()));
		mSubException = subexception;
	}
	
	/**
	* Construct the B2B exception based on another exception
	* @param  subexception   The subexception being thrown
	*/
	public B2BException(Exception subexception) {
		this(null, subexception);
	}
		                 
	/**
	* Construct the B2B exception with a single message
	* @param  text      Customizing message about the subexception
	*/
	public B2BException(String text) {
		// The subexception stays null on this path.
		super(text);
	}

	/**
	* Override toString to provide a more meaningful message,
	* containing all the reasons
	* @return string describing the exception
	*/
	public String toString() {
		// Returns only the message, without the class name prefix. The message is null if built
		// from null text alone.
		return getMessage();
	}

	/**
	* Convenience routine to print a special message followed by
	* the calling stack. Useful for debugging in complex procedural
	* code
	* @param msg   Comment text to be printed
	*/
	public static void printCurrentStack(String msg) {
		try {
			// Throwing and catching records the caller's stack in the trace. Nothing propagates to
			// the caller.
			throw new Exception(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	* Print the stack trace associated with this exception
	*/
	public void printStackTrace() {
		super.printStackTrace(System.err);
		// Null when built from text alone, in which case only this exception's trace is printed.
		if (mSubException != null) {
			System.err.println("Subexception stack trace follows:");
			mSubException.printStackTrace();
		}
	}
                    
	/**
	* Print the stack trace associated with this exception
	* @param  s  Stream on which to print stack trace
	*/
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		if (mSubException != null) {
			s.println("Subexception stack trace follows:");
			mSubException.printStackTrace(s);
		}
	}
                    
	/**
	* Print the stack trace associated with this exception
	* @param  s  Stream on which to print stack trace
	*/
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		if (mSubException != null) {
			s.println("Subexception stack trace follows:");
			mSubException.printStackTrace(s);
		}
	}

	/**
	 * Return the subexception contained within this B2BException
	 * @return sub-exception that caused this exception to be created
	 */
	public Exception getSubException() {
		return mSubException;
	}
}
