package com.tibco.ax.fw.webengine.app;

import com.tibco.ax.fw.runtime.auth.IAuthenticator;
import com.tibco.ax.fw.runtime.transport.recovery.http.IResponder;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MeteredGZIPInputStream;
import com.tibco.ax.fw.webengine.monitor.MonitoredWebStream;
import com.tibco.ax.fw.webengine.monitor.impl.RequestProgressImpl;
import com.tibco.security.Cert;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The <code>WebRequest</code> class represents the incoming connection. It
 * encapsulates methods for client/server identification, processing application
 * and transport layer headers, sending responses etc.
 */
public class WebRequest implements IWebRequest, WebConstants, IResponder {

    /**
     * Header map for the request.
     */
    private Map headers;

    /**
     * The notifier instance listening on the shared connection.
     */
    private Monitor mon;

    /**
     * Debug trace.
     */
    private BCTrace trace;

    /**
     * Web application request assembled by the servlet container.
     */
    private HttpServletRequest req;

    /**
     * Web application response for responding to the client.
     */
    private HttpServletResponse resp;

    /**
     * Flag indicating that the request has been acknowledged.
     */
    private boolean isAcked = false;

    /**
     * Flag indicating that the request has been marked as failed.
     */
    private boolean isFailed = false;

    /**
     * Flag indicating whether payload sent with this request is GZIP-compressed.
     */
    private boolean compressed = false;

    /**
     * Return code that was returned with response.
     */
    private int retCode;

    /**
     * Complete URI of the request, including the query string.
     */
    private String fullUri;

    /**
     * Application-specific URI of the request. Path before name of the web app
     * is stripped. For example, request posted to
     * http://server.example/as2/foo.html will have the following fullUri -
     * /as2/foo.html and appUri /foo.html.
     */
    private String appUri;

    /**
     * A flag for deferred authentication configured for this request.
     */
    private boolean deferAuth;

    /**
     * An instance of <code>IAuthenticator</code> taken from the session and
     * available for the application to perform client authentication.
     */
    private IAuthenticator authInstance;

    /**
     * Sets the flag for whether the connection should be closed after reply is
     * sent.
     */
    private boolean closeConn = true;

    /**
     * Application-enhanced input stream for the request.
     */
    private volatile MonitoredWebStream is;

    /**
     * Controls whether the application id can be added to the envelope for
     * progress monitoring or not.
     */
    private boolean canAddAppId = true;

    /**
     * Application id set or retrieved via this object.
     */
    private String tempAppId;
    /**
     * This is an extra parameter handed to request progress together with the application id.
     */
    private Object tempExtra;

    /**
     * Application context object that can be associated with the request.
     */
    private Map<Integer, Object> customObjects = new HashMap<Integer, Object>();

    /**
     * Creates the low-level request instance.
     * 
     * @param req
     *            request as assembled by the servlet container.
     * @param resp
     *            response for the request as assembled by the servlet
     *            container.
     * @param env
     *            transport environment.
     * @throws IOException
     *             i/o error.
     */
    public WebRequest(HttpServletRequest req, HttpServletResponse resp,
            AppEnv env) throws IOException {
        this.req = req;
        this.resp = resp;

        this.trace = env.getTrace();

        // Only a Content-Encoding of exactly "gzip", ignoring case, marks the body as compressed.
        compressed = "gzip".equalsIgnoreCase(req.getHeader("Content-Encoding"));

        buildHeaders();
        buildUri();
        buildParams();

        // The timeout goes onto the socket held in the bc.coyote.rootsock attribute, so it covers
        // every blocking read on the connection, including the connection guard's reads. Secure
        // and non-secure listeners each take their own limit from the environment.
        setBlockingTimeout(isSecure() ? env.getSecureListenerTimeout() : env
                .getNonsecureListenerTimeout());

        // This must stay last. It reads deferAuth, which buildParams sets, and it reads the socket
        // timeout set just above.
        trace();
    }

    /**
     * getSubjectDN is deprecated, which is why the warning is suppressed here.
     */
    @SuppressWarnings("deprecation")
    private void trace() {
        if (trace.isDebug()) {
            boolean sec = isSecure();
            StringBuffer sb = new StringBuffer("Inbound request: Session: "
                    + req.getSession().getId()).append("; ");

            Socket s = (Socket) req.getAttribute("bc.coyote.rootsock");

            int p = ((InetSocketAddress) s.getRemoteSocketAddress()).getPort();

            sb.append("Client: " + getRemoteAddress()).append("/").append(p)
                    .append("; ").append("Secure: " + sec).append("; ");

            if (sec) {
                X509Certificate[] certs = getClientCerts();

                String sid = (String) getReq().getAttribute(
                        "javax.servlet.request.ssl_session_id");

                // The SSL session id is logged only when it is non-empty.
                if (sid != null && !"".equals(sid))
                    sb.append("SSL Session: " + sid.toUpperCase()).append("; ");

                sb.append(
                        "Cipher Suite: "
                                + getReq().getAttribute(
                                        "javax.servlet.request.cipher_suite"))
                        .append("; ");

                sb.append(
                        "Key Size: "
                                + getReq().getAttribute(
                                        "javax.servlet.request.key_size"))
                        .append("; ");

                sb.append("Client Auth: " + isClientAuth()).append("; ");

                if (certs != null) {
                    sb.append("Client Certs: ");
                    for (int i = 0; i < certs.length; i++) {
                        sb.append("#")
                                .append(i + 1)
                                .append(": ")
                                .append(certs[i].getSubjectDN().toString())
                                .append("/")
                                .append(certs[i].getSerialNumber().toString(16)
                                        .toUpperCase()).append("; ");
                    }
                }

                // "Validated" is logged as true only when authentication was not deferred.
                sb.append("Validated: " + !isDeferredAuth()).append("; ");
            }

            sb.append("Blocking: " + getBlockingTimeout()).append(" ms.");
            trace.debug(sb.toString());
        }
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getInputStream()
     */
    @SuppressWarnings("resource")
	public InputStream getInputStream() throws IOException {
        // The stream is built once and then reused. An application id set after this first call is
        // not pushed into the request progress here.
        if (is != null)
            return is;

        // An alternate stream takes precedence, so setAlternateIs must be called before the first
        // getInputStream call.
        InputStream origis = getEffectiveIs();

        // The gzip wrapper sits below the monitored stream. The content length passed on is the
        // request header value, which is the compressed size and -1 when unknown.
        Object o = compressed ? new MeteredGZIPInputStream(origis) : origis;

        is = new MonitoredWebStream((InputStream) o, getContentLength(), null,
                (Socket) req.getAttribute("bc.coyote.rootsock"));

        // set the application id if one was set before the stream was created
        if (tempAppId != null) {
            ((RequestProgressImpl) is.getRequestProgress())
                    .setAppId(tempAppId);
        }
        // The extra parameter is applied separately from the id, so it is also applied when no id
        // was set.
        if (tempExtra != null) {
            ((RequestProgressImpl) is.getRequestProgress())
                    .setExtraParam(tempExtra);
        }

        return is;
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getClientCerts()
     */
    public X509Certificate[] getClientCerts() {
        X509Certificate[] x509certs = null;
        try {
            Object cCerts = req
                    .getAttribute("javax.servlet.request.X509Certificate");
            // The container may hand over Cert objects instead of X509Certificate. These are
            // unwrapped one by one. If the attribute is absent, the cast yields null, and
            // isClientAuth then reports no client authentication.
            if (cCerts instanceof Cert[]) {
                Cert[] certs = (Cert[]) req
                        .getAttribute("javax.servlet.request.X509Certificate");
                x509certs = new X509Certificate[certs.length];

                for (int i = 0; i < certs.length; i++) {
                    x509certs[i] = certs[i].getCertificate();
                }
            }
            else
                x509certs = (X509Certificate[]) cCerts;
        }
        catch (Exception e) {
        }
        return x509certs;
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getAuthenticator()
     */
    public IAuthenticator getAuthenticator() {
        return authInstance;
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getHeaders()
     */
    public Map getHeaders() {
        return headers;
    }

    private void buildHeaders() {
        CaselessHeaderMap m = new CaselessHeaderMap();
        try {
            Enumeration e = req.getHeaderNames();
            while (e.hasMoreElements()) {
                String value = null;
                String name = (String) e.nextElement();

                // These names are internal container entries, not client headers, and are left out
                // of the map.
                if ("bc.coyote.req".equals(name)
                        || "bc.coyote.rootsock".equals(name))
                    continue;

                Enumeration<String> mh = req.getHeaders(name);
                while (mh.hasMoreElements()) {
                    value = mh.nextElement();
                    // Repeated headers are joined. For example, "Accept: a" and "Accept: b" become
                    // "a,b".
                    String v = m.get(name);
                    if (v != null)
                        value = v + "," + value; // convert multi-header to
                                                 // comma-separated values to
                                                 // make it look like http
                                                 // client
                    m.put(name, value);
                }

            }
        }
        catch (Exception e) {

        }
        finally {
            // The map is sealed even when enumeration throws, so headers still gets whatever was
            // collected up to that point.
            m.seal();
        }
        headers = m;
    }

    private void buildParams() {
        // The session must hold a Boolean under bc.deferAuth. If it is missing, the unboxing
        // throws and the constructor fails. getSession() creates a session if none exists.
        deferAuth = (Boolean) getReq().getSession().getAttribute("bc.deferAuth");
        authInstance = (IAuthenticator) getReq().getSession().getAttribute(
                "bc.authInstance");
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#sendReply(int)
     */
    public void sendReply(int code) throws IOException {
        sendReply(code, null);
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#sendReply(int,
     *      java.lang.String)
     */
    public void sendReply(int code, String msg) throws IOException {
        sendReply(code, msg, null);
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#sendReply(int,
     *      java.lang.String, java.util.Map)
     */
    public void sendReply(int code, String msg, Map<String, String> headers)
            throws IOException {
        // Every public overload ends up in the six-argument form, with null for the parts it does
        // not take.
        sendReply(code, msg, headers, null, null, null);
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#sendReply(int,
     *      java.lang.String, java.util.Map, java.lang.String)
     */
    public void sendReply(int code, String msg, Map<String, String> headers,
            String strBody, String cntType) throws IOException {
        sendReply(code, msg, headers, strBody, null, cntType);
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#sendReply(int,
     *      java.lang.String, java.util.Map, java.io.InputStream)
     */
    public void sendReply(int code, String msg, Map<String, String> headers,
            InputStream streamBody, String cntType) throws IOException {
        sendReply(code, msg, headers, null, streamBody, cntType);
    }

    /**
     * Writes the status, headers and the optional string or stream body to the
     * response.
     * 
     * @param code
     * @param msg
     * @param headers
     * @param strBody
     * @param streamBody
     * @param cntType
     * @throws IOException
     */
    protected void sendReply(int code, String msg,
            Map<String, String> headers, String strBody,
            InputStream streamBody, String cntType) throws IOException {
        if (mon != null) {
        }

        if (headers == null)
            headers = new HashMap<String, String>();

        // closeConn defaults to true, so unless it was turned off, "Connection: close" is written
        // into the caller's map.
        if (isCloseConnection())
            headers.put("Connection", "close");

        // This is set before the caller's headers, so a caller-supplied Server header replaces it.
        resp.setHeader("Server", "TIBCO BusinessConnect");

        // String.valueOf turns a null value into "null". An explicit cntType argument wins over a
        // Content-Type header, which is matched ignoring case.
        for (String h : headers.keySet().toArray(new String[0])) {
            String v = String.valueOf(headers.get(h));

            // take the content type from the headers if none was given
            if (cntType == null
                    && "Content-Type".toLowerCase().equals(h.toLowerCase()))
                cntType = v;
            resp.setHeader(h, v);
        }

        retCode = code;

        resp.setStatus(code, msg);

        boolean flushBody = false;
        PrintWriter pw = null;
        ServletOutputStream stream = null;

        // If both bodies are given, only the string body is sent.
        if (strBody != null) {

            resp.setCharacterEncoding("UTF-8");

            if (cntType == null)
                cntType = "text/html";

            resp.setContentType(cntType);

            // The writer is obtained after the content type is set, so any charset named in
            // cntType applies to the text written.
            pw = resp.getWriter();

            pw.append(strBody);

            flushBody = true;
        }
        else if (streamBody != null) {

            if (cntType == null)
                cntType = "application/octet-stream";

            resp.setContentType(cntType);

            // The body is copied in 32768-byte chunks until end of stream. streamBody is not
            // closed here.
            byte buff[] = new byte[32768];

            stream = resp.getOutputStream();

            int r = 0;

            while ((r = streamBody.read(buff)) != -1)
                stream.write(buff, 0, r);

            flushBody = true;
        }

        if (flushBody) {
            if (strBody != null) {
                pw.flush();
            }
            else if (streamBody != null) {
                stream.flush();
            }
        }
        else {
            // With no body, this flush commits the status and headers.
            resp.flushBuffer();
        }

        // Once a notifier has been activated, even if it was later deactivated, sending a reply
        // stops the monitor and closes the root socket.
        if (mon != null)
            mon.remove();

    }

    public HttpServletRequest getReq() {
        return req;
    }

    public HttpServletResponse getResp() {
        return resp;
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#isSecure()
     */
    public boolean isSecure() {
        return req.isSecure();
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#isClientAuth()
     */
    public boolean isClientAuth() {
        return getClientCerts() != null;
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#isDeferredAuth()
     */
    public boolean isDeferredAuth() {
        return deferAuth;
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getProtocolAsString()
     */
    public String getProtocolAsString() {
        try {
            // "HTTP/1.1" yields "HTTP". A null protocol ends in "?".
            return req.getProtocol().split("/")[0];
        }
        catch (Exception e) {
            return "?";
        }
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getProtocolVersionAsString()
     */
    public String getProtocolVersionAsString() {
        try {
            // "HTTP/1.1" yields "1.1". A protocol with no slash yields "0.9".
            return req.getProtocol().split("/")[1];
        }
        catch (Exception e) {
            return "0.9";
        }
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getMethod()
     */
    public String getMethod() {
        return req.getMethod();
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getFullUri()
     */
    public String getFullUri() {
        return fullUri;
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getAppUri()
     */
    public String getAppUri() {
        return appUri;
    }

    /**
     * Creates full and application-specific URIs from the requested URI.
     */
    public void buildUri() {
        StringBuffer uri = new StringBuffer();

        // path
        uri.append(req.getRequestURI());

        // query
        String q;
        if ((q = req.getQueryString()) != null) {
            uri.append("?").append(q);
        }

        fullUri = uri.toString();

        // strip the query, then everything up to the last path separator
        if (fullUri.contains("?")) {
            int index = fullUri.indexOf("?");
            String pathUri = fullUri.substring(0, index);
            // The greedy match removes everything through the last slash. For example,
            // "/as2/sub/foo.html" becomes "/foo.html", "/foo" stays unchanged, and "/as2/" becomes
            // "/".
            appUri = pathUri.replaceAll("^/.*/", "/");
        }
        else
            appUri = fullUri.replaceAll("^/.*/", "/");
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getContentLength()
     */
    public long getContentLength() {
        return req.getContentLength();
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#needAckHeaders()
     */
    public boolean needAckHeaders() {
        return false; // always false
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#ackHeaders()
     */
    public void ackHeaders() throws IOException {

    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#failHeaders(int,
     *      java.lang.String)
     */
    public void failHeaders(int code, String msg) throws IOException {

    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#setObject(java.lang.Object,
     *      int)
     */
    public void setObject(Object o, int slot) {
        // Storing into a slot replaces its previous object. A null object may be stored.
        customObjects.put(new Integer(slot), o);
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getObject(int)
     */
    public Object getObject(int slot) {
        return customObjects.get(new Integer(slot));
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getStreamId()
     */
    public String getStreamId() {
        // This needs getInputStream to have been called first, because the stream is created
        // lazily.
        return is.getRequestProgress().getStreamId();
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#setApplicationId(java.lang.String)
     */
    public void setApplicationId(String appId) throws IllegalStateException {
        // Only this one-argument form checks canAddAppId.
        if (!isCanAddAppId()) {
            throw new IllegalStateException(
                    "Application id can no longer be set: " + appId);
        }
        // The id only reaches request progress if it is set before getInputStream first runs.
        tempAppId = appId;
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#setApplicationId(java.lang.String,
     *      java.lang.Object)
     */
    public void setApplicationId(String appId, Object extraParam) {
        tempAppId = appId;
        tempExtra = extraParam;
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getApplicationId()
     */
    public String getApplicationId() {
        return tempAppId;
    }

    /**
     * @return whether the request has been acknowledged
     */
    public boolean isAcked() {
        return isAcked;
    }

    /**
     * @param acked
     *            the acked to set
     */
    protected void setAcked(boolean acked) {
        isAcked = acked;
    }

    /**
     * @return whether the request has been marked as failed
     */
    public boolean isFailed() {
        return isFailed;
    }

    /**
     * @param failed
     *            the failed to set
     */
    protected void setFailed(boolean failed) {
        isFailed = failed;
    }

    /**
     * This is equivalent to calling sendReply(code, msg, headers, null, null),
     * i.e. no content required.
     */
    public void sendAdvisory(int code, String msg, Map headers)
            throws IOException {
        // The headers map is passed through unchecked to the typed overload.
        sendReply(code, msg, headers);
    }

    /**
     * @return the canAddAppId
     */
    boolean isCanAddAppId() {
        return canAddAppId;
    }

    /**
     * @param canAddAppId
     *            the canAddAppId to set
     */
    void setCanAddAppId(boolean canAddAppId) {
        this.canAddAppId = canAddAppId;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public double getCompressionRatio() {
        // Before the stream exists nothing has been metered, so the ratio is 1.0.
        if (is == null)
            return 1.0;

        return is.getStats().getCompressionRatio();
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getRemoteAddress()
     */
    public String getRemoteAddress() {
        // A missing request yields an empty address.
        return req != null ? req.getRemoteAddr() : "";
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getRemotePort()
     */
    public int getRemotePort() {
        // The port comes from the root socket, not from the servlet request.
        Socket s = (Socket) req.getAttribute("bc.coyote.rootsock");
        return ((InetSocketAddress) s.getRemoteSocketAddress()).getPort();
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#activateNotifier(com.tibco.ax.fw.webengine.app.IConnectionNotifier)
     */
    public void activateNotifier(IConnectionNotifier cn) throws WebEngineException {
        if (cn == null) {
            throw new WebEngineException("Notifier must be specified");
        }
        // A monitor thread that is still alive is reused with the new notifier. A finished one is
        // replaced by a new thread.
        if (mon != null && mon.isAlive())
            mon.reactivate(cn);
        else
            mon = new Monitor((Socket) req.getAttribute("bc.coyote.rootsock"), cn);
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#deactivateNotifier()
     */
    public void deactivateNotifier() throws WebEngineException {
        // This only clears the run flag. The thread can stay in its read until data arrives, the
        // stream ends or the socket timeout expires.
        if (mon != null)
            mon.cancel();
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#hasNotifier()
     */
    public boolean hasNotifier() {
        // This reports the run flag, not whether the thread is alive.
        return mon == null ? false : mon.isRunnable();
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#setBlockingTimeout(int)
     */
    public void setBlockingTimeout(int millis) {
        // Failures are ignored, for example when the socket attribute is absent.
        try {
            ((Socket) req.getAttribute("bc.coyote.rootsock")).setSoTimeout(millis);
        }
        catch (Exception e) {
        }
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getBlockingTimeout()
     */
    public int getBlockingTimeout() {
        try {
            return ((Socket) req.getAttribute("bc.coyote.rootsock")).getSoTimeout();
        }
        catch (Exception e) {
            // On failure 0 is returned, the same value SO_TIMEOUT uses for no timeout.
            return 0;
        }
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#setCloseConnection(boolean)
     */
    public void setCloseConnection(boolean close) {
        closeConn = close;
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#isCloseConnection()
     */
    public boolean isCloseConnection() {
        return closeConn;
    }

    /**
     * This thread watches the root socket and calls the notifier's onTerminate when the peer
     * closes the connection. It starts itself on construction.
     */
    private class Monitor extends Thread {
        private Socket s;
        private IConnectionNotifier cn;
        private boolean run = true;

        private Monitor(Socket s, IConnectionNotifier cn) {
            this.s = s;
            this.cn = cn;
            // The fields are assigned before start(), so run() sees them.
            start();
        }

        private void cancel() {
            synchronized (this) {
                if (trace != null && trace.isDebug())
                    trace.debug("Deactivating connection guard on " + getId());
                run = false;
            }
        }

        /**
         * Stops the monitor and closes the socket.
         */
        private void remove() {
            // Closing the socket unblocks a pending read in run(), which happens outside the lock.
            synchronized (this) {
                cancel();
                try {
                    s.close();
                }
                catch (Exception e) {
                }
            }
        }

        /**
         * Does the opposite of cancel.
         */
        private void reactivate(IConnectionNotifier cn) {
            synchronized (this) {
                if (cn != null)
                    this.cn = cn;
                run = true;
            }
        }

        /**
         * Returns the run state of the thread.
         */
        private boolean isRunnable() {
            return run;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void run() {
            try {
                if (trace != null && trace.isDebug())
                    trace.debug("Activated connection guard on " + getId());
                InputStream is = s.getInputStream();
                while (run) {
                    int r;
                    synchronized (this) {
                        if (run && cn != null && (s == null || !s
                                .isConnected() || s.isClosed())) {

                            if (trace != null && trace.isDebug())
                                trace.debug("Lost connection detected on "
                                        + getId() + ", notifying app...");

                            try {
                                cn.onTerminate();
                            }
                            catch (Throwable t) {
                            }
                            break;
                        }
                        // r is reset to 0 so that a read which throws, such as a socket timeout,
                        // is not taken as end of stream, and the loop polls again.
                        r = 0;
                    }

                    try {
                        r = is.read();
                    }
                    catch (Throwable e) {
                    }

                    synchronized (this) {
                        // Once cancelled, end of stream stops the thread without notifying.
                        if (r == -1 && cn != null) {
                            if (trace != null && trace.isDebug())
                                trace.debug("Lost connection detected on "
                                        + getId()
                                        + (run ? ", notifying app..." : ""));
                            try {
                                if (run)
                                    cn.onTerminate();
                            }
                            catch (Throwable t) {
                            }
                            break;
                        }
                    }
                }
            }
            catch (Throwable e) {
                if (trace != null && trace.isDebug())
                    trace.debug("Connection guard stopped on " + getId());
                return;
            }

            if (trace != null && trace.isDebug())
                trace.debug("Connection guard stopped on " + getId());
        }
    }

    /**
     * This re-reads the authenticator from the session so that a value stored after construction
     * is picked up.
     */
    protected void updateAuthenticator() {
        authInstance = (IAuthenticator) getReq().getSession().getAttribute(
                "bc.authInstance");
    }

    public void setTrace(BCTrace trace) {
        this.trace = trace;
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getCharacterEncoding()
     */
    public String getCharacterEncoding() {
        return getReq().getCharacterEncoding();
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getContentType()
     */
    public String getContentType() {
        return getReq().getContentType();
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getCipherSuite()
     */
    public String getCipherSuite() {
        return (String) getReq().getAttribute(
                "javax.servlet.request.cipher_suite");
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getSymmetricCipherKeySize();
     */
    public int getSymmetricCipherKeySize() {
        // The key-size attribute must be an Integer. When it is missing, 0 is returned.
        return (Integer) ((getReq().getAttribute("javax.servlet.request.key_size") != null) ? getReq()
                .getAttribute("javax.servlet.request.key_size") : 0);

    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getContentEncoding()
     */
    public String getContentEncoding() {
        return getReq().getHeader("content-encoding");
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getTransferEncoding()
     */
    public String getTransferEncoding() {
        return getReq().getHeader("transfer-encoding");
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getQueryString()
     */
    public String getQueryString() {
        return getReq().getQueryString();
    }

    /**
     * @see com.tibco.ax.fw.webengine.app.IWebRequest#getSessionId()
     */
    public String getSessionId() {
        HttpSession sess = getReq().getSession();
        // Because getSession() creates a session when needed, null appears only if the container
        // returns none.
        return sess != null ? sess.getId() : null;
    }

    /**
     * @return the status code sent with the reply
     */
    public int getRetCode() {
        return retCode;
    }

    /**
     * When set, this stream replaces the container's request stream as the source for
     * getInputStream.
     */
    private InputStream altIs = null;

    protected void setAlternateIs(InputStream is) {
        altIs = is;
    }

    protected InputStream getAlternateIs() {
        return altIs;
    }

    private InputStream getEffectiveIs() throws IOException {
        return altIs != null ? altIs : (InputStream) req.getInputStream();
    }
}
