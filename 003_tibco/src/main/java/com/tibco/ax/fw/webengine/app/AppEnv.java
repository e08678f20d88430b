package com.tibco.ax.fw.webengine.app;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.util.BCTrace;

import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Vector;

/**
 * A class representing the environment of the applications running in the
 * web engine.
 *
 * <p>For eg, for deployment, this carries with it the instance name, the config instance and paths.
 * <p>It also holds the list of {@link AppProp} sets of the applications.
 *
 */
public class AppEnv {

    private List<AppProp> apps = new Vector<AppProp>();

    private IConfigInstance instance;
    private IDeploymentInfo di;
    private String host;

    private String rootDir;
    private InetAddress bindingAddr;

    /* SSL variables */

    // The keybag for this application
    private IPrivateKeyCredential svrkeybag;

    // The CA keybag for this application
    private IPrivateKeyCredential svrcakeybag;

    // Whether client-authenticate is enabled or disabled
    private boolean clientAuth = false;

    // Whether defer-authentication is enabled or disabled
    private boolean deferAuth = false;

    // Trusted certificate list
    private X509Certificate trustedCerts[] = null;

    private String workDir;
    private BCTrace trace;

    private BCHttpsCiphersConstant ciphers;

    /**
     * Defaults of 32 and 64 threads. The setters clamp negative values to 0 but never compare the
     * minimum with the maximum.
     */
    private int minThreads = 32;
    private int maxThreads = 64;

    private boolean startAllConnectors = false;

    // Support SSL
    private boolean enableSSL = true;

    // Support TLS.
    private boolean enableTLS = true;

    // Whether the trust certificate list for client-auth is empty
    private boolean emptyTrustList = true;
    
    // Timeout (ms) of NonSecureListener and SecureListener. This is the
    // default value.
    private int nonsecTimeout = 0;
    /**
     * Both timeouts default to 0, and their setters store any value, including negative ones,
     * unchanged.
     */
    private int secTimeout = 0;
    
    /**
     * Constructor
     * @param inst The config instance
     * @param di The deployment information
     * @param host The hostname
     * @param bindingTo The address to bind to
     * @param props The prop set
     * @param trace The trace method
     */
    public AppEnv(IConfigInstance inst, IDeploymentInfo di, String host,
            InetAddress bindingTo, List<AppProp> props, BCTrace trace) {
        // Convenience form with no server key, CA key, trust list or ciphers. Client and defer
        // authentication are both off.
        this(inst, di, host, bindingTo, props, null, null, false, false, null, null, trace);
    }

    /**
     * Constructor
     * @param inst The config instance
     * @param di The deployment information
     * @param host The hostname
     * @param bindingTo The address to bind to
     * @param props The prop set
     * @param key The SSL key
     * @param keyca The CA SSL key
     * @param clientAuth The client authentication mode
     * @param deferAuth The defer authentication mode
     * @param trustedCerts The trust list for client authentication
     * @param ciphers The cipher suite for SSL connections
     * @param trace The trace method
     */
    public AppEnv(IConfigInstance inst,
            IDeploymentInfo di,
            String host,
            InetAddress bindingTo,
            List<AppProp> props,
            IPrivateKeyCredential key,
            IPrivateKeyCredential keyca,
            boolean clientAuth,
            boolean deferAuth,
            X509Certificate trustedCerts[],
            BCHttpsCiphersConstant ciphers,
            BCTrace trace) {
        // di is dereferenced below for the home and temp directories, so it must be non-null here.
        // getInstance only tolerates null after a later setDi(null).
        instance = inst;
        this.di = di;
        this.host = host;
        bindingAddr = bindingTo;
        rootDir = di.getHomeDir();
        // The caller's list is held by reference, replacing the default empty Vector, so a null
        // props leaves apps null.
        apps = props;
        this.svrkeybag = key;
        this.svrcakeybag = keyca;
        this.clientAuth = clientAuth;
        this.deferAuth = deferAuth;
        this.trustedCerts = trustedCerts;
        workDir = di.getTempDir();
        this.ciphers = ciphers;
        this.trace = trace;
    }

    /**
     * Gets the hostname.
     *
     * @return the hostname
     */
    public String getHost() {
        return host;
    }

    /**
     * Sets the hostname.
     *
     * @param host the hostname
     */
    void setHost(String host) {
        this.host = host;
    }

    /**
     * Gets the root directory of this environment, as supplied by the
     * {@link IDeploymentInfo}, with forward slashes and no trailing slash.
     *
     * @return the root directory
     */
    public String getRootDir() {
        // The backslash is escaped twice, once for Java and once for the regex, so it matches a
        // single backslash. Only one trailing slash is removed: "C:\app\home\" becomes
        // "C:/app/home", and "/opt/home//" becomes "/opt/home/".
        String dir = rootDir.replaceAll("\\\\", "/");
        if (dir.endsWith("/"))
            dir = dir.replaceAll("\\/$", "");
        return dir;
    }

    /**
     * Returns the properties of all containers in this {@link AppEnv}.
     *
     * @return the properties
     */
    public List<AppProp> getContainerProps() {
        return apps;
    }

    /**
     * Sets the properties of all containers.
     *
     * @param apps the properties
     */
    void setContainerProps(List<AppProp> apps) {
        this.apps = apps;
    }

    /**
     * Obtains the SSL keystore.
     *
     * @return the keystore
     */
    public IPrivateKeyCredential getKeybag() {
        return svrkeybag;
    }

    /**
     * Obtains the SSL CA keystore.
     *
     * @return the keystore
     */
    public IPrivateKeyCredential getCaKeybag() {
        return svrcakeybag;
    }

    /**
     * Sets the SSL keystore. A <code>null</code> credential is ignored.
     *
     * @param credential the keystore
     */
    void setKeybag(IPrivateKeyCredential credential) {
        // A null credential keeps the current keybag, so this setter can never clear it.
        svrkeybag = credential == null ? svrkeybag : credential;
    }

    /**
     * Sets the SSL CA keystore. A <code>null</code> credential is ignored.
     *
     * @param credential the keystore
     */
    void setCaKeybag(IPrivateKeyCredential credential) {
        svrcakeybag = credential == null ? svrcakeybag : credential;
    }

    /**
     * Returns a flag indicating whether client authentication is enabled.
     *
     * @return <code>true</code> if enabled,
     * <code>false</code> otherwise
     */
    public boolean isClientAuth() {
        return clientAuth;
    }

    /**
     * Returns a flag indicating whether defer authentication is enabled.
     *
     * @return <code>true</code> if enabled,
     * <code>false</code> otherwise
     */
    public boolean isDeferAuth() {
        return deferAuth;
    }

    /**
     * Returns a list of trusted certificates.
     *
     * @return the list of trusted certificates
     */
    public X509Certificate[] getTrustedCerts() {
        return trustedCerts;
    }

    /**
     * Obtains the original IP address that the container is bound to during
     * initialization.
     *
     * @return the IP address
     */
    public InetAddress getBindingAddress() {
        return bindingAddr;
    }

    /**
     * Returns a trace utility.
     *
     * @return an instance of the trace utility
     */
    public BCTrace getTrace() {
        return trace;
    }

    /**
     * Obtains the RAW cipher constant.
     *
     * @return the string that can be translated to cipher suites
     */
    public BCHttpsCiphersConstant getCiphers() {
        return ciphers;
    }

    /**
     * Sets the RAW cipher constant.
     *
     * @param ciphers the string that can be translated to cipher suites
     */
    void setCiphers(BCHttpsCiphersConstant ciphers) {
        this.ciphers = ciphers;
    }

    /**
     * Gets the configuration instance applicable for this
     * {@link AppEnv}.
     *
     * @return the instance
     */
    public IConfigInstance getConfigInstance() {
        return instance;
    }

    /**
     * Obtains the deployment instance name to which this {@link AppEnv}
     * is bound to.
     *
     * @return the instance name
     */
    public String getInstance() {
        // Returns this fixed name when no deployment information is present.
        return di == null ? "DefaultInst0" : di.getInstanceName();
    }

    /**
     * Returns a flag indicating whether all connectors are started
     * upon initialization.
     *
     * @return <code>true</code> if all started, <code>false</code> otherwise
     */
    public boolean isStartAllConnectors() {
        return startAllConnectors;
    }

    /**
     * Sets a flag indicating whether all connectors are started
     * upon initialization.
     *
     * @param startAllConnectors <code>true</code> to start all,
     * <code>false</code> otherwise
     */
    public void setStartAllConnectors(boolean startAllConnectors) {
        this.startAllConnectors = startAllConnectors;
    }

    /**
     * Gets the count of minimum threads.
     *
     * @return the number of threads
     */
    public int getMinThreads() {
        return minThreads;
    }

    /**
     * Sets the count of minimum threads.
     *
     * @param minThreads the number of threads, cannot be a negative value
     */
    public void setMinThreads(int minThreads) {
        // Negative values are stored as 0, for example -5 becomes 0.
        this.minThreads = Math.max(0, minThreads);
    }

    /**
     * Gets the count of maximum threads.
     *
     * @return the number of threads
     */
    public int getMaxThreads() {
        return maxThreads;
    }

    /**
     * Sets the count of maximum threads.
     *
     * @param maxThreads the number of threads, cannot be a negative value
     */
    public void setMaxThreads(int maxThreads) {
        this.maxThreads = Math.max(0, maxThreads);
    }

    /**
     * Gets the work directory.
     *
     * @return the work directory
     */
    public String getWorkDir() {
        return workDir;
    }

    /**
     * Gets the deployment information.
     *
     * @return the deployment information
     */
    public IDeploymentInfo getDi() {
        return di;
    }

    /**
     * Sets the deployment information.
     *
     * @param di the deployment information
     */
    public void setDi(IDeploymentInfo di) {
        this.di = di;
    }

    /**
     * Returns the status of flag indicating whether SSL is enabled.
     *
     * @return <code>true</code> if enabled, <code>false</code> otherwise
     */
    public boolean isEnableSSL() {
        return enableSSL;
    }

    /**
     * Changes the status of the flag indicating whether SSL is enabled.
     *
     * @param enableSSL <code>true</code> to enable, <code>false</code>
     *            otherwise
     */
    public void setEnableSSL(boolean enableSSL) {
        this.enableSSL = enableSSL;
    }

    /**
     * Returns the status of flag indicating whether TLS is enabled.
     *
     * @return <code>true</code> if enabled, <code>false</code> otherwise
     */
    public boolean isEnableTLS() {
        return enableTLS;
    }

    /**
     * Changes the status of the flag indicating whether TLS is enabled.
     *
     * @param enableTLS <code>true</code> to enable, <code>false</code> otherwise
     */
    public void setEnableTLS(boolean enableTLS) {
        this.enableTLS = enableTLS;
    }

    /**
     * Gets a flag value indicating whether the trust certifcate list for
     * client-auth is empty.
     *
     * @return <code>true</code> if empty, <code>false</code> otherwise
     */
    public boolean isEmptyTrustList() {
        return emptyTrustList;
    }

    /**
     * Changes the status of the flag indicating whether the trust certificate
     * list for client-auth is empty.
     *
     * @param emptyTrustList <code>true</code> to mark as empty,
     * <code>false</code> otherwise
     */
    public void setEmptyTrustList(boolean emptyTrustList) {
        this.emptyTrustList = emptyTrustList;
    }

    /**
     * Sets timeout (ms) of NonSecureListener
     * @param millis timeout
     */
    public void setNonsecureListenerTimeout(int millis) {
    	this.nonsecTimeout = millis;
    }
    
    /**
     * Gets timeout (ms) of NonSecureListener
     * @return int timeout
     */
    public int getNonsecureListenerTimeout() {
		return nonsecTimeout;
	}

	/**
     * Sets timeout (ms) of SecureListener
     * @param millis timeout
     */
	public void setSecureListenerTimeout(int millis) {
		this.secTimeout= millis;
	}

    /**
     * Gets timeout (ms) of SecureListener
     * @return int timeout
     */
	public int getSecureListenerTimeout() {
		return secTimeout;
	}
}
