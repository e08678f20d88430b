/*
 * Turns one inbound gateway message into HTTP-style request fields, headers and message content
 * for three kinds of input. For type "SFWS_POLLED", init reads a poller HashMap into partner,
 * protocol and ID fields. A SyncReply supplies its header map and reply message. An XiNode
 * supplies a TransportData element: URL-decoded request fields, raw header text parsed into
 * lower-cased keys, content from the binary buffer or a file name, and, for type "SFWS", a
 * certificate chain. The infer* methods, header getters and getAuthProps read the fields init
 * fills.
 */
package com.tibco.plugin.runtime.om.transport.gateway;

import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.props.AS2Props;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.auth.props.UserPwdProps;
import com.tibco.ax.fw.runtime.bcws.impl.IBCWSConstants;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.transport.GtwyTransportException;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.BufferPoint;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.MimeUtility;

public class OmSfwsTransport extends OmGatewayTransport implements HttpTransport, RuntimeConstants, IBCWSConstants,
		Serializable {

	static final long serialVersionUID = 1911010206640047052L;

	protected String mVersion;
	protected String mRequestURI;
	protected String mCommand;
	protected String mQueryString;
	protected int mPort;
	protected HashMap mHeaders;
	protected String mCipherSuite;
	protected Object[] mPeerCertChain;

	// SFWS polling message constants
	public static final String SFWS_TPNAME = "TPName";

	public static final String SFWS_TPID = "TPID";

	public static final String SFWS_TPDOMAIN = "TPDomain";

	public static final String SFWS_HOSTNAME = "HostName";

	public static final String SFWS_HOSTID = "HostID";

	public static final String SFWS_HOSTDOMAIN = "HostDomain";

	public static final String SFWS_PROTOCOL = "ProtocolName";

	public static final String SFWS_TRANSID = "TransactionID";

	public static final String SFWS_USER_TRANSID = "UserTransID";

	public static final String SFWS_CORRELATIONID = "CorrelationID";

	public static final String SFWS_OPERATIONID = "OperationID";

	public static final String SFWS_PAYLOAD = "Payload";

	public static final String SFWS_FILEREF = "FileRef";

	public static final String SFWS_ACTION_TYPE = "ActionType";

	public static final String SFWS_STATUS = "Status";

	public static final String SFWS_SOAP_ACTION = "soapAction";

	protected String mFromPartner;
	protected String mToPartner;
	protected String mOperationID;
	protected String mCorrelationID;
	protected String mUserTransID;
	protected String mFromPartnerID;
	protected String mFromPartnerDomain;
	protected String mToPartnerID;
	protected String mToPartnerDomain;
	protected boolean mFileRef = false;
	protected String mActionType;
	protected String mStatus;

	/**
	 * Returns the correlation ID associated with this transaction.
	 * 
	 * @return correlation ID.
	 */
	public String getCorrelationID() {
		// The polled getters return null for every other type, since only
		// createMessageDataFromPoller sets these fields.
		return (getType().equals("SFWS_POLLED") ? mCorrelationID : null);
	}

	public String getActionType() {
		return (getType().equals("SFWS_POLLED") ? mActionType : null);
	}

	public String getStatus() {
		return (getType().equals("SFWS_POLLED") ? mStatus : null);
	}

	public String getUserTransID() {
		return (getType().equals("SFWS_POLLED") ? mUserTransID : null);
	}

	/**
	 * Returns the trading partner domain associated with this transaction.
	 * 
	 * @return Domain of the trading partner associated with this transaction.
	 */
	public String getTPDomain() {
		return (getType().equals("SFWS_POLLED") ? mFromPartnerDomain : null);
	}

	/**
	 * Returns the trading partner ID associated with this transaction.
	 * 
	 * @return ID of the trading partner associated with this transaction.
	 */
	public String getTPID() {
		return (getType().equals("SFWS_POLLED") ? mFromPartnerID : null);
	}

	/**
	 * Returns the host domain associated with this transaction.
	 * 
	 * @return Domain of the host associated with this transaction.
	 */
	public String getHostDomain() {
		return (getType().equals("SFWS_POLLED") ? mToPartnerDomain : null);
	}

	/**
	 * Returns the host ID associated with this transaction.
	 * 
	 * @return ID of the host domain associated with this transaction.
	 */
	public String getHostID() {
		return (getType().equals("SFWS_POLLED") ? mToPartnerID : null);
	}

	public boolean isClientAuthDeferred() {
		return true;
	}

	public int getPort() {
		return mPort;
	}

	public String getHTTPVersion() {
		return mVersion;
	}

	public String getRequestURI() {
		return mRequestURI;
	}

	public String getHeader(String headerName) {
		// Keys are lower-cased when headers come from an XiNode, so callers must pass names such
		// as "content-type". Keys copied from a SyncReply keep their original case.
		return (String) mHeaders.get(headerName);
	}

	public HashMap getHeaders() {
		return mHeaders;
	}

	public Object getPeerCert() {
		// Needs a chain filled by extractSecurityInfo. That happens only for type "SFWS" when a
		// CertificateToken element is present.
		return mPeerCertChain[0];
	}

	public Object[] getPeerCertChain() {
		return mPeerCertChain;
	}

	public String toString() {
		return super.toString() + ", port=" + mPort + ", requestURI=" + mRequestURI + ", httpVersion=" + mVersion
				+ ", headers=" + mHeaders;
	}

	public OmSfwsTransport(String type, Object transportData, BufferPoint binaryContent, BCTrace trace)
			throws RuntimeTransportException {
		super(type, transportData, binaryContent, trace);
	}

	protected MessageData init(BCTrace trace) throws GtwyTransportException {
		super.init(trace);
		MessageData retVal = null;
		// Polled messages return here. mHeaders is never set for them, and the route-attribute
		// step at the end is skipped.
		if (getType().equals("SFWS_POLLED")) {
			return createMessageDataFromPoller();
		}
		Hashtable<String, String> table;
		// Every SyncReply header is copied. The four request fields are matched without regard to
		// case and, unlike the XiNode branch, are not URL-decoded.
		if (mRawMsg instanceof SyncReply) {
			SyncReply messageFromMFT = (SyncReply) mRawMsg;
			table = messageFromMFT.getHeadersMap();

			mHeaders = new HashMap();

			for (Iterator<Map.Entry<String, String>> it = table.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String> e = it.next();
				mHeaders.put(e.getKey(), e.getValue());
				if (e.getKey().equalsIgnoreCase("RequestURI")) {
					mRequestURI = e.getValue();
				} else if (e.getKey().equalsIgnoreCase("HTTPVersion")) {
					mVersion = e.getValue();
				} else if (e.getKey().equalsIgnoreCase("QueryString")) {
					mQueryString = e.getValue();
				} else if (e.getKey().equalsIgnoreCase("Command")) {
					mCommand = e.getValue();
				}
			}

			retVal = messageFromMFT.getReplyMsg();

		}
		// This check is independent of the SyncReply one. If mRawMsg is neither type, retVal stays
		// null.
		if (mRawMsg instanceof XiNode) {
			XiNode root = (XiNode) mRawMsg;
			XiNode opRoot = XiChild.getChild(root, ExpandedName.makeName("TransportData"));
			try {
				mRequestURI = URLDecode(XiChild.getString(opRoot, ExpandedName.makeName("RequestURI")));
				mCommand = URLDecode(XiChild.getString(opRoot, ExpandedName.makeName("Command")));
				mQueryString = URLDecode(XiChild.getString(opRoot, ExpandedName.makeName("QueryString")));
				mVersion = URLDecode(XiChild.getString(opRoot, ExpandedName.makeName("HTTPVersion")));
			} catch (UnsupportedEncodingException uee) {
				throw new GtwyTransportException("URL decoding failed", uee);
			}
			// mVersion must already be set, because extractHeaders skips the request line by
			// finding the HTTP version text in the raw header.
			String rawHeader = XiChild.getString(opRoot, ExpandedName.makeName("Header"));
			mHeaders = extractHeaders(rawHeader);
			try {
				processHeaders(mHeaders);
			} catch (UnsupportedEncodingException uue) {
				throw new GtwyTransportException("File name decoding failed", uue);
			}
			retVal = extractContent(opRoot);
			// Certificates are read only for plain "SFWS". Other non-polled types get no peer
			// chain.
			if (getType().equals("SFWS")) {
				extractSecurityInfo(opRoot);
			}

		}

		// With routing on, the route attributes become an empty array rather than staying unset.
		if (bRouterEnabled) {
			mRouteAtts = new Vector<IAttribute>().toArray(new IAttribute[0]);
		}
		return retVal;
	}

	// create raw message data
	private MessageData createMessageDataFromPoller() {
		MessageData retVal = null;
		HashMap map = (HashMap) mRawMsg;
		mBusinessProtocol = (String) map.get(SFWS_PROTOCOL);
		mFromPartner = (String) map.get(SFWS_TPNAME);
		mToPartner = (String) map.get(SFWS_HOSTNAME);
		mFromPartnerDomain = (String) map.get(SFWS_TPDOMAIN);
		mFromPartnerID = (String) map.get(SFWS_TPID);
		mToPartnerDomain = (String) map.get(SFWS_HOSTDOMAIN);
		mToPartnerID = (String) map.get(SFWS_HOSTID);
		mOperationID = (String) map.get(SFWS_OPERATIONID);
		Object payload = map.get(SFWS_PAYLOAD);
		String fileRef = (String) map.get(SFWS_FILEREF);
		// Only the exact, case-sensitive string "true" sets the file-reference flag. Any other
		// value, or none, leaves it false.
		if ("true".equals(fileRef)) {
			mFileRef = true;
		}
		mMessageID = (String) map.get(SFWS_TRANSID);
		mCorrelationID = (String) map.get(SFWS_CORRELATIONID);
		mUserTransID = (String) map.get(SFWS_USER_TRANSID);
		mActionType = (String) map.get(SFWS_ACTION_TYPE);
		mStatus = (String) map.get(SFWS_STATUS);
		retVal = new MessageData();
		retVal.setMessage(payload);
		retVal.setPreferredOpID(mOperationID);
		return retVal;
	}

	/**
	 * Rewrites the filename or name parameter only when it is a MIME encoded-word. Headers that
	 * are absent or blank are left untouched.
	 */
	private void processHeaders(HashMap headers) throws UnsupportedEncodingException {
		String disp = (String) headers.get("Content-Disposition");
		if (disp != null && disp.trim().length() > 0) {
			disp = convertHeader("filename=", disp);
			headers.put("Content-Disposition", disp);
		}
		String name = (String) headers.get("Content-Type");
		if (name != null && name.trim().length() > 0) {
			name = convertHeader("name=", name);
			headers.put("Content-Type", name);
		}
	}

	/**
	 * Everything after the key up to the end of the value is taken as the name. Surrounding quotes
	 * are stripped first. For "attachment; filename=report.txt" the name does not start with "=?",
	 * so the value is returned unchanged. An encoded-word is decoded with MimeUtility and
	 * re-quoted after the key. The key "name=" also matches inside "filename=".
	 */
	private String convertHeader(String key, String value) throws UnsupportedEncodingException {
		int pos = value.indexOf(key);
		if (pos < 0) {
			return value;
		}
		pos += key.length();
		String fn = value.substring(pos);
		if (fn.startsWith("\"") && fn.endsWith("\"")) {
			fn = fn.substring(1, (fn.length() - 1));
		}
		if (fn.startsWith("=?")) {
			fn = MimeUtility.decodeText(fn);
		} else {
			return value;
		}
		return value.substring(0, pos) + "\"" + fn + "\"";
	}

	/**
	 * For non-polled types the result comes from the soapAction header. Without a usable header it
	 * falls back to whatever mBusinessProtocol already holds.
	 */
	public String inferBusinessProtocol() {
		String businessProtocol = null;
		if (getType().equals("SFWS_POLLED")) {
			return mBusinessProtocol;
		}

		businessProtocol = "SFWS";
		businessProtocol = getProtocolToDispatch();

		return businessProtocol;
	}

	/**
	 * Tried in order: the polled field, an "operationid" header, an operationID query parameter,
	 * then the subject header. If all fail, the fixed "BC/1.0/Notify" is returned.
	 */
	public String inferOperationID() {
		if (getType().equals("SFWS_POLLED")) {
			return mOperationID;
		} else if (mHeaders.containsKey("operationID".toLowerCase())) {
			return (String) mHeaders.get("operationID".toLowerCase());
		}

		String opID;
		if ((opID = inferFromQueryString("operationID")) != null) {
			return opID;
		}

		if (mHeaders.containsKey("subject".toLowerCase())) {
			String subject = (String) mHeaders.get("subject".toLowerCase());
			if ((opID = inferOperationIDFromSubject(subject)) != null) {
				return opID;
			}
		}

		return "BC/1.0/Notify";
	}

	/**
	 * The key is matched without regard to case, and the first match wins. Tokens without "=" are
	 * skipped. For "fromTp=A&toTp=B" and key "toTp" the result is "B". With no query string or no
	 * match it returns null. The value is not decoded here.
	 */
	public String inferFromQueryString(String key) {
		String value = null;
		if (mQueryString != null) {
			StringTokenizer st = new StringTokenizer(mQueryString, "&");
			String token = null;
			int idx = -1;
			while (st.hasMoreTokens()) {
				token = st.nextToken();
				idx = token.indexOf("=");

				if (idx >= 0) {
					if (token.substring(0, idx).equalsIgnoreCase(key)) {
						value = token.substring(idx + 1, token.length());
						break;
					}
				}
			}
		}
		return value;
	}

	/**
	 * The header takes precedence over the query string. extractHeaders never stores empty values,
	 * so an empty header is treated as absent.
	 */
	public String inferFromPartner() {
		if (getType().equals("SFWS_POLLED")) {
			return mFromPartner;
		}

		String fromPartner = null;
		if (mHeaders.containsKey("fromTp".toLowerCase())) {
			fromPartner = (String) mHeaders.get("fromTp".toLowerCase());
		} else {
			fromPartner = inferFromQueryString("fromTp");
		}

		return fromPartner;
	}

	public String inferToPartner() {
		if (getType().equals("SFWS_POLLED")) {
			return mToPartner;
		}

		String toPartner = null;
		if (mHeaders.containsKey("toTp".toLowerCase())) {
			toPartner = (String) mHeaders.get("toTp".toLowerCase());
		} else {
			toPartner = inferFromQueryString("toTp");
		}

		return toPartner;
	}

	/**
	 * The text after the first occurrence of mVersion is split on CR and LF characters, so blank
	 * lines vanish. Each line's key is the text before its first colon, lower-cased and trimmed.
	 * For "POST /x HTTP/1.1\r\nHost: a:80" the result is {"host"="a:80"}. Lines without a colon or
	 * with empty values are dropped, and a repeated key keeps its last value.
	 */
	private HashMap extractHeaders(String rawHeader) {
		HashMap headers = new HashMap();
		String headerAtts = rawHeader.substring((rawHeader.indexOf(mVersion) + mVersion.length()), rawHeader.length());
		StringTokenizer attPairs = new StringTokenizer(headerAtts, "\r\n");
		String hdrAttPair = null, attKey = null, attValue = null;
		int idx = -1;
		while (attPairs.hasMoreTokens()) {
			hdrAttPair = attPairs.nextToken();
			idx = hdrAttPair.indexOf(":");
			if (idx != -1) {
				attKey = hdrAttPair.substring(0, idx).toLowerCase().trim();
				attValue = hdrAttPair.substring(idx + 1, hdrAttPair.length()).trim();
			}

			if (attValue != null && attValue.length() > 0)
				headers.put(attKey, attValue);

			hdrAttPair = null;
			attKey = null;
			attValue = null;
			idx = -1;
		}

		return headers;
	}

	/**
	 * Bytes are decoded to a String only when a content type other than application/octet-stream
	 * and a charset are both known. Otherwise they stay raw. For "text/xml; charset=UTF-8" the
	 * type is "text/xml" and the content becomes a UTF-8 string.
	 */
	private MessageData extractContent(XiNode opRoot) throws GtwyTransportException {
		MessageData data = null;
		Exception exp = null;
		if (mBinaryContent != null) {
			try {
				byte[] content = mBinaryContent.mBuf;
				if (content != null && content.length > 0) {
					String contentTypeHeader = getHeader("content-type");
					String encoding = null;
					String contentType = null;
					if (contentTypeHeader != null) {
						contentType = parseContentType(contentTypeHeader);
						encoding = parseEncoding(contentTypeHeader);
					} else {
						// With no Content-Type header, the type and encoding are inferred from the
						// bytes themselves.
						contentType = RuntimeUtils.sInferContentType(content);
						encoding = RuntimeUtils.sGetEncoding(new String(content));
					}
					if (contentType == null || "application/octet-stream".equals(contentType) || encoding == null) {
						data = new MessageData(content);
					} else {
						String string = new String(content, encoding);
						data = new MessageData(string);
						data.setEncoding(encoding);
					}
					if (contentType != null) {
						data.setContentType(contentType);
					}
				}
			} catch (IOException ex) {
				exp = ex;
			}
		}

		// When there are no bytes, or decoding threw an IOException, a FileName element is used
		// instead. If that is also absent, the saved exception (possibly null) is wrapped and
		// thrown.
		if (data == null) {
			String fileName = XiChild.getString(opRoot, ExpandedName.makeName("FileName"));
			if (fileName != null) {
				data = new MessageData(fileName, true);
			} else {
				throw new GtwyTransportException("Error while extracting content", exp);
			}
		}
		return data;
	}

	private void extractSecurityInfo(XiNode opRoot) throws GtwyTransportException {

		// A missing Context, SecurityContext or CertificateToken element leaves mPeerCertChain
		// unchanged.
		XiNode context = XiChild.getChild(opRoot, ExpandedName.makeName("Context"));
		XiNode secContext = (context == null) ? null : XiChild.getChild(context,
				ExpandedName.makeName("SecurityContext"));
		XiNode certToken = (secContext == null) ? null : XiChild.getChild(secContext,
				ExpandedName.makeName("CertificateToken"));

		if (certToken != null) {
			XiNode certChain = XiChild.getChild(certToken, ExpandedName.makeName("CertificateChain"));
			Iterator certs = XiChild.getIterator(certChain, ExpandedName.makeName("Certificate"));
			int certCnt = XiChild.getChildCount(certChain, ExpandedName.makeName("Certificate"));

			// The array is sized from the child count and filled in iteration order. i starts at
			// -1 and is pre-incremented, so the first certificate lands at index 0.
			mPeerCertChain = new Object[certCnt];
			int i = -1;
			XiNode cert = null, x509Cert = null;
			while (certs.hasNext()) {
				cert = (XiNode) certs.next();
				x509Cert = XiChild.getChild(cert, ExpandedName.makeName("X509Certificate"));
				try {
					// Each Encoded value is cast to base64 binary. A failed cast aborts the whole
					// chain with a GtwyTransportException.
					mPeerCertChain[++i] = XiChild.getChild(x509Cert, ExpandedName.makeName("Encoded")).getAtomicValue().castAsBase64Binary();
				} catch (XmlAtomicValueCastException cce){
					throw new GtwyTransportException("Error fetching Partner certificate for https/ca request", cce);					
				}
			}
		}

	}

	private String parseContentType(String headerValue) {
		int semi = headerValue.indexOf(";");
		if (semi != -1) {
			return headerValue.substring(0, semi);
		}
		return headerValue;
	}

	/**
	 * Only the first parameter after the first semicolon is checked. "text/plain;
	 * charset=\"ISO-8859-1\"" yields ISO-8859-1 once the quotes are blanked and trimmed.
	 * "text/plain; format=flowed; charset=UTF-8" yields null.
	 */
	private String parseEncoding(String headerValue) {
		String encoding = null;
		int semi = headerValue.indexOf(";");
		if (semi != -1) {
			String afterSemi = headerValue.substring(semi + 1);
			int eqls = afterSemi.indexOf("=");
			if (eqls == -1) {
				return encoding;
			}
			String afterSemiBeforeEquals = afterSemi.substring(0, eqls).trim();
			String value = afterSemi.substring(eqls + 1);
			if (afterSemiBeforeEquals.equalsIgnoreCase(CHARSET)) {
				encoding = value.replace('"', ' ').trim();
			}
		}
		return encoding;
	}

	private static final String CHARSET = "charset";

	/**
	 * Decodes as UTF-8, so "+" becomes a space and %XX sequences become characters. Null passes
	 * through as null.
	 */
	private String URLDecode(String string) throws UnsupportedEncodingException {
		return string != null ? URLDecoder.decode(string, "UTF-8") : null;
	}

	public boolean supportsAuthentication() {
		return true;
	}

	/**
	 * Schemes other than user/password and AS2 get null.
	 */
	public AuthProps getAuthProps(AuthScheme scheme) throws AuthenticationException {

		if (scheme == AuthScheme.AUTH_USERPWD) {
			return handleBasicAuth();
		} else if (scheme == AuthScheme.AUTH_AS2) {
			return handleAs2Auth();
		}
		return null;
	}

	/**
	 * The header must be exactly "Basic <token>", split on a single space. The scheme is
	 * compared without regard to case.
	 */
	private AuthProps handleBasicAuth() throws AuthenticationException {
		String auth = (String) mHeaders.get("authorization");
		if (auth == null) {
			throw new AuthenticationException("No authentication data is available");
		}
		auth = auth.trim();
		String[] args = auth.split(" ");
		if (args.length != 2) {
			throw new AuthenticationException("Malformed authentication data");
		}
		if (!"Basic".equalsIgnoreCase(args[0])) {
			throw new AuthenticationException("Unsupported authentication scheme in incoming header: " + args[0]);
		}
		// Decoding yields "user:password" bytes.
		byte[] cred = Base64.decode(args[1]);
		if (cred != null) {
			String c = "";
			// If the UTF-8 conversion throws, c stays empty and the two-part check below rejects
			// it.
			try {
				c = new String(cred, "UTF-8");
			} catch (Exception e) {
			}
			// only the first colon separates user and password
			String[] values = c.split(":", 2);
			if (values != null && values.length == 2) {
				return new UserPwdProps(values[0], values[1]);
			}
			throw new AuthenticationException("Invalid authentication data in incoming header");
		}
		throw new AuthenticationException("Invalid authentication data in incoming header");
	}

	/**
	 * AS2 still requires a valid Basic Authorization header. handleBasicAuth throws otherwise. The
	 * cast holds because that method only returns UserPwdProps.
	 */
	private AuthProps handleAs2Auth() throws AuthenticationException {
		String as2to = (String) mHeaders.get("AS2-To".toLowerCase());
		String as2from = (String) mHeaders.get("AS2-From".toLowerCase());
		String subject = (String) mHeaders.get("subject");
		UserPwdProps basicProps = (UserPwdProps) handleBasicAuth();
		return new AS2Props(as2from, as2to, subject, basicProps.getUser(), basicProps.getPassword(), null);

	}

	/**
	 * Takes the segment between the first and second slash of the soapAction header, so
	 * "x/ProtoA/op" sets "ProtoA". Without a second slash, mBusinessProtocol keeps its prior
	 * value.
	 */
	private String getProtocolToDispatch() {
		String soapaction = (String) mHeaders.get(OmSfwsTransport.SFWS_SOAP_ACTION.toLowerCase());
		if (soapaction != null && soapaction.length() > 0) {
			int idx = soapaction.indexOf("/");
			if (idx != -1) {
				String prot = soapaction.substring(idx + 1);
				int protidx = prot.indexOf("/");
				if (protidx != -1) {
					prot = prot.substring(0, protidx);
					mBusinessProtocol = prot;
				}
			}
		}

		return mBusinessProtocol;
	}
}
