/*
 * Command-line entry point that starts one FCPServer. parseArgs reads -port, -host and -IP. main
 * requires a positive port, then binds to the IP address if one was given, otherwise to the host
 * name, otherwise to all addresses. It starts the server thread and prints where it listens, and
 * an IOException from binding is printed as a stack trace.
 */
package com.tibco.ax.fw.util.fcp.chunks.server;

import java.io.IOException;

public class FCPServerMain {
	/**
	 * Stays 0 unless -port is given, which triggers the error in main.
	 */
	private static int port =0;
	
	private static String hostName = null;
	private static String ipAddr = null;
	
	final static int INADDRSZ = 4;

	protected static void parseArgs(String argv[]) {
		int ac = argv.length;
	
		for (int i = 0; i < ac; i++) {

            // Flags match case-insensitively, and a flag without a following value is ignored.
            // Unknown arguments are skipped, and a repeated flag keeps its last value.
            if ((argv[i].equalsIgnoreCase("-port") && (i + 1 < ac))) {
				String s = argv[++i];
				port = Integer.parseInt(s);
			}
			else if ((argv[i].equalsIgnoreCase("-host") && (i + 1 < ac))) {
				hostName = argv[++i];
			}
			else if ((argv[i].equalsIgnoreCase("-IP") && (i + 1 < ac))) {
				ipAddr = argv[++i];
			}
		}
	}
	
	public static void main(String[] args) {
        parseArgs(args);
        
        if (port <= 0) {
            System.err.println("port must be specified with '-port'");
            System.exit(-1);
        }
        
        FCPServer server;
		try {
			server = null;
            // -IP takes precedence when both -IP and -host are given.
            if (ipAddr != null) {
                byte[] addr = textToNumericFormat(ipAddr);
                server = new FCPServer(addr, port, null);
            }
            else if (hostName != null) {
            	server = new FCPServer(hostName, port, null);
            }
            else {
                server = new FCPServer(port);
            }
            
            // The server runs on its own thread, so main returns while that thread keeps the JVM
            // running.
            server.start();
            
            if (ipAddr != null) {
                System.out.println("FCPServer listening on IP address: " + ipAddr + ", port: " + port);
            }
            else if (hostName != null) {
                System.out.println("FCPServer listening on host: " + hostName + ", port: " + port);
            }
            else {
                System.out.println("FCPServer listening on port: " + port);
            }
        } catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /*
     * Convert IP address from text to network format
     */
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
                int sum = ((int)dst[cur] & 0xff)*10
                    + (Character.digit(ch, 10) & 0xff);
                if (sum > 255)
                    return null;
                dst[cur] = (byte) (sum & 0xff);
                if (!saw_digit) {
                    if (++octets > INADDRSZ)
                        return null;
                    saw_digit = true;
                }
            } else if (ch == '.' && saw_digit) {
                if (octets == INADDRSZ)
                    return null;
                cur++;
                dst[cur] = 0;
                saw_digit = false;
            } else
                return null;
        }
        if (octets < INADDRSZ)
            return null;
        return dst;
    }
}
