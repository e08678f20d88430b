package com.tibco.ax.fw.naesb.util;

import com.tibco.ax.fw.ediint.util.EDIINTException;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;

/**
 * Exception carrying an optional subexception and an error-info map. The message-only constructors
 * leave both unset. The subexception constructors always produce a non-null map unless a null one
 * is passed in.
 */
public class NaesbException extends EDIINTException {
    protected Exception mSubException;
    protected HashMap mErrorInfo;

    /**
     * Constructs a <code>NaesbException</code> with the specified detail message
     * and causing exception.
     *
     * @param   text  the detail message (which is saved for later retrieval
     * by the {@link #getMessage()} method).
     * @param   subexception the sub-exception that caused this exception.
     */
    public NaesbException(String text, Exception subexception) {
        // subexception must not be null, since its message is read here. The text is joined with
        // one space, so "Send failed" plus a subexception whose message is "timeout" gives "Send
        // failed timeout". A subexception with a null message contributes its toString().
        super(((text == null) ? "" : (text + " "))
                + ((subexception.getMessage() == null) ? subexception.toString() : subexception.getMessage()));
        mSubException = subexception;
        // Default info built from the combined message, with state "NAESB_PROCESSING_ERROR", code
        // "699", no EEDM and security false.
        mErrorInfo=NaesbErrorObject.createError(getMessage(), null, null, null, null,false);
    }

    /**
     * Constructs a <code>NaesbException</code> with the specified detail message
     * and causing exception and error info object (for special error info).
     *
     * @param   text  the detail message (which is saved for later retrieval
     * by the {@link #getMessage()} method).
     * @param   subexception the sub-exception that caused this exception.
     * @param   errorInfo a collection of error information that is used by
     *          external systems for special error notices.
     */
    public NaesbException(String text, Exception subexception, HashMap errorInfo) {
        this(text, subexception);
        // Replaces the default map built by the delegated constructor, even when errorInfo is
        // null.
        mErrorInfo = errorInfo;
    }

    /**
     * Constructs a <code>NaesbException</code> with text from causing exception.
     *
     * @param   subexception the sub-exception that caused this exception.
     */
    public NaesbException(Exception subexception) {
        this(null, subexception);
    }

    /**
     * Constructs a <code>NaesbException</code> with text from causing exception
     * and error info object.
     *
     * @param   subexception the sub-exception that caused this exception.
     * @param   errorInfo a collection of error information that is used by
     *          external systems for special error notices.
     */
    public NaesbException(Exception subexception, HashMap errorInfo) {
        this(null, subexception, errorInfo);
    }

    /**
     * Constructs a <code>NaesbException</code> with the specified detail message.
     *
     * @param   message   the detail message. The detail message is saved for
     *          later retrieval by the {@link #getMessage()} method.
     */
    public NaesbException(String message) {
        super(message);
        // No subexception here, so printStackTrace prints only this exception's trace.
        mErrorInfo = null;
    }

    /**
     * Constructs a <code>NaesbException</code> with the specified detail message
     * and an error info object (for special error info).
     *
     * @param   message   the detail message. The detail message is saved for
     *          later retrieval by the {@link #getMessage()} method.
     * @param   errorInfo a collection of error information that is used by
     *          external systems for special error notices.
     */
    public NaesbException(String message, HashMap errorInfo) {
        super(message);
        mErrorInfo = errorInfo;
    }

    /**
     * Returns the detail message string of this <code>NaesbException</code>.  This
     * method overrides the <code>Throwable</code> method.
     *
     * @return  the detail message string of this <code>NaesbException</code>
     *          instance (which may be <code>null</code>).
     */
    public String toString() {
        // Returns the bare message without the class name, which may be null.
        return getMessage();
    }

    /**
     * Prints the current Java execution stack.  Used for debugging.
     */
    public static void printCurrentStack(String message) {
        try {
            // The exception is created only to capture and print the current stack. It is never
            // thrown.
            Exception x = new Exception(message);
            x.printStackTrace();
        } catch (Exception noex) {
        }
    }

    /**
     * Prints this exception, and the subexception if it exists, with the
     * system error stream as the output stream.
     */
    public void printStackTrace() {
        super.printStackTrace(System.err);
        // The subexception's trace is printed after this one, each overload to the same output as
        // the parent trace.
        if (mSubException != null) {
            System.err.println("Subexception stack trace follows:");
            mSubException.printStackTrace();
        }
    }

    /**
     * Prints this exception, and the subexception if it exists, with the
     * specified print stream as the output stream.
     */
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        if (mSubException != null) {
            s.println("Subexception stack trace follows:");
            mSubException.printStackTrace(s);
        }
    }

    /**
     * Prints this exception, and the subexception if it exists, with the
     * specified print writer as the output writer.
     */
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if (mSubException != null) {
            s.println("Subexception stack trace follows:");
            mSubException.printStackTrace(s);
        }
    }

    /**
     * Returns the subexception which caused this exception.
     *
     * @return         this exception's subexception, which may be
     *          <code>(Exception)null</code>.
     */
    public Exception getSubException() {
        return mSubException;
    }

    /**
     * Returns a collection of error information if it exists.  This collection
     * can be used by external systems for special error notices.
     *
     * @return         this exception's error info, which may be
     *          <code>null</code>.  The following keys are defined:
     *          <li/>ERROR_STATE: "Naesb-error-state"
     *          <li/>ERROR_STATE_ID: "Naesb-error-stateId"
     *          <li/>ERROR_CODE: "Naesb-error_code"
     *          <li/>ERROR_DESCR: "Naesb-error_description"
     *          <li/>ERROR_DETAILS: "Naesb-error-details"
     *          <li/>ERROR_TASK: "Naesb-error-taskname"
     *          <li/>ERROR_SECURITY: "Naesb-error-security-related"
     *          <li/>EEDM: "EEDM"
     *          <li/>EEDM_SEVERITY: "EEDM_SEVERITY"
     *          These keys have String values except the ERROR_SECURITY key
     *          which has a Boolean value of true or false.
     */
    public HashMap getErrorInfo() {
        return mErrorInfo;
    }


}
