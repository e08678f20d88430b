package com.tibco.ax.fw.runtime.transport.proxy;

import com.tibco.pof.util.ConvertText;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/***
 * This class implements an FTP gateway (user name/password login)
 * 
 *
 */
public class FTPGateway extends Proxy {
    /**
     * Each command word ends with a space so the argument follows directly. sendCmd compares
     * against PWD_CMD by reference to mask the password in the log.
     */
    private static byte[] USER_CMD = "USER ".getBytes();
    private static byte[] PWD_CMD = "PASS ".getBytes();
    private static byte[] CRLF = "\r\n".getBytes();

	private String user;
	private String password;
	private boolean isEncrypted;

	/**
	 * Constructor of FTPGateway class.
	 * @param host The host name
	 * @param port The port number
	 * @param user The user name
	 * @param password The password
	 * @param isEncrypted true if the password is encrypted; false otherwise
	 * @throws Exception
	 */
	public FTPGateway(String host, int port, String user, String password, boolean isEncrypted) throws Exception {
		super(host, port);
		this.user = user;
		this.password = password;
		this.isEncrypted = isEncrypted;
	}

	/** 
	 * Read default FTP gateway setting
	 * @return The FTP gateway, or null if none is defined or the settings are invalid
	 */
	protected static Proxy gatherDefaultProxyInfo() {
		// Getting Ftp gateway settings
		String host = System.getProperty("ftpGatewayHost");
		if (host == null)
			return null;
		try {
			return new FTPGateway(
				host, 
				parsePortNumber(System.getProperty("ftpGatewayPort")), 
				// The following user name could be null if anonymous access
				System.getProperty("ftpGatewayUser"), 
				// THe following password may be null if anonymous access
				System.getProperty("ftpGatewayPassword"), 
				(new Boolean(System.getProperty("ftpGatewayIsPwdEncrypted", "false"))).booleanValue());
		} catch (Exception ex) {
			System.out.println("? Gathering Ftp-Gateway info failed. Ignore all Ftp-Gateway setting.");
			String msg = ex.getMessage();
			System.out.println("? " + ex.getClass().getName() + (msg == null ? "" : (" - " + msg)));
			return null;
		}
	}

	/**
	 * Create a connection for FTP gateway.
	 * The implementation follows the following process:
	 * <ul>
	 * <li> Open a socket to the FTP gateway 
	 * (create the FTP connection, but send no user name, password) </li>
	 * <li> Send the user name/password </li>  
	 * </ul>
	 * @param sock The Socket to be used to create the connection to the FTP gateway
	 * @param address Not used
	 * @param port Not used
	 * @throws IOException Connection failed
	 */
	private void connect(Socket sock, byte[] address, int port) throws IOException {
		OutputStream os = new BufferedOutputStream(sock.getOutputStream());
		InputStream is = sock.getInputStream();
        // Get the greeting reply
		try {
			readReply(is);
		} catch (Exception ex) {
			throw new IOException("FTP gateway connection failed; error msg = " + ex.getMessage());
		}
		
		// With no user only the greeting is read and no login is sent.
		if (user == null)
			// already done
			return;
		String pwd = password;
		// Decrypt FTP gateway password if it's encrypted
		try {
			// Decrypts only when a password is present and flagged as encrypted; otherwise it is
			// sent as given. The char array is zeroed after copying, but the String copy in pwd
			// remains.
			if ((password != null) && isEncrypted) {
				char[] pwdArr = ConvertText.convertFrom(password);
				pwd = new String(pwdArr);
				// Try to clear the password
				for (int i = 0; i < pwdArr.length; i++)
					pwdArr[i] = 0;
			}
		} catch (Exception ex) {
			// The cause of the decryption failure is not kept in this IOException.
			throw new IOException("Unable to decrypt password");
		}
		// A missing password is sent as an empty PASS argument, i.e. "PASS " followed by CR LF.
		if (pwd == null)
			pwd = "";
		// Send user name and password to ftp Gate Way
        sendCmd(USER_CMD, user == null ? null : user.getBytes(), os);
        // Each reply is read before the next command is sent; a reply outside 1xx-3xx throws
        // IOException, so PASS is never sent after a rejected USER.
        readReply(is);
        sendCmd(PWD_CMD, pwd == null ? null : pwd.getBytes(), os);
        readReply(is);
	}

	/**
	 * The destination is ignored; for the gateway only the greeting and login are done here.
	 */
	@Override
	protected void connect(Socket sock, InetAddress address, int port) throws IOException {
		// Doesn't use destination details
		connect(sock, (byte[])null, -1);
	}

	@Override
	protected void connect(Socket sock, String host, int port) throws IOException {
		// Doesn't use destination details
		connect(sock, (byte[])null, -1);
	}

	/**
	 * Send an Ftp command to the FTP gateway
	 * @param cmd The FTP command
	 * @param args The FTP command value
	 * @param os The OutputStream using to send the command
	 * @throws IOException
	 */
	private void sendCmd(byte[] cmd, byte[] args, OutputStream os) throws IOException {
        // Never print the password value
        System.out.println(">> Ftp gateway - send command " + new String(cmd) + " " + (args == null ? "" : (cmd == PWD_CMD ? "****" : new String(args))));
        os.write(cmd);
        if (args != null)
            os.write(args);
        // Send CR/LF
        os.write(CRLF);
        os.flush();
	}

	/** 
	 * Get a reply from FTP gateway server
	 * @param in The InputStream to receive input from FTP gateway
	 * @throws IOException 
	 */
	private void readReply(InputStream in) throws IOException {
		int c;
		// Skip heading CR LF
		while (-1 != (c = in.read())  &&  ( (13 == c) || (10 == c)) ) {}
		// Read reply message
		StringBuffer buf = new StringBuffer();
		// Collects characters up to the first CR or LF or end of stream; the terminator is
		// consumed but not appended.
		while (-1 != c) {
			buf.append((char) c);
			// received complete message?
			if (  ((c = in.read()) == 13) ||  (c == 10)  ) {
				break;
			}
		}
		String s = buf.toString();
		// A multi-line reply ("ddd-text") ends with a line starting with the same code and a space
		if ((s.length() > 3) && (s.charAt(3) == '-')) {
			String end = s.substring(0, 3) + " ";
			String line;
			do {
				line = readLine(in);
			} while ((line != null) && !line.startsWith(end));
		}
		try { 
			// The hundreds digit of the three-digit code decides: "331 Password required" gives 3
			// and is accepted, "530 Login incorrect" gives 5 and throws. A reply shorter than
			// three characters or not starting with digits also ends in IOException through the
			// catch below.
			int r = Integer.parseInt(s.substring(0, 3));
			r /= 100;
			
			if ((1 > r)  ||  (3 < r)) {
				throw new Exception(s == null ? "(no detail)" : s);
			}
		} catch (Exception ex) {
			String msg = ex.getMessage();
			if ((msg == null)  ||  (msg.length() < 1))
				msg = "(no detail)";
			throw new IOException(msg);
		}
	}

	/**
	 * Read one line up to LF, dropping CR characters.
	 * @param in The InputStream to read from
	 * @return The line, or null at end of stream with nothing read
	 * @throws IOException
	 */
	private String readLine(InputStream in) throws IOException {
		StringBuffer line = new StringBuffer();
		int c;
		while ((c = in.read()) != -1 && c != 10) {
			if (c != 13)
				line.append((char) c);
		}
		return (c == -1 && line.length() == 0) ? null : line.toString();
	}

}
