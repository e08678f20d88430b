package com.tibco.ax.fw.crypto;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Generic security-related exception.
 * 
 * CryptoExceptions can be chained by providing a pointer to an existing
 * subexception. CryptoExceptions support stack traces by printing the
 * CryptoException part, followed by the stack trace of the subexception. This
 * can be useful when the subexception doesn't provide a stack trace but the
 * constructor of the CryptoException does (such as an FileNotFoundException that
 * is caught within the implementation of CryptoAPI and then thrown as a
 * CryptoException), or when both have stack traces but they're different (such
 * as when a NullPointerException is caught and thrown as a
 * CryptoException).
 */
public class CryptoException extends Exception {
    protected Exception mSubException;

    /**
     * Construct a new CryptoException, linking it to a preexisting
     * subexception.
     * 
     * @param text
     *            a string describing the exception being created.
     * @param subexception
     *            a preexisting subexception that this exception is being wrapped
     *            around.
     */
    public CryptoException(String text, Exception subexception) {
        super((text == null ? "" : (text + ": "))
                + (subexception.getMessage() == null ? subexception.toString()
                        : subexception.getMessage()));
        mSubException = subexception;
    }

    /**
     * Construct a new CryptoException without an associated subexception.
     * 
     * @param text
     *            a string describing the exception being created.
     */
    public CryptoException(String text) {
        super(text);
        this.mSubException = null;
    }

    /**
     * Construct a new CryptoException wrapped around an existing subexception.
     * 
     * @param subexception
     *            the subexception to be wrapped.
     */
    public CryptoException(Exception subexception) {
        this(null, subexception);
    }

    /**
     * Prints a stack trace for both this exception and for any associated
     * subexception (supplied when this exception is constructed).
     * 
     * @see java.lang.Exception#printStackTrace
     */
    public void printStackTrace() {
        super.printStackTrace(System.err);
        if(mSubException != null) {
            System.err.println("Subexception stack trace follows:");
            mSubException.printStackTrace();
        }
    }

    /**
     * Prints a stack trace for both this exception and for any associated
     * subexception (supplied when this exception is constructed).
     * 
     * @param s
     *            the PrintStream to which the stack trace should be sent.
     * @see java.lang.Exception#printStackTrace
     */
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if(mSubException != null) {
            s.println("Subexception stack trace follows:");
            mSubException.printStackTrace(s);
        }
    }

    /**
     * Prints a stack trace for both this exception and for any associated
     * subexception (supplied when this exception is constructed).
     * 
     * @param s
     *            the PrintWriter to which the stack trace should be sent.
     * @see java.lang.Exception#printStackTrace
     */
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if(mSubException != null) {
            s.println("Subexception stack trace follows:");
            mSubException.printStackTrace(s);
        }
    }
}
