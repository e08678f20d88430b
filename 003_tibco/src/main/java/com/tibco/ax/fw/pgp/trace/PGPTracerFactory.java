package com.tibco.ax.fw.pgp.trace;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

/**
 * Tracer used by PGP processing. The tracer's state found at init is kept, so that
 * {@link #restoreState()} can put it back once a PGP task is done.
 */
public class PGPTracerFactory {

    protected static BCTrace sDft             = null;
    protected static boolean tracingEnabled   = false;
    protected static boolean origTracingState = false;

    public static BCTrace dft() {
        if (sDft == null) {
            init();
        }
        return sDft;
    }

    public static synchronized void init() {
        if (sDft == null) {
            sDft = TracerFactory.dft();
            origTracingState = sDft.isOn();
            tracingEnabled = origTracingState;
        }
    }

    /**
     * PGP tracing follows the state the shared tracer had when PGP tracing was set up.
     */
    protected static boolean isTracingOn() {
        return origTracingState;
    }

    public static void restoreState() {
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
