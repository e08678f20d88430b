/*
 * Command-line harness for a chunked file copy client. parseArgs fills the shared static fields
 * from the arguments and exits the JVM with -1 on any missing or conflicting setting, so it has to
 * run before test reads them. test connects by host name or by numeric IPv4 address, copies one
 * remote file to a local directory, deletes the remote copy if asked and the copy worked, then
 * logs out and disconnects. main runs test2, which fetches two fixed files by host and port.
 */
package com.tibco.ax.fw.util.fcp.chunks.client;

class TestFCP {

	static int iterations = 1;
	static boolean deleteFile = false;
	static int timeout = 0;

	static String serverName;
	static String serverIPAddr;

	static int portNum;
	static String remoteDir;
	static String fileName;
	static String localDir;

	/**
	 * Flags match case-insensitively and unknown arguments are skipped. A flag that takes a value
	 * is ignored when it is the last argument. A repeated flag keeps its last value, and a
	 * non-numeric value for -port, -iter or -timeout throws NumberFormatException.
	 */
	protected static void parseArgs(String[] args) {
		int ac = args.length;
		for (int i = 0; i < ac; i++) {
			if (args[i].equalsIgnoreCase("-port") && (i + 1) < ac) {
				String s = args[++i];

				portNum = Integer.parseInt(s);
			} else if (args[i].equalsIgnoreCase("-iter") && (i + 1) < ac) {
				String s = args[++i];

				iterations = Integer.parseInt(s);
			} else if (args[i].equalsIgnoreCase("-timeout") && (i + 1) < ac) {
				String s = args[++i];

				timeout = Integer.parseInt(s);
			} else if (args[i].equalsIgnoreCase("-server") && (i + 1) < ac) {
				serverName = args[++i];
			} else if (args[i].equalsIgnoreCase("-serverIP") && (i + 1) < ac) {
				serverIPAddr = args[++i];
			} else if (args[i].equalsIgnoreCase("-remoteDir") && (i + 1) < ac) {
				remoteDir = args[++i];
			} else if (args[i].equalsIgnoreCase("-localDir") && (i + 1) < ac) {
				localDir = args[++i];
			} else if (args[i].equalsIgnoreCase("-fileName") && (i + 1) < ac) {
				fileName = args[++i];
			} else if (args[i].equalsIgnoreCase("-delete")) {
				deleteFile = true;
			}
		}

		// Exactly one of -server and -serverIP must be given; these two checks reject both and
		// neither.
		if ((serverName != null) && (serverIPAddr != null)) {
			System.err
					.println("Either server name or server IP address must be specified, but not both");
			System.exit(-1);
		}
		if ((serverName == null) && (serverIPAddr == null)) {
			System.err
					.println("Either server name or server IP address must be specified with '-server' or '-serverIP'");
			System.exit(-1);
		}
		// portNum starts at 0, so leaving out -port fails here, and so does a negative value.
		if (!(portNum > 0)) {
			System.err.println("Port number must be specified with '-port'");
			System.exit(-1);
		}
		if (remoteDir == null) {
			System.err
					.println("Remote directory must be specified with '-remoteDir'");
			System.exit(-1);
		}
		if (localDir == null) {
			System.err
					.println("Local directory must be specified with '-localDir'");
			System.exit(-1);
		}
		if (fileName == null) {
			System.err.println("File name must be specified with '-fileName'");
			System.exit(-1);
		}
		if ((iterations > 1) && deleteFile) {
			System.err
					.println("Cannot specify both multiple interations and to delete remote file");
			System.exit(-1);
		}
	}

	/**
	 * A failed copy is caught on its own so that logout and disconnect still run. Any other
	 * failure prints the stack trace and makes one more attempt to disconnect.
	 */
	private static void test(long chunkSize) {
		FCPClient fcp = null;

		try {
			fcp = new FCPClient(chunkSize);
			if (serverName != null) {
				System.out.println("Trying to connect to " + serverName + ":"
						+ portNum);
				fcp.connect(serverName, portNum);
			} else if (serverIPAddr != null) {
				System.out.println("Trying to connect to " + serverIPAddr
						+ ":" + portNum);
				byte[] ipAddr = textToNumericFormat(serverIPAddr);
				fcp.connect(ipAddr, portNum);
			}

			System.out.println("Connected.");

			String remoteFilePath = remoteDir + "/" + fileName;
			String localFilePath = localDir + "/" + fileName;
			System.out.println("Copying " + remoteFilePath + " from "
					+ (serverName != null ? serverName : serverIPAddr) + " to " + localFilePath);
			// Gates the delete, so the remote file is removed only after getFile returns without
			// an exception.
			boolean copied = false;
			try {
				fcp.getFile(remoteFilePath, localFilePath, timeout);
				System.out.println("File copy successful");
				copied = true;
			} catch (Exception de) {
				System.out.println("File copy failed: " + de.getMessage());
			}
			if (deleteFile && copied) {
				System.out.println("Deleting remote file: " + remoteFilePath);
				fcp.deleteFile(remoteFilePath);
			}

			fcp.logout();
			System.out.println("Logged out.");

			fcp.disconnect();
			System.out.println("Disconnected.");
		} catch (Exception e) {
			e.printStackTrace();

			try {
				fcp.disconnect();
			} catch (Exception e2) {
				// Ignore, we tried.
			}
		}
	}

	public static void test2() {
		FCPClient client = new FCPClient(1024L * 1024);
		client.getFile("localhost", 8083, "C:/tibcopj/fd/1gtest.rar",
				"c:/ftd/chunk/1gtest.rar");
		client.getFile("localhost", 8083, "C:/tibcopj/fd/2gtest.rar",
				"c:/ftd/chunk/2gtest.rar");
	}

	public static void main(String[] args) {
		test2();
	}

	/**
	 * Number of bytes in an IPv4 address.
	 */
	static final int INADDRSZ = 4;

	/**
	 * Converts IPv4 address in its textual presentation form into its numeric
	 * binary form.
	 * 
	 * @param src
	 *            a String representing an IPv4 address in standard format
	 * @return a byte array representing the IPv4 numeric address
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
				// The mask reads the stored byte as unsigned, because 192 is held as -64.
				int sum = (0x000000ff & dst[cur]) * 10
						+ (0x000000ff & Character.digit(ch, 10));
				// For "256", the byte holds 25 and then 25*10+6 = 256, which is rejected.
				if (sum > 255) {
					return null;
				}
				dst[cur] = (byte) (sum & 0xff);
				if (!saw_digit) {
					// octets counts the groups of digits begun so far.
					if (++octets > INADDRSZ) {
						return null;
					}
					saw_digit = true;
				}
			} else if (ch == '.' && saw_digit) {
				// A dot after the fourth group, as in "1.2.3.4.", is rejected. A dot is taken only
				// right after a digit, so ".1" and "1..2" fall to the else branch.
				if (octets == INADDRSZ) {
					return null;
				}
				cur++;
				dst[cur] = 0;
				saw_digit = false;
			} else {
				return null;
			}
		}

		// Too few groups, as in "1.2.3" or "1.2.3.", return null.
		if (octets < INADDRSZ) {
			return null;
		}

		return dst;

	}
}
