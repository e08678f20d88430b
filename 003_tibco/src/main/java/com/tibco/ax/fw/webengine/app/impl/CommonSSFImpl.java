/*
 * Builds Tomcat JSSE server sockets for the web engine, taking keys, trusted certificates,
 * protocols and ciphers from the engine environment or from the application bound to each port.
 * init must run first: it stores the engine, the environment and the environment keybags in static
 * fields that every instance shares. createSocket then records the port, its type and its
 * application in instance fields before calling the parent, whose key, trust, protocol and cipher
 * hooks are overridden here and read those fields. On CA ports, accepted sockets must present
 * client certificates and trust managers are wrapped in CIVImpl.
 */
package com.tibco.ax.fw.webengine.app.impl;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.crypto.Utils;
import com.tibco.ax.fw.crypto.token.IToken;
import com.tibco.ax.fw.crypto.token.ParamName;
import com.tibco.ax.fw.webengine.app.AppEnv;
import com.tibco.ax.fw.webengine.app.AppProp;
import com.tibco.ax.fw.webengine.app.IConfigInstance;
import com.tibco.ax.fw.webengine.app.WebConstants;
import com.tibco.ax.fw.webengine.app.WebEngine;
import com.tibco.ax.fw.webengine.app.WebEngineException;
import com.tibco.ax.fw.webengine.dmz.DMZConfig;
import com.tibco.ax.fw.webengine.utils.CipherQualifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertPathParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;
import org.apache.tomcat.util.net.AbstractEndpoint;
import org.apache.tomcat.util.net.SSLSupport;
import org.apache.tomcat.util.net.jsse.JSSESocketFactory;

/**
 * Factory for SSL server sockets.
 */

public class CommonSSFImpl
    extends JSSESocketFactory
    implements WebConstants
{

	/**
	 * Listen queue length used by every createSocket overload, whatever backlog the caller passes.
	 */
	private final static int TCP_BACKLOG = 150;
	
	// Protocol name of the SSLv2 hello handshake
    private final static String SSLV2Hello = "SSLv2Hello";
    
    
    /**
     * Shared by all instances and set only by init; the instance methods dereference them, so init
     * must run before any socket is created.
     */
    protected static transient volatile AppEnv e = null;
    protected static transient volatile WebEngine eng = null;

    /** Contents of the environment keybag, if any */
    protected static transient volatile ByteArrayOutputStream keybag;

    /** Contents of the environment keybag (CA), if any */
    protected static transient volatile ByteArrayOutputStream cakeybag;
    
    /**
     * Set for each socket by createSocket from the engine's view of the port. PORT_SECURE_CA
     * selects the CA key, a truststore and mandatory client authentication; any other value
     * selects the plain key and no truststore.
     */
    protected PortType portType;
    protected CipherQualifier cQual = new CipherQualifier();

    /** Constructor using an endpoint
     */
    public CommonSSFImpl(AbstractEndpoint endpoint)
    {
        super(endpoint);
    }


    /** Reads the key data of the engine's environment */
    public static void init(WebEngine webEngine, boolean hasCa)
        throws WebEngineException
    {
    	// Always takes the first-time path; reinit arrives here as well.
    	init(webEngine, false, hasCa);
    }

    
    /**
     * Stores the engine first, then fails if the engine or its environment is missing. It copies
     * both environment keybags, each null when none is configured, and runs the client-auth check
     * in setupServer. The reinit flag is not read.
     */
    private static void init(WebEngine aEng, boolean reinit, boolean hasCa)
        throws WebEngineException
    {
    	eng = aEng;
    	e = aEng.getEnvironment();
    	if(eng == null || aEng.getEnvironment() == null){
    		throw new WebEngineException("Environment instance cannot be empty");
    	}
        keybag = storeKey(e.getKeybag());
        cakeybag = storeKey(e.getCaKeybag());
        setupServer(hasCa);
    }

    /** Re-reads the key data of the current engine */
    public static void reinit()
        throws WebEngineException
    {
        // Passing true fills the hasCa argument of the public init, so the CA-port trust check in
        // setupServer always applies when keys are re-read.
        init(eng, true);
    }


    public ServerSocket createSocket(int port)
        throws IOException
    {
		return createSocket(port, TCP_BACKLOG);
    }


    public ServerSocket createSocket(int port, int backlog)
        throws IOException
    {
        // The backlog argument is replaced by TCP_BACKLOG.
        return createSocket(port, TCP_BACKLOG, null);
    }
    
    
    /**
     * Application and port of the most recent createSocket call, read by getKeystore,
     * getTrustStore, getKeystorePassword and getEnableableCiphers.
     */
    protected AppProp app;
    protected int port;
    
    @Override
	public ServerSocket createSocket(int aPort, int backlog, InetAddress inetAddress) throws IOException
	{
		try 
		{
			this.port = aPort;
			// These assignments come before super.createSocket because the parent calls the
			// overridden key, trust, protocol and cipher hooks while it builds the socket, and
			// those hooks read portType, port and app.
			this.portType = eng.getConnectorType(aPort);
			Map<String, AppProp> apps = eng.getAppProps(aPort);
			// Only one application's settings are used per port, so when several share it, all of
			// them must hold identical key material; checkMatchingKey throws otherwise.
			if (apps.size() > 1){
				checkMatchingKey(apps.values());
				eng.getTrace().warn("Multiple applications assigned to connector '" + aPort + "', overriding with matching keys...");
			}
			// The first application in the map's iteration order supplies the key, trust and
			// cipher settings for this port.
			this.app = apps.values().iterator().next();
			ServerSocket s = super.createSocket(aPort, backlog, inetAddress);    	
            reportImpl(s);
            return s;
		}
		catch(Exception e){
			// Every failure, including a missing engine or an empty application map, is rethrown
			// as an IOException that keeps only the message.
			throw new IOException("Error in creating a secure server socket: " + e.getMessage());
		}
	}
	
	
	/**
	 * Compares each application's credential for this port type against the first one: signing
	 * key, decryption key, and the verification and encryption chains, each by encoded bytes,
	 * position by position and with equal length. Any difference, or any failure while reading,
	 * ends in one IOException.
	 */
	protected void checkMatchingKey(Collection<AppProp> apps)
		throws IOException
	{
		
        if (apps == null || apps.size() == 1){
        	return;
        }
        
        byte[] sKey = null, dKey = null;
        List<byte[]> eCerts = null, vCerts = null;
        
        try {
	        for (AppProp p: apps) {
	        	// Selects the same credential getKeystore will load: the plain key on PORT_SECURE,
	        	// the CA key on any other type.
	        	IPrivateKeyCredential key = portType == PortType.PORT_SECURE ? p.getKey() : p.getKeyCa();
	        	byte[] bData;
	
	        	// A missing credential or key yields null rather than an exception, so two
	        	// applications that both lack a key compare as equal.
	        	try {
	        		bData = key.getSigningKey().getEncoded(); 
				} catch (Exception e) {
					bData = null;
				}
				// The first non-null encoding becomes the reference; after that, a null or a
				// different encoding throws. Example: keys [null, K, null] make K the reference at
				// the second application and fail at the third.
				if (sKey == null) {
					sKey = bData;
				} else if (! Arrays.equals(sKey, bData) ) {
					throw new Exception();
				}
	
				try {
	        		bData = key.getDecryptionKey().getEncoded(); 
				} catch (Exception e) {
					bData = null;
				}
				if (dKey == null) {
					dKey = bData;
				} else if (! Arrays.equals(dKey, bData) ) {
					throw new Exception();
				}
	
				// The first application that has a credential records its chain; certificates that
				// cannot be encoded are left out of the reference.
				if (vCerts == null && key != null) {
					vCerts = new Vector<byte[]>();
					for (X509Certificate c: key.getVerificationCertChain()) {
						try {
							vCerts.add(c.getEncoded());
						} catch (Exception e) {
							// Ignore
						}
					}
				} else if (key != null) {
					// Later chains must match at each position and have the same length. Against a
					// reference of 2, a chain of 3 fails at i=2 and a chain of 1 fails the final
					// count check. An encoding failure here also throws.
					int i = 0;
					for (X509Certificate c: key.getVerificationCertChain()) {
						if (i >= vCerts.size() || ! Arrays.equals(vCerts.get(i++), c.getEncoded()) ) {
							throw new Exception();
						}
					}
					if (i != vCerts.size()) {
						throw new Exception();
					}
				}
				
				// Encryption chains follow the same rule as verification chains.
				if (eCerts == null && key != null) {
					eCerts = new Vector<byte[]>();
					for (X509Certificate c: key.getEncryptionCertChain()) {
						try {
							eCerts.add(c.getEncoded());
						} catch (Exception e) {
							// Ignore
						}
					}
				} else if (key != null) {
					int i = 0;
					for (X509Certificate c: key.getEncryptionCertChain()) {
						if (i >= eCerts.size() || ! Arrays.equals(eCerts.get(i++), c.getEncoded()) ) {
							throw new Exception();
						}
					}
					if (i != eCerts.size()) {
						throw new Exception();
					}
				}
	        }
            
        } catch (Exception e) {
        	throw new IOException("Multiple applications assigned to connector '" + port + "'. " +
        			"Overriding with different key credentials not allowed.");
        }
	}

    protected void reportImpl(ServerSocket s)
    {
    	// Adds a marker to the log line when the crypto utilities report limited ciphers.
    	String mode = Utils.isLimitedCiphers() ? " [limited ciphers]" : "";
        eng.getTrace().debug("WebEngine SSL implementation: "+ s.getClass().getName()+": "+s.getLocalSocketAddress() + mode);
    }
    
    
    @Override
    public Socket acceptSocket(ServerSocket serverSocket) throws IOException {
        try {
        	Socket s = super.acceptSocket(serverSocket);
        	// On CA ports every accepted connection must present a client certificate.
        	// setNeedClientAuth comes after setWantClientAuth so that the need flag is the one
        	// left in effect.
        	if(s instanceof SSLSocket && portType == PortType.PORT_SECURE_CA){
        		((SSLSocket)s).setWantClientAuth(true);
        		((SSLSocket)s).setNeedClientAuth(true);
        	}
        	return s;
        } catch (Throwable e) {
        	// Throwable is caught, so errors as well as exceptions surface as IOException.
        	throw new IOException("Error in accepting a secure socket: " + e.getMessage());
        }
    }
    
    @Override
    public void handshake(Socket socket) throws IOException {
    	super.handshake(socket);
    }

	/**
	 * Fails only when a CA port exists, client authentication is on, deferral is off and the
	 * environment has no trusted certificates; the IOException is wrapped in a WebEngineException.
	 */
	private static void setupServer(boolean hasCaPort)
        throws WebEngineException
    {
        try
        {
        	if(hasCaPort && CommonSSFImpl.e.isClientAuth() && CommonSSFImpl.e.getTrustedCerts() == null && !CommonSSFImpl.e.isDeferAuth()){
        		throw new IOException("Requested undeferred client authentication but no trusted certificates exist");
        	}
        }
        catch (Exception e)
        {
            throw new WebEngineException("Error setting up server: " + e.getMessage(), e);
        }
    }


    protected KeyManager[] getKeyManagers(String keystoreType, String keystoreProvider, String algorithm, String keyAlias)
    	throws Exception
    {
    	return super.getKeyManagers(keystoreType, keystoreProvider, algorithm, keyAlias);
    }

    public String[] getEnableableProtocols(SSLContext context){
    	
    	boolean gotV2 = false;

    	// The parent's list is used only to learn whether the platform offers SSLv2Hello; the
    	// result is built from the environment flags and restrictTo.
    	String[] parent = super.getEnableableProtocols(context);
    	for(String ep : parent){
    		if(SSLV2Hello.equals(ep)){
    			gotV2 = true;
    			break;
    		}
    	}

    	List<String> prots = new Vector<String>(); 
       	if(isEnableSSL()){
       		if (restrictTo("SSLv3")){
	    		prots.add("SSLv3");
       		}
    		if(gotV2 && restrictTo(SSLV2Hello)){
    			prots.add(SSLV2Hello);
    		}	
    	}
    	// Each branch adds the lowest allowed TLS version and every higher one. Example:
    	// restriction TLSv1.1 fails the TLSv1 test and passes the next one, giving TLSv1.1 and
    	// TLSv1.2.
    	if(isEnableTLS()){
    		if (restrictTo("TLSv1")){
    			prots.add("TLSv1");
       			prots.add("TLSv1.1");
       			prots.add("TLSv1.2");
    		}
       		else if (restrictTo("TLSv1.1")){
       			prots.add("TLSv1.1");
       			prots.add("TLSv1.2");
       		}else if (restrictTo("TLSv1.2")){
       			prots.add("TLSv1.2");
       		}
    	}
    	return prots.toArray(new String[0]);
    }

    /**
     * Same selection as getEnableableProtocols, except that SSLv2Hello support is read from the
     * socket's supported protocols; type is not used.
     */
    protected String[] getEnabledProtocols(SSLServerSocket sslServerSocket, String type){

    	boolean gotV2 = false;

    	String[] list = sslServerSocket.getSupportedProtocols();
    	for(String ep : list){
    		if(SSLV2Hello.equals(ep)){
    			gotV2 = true;
    			break;
    		}
    	}

    	List<String> prots = new Vector<String>();
       	if(isEnableSSL()){
       		if (restrictTo("SSLv3")){
       			prots.add("SSLv3");
       		}
    		if(gotV2 && restrictTo(SSLV2Hello)){
    			prots.add(SSLV2Hello);
    		}
    	}
    	if(isEnableTLS()){
    		if (restrictTo("TLSv1")){
    			prots.add("TLSv1");
       			prots.add("TLSv1.1");
       			prots.add("TLSv1.2");
    		}
       		else if (restrictTo("TLSv1.1")){
       			prots.add("TLSv1.1");
       			prots.add("TLSv1.2");
       		}else if (restrictTo("TLSv1.2")){
       			prots.add("TLSv1.2");
       		}
    	}
    	return prots.toArray(new String[0]);
    }
    
    protected void configureClientAuth( SSLServerSocket sslServerSocket )
    {
    	super.configureClientAuth(sslServerSocket);
	}


    public void setAttribute(String name, Object value)
    {
    	// Attributes are ignored
    }


    protected KeyStore getKeystore(String type, String prov, String cred)
        throws IOException
    {
       try
       {
           // An application-specific key wins over the environment keybag; on the token path,
           // storeKey returns the token host key for both port types.
           ByteArrayOutputStream keydata =
               app != null  && hasKey(app, false) ? storeKey(app, false) : keybag;
           ByteArrayOutputStream cakeydata =
               app != null  && hasKey(app, true) ? storeKey(app, true) : cakeybag;

           // The type and provider arguments are not used; the bag is always parsed as PKCS12 with
           // the password given in cred.
           KeyStore ks = KeyStore.getInstance("PKCS12");
           
           ByteArrayOutputStream bag = portType == PortType.PORT_SECURE_CA ? cakeydata : keydata; 
           // Null when neither the application nor the environment has a key for this port type.
           if(bag == null){
        	   String msg = "No key specified for application '" + app.getName() + "' on port '" + port + "'";
        	   eng.getTrace().error(msg);
        	   throw new IOException(msg);
           }

           ks.load(new ByteArrayInputStream(bag.toByteArray()), cred.toCharArray());
           return ks;
       }
       catch (Exception e)
       {
           throw new IOException("Cannot create keystore: "+ e.getMessage());
       }
    }

    protected KeyStore getTrustStore(String type, String prov)
        throws IOException
    {
        // Non-CA ports get no truststore, and getTrustManagers returns null for them too.
        if (portType != PortType.PORT_SECURE_CA){
            return null;
        }

        KeyStore ks = null;
        try
        {
            ks = KeyStore.getInstance("JKS");
            // Loading from a null stream creates an empty, writable store.
            ks.load(null, null);
            if (portType != PortType.PORT_SECURE_CA){
            	return ks;
            }
            
            // Aliases are counters starting at 1, so two certificates become the entries "1" and
            // "2".
            int p = 1;
            // Certificates from the application, either its token peer certificates or its trusted
            // list, take precedence over the environment's trusted certificates.
            X509Certificate[] certs = app != null && hasTrusted(app) ? getTrusted(app) : e.getTrustedCerts();
            // Without certificates the store stays empty; the error is logged only when
            // authentication is not deferred.
            if (certs != null){
                for(X509Certificate c : certs){
                    ks.setCertificateEntry((p++)+"", c);
                }
            }
            else if (!e.isDeferAuth())
                eng.getTrace().error("No trusted certificates for CA port '" + port + "'");
        }
        catch (Exception e)
        {
            throw new IOException("Cannot create truststore: "+ e.getMessage());
        }

        return ks;
    }

    protected TrustManager[] getTrustManagers(String type, String prov, String alg) {
    	
    	if (portType != PortType.PORT_SECURE_CA){
    		return null;
    	}
    	
    	try {
    		// Each manager from the parent is replaced in place by a CIVImpl carrying the
    		// environment's defer and empty-trust-list flags; the cast expects X509 trust
    		// managers.
    		TrustManager[] tms = super.getTrustManagers(type, prov, alg);
    		int p = 0;
    		for(TrustManager tm : tms){
    			tms[p++] = new CIVImpl((X509TrustManager)tm, e.isDeferAuth(), e.isEmptyTrustList());
    		}
    		return tms;
    	}
    	catch (Exception e) {
    		// A RuntimeException is thrown because this override declares no checked exceptions.
    		throw new RuntimeException("Cannot create truststore: "+ e.getMessage());
    	}
    }
	
	@Override
	protected CertPathParameters getParameters(String algorithm, String cryptoProvider, KeyStore store)
			throws Exception {

		return super.getParameters(algorithm, cryptoProvider, store);
	}

    protected String getKeystorePassword()
    {
		// With a secured token that has credential priority, the keystore holds the token host
		// key, opened with the fixed _tpwd value.
		if(app.getToken() != null && app.getToken().isSecured() && app.isTokenCredPriority()){
			return _tpwd;
		}
		
    	IPrivateKeyCredential c0 = app.getKey();
    	IPrivateKeyCredential c0ca = app.getKeyCa();
    	// CA ports use the application CA key, falling back to the environment CA keybag; other
    	// ports use the application key, falling back to the environment keybag, which mirrors
    	// getKeystore.
    	IPrivateKeyCredential cred = portType == PortType.PORT_SECURE_CA
            ? ( c0ca != null ? c0ca : e.getCaKeybag() )
            : ( c0 != null ? c0 : e.getKeybag() );
        
        if (cred == null)
            throw new RuntimeException("No key available for portType " + portType + " on port " + port);
        
        return cred.getPasswordAsString();
    }
    

    public String[] getEnableableCiphers(SSLContext context){

        IConfigInstance cfg = e.getConfigInstance();
        // A DMZ cipher setting overrides the environment's suite; CipherQualifier then narrows the
        // parent's enableable ciphers to that suite.
        BCHttpsCiphersConstant suite = cfg instanceof DMZConfig ? ((DMZConfig) cfg).getHttpsCipherName() : null;
        suite = suite == null ? e.getCiphers() : suite;
        
        String[] ciphers = cQual.getQualified(super.getEnableableCiphers(context), suite);
        
        // Applications named ddtp, in any letter case, and applications with no name skip the
        // https.cipherSuites filter.
        if(app.getName() != null && !"ddtp".equalsIgnoreCase(app.getName())){
			String restrictedCiphers = System.getProperty("https.cipherSuites");
			if(StringUtils.isNotEmpty(restrictedCiphers)){
				e.getTrace().info("Processing restricted cipher list " + restrictedCiphers);
				// Keeps, in the property's order, each listed cipher that survived qualification;
				// a name listed twice is kept twice. Example: property "A,B" against qualified [B,
				// C] yields [B] and logs a warning for A.
				String[] restrictedCiphersList = StringUtils.split(restrictedCiphers, ",");
				java.util.List<String> temp = new ArrayList<String>();
				for(String restrictedCipher: restrictedCiphersList) {
					boolean contains = false;
					for (int i = 0; i < ciphers.length; i++) {
						if (StringUtils.equals(restrictedCipher, ciphers[i])) {
							temp.add(restrictedCipher);
							contains = true;
							break;
						}
					}
					if (!contains)
						e.getTrace().warn("Skipping cipher " + restrictedCipher + " specified in list https.cipherSuites as it does not belong to suite " + suite);
				}
				ciphers = temp.toArray(new String[0]);
					
			}
        }
        
        // An empty list, whether from qualification or from the property filter, stops socket
        // setup.
        if (ciphers.length == 0){
            String msg = "No suitable ciphers: "+suite+" with "+ (Utils.isLimitedCiphers()?"limited":"unlimited") +" jurisdiction policies installed";
            if(e.getTrace().isError()){
            	e.getTrace().error(msg);
            }
        	throw new RuntimeException(msg);
        }

        return ciphers;
    }

    
	private static ByteArrayOutputStream storeKey(IPrivateKeyCredential key)
		throws WebEngineException
	{
		try{
			byte[] buff = new byte[1024];
			ByteArrayOutputStream ret = new ByteArrayOutputStream();
			// A missing credential gives null, which callers treat as no key configured.
			if(key == null){ 
				return null;
			}
			// Copies the credential's content bytes in 1024-byte chunks into a fresh stream; any
			// failure, such as missing content, becomes a WebEngineException.
			InputStream is = new ByteArrayInputStream((byte[])key.getValue("content"));
			int r = 0;
			while((r = is.read(buff)) != -1){
				ret.write(buff, 0, r);
			}
			is.close();
			return ret;
		}
		catch (Exception e){
			throw new WebEngineException(e);
		}
	}
    
    private boolean isEnableSSL(){
    	return eng.getEnvironment().isEnableSSL();
    }
    private boolean isEnableTLS(){
		return eng.getEnvironment().isEnableTLS();
	}
    
    /**
     * A secured token with credential priority counts as a key for both port types; otherwise the
     * plain or the CA key is checked.
     */
    private boolean hasKey(AppProp app, boolean ca) {
    	IToken t = app.getToken(); 
    	if(t != null && t.isSecured() && app.isTokenCredPriority()){
    		return true;
    	}
    	if(!ca && app.getKey() != null){
    		return true;
    	}
    	if(ca && app.getKeyCa() != null){
    		return true;
    	}
		return false;
	}
    
    /**
     * True for a secured token with priority, or when the application lists its own trusted
     * certificates.
     */
    private boolean hasTrusted(AppProp app) {
    	IToken t = app.getToken(); 
       	if(t != null && t.isSecured() && app.isTokenCredPriority()){
    		return true;
    	}
    	return app.getTrusted() != null;
    }
    
    private X509Certificate[] getTrusted(AppProp app) {
    	IToken t = app.getToken(); 
       	// With token priority the token decides even when it is not secured, returning an empty
       	// array instead of the application's trusted list.
       	if(t != null && app.isTokenCredPriority()){
    		return t.isSecured() ? (X509Certificate[])t.getParam(ParamName.PEERCRT).getValue() : new X509Certificate[0];
    	}
    	return app.getTrusted();
    }
    
    private static ByteArrayOutputStream storeKey(AppProp app, boolean ca) throws WebEngineException
    {
    	// The token host key bytes serve both the plain and the CA keystore.
    	if(app.getToken() != null && app.getToken().isSecured() && app.isTokenCredPriority()){
    		try {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				b.write((byte[])app.getToken().getParam(ParamName.HOSTKEY).getValue());
				return b;
			} catch (Exception e) {
				throw new WebEngineException(e);
			}
		}
    	else {
    		return storeKey(ca ? app.getKeyCa() : app.getKey());
    	}
    }
    
    public void finalize() throws Throwable{
    	// keybag and cakeybag are shared by every factory and set only by init, so they stay
    	super.finalize();
    }
    
	public SSLSupport createSSLSupport(Socket socket) throws IOException {
		return null; // no SSLSupport is provided
	}
	
	private final transient String _tpwd = "_tokenpwd";

	/**
	 * Reports whether a version is allowed by the DMZ restrictTlsVersion setting; each setting
	 * allows its own version and every newer one, and All also allows the SSLv2 forms. Without a
	 * DMZ config, or with an unrecognised value, the list stays empty and every version is
	 * refused, so the protocol methods then enable nothing.
	 */
	private static boolean restrictTo(String ver){
	    
	    boolean result = true;
	    
	    IConfigInstance iCfg = e.getConfigInstance(); 
	    DMZConfig dmzCfg = null;

	    if(iCfg instanceof DMZConfig){
	    	dmzCfg = (DMZConfig)iCfg;
	    }
	    String rTlsVer = null;
	    if (dmzCfg != null)rTlsVer = dmzCfg.getRestrictTlsVersion();
        
	    List<String> rVerList = new ArrayList<String>();
	    
	    if("All".equals(rTlsVer)){
		rVerList.add(SSLV2Hello);
		rVerList.add("SSLv2");
		rVerList.add("SSLv3");
		rVerList.add("TLSv1");
		rVerList.add("TLSv1.1");
		rVerList.add("TLSv1.2");
	    }else if("TLSv1.2".equals(rTlsVer)){
		rVerList.add("TLSv1.2");
	    }else if("TLSv1.1".equals(rTlsVer)){
	      	rVerList.add("TLSv1.1");
	      	rVerList.add("TLSv1.2");
	    }else if("TLSv1".equals(rTlsVer)){
	      	rVerList.add("TLSv1");
	      	rVerList.add("TLSv1.1");
	      	rVerList.add("TLSv1.2");
	    }else if("SSLv3".equals(rTlsVer)){
	      	rVerList.add("SSLv3");
	      	rVerList.add("TLSv1");
	      	rVerList.add("TLSv1.1");
	      	rVerList.add("TLSv1.2");	    	
	    }
	    if(rVerList.contains(ver)){
			result = true;
	    }else{
			result = false;
	    }
	    return result;
	}
}
