package com.tibco.ax.fw.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.DN;
import com.tibco.security.Identity;
import com.tibco.security.IdentityFactory;
import com.tibco.security.PK;
import com.tibco.security.PKFactory;
import com.tibco.security.ShroudedPK;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.security.auth.x500.X500Principal;

/**
 * Wizard state for getting a certificate: generate a key pair and PKCS#10, import the CA response,
 * complete the chain, then export P12 and P7B. States advance INITIAL, CSR_GENERATED,
 * CA_CERT_NEEDED, COMPLETE. Callers gate on the numeric order of these constants, so keep it
 * ascending.
 */
public class CSR implements Serializable
{
    static final long serialVersionUID = -5631412364610236774L;
	
	/**
	 * Initial state (not much done yet)
	 */
	public final static int INITIAL = 0;

	/**
	 * Generating keys
	 */
	public final static int GENERATING_KEYS = 1;

	/**
	 * Traffic Key pair has been generated, CSR can be written out
	 */
	public final static int CSR_GENERATED = 2;

	/**
	 * User is adding CA certificate as a response to a CSR submission.  
	 */
	public final static int CA_CERT_NEEDED = 3; 

	/**
	 * User has generated a key, seen a successful CSR response, and is
	 * ready to generate the Identity file
	 */
	public final static int COMPLETE = 4;

	/**
	 * Used to identify an error
	 */
	public final static int ERROR = 10000;
	
	public final static String DN_VALUE = "DN"; //NOI18N
	public final static String CERT_ALG = "Cert Alg"; //NOI18N
	public final static String KEY_SIZE = "Key Size"; //NOI18N

	/**
	 * Identifies the last major state that the certificate wizard was in. 
	 */
	volatile int mState;

	/**
	 * The underlying security library CSR object.  
	 */
	private com.tibco.security.CSR mCSR;

	/**
	 * This is a list of certificates that will be parsed from a PKCS 7.
	 */
	Cert[] mCertificates;

	/**
	 * The Certificate Signing Request, as byte array 
	 */
	byte[] mCSRBytes;

	/**
	 * The Distinguished name object.
	 */
	private transient DN mDN;

	synchronized public int getState()
	{
		return mState;
	}

	public Cert[] getImportedCerts()
	{
		return mCertificates;
	}
	
	synchronized void setState(int newState)
	{
		mState = newState;
	}

	/**
	 * This object was saved, and saving causes the cert
	 * to be stored in a serialized format.  This restores
	 * the cert to a usable state.
	 * @param desiredState
	 * @throws AXSecurityException
	 */
	public void verifyState(int desiredState) throws AXSecurityException
	{
		// States are compared numerically, so a later state satisfies every earlier requirement,
		// and ERROR (10000) passes every check.
		if (getState() < desiredState)
			throw new AXSecurityException("This operation depends on another operation that has not been completed"); //NOI18N

		
		try
		{
			// mRendered is transient, so after deserialization it is 0 and the certificates are
			// rebuilt once from their encoded form. On any exception mRendered stays 0, so the
			// rebuild is tried again on the next call.
			if (mRendered != 1)
			{
				for (int i = 0; i < mCertificates.length; i++)
					mCertificates[i] = CertFactory.createCert(mCertificates[i].getCertificate());

				mRendered = 1;
			}
		}
		catch (Exception ex)
		{
			// certificates are left as they are
		}
	}
	
	public PublicKey getPublicKey() throws AXSecurityException 
	{
		verifyState(CSR_GENERATED);
		// Once updatems has run, mCSR is null and both keys come from p8 and pub instead.
		if (isMasterUpdated())
			return pub;
		return mCSR.getPublicKey();
	}

	public String[] getCurrentChainNames() throws AXSecurityException 
	{
		verifyState(CA_CERT_NEEDED);

		String[] retval = new String[mCertificates.length];
		for (int i = 0; i < mCertificates.length; i++)
		{
			retval[i] = mCertificates[i].getSubjectDN().getName();
		}
		
		return retval;
	}

	ShroudedPK getPrivateKeyInfo() throws AXSecurityException 
	{
		verifyState(CSR_GENERATED);
		if (isMasterUpdated())
			return p8;
		return mCSR.getPrivateKey();
	}
	
	public CSR()
	{
		setState(INITIAL);
	}

	/**
	 * This method is responsible for initializing the CSR.  This is not intended
	 * to be serialized.  This method can be called multiple times, but when
	 * it is called the second time, the Traffic key will be regenerated.
	 * @param password The password for the CSR
	 * @param params The parameters, such as DN, cert type, and key size.
	 * @return The PEM-encoded form of the CSR
	 * @throws AXSecurityException
	 */
	public byte[] generateCSR(char[] password, Hashtable params) throws AXSecurityException 
	{
		// Key generation runs at minimum priority; the previous priority is put back once the CSR
		// bytes exist.
		int oldPri = Thread.currentThread().getPriority();
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		try
		{
		// Parameters mapped 
		int keyLen = Integer.parseInt((String) params.get(KEY_SIZE)); 
		String keyAlg = (String) params.get(CERT_ALG);
		mDN = (DN) params.get(DN_VALUE);
		if (mDN == null)
			throw new AXSecurityException("missing parameter: DN_VALUE required"); //NOI18N

		// Create a CSR object
		mCSR = com.tibco.security.CSR.getInstance();

		// Generate a CSR binary as a PKCS 10
		mCSRBytes = mCSR.generateCSR(password, keyLen, keyAlg, mDN);
		p8 = null;
		pub = null;
		}
		finally
		{
			Thread.currentThread().setPriority(oldPri);
		}
		synchronized (this)
		{
			setState(CSR_GENERATED);
		}
		
		// A null stream means nothing is written; only the PEM bytes are returned.
		return CSRtoPEM(null);
	}

	/**
	 * This method writes the PKCS10 in PEM form, which can be manually submitted
	 * to the Certificate Authority.
	 * If the output stream is null, nothing is written.  The results are
	 * also returned.
	 * @param outputStream The output stream to write the formatted cert to.
	 * @return The formatted cert, in the case where the outputStream is stream is
	 * null, or for display purposes.
	 * @throws AXSecurityException 
	 */
	public byte[] CSRtoPEM(OutputStream outputStream) throws AXSecurityException 
	{
		verifyState(CSR_GENERATED);
		try 
		{
			byte[] PEMBytes = CertUtils.derToPem(mCSRBytes, "-----BEGIN CERTIFICATE REQUEST-----", "-----END CERTIFICATE REQUEST-----"); //NOI18N    
			if (outputStream != null)
				outputStream.write(PEMBytes);
			return PEMBytes;
		} 
		catch (FileNotFoundException e) 
		{
			throw new AXSecurityException(e);
		} 
		catch (IOException e) 
		{
			throw new AXSecurityException(e);
		}
	}

	/**
	 * This parses the cert or chain provided and applies it to the object.
	 * Returns a description of the next certificate that must be imported
	 * to complete the PKI chain, or null if the chain is complete.
	 * @param certStream (PKCS 7 chain of CA certificates presumably leading to the target)
	 * @return CA certificate that needs to be added to complete the chain.
	 */
	public String addCAResponse(char[] password, InputStream certStream) throws IOException, AXSecurityException 
	{
		verifyState(CSR_GENERATED);
		boolean foundCertForPrivateKey = false;

		Cert[] certs = CertUtils.streamToCerts(certStream);

		//First find our certificate in the list of certificates
		for (int i = 0; i < certs.length; i++)
		{
			// Any certificate whose public key equals ours counts as a match; the loop does not
			// stop at the first one.
			PublicKey publicKey = certs[i].getCertificate().getPublicKey();
			
			if (publicKey.equals(getPublicKey()))
			{
				foundCertForPrivateKey = true;
			}
		}
		
		if (!foundCertForPrivateKey)
		{
			throw new AXSecurityException("No certificate found that matches the key specified");
		}
		
		certs = CertUtils.sortIncompleteCertChain(certs);	

	    // The chain code treats index 0 as the leaf and the last index as the topmost certificate.
	    // Re-importing the same leaf is rejected, naming the DN still needed from the chain
	    // already stored.
	    if (mCertificates !=null && mCertificates.length > 0 &&
	    	certs !=null && certs.length > 0 &&
	    	mCertificates[0].getCertificate().equals(certs[0].getCertificate()))
	    {
			throw new AXSecurityException(
				"The leaf certificate has already been successfully imported.\r\n"+ //NOI18N
				"The Subject DN of the next certificate to be imported is: "+ //NOI18N
				findMissing());
	    }
		
		if (certs == null || certs.length == 0)
			throw new AXSecurityException("No certificates found in the provided source."); //NOI18N

		//Ensure that all CA certs have KeyCertSign
		for (int i = 1; i < certs.length; i++)
		{
			evalKeyUsage(certs[i]);
		}
		
		mCertificates = certs;
		setState(CA_CERT_NEEDED);
		
		return findMissing();
	}

	/**
	 * Verifies that the certificate has KeyCertSign KeyUsage, if keyUsage exists.
	 * Throws a nicely formatted exception if KeyCertSign
	 * is not present
	 * @param cert
	 * @throws AXSecurityException
	 */
	private void evalKeyUsage(Cert cert) throws AXSecurityException 
	{
		boolean[] kus = cert.getCertificate().getKeyUsage();

		// if KeyUsage extension is present at all
		//
		if ((kus != null) && !kus[5]) 
		{
			String msg = "Issuer: "+cert.getCertificate().getIssuerDN().getName()+ //NOI18N
			", Serial#: "+cert.getCertificate().getSerialNumber().toString(16); //NOI18N

			throw new AXSecurityException ("The certificate with " + msg + " does not possess certificate signing " + //NOI18N
			"capabilities, which is required in order to be able to sign the most recently added certificate."); //NOI18N
		}
	}

	public String findMissing() throws AXSecurityException 
	{
		verifyState(CA_CERT_NEEDED);
		// A self-signed top certificate (issuer equals subject) ends the chain and moves the state
		// to COMPLETE. Otherwise the issuer DN of the top certificate is returned as the next one
		// to import.
		Cert root = mCertificates[mCertificates.length-1];
		if (root.getIssuerDN().equals(root.getSubjectDN()))
		{
			setState(COMPLETE);
			return null; // a return value of null indicates chain is complete
		}

		return root.getIssuerDN().toString();
	}
	
	public String completeChainFromStore(TrustedCerts caStore) throws AXSecurityException
	{
		mCertificates = CertChainVerifier.completeAndVerifyChain((PrintStream) null, mCertificates, caStore, (String) null,true,null);
		return findMissing();
	}
	
	/**
	 * This takes the P12Password and exports the P12 using this password.
	 * @param P12Password
	 * @throws AXSecurityException
	 */

	public void outputFiles(char[] tempFilePassword, OutputStream P12Stream,
							char[] P12Password, OutputStream P7BStream) throws AXSecurityException 
	{
		verifyState(COMPLETE);

		// The clone gives the identity and the P7B a copy of the array, separate from
		// mCertificates.
		Cert[] certs = (Cert[])mCertificates.clone();
		
		try
		{
			//Write out P12
			if (tempFilePassword != null && P12Stream != null && P12Password != null)
			{
				ShroudedPK epki = getPrivateKeyInfo();
				PK clearKey = epki.getPrivateKey(tempFilePassword);
		
				Identity ident = IdentityFactory.createIdentity();
				ident.init(clearKey , P12Password, certs, "PKCS12");
				ident.export(P12Stream, 6,  P12Password);
			}
			
			//Write out CA PKCS 7
			if (P7BStream != null)
			{
				TrustedCerts tc = TrustedCertsFactory.createTrustedCerts(certs);
				tc.write(P7BStream, "PKCS7");
			}
		}
		catch(IOException ex)
		{
			throw new AXSecurityException(ex);
		}
		catch(AXSecurityException ex)
		{
			// On a security failure the chain is cut back to the leaf and the state returns to
			// CA_CERT_NEEDED, so the CA certificates must be added again.
			if (mCertificates != null && mCertificates.length > 1)
			{
				//reset the chain to the leaf certificate
				mCertificates = new Cert[]{mCertificates[0]};
				setState(CA_CERT_NEEDED);	
			}
			
			throw new AXSecurityException(ex);
		}
	}

	/**
	 * Appends one CA certificate above the current top; only the first certificate in the stream
	 * is used. Its subject must equal the issuer of the current top. Both DNs go through
	 * X500Principal, so they are compared as principals, not as raw strings. Requires
	 * mCertificates to be non-null.
	 */
	public String addCertificate(InputStream certStream) throws IOException, AXSecurityException 
	{
		Cert certToAdd = CertUtils.streamToCerts(certStream)[0];
		Cert inCert = mCertificates[mCertificates.length-1];
	
		try 
		{
			//Validate the issuer DN and subject DN to ensure we are ready to continue...
			CertificateFactory cf = CertificateFactory.getInstance("X.509"); //NOI18N
			X509Certificate cAdd = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certToAdd.getEncoded()));
			X509Certificate cIn = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(inCert.getEncoded()));

			X500Principal newSubject = new X500Principal(cAdd.getSubjectDN().getName());
			X500Principal requiredIssuer = new X500Principal(cIn.getIssuerDN().getName());
			
			if (newSubject == null || requiredIssuer == null || !newSubject.equals(requiredIssuer))
			{
				throw new AXSecurityException("A certificate for \""+requiredIssuer.toString()+"\" expected, " +
						"\""+newSubject.toString()+"\" supplied");
			}
		}
		catch (Exception ex)
		{
			// The mismatch exception thrown above is rethrown unwrapped so its message reaches the
			// caller intact.
			if (ex instanceof AXSecurityException)
				throw (AXSecurityException)ex;
			
			throw new AXSecurityException(ex);
		}
		
		evalKeyUsage(certToAdd);
		Cert[] newCerts = new Cert[mCertificates.length + 1];
		System.arraycopy(mCertificates, 0, newCerts, 0, mCertificates.length);
		newCerts[mCertificates.length] = certToAdd;
		mCertificates = newCerts;
		return findMissing();
	}

	static int SALT_LENGTH = 4;
	
    /**
     * Re-encrypts the private key under newp, and oldp must be the password currently protecting
     * it. The first call moves both keys out of mCSR and sets mCSR to null; later calls read p8.
     */
    public void updatems(String oldp, String newp) throws AXSecurityException
    {
    	PK pk;
    	if (isMasterUpdated())
    		pk = p8.getPrivateKey(oldp.toCharArray());
    	else
    	{
    		pk = mCSR.getPrivateKey().getPrivateKey(oldp.toCharArray());
    		pub = mCSR.getPublicKey();
    		mCSR = null;
    	}
		p8 = PKFactory.createShroudedPK(pk, newp.toCharArray(), 2);
    }
    
    private boolean isMasterUpdated()
    {
    	return p8 != null;
    }
	private transient int mRendered;
    private ShroudedPK p8 =null;
    private PublicKey pub =null;
}
