package com.tibco.ax.fw.runtime.outbound.transport.http;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.OpExecutionController;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertFactory;
import com.tibco.security.Identity;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;
import com.tibco.security.ssl.CertificateVerifier;
import com.tibco.security.ssl.ExtendedCertificateVerifier;
import com.tibco.security.ssl.HostNameVerifier;

import java.io.PrintStream;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.crypto.Cipher;

public class HTTPSTransport extends HTTPTransport {




	Identity	clientIdentity;
    CertificateVerifier certificateVerifier = null;
	PrintStream bcTraceStream;
	int[] enabledCipherSuites;
	private static boolean limitedCiphers = false;
	  public static final String SECURITY_LEVEL_LOW = "LOW";
	  public static final String SECURITY_LEVEL_HIGH = "HIGH";
	  public static final String SECURITY_LEVEL_UNDEF = "UNDEF";
	  protected static final String SECURITY_PROPERTY = "bc.securityLevel";
	  private static String s_curSecLevel= SECURITY_LEVEL_HIGH;
	  private String mCurSecLevel = SECURITY_LEVEL_HIGH;
	  private static boolean s_disableCache = false;
	  private static boolean s_cacheFlagUpdated = false;
	  private static IServerInfo s_curSI;

	  public static final int[] allCiphers = {221,220,212,211,210,121,120,102,101,100,
			  				21,20,9,8,7,6,5,4,3,2,1};
	  public static final int[] only128AndStronger = {221,212,121,102,21,9,220,120,20,5,4};
	  public static final int[] only128 = {20,5,4,220,120};
	  public static final int[] only128AndWeaker = {20,5,4,220,120,211,210,101,100,8,7,6,3,2,1};
	  public static final int[] between128InclAndAboveExport = {20,5,4,220,120,211,101,8};


	static
	{
		try {

			limitedCiphers = Cipher.getMaxAllowedKeyLength("DES/ECB/PKCSPadding") !=  Integer.MAX_VALUE;
		} catch (Exception ex) {
		}

	}

	/**
	 * Check for runtime security level property updates.
	 * Security level setting can be overridden by the transport's preference.
	 */
	 protected void updateSI(){
		    try{
		      IServerInfo si = RuntimeBootstrap.sGetInstance().getConfigHandle().getSystemStore().getServerInfo();
		      if (s_curSI != si)
		      syncSIProps(si);
		    } catch (Exception e) {
		    } finally {
		      String prefSecLevel = ((HttpsConfigWrapper)this.mTransport).getHighSecPref();
		      mCurSecLevel = !"UNDEF".equals(prefSecLevel) ? "HIGH".equals(prefSecLevel) ? "HIGH" : "LOW".equals(prefSecLevel) ? "LOW" : s_curSecLevel : s_curSecLevel;
		    }

		  }

	synchronized private static void syncSIProps(IServerInfo si){
		if(si == s_curSI) return; //bail if already updated

		try{
			s_curSI = si;
			if (s_curSI != null) {
				s_curSecLevel = MiscUtil.nullToBlank(s_curSI.getBcProperties().getPropertyValue(SECURITY_PROPERTY));
				boolean disableCache = si.getBcProperties().isDisableHttpsSessionCache();
				if(s_disableCache != disableCache)
					s_cacheFlagUpdated = true;
				s_disableCache = disableCache;
			}
		}
		catch(Exception ex){
		}
	}
	/**
	 * Creates an HTTPSTransport for outgoing transports.
	 */
	public HTTPSTransport(HttpsConfigWrapper httpsTransport, MessageData content,
					OpExecutionController opExecCtrl, String serviceID, 
					BCTrace bcTrace) throws B2BException
	{
		super(httpsTransport, content, opExecCtrl, serviceID, bcTrace);
	}

	/**
	 * This method returns the bc.cache trusted certificates
	 * used in certificate verification.
	 */
	protected TrustedCerts getCacheTrustedCerts() {
		IRepository configHandle = RuntimeBootstrap.sGetInstance().getConfigHandle();
		return configHandle.getKeyStore().getTrustedCerts();
	}

    /**
     * Returns the name of this transport ("HTTPS").
     */
	@Override
	protected String getTransportName() {
		return "HTTPS";
	}


	
	  /**
	   * Establish a new connection with the given host and port.
	   * If the port number is less than 0, then the default "https" port
	   * (443) is used.
	   * @throws Exception - if createSocket-related problems occur
	   */
	  @Override
	  protected Socket createSocket(String host, int port, BCTrace bcTrace) throws Exception
	  {
	    if (port < 0) {
	      // we have nothing specific, use default
	      port = 443;
	    }

	    return super.createSocket(host, port, bcTrace);
	  }

	  /**
	   * Create a certificate chain excluding the server certificate from the
	   * given certificate chain providing a trust chain for the server
	   * certificate.
	   */
	  private TrustedCerts createTrustChain(X509Certificate[] tpServerCertChain) throws B2BException {
	    try {
	      X509Certificate[] newChain = new X509Certificate[tpServerCertChain.length - 1];
	      for (int i = 0; i < newChain.length; i++) {
	        newChain[i] = tpServerCertChain[i + 1];
	      }
	      return TrustedCertsFactory.createTrustedCerts(newChain);
	    } catch (AXSecurityException axse) {
	      throw new B2BException("Error creating trusted certificates. ", axse);
	    }
	  }

	  /**
	   * Store the enabled cipher suites for this transport for use during the transport negotiation.
	   */
	  public void enableCipherSuites(int[] cipherSuites) {
	    enabledCipherSuites = cipherSuites;
	  }

	
	  /**
	   * A wrapper class for a CertificateVerifier.
	   * Its 'authenticateServer' is attempted against each
	   * 'X509Certificate[]' in turn, until the first
	   * one succeeds.
	   */
	  class MultiChainServerCertVerifier
	    implements CertificateVerifier
	  {
	    PrintStream printstream;
	    TrustedCerts trustedcerts;
	    HostNameVerifier hostnameverifier;
	    Vector certChains;
	    String hostName;

	    public MultiChainServerCertVerifier
	      (PrintStream printstream,
	       TrustedCerts trustedcerts,
	       HostNameVerifier hostnameverifier,
	       Vector certChains, String hostName
	      )
	    {
	      this.printstream = printstream;
	      this.trustedcerts = trustedcerts;
	      this.hostnameverifier = hostnameverifier;
	      this.certChains = certChains;
	      this.hostName = hostName;
	    }

	    public Cert [] authenticateClient(Cert [] certs)
	      throws AXSecurityException {
	      throw new AXSecurityException
		("client authentication not supported by this verifier");
	    }

	    public Cert [] authenticateServer(Cert [] certs)
	      throws AXSecurityException {

	      Exception saveEx = null;

	      int imax = certChains.size();
	      for (int i = 0; i < imax; i++) {
		X509Certificate [] tpServerCertChain =
		  (X509Certificate [])certChains.elementAt(i);

		try {
            TrustedCerts tc = trustedcerts == null ? createTrustChain(tpServerCertChain) : trustedcerts;
		  ExtendedCertificateVerifier cv =
		    new ExtendedCertificateVerifier
		    (printstream,
		     tc,
		     null);

		  if (hostnameverifier != null) {
		    cv.setHostNameVerifier
		      (hostnameverifier,
		       CertFactory.createCert(tpServerCertChain[0]),
		       hostName);
		  }

		  Cert [] retVal = cv.authenticateServer(certs);
		  if (retVal == null) {
		    throw new AXSecurityException
		      ("server authentication failed.");
		  }

		  // success:
		  return retVal;
		}
		catch (Exception ex) {
		  // server authentication failed
		  // try next in list, saving the exception
		  saveEx = ex;
		}
	      }

	      // server authentication failed
	      // just re-throw (or generate) the last exception:
	      throw (
		     saveEx == null
		     ? new AXSecurityException("server authentication failed.")
		     : saveEx instanceof AXSecurityException
		     ? (AXSecurityException)saveEx
		     : new AXSecurityException(saveEx.getMessage())
		     );
	    }

	    public boolean performDefaultAuthentication() {
	      return false;
	    }

	    public void trace(Cert [] certs) {
	      // ignore
	    }

	    public TrustedCerts getTrustedCerts()
	    {
	      return trustedcerts;
	    }
	  }

}
