package com.tibco.ax.fw.webengine.app;

import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.crypto.token.IToken;
import com.tibco.ax.gs.runtime.impl.MiscUtils;

import java.security.cert.X509Certificate;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * A bag of properties for each application running in a single or independent
 * application servlet. Application servlet that are bundled in the AppX WAR
 * (and hence sharing the same root context) would need a collection of these
 * properties to define it's uniqueness. Thus an application servlet may have
 * a collection of {@code AppProps} as well. In other words, the {@code AppProps}
 * instances are held by {@link AppEnv}.<br><br>
 *
 * The central idea is that each {@code AppProp} is able to provide all the
 * necessary information required to deploy a particular servlet, independent
 * of how many reside in the same WAR.
 *
 */
public class AppProp implements WebConstants {
    /**
     * The IPv4 wildcard address. getPrevailingBindAddress replaces exactly this string.
     */
    public static final String INADDR_ANY = "0.0.0.0";

    private String uriRef;
    private String rootLoc;

    private String svltImpl;
    private String altUriRef;

    private Map<String, String> params;

    /**
     * Binding mode 1 is also what the shortest constructor passes.
     */
    private int mode = 1;

    private Object customObject;
    /**
     * -1 means no preferred port. toString leaves such ports out, and AppListener returns -1 for
     * them.
     */
    private int prefPlainPort = -1;
    private int prefSecurePort = -1;
    private int prefSecureCaPort = -1;

    private String prevailingBindAddress = null;

    private ISocketProcessor processor;

    /**
     * Per-application thread and backlog settings default to 0, and their setters clamp negatives
     * to 0.
     */
    private int minThread = 0;
    private int maxThread = 0;
    private int backLog = 0;

    private ServletContext sx;
    private boolean isDefault = false;
    private boolean isMultiServlet = false;
    private boolean isDistributable = false;

    private boolean isBindAll = false;
    private String bindTo = null;

    private String displayName;

    private IPrivateKeyCredential key;
    private IPrivateKeyCredential keyca;
    private X509Certificate trusted[];

    private IToken token;
    private boolean isTokenCredPriority = false;
    private IValueResolver resolver;

    private String warFileAbsolutePath;
    
    /** Custom activation flag */
    private boolean customActivate = false;
    
    /**
     * Creates an application property with the binding mode 1.
     *
     * @param uriRef (i.e. samples) uri minus the root context (i.e.
     * /geoWebWar).
     * @param name (i.e samples) root context (i.e. /geoWebWar).
     * @param svltImpl (i.e. foo.bar.MyAppxWs) if multiple servlets are to be
     * deployed in this web fragment.
     * @param params a set of parameters in key-value format needed by the AppX
     * to run or to initialize.
     * @throws WebEngineException if parameters are invalid
     */
    public AppProp(String uriRef, String name, String svltImpl,
            Map<String, String> params) throws WebEngineException {
        this(uriRef, name, svltImpl, params, 1);
    }

    /**
     * Creates an application property with the given binding mode.
     *
     * @param uriRef (i.e. samples) uri minus the root context (i.e.
     * /geoWebWar).
     * @param name (i.e samples) root context (i.e. /geoWebWar).
     * @param svltImpl (i.e. foo.bar.MyAppxWs) if multiple servlets are to be
     * deployed in this web fragment.
     * @param params a set of parameters in key-value format needed by the AppX
     * to run or to initialize.
     * @param mode the binding mode
     * @throws WebEngineException if parameters are invalid
     */
    public AppProp(String uriRef, String name, String svltImpl,
            Map<String, String> params, int mode) throws WebEngineException {
        this(uriRef, name, svltImpl, params, mode, false, false);
    }

    /**
     * Creates an application property.
     *
     * @param uriRef (i.e. samples) uri minus the root context (i.e.
     * /geoWebWar).
     * @param name (i.e samples) root context (i.e. /geoWebWar).
     * @param svltImpl (i.e. foo.bar.MyAppxWs) if multiple servlets are to be
     * deployed in this web fragment.
     * @param params a set of parameters in key-value format needed by the AppX
     * to run or to initialize.
     * @param mode the binding mode
     * @param isMultiServlet <code>true</code> if servlet multiplex mode,
     * false otherwise
     * @throws WebEngineException if parameters are invalid
     */
    public AppProp(String uriRef, String name, String svltImpl,
            Map<String, String> params, int mode, boolean isMultiServlet)
            throws WebEngineException {
        this(uriRef, name, svltImpl, params, mode, isMultiServlet, false);
    }

    /**
     * Creates an application property.
     *
     * @param uriRef (i.e. samples) uri minus the root context (i.e.
     * /geoWebWar).
     * @param name (i.e samples) root context (i.e. /geoWebWar).
     * @param svltImpl (i.e. foo.bar.MyAppxWs) if multiple servlets are to be
     * deployed in this web fragment.
     * @param params a set of parameters in key-value format needed by the AppX
     * to run or to initialize.
     * @param mode the binding mode
     * @param isMultiServlet <code>true</code> if servlet multiplex mode,
     * false otherwise
     * @param isDistributable mark as distributable or not
     * @throws WebEngineException if parameters are invalid
     */
    public AppProp(String uriRef, String name, String svltImpl,
            Map<String, String> params, int mode, boolean isMultiServlet,
            boolean isDistributable) throws WebEngineException {
        this.uriRef = uriRef;

        // Only null is rejected; an empty name is accepted despite the message. uriRef has already
        // been assigned, but the exception aborts construction.
        if (name == null) {
            throw new WebEngineException("Name cannot be empty");
        }

        rootLoc = name;

        this.svltImpl = svltImpl;
        this.params = params;
        this.mode = mode;
        this.isDefault = false;
        this.isMultiServlet = isMultiServlet;
        this.isDistributable = isDistributable;
    }

    /**
     * Creates a default property for the given servlet context.
     */
    AppProp(ServletContext sx) {
        // This default form leaves rootLoc, uriRef and the implementor null. getName therefore
        // returns null, and so does getDisplayName unless a display name is set.
        this.sx = sx;

        isDefault = true;
    }

    /**
     * Gets the URI reference.
     *
     * @return the URI reference
     */
    public String getUriRef() {
        return uriRef;
    }

    /**
     * Obtains the root location name where the servlet is being hosted in.
     *
     * @return the location name, starting with a slash
     */
    public String getRootLocation() {
        // A slash is added only when missing: "samples" becomes "/samples", and "/samples" stays
        // as it is.
        String dir = rootLoc.startsWith("/") ? rootLoc : "/" + rootLoc;
        return dir;
    }

    /**
     * Gets the name. This value is the root location with slashes removed.
     *
     * @return the name information
     */
    public String getName() {
        // Every slash is removed, not just the leading one: "/geo/web/" becomes "geoweb".
        return rootLoc == null ? null : rootLoc.replaceAll("/", "");
    }
    
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    /**
     * Obtains the name that will be visible to the UI, falling back to
     * {@link #getName()} if none is set.
     *
     * @return the app name
     */
    public String getDisplayName() {
        return displayName == null ? getName() : displayName;
    }

    /**
     * Obtains the implementor class.
     *
     * @return the class name
     */
    public String getImplementor() {
        return svltImpl;
    }

    /**
     * Returns the parameters to be passed to this AppX.
     *
     * @return the parameters
     */
    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Returns the AppX binding mode.
     *
     * @return the mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Gets the custom object.
     *
     * @return the custom object
     */
    public Object getCustomObject() {
        return customObject;
    }

    /**
     * Sets the custom object.
     *
     * @param customObject the custom object
     */
    public void setCustomObject(Object customObject) {
        this.customObject = customObject;
    }

    /**
     * Returns preferred SSL port.
     *
     * @return the port
     */
    public int getPrefSecurePort() {
        return prefSecurePort;
    }

    /**
     * Sets the preferred SSL port of this application.
     *
     * @param prefSecurePort the port
     */
    public void setPrefSecurePort(int prefSecurePort) {
        this.prefSecurePort = prefSecurePort;
    }

    /**
     * Returns preferred SSL-CA port.
     *
     * @return the port
     */
    public int getPrefSecureCaPort() {
        return prefSecureCaPort;
    }

    /**
     * Sets the preferred SSL-CA port of this application.
     *
     * @param prefSecureCaPort the port
     */
    public void setPrefSecureCaPort(int prefSecureCaPort) {
        this.prefSecureCaPort = prefSecureCaPort;
    }

    /**
     * Returns preferred non-SSL or non-TLS port.
     *
     * @return the port
     */
    public int getPrefPlainPort() {
        return prefPlainPort;
    }

    /**
     * Sets the preferred non-SSL or non-TLS port of this application.
     *
     * @param prefPlainPort the port
     */
    public void setPrefPlainPort(int prefPlainPort) {
        this.prefPlainPort = prefPlainPort;
    }

    /**
     * Returns the custom activation flag.
     */
    public boolean isCustomActivate() {
        return customActivate;
    }

    public void setCustomActivate(boolean customActivate) {
        this.customActivate = customActivate;
    }    

    /**
     * Gets the custom processor.
     *
     * @return the processor
     */
    public ISocketProcessor getProcessor() {
        return processor;
    }

    /**
     * Sets the custom processor.
     *
     * @param processor the processor
     */
    public void setProcessor(ISocketProcessor processor) {
        this.processor = processor;
    }

    /**
     * Marks this context as distributable.
     *
     * @param isDistributable <code>true</code> to mark as distributable,
     * <code>false</code> otherwise
     */
    public void setDistributable(boolean isDistributable) {
        this.isDistributable = isDistributable;
    }

    /**
     * Verifies whether this context is marked as distributable.
     *
     * @return <code>true</code> if marked, <code>false</code> otherwise
     */
    public boolean isDistributable() {
        return isDistributable;
    }

    @Override
    public String toString() {
        // Ports still at -1 are omitted. With plain port 8080 and the others unset, this yields
        // "[Plain Port: 8080] ".
        String ports = (prefPlainPort == -1 ? "" : ("[Plain Port: " + prefPlainPort + "] "))
                + (prefSecurePort == -1 ? "" : ("[Secure Port: " + prefSecurePort + "] "))
                + (prefSecureCaPort == -1 ? "" : ("[Secure CA Port: " + prefSecureCaPort + "] "));

        String impl = getImplementor();
        // lastIndexOf returns -1 when there is no dot, and +1 turns that into 0, so an undotted
        // name is kept whole. "foo.bar.MyAppxWs" becomes "MyAppxWs".
        impl = (impl == null ? "-none-" : impl.substring(impl.lastIndexOf(".") + 1));

        // For example: "[App: samples] [Plain Port: 8080] [Impl: MyAppxWs]".
        return new StringBuffer().append("[App: ").append(getDisplayName())
                .append("] ").append(ports).append("[Impl: ").append(impl)
                .append("]").toString();
    }

    void setContext(ServletContext sx) {
        this.sx = sx;
    }

    ServletContext getContext() {
        return sx;
    }

    boolean isDefault() {
        return isDefault;
    }

    /**
     * Returns a flag indicating whether the servlet is in multiplex mode.
     *
     * @return <code>true</code> if in multiplex mode, <code>false</code>
     * otherwise
     */
    public boolean isMultiServlet() {
        return isMultiServlet;
    }

    /**
     * Verifies whether the servlet is to be bound to all available hosts.
     * Resolved through the value resolver if both resolver and token are set.
     *
     * @return <code>true</code> to bind to all, <code>false</code> otherwise
     */
    public boolean isBindAll() {
        // When both resolver and token are set, the resolver's answer wins and setBindAll has no
        // effect on the result.
        if (useResolver()) {
            return resolver.isBindAll(token);
        }

        return isBindAll;
    }

    /**
     * Sets a flag indicating whether servlet is to be bound to all available
     * hosts.
     *
     * @param bindAll <code>true</code> to bind all
     */
    public void setBindAll(boolean bindAll) {
        this.isBindAll = bindAll;
    }

    /**
     * Gets the explicit IP address to bind to. Resolved through the value
     * resolver if both resolver and token are set.
     *
     * @return the IP address, or <code>null</code> if none set
     */
    public String getBindTo() {
        // The same precedence as isBindAll applies: a set resolver and token override setBindTo.
        if (useResolver()) {
            return resolver.getBindTo(token);
        }

        return bindTo;
    }

    /**
     * Sets the explicit IP address to bind to.
     *
     * @param bindTo the IP address
     */
    public void setBindTo(String bindTo) {
        this.bindTo = bindTo;
    }

    /**
     * Obtains the alternative URI reference.
     *
     * @return the URI identification
     */
    public String getAlternativeUriRef() {
        return altUriRef;
    }

    /**
     * Sets the alternative URI location, stripping a leading and a trailing
     * slash.
     *
     * @param altUriRef the identification
     * @throws WebEngineException if the alternative URI is <code>null</code>
     *             or empty
     */
    public void setAlternativeUriRef(String altUriRef)
            throws WebEngineException {
        // The value is trimmed first, then at most one leading and one trailing slash are
        // stripped: " /a/b/ " becomes "a/b". Blank or null input throws.
        String uri = altUriRef == null ? null : altUriRef.trim();

        if (uri == null || uri.equals("")) {
            throw new WebEngineException("Invalid alternative uri: "
                    + altUriRef);
        }

        uri = uri.startsWith("/") ? uri.substring(1) : uri;
        uri = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
        // Input consisting only of slashes, such as "/" or "//", passes the check above but strips
        // to "", and is stored as null without an exception.
        this.altUriRef = "".equals(uri) ? null : uri;
    }

    /**
     * Getter for minThread setting for this application
     *
     * @return the minimum threads
     */
    public int getMinThread() {
        return minThread;
    }

    /**
     * Setter for minThread setting for this application. A negative value
     * is stored as zero.
     *
     * @param minThread minimum number of the threads
     */
    public void setMinThread(int minThread) {
        // Negative values are stored as 0, for example -3 becomes 0. The same clamping applies to
        // maxThread and backLog.
        this.minThread = Math.max(0, minThread);
    }

    /**
     * Getter for maxThread setting for this application
     *
     * @return the maximum threads
     */
    public int getMaxThread() {
        return maxThread;
    }

    /**
     * Setter for maxThread setting for this application. A negative value
     * is stored as zero.
     *
     * @param maxThread maximum number of the threads
     */
    public void setMaxThread(int maxThread) {
        this.maxThread = Math.max(0, maxThread);
    }

    /**
     * Getter for backlog setting for this application
     *
     * @return the backlog
     */
    public int getBackLog() {
        return backLog;
    }

    /**
     * Setter for backlog setting for this application. A negative value
     * is stored as zero.
     *
     * @param backLog the backlog
     */
    public void setBackLog(int backLog) {
        this.backLog = Math.max(0, backLog);
    }

    /**
     * Getter for key
     *
     * @return the SSL keystore
     */
    public IPrivateKeyCredential getKey() {
        return key;
    }

    /**
     * Setter for SSL keystore.
     *
     * @param key
     */
    public void setKey(IPrivateKeyCredential key) {
        this.key = key;
    }

    /**
     * Getter for CA keystore.
     *
     * @return the keybag
     */
    public IPrivateKeyCredential getKeyCa() {
        return keyca;
    }

    /**
     * Setter for CA keybag.
     *
     * @param keyca
     */
    public void setKeyCa(IPrivateKeyCredential keyca) {
        this.keyca = keyca;
    }

    /**
     * Getter for trusted list.
     *
     * @return the trusted certificates
     */
    public X509Certificate[] getTrusted() {
        return trusted;
    }

    /**
     * Setter for trusted list.
     *
     * @param trusted
     */
    public void setTrusted(X509Certificate[] trusted) {
        this.trusted = trusted;
    }

    /**
     * Getter for token information.
     *
     * @return the token
     */
    public IToken getToken() {
        return token;
    }

    /**
     * Setter for token information.
     *
     * @param token the token
     */
    public void setToken(IToken token) {
        this.token = token;
    }

    /**
     * Verifies whether both the value resolver and the token are set.
     */
    private boolean useResolver() {
        // The resolver is consulted only when both resolver and token are present. Either one
        // alone falls back to the stored fields.
        return resolver != null && token != null;
    }

    /**
     * Sets the value resolver instance.
     *
     * @param resolver the instance
     */
    public void setValueResolver(IValueResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * Gets the value resolver instance
     *
     * @return the instance
     */
    public IValueResolver getValueResolver() {
        return resolver;
    }

    /**
     * Getter for the IP address to use for binding. If the address is
     * {@link #INADDR_ANY}, the value of {@link MiscUtils#getAnonymousHost()}
     * is returned instead.
     *
     * @return the IP address, may be <code>null</code>
     * @see com.tibco.ax.gs.runtime.impl.MiscUtils#getAnonymousHost()
     */
    public String getPrevailingBindAddress() {
        if (INADDR_ANY.equals(prevailingBindAddress)) {
            return MiscUtils.getAnonymousHost();
        }

        return prevailingBindAddress;
    }

    /**
     * Setter for the IP address to use for binding so that a connector will
     * be connected to the socket at runtime.
     *
     * @param addr the address
     */
    void setPrevailingBindAddress(String addr) {
        prevailingBindAddress = addr;
    }

    /**
     * Indicates to the container that the prevailing credential acquired via
     * acquiring both {@link #getKey()} and {@link #getKeyCa()} should
     * override the admin-specified settings.
     *
     * @return <code>true</code> to indicate so, <code>false</code> otherwise
     */
    public boolean isTokenCredPriority() {
        return isTokenCredPriority;
    }

    /**
     * Indicates to the container that the prevailing credential acquired via
     * acquiring both {@link #getKey()} and {@link #getKeyCa()} should
     * override the admin-specified settings.
     *
     * @param tokenCredPriority <code>true</code> to indicate so,
     * <code>false</code> otherwise
     */
    public void setTokenCredPriority(boolean tokenCredPriority) {
        this.isTokenCredPriority = tokenCredPriority;
    }

    /**
     * Returns the absolute location of the WAR file which is being managed
     * under this property.
     *
     * @return the absolute location of the WAR file path
     */
    public String getWarFileAbsolutePath() {
        return warFileAbsolutePath;
    }

    /**
     * Sets the absolute location of the WAR file which is being managed
     * under this property.
     *
     * @param warFileAbsolutePath the absolute location of the WAR file path
     */
    public void setWarFileAbsolutePath(String warFileAbsolutePath) {
        this.warFileAbsolutePath = warFileAbsolutePath;
    }

}
