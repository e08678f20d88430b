// Stand-in for the sign-in service client's SecurityTokenManagerClient (government client library, not on Maven Central): issues through the configured STSClient.
package au.gov.abr.securitytokenmanager;

import au.gov.abr.securitytokenmanager.exceptions.STMException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Properties;

public class SecurityTokenManagerClient {
    /** System property naming the properties file that holds IMPL_CLASS. */
    public static final String PROPERTIES = "au.gov.abr.securitytokenmanager.properties";
    /** The STSClient class to issue through; it needs a public no-argument constructor. */
    public static final String IMPL_CLASS = "au.gov.abr.securitytokenmanager.impl_class";

    public SecurityToken getSecurityIdentityToken(String appliesTo, String additionalClaims, PrivateKey privateKey,
            X509Certificate[] certificateChain) throws STMException {
        Properties props = new Properties();
        String file = System.getProperty(PROPERTIES);
        if (file != null) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new STMException("Security token manager properties could not be read: " + file, e);
            }
        }
        String impl = props.getProperty(IMPL_CLASS, System.getProperty(IMPL_CLASS));
        if (impl == null) {
            throw new STMException("No security token service client configured (" + IMPL_CLASS + ")");
        }
        STSClient client;
        try {
            client = (STSClient) Class.forName(impl).newInstance();
        } catch (Exception e) {
            throw new STMException("Security token service client " + impl + " could not be made", e);
        }
        return client.issue(appliesTo, additionalClaims, privateKey, certificateChain);
    }
}
