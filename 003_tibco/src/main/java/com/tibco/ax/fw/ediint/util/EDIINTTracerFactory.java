package com.tibco.ax.fw.ediint.util;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

/**
 * Holds the tracer of the EDIINT engine. Tracing is switched by the property
 * "ediint.tracing"; when unset, the shared tracer keeps the state it had.
 */
public class EDIINTTracerFactory
{
    protected static BCTrace sDft = null;
    protected static boolean tracingEnabled = false;
    protected static boolean origTracingState = false;

    public static BCTrace dft()
    {
        if (sDft == null) {
            synchronized (EDIINTTracerFactory.class) {
                if (sDft == null) {
                    sDft = TracerFactory.dft();
                    origTracingState = sDft.isOn();
                    tracingEnabled = isTracingOn();
                    if (tracingEnabled) {
                        sDft.on();
                    } else {
                        sDft.off();
                    }
                }
            }
        }
        return sDft;
    }

    /**
     * @return  True if EDIINT tracing is to be on.
     */
    protected static boolean isTracingOn()
    {
        return EDIINTSystemPropertiesFactory.dft().getPropertyAsBoolean("ediint.tracing", origTracingState);
    }

    /**
     * Puts the shared tracer back into the state it had before this factory switched it.
     */
    public static void restoreState()
    {
        if (sDft == null) {
            return;
        }
        if (origTracingState) {
            sDft.on();
        } else {
            sDft.off();
        }
    }
}
