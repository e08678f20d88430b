/*
 * Reads JVM system properties as strings, ints or booleans, falling back to a given default. It
 * also builds a Properties object from command-line arguments written as "-name value" pairs.
 */
package com.tibco.ax.fw.util;

import java.util.Properties;

public class SystemPropertyUtil {

    public static String getPropertyAsString(String propName) {
        return System.getProperty(propName);
    }

    public static String getPropertyAsString(String propName, String defaultValue) {
        return System.getProperty(propName, defaultValue);
    }

    public static int getPropertyAsInteger(String propName, int defaultValue) {
        String s = System.getProperty(propName);
        int result = defaultValue;
        // An absent or empty value gives the default; an unparsable one prints a warning to stderr
        // and also gives the default.
        if (s != null && s.length() > 0) {
            try {
                result = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                System.err.println("WARNING: property '" + propName + "' value '" + s + "' should be integer, using '" + defaultValue
                        + "' instead");
            }
        }
        return result;
    }

    public static int getPropertyAsPositiveInteger(String propName, int defaultValue) {
        int result = getPropertyAsInteger(propName, defaultValue);
        // Only negative values fall back, so zero is returned as is.
        if (result < 0) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Gets a boolean system property
     * 
     * @return the property value
     */
    public static boolean getPropertyAsBoolean(String propName, boolean defaultValue) {
        // Any value other than "true", ignoring case, gives false.
        return new Boolean(System.getProperty(propName, defaultValue ? "true" : "false")).booleanValue();
    }

    public static Properties readFromArgs(String[] args) {
        Properties p = new Properties();
        try {
            for (int i = 0; i < args.length; i++) {
                String n, s;
                n = args[i].trim();
                // Arguments without a leading '-', and a lone "-", are ignored. A trailing "-name"
                // with no value makes args[i] throw; this is caught and the pairs read so far are
                // returned.
                if (n.length() > 1 && n.charAt(0) == '-') {
                    s = n.substring(1);
                    // Advances past the value so it is not read as a name.
                    i++;
                    p.setProperty(s, args[i].trim());
                }
            }
        } catch (Exception ignore) {
        }
        return p;
    }
}
