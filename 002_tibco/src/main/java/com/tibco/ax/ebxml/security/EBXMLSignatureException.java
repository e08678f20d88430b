package com.tibco.ax.ebxml.security;

import java.io.PrintStream;
import java.io.PrintWriter;

public class EBXMLSignatureException extends Exception 
{
     /**
      * The wrapped exception
      */
     protected Exception    originalException = null;
     
     /**
      * Creates a new EBXMLSignatureException object
      *
      * @param exc the original exception
      */
     public EBXMLSignatureException(Exception exc)
     {
         super(exc.getClass().getName() + " and message " + exc.getMessage());
         originalException = exc;
     }
     
     /**
      * Creates a new EBXMLSignatureException object with no original
      * exception and the specified error string
      *
      * @param errString the error/exception text to use
      */
     public EBXMLSignatureException(String errString)
     {
         super(errString);
     }
     
     /**
      * Creates a new EBXMLSignatureException with the specified exception
      * and error string
      *
      * @param errString the new error/exception text to use
      * @param exc the wrapped exception
      */
     public EBXMLSignatureException(String errString, Exception exc)
     {
         super(errString);
         originalException = exc;
     }
     
     /**
      * Prints this exception's stack trace to <code>System.err</code>;
      * if this exception wraps another exception, the stack trace for
      * the wrapped exception is also printed.
      */
     public void printStackTrace()
     {
         synchronized(System.err)
          {
           super.printStackTrace(System.err);
        
           if (originalException != null)
            originalException.printStackTrace(System.err);
          }
     }
     
     /**
      * Prints this exception's stack trace to the specified 
      * <code>PrintWriter</code>;
      * if this exception wraps another exception, the stack trace for
      * the wrapped exception is also printed.
      * @param pw the <code>printWriter</code> to use for 
      * output of the stack traces
      */
     public void printStackTrace(PrintWriter pw) {
        super.printStackTrace(pw);
	     
	    if (originalException != null)
	       originalException.printStackTrace(pw);
     }
     
     /**
      * Prints this exception's stack trace to the specified 
      * <code>PrintStream</code>;
      * if this exception wraps another exception, the stack trace for
      * the wrapped exception is also printed.
      * @param ps the <code>printStream</code> to use for output 
      * of the stack traces
      */
     public void printStackTrace(PrintStream ps) {
        super.printStackTrace(ps);
	     
	    if (originalException != null) {
	    	originalException.printStackTrace(ps);
		}
     }
     
     public Exception getOriginalException()
     {
    	 return originalException;
     }
}
