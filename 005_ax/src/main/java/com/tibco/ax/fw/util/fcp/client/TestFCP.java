/*
 * Command-line test driver for FCPClient. parseArgs fills the static option fields and exits the
 * JVM on invalid combinations, then main runs test once per iteration. Each run opens a fresh
 * connection, by host name or by a dotted IPv4 address parsed with textToNumericFormat, copies one
 * remote file to the local directory, optionally deletes it remotely, then logs out and
 * disconnects.
 */
package com.tibco.ax.fw.util.fcp.client;

/**
 *  This is a main application for testing FCPClient.
 *
 */
class TestFCP
{
  static int iterations = 1;
  static boolean deleteFile = false;
  static int timeout = 0;

  static String serverName;
  static String serverIPAddr;
  static int portNum;
  static String remoteDir;
  static String fileName;
  static String localDir;


  protected static void parseArgs(String[] args) {
    int ac = args.length;
    for (int i = 0; i < ac; ++i) {
      String arg = args[i];

      if ((arg.equalsIgnoreCase("-port")) && (i + 1 < ac)) {
        arg = args[++i];
        portNum = Integer.parseInt(arg);
      }
      else if ((arg.equalsIgnoreCase("-iter")) && (i + 1 < ac)) {
        arg = args[++i];
        iterations = Integer.parseInt(arg);
      }
      else if ((arg.equalsIgnoreCase("-timeout")) && (i + 1 < ac)) {
          arg = args[++i];
          timeout = Integer.parseInt(arg);
        }
      else if ((arg.equalsIgnoreCase("-server")) && (i + 1 < ac)) {
        arg = args[++i];
        serverName = arg;
      }
      else if ((arg.equalsIgnoreCase("-serverIP")) && (i + 1 < ac)) {
          arg = args[++i];
          serverIPAddr = arg;
      }
      else if ((arg.equalsIgnoreCase("-remoteDir")) && (i + 1 < ac)) {
          arg = args[++i];
          remoteDir = arg;
      }
      else if ((arg.equalsIgnoreCase("-localDir")) && (i + 1 < ac)) {
          arg = args[++i];
          localDir = arg;
      }
      else if ((arg.equalsIgnoreCase("-fileName")) && (i + 1 < ac)) {
          arg = args[++i];
	  fileName = arg;
      }
      else if (arg.equalsIgnoreCase("-delete")) {
          deleteFile = true;
      }
    }

    // Exactly one of -server and -serverIP must be given; the checks below run only after every
    // argument has been read.
    if (serverName != null && serverIPAddr != null) {
        System.err.println("Either server name or server IP address must be specified, but not both");
        System.exit(-1);
    }
    if (serverName == null && serverIPAddr == null) {
        System.err.println("Either server name or server IP address must be specified with '-server' or '-serverIP'");
        System.exit(-1);
    }
    if (portNum <= 0) {
      System.err.println("Port number must be specified with '-port'");
      System.exit(-1);
    }
    if (remoteDir == null) {
        System.err.println("Remote directory must be specified with '-remoteDir'");
        System.exit(-1);
    }
    if (localDir == null) {
        System.err.println("Local directory must be specified with '-localDir'");
        System.exit(-1);
    }
    if (fileName == null) {
        System.err.println("File name must be specified with '-fileName'");
        System.exit(-1);
    }
    if (iterations > 1 && deleteFile) {
        System.err.println("Cannot specify both multiple interations and to delete remote file");
        System.exit(-1);
    }
  }

  private static void test() {
    FCPClient fcp = null;
    try {
      fcp = new FCPClient();
      if (serverName != null) {
    	  System.out.println("Trying to connect to " + serverName + ":" + portNum);
    	  fcp.connect(serverName, portNum);
      } else {
          if (serverIPAddr != null) {
              System.out.println("Trying to connect to " + serverIPAddr + ":" + portNum);
              // A malformed address string comes back as null here rather than raising an error.
              byte[] ipAddr = textToNumericFormat(serverIPAddr);
              fcp.connect(ipAddr, portNum);
          }
      }
      
      System.out.println("Connected.");

      String remoteFilePath = remoteDir + "/" + fileName;
      String localFilePath = localDir + "/" + fileName;
      System.out.println("Copying " + remoteFilePath + " from " + (serverName != null ? serverName : serverIPAddr) + " to " + localFilePath);
      boolean copied = false;
      try {
          // A failed copy is only reported, and the logout still runs.
          fcp.getFile(remoteFilePath, localFilePath, timeout);
          copied = true;
          System.out.println("File copy successful");
      } catch (Exception de) {
          System.out.println("File copy failed: " + de.getMessage());
      }

      // The remote delete runs only after a successful copy, so a failed transfer never removes
      // the server's file.
      if (deleteFile && copied) {
          System.out.println("Deleting remote file: " + remoteFilePath);
          fcp.deleteFile(remoteFilePath);
      }

      fcp.logout();
      System.out.println("Logged out.");
      fcp.disconnect();
      System.out.println("Disconnected.");
    }
    catch (Exception e) {
	e.printStackTrace();
	try {
	    fcp.disconnect();
	} catch (Exception ex) {
	}
    }
  }

  public static void main(String[] args)
  {
    parseArgs(args);

    // getFile skips the download when the local file already exists with data, so runs after a
    // successful one normally report success without fetching again.
    for (int i = 0; i < iterations; i++)
      test();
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
				// The masking with 0xff undoes sign extension, since octets above 127 are stored
				// as negative bytes.
				int sum = (dst[cur] & 0xff) * 10
						+ (Character.digit(ch, 10) & 0xff);

				if (sum > 255) {
					return null;
				}

				dst[cur] = (byte) (sum & 0xff);
				if (!saw_digit) {
					// The group count rises on the first digit of each group, so multi-digit
					// octets count once.
					if (++octets > INADDRSZ) {
						return null;
					}
					saw_digit = true;
				}
			} else if (ch == '.' && saw_digit) {
				// A dot after the fourth group would start a fifth; rejecting it here also keeps
				// ++cur within the array.
				if (octets == INADDRSZ) {
					return null;
				}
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
