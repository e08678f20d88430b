/*
 * Declares the tracing contract: callers send messages or throwables at a BCTraceLevel, either
 * through the level-named methods or the trace overloads, and can set a prefix, switch tracing on
 * or off, and ask whether a level is enabled. The String constants are taken from BCTraceLevel
 * names, so BCTraceLevel.fromString maps any of them back to its level.
 */
package com.tibco.ax.fw.util;

import java.io.PrintStream;

public interface BCTrace {
    public static final String DEBUG = BCTraceLevel.DEBUG.toString();

    public static final String WARNING = BCTraceLevel.WARN.toString();
    /**
     * WARN and WARNING are the same string, the name of BCTraceLevel.WARN.
     */
    public static final String WARN = WARNING;
    public static final String INFO = BCTraceLevel.INFO.toString();
    public static final String ERROR = BCTraceLevel.ERROR.toString();
    public static final String FATAL = BCTraceLevel.FATAL.toString();
    public static final String PERFTEST = BCTraceLevel.PERFTEST.toString();

    public void setPrefix(final String prefix);

    public String getPrefix();

    public void unsetPrefix();

    public boolean isOn();

    public void on();

    public void off();

    public void println(final BCTraceLevel level, final Object param);

    public void fatal(final String param);

    public void error(final String param);

    public void warn(final String param);

    public void info(final String param);

    public void debug(final String param);

    public void trace(final String param);

    public void trace(final String shorthand, final String param);

    public void trace(final BCTraceLevel level, final String shorthand, final String param);

    public void trace(final BCTraceLevel level, final String param);

    public void trace(final Throwable throwable);

    public void trace(final BCTraceLevel level, final Throwable throwable);

    public void trace(final BCTraceLevel level, final String msg, final Throwable throwable);

    public void error(final Throwable throwable);

    public void checkPrintException(final Throwable throwable);

    public void flush();

    /**
     * BCTraceStream is one PrintStream that sends each buffered line to trace(BCTraceLevel,
     * String) at the level it was built with.
     */
    public PrintStream asStream(final BCTraceLevel level);

    public boolean isDebug();

    public boolean isInfo();

    public boolean isWarning();

    public boolean isFatal();

    public boolean isError();

    public boolean isPerfTest();
}
