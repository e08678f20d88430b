package com.tibco.ax.fw.runtime.transport.proxy;

import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConstants;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpUtilities;
import com.tibco.ax.fw.util.Base64;
import com.tibco.pof.util.ConvertText;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/***
 * This class is for HTTP Proxy
 *
 */
public class HTTPProxy extends Proxy {
	static String AUTH_HEADER = "Proxy-Authorization";
	public static String AUTH_BASIC = "Basic";
	public static String AUTH_DIGEST = "Digest";	// currently not yet implemented
	
	private String userName;
	private String userPwd;
	private byte[] basicAuthHeader;

	/**
	 * Constructor of HTTPProxy class
	 * @throws Exception
	 */
	public HTTPProxy(String host, int port, String user, String password, boolean isEncrypted, String authMethod) throws Exception {
		super(host, port);
		// The header is built once here, so a password that cannot be decrypted makes the
		// constructor throw and gatherDefaultProxyInfo return null.
		basicAuthHeader = createBasicAuthHeader(user, password, isEncrypted);
		this.userName = user;
		this.userPwd = password;
	}

	/**
	 * Get user name for accessing to Http proxy server 
	 */
	public String getUserName() {
		return this.userName;
	}
	
	/**
	 * Get password for accessing to Http proxy server 
	 */
	public String getUserPassword() {
		// Returns the password as configured, still encrypted when the encrypted flag was set.
		return this.userPwd;
	}
	
	/** 
	 * Get the Basic Authentication header 
	 * @return The header bytes, or null if no user is defined
	 */
	private byte[] getBasicAuthHeader() {
		return basicAuthHeader;
	}
	
	/** 
	 * Read default HTTP proxy setting
	 * @return The HTTP proxy, or null if none is defined or the settings are invalid
	 */
	protected static Proxy gatherDefaultProxyInfo() {
		// Getting Http proxy settings
		String host = System.getProperty("httpProxyHost");
		if (host == null)
			return null;
		try {
			// Currently Digest authentication is not yet implemented
			String authMethod = System.getProperty("httpProxyAuthMethod", AUTH_BASIC); 
			if (!authMethod.equalsIgnoreCase(AUTH_BASIC)) {
				if (authMethod.equalsIgnoreCase(AUTH_DIGEST)) 
					throw new RuntimeException("Http-Proxy authentication method Digest - not implemented");
				else 
					throw new RuntimeException("Unknown Http-Proxy authentication method " + authMethod);
			}
			return new HTTPProxy(
				host, 
				parsePortNumber(System.getProperty("httpProxyPort")), 
				// The following user name could be null if anonymous access
				System.getProperty("httpProxyUser"), 
				// THe following password may be null if anonymous access
				System.getProperty("httpProxyPassword"), 
				(new Boolean(System.getProperty("httpProxyIsPwdEncrypted", "false"))).booleanValue(),
				authMethod);
		} catch (Exception ex) {
			System.out.println("? Gathering Http-Proxy info failed. Ignore all Http-Proxy setting.");
			String msg = ex.getMessage();
			System.out.println("? " + ex.getClass().getName() + (msg == null ? "" : (" - " + msg)));
			return null;
		}
	}

	private void connect(Socket sock, byte[] address, int port) throws IOException {
		OutputStream os = new BufferedOutputStream(sock.getOutputStream());
		// The parts are written in this order; the auth header, when present, must come after
		// HTTP10_BYTES and before NLCR_BYTES ends the request.
		os.write(HttpConstants.CONNECT_BYTES);
		os.write(address);
		// A negative port leaves out the ":port" suffix.
		if (port > -1)
			os.write((":" + port).getBytes());		
		os.write(HttpConstants.HTTP10_BYTES);
		byte[] ah = getBasicAuthHeader();
		if (ah != null)
			os.write(ah);
		os.write(HttpConstants.NLCR_BYTES);
		os.flush();
		// now - make sure header has correct answer - 200
		InputStream is = sock.getInputStream();
		String h = new String(HttpUtilities.readUntilBlankLine(is));
		// Keep only the status line (cut at the first CR or LF)
		int i1 = h.indexOf((int) '\r');
		int i2 = h.indexOf((int) '\n');
		// Picks whichever of CR and LF comes first and exists. For "HTTP/1.0 200 OK\r\n" i1 is 15
		// and i2 is 16, so h becomes "HTTP/1.0 200 OK".
		int i = (i1 < i2) ? ((i1 > -1) ? i1 : i2) : ((i2 > -1) ? i2 : i1);
		if (i > -1)
			h = h.substring(0, i);
		// Success needs a status line starting with HTTP/ or http/ and containing " 200 "; a reply
		// such as "HTTP/1.0 407 Proxy Authentication Required" throws.
		if (   !( (h.startsWith("HTTP/") || h.startsWith("http/"))  &&  (h.indexOf(" 200 ") > 0) )   ) {
			try {
				// Remaining input is drained before throwing; errors while draining are dropped so
				// the IOException below reports the status line.
				HttpUtilities.clearStream(is);
			} catch (Exception ex) {
			}
			throw new IOException("Unable to connect to remote server " + new String(address) + ":" + port + " through HTTP proxy server " + getHost() + ":" + getPort() + " - " + h);
		}
	}

	@Override
	protected void connect(Socket sock, InetAddress address, int port) throws IOException {
		// The numeric address text is used as the CONNECT target, so no name lookup happens at the
		// proxy.
		connect(sock, address.getHostAddress().getBytes(), port);
	}

	@Override
	protected void connect(Socket sock, String host, int port) throws IOException {
		connect(sock, host.getBytes(), port);
	}

	/**
	 * Create the Basic proxy authentication header
	 * @param user Proxy gateway user name
	 * @param password Password
	 * @param isEncrypted true if the password is encrypted; false otherwise.
	 * @return The header bytes, or null if user is null
	 * @throws Exception
	 */
	private static byte[] createBasicAuthHeader(String user, String password, boolean isEncrypted) throws Exception {
		// No user means no header; the proxy is then used without authentication.
		if (user == null)
			return null;
		StringBuffer authBuf = new StringBuffer();
		authBuf.append(user).append(":");
		// A null password yields "user:" with an empty password.
		if (password != null) {
			if (isEncrypted) {
				char[] pwdArr = ConvertText.convertFrom(password);
				authBuf.append(pwdArr);
				// Try to clear the password
				for (int i = 0; i < pwdArr.length; i++)
					pwdArr[i] = 0;
			} else {
				authBuf.append(password);
			}
		}
		StringBuffer proxyAuthBuf = new StringBuffer();
		proxyAuthBuf.append(AUTH_HEADER).append(": ");
		proxyAuthBuf.append(AUTH_BASIC).append(" ");
		// User "a" and password "b" give "a:b", Base64 "YTpi", so the header is
		// "Proxy-Authorization: Basic YTpi" followed by CR LF.
		proxyAuthBuf.append(Base64.encode(authBuf.toString().getBytes())).append("\r\n");
		return proxyAuthBuf.toString().getBytes();
	}
}
