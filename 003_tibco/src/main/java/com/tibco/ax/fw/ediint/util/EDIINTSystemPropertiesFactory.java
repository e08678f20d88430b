/*
 * dft hands out one shared EDIINTProperties accessor and creates the JVM-property fallback on
 * first use if none is set. The fallback trims values and answers with the caller's default when a
 * property is missing or cannot be parsed.
 */
package com.tibco.ax.fw.ediint.util;

import java.io.File;

/**
 * Holds the properties accessor of the EDIINT engine. The program installs its own accessor
 * (BCEDIINTSystemPropertiesFactory); without one, JVM system properties are read.
 */
public class EDIINTSystemPropertiesFactory
{
    /**
     * Stays null until dft or init runs, or until code that can reach this protected field assigns
     * its own accessor.
     */
    protected static EDIINTProperties sDft = null;

    public static EDIINTProperties dft()
    {
        // The unsynchronized check keeps later calls cheap. init checks again under the class
        // lock, so only one fallback is created.
        if (sDft == null) {
            init();
        }
        return sDft;
    }

    public synchronized static void init()
    {
        if (sDft == null) {
            sDft = new JVMProperties();
        }
    }

    /** Accessor over the JVM system properties. */
    static class JVMProperties implements EDIINTProperties
    {
        public String getPropertyAsString(String key)
        {
            return System.getProperty(key);
        }

        public String getPropertyAsString(String key, String defVal)
        {
            return System.getProperty(key, defVal);
        }

        public boolean getPropertyAsBoolean(String key, boolean defaultValue)
        {
            String val = System.getProperty(key);
            // Any value other than "true" in any case gives false. For example, " TRUE " gives
            // true and "yes" gives false.
            return (val == null) ? defaultValue : Boolean.valueOf(val.trim()).booleanValue();
        }

        public int getPropertyAsInteger(String key, int defaultValue)
        {
            // A missing property throws NullPointerException on trim, and a non-number throws
            // NumberFormatException; both yield the default. " 42 " parses to 42.
            try {
                return Integer.parseInt(System.getProperty(key).trim());
            } catch (Exception e) {
                return defaultValue;
            }
        }

        public long getPropertyAsLong(String key, long defaultValue)
        {
            try {
                return Long.parseLong(System.getProperty(key).trim());
            } catch (Exception e) {
                return defaultValue;
            }
        }

        public String getSharedTempDir()
        {
            // The separator is appended so that callers can add a file name directly.
            return System.getProperty("java.io.tmpdir") + File.separator;
        }

        public boolean getInsituEnabled()
        {
            return false;
        }
    }
}
