package com.tibco.ax.gs.runtime;

/**
 * Shared names of the gateway server runtime. The transport file systems implement it; they use
 * none of its names yet.
 */
public interface GatewayConstants {
}
