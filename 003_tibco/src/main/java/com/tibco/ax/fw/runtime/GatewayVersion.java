package com.tibco.ax.fw.runtime;

/**
 * Provides BusinessConnect runtime version information.
 *
 */
public final class GatewayVersion {
    /**
     * Version number of the runtime.
     */
    public static final String version = "6.2.0";

    /**
     * Current build number.
     */
    public static final String build = "V19";

    /**
     * Format: YYYY-MM-DD
     */
    public static final String buildDate = "2014-07-31";

    /**
     * Returns the full version string
     *
     * @return the full version string of the current version of the Runtime
     */
    public static String getVersion() {
        // Example: "version 6.2.0, build V19, 2014-07-31", built only from the constants above.
        return "version " + version + ", build " + build + ", " + buildDate;
    }

    public static void main(String[] argv) {
        // Prints the runtime banner to standard output using the fixed constants.
        System.out.println("TIBCO Software Inc. BusinessConnect Runtime " + getVersion());
    }
}
