// Stand-in for the sign-in service client's ABRKeyStore (government client library, not on Maven Central): credentials from a PKCS12 or JKS keystore file.
package au.gov.abr.auth.credential.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

public class ABRKeyStore {
    private final File mFile;
    private KeyStore mStore;

    private ABRKeyStore(File file) {
        mFile = file;
    }

    public static ABRKeyStore getInstance(ABRConfig config) throws IOException {
        return getInstance(config.getKeyStoreFile());
    }

    /** The keystore file itself. */
    public static ABRKeyStore getInstance(File keystore) throws IOException {
        if (!keystore.isFile()) {
            throw new IOException("Keystore not found: " + keystore);
        }
        return new ABRKeyStore(keystore);
    }

    /** The credential's password also opens the keystore file. */
    public PrivateKey getPrivateKey(String alias, char[] password) throws IOException, GeneralSecurityException {
        Key key = load(password).getKey(alias, password);
        if (!(key instanceof PrivateKey)) {
            throw new KeyStoreException("No private key for credential " + alias);
        }
        return (PrivateKey) key;
    }

    public ABRCredential getCredential(String alias) throws IOException, GeneralSecurityException {
        Certificate[] chain = (mStore == null ? load(null) : mStore).getCertificateChain(alias);
        if (chain == null) {
            throw new KeyStoreException("No credential " + alias);
        }
        X509Certificate[] x509 = new X509Certificate[chain.length];
        for (int i = 0; i < chain.length; i++) {
            x509[i] = (X509Certificate) chain[i];
        }
        return new ABRCredential(x509);
    }

    private KeyStore load(char[] password) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance(mFile.getName().toLowerCase().endsWith(".jks") ? "JKS" : "PKCS12");
        InputStream in = new FileInputStream(mFile);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        mStore = ks;
        return ks;
    }
}
