/*
 * Starts a standalone FCP server from the command line. It reads -port, -host and -IP, requires a
 * positive port, and binds to the given IP, else the host name, else every local address. The
 * server's own thread then accepts connections while main returns.
 */
package com.tibco.ax.fw.util.fcp.server;

import java.io.IOException;

/**
 * Main class for FCP Server
 */
public class FCPServerMain {

    private static int      port = 0;
    private static String     hostName = null;
    private static String     ipAddr = null;

    /**
     * Unknown options, and an option with no value after it, are ignored silently. A non-numeric
     * port makes Integer.parseInt throw, which ends the program.
     */
    protected static void parseArgs(String[] args) {
        int ac = args.length;
        for (int i=0; i<ac; i++) {
            String arg = args[i];
            
            if ((arg.equalsIgnoreCase("-port")) && (i+1 < ac)) {
                arg = args[++i];
                port = Integer.parseInt(arg);
            } else if ((arg.equalsIgnoreCase("-host")) && (i+1 < ac)) {
                arg = args[++i];
                hostName = arg;
            } else if ((arg.equalsIgnoreCase("-IP")) && (i+1 < ac)) {
                arg = args[++i];
                ipAddr = arg;
            }
        }
    }

    /**
     * @param args command line arguments
     */
    public static void main(String[] args) {
        parseArgs(args);
        if (port <= 0) {
            System.err.println("port must be specified with '-port'");
            System.exit(-1);
        }

        try {
            FCPServer server = null;
            // When both -IP and -host are given, the IP address wins and the host name is ignored.
            if (ipAddr != null) {
                byte[] addr = textToNumericFormat(ipAddr);
                server = new FCPServer(addr, port, null);
            } else if (hostName != null) {
                server = new FCPServer(hostName, port, null);
            } else {
                server = new FCPServer(port);
            }

            // The socket is already bound by the constructor, so connections can be accepted
            // before the message below prints.
            server.start();

            if (ipAddr != null) {
                System.out.println("FCPServer listening on IP address: " + ipAddr + ", port: " + port);
            } else if (hostName != null) {
                System.out.println("FCPServer listening on host: " + hostName + ", port: " + port);
            } else {
                System.out.println("FCPServer listening on port: " + port);
            }
        } catch (IOException e) {
            // FCPServer constructor failed to create a server socket

            e.printStackTrace();
        }
    }

    // Number of bytes in an IPv4 address
    static final int INADDRSZ = 4;
    static byte[] textToNumericFormat(String src) {
        if (src.length() == 0) {
            return null;
        }

        byte[] dst = new byte[INADDRSZ];
        char[] srcb = src.toCharArray();
        boolean saw_digit = false;
        int octets = 0;

        int i = 0;
        int cur = 0;
        while (i < srcb.length) {
            char ch = srcb[i++];
            if (Character.isDigit(ch)) {
                int sum = (dst[cur]&0xff)*10 + (Character.digit(ch, 10)&0xff);

                if (sum > 255) {
                    return null;
                }

                dst[cur] = (byte)(sum & 0xff);
                if (! saw_digit) {
                    if (++octets > INADDRSZ) {
                        return null;
                    }
                    saw_digit = true;
                }
            } else if (ch == '.' && saw_digit) {
                if (octets == INADDRSZ) {
                    return null;
                }
                // The octet check just above keeps cur at 3 or less, so this index cannot leave
                // the array.
                dst[++cur] = 0;
                saw_digit = false;
            } else {
                return null;
            }
        }
        if (octets < INADDRSZ) {
            return null;
        }

        return dst;
    }
}
