/*
 * Sends one outbound HTTP POST for a message and hands the resulting reply, or an error reply,
 * back to the execution controller under the stored state ID. send drives the work. sendRequest
 * normalizes the configured URL, prepares the body from a file, a stream or bytes, opens a direct
 * or SOCKS socket through createSocket, and lets a WebClient perform the exchange. When the
 * WebClient returns no reply, readReply reads the response from the socket and populateReply turns
 * it into a SyncReply. Connection failures are retried on a shared timer until the configured
 * count runs out, and a cancelled request surfaces as an interrupted exception. Every path that
 * delivers a reply ends in cleanup, which releases the content and resets the recovery manager.
 */
package com.tibco.ax.fw.runtime.outbound.transport.http;

import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.OpExecutionController;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.outbound.transport.TransportBase;
import com.tibco.ax.fw.runtime.socks.Authentication;
import com.tibco.ax.fw.runtime.socks.Socks4Proxy;
import com.tibco.ax.fw.runtime.socks.Socks5Proxy;
import com.tibco.ax.fw.runtime.socks.SocksException;
import com.tibco.ax.fw.runtime.socks.SocksSocket;
import com.tibco.ax.fw.runtime.socks.UserPasswordAuthentication;
import com.tibco.ax.fw.runtime.transport.proxy.SocketPlus;
import com.tibco.ax.fw.runtime.transport.recovery.IRecoverable;
import com.tibco.ax.fw.runtime.transport.recovery.RecoveryIdentifier;
import com.tibco.ax.fw.runtime.util.monitor.MonitoredInfoSource;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.MeteredGZIPOutputStream;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.URLUtil;
import com.tibco.ax.fw.webengine.client.IConstants;
import com.tibco.ax.fw.webengine.client.IProxyConn;
import com.tibco.ax.fw.webengine.client.WebClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.output.ProxyOutputStream;
import org.apache.commons.lang.StringUtils;

public class HTTPTransport extends TransportBase implements HttpConstants,
		IRecoverable, IConstants {

	/**
	 * Defaults that apply only until the constructor reads the configured retry count and
	 * interval; MAX_WAIT also replaces a configured interval of 0.
	 */
	private static int MAX_RETRY = 3;
	private static int MAX_WAIT = 5000; // (ms)
	HttpConfigWrapper mTransport;
	IProxyInfo mProxyInfo;
	boolean bAutoGenerateHeader;
	/**
	 * Content to post. cleanup sets it to null once a reply has been delivered, and a pending
	 * retry relies on it still being set.
	 */
	MessageData mHTTPContent;
	boolean mParseMessage;
	/**
	 * Reply timeout, in milliseconds once the constructor has run; a value of 0 is replaced by
	 * five minutes when send runs.
	 */
	long timeOut;
	int maxRetry = MAX_RETRY;
	long maxWait = MAX_WAIT;
	protected OpExecutionController service;
	protected String stateID;
	ReadToken readToken;
	/**
	 * Pending retry task. Its maxRetries carries the remaining attempt count from one failed send
	 * to the next.
	 */
	DoRetry mRetry;
	/**
	 * Volatile because the byte-count and compression getters may read it while a stream body is
	 * still being written through it.
	 */
	protected volatile CountingOutputStream countedEntityOut;
	long mPostDataByteCount;
	/**
	 * Host and port used in log and error text, such as "host:80". It stays the raw URL string
	 * when that string cannot be parsed as a URL.
	 */
	String mRemoteHostAlias;

	public HTTPTransport(HttpConfigWrapper httpTransportWrapper,
			MessageData content, OpExecutionController service,
			String execStateID, BCTrace trace) {
		super();
		mTrace = trace;
		mTransport = httpTransportWrapper;
		mProxyInfo = httpTransportWrapper.getProxyInfo();
		mHTTPContent = content;
		bAutoGenerateHeader = httpTransportWrapper.getAutoGenHeaders();
		mParseMessage = httpTransportWrapper.getParseMsg();
		stateID = execStateID;
		this.service = service;
		readToken = null;
		mRetry = null;
		mPostDataByteCount = 0;

		maxRetry = httpTransportWrapper.getRetryCount();
		// The retry interval is configured in seconds: 0 selects the 5000 ms default, and 10
		// becomes 10000 ms.
		maxWait = httpTransportWrapper.getRetryInterval();
		if (maxWait == 0) {
			maxWait = MAX_WAIT;
		} else {
			maxWait = maxWait * 1000; // to ms
		}

		// The timeout also arrives in seconds. A value of 0 is kept as 0 so send can recognize it
		// and substitute its own default.
		timeOut = httpTransportWrapper.getTimeout();
		if (timeOut != 0) {
			timeOut = timeOut * 1000; // to ms
		}

		// set remote host (or connection alias)
		//
		mRemoteHostAlias = mTransport.getUrl();
		int port;

		try {
			URL url = new URL(mTransport.getUrl());

			port = url.getPort();
			if (port < 0)
				port = url.getDefaultPort();
			mRemoteHostAlias = url.getHost() + ":" + port;
		} catch (Exception ignore) {

		}

	}

	@Override
	protected String getTransportName() {
		return "HTTP";
	}

	public RecoveryIdentifier getRecoveryID() {
		return mTransport.getRecoveryIdentifier();
	}

	/**
	 * Entry point to send HTTP request
	 */
	public void send(BCTrace trace) {
		super.send(trace);

		if (timeOut <= 0) // 0 means no reply expected, use default 5 minutes if
			// this happens
			timeOut = 5 * 60 * 1000; // ms

		Socket socket = null;
		// A one-element array lets sendRequest hand back the WebClient's reply alongside the
		// socket it returns.
		SyncReply[] syncReplies = new SyncReply[1];
		try {
			socket = sendRequest(trace, syncReplies);
			setSticky(false);
		} catch (ConnectionException ex) {
			trace.error(getTransportName() + "Transport: Error connecting to "
					+ mRemoteHostAlias + ": " + ex.getMessage());

			// On the first connection failure, a retry task starts with the full configured count.
			// With a count of 2, the task lowers the count to 1 when it runs. The next failed send
			// sees 1 > 0 and schedules a task with 1, which lowers it to 0. The failure after that
			// takes the error branch.
			if (maxRetry > 0 && mRetry == null) {
				mRetry = new DoRetry(this, maxRetry, maxWait);
				retryTimer.schedule(mRetry, maxWait);
				// While a retry is pending, the transport is marked sticky and cleanup is not
				// called, so the content is still there for the next attempt.
				setSticky(true);
				if (trace.isDebug()) {
					trace.debug(getTransportName()
							+ "Transport: Retry connecting to "
							+ mRemoteHostAlias + " after " + maxWait
							+ "(ms)  Retry count:" + maxRetry);
				}
			} else if (maxRetry > 0 && mRetry.maxRetries > 0) {
				// A later failure carries the remaining count over to a new task, because a
				// TimerTask that has already been scheduled cannot be scheduled again.
				mRetry = new DoRetry(this, mRetry.maxRetries, maxWait);
				retryTimer.schedule(mRetry, maxWait);
				setSticky(true);
				if (trace.isDebug()) {
					trace.debug(getTransportName()
							+ "Transport: Retry connecting to "
							+ mRemoteHostAlias + " after " + maxWait + "(ms)");
				}
			} else {
				// Retries are disabled or exhausted: reply with a connection-establishment error
				// that names the proxy, if one is configured, and end the exchange.
				setSticky(false);
				String proxyadv = (mProxyInfo == null) ? "" : (" through proxy: "
						+ mProxyInfo.getHost() + ":" + mProxyInfo.getPort());
				String adv = "Failed to connect to " + mRemoteHostAlias;
				String statusMsg = adv + proxyadv + ": " + ex.getMessage();
				if (statusMsg == null)
					statusMsg = ex.getClass().getName();

				SyncReply reply = service.createDefaultErrorSyncReply(
						INTERNAL_CUSTOM_ERR_CODE.toString(), statusMsg, trace);
				reply.setTransportErrorHint(TransportErrorHint.HINT_ERROR_ESTABLISH);
				if (trace.isDebug())
					traceReply(reply, trace);
				service.proceedExecution(stateID, 8, reply);

				cleanup();
			}
			return;
		} catch (Exception ex) {
			// //////////////////////////////////////////////////////////////////////
			// The call sending request threw exception, HTTP transport stops
			// work.
			// ///////////////////////////////////////////////////////////////////////
			String statusMsg = ex.getMessage();
			Integer statusCode = INTERNAL_CUSTOM_ERR_CODE;
			TransportErrorHint errorHint = TransportErrorHint.HINT_ERROR_TRANSFER;
			if (statusMsg == null)
				statusMsg = ex.getClass().getName();

			// A cancellation completes the recovery record rather than failing it. Only a
			// TransportInterruptedException adds the transferred byte count to the message; check
			// throws one with 0 bytes.
			if (ex instanceof InterruptedException) {
				getRecoveryMgr().complete();
				if (ex instanceof TransportInterruptedException) {
					long transferred = ((TransportInterruptedException) ex)
							.getTransferred();
					StringBuilder desc = new StringBuilder(
							getTransportName()).append("Transport: ")
							.append("Connection to ").append(mRemoteHostAlias)
							.append(" interrupted on cancel request: ")
							.append(transferred).append(" bytes transferred. ");

					statusMsg = desc.toString();
					errorHint = TransportErrorHint.HINT_ERROR_INTERRUPTED;
				}
			} else {
				// A HeaderAckException supplies its own status text and code in place of the
				// internal error code, and it is marked with the header-ack hint.
				if (ex instanceof HeaderAckException) {
					statusMsg = ((HeaderAckException) ex).getText();
					statusCode = ((HeaderAckException) ex).getCode();
					errorHint = TransportErrorHint.HINT_ERROR_HEADERACK;
				}

				getRecoveryMgr().fail();
			}
			SyncReply reply = service.createDefaultErrorSyncReply(
					statusCode.toString(), statusMsg, trace);
			reply.setTransportErrorHint(errorHint);
			if (trace.isDebug() && reply != null)
				traceReply(reply, trace);

			// Interruptions log only the status message; other failures log the exception itself.
			if (trace.isError()) {
				if (ex instanceof InterruptedException) {
					trace.error(statusMsg);
				} else {
					trace.error(ex);
				}
			}

			service.proceedExecution(stateID, 8, reply);

			cleanup();
			return;
		}

		// HTTP data sent successfully,
		// move on to read response

		// request data has been sent to destination,
		// read response
		SyncReply reply = syncReplies[0];
		// A reply already produced by the WebClient is used as it is; only when there is none is
		// the response read from the returned socket.
		try {
			if (reply == null) {
				Object[] result = new Object[1];
				ReadToken readToken = new ReadToken(null, socket, mParseMessage,
						stateID);
				readReply(readToken, result, trace);
				reply = (SyncReply) result[0];
				if ((reply != null) && (mPostDataByteCount > 0))
					reply.setTransportPostDataByteCount(mPostDataByteCount);
			}

			// The recovery record is completed only for a real server reply. A missing reply, or
			// one that readReply marked internal (timeout, empty response or read error), counts
			// as failed.
			if (reply == null || reply.isInternal())
				getRecoveryMgr().fail();
			else
				getRecoveryMgr().complete();
		} catch (Exception ex) {
			// A reply that already exists is kept and only tagged as a transfer error; otherwise
			// an internal error reply is built from the exception message or class name.
			if (reply == null)
				reply = service.createDefaultErrorSyncReply(
						INTERNAL_CUSTOM_ERR_CODE.toString(), ex.getMessage() == null
						? ex.getClass().getName() : ex.getMessage(), trace);
			reply.setTransportErrorHint(TransportErrorHint.HINT_ERROR_TRANSFER);
			getRecoveryMgr().fail();
			if (trace.isError())
				trace.error(ex);
		}

		service.proceedExecution(stateID, 8, reply);
		// Outbound HTTP transport all done

		cleanup();
	}

	/**
	 ** Read the reply and process it at the same time, each element of the
	 * result array, if non-null is assumed to have the specified datatype on
	 * return.
	 * 
	 */
	public void readReply(ReadToken token, Object[] result, BCTrace trace) {
		Socket socket = token.socket;
		Exception anyEx = null;

		OBHttpReplyEvent ev = null;
		boolean isInternal = true;
		try {
			// The stream comes from the token if present; otherwise it is opened from the socket
			// and stored back into the token.
			InputStream is = token.is;
			if (is == null) {
				is = socket.getInputStream();
				token.is = is;
			}
			byte[] headerBytes = HttpUtilities.readUntilBlankLine(is);
			// A "HTTP/1.1 100" interim response is skipped by reading one more header block. Only
			// one such block is skipped.
			if (process1xxHeaders(new String(headerBytes, "ASCII"), trace)) {
				headerBytes = HttpUtilities.readUntilBlankLine(is);
			}
			// Server closed socket?
			// handle the case when connection to a server using HTTP 1.0
			// where the server sends response and closes socket, so
			// subsequent call to read() return -1.
			if (headerBytes.length < 1) {
				ev = new OBHttpReplyEvent(HttpEvent.INTERNAL_ERR_CODE,
						"Http response returning no data", null, null);
			} else {
				// append empty line
				//
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The CRLF appended here is the one that the Content-Length insertion below cuts
				// off with lastIndexOf before it adds its own line.
				baos.write(headerBytes);
				baos.write('\r');
				baos.write('\n');
				headerBytes = baos.toByteArray();

				String headerStr = new String(headerBytes, "ASCII");

				// Passed as an array because getContentLength may replace the header text, which
				// is read back from headers[0].
				String[] headers = new String[1];
				headers[0] = headerStr;
				int dataLen = HttpUtilities.getContentLength(headers,
						anyResponseLengthCase);

				headerStr = headers[0];

				byte[] body = null;
				// A negative length reads until the server closes the stream, and a positive
				// length reads exactly that many bytes. Zero leaves body null.
				if (dataLen < 0) {
					body = HttpUtilities.readUntilEnd(is);
				} else if (dataLen > 0) {
					body = HttpUtilities.readUntilLength(is, dataLen);
				}

				// When the response has no length and the property is unset, a Content-Length line
				// is added from what was read. For example, a 512-byte body yields
				// "Content-Length: 512" followed by the final line break.
				if (dataLen == -1 && !noResponseLengthOK) {
					// append content-length into headers
					int i = headerStr.lastIndexOf("\r\n"); // remove last empty
					// line
					StringBuffer sb = new StringBuffer(headerStr.substring(0,
							i));
					sb.append("\r\n").append("Content-Length").append(": ")
							.append(body.length).append("\r\n");

					headerStr = sb.toString();

				}

				headerBytes = headerStr.getBytes("ASCII");

				// parseMsg selects the event form; the non-parsing form also carries the rebuilt
				// header bytes.
				ev = token.parseMsg ? new OBHttpReplyEvent(headerStr, body)
						: new OBHttpReplyEvent(headerStr, headerBytes, body);
				// Only a fully read response clears the internal flag; each error event leaves it
				// true.
				isInternal = false;
			}
		} catch (SocketTimeoutException e) { // handle timeout
			// A socket read timeout becomes an event with the dedicated timeout code, which
			// populateReply answers without headers or body.
			ev = new OBHttpReplyEvent(HttpEvent.TIME_OUT_ERR_CODE,
					"Timed out waiting for response", null, null);
			if (trace.isDebug()) {
				trace.debug(getTransportName() + "Transport: Timeout occured.");
			}

		} catch (Exception ex) {
			anyEx = ex;
		}

		// The socket is closed on every path, including after errors, and a failure to close is
		// ignored.
		try {
			socket.close();
		} catch (Exception tryMyBest) {
		}

		SyncReply reply = null;
		if (ev != null) {
			reply = populateReply(ev, trace);

		} else if (anyEx != null) {
			ev = new OBHttpReplyEvent(HttpEvent.INTERNAL_ERR_CODE,
					anyEx.getMessage(), null, null);
			reply = populateReply(ev, trace);

		}

		if (trace.isDebug() && reply != null)
			traceReply(reply, trace);

		if (reply != null) {
			reply.setInternal(isInternal);
		}

		if (isCancelled() == true) {
			reply.setTransportErrorHint(TransportErrorHint.HINT_ERROR_INTERRUPTED);
		}
		result[0] = reply;
	}

	private void traceReply(SyncReply reply, BCTrace trace) {
		String statusCode = reply.getStatusCode();
		String statusMsg = reply.getStatusMsg();
		MessageData msgData = reply.getReplyMsg();
		String confirmID = reply.getConfirmationID();

		if (trace.isDebug()) // ... only with debug
		{
			StringBuffer msg = new StringBuffer();
			msg.append("HTTP sync reply: ");

			if (StringUtils.isNotEmpty(statusCode))
				msg.append("statusCode = [").append(statusCode).append("] ");

			if (StringUtils.isNotEmpty(statusMsg))
				msg.append("statusMsg = [").append(statusMsg).append("] ");

			if (StringUtils.isNotEmpty(confirmID))
				msg.append("confirmationID = [").append(confirmID).append("] ");

			// reply data ...
			if (msgData != null) {
				int available = 0;
				Object data = msgData.getMessage();

				// Only byte-array messages report a size. Other message types leave available at
				// 0, so no data is printed for them.
				if (data instanceof byte[]) {
					available = ((byte[]) data).length;
					msg.append("available = [").append(available)
							.append(" bytes] ");
				}

				if (available > 0) {
					// The threshold is read from a system property on each call, with a default of
					// 3000. A 5000-byte reply is not printed, a 2000-byte one is, and a threshold
					// of 0 prints every size.
					String prop = "bc.http.outboundSyncReply.data.skipDebugTraceThreshold";
					int skipThreshold = Integer.parseInt(System.getProperty(
							prop, "3000")); // default to 3K

					if (available < skipThreshold || skipThreshold == 0) {
						msg.append("data = [")
								.append(new String((byte[]) data)).append("] ");
					}
				}
			}

			trace.debug(msg.toString());
		}
	}

	/**
	 * Returns true when the header text contains the literal "HTTP/1.1 100" anywhere. The HTTP/1.0
	 * form and other 1xx codes are not recognized, and null or empty text returns false.
	 */
	private static boolean process1xxHeaders(String headerBytes, BCTrace trace) {
		if (headerBytes == null || headerBytes.equals("")) {
			return false;
		}

		int index = headerBytes.indexOf("HTTP/1.1 100");
		if (index >= 0) {
			trace.debug("Received HTTP 100 response: " + headerBytes);

			return true;
		}

		return false;

	}

	private SyncReply populateReply(OBHttpReplyEvent data, BCTrace trace) {
		Integer statusCode = (Integer) data.get("STATUS_CODE");
		String statusMessage = (String) data.get("STATUS_MSG");

		statusMessage = StringUtil.trim(statusMessage);

		// A timeout reply carries only the code and message.
		if (statusCode.equals(HttpEvent.TIME_OUT_ERR_CODE))
			// Reply with only TIME_OUT_ERR_CODE
			// i.e. time out waiting for response
			// without any headers, no response data, etc
			return service.createDefaultErrorSyncReply(statusCode.toString(),
					statusMessage, trace);

		// When the event holds unparsed bytes, they become the whole reply message and no header
		// map is built.
		byte[] unparsedMsg = (byte[]) data.get("UNPARSED_MSG");

		if (unparsedMsg != null) {
			SyncReply reply = service.createDefaultSyncReply(
					statusCode.toString(), statusMessage, trace);

			MessageData md = new MessageData(unparsedMsg);
			reply.setReplyMsg(md);

			return reply;
		}

		String headerStr = (String) data.get("HEADER");

		// Header lines are split on "\n" and at the first colon, with name and value trimmed, so
		// "Content-Type: text/xml\r" yields "Content-Type" mapped to "text/xml". Lines with no
		// colon after position 0, such as the status line, are skipped, and a repeated name keeps
		// its last value.
		Map<String, String> headers = new HashMap<String, String>();
		if (headerStr != null) {
			StringTokenizer stk = new StringTokenizer(headerStr, "\n");
			while (stk.hasMoreTokens()) {
				String tk = stk.nextToken();
				int i = tk.indexOf(":");

				if (i > 0)
					headers.put(tk.substring(0, i).trim(),
							(tk.substring(i + 1, tk.length())).trim());
			}
		}

		SyncReply reply = service.createDefaultSyncReply(statusCode.toString(),
				statusMessage, trace);

		byte[] response = (byte[]) data.get("RESPONSE");

		// A 204 response with no body still gets an empty message rather than none.
		if (response != null) {
			MessageData md = new MessageData(response);
			reply.setReplyMsg(md);
		} else if (statusCode != null && statusCode.intValue() == 204) {
			response = new byte[0];
			MessageData md = new MessageData(response);
			reply.setReplyMsg(md);
		}

		reply.setHeaders(headers);
		return reply;
	}

	protected Socket createSocket(String host, int port, BCTrace trace)
			throws ConnectionException, Exception {
		try {

			// The local bind address and port come from InetAddr; when there is no address, the
			// local port passed is 0.
			InetAddress addr = InetAddr.getAddress();
			int lPort = (addr == null) ? 0 : InetAddr.getPort();
			// An unspecified port falls back to 80.
			if (port < 0)
				port = 80;
			// With no proxy host configured, the socket connects directly, using the reply
			// timeout.
			if ((mProxyInfo == null) || (mProxyInfo.getHost() == null)
					|| (mProxyInfo.getHost().length() == 0)) {
				if (trace.isDebug())
					trace.debug(getTransportName()
							+ "Transport: Connecting to " + mRemoteHostAlias);
				return (new SocketPlus(host, port, addr, lPort, timeOut));
			} else {
				if (trace.isDebug())
					trace.debug(getTransportName()
							+ "Transport: Connecting to "
							+ mRemoteHostAlias
							+ " using proxy: "
							+ mProxyInfo.getHost()
							+ ":"
							+ mProxyInfo.getPortAsInt()
							+ " ["
							+ mProxyInfo.getProxyFlavor().toString() + "]");
				// SOCKS proxies are handled here. Any other proxy flavor falls through to return
				// null, which sendRequest takes as the signal to let the WebClient connect through
				// that proxy itself.
				if (BCProxyType.SOCKS5 == mProxyInfo.getProxyFlavor()
						|| BCProxyType.SOCKS4 == mProxyInfo.getProxyFlavor()) {

					return handleSocks(mProxyInfo, host, port, trace, timeOut);
				}
			}
		} catch (UnknownHostException e) {
			// Both lookup failures and I/O failures become a ConnectionException, the one failure
			// type that send retries.
			StringBuffer msg = new StringBuffer();
			msg.append(getTransportName()).append(
					" Transport unknown host error occurred: ").append(
					e.getMessage());
			throw new ConnectionException(msg.toString());
		} catch (IOException e) {
			StringBuffer msg = new StringBuffer();
			msg.append(getTransportName()).append(
					" Transport connection error occurred: ").append(
					e.getMessage());
			throw new ConnectionException(msg.toString());
		}

		// other proxy types are handled by WebClient
		return null;
	}

	private Socket sendRequest(BCTrace trace, SyncReply[] syncReplies)
			throws Exception {
		Socket socket = null;
		// A request that has already been cancelled throws at once, before the URL or body is
		// touched.
		check();
		URL url = null;

		// check URL setting in transport config
		//
		String urlStr = mTransport.getUrl();
		if (!urlStr.startsWith("http://")) {
			if (urlStr.startsWith("https://"))
				urlStr = "http" + urlStr.substring(4);
			else if (urlStr.startsWith("/"))
				urlStr = "http:/" + urlStr;
			else
				urlStr = "http://" + urlStr;
		}

		urlStr = URLUtil.URLEncode(urlStr);

		try {
			url = new URL(urlStr);
			int startIndex = 0;
			int pos = urlStr.indexOf("//");
			String protocol = urlStr.substring(startIndex, pos + 2);
			startIndex = pos + 2;
			pos = urlStr.indexOf("/", startIndex);
			if (pos < 0)
				pos = urlStr.length();
			String hostAndPort = urlStr.substring(startIndex, pos);
			String[] arr = hostAndPort.split(":");
			startIndex = pos;
			if (arr.length == 1) {
				urlStr = protocol + arr[0] + ":"
						+ url.getDefaultPort()
						+ urlStr.substring(startIndex);
				url = new URL(urlStr);
			}
		} catch (IOException ioe) {
			// anything erroneous goes to here
			throw new Exception("Error posting http request. Invalid URL. "
					+ ioe.getMessage());
		}

		// prepare post data
		//
		Object postData = null;
		String contentLength = null;

		// There are three body sources. A referenced file is posted as a stream together with its
		// length. A raw stream that already holds header and body is used only when headers are
		// not generated. Otherwise the message bytes are posted.
		if (mHTTPContent.isMsgAReference()) {
			String fileName = mHTTPContent.getMsgReference();
			File file = new File(fileName);
			long length = file.length();

			if (length >= 0) {
				postData = new FileInputStream(file);
				contentLength = Long.toString(length);
			}
		} else if (mHTTPContent.isMsgAStream() && bAutoGenerateHeader == false) {
			// the data stream should contain HTTP header and body already; it is read from its
			// start, as it may have been read before (the audit log's copy), as SMTP does
			postData = mHTTPContent.getMessage();
			if (postData instanceof BufferedFileInputStream) {
				((BufferedFileInputStream) postData).reset();
			}
		} else {
			byte[] bytes = mHTTPContent.getMsgAsBytes(trace);

			// Null or empty bytes leave postData null, which is rejected just below.
			if (bytes != null && bytes.length > 0) {
				postData = bytes;
				contentLength = Integer.toString(bytes.length);
			}
		}

		if (postData == null)
			throw new Exception("HTTPTransport: Invalid HTTP content");

		try {

			Map<String, String> header;

			int port = url.getPort();
			port = port < 0 ? url.getDefaultPort() : port;
			socket = createSocket(url.getHost(), port, trace);
			// Generated mode uses the configured headers. Otherwise headers, body and request URI
			// are split out of the post data, and the URL is rebuilt with that URI on the same
			// host and port.
			if (bAutoGenerateHeader) {
				header = mTransport.getHeaders();
			} else {
				HeaderBody hb = HttpUtilities.splitHeaderBody(postData);
				header = hb.getHeaderAsStringMap();
				postData = hb.getBody();
				url = new URL(url.getProtocol(), url.getHost(), port,
						hb.getUri());
			}
			// if postData is FileInputStream, set the "Content-Length"
			// header from the file length when not already present.
			if (postData instanceof FileInputStream) { // send file
				// The Content-Length taken from the file size goes into a copy of the header map,
				// and any value already present is kept. The copy is then made read-only.
				if (null != contentLength) {
					if (null == header) {
						header = new HashMap<String, String>();
					} else {
						header = new HashMap<String, String>(header);
					}
					if (null == header.get("Content-Length")) {
						header.put("Content-Length", contentLength);
					}
					header = Collections.unmodifiableMap(header);
				}
			}

			WebClient wc;
			// A socket means a direct or SOCKS connection. A null socket means an HTTP proxy,
			// which is described to the WebClient by an adapter over the proxy settings and the
			// reply timeout.
			if (socket != null) {
				wc = new WebClient(POST, url, header, postData, service,
						socket, mTrace);
			} else {// HTTP proxy
				wc = new WebClient(POST, url, header, postData, service,
						new IProxyConn() {

							@Override
							public String getHostName() {
								return mProxyInfo.getHost();
							}

							@Override
							public int getPort() {

								return mProxyInfo.getPortAsInt();
							}

							@Override
							public String getUserName() {
								return mProxyInfo.getUsername();
							}

							@Override
							public String getPwd() {
								return mProxyInfo.getPasswordAsString();
							}

							@Override
							public long getTimeout() {
								return timeOut;
							}

						}, mTrace);
			}
			wc.setWrapper(mTransport);
			// The WebClient's reply goes back through the array; send reads from the socket only
			// if this is null.
			syncReplies[0] = wc.perform();
		} catch (IOException ioe) {
			// On an I/O error the file stream is closed and the message names the port, using 443
			// or 80 from the transport name when the URL has none.
			if (postData != null && postData instanceof FileInputStream)
				((FileInputStream) postData).close();

			int port = url.getPort();
			if (port == -1)
				port = getTransportName()
						.equals(BCTransportType.HTTPS.toString()) ? 443 : 80;

			throw new Exception("Error connecting to host " + url.getHost()
					+ " at port " + port + " . " + ioe.getMessage());
		} catch (ConnectionException ex) {
			// After the stream is closed, check turns the failure into an interruption if
			// cancellation was requested in the meantime, so send reports a cancel instead of
			// scheduling a retry.
			closePostDataStream(postData);

			// throw InterruptedException when connection is
			// put on hold for canceling purpose
			check();

			throw ex;
		} catch (Exception ex) {
			closePostDataStream(postData);
			throw ex;
		}
		return socket;
	}

	protected String getOffender(Exception e) {
		return e.getClass().getName();
	}

	protected String getTargetApplication() {
		return null;
	}

	@Override
	protected void closePostDataStream(Object postData) throws Exception {
		super.closePostDataStream(postData);
		// to release lock on file
		if (postData != null && postData instanceof FileInputStream)
			((FileInputStream) postData).close();
	}

	/**
	 * Throws a TransportInterruptedException with 0 bytes transferred when the request has been
	 * cancelled, after clearing the sticky flag. send handles it in its InterruptedException
	 * branch.
	 */
	private void check() throws InterruptedException {
		// if this request is to be canceled
		// throw InterruptedException

		if (isCancelled() == true) {
			// connection is cancelled

			setSticky(false);

			throw new TransportInterruptedException(
					"Transport request has been canceled",
					0L);
		}
	}

	protected long sendEntity(Socket s, OutputStream os, Map header,
			Object postData, SyncReply[] syncReplies) throws IOException,
			InterruptedException {
		// The header goes out first and the body after it. The return value is the body byte count
		// from sendBody.
		sendHeader(s, os, header);
		return sendBody(postData, os);
	}

	protected void sendHeader(Socket s, OutputStream os, Map header)
			throws IOException {
		os.write(HttpUtilities.map2Header(header));
		// Flushing here pushes the header out before any body bytes are written.
		os.flush();
	}

	protected long sendBody(Object postData, OutputStream entityOut)
			throws IOException, InterruptedException {
		long ret = 0;
		if (postData != null) {
			// Byte arrays are written directly and counted by their length. Streams go through a
			// CountingOutputStream kept in countedEntityOut, so progress can be read while
			// HttpUtilities.write copies them.
			if (postData instanceof byte[]) { // send bytes
				entityOut.write((byte[]) postData);
				ret = ((byte[]) postData).length;
			} else { // send stream
				countedEntityOut = new CountingOutputStream(entityOut);
				ret = HttpUtilities.write((InputStream) postData,
						countedEntityOut, true);
			}
		}
		entityOut.flush();
		return ret;
	}

	/**
	 * Counts the bytes handed to the wrapped stream, that is, before any compression it performs.
	 * It reports that stream's rate when it is a MeteredGZIPOutputStream, and 1.0 otherwise. Each
	 * write overload adds exactly the bytes it forwards.
	 */
	public class CountingOutputStream extends ProxyOutputStream {
		private long count = 0;

		public CountingOutputStream(OutputStream outputStream) {
			super(outputStream);
		}

		/**
		 * @see java.io.OutputStream#write(int)
		 */
		@Override
		public void write(int i) throws IOException {
			super.write(i);
			count++;
		}

		/**
		 * @see java.io.OutputStream#write(byte[])
		 */
		@Override
		public void write(byte[] bytes) throws IOException {
			super.write(bytes);
			count += bytes.length;
		}

		/**
		 * @see java.io.OutputStream#write(byte[], int, int)
		 */
		@Override
		public void write(byte[] bytes, int off, int len) throws IOException {
			super.write(bytes, off, len);
			count += len;
		}

		public long getByteCount() {
			return count;
		}

		public boolean isCompressed() {
			return out instanceof MeteredGZIPOutputStream;
		}

		public double getCompressionRatio() {
			return isCompressed() ? ((MeteredGZIPOutputStream) out).getRate()
					: 1.0;
		}
	}

	/**
	 * These getters read the wrapper from the last stream body. When no stream body has been sent,
	 * they return 0, false and 1.0.
	 */
	public long getPostDataByteCount() {
		return (countedEntityOut != null) ? countedEntityOut.getByteCount() : 0;
	}

	public boolean isCompressed() {
		return (countedEntityOut != null) ? countedEntityOut.isCompressed()
				: false;
	}

	public double getCompressionRate() {
		return (countedEntityOut != null) ? countedEntityOut
				.getCompressionRatio() : 1.0;
	}

	public HttpConfigWrapper getConfigWrapper() {
		return mTransport;
	}

	@Override
	public String getMonitorId() {
		// Monitoring IDs come from the message context and are null when there is none.
		MessageContext ctx = mTransport.getMessageContext();
		return (ctx != null) ? ctx.getMessageID() : null;
	}

	@Override
	public String getSequencerId() {
		MessageContext ctx = mTransport.getMessageContext();
		return (ctx != null) ? ctx.getSequencerId() : null;
	}

	@Override
	public MonitoredInfoSource getInfoSource() {
		return mTransport.getMessageContext();
	}

	@Override
	public boolean isRecoverable() {
		return true;
	}
	

	
	/**
	 * Called once for each delivered reply and skipped while a retry is pending, because the retry
	 * needs the content.
	 */
	private void cleanup() {
		mHTTPContent = null; //clean up 
		resetRecoveryMgr();
	}

	//
	// Retry for cleanness and better readability -- move all retry code into
	// the class
	//
	public class DoRetry extends TimerTask {
		int maxRetries;
		long waitMsec;
		int cnt = 0;
		HTTPTransport mHttpTransport;

		DoRetry(HTTPTransport httpTransport, int maxRetries, long waitMsec) {
			super();
			this.maxRetries = maxRetries;
			this.waitMsec = waitMsec;
			this.mHttpTransport = httpTransport;
		}

		/**
		 * Runs on the shared daemon retryTimer. It lowers the remaining count before scheduling
		 * the transport again, and send reads that count on its next connection failure.
		 */
		public void run() {
			maxRetries--;
			mHttpTransport.schedule();
		}
	}

	/**
	 * ASCII bytes of a fixed User-Agent header line ending in CRLF, built once when the class
	 * loads.
	 */
	static byte[] fixedHeaders = null;

	static {
		StringBuffer fhBuf = new StringBuffer();
		fhBuf.append("User-Agent: TIBCO BusinessConnect");
		fhBuf.append("\r\n");

		fixedHeaders = HttpUtilities.getAsciiBytes(fhBuf.toString());
	}

	/*
	 * shared daemon timer for connection retries
	 */
	static Timer retryTimer = new Timer(true);

	/**
	 * Marks failures to establish a connection; send retries only this kind of failure.
	 */
	class ConnectionException extends Exception {

		ConnectionException(String message) {
			super(message);
		}
	}

	/**
	 * Holds the stream, socket, parse flag and state ID for one response read. The stream may
	 * start null, in which case readReply opens it from the socket and stores it here.
	 */
	class ReadToken {
		InputStream is;
		Socket socket;
		boolean parseMsg;
		String stateID;

		ReadToken(InputStream is, Socket socket, boolean parseMsg, String stateID) {
			this.is = is;
			this.socket = socket;
			this.parseMsg = parseMsg;
			this.stateID = stateID;
		}
	}

	/**
	 * After sleeping timeOutVal milliseconds, sets timedOut and closes the socket so that a
	 * blocked read fails. If the sleep is interrupted, the socket is left open and timedOut stays
	 * false.
	 */
	class TimeOut implements Runnable {
		Socket socket;
		long timeOutVal;
		boolean timedOut = false;
		Thread thr;

		TimeOut(Socket socket, long timeOutVal) {
			this.socket = socket;
			this.timeOutVal = timeOutVal;
		}

		boolean timeOutOccurred() {
			return timedOut;
		}

		void attachTo(Thread t) {
			this.thr = t;
		}

		void interrupt() {
			try {
				if (thr != null)
					thr.interrupt();

			} catch (Exception ex) {
			}
			thr = null;
		}

		public void run() {
			try {
				Thread.sleep(timeOutVal);
				timedOut = true;
				// close socket here so it breaks out of read()
				try {
					socket.close();
				} catch (Exception ex) {
				}
			} catch (InterruptedException noTimeOut) {

			}
			thr = null;
		}
	}

	/**
	 * Both flags are read from system properties once, when the class loads, and are false unless
	 * the property is "true".
	 */
	private static boolean noResponseLengthOK = false;
	private static boolean anyResponseLengthCase = false;

	static {
		// "true" skips appending Content-Length to the reply headers when
		// the response has none
		noResponseLengthOK = Boolean
				.getBoolean("bc.http.outgoing.responseLength");
		// This flag is passed unchanged to HttpUtilities.getContentLength in readReply.
		anyResponseLengthCase = Boolean
				.getBoolean("bc.http.outgoing.responseLengthCase");
	}

	/**
	 * For SOCKS5, connects with username/password authentication (method 2) and leaves host-name
	 * resolution to the proxy. For SOCKS4, sends only the user name. The timeout is in
	 * milliseconds, and any other flavor returns null.
	 */
	protected Socket handleSocks(IProxyInfo pi, String host, int port,
			BCTrace tracer, long timeout) throws UnknownHostException,
			SocksException {
		Socket soc = null;

		if (BCProxyType.SOCKS5 == mProxyInfo.getProxyFlavor()) {
			Socks5Proxy p = new Socks5Proxy(pi.getHost(), pi.getPortAsInt());

			p.setTimeout(timeout);

			Authentication auth = new UserPasswordAuthentication(
					pi.getUsername(), pi.getPasswordAsString());
			// method 2: username/password authentication
			p.setAuthenticationMethod(2, auth);
			p.resolveAddrLocally(false);

			soc = new SocksSocket(p, host, port);
		} else if (BCProxyType.SOCKS4 == mProxyInfo.getProxyFlavor()) {
			Socks4Proxy p = new Socks4Proxy(pi.getHost(), pi.getPortAsInt(),
					pi.getUsername());

			p.setTimeout(timeout);

			soc = new SocksSocket(p, host, port);

		}
		return soc;
	}

}
