package com.tibco.ax.fw.runtime.util.bcediint;

import com.tibco.ax.fw.ediint.util.EDIINTTracerFactory;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

/**
 * Factory class to manage the lifetime of a global trace object.
 * Tracing objects are configuration driven on a per AX component basis.
 */
public class BCEDIINTTracerFactory
  extends EDIINTTracerFactory
{

  /**
   * Get (initialize if needed) the BC runtime global tracer.
   *
   * @return        A named tracer.
   */
  public static BCTrace dft() {
    // Every call reapplies this factory's tracing flag, because the tracer comes from the shared
    // TracerFactory.
    if (sDft == null) {
      init();
    } else {
      if (tracingEnabled) {
        sDft.on();
      } else {
        sDft.off();
      }
    }
    return sDft;
  }

  /**
   * Lock, and initialize if needed.
   *
   */
  public synchronized static void init() {
    if (sDft == null) {
      sDft = TracerFactory.dft();

      // Records the tracer's state before it is switched on or off here.
      origTracingState = sDft.isOn();
      if (isTracingOn()) {
        tracingEnabled = true;
        sDft.on();
      } else {
        tracingEnabled = false;
        sDft.off();
      }
    }
  }


}
