/*
 * Builds the raw bytes of an HTTP/1.1 request in a buffered output and returns them as an input
 * stream. The bytes are the request line, User-Agent, optional basic authorization, Host,
 * SOAPAction and an optional Proxy-Authorization header. When the message is an InputStream,
 * Content-Length, "Connection: close" and the stream's own bytes follow. The shorter overload
 * delegates with null basic credentials, so it never writes a basic authorization header of its
 * own.
 */
package com.tibco.ax.ebms3.mime;

import com.tibco.ax.fw.ediint.ErrorMessageFormatter;
import com.tibco.ax.fw.ediint.util.EDIINTException;
import com.tibco.ax.fw.ediint.util.EDIINTMimeMessage;
import com.tibco.ax.fw.ediint.util.EDIINTSession;
import com.tibco.ax.fw.ediint.util.EDIINTTracerFactory;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;
import com.tibco.ax.fw.util.MimeHeaderUtil;
import com.tibco.ax.fw.util.SharedBufferedFileInputStream;
import com.tibco.ax.fw.util.URLUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class EBMS3HttpUtils {

	/**
	 * Default ports: 80 or 443 fill the Host header when the URL has no port, and 8080 is the
	 * proxy port unless one is given.
	 */
	private static final int HTTP_PORT = 80;
	private static final int HTTPS_PORT = 443;
	private static final int HTTP_PROXY_PORT = 8080;
	
	public static BufferedFileInputStream createHeaders(Object msg,
			String proxyHostVal, String proxyPortValStr,
			String proxyUser, String proxyPwd, String urlStr, String postOrGetCmd)
			throws Exception {
		return createHeaders(msg, proxyHostVal, proxyPortValStr, proxyUser,
				proxyPwd, urlStr, postOrGetCmd, null, null);
	}

	public static BufferedFileInputStream createHeaders(Object msg,
			String proxyHostVal, String proxyPortValStr, String proxyUser,
			String proxyPwd, String urlStr, String postOrGetCmd,
			String basicUserName, String basicUserPwd) throws Exception {
		final String taskName = "HttpUtils.createHeaders: ";
		BCTrace trace = EDIINTTracerFactory.dft();
		// A null or empty URL is rejected before any output stream is created.
		if (urlStr == null || urlStr.length() <= 0)
			throw new EDIINTException(ErrorMessageFormatter
					.format("EDIINT_INVALID_NULL_ARG"));

		boolean secureComm = false;
		try {

			BufferedFileOutputStream os = new BufferedFileOutputStream();

			// A null command means POST, and any value other than "post" (compared ignoring case)
			// yields GET.
			if (null == postOrGetCmd) {
				postOrGetCmd = "Post";
			}

			if (postOrGetCmd.equalsIgnoreCase("post")) {
				os.write("POST ".getBytes());
			} else {
				os.write("GET ".getBytes());
			}

			if (trace.isDebug()) {
				trace.debug(taskName + "postOrGetCmd = " + postOrGetCmd);
			}

			if (!urlStr.startsWith("http://")) {
				if (urlStr.startsWith("https://")) {
					urlStr = "http" + urlStr.substring(5);
					secureComm = true;
				} else {
					if (urlStr.startsWith("/")) {
						urlStr = "http:/" + urlStr;
					}else{
						urlStr = "http://"+urlStr;
					}
				}

			}
			
			urlStr = URLUtil.URLEncode(urlStr);
			URL url = new URL(urlStr);
			int proxyPortVal = HTTP_PROXY_PORT;

			// The port string is parsed only when a proxy host is set, and a non-numeric value
			// throws NumberFormatException out of this method.
			if (proxyHostVal != null && proxyHostVal.length() > 0) {
				if (proxyPortValStr != null && proxyPortValStr.length() > 0)
					proxyPortVal = Integer.parseInt(proxyPortValStr);
			}

			String doc = "";

			String file = url.getFile();
			if (!file.startsWith("/"))
				file = "/" + file;

			doc += file;

			os.write(doc.getBytes());

			os.write(" HTTP/1.1\r\n".getBytes());
			os.write("User-Agent: TIBCO BusinessConnect\r\n".getBytes());

			MimeHeaderUtil.writeBasicAuthenticationHeader(os,
					basicUserName, basicUserPwd);

			int hostPort = url.getPort();
			if (hostPort == -1) {
				if (secureComm) {
					hostPort = HTTPS_PORT;
				} else {
					hostPort = HTTP_PORT;
				}
			}

			String sHostPort = String.valueOf(hostPort);

			String hostHeader = "Host: " + url.getHost() + ":" + sHostPort
					+ "\r\n";
			os.write(hostHeader.getBytes());
			os.write("SOAPAction: \"ebMS3\"\r\n".getBytes());

			// A whitespace-only proxy host or user becomes null, which suppresses the
			// Proxy-Authorization header.
			if (proxyHostVal != null && proxyHostVal.length() > 0) {
				proxyHostVal = proxyHostVal.trim();
				if (proxyHostVal.length() == 0)
					proxyHostVal = null;
			}

			if (proxyUser != null && proxyUser.length() > 0) {
				proxyUser = proxyUser.trim();
				if (proxyUser.length() == 0)
					proxyUser = null;
			}

			if (proxyHostVal != null && proxyUser != null) {

				StringBuffer authBuf = new StringBuffer();
				authBuf.append(proxyUser);
				authBuf.append(":");
				// The header value is the Base64 of "user:password", or of "user:" when the
				// password is null or empty.
				if (proxyPwd != null && proxyPwd.length() > 0) {
					authBuf.append(proxyPwd);
				}

                StringBuffer proxyAuthBuf = new StringBuffer();
                proxyAuthBuf.append("Proxy-Authorization: ");
                proxyAuthBuf.append(Base64.encode(authBuf.toString().getBytes()));
                proxyAuthBuf.append("\r\n");

				os.write(proxyAuthBuf.toString().getBytes());
			}

			// The stream must support reset(), because it is read twice: once parsed as a MIME
			// message to learn its size, then rewound and copied raw. Any other msg type gets
			// headers only.
			if (msg instanceof InputStream) {
				Properties props = new Properties();
				Session session = EDIINTSession.getInstance(props, null);

				int csize = 0;
				((InputStream) msg).reset();
				InputStream bis = (InputStream) msg;
				MimeMessage mmsg = null;

				EDIINTMimeMessage message;
				// A file-backed BufferedFileInputStream is parsed through a
				// SharedBufferedFileInputStream wrapper, and any other stream is parsed directly.
				if (bis instanceof BufferedFileInputStream) {
					BufferedFileInputStream bfis = (BufferedFileInputStream) bis;
					if (bfis.isSwitchedToFile()) {
						message = new EDIINTMimeMessage(session,
								new SharedBufferedFileInputStream(bfis));
					} else
						message = new EDIINTMimeMessage(session, bis);
				} else
					message = new EDIINTMimeMessage(session, bis);
				csize = message.getSize();
				String csizeStr = Integer.valueOf(csize).toString();
				if (trace.isDebug()) {
					trace.debug(taskName + "getSize returns " + csizeStr);
				}

				// JavaMail's getSize returns -1 when the size is unknown, so both zero and unknown
				// sizes omit Content-Length.
				if (csize > 0) {
					os.write("Content-Length".getBytes());
					os.write(": ".getBytes());
					os.write(csizeStr.getBytes());
					os.write("\r\n".getBytes());
					os.flush();
				}

				String prop = "Connection: ";
				String value = "close";
				os.write(prop.getBytes());
				os.write(value.getBytes());
				os.write("\r\n".getBytes());

				message
						.setContent(null, message
								.getContentType());

				InputStream is = (InputStream) msg;
				// Rewinds after parsing, then copies the stream in 4096-byte chunks and closes the
				// caller's stream.
				is.reset();
				byte b[] = new byte[4096];
				int r = -1;

				while ((r = is.read(b)) != -1) {
					os.write(b, 0, r);
				}

				mmsg = null;

				is.close();
				is = null;

			}

			// Wraps the filled buffer so the caller reads the whole request from its start.
			BufferedFileInputStream bfi = new BufferedFileInputStream(os);

			return bfi;
		} catch (Exception e) {
			throw e;
		}
	}
}
