/*
 * Holds the tunnel broker's version constants; getVersion joins version, build and build date into
 * one string, and main prints it after the product name.
 */
package com.tibco.ax.fw.webengine.tunnelbroker;

public final class TunnelBrokerVersion {
    public static final String version = "6.2.0";
    public static final String build = "V19";
    public static final String buildDate = "2014-07-31";

    public static String getVersion() {
        return "version " + version + ", build " + build + ", " + buildDate;
    }

    public static void main(String[] argv) {
        System.out.println("TIBCO Software Inc. BusinessConnect TunnelBroker " + getVersion());
    }

}
