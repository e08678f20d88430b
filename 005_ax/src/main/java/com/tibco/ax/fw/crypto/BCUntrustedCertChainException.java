/*
 * Security exception that carries an array of X.509 certificates alongside its message or cause.
 * Each constructor stores the array as given, and getUntrustedCerts hands back that same reference
 * so callers can inspect the offending chain.
 */
package com.tibco.ax.fw.crypto;

import com.tibco.ax.fw.util.BCSecurityException;

import java.security.cert.X509Certificate;

public class BCUntrustedCertChainException extends BCSecurityException {
    private X509Certificate[] mCerts = null;

    public BCUntrustedCertChainException(String text, Exception subexception,
            X509Certificate[] certs) {
        super(text, subexception);
        mCerts = certs;
    }

    public BCUntrustedCertChainException(String text, X509Certificate[] certs) {
        super(text);
        mCerts = certs;
    }

    public BCUntrustedCertChainException(Exception subexception,
            X509Certificate[] certs) {
        super(subexception);
        mCerts = certs;
    }

    public BCUntrustedCertChainException(X509Certificate[] certs) {
        // Only the certificates-only constructor supplies a fixed default message.
        super("Certificates from untrusted certificate authorities were encountered.");
        mCerts = certs;
    }

    public X509Certificate[] getUntrustedCerts() {
        return mCerts;
    }
}
