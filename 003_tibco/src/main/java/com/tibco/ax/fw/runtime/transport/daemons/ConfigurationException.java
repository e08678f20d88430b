/*
 * DaemonException subclass with message, cause, and message-plus-cause constructors; it has no
 * error-code constructor, so any code is set later via setErrorCode.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

public class ConfigurationException extends DaemonException {

    private static final long serialVersionUID = 5877130728205872668L;

    public ConfigurationException(String msg) {
        super(msg);
    }

    public ConfigurationException(String text, Exception subexception) {
        super(text, subexception);
    }

    public ConfigurationException(Exception subexception) {
        super(subexception);
    }

}
