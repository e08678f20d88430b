// Stand-in for the integration engine's com.tibco.pe.plugin.PluginProperties: the engine's properties (the host's property file and system properties).
package com.tibco.pe.plugin;

import java.util.Properties;

public final class PluginProperties {
    private static final Properties sProps = new Properties();

    private PluginProperties() {
    }

    /** Called by the host with the properties it read; system properties are consulted after them. */
    public static synchronized void setProperties(Properties props) {
        sProps.putAll(props);
    }

    public static synchronized String getProperty(String name) {
        String v = sProps.getProperty(name);
        return v != null ? v : System.getProperty(name);
    }

    public static String getString(String name) {
        return getProperty(name);
    }

    public static int getInt(String name, int defaultValue) {
        String v = getProperty(name);
        if (v == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
