package com.tibco.ax.fw.runtime.jmx;

/**
 * Fields are implicitly public static final. "BusinessConnect-%s" with "dev" gives
 * "BusinessConnect-dev". Paths start with "/" so getResourceAsStream resolves them from the
 * classpath root.
 */
public interface JmxConstants {
    /**
     * Default service port
     */
     static final int DEFAULT_SERVICE_PORT = 15000;
    /**
     * domain name
     */
    public static final String IS_JMX_DOMAIN_NAME   = "BusinessConnect-%s";
    /**
     * agent id for poller jmx
     */
    public static final String IS_JMX_POLLER_CONTROLLER_NAME = "%s";
    /**
     * agent id for gs jmx
     */
    public static final String IS_JMX_GS_CONTROLLER_NAME = "%s";
    /**
     * controller config path, override default.
     */
    public static final String CONTROLLER_CONFIG_PATH_IS = "/com/tibco/ax/fw/runtime/jmx/impl/IS_MM.xml";
    /**
     * controller config path, override default.
     */
    public static final String CONTROLLER_CONFIG_PATH_POLLER = "/com/tibco/ax/fw/runtime/jmx/impl/POLLER_MM.xml";
    /**
     * controller config path, override default.
     */
    public static final String CONTROLLER_CONFIG_PATH_GS = "/com/tibco/ax/fw/runtime/jmx/impl/IS_GS_MM.xml";

}
