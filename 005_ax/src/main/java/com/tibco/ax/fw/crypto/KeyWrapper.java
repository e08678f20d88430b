/*
 * Loads a key-holding identity from a file or stream and exposes its signing and encryption
 * certificate chains and private keys. It also exports certificates-only PKCS7 messages and
 * password-protected PKCS#12 copies. Both constructors funnel into init, which normalizes the file
 * type and stores the Identity in the ident field that every other instance method reads. The
 * getters turn AXSecurityException into a null return, while the create and export methods wrap
 * failures in CryptoException.
 */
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

/*
 * This class is intended to be a way to insulate the implementation from the
 * TIBCO Security API.
 */
public final class KeyWrapper {

    final static boolean DEBUG = false;

    public final static String NETSCAPE = "Netscape";

    public final static String MICROSOFT = "Microsoft";

    public final static String ENTRUST = "Entrust";

    /**
     * Assigned by init during construction; if init fails, the exception propagates out of the
     * constructor.
     */
    Identity ident = null;

    public Identity getIdentity() {
        return ident;
    }

    /**
     * Converts the identity's signing chain to standard X509Certificate objects; a null return
     * means the library raised AXSecurityException.
     */
    public X509Certificate[] getVerificationCertChain() {
        try {
            return CertUtils.convertCertificateList(ident.getSigningCertChain());
        } catch(AXSecurityException ex) {
            return null;
        }
    }

    public X509Certificate[] getEncryptionCertChain() {
        try {
            return CertUtils
                    .convertCertificateList(ident.getEncryptionCertChain());
        } catch(AXSecurityException ex) {
            return null;
        }
    }

    public PrivateKey getSigningKey() {
        try {
            return ident.getSigningKey().getPrivateKey();
        } catch(AXSecurityException ex) {
            return null;
        }
    }
    
    public PrivateKey getDecryptionKey() {
		try {
			return ident.getEncryptionKey().getPrivateKey();
		} catch (AXSecurityException ex) {
			return null;
		}
	}    

	/**
	 * The file stream is closed in the finally block even when init throws, and failures to open
	 * or close it surface as CryptoException.
	 */
	public KeyWrapper(String fileType, String fileName, char[] password)
            throws CryptoException {

        try {
            FileInputStream fis = new FileInputStream(fileName);
            try {
                init(fileName, fileType, fis, password);
            } finally {
                fis.close();
            }
        } catch(FileNotFoundException fne) {
            throw new CryptoException(fne);
        } catch(IOException ioe) {
            throw new CryptoException(ioe);
        }
    }

    public KeyWrapper(String fileType, InputStream inputStream, char[] password)
            throws CryptoException {

        // Passes a null file name, which init never reads; this constructor does not close the
        // caller's stream.
        init(null, fileType, inputStream, password);
    }

    protected void init(String fileName, String fileType,
            InputStream inputStream, char[] password) throws CryptoException {
        try {
            // map the browser file types to PKCS12
            if(fileType.equalsIgnoreCase(NETSCAPE)
                    || fileType.equalsIgnoreCase(MICROSOFT)) {
                fileType = "PKCS12";
            }
            else if(fileType.equalsIgnoreCase(ENTRUST)) {
                fileType = "Entrust";
            }

            ident = IdentityFactory.createIdentity(inputStream, fileType,
                    password);
        } catch(AXSecurityException ex) {
            throw new CryptoException(ex);
        } catch(IOException ioe) {
            throw new CryptoException(ioe);
        }
    }

    /**
     * Returns the PKCS7 bytes in memory after converting the encryption chain to X509Certificate
     * objects. The stream overload below passes the library's chain to the factory directly.
     */
    public byte[] createCertsOnlyMessage() throws CryptoException {
        try {
            TrustedCerts cl = TrustedCertsFactory.createTrustedCerts(
                    CertUtils.convertCertificateList(ident.getEncryptionCertChain()));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            cl.write(bos, "PKCS7");
            return bos.toByteArray();
        } catch(AXSecurityException ex) {
            throw new CryptoException(ex);
        } catch(IOException ioe) {
            throw new CryptoException(ioe);
        }
    }

    public void createCertsOnlyMessage(OutputStream outputStream)
            throws CryptoException {
        try {
            TrustedCerts tc = TrustedCertsFactory.createTrustedCerts(ident
                    .getEncryptionCertChain());
            tc.write(outputStream, "PKCS7");
        } catch(AXSecurityException ex) {
            throw new CryptoException(ex);
        } catch(IOException ioe) {
            throw new CryptoException(ioe);
        }
    }

    /**
     * The export level 5 is passed to the library unchanged; the static exportP12 uses the same
     * value.
     */
    public void export(OutputStream p12stream, char[] password)
            throws CryptoException {
        try {
            ident.export(p12stream, 5, password);
        } catch(AXSecurityException ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * Re-encrypts a PKCS#12 stream under a new password without building a KeyWrapper. The input
     * must be PKCS12 and must open with oldPassword; otherwise the library's error is rethrown as
     * CryptoException.
     */
    public static void exportP12(InputStream instream, OutputStream outStream,
            char[] oldPassword, char[] newPassword) throws CryptoException {
        try {
            // open the PKCS12 file
            Identity identity = IdentityFactory.createIdentity(instream,
                    "PKCS12", oldPassword);

            // export into a new P12 file
            identity.export(outStream, 5,
                    newPassword);
        } catch(AXSecurityException pkcse) {
            throw new CryptoException(pkcse);
        } catch(IOException ioe) {
            throw new CryptoException(ioe);
        }
    }

}
