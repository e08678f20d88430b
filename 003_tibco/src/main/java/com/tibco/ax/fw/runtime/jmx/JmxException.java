package com.tibco.ax.fw.runtime.jmx;

/**
 * Failure while configuring or starting the JMX management services. Unchecked, so the start
 * methods need not declare it.
 */
public class JmxException extends RuntimeException {

    private static final long serialVersionUID = -7715470245108652870L;

    public JmxException(String msg) {
        super(msg);
    }

    public JmxException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
