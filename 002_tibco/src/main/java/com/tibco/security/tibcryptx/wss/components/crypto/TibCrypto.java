package com.tibco.security.tibcryptx.wss.components.crypto;

import com.tibco.security.AXSecurityException;
import com.tibco.security.Identity;
import com.tibco.security.impl.util.Debugger;
import com.tibco.security.impl.util.SecFileUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.security.auth.login.CredentialException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.wss4j.common.crypto.CryptoBase;
import org.apache.wss4j.common.crypto.X509NameTokenizer;
import org.apache.wss4j.common.ext.WSSecurityException;

/**
 * The base class of the Tibco Crypto classes
 */
public abstract class TibCrypto extends CryptoBase
{
    /**
     * Logging interface
     */
    private static Log log = LogFactory.getLog(TibCrypto.class);

    /**
     * Certificate factory.
     */
    protected static CertificateFactory certFact;

    private static CertificateFactory defaultCertFact;

    /**
     * Security properties.
     */
    protected Properties properties = null;

    /**
     * Identity passed to the constructor.
     */
    protected Identity myIdentity = null;

    protected boolean isKeystore = false;

    /** A constant */
    public final static int KEY_FOR_SIGNATURE = 0;

    /** A constant */
    public final static int KEY_FOR_ENCRYPTION = 1;

    /** A constant */
    public final static int KEY_FOR_SIGNATURE_VERIFICATION = 2;

    /** A constant */
    public final static int KEY_FOR_DECRYPTION = 3;

    /**
     * Cert key name for signature operation
     */
    public final static String KEYNAME_FOR_SIGNATURE = "SignatureKey";

    /** Cert key name for encryption operation */
    public final static String KEYNAME_FOR_ENCRYPTION = "EncryptionKey";

    /**
     * TIBCO security framework crypto constructor. The identity is treated as a keystore
     * when it has at least one alias.
     *
     * @param identity
     *            the identity to use; if null, nothing is set
     */
    public TibCrypto(Identity identity)
    {
        // With a null identity, myIdentity stays null and isKeystore stays false.
        if(identity == null) {
        	return;
        }
        myIdentity = identity;
        //check whether the identity is acquired from session or from keystore
        try {
        // Any alias at all marks a keystore. No aliases, or an AXSecurityException, leaves
        // isKeystore false.
        Enumeration e = myIdentity.getAliases();
        if(e.hasMoreElements()){
        	isKeystore = true;
        } else {
        	isKeystore = false;
        }
        } catch(AXSecurityException ase) {
        	//do not consider this Identity is a container, nothing to do.
        	isKeystore = false;
        }
    }

    /**
     * Returns the X.509 certificate factory of the configured JCE provider. If the provider
     * cannot create one, the default X.509 certificate factory is used.
     * <p>
     *
     * @return CertificateFactory of the specific JCE provider, or null if none could be created.
     * @exception WSSecurityException
     */
    public synchronized CertificateFactory getCertificateFactory()
        throws WSSecurityException
    {
        // certFact is static, so the first factory created is shared by every instance and later
        // calls return it unchanged.
        if (certFact == null) {
            String provider = SecFileUtil.getJCEProviderName();

            /* For Entrust, the IAIK factory is always used. */
            try {
                // Entrust is always mapped to the IAIK provider for certificate parsing.
                if ("Entrust".equals(provider)){
                    provider = "IAIK";
                }
                certFact =  CertificateFactory.getInstance("X.509", provider);

            } catch (CertificateException e) {
            	// If the provider has no X.509 factory, this falls back to the default one. If
            	// that also fails, null is returned.
            	if(certFact == null) {
            		try{
            			certFact = CertificateFactory.getInstance("X.509");
            		} catch(CertificateException ce){
            			ce.printStackTrace();
            		}
            	}
            } catch (NoSuchProviderException nspe){
                // Here there is no fallback. certFact stays null and the next call tries again.
                log.error("Provider ="+ SecFileUtil.getJCEProviderName()+ " Security provider =" + Debugger.getSecurityProviderInfo(), nspe);
            }
        }

        return certFact;
    }

    /**
     * Returns the default X.509 certificate factory.
     * <p>
     *
     * @return CertificateFactory of default type, or null if none could be created
     * @exception WSSecurityException
     */
    protected synchronized CertificateFactory getDefaultCertificateFactory()
        throws WSSecurityException
    {
        // This default factory is cached separately from certFact and ignores the configured
        // provider.
        if (defaultCertFact == null) {
            try {
                defaultCertFact = CertificateFactory.getInstance("X.509");
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }
        return defaultCertFact;
    }

    /**
     * Loads a certificate from an input stream.
     * <p>
     *
     * @param in
     *            InputStream of the encoded certificate
     *            to be read into an X509Certificate object.
     *
     * @return X509Certificate read from the stream, or null if it could not be parsed
     *
     * @exception WSSecurityException
     */
    public X509Certificate loadCertificate(InputStream in)
        throws WSSecurityException
    {
        X509Certificate cert = null;
        try {
            // A parse failure returns null instead of throwing. If no factory could be created,
            // this call throws NullPointerException.
            cert = (X509Certificate) getCertificateFactory().generateCertificate(in);
        } catch (CertificateException e) {
            e.printStackTrace();
        }

        return cert;
    }

    /**
     * Reads an encoded certificate path into a certificate chain.
     * <p>
     *
     * @param data
     *            binary-encoded cert as a byte array.
     * @param reverse
     *            if true, the chain will be reversed.
     *
     * @return X509Certificate[] of the chain
     * @exception WSSecurityException
     */
    public X509Certificate[] getX509Certificates(byte[] data,
                                                 boolean reverse)
        throws WSSecurityException
    {
        InputStream in = new ByteArrayInputStream(data);
        CertPath path = null;
        try {
            path = getCertificateFactory().generateCertPath(in);
        } catch (CertificateException e) {
            e.printStackTrace();
            throw new WSSecurityException(WSSecurityException.ErrorCode.SECURITY_TOKEN_UNAVAILABLE);
        }

        List certList = (List<Certificate>) path.getCertificates();
        X509Certificate[] certs = new X509Certificate[certList.size()];
        Iterator iterator = certList.iterator();
        for (int i = 0; i < certList.size(); i++) {
            // When reverse is true, the chain is filled from the end. With 3 certificates, the
            // first goes to index 2 and the last to index 0.
            certs[reverse ? certList.size() - 1 - i : i] = (X509Certificate) iterator.next();
        }
        return certs;
    }

    /**
     * Returns the binary form of a certificate chain in the
     * certificate path's default encoding.
     * <p>
     *
     * @param reverse if the chain is returned in reverse order
     * @param certs The X509Certificates to write out.
     * @return the byte array
     *
     * @exception WSSecurityException
     */
    public byte[] getCertificateData(boolean reverse,
                                     X509Certificate[] certs)
        throws WSSecurityException
    {
        Vector list = new Vector();
        for (int i = 0; i < certs.length; i++) {
            if (reverse) {
                // Inserting each certificate at the front reverses the order, so [a, b, c] becomes
                // [c, b, a].
                list.insertElementAt(certs[i], 0);
            } else {
                list.add(certs[i]);
            }
        }

        try {
            // CertificateEncodingException is a subclass of CertificateException, so its catch
            // must come first. Both become SECURITY_TOKEN_UNAVAILABLE.
            CertPath path = this.getCertificateFactory().generateCertPath(list);
            return path.getEncoded();
        } catch (CertificateEncodingException e) {
            e.printStackTrace();
            throw new WSSecurityException(WSSecurityException.ErrorCode.SECURITY_TOKEN_UNAVAILABLE);
        } catch (CertificateException e) {
            e.printStackTrace();
            throw new WSSecurityException(WSSecurityException.ErrorCode.SECURITY_TOKEN_UNAVAILABLE);
        }
    }

    protected Vector splitAndTrim(String inString)
    {
        X509NameTokenizer nmTokens = new X509NameTokenizer(inString);
        Vector vr = new Vector();
        while (nmTokens.hasMoreTokens()) {
            vr.add(nmTokens.nextToken());
        }

        // Collections.sort uses mergesort - guaranteed to be stable and O(n*log(n)) performance.
        Collections.sort(vr);
        return vr;
    }

    /**
     * Provide the alias to use when one cannot be set from the properties.
     * <p>
     *
     * @return The alias name
     *
     */
    public abstract String getDefaultX509Alias();

    /**
     * Retrieve the alias corresponding to the encoded certificate
     * <p>
     *
     * @param encodedCert binary
     * @return The alias associated with the certificate.
     *
     * @throws WSSecurityException
     */
    public abstract String getAliasForX509Cert(byte[] encodedCert) throws WSSecurityException;

    public abstract String getAliasForX509Cert(Certificate cert) throws WSSecurityException;

    /**
     * Retrieve the alias corresponding to the certificate specified by the serial
     * number in the string of hexadecimal digits
     * <p>
     *
     * @param serialNumber The serial number in string format
     * @return The first alias associated with this certificate. Null if it
     *         is not found.
     *
     * @throws WSSecurityException
     */
    public abstract String getAliasForX509Cert(String serialNumber)
        throws WSSecurityException;

    /**
     * @param certs The certificate chain to validate
     * @return true for a valid cert number
     * @throws WSSecurityException
     */
    public abstract boolean validateCertPath(X509Certificate[] certs)
        throws WSSecurityException;

    public void load(InputStream input) throws CredentialException {

        // This never loads. Null input gets IllegalArgumentException and anything else gets
        // UnsupportedOperationException.
        if (input == null) {
            throw new IllegalArgumentException("input stream cannot be null");
        } else {
            //loading is not supported by this module.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * This is the object identifier of the X.509 subject key identifier extension.
     */
    static String SKI_OID = "2.5.29.14";

    /**
     * Returns the subject key identifier of the certificate, or null if it has none.
     */
    public byte[] getSKIBytesFromCert(X509Certificate cert) throws WSSecurityException {

        //Certificate V3 contains extension.
        if (cert.getVersion() < 3) {
            // Only version 3 certificates carry extensions, so versions 1 and 2 are rejected
            // outright instead of returning null.
            throw new WSSecurityException(WSSecurityException.ErrorCode.UNSUPPORTED_SECURITY_TOKEN);
        }

        byte[] derEncodedValue = cert.getExtensionValue(SKI_OID);

        if (null == derEncodedValue) {
            return null;
        }

        // the ski octets is embedded in another octet string - the first four bytes
        // are the der code and length of the 'inner' octet string, so strip these
        // away to get the ski.
        byte[] skiBytes = new byte[derEncodedValue.length - 4];
        // The extension value is an outer OCTET STRING wrapping the inner one. Both headers are 2
        // bytes when lengths are short form. For example, a 20-byte SKI arrives as 24 bytes: 04 16
        // 04 14 followed by the 20 key bytes, and 20 bytes come back.
        System.arraycopy(derEncodedValue, 4, skiBytes, 0, skiBytes.length);

        return skiBytes;

    }

    /**
     * Retrieve the aliases corresponding to a subject DN.
     * <p/>
     *
     * @param subjectDN The subjectDN that identifies this requested certificate
     * @return The aliases matching the subject DN.
     * @throws WSSecurityException
     *
     */
    public abstract String[] getAliasesForDN(String subjectDN) throws WSSecurityException;

    /**
     * @return The X509Certificate chain corresponding to the certificate alias
     * @throws WSSecurityException
     */
    public abstract X509Certificate[] getCertificates(String alias) throws WSSecurityException;
}
