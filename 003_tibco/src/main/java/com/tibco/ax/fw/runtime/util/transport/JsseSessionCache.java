/*
 * Builds and reuses SSL client objects for outgoing HTTPS connections. getSSLClient turns the
 * CacheWrapper settings and the destination into a string key. _getClient then either returns a
 * stored client that has not yet expired, or builds one from the trust store, server certificate,
 * cipher settings and identity and stores it for five minutes. Static settings read once by init
 * decide whether this map is used at all. When the cache is disabled, or the SSL factory wrapper
 * caches sessions itself, every call builds a new client. Each instance keeps its own two maps,
 * changed together under the lock on cache, and clears both when the runtime reports fresh trusted
 * CAs.
 */
package com.tibco.ax.fw.runtime.util.transport;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.crypto.SslFactoryWrapper;
import com.tibco.ax.fw.crypto.Utils;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.webengine.client.PeerVerifier;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.ssl.ExtendedCertificateVerifier;
import com.tibco.security.ssl.SSLClient;

import java.io.ByteArrayInputStream;
import java.io.PrintStream;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Cache for JSSE Client Sessions...
 */
public class JsseSessionCache {


	/**
	 * Holds the settings that decide how a client is built and that also form its cache key:
	 * client identity, expected server certificate with its OID, trust store, high-security flag,
	 * cipher grade and optional preferred suites.
	 */
	public static class CacheWrapper {
		private IPrivateKeyCredential keyCred;
		private Cert leafCertCred;
		private String oidLeafCert;
		private TrustedCerts trustedCerts;
		private boolean highSec = false;
		private BCHttpsCiphersConstant grade;
		private int[] preferredSuites;
		
		/**
		 * A null certificate credential gives a null certificate and a null OID, and _getClient
		 * then refuses to build a client.
		 */
		public CacheWrapper(IPrivateKeyCredential key, ICertificateCredential cert,
				TrustedCerts trusted, boolean high, BCHttpsCiphersConstant grade) {
			
			this(key, (cert==null) ? null : cert.getCert(), (cert==null) ? null : cert.getOidAsString(), trusted, high, grade);
			
		}
		
		public CacheWrapper(IPrivateKeyCredential key, Cert cert, String oidCert,
				TrustedCerts trusted, boolean high, BCHttpsCiphersConstant grade) {
			this.keyCred = key;
			this.leafCertCred = cert;
			this.oidLeafCert = oidCert;
			this.trustedCerts = trusted;
			this.highSec = high;
			this.grade = grade;
		}
		public boolean isHighSecPref() { return highSec;}
		public IPrivateKeyCredential getAuthenticationIdentity() {
			return keyCred;
		}
		
		public String getAuthenticationKeyId(){
			return (keyCred == null) ? null : keyCred.getOidAsString();
		}
		public TrustedCerts getTrustedCerts() {
			return trustedCerts;
		}
		
		public Cert getRemoteServerIdentityCert() {
			return leafCertCred ;
		}
		
		// identifies the server certificate by its OID
		public String getRemoteServerIdentityId(){
			return oidLeafCert;
		}
		
		public BCHttpsCiphersConstant getCipherGrade() {
			return grade;
		}
		
		/**
		 * Preferred suites are set after construction, and getSSLClient puts them into the cache
		 * key through Arrays.toString.
		 */
		public void setPreferredCipherSuite(int[] suites) {
			preferredSuites = suites;
		}
		
		public int[] getPreferredCipherSuite() {
			return preferredSuites;
		}

		/**
		 * Maps the grade to the number used by setDisabledCiphers and by the limited-cipher
		 * switch. NONE, null and any other grade give 0; for example, DISABLED_BELOW_128BIT gives
		 * 2.
		 */
		public int getCipherGradeInt(){
			if (grade == BCHttpsCiphersConstant.NONE) return 0;
			if (grade == BCHttpsCiphersConstant.DISABLED_EXPORT) return 1;
			if (grade == BCHttpsCiphersConstant.DISABLED_BELOW_128BIT) return 2;
			if (grade == BCHttpsCiphersConstant.DISABLED_128BIT_AND_BELOW) return 3;
			if (grade == BCHttpsCiphersConstant.DISABLED_BELOW_256BIT) return 4;

			return 0;


		}

	}

	/**
	 * Both maps share keys and are filled, cleared and trimmed together under the lock on cache,
	 * so a key found in cache always has an expiry time in cacheTimer.
	 */
	private Map<String, SSLClient> cache = new HashMap<String, SSLClient>();                    
	private Map<String, Long> cacheTimer = new HashMap<String, Long>();                    
	
	/**
	 * Shared by all instances and set only by init. The constructor calls init, so this is set
	 * before any getSSLClient call on a constructed instance.
	 */
	private static SslFactoryWrapper sslfwrap;
	
	public JsseSessionCache(){
		init(null);
	}
	
	/**
	 * The cache key is built only when this class does its own caching; otherwise cacheKey stays
	 * null and is never looked up.
	 */
	public SSLClient getSSLClient(CacheWrapper w, URL dest, BCTrace trace) throws AXSecurityException{
		
		String cacheKey = null;
		if(!disableCache && !sslfwrap.isSelfCache()) {
            synchronized (cache) {
				// Without a runtime the fresh-CA check is skipped. When the key store reports
				// fresh trusted CAs, every cached client and its expiry time are dropped.
				boolean freshCAs = 
					hasRuntime ? RuntimeBootstrap.sGetInstance().getConfigHandle().getKeyStore().isFreshTCAs(true) : false;
				if (freshCAs) {
					cache.clear();
					cacheTimer.clear();
					if (trace.isDebug())trace.debug("Cleared ssl/tls session cache...");
				}	
			}
            
            // "!" marks an absent key or certificate. URL.getPort gives -1 without an explicit
            // port, so the key is e.g. "k1-c1-example.org--1-l-0-null". The last parts are the
            // cipher grade and the preferred suites.
            String kKey = w.getAuthenticationIdentity() == null? "!" : w.getAuthenticationKeyId();
            String cKey = w.getRemoteServerIdentityCert() == null? "!" : w.getRemoteServerIdentityId();
            String dKey = dest.getHost() +"-"+dest.getPort();
            String hiKey = w.isHighSecPref() ? "h" : "l";
            String sKey = w.getCipherGradeInt() + "-" + Arrays.toString(w.getPreferredCipherSuite());
            
            StringBuffer clientKey = new StringBuffer();
            clientKey.append(kKey).append("-").append(cKey).append("-").append(dKey).append("-").append(hiKey).append("-").append(sKey);
            cacheKey = clientKey.toString();
		}
        
        // With caching disabled, no lock is taken and a new client is built on every call.
        // Otherwise the lookup, the build and the store all happen under the cache lock.
        SSLClient client = disableCache ? _getClient(null, w, dest, trace) : _getClientSync(cacheKey, w, dest, trace);
        
        // Outside limited-cipher mode the grade is applied here, to cached and new clients alike,
        // but only when no preferred suites were given; in limited mode _getClient handles the
        // grade instead.
        if(!Utils.isLimitedCiphers() && w.getCipherGrade() != null && w.getCipherGrade() != BCHttpsCiphersConstant.NONE && w.getPreferredCipherSuite() == null){
        	client.setDisabledCiphers(w.getCipherGradeInt());
        }
        // A self-caching factory keeps its own sessions, so only their lifetime is set here: 300,
        // or 0 when caching is disabled.
        if (sslfwrap.isSelfCache ()) {
        	client.setMaxSessionCachedLife (disableCache ? 0 : 300);
		}
        
        return client;		
	}
	

	private SSLClient _getClientSync(String clientKey, CacheWrapper w, URL dest, BCTrace trace) throws AXSecurityException {
		SSLClient client;
		synchronized (cache) {
			client = _getClient(clientKey, w, dest, trace);
		}
		return client;
	}

	/**
	 * Called either under the cache lock, or with a null key that is never used because caching is
	 * off or self-managed.
	 */
	private SSLClient _getClient(String clientKey, CacheWrapper w, URL dest, BCTrace trace)
			throws AXSecurityException {
		SSLClient client = null;
		if(!disableCache && !sslfwrap.isSelfCache()) client = getValidClient(clientKey, trace);
		if(client != null) {
			if(trace.isDebug())trace.debug("Found cached ssl/tls session "+ clientKey);
			return client;
		}	
		PrintStream tracer = null;
		if (sslDebug) {
			tracer = trace.asStream( BCTraceLevel.DEBUG);
		}
		// The destination host is given to the hostname check only for high-security settings.
		String verifierHostName = w.isHighSecPref() ? dest.getHost() : "";
		TrustedCerts trustedCerts = w.getTrustedCerts();
		Cert leaf = w.getRemoteServerIdentityCert();
		if(leaf == null) {
			throw new AXSecurityException("No server certificate found");
		}
		
		// If the leaf cannot be parsed as X.509, the error is traced and the configured trusted
		// certificates are used unchanged.
		X509Certificate javaCertificate = null;
		try {
			javaCertificate = (X509Certificate) (CertificateFactory.getInstance("X.509")).generateCertificate(new ByteArrayInputStream(leaf.getEncoded()));
		} catch (Exception e) {
			trace.error(e);
		} 
		
		// Subject and issuer distinguished names are compared as strings, and on a match the trust
		// set holds the leaf alone instead of the configured CAs.
		if(javaCertificate != null && javaCertificate.getSubjectX500Principal().getName().equals(javaCertificate.getIssuerX500Principal().getName())) {
			// self-signed server certificate: trust it directly
			trustedCerts = TrustedCertsFactory.createTrustedCerts(new Cert[] {leaf});
		}
		
		ExtendedCertificateVerifier v =  new ExtendedCertificateVerifier(tracer,trustedCerts, null);
		v.setHostNameVerifier(new PeerVerifier(), leaf, verifierHostName);
		int[] enabledCipherSuites = null;
		int restrictedCipherSuites = -1;
		// In limited-cipher mode, grades 1 and 2 pick fixed suite lists, grades 3 and 4 are
		// applied after the client is built, and grade 0 passes no suite list.
		if(Utils.isLimitedCiphers()){
			if(w.getPreferredCipherSuite() == null) {
				switch(w.getCipherGradeInt()){
				case 1:
					enabledCipherSuites = Utils.between128InclAndAboveExport;
					break;
				case 2:
					enabledCipherSuites = Utils.only128;
					break;
				case 3:					
					restrictedCipherSuites = 3;					
					break;
				case 4:					
					restrictedCipherSuites = 4;					
					break;
				default:
					break;
				}
			} else {
				// Preferred suites are filtered to those of at most 128 bits. For example, suites
				// of 128 and 256 bits leave only the first, and if none qualify an empty array is
				// passed.
				List<Integer> list = new Vector<Integer>();
				for (int c : w.getPreferredCipherSuite()) {
					if(Utils.getCipherLength(c) <= 128){
						list.add(c);
					} 
				}
				int[] _list = new int[list.size()];
				for (int i = 0 ; i < list.size() ; i++) {
					_list[i] = list.get(i);
				}
				enabledCipherSuites = _list;
			}
		} else {
			enabledCipherSuites = w.getPreferredCipherSuite();
		}


		Identity id = w.getAuthenticationIdentity() == null ? null :w.getAuthenticationIdentity().getIdentity();

		client = sslfwrap.getFactory().createSSLClient(id,v, 
				enabledCipherSuites, 
				tracer);
		
		if(restrictedCipherSuites >= 0) {
			client.setDisabledCiphers(restrictedCipherSuites);
		}
		// The entry expires 300000 ms (five minutes) after it is stored; after that,
		// getValidClient drops it and the same key gets a newly built client.
		if(!disableCache && !sslfwrap.isSelfCache()) {
			cache.put(clientKey, client);
			cacheTimer.put(clientKey,System.currentTimeMillis() + 300000L);
			if(trace.isDebug())trace.debug("Cached ssl/tls session "+clientKey);
		}
		return client;
	}
	
	/**
	 * Returns a stored client only while its expiry time is not earlier than now. An expired entry
	 * is removed from both maps, so the caller builds a replacement.
	 */
	private SSLClient getValidClient(String sessionKey, BCTrace trace){
		SSLClient client = cache.get(sessionKey);
		if(client != null){
			long clientTime = cacheTimer.get(sessionKey);
			long now = System.currentTimeMillis();
			if(clientTime < now){
				cache.remove(sessionKey);
				cacheTimer.remove(sessionKey);
				if(trace.isDebug())trace.debug("Evicted ssl/tls session "+sessionKey);
				return null;
			}
			else {
				return client;
			}
		}
		return null;

	}
	
	/**
	 * Static settings shared by all instances, set by the first successful init call and never
	 * reset.
	 */
	private static boolean disableCache = false;
	private static boolean sslDebug = false;
	private static boolean hasRuntime = true;
	private static boolean inited = false;
    /**
     * Runs its setup once per class. A null repo means the runtime bootstrap's configuration; if
     * that lookup fails, the class works without a runtime, using the default factory and skipping
     * the fresh-CA check.
     */
    public static synchronized void init(IRepository repo) {
        if(inited) return;
        // Setting the system property bc.transport.ssl.debug to true turns on SSL tracing at DEBUG
        // level for clients built afterwards.
        sslDebug = Boolean.getBoolean("bc.transport.ssl.debug");

        IServerProperties props = null;

        try {
			repo = (repo != null) ? repo : RuntimeBootstrap.sGetInstance().getConfigHandle(); 
			props = 	repo.getSystemStore().getServerInfo().getBcProperties();
        } catch (Exception e) {
			hasRuntime = false;        	
        }

        try {
            if (props != null) {
                // The outgoing sockets vendor chooses the SSL factory, and the server properties
                // can switch off this cache.
                sslfwrap = Utils.getSSLFactory(props.getOutgoingSocketsVendor());
                disableCache = props.isDisableHttpsSessionCache();
            }
            else {
				sslfwrap = Utils.getSSLFactory(null);
            }

            inited = true;
        }
        catch (Throwable e) {
            // A factory setup failure leaves inited false and surfaces as an unchecked exception,
            // so the constructor that called init fails too.
            throw new RuntimeException(e);
        }
    }
}
