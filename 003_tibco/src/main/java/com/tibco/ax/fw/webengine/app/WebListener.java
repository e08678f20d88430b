/*
 * Base HTTP inbound listener that turns a web request into a recovery check-in. getRecoveryReq
 * gathers the method, app URI, headers, the request as responder and its body stream. checkin
 * wraps these in an HttpInboundParamSet with the work directory and hands it to the recovery
 * manager the factory returns for this listener. The class also acknowledges headers when asked,
 * renders headers as trace text and detects AS2-style content types, and several hooks are empty
 * here.
 */
package com.tibco.ax.fw.webengine.app;

import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.auth.IAuthenticator;
import com.tibco.ax.fw.runtime.outbound.transport.http.HttpConstants;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.transport.recovery.IConstants;
import com.tibco.ax.fw.runtime.transport.recovery.IRecoverable;
import com.tibco.ax.fw.runtime.transport.recovery.MgrFactory;
import com.tibco.ax.fw.runtime.transport.recovery.RecoveryIdentifier;
import com.tibco.ax.fw.runtime.transport.recovery.http.HttpInboundParamSet;
import com.tibco.ax.fw.runtime.transport.recovery.http.IHttpRecoveryInfo;
import com.tibco.ax.fw.runtime.transport.recovery.http.IHttpRecoveryMgr;
import com.tibco.ax.fw.runtime.transport.recovery.http.IResponder;
import com.tibco.ax.fw.runtime.transport.recovery.http.impl.HttpRecoveryInfoImpl;
import com.tibco.ax.fw.util.BCTrace;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Classic stateless listener implementation
 * 
 */

public class WebListener
    implements IConstants, HttpConstants, IRecoverable {

    final static int DEFAULT_QUEUE_SIZE = 50;
    public static String SOCKETJOB_START = "Tcm-SocketJob-Start";
    public static String SOCKETJOB_END = "Tcm-SocketJob-End";

    protected BCTrace mTrace;
    protected File mTempFile;
    protected String mFileDir;

    protected AppProp mProp;

    /**
     * Set only through setCfg, and null until then.
     */
    private IConfigInstance mCfg;

    /**
     * Kept private so that instances are built with a work directory, trace and properties.
     */
    @SuppressWarnings("unused")
    private WebListener() {
    }

    public WebListener(String workDir, BCTrace trace, AppProp prop) {
        this.mFileDir = workDir;
        this.mTrace = trace;
        this.mProp = prop;
    }

    public ISocketProcessor getProcessor() {
        return mProp.getProcessor();
    }

//     INPUT: IWebRequest
//     OUTPUT: returns transportType
//     DESCRIPTION: returns transport type
    protected String getTransportType(IWebRequest request) throws RuntimeTransportException {

        String type = null;

        // Secure requests give 'HTTPS'; all others give 'HTTP'.
        if (request.isSecure())
            type = "HTTPS";
        else
            type = "HTTP";

        return type;
    }

//  return the header as a string
    protected String getHeaderAsString(IWebRequest request) {
        StringBuffer sb = new StringBuffer();
        Map<String, String> map = request.getHeaders();
        Iterator<String> it = map.keySet().iterator();
        while (it.hasNext()) {
            String header = it.next();
            // Each header becomes one CRLF-terminated line, so {Content-Type=text/plain} gives
            // '+++ Content-Type: text/plain\r\n'. Line order follows the map's key order, and an
            // empty map gives an empty string.
            sb.append("+++ ").append(header).append(": ").append(map.get(header)).append("\r\n");
        }
        return sb.toString();
    }

    public void getRecoveryReq(IWebRequest request) throws IOException {
        // The app URI serves as the file spec, and the request itself is the responder for the
        // recovery work.
        checkin(request.getMethod(), request.getAppUri(), request.getHeaders(), request,
            request.getInputStream());
    }

    public void getReconfigReq(IWebRequest request) throws IOException {
    }

    public void getHeader(IWebRequest request) throws IOException {
        if (mTrace.isDebug())
            mTrace.debug("Received header");
        // Only requests that report needAckHeaders are acknowledged; others are left as they are.
        if (request.needAckHeaders())
            request.ackHeaders();
    }

    protected RecoveryDescriptor checkin(String method, String fileSpec, Map headers,
        IResponder request, InputStream sis) {
        // The recovery id comes from the RecoveryID header and is null when that header is absent;
        // the work directory is passed last.
        HttpInboundParamSet ps =
            new HttpInboundParamSet((String) headers.get("RecoveryID"), method,
                fileSpec, headers, request, sis, mFileDir);
        // The factory is given this listener as the IRecoverable, and the check-in result must be
        // an HttpRecoveryInfoImpl or the cast fails.
        IHttpRecoveryMgr rmgr = (IHttpRecoveryMgr) MgrFactory.getInstance(this);
        IHttpRecoveryInfo reci = (HttpRecoveryInfoImpl) rmgr.checkin(ps);
        return new RecoveryDescriptor(rmgr, reci);
    }

    public void getData(IWebRequest request) throws Exception {
    }

    protected void handleAuthentication(Map headers) throws Exception {
        // Delegates with no custom authenticator; the two-argument form is empty in this class.
        handleAuthentication(headers, null);
    }

    protected void handleAuthentication(Map headers, IAuthenticator customAuth) throws Exception {
    }

//  IRecoverable implementation
    public boolean isRecoverable() {
        // Always recoverable; no recovery id or advisory is kept here, so both getters return null
        // and the advisory setters do nothing.
        return true;
    }

    public RecoveryIdentifier getRecoveryID() {
        return null;
    }

    public String getAdvisory() {
        return null;
    }

    public void setAdvisory(String adv) {
    }

    public void clearAdvisory() {
    }

//      INPUT: parameterSet
//      OUTPUT: return true if the request carries as2 data wrapped in the request; otherwise, return false
//      DESCRIPTION: return true if the request carries as2 data wrapped in the request
    protected boolean as2HandlingRequired(Map data) {

        // Each flag falls back to false when its check throws, so a failing check counts as a no
        // rather than propagating.
        boolean encrypted, signed, compressed = false;

        // Expects the header map under the 'Header' key of the parameter set.
        Object o = data.get("Header");
        Map headers = (Map) o;

//      check the content type for encryption, signature or compression
        String contentType = (String) headers.get("Content-Type");
        try {
            encrypted = MimeUtility.isEncrypted(contentType, false);
        }
        catch (Exception e) {
            encrypted = false;
        }

        try {
            signed = MimeUtility.isSigned(contentType, false);
        }
        catch (Exception e) {
            signed = false;
        }

        try {
            compressed = MimeUtility.isCompressed(contentType, false);
        }
        catch (Exception e) {
            compressed = false;
        }

        // True when any one of the three holds; for example, a signed body that is neither
        // encrypted nor compressed still returns true.
        if (!encrypted && !signed && !compressed)
            return false;
        else
            return true;
    }

    /**
     * Pairs the recovery manager with the info returned by one check-in; neither field changes
     * after construction.
     */
    protected class RecoveryDescriptor {
        private IHttpRecoveryMgr mgr;
        private IHttpRecoveryInfo info;

        RecoveryDescriptor(IHttpRecoveryMgr mgr, IHttpRecoveryInfo info) {
            this.mgr = mgr;
            this.info = info;
        }

        public IHttpRecoveryMgr getMgr() {
            return mgr;
        }

        public IHttpRecoveryInfo getInfo() {
            return info;
        }
    }

    protected void reloadCfg(IWebRequest request) throws IOException {
        request.sendReply(200);
        String v = (String) request.getHeaders().get("Bounce-Listener");
        // The value is lower-cased before comparing, so 'TRUE' or 'True' count as true, and a
        // missing header gives false.
        boolean bounce = (v != null) ? "true".equals(v.toLowerCase()) : false;
    }

    public IConfigInstance getCfg() {
        return mCfg;
    }

    protected void setCfg(IConfigInstance cfg) {
        this.mCfg = cfg;
    }
}
