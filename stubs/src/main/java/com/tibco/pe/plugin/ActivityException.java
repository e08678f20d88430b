// Stand-in for the integration engine's com.tibco.pe.plugin.ActivityException: the error an activity reports to the engine.
package com.tibco.pe.plugin;

public class ActivityException extends Exception {
    private final String mErrorCode;

    public ActivityException(String msg) {
        this(msg, null, null);
    }

    public ActivityException(String msg, String errorCode, Throwable cause) {
        super(msg, cause);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
