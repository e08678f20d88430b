package com.tibco.ax.fw.runtime.jmx;

import com.tibco.ax.fw.util.BCTrace;

/**
 * Called once while the main model is set up, before model.register.
 */
public interface IInteriorController {
    /**
     * Register to system
     * @param trace
     * @param ctx
     */
    public abstract void register(JmxServiceContext ctx, BCTrace trace);

}
