package com.tibco.ax.ebms3.security;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.util.bcediint.BCConfigHelper;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Identity;

import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;

/**
 * WSSCredentialHelper is getting cryptographic credentials (keys, certificates) and algorithm URLs
 * required for WSSecurity from the message context. Values looked up through an instance are cached.
 */
public class WSSCredentialHelper {
	
	/**
	 * Lookups are cached in the fields below only when non-null, so a null result is looked up
	 * again on every call.
	 */
	protected MessageContext mMessageContext;
	protected Identity signatureIdentity;
	protected Identity decryptionIdentity;
	protected Cert encryptionCert;
	protected X509Certificate[]  signatureVerifyCerts;
	protected java.lang.String encryptionAlgURL;
	protected java.lang.String signingAlgURL;
	
	
	/**
	 * The context may be null; every instance getter then returns null without a lookup.
	 */
	public WSSCredentialHelper(MessageContext context) 
	{
		mMessageContext = context;
	}
	
	
	
	/**
	 * Get the Identity used in signing the outbound message 
	 * @return the Identity, may be null if TP config does not define or the profile is anonymous.
	 */
	public Identity getSignatureIdentity()
	{
		// A cached value is reused even if the context's configuration changes later; a null
		// result is never cached.
		if ( signatureIdentity != null )
			return signatureIdentity;
		if ( mMessageContext == null)
			return null;
		
		signatureIdentity = getSignatureIdentity(mMessageContext);
		return signatureIdentity;
	}
	
	/**
	 * Get the Identity used in signing the outbound message 
	 * @param context the message context
	 * @return the Identity, may be null if TP config does not define or the profile is anonymous.
	 */
	public static Identity getSignatureIdentity(MessageContext context)
	{
		IDocExchange dInfo = null;
		
		// The cast selects the IBMessageContext overload, which resolves the outbound exchange for
		// a reply to an inbound message.
		if ( context instanceof IBMessageContext )
		{
			// on response path
		   dInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext) context);
		}
		else
		{
			// on initiation path
		   dInfo = BCConfigHelper.getOBDocExchangeInfo(context);
		}
        
        // get the TP private signature key and certificate
        Identity identity = null;
        
        // With no outbound doc exchange there is no signing identity, so null is returned.
        if ( dInfo != null )
        {
	        identity = BCConfigHelper.getSigningIdentity(dInfo);
        }
        return identity;
	}
	
	
	
	
	/**
	 * This method can get the certificate used in encrypting the outbound message.
	 * @return the Cert  
	 */
	public Cert getEncryptionCert()
	{
		if ( encryptionCert != null )
			return encryptionCert;
		if ( mMessageContext == null)
			return null;		
		encryptionCert = getEncryptionCert(mMessageContext);
		return encryptionCert;
		}
	
	
	/**
	 * This method can get the certificate used in encrypting the outbound message.
	 * @param context, the message context
	 * @return the Cert  
	 */
	public static Cert getEncryptionCert(MessageContext context)
	{
		IDocExchange dInfo = null;
		ICertificateCredential certCredential = null;
		
		if ( context instanceof IBMessageContext )
		{
			// on response path
		   dInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext) context);
		}
		else
		{
			// on initiation path
		   dInfo = BCConfigHelper.getOBDocExchangeInfo(context);
		}
		
		if (dInfo != null)
		{			
			// Encryption uses the trading partner's outbound certificate; a missing credential
			// yields a null Cert.
			certCredential = BCConfigHelper.getOBTPCertificate(dInfo);
        }		
		Cert cert  = null;
		if (certCredential != null)
			cert = certCredential.getCert();
	
		return cert;
	}
	
	/**
	 * This method can get the Identity used in decrypting an inbound encrypted message.
	 * @return the Identity, may be null if TP config does not define or the profile is anonymous.
	 */
	public Identity getDecryptionIdentity()
	{
		if ( decryptionIdentity != null )
			return decryptionIdentity;
		if ( mMessageContext == null)
			return null;		
		decryptionIdentity = getDecryptionIdentity(mMessageContext);
		return decryptionIdentity;
	}
	
	/**
	 * This method can get the Identity used in decrypting an inbound encrypted message.
	 * @param context the message context
	 * @return the Identity , may be null if TP config does not define or the profile is anonymous.
	 */
	public static Identity getDecryptionIdentity(MessageContext context)
	{
		IDocExchange dInfo = null;
		
		// Decryption uses the inbound doc exchange; an OBMessageContext means an inbound reply to
		// a message this side sent.
		if ( context instanceof OBMessageContext )
		{
			// on response path
		   dInfo = BCConfigHelper.getIBDocExchangeInfo((OBMessageContext) context);
		}
		else
		{
			// on initiation path
		   dInfo = BCConfigHelper.getIBDocExchangeInfo(context);
		}
        
        // get the TP private decryption key
        Identity identity = null;
        
        if ( dInfo != null )
        {
        	identity = BCConfigHelper.getDecryptionIdentity(dInfo);
        }		
		return identity;
	}
	
	
	/**
	 * Get the Certificates used in validating an inbound signature
	 * @return the trusted certificate array, may be null if TP config does not define or the profile is anonymous.
	 */
	public X509Certificate[]  getSignatureVerifyCerts()
	{
		if ( signatureVerifyCerts != null )
			return signatureVerifyCerts;
		if ( mMessageContext == null)
			return null;
		
		signatureVerifyCerts = getSignatureVerifyCerts(mMessageContext);
		return signatureVerifyCerts;
	}
	
	
	/**
	 * Get the Certificates used in validating an inbound header signature
	 * @param context, the message context
	 * @return the trusted certificate array, may be null if TP config does not define or the profile is anonymous.
	 */
	public static X509Certificate[]  getSignatureVerifyCerts(MessageContext context)
	{
		IDocExchange dInfo = null;
		ICertificateCredential certCredential = null;
		
		if ( context instanceof OBMessageContext )
		{
			// on response path
		   dInfo = BCConfigHelper.getIBDocExchangeInfo((OBMessageContext) context);
		}
		else
		{
			// on initiation path
		   dInfo = BCConfigHelper.getIBDocExchangeInfo(context);
		}
        		
		if (dInfo != null)
		{			
			// Only the trusted certificates of the inbound partner credential are returned; null
			// when no credential is configured.
			certCredential = BCConfigHelper.getIBTPCertificate(dInfo);
        }		
		X509Certificate[] certs   = null;
		if (certCredential != null)
			certs= certCredential.getTrustedCertificates();
	
		return certs;
	}
	
	
	
	/**
	 * @return the encryptionAlgURL
	 */
	public java.lang.String getEncryptionAlgURL() throws BCWSSException
	{
		if ( encryptionAlgURL != null )
			return encryptionAlgURL;
		if ( mMessageContext == null)
			return null;
		
		// Never null once a context is present: the static lookup either returns a URL or throws.
		encryptionAlgURL = getEncryptionAlgURL(mMessageContext);
		return encryptionAlgURL;
	}
	
	/**
     * Get the desired encryption algorithm URL from the doc exchange encryption settings.
     * @param context
     * @return algorithm URI in string
     * @throws BCWSSException if the configured algorithm is not supported
     */
    public static String getEncryptionAlgURL(MessageContext context) throws BCWSSException 
    {
    	final String TRIPLE_DES   = "http://www.w3.org/2001/04/xmlenc#tripledes-cbc";      //$NON-NLS-1$
        final String AES_128      = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";        //$NON-NLS-1$
        final String AES_192      = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";        //$NON-NLS-1$
        final String AES_256      = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";        //$NON-NLS-1$
        final String AES_128_GCM  = "http://www.w3.org/2009/xmlenc11#aes128-gcm";        //$NON-NLS-1$
        final String AES_192_GCM  = "http://www.w3.org/2009/xmlenc11#aes192-gcm";        //$NON-NLS-1$
        final String AES_256_GCM  = "http://www.w3.org/2009/xmlenc11#aes256-gcm";        //$NON-NLS-1$
        
        String algURL = null;
        IDocExchange dInfo = null;
		
		// Outbound contexts and replies to inbound messages read the outbound exchange settings,
		// matching the exchange used for the encryption certificate.
		if ( context instanceof OBMessageContext )
		{
		   dInfo = BCConfigHelper.getOBDocExchangeInfo(context);
		}
		else if ( context instanceof IBMessageContext )
		{
			// on response path
		   dInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext) context);
		}
		else
		{
		   dInfo = BCConfigHelper.getIBDocExchangeInfo(context);
		}
		
		// A missing doc exchange or encryption info leaves alg null, which falls back to Triple
		// DES.
		IEncryptionInfo encInfo =  (dInfo == null) ? null :  BCConfigHelper.getEncryptionInfo(dInfo);
		
		String alg = (encInfo == null) ? null : encInfo.getAlgorithm().toString();
		
		// Names match case-insensitively, so "aes-128-gcm" maps to the AES_128_GCM URL.
		if (alg == null)
		{
			// no algorithm specified, use the default
			algURL = TRIPLE_DES;
		}
		else if (alg.equalsIgnoreCase("DES3"))
		{
			algURL = TRIPLE_DES;
		}
		else if (alg.equalsIgnoreCase("AES-128"))
		{
			algURL = AES_128;
		}
		else if (alg.equalsIgnoreCase("AES-192"))
		{
			algURL = AES_192;
		}
		else if (alg.equalsIgnoreCase("AES-256"))
		{
			algURL = AES_256;
		}
		else if (alg.equalsIgnoreCase("AES-128-GCM"))
		{
			algURL = AES_128_GCM;
		}
		else if (alg.equalsIgnoreCase("AES-192-GCM"))
		{
			algURL = AES_192_GCM;
		}
		else if (alg.equalsIgnoreCase("AES-256-GCM"))
		{
			algURL = AES_256_GCM;
		}	
		else
		{
			// Unknown names fail with code 650 instead of falling back to a default.
			throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_ENCRYPTION_FAILED, "Encryption Algorithm not supported: " +  alg);
		}
		
		return algURL;
    }
	
	
	/**
	 * @return the signingAlgURL
	 */
	public java.lang.String getSigningAlgURL() throws BCWSSException
	{
		if ( signingAlgURL != null )
			return signingAlgURL;
		if ( mMessageContext == null)
			return null;
		
		signingAlgURL = getSigningAlgURL(mMessageContext);
		return signingAlgURL;
	}
	
	
	/**
     * Get the desired signature algorithm from the config store.
     * Only SHA1 and SHA256 digests are accepted; the signature method is inferred from the signing key type.
     * @param context
     * @return algorithm URI in string
     * @throws BCWSSException
     */
    public static java.lang.String getSigningAlgURL(MessageContext context) throws BCWSSException
    {
    	final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"; //$NON-NLS-1$
        final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";       //$NON-NLS-1$
        final String DSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#dsa-sha256"; //$NON-NLS-1$
        final String DSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";       //$NON-NLS-1$
                
        IDocExchange dInfo = null;
		
		if ( context instanceof OBMessageContext )
		{
		   dInfo = BCConfigHelper.getOBDocExchangeInfo(context);
		}
		else
		{
		   // Every non-outbound context must be an IBMessageContext here, or the cast throws
		   // ClassCastException.
		   dInfo = BCConfigHelper.getOBDocExchangeInfo((IBMessageContext) context);
		}

        
        String algURL = null;
		
        String alg = BCConfigHelper.getSigningAlgorithm(dInfo); // from the doc exchange profile
        
        // A null digest is allowed and treated as SHA1; any other name fails with code 651 before
        // the key is inspected.
        if (alg != null && !(alg.equalsIgnoreCase("SHA1") || alg.equalsIgnoreCase("SHA256")))
        {
		   throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_SIG_FAILED, 
				"Signature digest algorithm not recommended for WSSecurity: " +  alg);
		}
        
        Identity identity = null; 
        identity = getSignatureIdentity(context);
                
        // Without an identity the key type cannot be read, so RSA is assumed: SHA256 gives
        // rsa-sha256, anything else rsa-sha1.
        if (identity == null)
        {
        	// no signing key to inspect, assume an RSA key
        	if ("SHA256".equalsIgnoreCase(alg))
        	{
        		algURL = RSA_SHA256;
        	}
        	else  // SHA1 or null
        	{
        		algURL = RSA_SHA1;
        	}
        	
        }
        	
        else
        {       	
        	// A key that is neither RSA nor DSA matches no branch, leaving algURL null as the
        	// return value.
        	try 
        	{
        		if ("SHA256".equalsIgnoreCase(alg))
        		{
        			if (identity.getSigningKey().getPrivateKey() instanceof RSAPrivateKey)
        				algURL = RSA_SHA256;
        			else if (identity.getSigningKey().getPrivateKey() instanceof DSAPrivateKey) 
        				algURL = DSA_SHA256;           				
        		}
        		else   // SHA1 or null
        		{
        			if (identity.getSigningKey().getPrivateKey() instanceof RSAPrivateKey)
        				algURL = RSA_SHA1;
        			else if (identity.getSigningKey().getPrivateKey() instanceof DSAPrivateKey) 
        				algURL = DSA_SHA1;

        		}
        	}
        	catch (AXSecurityException se) 
        	{
        		// A failure to read the private key is reported with the same code 651 as an
        		// unsupported digest.
        		throw new BCWSSException(BCWSSException.SECURITY_ERR_CODE_SIG_FAILED, 
    				"Failed to infer signing algorithm because of the unknown signing private key type. ");
        	}
        }
   
        // Null only when the signing key is neither RSA nor DSA; the instance getter then caches
        // nothing and retries.
        return algURL;
    }
    
    
}
