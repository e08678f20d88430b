/*
 * Exception that carries the certificate chain which failed trust checks. Each of the four
 * constructors passes the message and/or cause to B2BException and stores the given array as is,
 * and getUntrustedCerts returns that same reference, which may be null.
 */
package com.tibco.ax.fw.crypto;

import com.tibco.ax.fw.util.B2BException;

import java.security.cert.X509Certificate;

public class UntrustedCertChainException extends B2BException {
    public UntrustedCertChainException(String text, Exception subexception,
                                       X509Certificate[] certs) {
        super(text, subexception);
        mCerts = certs;
    }

    public UntrustedCertChainException(String text, X509Certificate[] certs) {
        super(text);
        mCerts = certs;
    }

    public UntrustedCertChainException(Exception subexception,
                                       X509Certificate[] certs) {
        super(subexception);
        mCerts = certs;
    }

    public UntrustedCertChainException(X509Certificate[] certs) {
        super("Certificates from untrusted certificate authorities were " +
              "encountered.");
        mCerts = certs;
    }

    public X509Certificate[] getUntrustedCerts() {
        return mCerts;
    }

    /**
     * Package-visible, so code in this package can read or replace the array directly.
     */
    X509Certificate[] mCerts;
}
