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

public class CSR implements Serializable {
    final static long serialVersionUID = -5631412364610236774L;

    // states
    public static final int INITIAL = 0;

    public static final int GENERATING_KEYS = 1;

    public static final int CSR_GENERATED = 2;

    public static final int CA_CERT_NEEDED = 3;

    public static final int COMPLETE = 4;

    public static final int ERROR = 10000;

    // parameter names
    public static final String DN_VALUE = "DN";
    public static final String CERT_ALG = "Cert Alg";    //Cert alg for CSR gen
    public static final String KEY_SIZE = "Key Size";    //Keysize for CSR gen

    // keep track of the state of the CSR
    volatile int mState;

    // the CSR object
    private com.tibco.security.CSR mCSR;

    // after signing, the certificates.
    Cert[] mCertificates;

    // the CSR bytes
    byte[] mCSRBytes;

    /**
     * returns the current state of the CSR
     * 
     * @return the current state.
     */
    public synchronized int getState() {
        return mState;
    }

    /*
     * Return the array of Cert (cert factory) objects, this should be used
     * only when importing the CA cert during import
     */
    public Cert[] getImportedCerts() {
        return mCertificates;
    }

    /**
     * sets the current state of the CSR.
     */
    synchronized void setState(int newState) {
        mState = newState;
    }

    public void verifyState(int desiredState) throws AXSecurityException {
        if(getState() < desiredState)
            throw new AXSecurityException(
                    "This operation depends on another operation that has not been completed");

        // re-create the certificate objects once; failures are ignored
        try {
            if(mRendered == 1)
                return;
            for(int i = 0; i < mCertificates.length; i++) {
                mCertificates[i] = CertFactory.createCert(mCertificates[i]
                        .getCertificate());
            }
            mRendered = 1;
        } catch(Exception e) {
        }
    }

    public PublicKey getPublicKey() throws AXSecurityException {

        verifyState(CSR_GENERATED);
        return (isMasterUpdated() ? masterPublicKey : mCSR.getPublicKey());
    }

    // public method for returning the existing certificate chain
    public String[] getCurrentChainNames() throws AXSecurityException {
        verifyState(CA_CERT_NEEDED);
        String[] retval = new String[mCertificates.length];
        for(int i = 0; i < mCertificates.length; i++) {
            retval[i] = mCertificates[i].getSubjectDN().getName();
        }

        return retval;
    }

    // returns the private key info
    ShroudedPK getPrivateKeyInfo() throws AXSecurityException {
        verifyState(CSR_GENERATED);
        return (isMasterUpdated() ? masterKey : mCSR.getPrivateKey());
    }

    public CSR() {
        setState(INITIAL);
    }

    /**
     * generates a Certificate Signing Request
     */
    public byte[] generateCSR(char[] password, Hashtable params)
            throws AXSecurityException {

        // set the task priority of the core thread to low
        int oldPri = Thread.currentThread().getPriority();
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        try {
            int keyLen = Integer.parseInt((String) params.get(CSR.KEY_SIZE));
            String keyAlg = (String) params.get(CSR.CERT_ALG);
            mDN = (DN) params.get(CSR.DN_VALUE);
            if(mDN == null)
                throw new AXSecurityException(
                        "missing parameter: DN_VALUE required");

            // generate the CSR
            mCSR = com.tibco.security.CSR.getInstance();
            mCSRBytes = mCSR.generateCSR(password, keyLen, keyAlg, mDN);
        } finally {
            // set the task priority back to what it originally was
            Thread.currentThread().setPriority(oldPri);
        }

        // mark the CSR as generated
        synchronized(this) {
            setState(CSR_GENERATED);
        }

        // generate the CSR certificate in ASCII.
        return CSRtoPEM(null);
    }

    /**
     * returns a representation of the CSR in PEM format
     */
    public byte[] CSRtoPEM(OutputStream outputStream) throws AXSecurityException {
        verifyState(CSR_GENERATED);
        try {
            // transform the DER bytes to PEM
            byte[] PEMBytes = CertUtils.derToPem(mCSRBytes,
                    "-----BEGIN CERTIFICATE REQUEST-----",
                    "-----END CERTIFICATE REQUEST-----");

            // write to an output stream if provided
            if(outputStream != null) {
                outputStream.write(PEMBytes);
            }
            return PEMBytes;
        } catch(FileNotFoundException e) {
            throw new AXSecurityException(e);
        } catch(IOException e) {
            throw new AXSecurityException(e);
        }
    }

    /**
     * add a CA response, this method enacts the CA_CERT_NEEDED state, or the
     * COMPLETE state if the chain has been completely provided
     * 
     * @return the Subject Name of the missing chain certificate or null if no
     *         missing certs
     */
    public String addCAResponse(char[] password, InputStream certStream)
            throws IOException, AXSecurityException {

        // verify state
        verifyState(CSR_GENERATED);

        // extract certs from stream
        Cert[] certs = null;
        boolean foundCertForPrivateKey = false;

        // PEM decoded the stream and extract certificates.
        certs = CertUtils.streamToCerts(certStream);

        // check to make sure that there is a private key
        // that matches one of the certificates
        for(int i = 0; i < certs.length; i++) {
            PublicKey publicKey = certs[i].getCertificate().getPublicKey();

            if(publicKey.equals(getPublicKey()))
                foundCertForPrivateKey = true;
        }

        // if there isn't a private key that matches
        // one of the certificates, exception out
        if(!foundCertForPrivateKey) {
            throw new AXSecurityException(
                    "No certificate found that matches the key specified");
        }

        // reorder the chain if necessary
        certs = CertUtils.sortIncompleteCertChain(certs);

        // verify that the new certificate is not the same
        // as a certificate already loaded.
        if(mCertificates != null && mCertificates.length > 0) {
            if(certs != null && certs.length > 0) {
                if(mCertificates[0].getCertificate().equals(
                        certs[0].getCertificate())) {
                    throw new AXSecurityException(
                            "The leaf certificate has already been successfully imported.\r\nThe Subject DN of the next certificate to be imported is: "
                                    + findMissing());
                }
            }
        }

        // fail if no certificates were decoded
        if(certs == null || certs.length == 0) {
            throw new AXSecurityException(
                    "No certificates found in the provided source.");
        }

        // eval the key usage on the final set of certs.
        for(int i = 1; i < certs.length; i++) {
            evalKeyUsage(certs[i]);
        }

        // remember the supplied chain of certificates
        mCertificates = certs;

        // set the state
        setState(CA_CERT_NEEDED);

        // figure out if any additional certs are needed
        return findMissing();
    }

    private void evalKeyUsage(Cert cert) throws AXSecurityException {

        boolean[] kus = cert.getCertificate().getKeyUsage();
        if(kus != null && !kus[5]) {
            String msg = "Issuer: "
                    + cert.getCertificate().getIssuerDN().getName()
                    + ", Serial#: "
                    + cert.getCertificate().getSerialNumber().toString(16)
                    + "";
            throw new AXSecurityException(
                    "The certificate with "
                            + msg
                            + " does not possess certificate signing capabilities, which "
                            + "is required in order to be able to sign the most recently added certificate.");
        }
    }

    /**
     * which certificate will need to be added next.
     * 
     * @return the DN that will be expected next in the chain, or null if none
     *         are needed.
     */
    public String findMissing() throws AXSecurityException {
        verifyState(CA_CERT_NEEDED);

        Cert root = mCertificates[mCertificates.length - 1];
        if(root.getIssuerDN().equals(root.getSubjectDN())) {
            setState(COMPLETE);
            return null;
        }

        return root.getIssuerDN().toString();
    }

    /*
     * Attempts to complete the loaded certificate chain using the
     * certs in the provided store. This is especially useful if there is a 
     * globally trusted certificate store with which the user can provide 
     * as an optional parameter.
     */
    public String completeChainFromStore(TrustedCerts caStore) throws AXSecurityException {
    	mCertificates = CertChainVerifier.completeAndVerifyChain((PrintStream) null, mCertificates, caStore, (String)null, true, null);
    	return findMissing();
    }
    
    /**
     * outputs the files from the chain
     * 
     * @param tempFilePassword A temporary password - almost any value that won't be needed later -
     *                         which will be used to render a temporary private key in-memory for the
     *                         purpose of creating the identity file (PKCS#12)
     * @param P12Stream        The stream to which the PKCS#12 file (.p12) will be written
     * @param P12Password      The password to be used for encrypting the PKCS#12 file
     * @param P7BStream        The stream to which the PKCS#7 file will be written
     * @exception AXSecurityException
     */
    public void outputFiles(char[] tempFilePassword, OutputStream P12Stream, char[] P12Password, OutputStream P7BStream)
        throws AXSecurityException {
        verifyState(COMPLETE);

        Cert[] certs = mCertificates.clone();
        // reverse the certificates since the chain is liked that way... rootCAs
        // first
        CertUtils.reverseCertChain(certs);
        try {
            // write out the P12 file if an output stream was provided.
            if ((tempFilePassword != null) && (P12Stream != null) && (P12Password != null)) {
                ShroudedPK epki = getPrivateKeyInfo();
                PK clearKey = epki.getPrivateKey(tempFilePassword);
                Identity ident = IdentityFactory.createIdentity();
                ident.init(clearKey, P12Password, certs, "PKCS12");
                ident.export(P12Stream, 6, P12Password);
            }

            // write out the P7b file if an output stream was provided.
            if(P7BStream != null) {
                TrustedCerts tc = TrustedCertsFactory.createTrustedCerts(certs);
                tc.write(P7BStream, "PKCS7");
            }
        } catch(IOException e) {
            throw new AXSecurityException(e);
        } catch(AXSecurityException e) {
            // if there is a problem resubmit the request
            if(mCertificates != null && mCertificates.length > 1) {
                mCertificates = new Cert[] { mCertificates[0] };
                setState(CA_CERT_NEEDED);
            }
            throw new AXSecurityException(e);
        }
    }

    /**
     * adds a CA response if the CA support multiple certificates being located
     * during response.
     * 
     * @return the DN of the next certificate needed, or null if the chain is
     *         complete.
     */
    public String addCertificate(InputStream certStream) throws IOException,
            AXSecurityException {
        Cert[] certs = CertUtils.streamToCerts(certStream);

        Cert certToAdd = certs[0];
        Cert inCert = mCertificates[mCertificates.length - 1];

        try
        {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cAdd = 
                (X509Certificate)cf.generateCertificate
                (new ByteArrayInputStream(certToAdd.getEncoded()));
            X509Certificate cIn = 
                (X509Certificate)cf.generateCertificate
                (new ByteArrayInputStream(inCert.getEncoded()));
            
            X500Principal newSubject = new X500Principal(cAdd.getSubjectDN().getName());
            X500Principal requiredIssuer = new X500Principal(cIn.getIssuerDN().getName());

            if (newSubject == null || 
                requiredIssuer == null || 
                !newSubject.equals(requiredIssuer))
            {
                throw new AXSecurityException(
                                              "A certificate for \""
                                              + requiredIssuer.toString() + "\" expected, \""
                                              + newSubject.toString() + "\" supplied");
            }
        }
        catch (Exception e)
        {
            if (e instanceof AXSecurityException)
                throw (AXSecurityException)e;
            throw new AXSecurityException(e);
        }

        // make sure the added certificate is able to sign certificates
        evalKeyUsage(certToAdd);

        // everything checks out, add the certificate to the array
        Cert[] newCerts = new Cert[mCertificates.length + 1];
        System.arraycopy(mCertificates, 0, newCerts, 0, mCertificates.length);
        newCerts[mCertificates.length] = certToAdd;
        mCertificates = newCerts;

        return findMissing();
    }

    /*
     * Core state
     */
    transient private DN mDN;

    transient private int mRendered;

    static int SALT_LENGTH = 4;

    static int BAD_PASSWORD_SLEEP_SECONDS = 10;

    /**
     * update the Private Key with a new master password, the current password
     * must be provided before the updated key can be used.
     */
    public void updatems(String currentPassword, String newPassword)
            throws AXSecurityException {
        PK pk;
        if(!isMasterUpdated()) {
            pk = mCSR.getPrivateKey().getPrivateKey(
                    currentPassword.toCharArray());
            masterPublicKey = mCSR.getPublicKey();
            mCSR = null; // clean up
        }
        else {
            pk = masterKey.getPrivateKey(currentPassword.toCharArray());
        }

        masterKey = PKFactory.createShroudedPK(pk, newPassword.toCharArray(),
                2);
    }

    private boolean isMasterUpdated() {
        return masterKey != null;
    }

    private ShroudedPK masterKey = null;

    private PublicKey masterPublicKey = null;
}
