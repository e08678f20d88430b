package com.tibco.ax.ebms3.ebxmltags;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors an ebMS3 signal message carries, gathered with their highest severity. ebMS3 sends
 * its Error elements directly in the SignalMessage, so this list is built by the runtime and is
 * not an XML element of its own.
 */
public class ErrorList implements java.io.Serializable {

    protected List<Error> error;

    protected SeverityType highestSeverity;

    public List<Error> getError() {
        if (error == null) {
            error = new ArrayList<Error>();
        }
        return error;
    }

    public void setError(List<Error> value) {
        this.error = value;
    }

    public void setHighestSeverity(SeverityType value) {
        this.highestSeverity = value;
    }

    /**
     * The highest severity, failure or warning; null while the list holds no error.
     */
    public String getSeverity() {
        return highestSeverity == null ? null : highestSeverity.value();
    }

    /**
     * The errorCode of the first error, or null when the list holds none.
     */
    public String getFirstErrorCode() {
        if (error == null || error.isEmpty()) {
            return null;
        }
        return error.get(0).getErrorCode();
    }

}
