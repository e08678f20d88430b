// Stand-in for the sign-in service client's ABRConfig (government client library, not on Maven Central): keystore preferences from a properties XML file.
package au.gov.abr.auth.credential.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ABRConfig {
    /** The keystore file (PKCS12 or JKS), relative to the preferences file's folder unless absolute. */
    public static final String KEYSTORE = "keystore";
    public static final String RENEWAL_MODE = "renewalMode";
    public static final String CREATE_KEYSTORE = "createKeyStore";

    private final File mPrefsFile;
    private final Properties mPrefs = new Properties();

    /**
     * Reads java.util.Properties XML, for example
     * &lt;entry key="keystore"&gt;keystore.p12&lt;/entry&gt;.
     */
    public ABRConfig(File prefs) throws IOException {
        mPrefsFile = prefs;
        InputStream in = new FileInputStream(prefs);
        try {
            mPrefs.loadFromXML(in);
        } finally {
            in.close();
        }
    }

    public String getInitRenewalMode() {
        return mPrefs.getProperty(RENEWAL_MODE, "manual");
    }

    public boolean isCreatingKeyStore() {
        return Boolean.parseBoolean(mPrefs.getProperty(CREATE_KEYSTORE, "false"));
    }

    public File getKeyStoreFile() throws IOException {
        String name = mPrefs.getProperty(KEYSTORE);
        if (name == null) {
            throw new IOException("No " + KEYSTORE + " entry in " + mPrefsFile);
        }
        File f = new File(name);
        return f.isAbsolute() ? f : new File(mPrefsFile.getAbsoluteFile().getParentFile(), name);
    }
}
