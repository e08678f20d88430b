// Stand-in for the sign-in service client's ABRCredential (government client library, not on Maven Central): a credential's certificate chain.
package au.gov.abr.auth.credential.store;

import java.security.cert.X509Certificate;

public class ABRCredential {
    private final X509Certificate[] mChain;

    ABRCredential(X509Certificate[] chain) {
        mChain = chain;
    }

    public X509Certificate[] getX509CertificateChain() {
        return mChain;
    }
}
