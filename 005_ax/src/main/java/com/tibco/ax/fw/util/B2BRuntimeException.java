package com.tibco.ax.fw.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Unchecked counterpart of B2BException, with the same message and stack-trace rules.
 */
public class B2BRuntimeException extends RuntimeException {
	/**
	 * Unlike B2BException this field is not transient, so it is kept when the exception is
	 * serialized.
	 */
	protected Exception
		mSubException;		// Additional exception 

	/**
	* Construct the message wrapper for another exception
	* @param  text      Customizing message about the subexception
	* @param  subexception   The subexception being thrown
	*/
	public B2BRuntimeException(String text, Exception subexception) {
		// Builds "text: submessage", falling back to the subexception's toString() when it has no
		// message; without a subexception the text alone.
		super(subexception == null ? text : (text == null ? "" : text + ": ") + 
				(subexception.getMessage() == null ?
				 subexception.toString() : subexception.getMessage()));
		mSubException = subexception;
	}
	
	/**
	* Construct the B2B exception based on another exception
	* @param  subexception   The subexception being thrown
	*/
	public B2BRuntimeException(Exception subexception) {
		this(null, subexception);
	}
		                 
	/**
	* Construct the B2B exception with a single message
	* @param  text      Customizing message about the subexception
	*/
	public B2BRuntimeException(String text) {
		super(text);
	}

	/**
	* Override toString to provide a more meaningful message,
	* containing all the reasons
	* @return string describing the exception
	*/
	public String toString() {
		// Returns the message alone, with no class name.
		return getMessage();
	}

	/**
	* Print the stack trace associated with this exception
	*/
	public void printStackTrace() {
		super.printStackTrace(System.err);
		// Null for the text-only constructor.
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

}
