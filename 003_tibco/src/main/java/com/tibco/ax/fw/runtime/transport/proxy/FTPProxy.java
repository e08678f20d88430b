package com.tibco.ax.fw.runtime.transport.proxy;

/***
 * This class is for FTP Proxy
 *
 */
public class FTPProxy extends HTTPProxy {

	/**
	 * Constructor of FTPProxy class
	 * @throws Exception
	 */
	public FTPProxy(String host, int port, String user, String password, boolean isEncrypted, String authMethod) throws Exception {
		// Same CONNECT tunnel and Basic Proxy-Authorization header as HTTPProxy; only the system
		// property names read below differ.
		super(host, port, user, password, isEncrypted, authMethod);
	}

	/** 
	 * Read default FTP proxy setting
	 * @return The FTP proxy, or null if none is defined or the settings are invalid
	 */
	protected static Proxy gatherDefaultProxyInfo() {
		// Getting Ftp proxy settings
		String host = System.getProperty("ftpProxyHost");
		if (host == null)
			return null;
		try {
			// Currently Digest authentication is not yet implemented
			String authMethod = System.getProperty("ftpProxyAuthMethod", AUTH_BASIC); 
			// Only Basic is accepted, in any letter case. Digest or any other value throws, the
			// catch below logs it and no FTP proxy is set up.
			if (!authMethod.equalsIgnoreCase(AUTH_BASIC)) {
				if (authMethod.equalsIgnoreCase(AUTH_DIGEST)) 
					throw new RuntimeException("Ftp-Proxy authentication method Digest - not implemented");
				else 
					throw new RuntimeException("Unknown Ftp-Proxy authentication method " + authMethod);
			}
			return new FTPProxy(
				host, 
				parsePortNumber(System.getProperty("ftpProxyPort")), 
				// The following user name could be null if anonymous access
				System.getProperty("ftpProxyUser"), 
				// THe following password may be null if anonymous access
				System.getProperty("ftpProxyPassword"), 
				(new Boolean(System.getProperty("ftpProxyIsPwdEncrypted", "false"))).booleanValue(),
				authMethod);
		} catch (Exception ex) {
			System.out.println("? Gathering Ftp-Proxy info failed. Ignore all Ftp-Proxy setting.");
			String msg = ex.getMessage();
			System.out.println("? " + ex.getClass().getName() + (msg == null ? "" : (" - " + msg)));
			return null;
		}
	}
}
