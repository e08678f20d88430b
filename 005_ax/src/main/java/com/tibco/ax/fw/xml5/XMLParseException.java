package com.tibco.ax.fw.xml5;

/**
 * Used to signal an error on loading xml
 */
public class XMLParseException extends XMLException {

    /**
     * @param message the error message
     * @param errorBuf the buffer that contains the error inducing xml
     */
    public XMLParseException(String message, StringBuffer errorBuf) {
        super(message);
        mErrorBuf = errorBuf;
    }

    /**
     * @return the buffer that contains the error inducing xml
     */
    public StringBuffer getErrorBuf() {
        return mErrorBuf;
    }

    /**
     * Appends the buffer contents after the message. With no message, a fixed text is returned and
     * the buffer is left out.
     */
    public String toString() {
        String out = getMessage();
        if (out == null)
            return "XMLParseException: no message";

        if (mErrorBuf != null)
            out += ": " + mErrorBuf;
        return out;
    }

    private StringBuffer mErrorBuf;

}
