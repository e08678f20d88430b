/*
 * Lazily binds the shared tracer from TracerFactory and forces it on or off according to
 * isTracingOn, caching that choice in tracingEnabled.
 */
package com.tibco.ax.fw.runtime.util.pgp;

import com.tibco.ax.fw.pgp.trace.PGPTracerFactory;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

public class BCPGPTracerFactory extends PGPTracerFactory {

    public static BCTrace dft(  ) {
        if (sDft == null) {
            init();
        } else {
            // Reapplies the cached choice on each call, so a tracer switched elsewhere is reset to
            // the init decision.
            if (tracingEnabled) {
                sDft.on();
            } else {
                sDft.off();
            }
        }
        return sDft;
    }

    public static synchronized void init(  ) {
        if (sDft == null) {
            sDft = TracerFactory.dft();
            // Keeps the tracer's state from before this factory overrides it.
            origTracingState = sDft.isOn();
            if (isTracingOn()) {
                tracingEnabled = true;
                sDft.on();
                return;
            }
            tracingEnabled = false;
            sDft.off();
        }
    }
}
