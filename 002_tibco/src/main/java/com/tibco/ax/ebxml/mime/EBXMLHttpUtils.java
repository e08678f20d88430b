/*
 * Writes an HTTP/1.1 request line and headers into a BufferedFileOutputStream, then appends the
 * raw bytes of the message stream and returns everything as a readable BufferedFileInputStream.
 * The URL is forced to the http scheme. An https prefix is only remembered so the Host header can
 * default to port 443. When msg is an InputStream, it is parsed as a MIME message to size a
 * Content-Length header, then rewound and copied unchanged. For any other msg type, only the
 * headers are written. The shorter overload delegates to the full one.
 */
package com.tibco.ax.ebxml.mime;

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

/*
 * Builds the HTTP request headers for an ebXML exchange, followed by
 * the content of the given input stream.
 */
public class EBXMLHttpUtils {


	private static final int HTTP_PORT = 80;

	private static final int HTTPS_PORT = 443;

	private static final int HTTP_PROXY_PORT = 8080;

	public static BufferedFileInputStream createHeaders(Object msg,
			String proxyHostVal, String proxyPortValStr, String proxyUser,
			String proxyPwd, String urlStr, String postOrGetCmd)
			throws Exception {

		// Delegates with null basic-authentication user name and password.
		return createHeaders(msg, proxyHostVal, proxyPortValStr,
				proxyUser, proxyPwd, urlStr, postOrGetCmd, null, null);
	}

	public static BufferedFileInputStream createHeaders(Object msg,
			String proxyHostVal, String proxyPortValStr, String proxyUser,
			String proxyPwd, String urlStr, String postOrGetCmd,
			String basicUserName, String basicUserPwd) throws Exception {
		String taskName = "HttpUtils.createHeaders: ";
		BCTrace trace = EDIINTTracerFactory.dft();
		BufferedFileInputStream bfi = null;
		if (null != urlStr && urlStr.length() > 0) {
			try {
				// Method : Post or Get
				BufferedFileOutputStream os = new BufferedFileOutputStream();
				// A null command defaults to POST. Any other value that is not "post"
				// (case-insensitive), for example "put", produces GET.
				if (null == postOrGetCmd) {
					postOrGetCmd = "Post";
				}
				if (postOrGetCmd.equalsIgnoreCase("post")) {
					os.write("POST ".getBytes());
				} else {
					os.write("GET ".getBytes());
				}
				if (trace.isDebug()) {
					trace.debug(taskName + "postOrGetCmd = "
							+ postOrGetCmd);
				}
				boolean secureComm = false;
				/* normalize the given url for a http connection */
				if (!urlStr.startsWith("http://")) {
					if (urlStr.startsWith("https://")) {
						urlStr = "http" + urlStr.substring(5, urlStr.length());
						secureComm = true;
					} else if (urlStr.startsWith("/")) {
						urlStr = "http:/" + urlStr;
					} else {
						urlStr = "http://" + urlStr;
					}
				}
				/* this will take care of URL with white spaces */
				urlStr = URLUtil.URLEncode(urlStr);
				URL url = new URL(urlStr);

				// The port is parsed only when both a proxy host and a port string are given.
				// Non-numeric text throws NumberFormatException, which propagates to the caller.
				int proxyPortVal = HTTP_PROXY_PORT;
				if (proxyHostVal != null && proxyHostVal.length() > 0
						&& proxyPortValStr != null
						&& proxyPortValStr.length() > 0) {
					proxyPortVal = Integer.parseInt(proxyPortValStr);
				}

				String doc = "";

				/* the file property of URL includes both path and query */
				String file = url.getFile();
				if (!file.startsWith("/"))
					file = "/" + file;

				doc = doc + file;

				os.write(doc.getBytes());

				// version
				os.write(" HTTP/1.1\r\n".getBytes());

				// user agent
				os.write("User-Agent: TIBCO BusinessConnect\r\n".getBytes());

				// basic authentication
				MimeHeaderUtil.writeBasicAuthenticationHeader(os,
						basicUserName, basicUserPwd);

				// Host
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

				os.write("SOAPAction: \"ebXML\"\r\n".getBytes());

				// Proxy Authorization
				if (proxyHostVal != null && proxyHostVal.length() > 0) {
					// Values made only of whitespace are trimmed to empty and then set to null, so
					// no Proxy-Authorization header is written for them.
					proxyHostVal = proxyHostVal.trim();
					if (proxyHostVal.length() == 0) {
						proxyHostVal = null;
					}
				}
				if (proxyUser != null && proxyUser.length() > 0) {
					proxyUser = proxyUser.trim();
					if (proxyUser.length() == 0) {
						proxyUser = null;
					}
				}
				// The header carries Base64 of "user:password". With user "u" and no password, the
				// encoded text is "u:".
				if (proxyHostVal != null && proxyUser != null) {
					StringBuffer authBuf = new StringBuffer();
					authBuf.append(proxyUser);
					authBuf.append(":");
					if (proxyPwd != null && proxyPwd.length() > 0) {
						authBuf.append(proxyPwd);
					}
					StringBuffer proxyAuthBuf = new StringBuffer();
					proxyAuthBuf.append("Proxy-Authorization: ");
					proxyAuthBuf
							.append(Base64.encode(authBuf.toString().getBytes()));
					proxyAuthBuf.append("\r\n");
					os.write(proxyAuthBuf.toString().getBytes());
				}

				if (msg instanceof InputStream) {
					Properties props = new Properties();
					Session session = EDIINTSession.getInstance(props, null);

					((InputStream) msg).reset();
					InputStream bis = (InputStream) msg;
					EDIINTMimeMessage message = null;

					if (bis instanceof BufferedFileInputStream) {
						BufferedFileInputStream bfis = (BufferedFileInputStream) bis;
						// A buffer that has switched to file storage is wrapped in
						// SharedBufferedFileInputStream before parsing. Otherwise the stream is
						// parsed directly.
						if (bfis.isSwitchedToFile()) {
							message = new EDIINTMimeMessage(session,
									new SharedBufferedFileInputStream(bfis));
						} else {
							message = new EDIINTMimeMessage(session, bis);
						}
					} else {
						message = new EDIINTMimeMessage(session, bis);
					}
					int csize = message.getSize();
					String csizeStr = Integer.valueOf(csize).toString();

					if (trace.isDebug()) {
						trace.debug(taskName + "getSize returns "
								+ csizeStr);
					}

					// A size of zero or less, such as -1, omits Content-Length entirely.
					if (csize > 0) {
						os.write("Content-Length".getBytes());
						os.write(": ".getBytes());
						os.write(csizeStr.getBytes());
						os.write("\r\n".getBytes());
						os.flush();
					}
					
					// Connection: close is written whenever msg is an InputStream, even when
					// Content-Length was omitted.
					String prop = "Connection: ";
					String value = "close";
					os.write(prop.getBytes());
					os.write(value.getBytes());
					os.write("\r\n".getBytes());

					/*
					 * update the message first, then write out the raw stream
					 */ 
					message.setContent(null, message.getContentType());

					// The parse consumed the stream, so it is rewound again. The original bytes,
					// including the message's own MIME headers, are then copied in blocks of up to
					// 4096 bytes. The caller's stream is closed afterwards.
					InputStream is = (InputStream) msg;
					is.reset();
					byte b[] = new byte[4096];
					int r = -1;
					while ((r = is.read(b)) != -1) {
						os.write(b, 0, r);
					}
					message = null;
					is.close();
					is = null;
				}

				// All bytes written so far, headers plus body, become the returned stream.
				bfi = new BufferedFileInputStream(os);
				return bfi;
			} catch (Exception e) {
				throw e;
			}

		} else {
			// A null or empty URL is rejected before anything is written.
			throw new EDIINTException(ErrorMessageFormatter
					.format("EDIINT_INVALID_NULL_ARG"));
		}
	}
}
