package com.tibco.ax.fw.runtime.outbound.transport.http;

import java.net.InetAddress;

/**
 * Basic network information.
 */
public class InetAddr {

    /**
     * Remain null and 0 unless "bc.network" names one of the local host's addresses.
     */
    static InetAddress ifAddr = null;
    static int ifPort = 0;

    static {
        // Find the network specified with the bc.network override,
        // otherwise set the network info as null
        String addr = System.getProperty("bc.network");
        if ( addr != null ) {

            InetAddress localHost = null;

            // Look through all interfaces to locate the host info that
            // matches the specified network address in the
            // bc.network property.
            try {
                localHost = InetAddress.getLocalHost();
                InetAddress[] hostAddrs =
                    InetAddress.getAllByName( localHost.getHostName() );

                // parse address for specified port, which
                // follows the colon
                int i = addr.indexOf(":");
                String specIp = null;
                int specPort = 0;
                if ( i > 0 ) {
                    specIp = addr.substring(0,i);
                    try {
                        specPort = new Integer( addr.substring(i+1) );
                    } catch ( Exception ex2 ) {
                        specPort = 0;
                    }
                }
                else {
                    specIp = addr;
                }

                // match specified address with first available interface
                // address
                InetAddress specAddr = null;
                int imax = hostAddrs.length;
                for (i=0; i<imax; i++) {

                    // Compared as text, so the property must match getHostAddress() output
                    // exactly; a host name never matches.
                    if ( specIp.equals( hostAddrs[i].getHostAddress() ) ) {
                        specAddr = hostAddrs[i];
                        break;
                    }
                }

                // On no match, ifAddr stays null and ifPort stays 0.
                if ( specAddr == null ) {
                    // display an error, invalid network address
                    System.err.println(
                        "Specified network " + specIp + " does not match local host info" );
                }
                else {
                    ifAddr = specAddr;
                    ifPort = specPort;
                }
            }
            catch (Exception ex) {
                // display an error, invalid network address
                String h = null;
                // localHost is null if getLocalHost() itself threw. The message then falls back
                // from name to address to a placeholder.
                try {
                    h = localHost.getHostName();
                } catch ( Exception ex1 ) {
                    try {
                        h = localHost.getHostAddress();
                    } catch ( Exception ex2 ) {
                        h = "<unknown host name>";
                    }
                }

                System.err.println(
                    "Error looking up network info for specified host "
                        + h + ": " + ex.getMessage() );
            }
        }
    }

    /**
     * Null means no network override is configured.
     */
    public static InetAddress getAddress() { return ifAddr; }
    public static int getPort() { return ifPort; }
}
