/*
 * Handles inbound HTTP requests and their secure variants, delivered as an XML TransportData
 * element. init decodes the request fields, parses the raw header block into a map keyed by
 * lowercase name and rewrites MIME-encoded file names. It then builds the message from the binary
 * buffer or a file name, reads the peer certificate chain for non-HTTP types and, when routing is
 * on, collects the attributes that route sends to the smart router. The infer methods derive the
 * business protocol, operation ID and partners from the command, headers and query string, and
 * getAuthProps turns the Authorization and AS2 headers into credentials. All of these read state
 * that init fills, so they depend on init having run.
 */
package com.tibco.plugin.runtime.om.transport.gateway;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.props.AS2Props;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.auth.props.UserPwdProps;
import com.tibco.ax.fw.runtime.impl.AuthenticationException;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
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
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.MimeUtility;

//
// HTTP(S) gateway transport.
//
public class OmHttpTransport extends OmGatewayTransport
    implements HttpTransport, RuntimeConstants, Serializable {

    static final long serialVersionUID = 1911010206640047052L;

    protected String mVersion;
    protected String mRequestURI;
    protected String mCommand; // added to capture whatever command was
                               // present in HTTP header.
    protected String mQueryString;

    protected int mPort;
    /**
     * Filled by extractHeaders; repeated headers are joined with commas, and processHeaders may
     * later rewrite the Content-Disposition and Content-Type entries.
     */
    protected HashMap mHeaders; // lowercase header name -> value
    protected String mCipherSuite;
    /**
     * Stays null unless extractSecurityInfo finds a CertificateToken; entries are the decoded
     * certificate bytes in the order the Certificate elements appear.
     */
    protected Object[] mPeerCertChain;

    private static final String CHARSET = "charset";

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
        // Callers must pass a lowercase name, because every key in the map was lowercased when the
        // headers were parsed.
        return (String) mHeaders.get(headerName); // already is lowercase
    }

    public HashMap getHeaders() {
        return mHeaders;
    }

    public Object getPeerCert() {
        // Returns the first entry of the chain, which is the first Certificate element read from
        // the security context.
        return mPeerCertChain[0];
    }

    public Object[] getPeerCertChain() {
        return mPeerCertChain;
    }

    public String toString() {
        return (super.toString() +
            ", port=" + mPort +
            ", requestURI=" + mRequestURI +
            ", httpVersion=" + mVersion +
            ", headers=" + mHeaders);
    }

    public OmHttpTransport(String type, Object transportData, BufferPoint binaryContent, BCTrace trace)
        throws RuntimeTransportException {
        super(type, transportData, binaryContent, trace);
    }

    protected MessageData init(BCTrace trace)
        throws GtwyTransportException {

        // Reads the TransportData element of the raw message:
        // RequestURI, Command, QueryString, HTTPVersion, Header,
        // FileName and the security Context.

        super.init(trace);
        MessageData data = null;
        XiNode root = (XiNode) mRawMsg;
        XiNode opRoot = XiChild.getChild(root, ExpandedName.makeName("TransportData"));
        try {

            //
            // The transport data elements are URL-encoded; so MUST decode.
            //
            mRequestURI = URLDecode(XiChild.getString(opRoot,
                ExpandedName.makeName("RequestURI")));
            mCommand = URLDecode(XiChild.getString(opRoot,
                ExpandedName.makeName("Command")));
            mQueryString = URLDecode(XiChild.getString(opRoot,
                ExpandedName.makeName("QueryString")));
            // mVersion has to be decoded before extractHeaders runs, because the header parser
            // uses it to find where the request line ends.
            mVersion = URLDecode(XiChild.getString(opRoot,
                ExpandedName.makeName("HTTPVersion")));
        } catch (UnsupportedEncodingException e) {
            throw new GtwyTransportException("URL decoding failed", e);
        }

        String rawHeader = XiChild.getString(opRoot,
            ExpandedName.makeName("Header"));
        // processHeaders changes entries in this same map, so later lookups see the decoded file
        // names.
        mHeaders = extractHeaders(rawHeader);

        try {
            processHeaders(mHeaders);
        } catch (UnsupportedEncodingException e) {
            throw new GtwyTransportException("File name decoding failed", e);
        }

        data = extractContent(opRoot);

        //
        // if we are not HTTP and are in a secure sub-type
        // pick up security information from Request...
        //
        if (!getType().equals("HTTP")) {
            // Only the secure types read a certificate chain; for plain HTTP mPeerCertChain stays
            // null.
            extractSecurityInfo(opRoot);
        }
        if (bRouterEnabled) {
            Vector atts = new Vector();
            IAttribute att = mRouter.getAttribute(BCTransportType.HTTP,
                "public.routing.http.msg.size");
            // The Content-Length text, when present, is converted to a Float for the size attribute.
            String cl = (String) mHeaders.get("Content-Length".toLowerCase());
            // The size attribute is only added when a Content-Length header exists; a value such
            // as "2048" becomes the Float 2048.0.
            if (cl != null) {
                att.setValue(new Float(cl));
                atts.add(att);
            }

            att = mRouter.getAttribute(BCTransportType.HTTP,
                "public.routing.http.msg.islarge");
            // Set from the MessageData built above, so a message that fell back to a file name
            // reports the result of its isMsgAReference.
            att.setValue(data.isMsgAReference());
            atts.add(att);

            att = mRouter.getAttribute(BCTransportType.HTTP,
                "public.routing.http.version");
            att.setValue(mVersion);
            atts.add(att);

            att = mRouter.getAttribute(BCTransportType.HTTP,
                "public.routing.http.header.host");
            String host = (String) mHeaders.get("Host".toLowerCase());
            // Missing host, URI and query values are sent as empty strings rather than null.
            att.setValue(host == null ? "" : host);
            atts.add(att);

            att = mRouter.getAttribute(BCTransportType.HTTP,
                "public.routing.http.requestUri");
            att.setValue(mRequestURI == null ? "" : mRequestURI);
            atts.add(att);

            att = mRouter.getAttribute(BCTransportType.HTTP,
                "public.routing.http.query");
            att.setValue(mQueryString == null ? "" : mQueryString);
            atts.add(att);

            att = mRouter.getAttribute(BCTransportType.HTTP,
                "public.routing.http.issecure");
            // Derived from the transport type: "HTTPS" gives issecure true and isclientauth false,
            // "HTTPSCA" gives true for both, and "HTTP" gives false for both.
            att.setValue(!getType().equals("HTTP"));
            atts.add(att);

            att = mRouter.getAttribute(BCTransportType.HTTP,
                "public.routing.http.isclientauth");
            att.setValue(getType().equals("HTTPSCA"));
            atts.add(att);

            String as2from = (String) mHeaders.get("as2-from".toLowerCase());
            // The two AS2 attributes are fetched for the AS2_HTTP transport type and added only
            // when the matching header is present.
            if (as2from != null) {
                att = mRouter.getAttribute(BCTransportType.AS2_HTTP,
                    "public.routing.http.msg.as2from");
                att.setValue(as2from);
                atts.add(att);
            }

            String as2to = (String) mHeaders.get("as2-to".toLowerCase());
            if (as2to != null) {
                att = mRouter.getAttribute(BCTransportType.AS2_HTTP,
                    "public.routing.http.msg.as2to");
                att.setValue(as2to);
                atts.add(att);
            }

            //  The router takes the attributes as an array, so copy
            //  them from the Vector.
            mRouteAtts = (IAttribute[]) atts.toArray(new IAttribute[0]);
        }
        return data;
    }

    private void processHeaders(HashMap headers) throws UnsupportedEncodingException {
        // Both headers are looked up and written back under their lowercase names, matching the
        // keys extractHeaders produced.
        String disp = (String) headers.get("Content-Disposition".toLowerCase());
        if (disp != null && disp.trim().length() > 0) {
            disp = convertHeader("filename=", disp);
            headers.put("Content-Disposition".toLowerCase(), disp);
        }
        String name = (String) headers.get("Content-Type".toLowerCase());
        if (name != null && name.trim().length() > 0) {
            name = convertHeader("name=", name);
            headers.put("Content-Type".toLowerCase(), name);
        }
    }

    /**
     * Takes everything after the first occurrence of key to the end of the value, strips one pair
     * of surrounding quotes, and decodes it only if it starts with "=?" (an RFC 2047 encoded
     * word). For example, `attachment; filename="=?UTF-8?Q?a_b?="` becomes `attachment;
     * filename="a b"`. Values without the key, or with a plain name, come back unchanged.
     */
    private String convertHeader(String key, String value) throws UnsupportedEncodingException {
        int pos = value.indexOf(key);
        if (pos < 0) {
            return value;
        }
        pos = pos + key.length();
        String fn = value.substring(pos);
        if (fn.startsWith("\"") && fn.endsWith("\"")) {
            fn = fn.substring(1, fn.length() - 1);
        }
        if (!fn.startsWith("=?")) {
            return value; // not required
        }
        fn = MimeUtility.decodeText(fn);
        // The prefix up to and including the key is kept, and the decoded name is always
        // re-quoted.
        return value.substring(0, pos) + "\"" + fn + "\"";
    }

    public String inferBusinessProtocol() {
        String businessProtocol = null;
        if (mCommand != null) {
            // Drops the first character of the command before mapping it, so "/foo" is mapped as
            // "foo"; a null command gives a null protocol.
            businessProtocol = maybeMapProtocol(mCommand.substring(1, mCommand.length()));
        }
        return businessProtocol;
    }

    protected String maybeMapProtocol(String prot) {
        return super.maybeMapProtocol(prot);
    }

    /**
     * Looks in order at the operationid header, the operationID query parameter and an operationID
     * inside the subject header; the first hit wins, and if none matches the default notify
     * operation ID is returned.
     */
    public String inferOperationID() {

        //  First check in the header
        if (mHeaders.containsKey("operationID".toLowerCase())) {
            return (String) mHeaders.get("operationID".toLowerCase());
        }

        //  Now check in the query string.
        String opID;
        if ((opID = inferFromQueryString("operationID")) != null) {
            return opID;
        }

        //  Not found yet, so try in subject
        if (mHeaders.containsKey("subject".toLowerCase())) {
            String subject = (String) mHeaders.get("subject".toLowerCase());
            if ((opID = inferOperationIDFromSubject(subject)) != null) {
                return opID;
            }
        }

        //  nope not there, return default notification
        return "BC/1.0/Notify";
    }

    /**
     * Splits the decoded query on "&" and returns the text after the first "=" of the first token
     * whose name matches key, ignoring case. For example, key "operationID" on
     * "a=1&OperationID=x=y" gives "x=y". Tokens without "=" are skipped, and a missing query or
     * parameter gives null.
     */
    public String inferFromQueryString(String key) {
        String value = null;
        if (mQueryString != null) {
            StringTokenizer st = new StringTokenizer(mQueryString, "&");

            String token = null;
            int idx = -1;
            while ((st.hasMoreTokens())) {
                token = st.nextToken();
                if (((idx = token.indexOf("=")) >= 0) &&
                    (token.substring(0, idx).equalsIgnoreCase(key))) {
                    value = token.substring(idx + 1, token.length());
                    break;
                }
            }
        }
        return value;
    }

    public String inferFromPartner() {
        String fromPartner = null;
        // A header takes priority over the query string; the query is only consulted when no such
        // header was stored.
        if (mHeaders.containsKey("fromTp".toLowerCase())) {
            fromPartner = (String) mHeaders.get("fromTp".toLowerCase());
        } else {
            fromPartner = inferFromQueryString("fromTp");
        }

        return fromPartner;
    }

    public String inferToPartner() {
        String toPartner = null;
        if (mHeaders.containsKey("toTp".toLowerCase())) {
            toPartner = (String) mHeaders.get("toTp".toLowerCase());
        } else {
            toPartner = inferFromQueryString("toTp");
        }

        return toPartner;
    }

    private HashMap extractHeaders(String rawHeader) {

        HashMap headers = new HashMap(); // lowercase header name is key
        // Skips everything up to and including the first occurrence of the HTTP version, which
        // ends the request line. For "POST /x HTTP/1.1\r\nHost: a:80", parsing starts at
        // "\r\nHost: a:80".
        String headerAtts = rawHeader.substring(rawHeader.indexOf(mVersion) + mVersion.length(), rawHeader.length());

        //
        // now that the status line has been parsed, advance to the
        // next line,
        // return empty map if there are no headers.
        //
        StringTokenizer attPairs = new StringTokenizer(headerAtts, "\r\n");

        String hdrAttPair = null;
        String attKey = null; // type of the attribute
        String attValue = null; // value of the attribute
        int idx = -1; // marker to note position of ":"

        //
        // Repeated headers are joined into one comma separated value.
        //
        while (attPairs.hasMoreTokens()) {

            hdrAttPair = attPairs.nextToken();

            // Splits at the first colon only, so "Host: a:80" gives key "host" and value "a:80"; a
            // line without a colon stores nothing.
            if ((idx = hdrAttPair.indexOf(":")) != -1) {
                attKey = hdrAttPair.substring(0, idx).toLowerCase().trim();
                attValue = hdrAttPair.substring(idx + 1, hdrAttPair.length()).trim();
            }

            //
            // capture the attribute only if meaningful.
            //
            if (attValue != null && attValue.length() > 0) {
                String v = (String) headers.get(attKey);
                if (v != null) {
                    attValue = v + "," + attValue;
                }
                headers.put(attKey, attValue);
                // Resetting here keeps a stored value from leaking into a following line that has
                // no colon.
                attValue = null;
            }
            attKey = null; // not needed anymore
            hdrAttPair = null;
            idx = -1; // reset marker
        }
        return headers;
    }

    /**
     * Prefers the in-memory buffer. When the buffer is absent, empty, or its bytes can't be
     * decoded, the message is built from the FileName element instead. Only when that is missing
     * too does the call fail, carrying any decoding error as the cause.
     */
    private MessageData extractContent(XiNode opRoot)
        throws GtwyTransportException {

        MessageData data = null;
        Exception exp = null;
        //
        // Use the binary content if present; otherwise fall back
        // to the file name given in the transport data.
        //
        if (mBinaryContent != null) {
            try {
                byte[] content = mBinaryContent.mBuf;

                if ((content != null) &&
                    (content.length > 0)) {
                    String contentTypeHeader = getHeader("content-type");
                    String encoding = null;
                    String contentType = null;
                    // With a Content-Type header, the type and charset come from the header;
                    // without one, both are inferred from the bytes, which are read as ISO-8859-1
                    // for the encoding check.
                    if (contentTypeHeader != null) {
                        contentType = parseContentType(contentTypeHeader);
                        encoding = parseEncoding(contentTypeHeader);
                    } else {
                        //
                        // In case the message header does not indicate
                        // the content type then sniff the content.
                        //
                        contentType = RuntimeUtils.sInferContentType(content);
                        encoding = RuntimeUtils.sGetEncoding(new String(content, "ISO-8859-1"));
                    }

                    // encoding available & content type is not binary,
                    if ((contentType != null) &&
                        (!"application/octet-stream".equals(contentType)) && encoding != null) {

                        // An unknown charset name throws UnsupportedEncodingException, an
                        // IOException, which is caught below and leads to the file name fallback.
                        String string = new String(content, encoding);
                        data = new MessageData(string);
                        // we are explicitly setting encoding here,
                        // since we are capturing the encoding as given in
                        // message data;
                        data.setEncoding(encoding);
                    } // end if
                    else {
                        //  just copy byte array
                        data = new MessageData(content);
                    }

                    if (contentType != null) {
                        data.setContentType(contentType);
                    } // end if
                } // else content is null or length 0.
            } // end if
            catch (IOException e) {
                exp = e;
            }
        }

        // No content could be taken from the buffer; refer to the file instead.
        if (data == null) {

            String fileName = XiChild.getString(opRoot,
                ExpandedName.makeName("FileName"));
            if (fileName != null) {
                // Reached when no content came from the buffer; the message then refers to the
                // named file.
                data = new MessageData(fileName, true);
            } else {
                throw new GtwyTransportException("Error while extracting content", exp);
            }
        }

        return data;
    }

    private void extractSecurityInfo(XiNode opRoot)
        throws GtwyTransportException {
        //
        // Read the certificate chain from the security context, if any,
        // into the peer cert chain.
        //
        XiNode qnc = XiChild.getChild(opRoot,
            ExpandedName.makeName("Context"));
        // Each level of Context, SecurityContext and CertificateToken may be missing, which leaves
        // the chain unset without an error.
        XiNode secContext = qnc == null ? null : XiChild.getChild(qnc,
            ExpandedName.makeName("SecurityContext"));
        XiNode certToken = secContext == null ? null : XiChild.getChild(secContext,
            ExpandedName.makeName("CertificateToken"));

        if (certToken != null) {
            XiNode certChain = XiChild.getChild(certToken,
                ExpandedName.makeName("CertificateChain"));
            Iterator certs = XiChild.getIterator(certChain,
                ExpandedName.makeName("Certificate"));
            int certCnt = XiChild.getChildCount(certChain,
                ExpandedName.makeName("Certificate"));
            // The array is sized from the Certificate child count, and the loop fills it in
            // iteration order starting at index 0.
            mPeerCertChain = new Object[certCnt];

            int i = -1;
            XiNode cert = null;
            XiNode x509Cert = null;
            while (certs.hasNext()) {
                cert = (XiNode) certs.next();
                x509Cert = XiChild.getChild(cert,
                    ExpandedName.makeName("X509Certificate"));
                try {
                    mPeerCertChain[++i] = XiChild.getChild(x509Cert,
                        ExpandedName.makeName("Encoded")).getAtomicValue()
                        .castAsBase64Binary();
                } catch (XmlAtomicValueCastException e) {
                    // A certificate whose Encoded value can't be read as Base64 binary aborts
                    // init.
                    throw new GtwyTransportException("Error fetching Partner certificate" +
                        " for https/ca request",
                        e);
                }
            }
        } // end if
    }

    /**
     * Returns the text before the first ";" untrimmed, e.g. "text/xml" from "text/xml;
     * charset=UTF-8", or the whole value when there is no parameter.
     */
    private String parseContentType(String headerValue)
    {
        int semi = -1;
        if ((semi = headerValue.indexOf(";")) != -1) {
            return headerValue.substring(0, semi);
        } else {
            return headerValue;
        }

    } // end parseContentType

    /**
     * Only the first parameter after the first ";" is examined, and its value runs to the end of
     * the header. For `text/xml; charset="UTF-8"` the quotes are replaced by spaces and trimmed,
     * giving "UTF-8". If the first parameter is anything else, e.g. "boundary=x; charset=UTF-8",
     * the result is null.
     */
    private String parseEncoding(String headerValue)
    {
        String afterSemi = null;
        String afterSemiBeforeEquals = null;
        String value = null;
        int semi = -1;
        int eqls = -1;
        String encoding = null;

        if ((semi = headerValue.indexOf(";")) != -1) {
            afterSemi = headerValue.substring(semi + 1);
            if ((eqls = afterSemi.indexOf("=")) != -1) {
                afterSemiBeforeEquals = afterSemi.substring(0, eqls).trim();
                value = afterSemi.substring(eqls + 1);
                if (afterSemiBeforeEquals.equalsIgnoreCase(CHARSET)) {
                    encoding = value.replace('"', ' ').trim();
                }
            }
        }

        return encoding;
    }

    //
    // Decodes URL-encoded transport data.
    //
    private String URLDecode(String string) throws UnsupportedEncodingException {
        if (string != null) {
            // Decodes "+" and %XX escapes as UTF-8; null stays null so absent elements remain
            // absent.
            return URLDecoder.decode(string, "UTF-8");
        } else {
            return null;
        }
    }

    public boolean supportsAuthentication() {
        return true;
    }

    public AuthProps getAuthProps(AuthScheme scheme)
        throws AuthenticationException {
        // Only user/password and AS2 schemes are handled; any other scheme gets null.
        if (scheme == AuthScheme.AUTH_USERPWD) {
            return handleBasicAuth();
        } else if (scheme == AuthScheme.AUTH_AS2) {
            return handleAs2Auth();
        }

        return null;
    }

    //
    // Parse out the HTTP user name and password, if basic authentication
    // is being used.
    //
    private AuthProps handleBasicAuth()
        throws AuthenticationException {
        //
        // Extract the "Authorization" header and look for basic
        // authentication user name and password. The header value is
        // "Basic <Base64(user:password)>".
        //
        String auth = (String) mHeaders.get("authorization");
        if (auth == null) {
            throw new AuthenticationException("No authentication data is available");
        }

        auth = auth.trim();
        String[] args = auth.split(" ");
        // The value must be exactly two space-separated parts; "Basic  abc" with two spaces splits
        // into three and is rejected as malformed.
        if (args.length != 2) {
            throw new AuthenticationException("Malformed authentication data");
        }

        if (!"Basic".equalsIgnoreCase(args[0])) {
            throw new AuthenticationException("Unsupported authentication scheme in incoming header: " +
                args[0]);
        }

        byte[] cred = Base64.decode(args[1]);
        if (cred != null) {
            String c = "";
            try {
                c = new String(cred, "UTF-8");
            } catch (Exception e) {
                // ignore this
            }
            // Only the first ":" separates the user from the password, which may contain ":" or be
            // empty.
            String[] values = c.split(":", 2);
            if (values != null && values.length == 2) {
                return new UserPwdProps(values[0], values[1]);
            }
        }

        throw new AuthenticationException("Invalid authentication data in incoming header");
    }

    private AuthProps handleAs2Auth()
        throws AuthenticationException {

        // Combine the AS2 headers with the basic authentication credentials.
        String as2to = (String) mHeaders.get("AS2-To".toLowerCase());
        String as2from = (String) mHeaders.get("AS2-From".toLowerCase());
        String subject = (String) mHeaders.get("subject");
        // AS2 authentication also requires a valid Basic Authorization header, since any failure
        // there propagates; the subject may be null.
        UserPwdProps userPwd = (UserPwdProps) handleBasicAuth();

        return new AS2Props(as2from, as2to, subject, userPwd.getUser(),
            userPwd.getPassword(), null);
    }

}
