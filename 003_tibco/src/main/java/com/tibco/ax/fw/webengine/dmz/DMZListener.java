/*
 * Relays an HTTP request received in the DMZ to an interior node as an RV request and writes the
 * interior's answer back as the HTTP response. getData gives each request a transaction id and has
 * makeTransport build a ServletHttpTransport from it: transport type, mapped headers, query
 * parameters, a buffered or tunnelled body, a cipher check and a smart-route cluster choice. It
 * then serializes the transport into an RV request on the cluster's subject and waits up to the
 * configured timeout. processReply deserializes the SyncReply, sends its payload (inline bytes, a
 * reference file or a tunnel stream) to the client and confirms back to the interior with a
 * serialized Confirmation. Errors while building the transport return before super.getData, while
 * errors while sending or answering fall through to it after a 500.
 */
package com.tibco.ax.fw.webengine.dmz;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IPublicSmartRouteClient;
import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.cfg.routing.pub.IPublicDecision;
import com.tibco.ax.fw.cfg.routing.pub.IPublicRequest;
import com.tibco.ax.fw.runtime.BCRuntimeVersion;
import com.tibco.ax.fw.runtime.auth.IAuthenticator;
import com.tibco.ax.fw.runtime.impl.Confirmation;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.recovery.RecoveryIdentifier;
import com.tibco.ax.fw.runtime.transport.recovery.http.IResponder;
import com.tibco.ax.fw.runtime.web.ServletHttpTransport;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.UUIDHexGenerator;
import com.tibco.ax.fw.webengine.app.AppProp;
import com.tibco.ax.fw.webengine.app.ISocketProcessor;
import com.tibco.ax.fw.webengine.app.IWebRequest;
import com.tibco.ax.fw.webengine.app.WebConstants;
import com.tibco.ax.fw.webengine.app.WebEngineException;
import com.tibco.ax.fw.webengine.app.WebListener;
import com.tibco.ax.fw.webengine.ddtp.TunnelDescriptor;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class DMZListener extends WebListener implements WebConstants {
	/**
	 * Header key read from the request headers to pick the business protocol when the URI targets
	 * SFWS.
	 */
	public final static String SFWS_SOAP_ACTION = "soapAction";

	public final static String GNUZIP = "gzip";

	/**
	 * Read buffer size for buffering the body in processContent; each read asks for at most
	 * BUFFER_LENGTH - 1 bytes.
	 */
	public final static int BUFFER_LENGTH = 4096;

	/**
	 * Field of the interior's reply that holds the Java-serialized SyncReply bytes read by
	 * processReply.
	 */
	public final static String SYNC_REPLY = "syncReply";

	/**
	 * Field of the outgoing request that carries the reply closure, the prefix below plus the
	 * transaction id.
	 */
	public final static String DMZ_CLOSURE = "dmz-closure";

	public final static String DMZ_CONFIRMATION = "confirmation";

	public final static String GATEWAY_TRANSPORT = "gatewaytransport";

	/**
	 * Prefix plus the transaction id forms the RV closure, the transport's gateway id and the
	 * tunnel id looked up for streamed replies; e.g. txID abc gives dmzmsh-msg-reply-abc in all
	 * three places.
	 */
	public final static String DMZMSH_MSG_REPLY_PREFIX = "dmzmsh-msg-reply-";

	/**
	 * Fields of a confirmation message: the closure echoes the SyncReply's confirmation id and the
	 * payload is a serialized Confirmation.
	 */
	public final static String DMZ_CONFIRMATION_CLOSURE = "dmz-confirmation-closure";

	public DMZListener(String workDir, BCTrace bcTrace, AppProp appProp) {
		super(workDir, bcTrace, appProp);
	}

	public ISocketProcessor getProcessor() {
		return super.getProcessor();
	}

	protected String getTransportType(IWebRequest request)
			throws RuntimeTransportException {
		return super.getTransportType(request);
	}

	protected String getHeaderAsString(IWebRequest request) {
		return super.getHeaderAsString(request);
	}

	public void getRecoveryReq(IWebRequest request) throws IOException {
		super.getRecoveryReq(request);
	}

	public void getReconfigReq(IWebRequest request) throws IOException {
		super.getReconfigReq(request);
	}

	/**
	 * A GET is answered at once with a 200 HTML page showing the current time and the gateway
	 * version, and the connection is marked to close; every method, GET included, then goes on
	 * into the base header handling.
	 */
	public void getHeader(IWebRequest request) throws IOException {

		String m = request.getMethod();

		if (m.equals("GET")) {
			request.setCloseConnection(true);
			request.sendReply(
					HttpServletResponse.SC_OK,
					null,
					null,
					"<HTML><TITLE>OK</TITLE><BODY>"
							.concat("<FONT face='arial' color='black'><B>Service requested at ")
							.concat(new Date().toString())
							.concat("</B></FONT><BR><BR>")
							.concat("<FONT size='-2'><B><I>(Powered by ")
							.concat(BCRuntimeVersion.GatewayServer())
							.concat(")</I></B></FONT>")
							.concat("</FONT></BODY></HTML>"), null);
		}
		super.getHeader(request);
	}

	protected RecoveryDescriptor checkin(String method, String fileSpec,
			Map headers, IResponder request, InputStream sis) {
		return super.checkin(method, fileSpec, headers, request, sis);
	}

	public void getData(IWebRequest request) throws Exception {
		// The fresh id tags every log line of this request and also names the reply closure and
		// the tunnel for a streamed reply.
		String txID = UUIDHexGenerator.newUUID();

		StringBuffer msg = new StringBuffer("TxID: ");
		msg.append(txID).append(" Request Begin {");
		msg.append("\r\n\tRemote Addr: ").append(request.getRemoteAddress())
				.append("/").append(request.getRemotePort());
		msg.append("\r\n\tProtocol: ").append(request.getProtocolAsString())
				.append("/").append(request.getProtocolVersionAsString());
		msg.append("\r\n\tRequest Character Encoding: ").append(
				request.getCharacterEncoding()).append("\r\n}");
		mTrace.info(msg.toString());

		ServletHttpTransport httpTrans = null;
		boolean errored = false;
		try {
			try {
				// A DMZException carries its own HTTP status and message (406 for unsupported
				// encodings or length mismatch, 403 for weak ciphers, 500 for certificate
				// encoding); any other B2BException gets a generic 500.
				httpTrans = makeTransport(request, txID);
			} catch (DMZException ex) {
				mTrace.trace(BCTraceLevel.WARN, String.format(
						"TxID: %s make transport failed.", txID), ex);
				request.sendReply(ex.getErrorCode(), ex.getMessage());
				errored = true;
				return;
			} catch (B2BException ex) {
				mTrace.trace(BCTraceLevel.WARN, String.format(
						"TxID: %s make transport failed.", txID), ex);
				request.sendReply(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
						"Make transport failed.");
				errored = true;
				return;
			}

			mTrace.info(String.format("TxID: %s Sending Message(DMZ2MSH-RV).",
					txID));
			TibrvMsg rvMsg = new TibrvMsg();
			// The interior replies using this closure, and processReply finds a streamed reply's
			// tunnel under the same string.
			String replyClosure = DMZMSH_MSG_REPLY_PREFIX.concat(txID);
			try {
				rvMsg.add(DMZ_CLOSURE, replyClosure);
				rvMsg.add(GATEWAY_TRANSPORT, httpTrans.serialize());
				// The subject is chosen by the cluster name that makeTransport took from the
				// smart-route decision, so the request goes to the interior node that routing
				// picked.
				rvMsg.setSendSubject(((DMZConfig) getCfg()).getDmzRv()
						.getDmzMshSubject(httpTrans.getClusterName()));

				int waitTime = ((DMZConfig) getCfg()).getRvTimeout();
				mTrace.debug(String
						.format("TxID: %s Sending Rv Message Waiting Timeout: %s seconds.",
								txID, Integer.valueOf(waitTime)));

				// Blocks for up to waitTime, the configured RV timeout in seconds as the log
				// states, and yields null when no reply arrives in time.
				TibrvMsg reply = ((DMZConfig) getCfg()).getDmzRv()
						.getTransport().sendRequest(rvMsg, waitTime);

				if (reply != null) {
					processReply(reply, request, txID);
				} else {
					mTrace.warn(String
							.format("TxID: %s No Response from Interior, timeout occurred in %s seconds.",
									txID, Integer.valueOf(waitTime)));

					request.sendReply(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String
							.format("Request timeout in %s seconds.",
									Integer.valueOf(waitTime)));
					errored = true;
				}
			} catch (TibrvException ex) {
				mTrace.error(ex);
				sendError(request, txID);
				errored = true;
			} catch (IOException ex) {
				mTrace.error(ex);
				sendError(request, txID);
				errored = true;
			} catch (Exception ex) {
				mTrace.error(ex);
				sendError(request, txID);
				errored = true;
			}
		} catch (Throwable throwable) {
			throw throwable;
		}

		mTrace.info(String.format("TxID: %s End.", txID));
		super.getData(request);
	}

	private ServletHttpTransport makeTransport(IWebRequest request, String txID)
			throws IOException, DMZException, B2BException {
		mTrace.debug(String.format("TxID: %s Makeing Transport.", txID));

		long contentLength = request.getContentLength();
		mTrace.debug(String.format("TxID: %s Content-Length %s", txID,
				Long.valueOf(contentLength)));

		// Falls back to DMZasServlet when the config is not a DMZConfig or its GS group is null or
		// empty.
		String dmzName = "DMZasServlet";
		if ((getCfg() instanceof DMZConfig)) {
			dmzName = StringUtils.defaultIfEmpty(((DMZConfig) getCfg())
					.getGSGroup(), dmzName);
		}

		// Same value as the reply closure built in getData, so the transport and the RV message
		// name the same exchange.
		String gwid = DMZMSH_MSG_REPLY_PREFIX.concat(txID);

		String bizProtocol = getBizProtocol(request);

		ServletHttpTransport httpTrans = new ServletHttpTransport(
				request.getProtocolAsString(), bizProtocol, dmzName, gwid,
				((DMZConfig) getCfg()).getTunnelProvider().getSenderAddress());

		mTrace.debug(String.format("TxID: %s Http Content-Type %s", txID,
				request.getContentType()));
		httpTrans.setContentType(request.getContentType());

		httpTrans.setSecure(request.isSecure());
		// The type comes from TLS and client certificates: HTTPSCA when a client certificate chain
		// is present, else SFWS when the URI's last segment is sfws in any case, else HTTPS; plain
		// connections give SFWS or HTTP by the same URI test.
		if (request.isSecure()) {
			X509Certificate[] certChain = request
					.getClientCerts();
			if (certChain != null) {
				try {
					httpTrans.setPeerCertChain(certChain);
				} catch (CertificateEncodingException ex) {
					mTrace.trace(BCTraceLevel.ERROR, String.format(
							"TxID: %s Get encoded form of certificate failed.",
							txID), ex);
					throw new DMZException(
							HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
							"Get encoded form of certificate failed.");
				}
				httpTrans.setType("HTTPSCA");
			} else if (isSFWS(request.getFullUri())) {
				httpTrans.setType("SFWS");
			} else {
				httpTrans.setType("HTTPS");
			}

			// A missing or non-positive key size is logged as a warning, and checkCipherStrength
			// may then refuse the request with 403.
			String cipher_suite = request.getCipherSuite();
			mTrace.debug(String.format("TxID: %s Cipher Suite %s", txID,
					cipher_suite));
			Integer keySize = request.getSymmetricCipherKeySize();
			if ((keySize == null) || (keySize.intValue() <= 0)) {
				mTrace.warn(String
						.format("TxID: %s Cipher Suite %s Cipher Strength %s",
								txID, cipher_suite, keySize));
			}

			checkCipherStrength(keySize, txID);
		} else if (isSFWS(request.getFullUri())) {
			httpTrans.setType("SFWS");
		} else {
			httpTrans.setType("HTTP");
		}

		Map headerMap = new HashMap();
		mTrace.debug(String.format("TxID: %s Processing Headers.", txID));
		// http-version is put first, so a request header mapped to the same name would overwrite
		// it.
		headerMap
				.put("http-version", request.getProtocolVersionAsString());
		// Each header name goes through xrefHeader, turning CGI-style underscore names into
		// hyphenated ones; server-port is also copied onto the transport, and any
		// Transfer-Encoding header is only logged as chunked and forwarded like the rest.
		Iterator h = request.getHeaders().keySet().iterator();
		while ((h != null) && (h.hasNext())) {
			String hName = (String) h.next();
			String header = (String) request.getHeaders().get(hName);
			header = header.trim();
			mTrace.debug(String.format(
					"TxID: %s HttpRequest Header Name: %s Value: %s", txID,
					hName, header));
			if (header != null) {
				String xrefHeaderName = xrefHeader(hName);
				if ("server-port".equalsIgnoreCase(xrefHeaderName)) {
					httpTrans.setServerPort(header);
				} else if ("Transfer-Encoding"
						.equalsIgnoreCase(xrefHeaderName)) {
					mTrace.info(String.format(
							"TxID: %s Transfer-Encoding: chunked", txID));
				}

				headerMap.put(xrefHeaderName, header);
			}
		}

		Map paramMap = new HashMap();
		// Query parameters are decoded into paramMap; decodeParameter swallows errors, so a
		// malformed query leaves whatever was parsed before the failure.
		decodeParameter(txID, request, paramMap);

		// The full URI is URL-decoded as UTF-8, with null becoming an empty string, and stored
		// both as the URI header and on the transport.
		String uri = decode(request.getFullUri());
		mTrace.info(String.format("TxID: %s URI: %s", txID,
				uri));
		headerMap.put("URI", uri);
		httpTrans.setRequestURI(uri);

		mTrace.debug(String.format("TxID: %s processing Content.", txID));

		// getEncodingName throws 406 for any Content-Encoding other than gzip, so processContent
		// sees only gzip or null.
		String encoding = getEncodingName(request, txID);

		// The returned size feeds routing: the actual buffered byte count, the declared
		// Content-Length for an uncompressed tunnel, or -1 for a compressed tunnel.
		contentLength = processContent(request, encoding, contentLength, txID,
				httpTrans, headerMap);

		httpTrans.setHeaders(headerMap);
		httpTrans.setParameters(paramMap);

		mTrace.debug(String.format("TxID: %s Initializing the routing.", txID));

		// With no decision the cluster name is left as the transport holds it.
		IPublicDecision decision = getRouter(request, contentLength, mTrace,
				txID);
		if (decision != null) {
			httpTrans.setClusterName(decision.getSmartID());
		}

		return httpTrans;
	}

	/**
	 * Builds HTTP routing attributes from the request and asks the smart-route client for a
	 * decision; with no router configured it logs a warning and returns null.
	 */
	private IPublicDecision getRouter(IWebRequest request, long messageSize,
			BCTrace trace, String txID) throws DMZException {
		IPublicDecision decision = null;

		IPublicSmartRouteClient router = ((DMZConfig) getCfg())
				.getSmartRoute();
		if (router != null) {
			List atts = new ArrayList();
			IAttribute att = router.getAttribute(BCTransportType.HTTP,
					"public.routing.http.msg.size");

			att.setValue(new Float(messageSize));
			atts.add(att);
			att = router.getAttribute(BCTransportType.HTTP,
					"public.routing.http.msg.islarge");
			// islarge is true once the size reaches the DDTP threshold; e.g. threshold 1000 with a
			// 1000-byte body gives true, while a compressed tunnelled body, passed as -1, gives
			// false.
			att.setValue(messageSize >= ((DMZConfig) getCfg())
					.getDdtpThreshold());
			atts.add(att);
			att = router
					.getAttribute(BCTransportType.HTTP, "public.routing.http.version");
			att.setValue(request.getProtocolVersionAsString());
			atts.add(att);
			att = router.getAttribute(BCTransportType.HTTP,
					"public.routing.http.header.host");
			// Looked up under the lower-case key; a missing Host is sent as an empty string rather
			// than null.
			String host = (String) request.getHeaders().get(
					"Host".toLowerCase());
			att.setValue(host == null ? "" : host);
			atts.add(att);

			// The query part is cut from the app URI, e.g. /x/as2?id=1 becomes /x/as2; a ? at
			// index 0 is not treated as a query start.
			String uri = request.getAppUri();
			if ((StringUtils.isNotEmpty(uri)) && (uri.indexOf("?") > 0)) {
				uri = uri.substring(0, uri.indexOf("?"));
			}
			att = router.getAttribute(BCTransportType.HTTP,
					"public.routing.http.requestUri");
			att.setValue(uri == null ? "" : uri);
			atts.add(att);

			att = router
					.getAttribute(BCTransportType.HTTP, "public.routing.http.query");
			String qs = request.getQueryString();
			att.setValue(qs == null ? "" : qs);
			atts.add(att);

			att = router.getAttribute(BCTransportType.HTTP,
					"public.routing.http.issecure");
			att.setValue(request.isSecure());
			atts.add(att);
			att = router.getAttribute(BCTransportType.HTTP,
					"public.routing.http.isclientauth");
			att.setValue(request.isClientAuth());
			atts.add(att);

			String as2from = (String) request.getHeaders().get(
					"as2-from".toLowerCase());
			// AS2 sender and receiver attributes are added only when those headers are present,
			// and under the AS2_HTTP transport type rather than HTTP.
			if (as2from != null) {
				att = router.getAttribute(BCTransportType.AS2_HTTP,
						"public.routing.http.msg.as2from");
				att.setValue(as2from);
				atts.add(att);
			}
			String as2to = (String) request.getHeaders().get(
					"as2-to".toLowerCase());
			if (as2to != null) {
				att = router
						.getAttribute(BCTransportType.AS2_HTTP, "public.routing.http.msg.as2to");
				att.setValue(as2to);
				atts.add(att);
			}

			IAttribute[] mRouteAtts = (IAttribute[]) atts
					.toArray(new IAttribute[0]);

			IPublicRequest psrReq = router.createRequest(mRouteAtts, trace);
			decision = router.getRoute(psrReq);
		} else {
			trace.warn(String.format("TxID: %s Smart Route is empty.", txID));
		}

		return decision;
	}

	private boolean isTunneled() {
		return ((DMZConfig) getCfg()).isTunnelDmz();
	}

	/**
	 * Either buffers the decoded body into the transport's raw data or hands the stream to a
	 * tunnel, and returns the size used for routing.
	 */
	private long processContent(IWebRequest request, String encoding,
			long contentLength, final String txID,
			ServletHttpTransport httpTrans, Map headerMap) throws IOException,
			DMZException, B2BException {
		long inputStreamDataLength = 0L;

		InputStream iStream = request.getInputStream();
		iStream = getDecodingInputStream(iStream, encoding, txID);
		// The body is buffered when tunnelling is off, or when it is unencoded with a declared
		// length from 1 up to the DDTP threshold; otherwise it goes to the tunnel. E.g. with
		// tunnelling on and threshold 1 MB, an unencoded 500 KB body is buffered, while a gzip
		// body or one of unknown length is tunnelled.
		if (((StringUtils.isEmpty(encoding)) && (contentLength > 0L) && (contentLength <= ((DMZConfig) getCfg())
				.getDdtpThreshold()))
				|| (!isTunneled())) {
			ByteArrayOutputStream oStream = new ByteArrayOutputStream(10240);
			byte[] buff = new byte[BUFFER_LENGTH];
			try {
				iStream = new DataInputStream(iStream);
				// Reads until read returns 0 or -1, appending each chunk to the growing output
				// buffer.
				for (int i = 0; (i = iStream.read(buff, 0, buff.length - 1)) > 0;) {
					oStream.write(buff, 0, i);
				}

				buff = oStream.toByteArray();
				inputStreamDataLength = buff.length;
				// For unencoded bodies with a declared length, the bytes read must match it
				// exactly or the request fails with 406; gzip bodies skip the check because the
				// decompressed size differs from the declared one.
				if ((StringUtils.isEmpty(encoding)) && (contentLength >= 0L)
						&& (inputStreamDataLength != contentLength)) {
					StringBuffer error = new StringBuffer(
							"Expected Content-Length ");

					error.append(contentLength).append(
							" bytes InputStream-Length ").append(
							inputStreamDataLength).append(" bytes.");

					mTrace.warn(String.format("TxID: %s %s", txID,
							error.toString()));

					throw new DMZException(HttpServletResponse.SC_NOT_ACCEPTABLE,
							error.toString());
				}
				// Content-Length is replaced with the decoded byte count so the header matches the
				// raw data sent on.
				headerMap.put("Content-Length", String
						.valueOf(inputStreamDataLength));
				mTrace.debug(String.format(
						"TxID: %s InputStream Content-Length %s bytes.", txID,
						Long.valueOf(inputStreamDataLength)));

				httpTrans.setRawData(buff);

				iStream = null;
				oStream = null;
				buff = null;
			} finally {
				iStream = null;
				oStream = null;
				buff = null;
			}

		} else {
			// The tunnel is named dmz-<sessionId>.dat; the transport's message refers to that id
			// instead of holding bytes, and the stream is handed to the tunnel provider in
			// addTunnelReq.
			boolean compr = request.isCompressed();
			String sid = request.getSessionId();
			StringBuffer id = new StringBuffer("dmz-").append(sid).append(
					".dat");

			httpTrans.getMessage().setMessage(id.toString(), false);
			addTunnelReq(id.toString(), contentLength, iStream, compr);
			// The size of a compressed tunnelled body is not known here, hence -1.
			inputStreamDataLength = compr ? -1L : contentLength;
		}
		return inputStreamDataLength;
	}

	/**
	 * When tunnelling is enabled the stream is returned untouched, so a gzip body stays
	 * compressed; otherwise gzip is unwrapped, and any failure, including the unsupported-encoding
	 * one thrown inside the try, becomes a 406 DMZException with the cause's message.
	 */
	private InputStream getDecodingInputStream(InputStream iEncodingStream,
			String encoding, String txID) throws DMZException {
		if (isTunneled()) {
			return iEncodingStream;
		}
		InputStream unCompressedIStream = iEncodingStream;
		try {
			if ((!StringUtils.isEmpty(encoding))
					&& (encoding.equalsIgnoreCase("gzip"))) {
				unCompressedIStream = CompressionUtil.gunzip(iEncodingStream);
			} else if (encoding != null) {
				throw new DMZException(
						HttpServletResponse.SC_NOT_ACCEPTABLE, String.format(
								"Did not support Inbound Content-Encoding %s",
								encoding));
			}
		} catch (Exception ex) {
			mTrace.trace(BCTraceLevel.ERROR, String.format(
					"TxID: %s uncompress failed.", txID), ex);
			throw new DMZException(HttpServletResponse.SC_NOT_ACCEPTABLE, ex
					.getMessage());
		}
		return unCompressedIStream;
	}

	/**
	 * URL-decodes as UTF-8, so + becomes a space and %2F becomes /; null gives an empty string.
	 */
	private String decode(String string) throws UnsupportedEncodingException {
		return string != null ? URLDecoder.decode(string, "UTF-8") : "";
	}

	/**
	 * Returns gzip in canonical case for a gzip Content-Encoding in any case, null when the header
	 * is absent, and throws 406 for anything else, including identity or an empty value.
	 */
	private String getEncodingName(IWebRequest request, String txID)
			throws DMZException {
		String zipName = null;
		String encodeing = (String) request.getHeaders().get(
				"Content-Encoding".toLowerCase());
		mTrace.debug(String.format("TxID: %s Inbound Content-Encoding %s",
				txID, encodeing));

		if (GNUZIP.equalsIgnoreCase(encodeing)) {
			zipName = GNUZIP;
		} else if (encodeing != null) {
			throw new DMZException(HttpServletResponse.SC_NOT_ACCEPTABLE,
					String
							.format("Did not support Inbound Content-Encoding: %s",
									encodeing));
		}
		return zipName;
	}

	/**
	 * Takes the last path segment before any query, e.g. /app/as2?x=1 gives as2 and /app/ebxml
	 * gives ebxml; for an SFWS URI it is replaced by the result of getProtocolToDispatch on the
	 * soapAction header, which may be null. An exception keeps the value computed so far.
	 */
	private String getBizProtocol(IWebRequest request) {
		String bizProtocol = "";
		String uri = request.getAppUri();
		try {
			if (!StringUtils.isEmpty(uri)) {
				if (uri.indexOf("?") > 0) {
					bizProtocol = uri.substring(
							uri.lastIndexOf("/", uri.indexOf("?")) + 1, uri.indexOf("?"));
				} else {
					bizProtocol = uri.substring(
							uri.lastIndexOf("/") + 1);
				}
			}

			if (isSFWS(uri)) {
				bizProtocol = getProtocolToDispatch((String) request
						.getHeaders().get(SFWS_SOAP_ACTION));
			}
		} catch (Exception ignore) {
		}
		return bizProtocol;
	}

	/**
	 * Splits on & and then on the first =, so a=1=2 maps a to 1=2, a bare flag maps to an empty
	 * string and a repeated name keeps its last value.
	 */
	private void decodeParameter(String txID, IWebRequest request,
			Map paramMap) {
		try {
			String queryString = request.getQueryString();
			if (StringUtils.isNotEmpty(queryString)) {
				StringBuffer msg = new StringBuffer("TxID: ");
				msg.append(txID).append(" Parameters {\r\n");
				String[] params = queryString.split("&");
				for (String param : params) {
					String[] value = param.split("=", 2);
					String name = decode(value[0]);
					String val = value.length > 1 ? decode(value[1]) : "";
					paramMap.put(name, val);
					msg.append("\r\n\t Name: ").append(name).append(
							" Value: ").append(val);
				}
				msg.append("\r\n}");
				mTrace.debug(msg.toString());
			}
		} catch (Exception ignore) {
		}
	}

	/**
	 * Returns the text between the first and second slash, e.g. a/b/c gives b; null when the
	 * action is null, empty or has fewer than two slashes.
	 */
	private String getProtocolToDispatch(String soapaction) {
		String bizprotocol = null;
		if ((soapaction != null) && (soapaction.length() > 0)) {
			int idx = soapaction.indexOf("/");
			if (idx != -1) {
				String prot = soapaction.substring(idx + 1);
				int protidx = prot.indexOf("/");
				if (protidx != -1) {
					bizprotocol = prot.substring(0, protidx);
				}
			}
		}
		return bizprotocol;
	}

	/**
	 * True only when the text after the last slash equals sfws ignoring case, e.g. /dmz/SFWS; a
	 * trailing slash or a query after it gives false.
	 */
	private boolean isSFWS(String uri) {
		boolean isSFWS = false;
		try {
			if (!StringUtils.isEmpty(uri)) {
				String sfws = uri.substring(
						uri.lastIndexOf("/") + 1);
				if ("SFWS".toLowerCase().equalsIgnoreCase(sfws)) {
					isSFWS = true;
				}
			}
		} catch (Exception ignore) {
		}
		return isSFWS;
	}

	/**
	 * Decodes the interior's SyncReply, writes status, headers and payload to the client, and
	 * confirms receipt back to the interior on the reply subject.
	 */
	private void processReply(TibrvMsg rspMsg, IWebRequest request, String txID)
			throws TibrvException, IOException, ClassNotFoundException {
		SyncReply syncRsp = null;
		ByteArrayInputStream iStream = null;
		ObjectInputStream objIStream = null;

		String replySubject = rspMsg.getReplySubject();
		mTrace.info(String.format(
				"TxID: %s Processing reply Message, Subject: %s", txID,
				replySubject));
		byte[] rspBitMsg = null;
		try {
			// A missing field or a different class here raises an exception that getData turns
			// into a 500.
			rspBitMsg = (byte[]) rspMsg.get(SYNC_REPLY);
			iStream = new ByteArrayInputStream(rspBitMsg);

			objIStream = new ObjectInputStream(iStream);
			syncRsp = (SyncReply) objIStream.readObject();
			rspBitMsg = null;
			iStream = null;
			objIStream = null;
		} finally {
			rspBitMsg = null;
			iStream = null;
			objIStream = null;
		}
		String statusCode = syncRsp.getStatusCode();
		String statusMsg = syncRsp.getStatusMsg();
		int validContentLength = -1;
		int retStatus = HttpServletResponse.SC_OK;

		try {
			// A non-numeric status code keeps the default 200.
			retStatus = Integer.parseInt(statusCode);
		} catch (NumberFormatException ignore) {
		}
		mTrace.debug(String.format(
				"TxID: %s Response Status: %s Response Status-Message: %s",
				txID, Integer.valueOf(retStatus), statusMsg));

		String closure = syncRsp.getConfirmationID();
		MessageData replyMsgData = syncRsp.getReplyMsg();
		boolean replyAutoCommitted = false;

		InputStream rspMsgStream = null;
		String refFileName = null;
		// Payload source: a reference names a file opened for streaming (an open failure is only
		// logged and the in-message object is used below instead), a stream message is used as is,
		// and anything else is wrapped from its bytes.
		if (replyMsgData != null) {
			if (replyMsgData.isMsgAReference()) {
				refFileName = replyMsgData.getMsgReference();
				mTrace.debug(String
						.format("TxID: %s Response Message Reference Filename: %s",
								txID, refFileName));
				try {
					rspMsgStream = new BufferedFileInputStream(refFileName);
				} catch (Exception ex) {
					mTrace.trace(BCTraceLevel.ERROR, String.format(
							"TxID: %s Process Response Message Reference Filename %s failed.",txID, refFileName),ex);
				}
			} else if (replyMsgData.isMsgAStream()) {
				mTrace.debug(String.format(
						"TxID: %s Response Message Instance %s", txID,
						replyMsgData.getMessage().getClass().getName()));
				rspMsgStream = (InputStream) replyMsgData.getMessage();
			} else {
				rspMsgStream = new ByteArrayInputStream(replyMsgData
						.getMsgAsBytes());
			}
		} else if (syncRsp.isWillStream()) {
			replyAutoCommitted = true;
			TunnelDescriptor td = getTunnelDescriptor(DMZMSH_MSG_REPLY_PREFIX
					.concat(txID));
			td.setExpSize(validContentLength);
			sendConfirmation(closure, replySubject, txID);
			td.getNotifier().consumerWait();
			request.sendReply(retStatus, statusMsg, syncRsp.getHeadersMap(),
					td.getResponseInputStream(), null);

		}

		// Non-streamed replies confirm through postReply, which skips the confirmation when the
		// reply subject is empty.
		if (!replyAutoCommitted) {
			postReply(closure, replySubject, txID);
			// The reference file is removed only when the reply sets deleteFile; a failure to
			// delete is only logged.
			if ((syncRsp.getDeleteFile()) && (!StringUtils.isEmpty(refFileName))) {
				try {
					File temp = new File(refFileName);
					temp.delete();
				} catch (Exception ex) {
					mTrace.trace(BCTraceLevel.WARN, String.format(
							"TxID: %s delete reference file '%s' failed.",
							txID, refFileName), ex);
				}
			}

			// No payload and no streaming: only status, message and headers are sent.
			if (replyMsgData == null) {
				request.sendReply(retStatus, statusMsg, syncRsp.getHeadersMap());
			} else {
				Object data = ((refFileName != null) && (rspMsgStream != null)) ? rspMsgStream
						: replyMsgData.getMessage();
				String stringData = null;
				InputStream streamData = null;

				if ((data instanceof String)) {
					stringData = (String) data;
				} else if ((data instanceof InputStream)) {
					streamData = (InputStream) data;
				} else if ((data instanceof byte[])) {
					streamData = new ByteArrayInputStream(
							(byte[]) data);
				} else {
					// Any other payload type raises an IOException, which getData answers with a
					// 500.
					throw new IOException("Invalid response payload type: "
							+ data.getClass().getName());
				}

				Map hm = syncRsp.getHeadersMap();
				try {
					if (stringData != null) {
						request.sendReply(retStatus, statusMsg, hm, stringData,
								null);
					} else if (streamData != null) {
						request.sendReply(retStatus, statusMsg, hm, streamData,
								null);
					}
				} finally {
					// Only the file stream opened from the reference is closed here; streams
					// supplied by the reply object are not closed in this method.
					if ((refFileName != null) && (rspMsgStream != null)) {
						rspMsgStream.close();
					}
				}
			}

		}

		syncRsp = null;
	}

	/**
	 * Sends a generic 500; a failure to send it is only logged, so callers never see a second
	 * exception.
	 */
	private void sendError(IWebRequest request, String txID) {
		try {
			request.sendReply(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
					"Request processing failed.");
		} catch (Exception ex) {
			mTrace.trace(BCTraceLevel.WARN, String.format(
					"TxID: %s send error reply failed.", txID), ex);
		}
	}

	/**
	 * Confirms the reply to the interior unless the reply subject is null or empty, in which case
	 * it only warns.
	 */
	private void postReply(String closure, String sbuject, String txID) {
		mTrace.debug(String.format("TxID: %s posting reply.", txID));
		if ((sbuject == null) || (sbuject.length() == 0)) {
			mTrace.warn(String.format("TxID: %s Reply Subject is empty.", txID));
			return;
		}

		sendConfirmation(closure, sbuject, txID);
		mTrace.info(String.format("TxID: %s posted reply message.", txID));
	}

	/**
	 * Streams the input as a 200 only when available() reports bytes, otherwise logs an error;
	 * exceptions are logged, not rethrown.
	 */
	private int outputMessage(InputStream iStream, IWebRequest request,
			String txID) {
		int contentLength = 0;
		try {
			int cl = iStream.available();
			if (cl > 0) {
				request.sendReply(HttpServletResponse.SC_OK, null, null,
						iStream, null);
			} else {
				mTrace.error(String.format(
						"TxID: %s Response message unavailable.", txID));
			}
		} catch (Exception ex) {
			mTrace.trace(BCTraceLevel.ERROR, String.format(
					"TxID: %s process output message failed.", txID), ex);
		}
		return contentLength;
	}

	/**
	 * Sends an RV message to the given subject, without waiting for an answer, carrying the
	 * closure and a serialized 200 OK Confirmation; any failure is logged and not rethrown, so the
	 * HTTP side continues regardless.
	 */
	private void sendConfirmation(String closure, String subject, String txID) {
		try {
			TibrvMsg rvMsg = new TibrvMsg();
			Confirmation conf = new Confirmation(Integer
					.toString(HttpServletResponse.SC_OK), "OK");

			ByteArrayOutputStream oStream = new ByteArrayOutputStream(4096);
			ObjectOutput oObject = new ObjectOutputStream(oStream);
			oObject.writeObject(conf);
			oObject.close();
			rvMsg.add(DMZ_CONFIRMATION_CLOSURE, closure);
			rvMsg.add(DMZ_CONFIRMATION, oStream.toByteArray());
			rvMsg.setSendSubject(subject);
			((DMZConfig) getCfg()).getDmzRv().getTransport().send(rvMsg);
		} catch (Exception ex) {
			mTrace.trace(BCTraceLevel.ERROR, String.format(
					"TxID: %s post reply message failed.", txID), ex);
		}
	}

	protected void handleAuthentication(Map headers) throws Exception {
		super.handleAuthentication(headers);
	}

	protected void handleAuthentication(Map headers, IAuthenticator customAuth)
			throws Exception {
		super.handleAuthentication(headers, customAuth);
	}

	public boolean isRecoverable() {
		return super.isRecoverable();
	}

	public RecoveryIdentifier getRecoveryID() {
		return super.getRecoveryID();
	}

	public String getAdvisory() {
		return super.getAdvisory();
	}

	public void setAdvisory(String adv) {
		super.setAdvisory(adv);
	}

	public void clearAdvisory() {
		super.clearAdvisory();
	}

	protected boolean as2HandlingRequired(Map headers) {
		return super.as2HandlingRequired(headers);
	}

	protected void reloadCfg(IWebRequest request) throws IOException {
		super.reloadCfg(request);
	}

	/**
	 * Formats the closure, subject, business protocol, transport type, URI and cluster name of an
	 * outgoing request into one debug entry; errors are logged instead of thrown.
	 */
	private void debugRvMessage(String txID, ServletHttpTransport httpTrans,
			TibrvMsg rvMsg, String replyClosure) {
		try {
			StringBuffer buff = new StringBuffer("TxID: ");
			buff.append(txID).append(" Send RV Message {").append(
					"\n\tClosure    = ").append(replyClosure).append(
					"\n\tSubject    = ").append(rvMsg.getSendSubject()).append(
					"\n\tbizProtocal= ").append(
					httpTrans.getBusinessProtocol()).append(
					"\n\tSecure     = ").append(httpTrans.getType()).append(
					"\n\tURI        = ").append(httpTrans.getRequestURI())
					.append("\n\tClusterName= ").append(
							httpTrans.getClusterName()).append("\n}");

			mTrace.debug(buff.toString());
		} catch (Exception e) {
			mTrace.error(e);
		}
	}

	/**
	 * Registers the body stream with the tunnel provider under the given id and starts a thread
	 * that waits as producer on the tunnel's notifier, so the calling thread is not the one
	 * blocked in producerWait.
	 */
	protected TunnelDescriptor addTunnelReq(String id, long size,
			final InputStream is, boolean compressed) throws WebEngineException {
		final TunnelDescriptor td = ((DMZConfig) getCfg()).getTunnelProvider()
				.addTunnel(id, size, is, compressed);
		Thread tunnelThread = new Thread(new Runnable() {
			public void run() {
				td.getNotifier().producerWait(true);
			}
		});
		tunnelThread.start();
		return td;
	}

	/**
	 * Looks up a tunnel by id; processReply passes the reply closure as that id.
	 */
	protected TunnelDescriptor getTunnelDescriptor(String id) {
		return ((DMZConfig) getCfg()).getTunnelProvider().getTunnel(id);
	}

	/**
	 * Maps CGI-style underscore names, matched in any case, to hyphenated lower-case names, e.g.
	 * CONTENT_TYPE gives content-type; any other name is returned unchanged with its original
	 * case.
	 */
	protected String xrefHeader(String header) {
		String x = header.toLowerCase();

		if ("content_length".equals(x)) {
			return "content-length";
		}
		if ("content_type".equals(x)) {
			return "content-type";
		}
		if ("user_agent".equals(x)) {
			return "user-agent";
		}
		if ("server_port_secure".equals(x)) {
			return "server-port-secure";
		}
		if ("server_protocol".equals(x)) {
			return "server-protocol";
		}
		if ("server_port".equals(x)) {
			return "server-port";
		}
		if ("server_name".equals(x)) {
			return "server-name";
		}
		if ("remote_host".equals(x)) {
			return "remote-host";
		}
		if ("remote_addr".equals(x)) {
			return "remote-addr";
		}
		if ("request_method".equals(x)) {
			return "request-method";
		}
		if ("query_string".equals(x)) {
			return "query-string";
		}
		return header;
	}

	/**
	 * A configured minimum of 0 or less disables the check; otherwise a missing key size or one
	 * below the minimum is refused with 403, e.g. a minimum of 128 rejects a 56-bit suite and
	 * accepts 256.
	 */
	protected void checkCipherStrength(Integer keySize, String txID)
			throws DMZException {
		mTrace.debug(String.format("TxID: %s Cipher Strength %s", txID,
				keySize));

		DMZConfig cfg = (DMZConfig) getCfg();
		if ((cfg.getHttpsCipherStrength() > 0)
				&& ((keySize == null) || (keySize.intValue() < cfg
						.getHttpsCipherStrength()))) {
			throw new DMZException(HttpServletResponse.SC_FORBIDDEN, String
					.format(
							"403.5 HTTPS Request Cipher Strength is %s-Bit. Required Minimum HTTPS Server Encryption Strength: %s.",
							keySize, cfg.getHttpsCipherStrengthDesc()));
		}
	}
}
