package com.tibco.ax.fw.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.CertUtils;
import com.tibco.security.Identity;
import com.tibco.security.IdentityFactory;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * This class loads an Identity object, obtains the different kinds
 * of keys and cert chains, and converts them to the appropriate data
 * structures.
 * 
 */ 
public final class KeyWrapper 
{
    static final boolean DEBUG = false;
    
    public static final String NETSCAPE = "Netscape";//NOI18N
    public static final String MICROSOFT = "Microsoft";//NOI18N
    public static final String ENTRUST = "Entrust";//NOI18N

    Identity ident = null;
   
    public Identity getIdentity() 
    {
    	return ident;
    }
    
    /**
     * Returns the verification cert chain from the keyfile.
	 * @return SignCertChain verification chain of self-signed or
	 * CA signed public keys for signature verification
     */
    public X509Certificate[] getVerificationCertChain() 
    {
		try {
			return CertUtils.convertCertificateList(ident.getSigningCertChain());
		} catch (AXSecurityException ex) {
			return null;
		}    	
    }
    
    /**
     * Returns the encryption cert chain from the keyfile.
     * @return EncryptCertChain encryption chain of self-signed or
	 * CA signed public keys for encryption verification
     */
    public X509Certificate[] getEncryptionCertChain() 
    {
		try {
			return CertUtils.convertCertificateList(ident.getEncryptionCertChain());
		} catch (AXSecurityException ex) {
			return null;
		}    	
	}
    
	/**
	 * Returns the signing private key from the keyfile.
	 * @return signing key associated with this certificates
	 */
	public PrivateKey getSigningKey() 
	{
		try {
			return ident.getSigningKey().getPrivateKey();
		} catch (AXSecurityException ex) {
			return null;
		}
	}
        
	/**
	 * Returns the encryption private key from the keyfile.
	 * @return encryption key associated with this certificates
	 */
	public PrivateKey getDecryptionKey() 
	{
		try {
			return ident.getEncryptionKey().getPrivateKey();
		} catch (AXSecurityException ex) {
			return null;
		}
	}

	/**
	 * The KeyWrapper constructor 
	 * 
	 * @param fileType - the format of the file to read
	 * @param fileName - the file containing the keys
	 * @param password - the password for the file
	 * @exception CryptoException an exception may be raised
	 */
	public KeyWrapper(String fileType, String fileName, char[] password) throws CryptoException
	{
		// fileName is passed on to init along with the stream; the key material is read from the
		// stream.
		try 
		{				
			// init with input stream
			//
			FileInputStream fis = new FileInputStream(fileName);
			try {
				init(fileName, fileType, fis, password);
			} finally {
				fis.close();
			}
		} 
		catch (FileNotFoundException fne)
		{
			throw new CryptoException(fne);
		}
		catch (Exception ioe) 
		{
			throw new CryptoException(ioe);
		}

	}

	/**
	  * The KeyWrapper constructor 
	  * 
	  * @param fileType - the format of the file to read
	  * @param inputStream - inputstream containing the keys
	  * @param password - the password for the file
	  * @exception CryptoException an exception may be raised
	  */
	 public KeyWrapper(String fileType, InputStream inputStream,
	                   char[] password) throws CryptoException
	 {	
		init(null, fileType, inputStream, password);
	 }
	 
	 /**
	  * Perform initialization
	  * 
	  * @param fileName - the file containing the keys, may be null
	  * @param fileType - the format of the file to read
	  * @param inputStream - inputstream containing the keys
	  * @param password - the password for the file
	  * @exception CryptoException an exception may be raised
	  */
	protected void init(String fileName, String fileType, InputStream inputStream, char[] password)
		throws CryptoException
	{
		try
		{
			// translate the file type into tibco-style file type
			//
			if (fileType.equalsIgnoreCase(NETSCAPE) || 
			     fileType.equalsIgnoreCase(MICROSOFT))
			{
				fileType = "PKCS12";
			}
			else if(fileType.equalsIgnoreCase(ENTRUST))
			{
				fileType = "Entrust";
			}
			// ident is assigned only when creation succeeds; on failure a CryptoException is
			// thrown and ident keeps its previous value.
			ident=IdentityFactory.createIdentity(inputStream, fileType, password);
		}	
		catch (AXSecurityException ex) 
		{
			throw new CryptoException(ex);
		} 
		catch (IOException ioe)
		{
			throw new CryptoException(ioe);
		}
	}


	/**
	 * Create a certs-only PKCS#7 structure from the encryption cert chain.
	 */
	public byte[] createCertsOnlyMessage() throws CryptoException 
	{
		try
		{
	        TrustedCerts cl = TrustedCertsFactory.createTrustedCerts(
	            CertUtils.convertCertificateList(ident.getEncryptionCertChain()));
			
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        cl.write(bos, "PKCS7"); //NOI18N
	        return bos.toByteArray();
		} 
		catch (AXSecurityException ex)
		{
			throw new CryptoException(ex);
		} 
		catch (IOException ioe) 
		{
			throw new CryptoException(ioe);
		}
	}

	public void createCertsOnlyMessage(OutputStream s) throws CryptoException 
	{
		try 
		{
	        TrustedCerts tc = TrustedCertsFactory.createTrustedCerts(ident.getEncryptionCertChain());
	        tc.write(s, "PKCS7"); //NOI18N
		} 
		catch (AXSecurityException ex)
		{
			throw new CryptoException(ex);
		} 
		catch (IOException ioe) 
		{
			throw new CryptoException(ioe);
		}
	}
    
	/**
	 * Exports the current identity to the specified output stream,
	 * encrypting with the specified password.
	 * @throws CryptoException
	 */
	public void export(OutputStream p12stream, char[] password) throws CryptoException 
	{
		try
		{
			ident.export(p12stream, 5, password);
		}
		catch(AXSecurityException ex)
		{
			throw new CryptoException(ex);
		}
	}

    /**
     * Reads a PKCS12 with oldPassword and writes it back out protected by newPassword. Neither
     * stream is closed here.
     */
    public static void exportP12(InputStream instream,OutputStream outStream,  char[] oldPassword, char[] newPassword) throws CryptoException
    {
        try {
            Identity i1 = IdentityFactory.createIdentity(instream, "PKCS12", oldPassword); //NOI18N
            i1.export(outStream,5,newPassword);	
        } catch (AXSecurityException pkcse) {
            throw new CryptoException(pkcse);
        } catch (IOException ioe) {
            throw new CryptoException(ioe);
        }
    }
}
