package com.tibco.ax.fw.xml5;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * Base exception object from which validator exceptions and parse exceptions,
 * and whatever exceptions we create in the future, etc.
 */
public class XMLException extends Exception {
    /**
     * The implementation exception.
     */
    public Exception mSubException;

    /**
     * @param subexception an exception from a previous action
     */
    public XMLException(String text, Exception subexception) {
        // Builds "text: sub-message". It uses the subexception's toString when its message is
        // null, and omits the prefix when text is null. Example: "load" and "bad" give "load:
        // bad". subexception must not be null.
        super(((text == null) ? "" : text + ": ") +
            ((subexception.getMessage() == null) ? subexception.toString()  : subexception.getMessage()));

        mSubException = subexception;
    }

    /**
     * @param subexception an exception from a previous action
     */
    public XMLException(Exception subexception) {
        this(null, subexception);
    }

    /**
     * @param message condition report
     */
    public XMLException(String message) {
        super(message);

        mSubException = null;
    }

    public XMLException(String message, Map locations) {
        super(message);

        mSubException = null;
        mErrorLocations = locations;
    }

    /**
      * Override
      *
      * @return string represention of this object
      */
    public String toString() {
        // Only the message, without the class name.
        return getMessage();
    }

    /**
     * returns the error locations stored in this object that location can be
     * used to place corresponding tab and highlight error.
     */
    public Map getErrorLocations() {
        // The read-only view reflects later changes to the map given to the constructor. If that
        // map was null, this throws NullPointerException.
        return Collections.unmodifiableMap(mErrorLocations);
    }

    /**
     * Utility method to print sub exception stack trace as well.
     */
    public void printStackTrace() {
        super.printStackTrace(System.err);

        if (mSubException != null) {
            System.err.println("Subexception stack trace follows:");
            mSubException.printStackTrace();
        }
    }

    /**
     * Utility method to print sub exception stack trace as well.
     *
     * @param s The stream to print to
     */
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);

        if (mSubException != null) {
            s.println("Subexception stack trace follows:");
            mSubException.printStackTrace(s);
        }
    }

    /**
     * Utility method to print sub exception stack trace as well.
     *
     * @param s The stream to print to
     */
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);

        if (mSubException != null) {
            s.println("Subexception stack trace follows:");
            mSubException.printStackTrace(s);
        }
    }

    /**
     * This initializer runs before the constructor bodies, so the Map constructor's assignment
     * replaces this empty map.
     */
    private Map mErrorLocations = new HashMap();
}
