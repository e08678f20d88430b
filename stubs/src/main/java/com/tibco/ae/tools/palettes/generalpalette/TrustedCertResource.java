// Stand-in for the designer's com.tibco.ae.tools.palettes.generalpalette.TrustedCertResource: a trusted certificate of the project.
package com.tibco.ae.tools.palettes.generalpalette;

import com.tibco.ae.designerapi.AEResource;

import java.security.cert.X509Certificate;

public class TrustedCertResource extends AEResource {
    private final X509Certificate mCert;

    public TrustedCertResource(X509Certificate cert) {
        mCert = cert;
    }

    public String getIssuerDN() {
        return mCert.getIssuerX500Principal().getName();
    }

    public String getSerialNumber() {
        return mCert.getSerialNumber().toString(16);
    }
}
