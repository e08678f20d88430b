/*
 * Sends the SSH library's log calls to a BCTrace and prefixes each message with "[SSHFTP]" and the
 * calling class, adding the method when one is given. The library's calls map onto trace calls as
 * follows: debug and debug2 go to debug, info and message go to info, notice and warning go to
 * warn, and error goes to error. The level passed to the superclass depends on whether the trace
 * is in debug mode.
 */
package com.tibco.ax.fw.runtime.transport.sshftp;

import com.mindbright.util.Log;
import com.tibco.ax.fw.util.BCTrace;

import java.io.OutputStream;

/**
 * {@link Log} adapter for BCTrace log writing to trace
 * <p>
 * Logging Levels: {@link Log}
 */
public class LogAdaper extends Log {

    private final BCTrace trace;

    public LogAdaper(final BCTrace trace) {
        // level 7 when debugging, otherwise 2
        super(trace.isDebug() ? 7 : 2);
        this.trace = trace;
    }

    public void debug(final String callClass, final String message) {
        trace.debug(String.format("[SSHFTP] %s %s", callClass, message));
    }

    public void debug(String callClass, String callMethod, String message) {
        trace.debug(String.format("[SSHFTP] %s.%s %s", callClass, callMethod, message));
    }

    public void debug2(String callClass, String callMethod, String message) {
        trace.debug(String.format("[SSHFTP] %s.%s %s", callClass, callMethod, message));
    }

    /**
     * The dump bytes are never written out. Only the message is traced, followed by a note that
     * the dump was left out.
     */
    public void debug2(String callClass, String callMethod, String message, byte[] dumpBuf) {
        trace.debug(String.format("[SSHFTP] %s.%s %s [ignore dump message]", callClass, callMethod, message));
    }

    public void debug2(String callClass, String callMethod, String message, byte[] dumpBuf, int off, int len) {
        trace.debug(String.format("[SSHFTP] %s.%s %s [ignore dump message]", callClass, callMethod, message));
    }

    public void error(String callClass, String callMethod, String message) {
        trace.error(String.format("[SSHFTP] %s.%s %s", callClass, callMethod, message));
    }

    public void info(String callClass, String message) {
        trace.info(String.format("[SSHFTP] %s %s", callClass, message));
    }

    /**
     * The level argument is not used, so every message call is traced at info whatever its level.
     */
    public void message(int level, String callClass, String message) {
        trace.info(String.format("[SSHFTP] %s %s", callClass, message));
    }

    public void message(int level, String callClass, String callMethod, String message) {
        trace.info(String.format("[SSHFTP] %s.%s %s", callClass, callMethod, message));
    }

    public void notice(String callClass, String message) {
        trace.warn(String.format("[SSHFTP] %s %s", callClass, message));
    }

    /**
     * All output goes to the trace, so any stream the library supplies is dropped.
     */
    public void setLogOutputStream(OutputStream logOut) {
        // Ignore
    }

    public void warning(String callClass, String message) {
        trace.warn(String.format("[SSHFTP] %s %s", callClass, message));
    }
}
