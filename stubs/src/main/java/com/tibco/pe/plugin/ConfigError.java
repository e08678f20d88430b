// Stand-in for the integration engine's com.tibco.pe.plugin.ConfigError: one error found in an activity's configuration.
package com.tibco.pe.plugin;

public class ConfigError {
    public static final int WARNING = 1;
    public static final int ERROR = 2;

    private final int mSeverity;
    private final String mMessage;

    public ConfigError(int severity, String message) {
        mSeverity = severity;
        mMessage = message;
    }

    public int getSeverity() {
        return mSeverity;
    }

    public String getMessage() {
        return mMessage;
    }

    public String toString() {
        return mMessage;
    }
}
