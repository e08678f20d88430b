/*
 * Validation certificate item that accepts either a PKCS#7 bundle or a single encoded certificate,
 * and passes exactly one certificate to the parent store. A chain is sorted and verified before
 * its first certificate is kept, while a single certificate is checked for current validity and
 * stored byte for byte.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.BCTCACertType;
import com.tibco.ax.fw.cfg.keys.IValidationCertificate;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.CertChainVerifier;
import com.tibco.security.CertFactory;
import com.tibco.security.CertUtils;
import com.tibco.security.TrustedCerts;
import com.tibco.security.TrustedCertsFactory;

import java.io.IOException;

import sun.security.pkcs.PKCS7;

public class OmValidationCertificate extends OmCertificate implements IValidationCertificate {
  public static final String CID = "VC";

  public OmValidationCertificate() {
    super(CID);
  }

  public OmValidationCertificate(OmStoreItem p, BCTCACertType group, String alias) {
    super(p, alias, CID);
    // The group is kept in its string form under the "group" value.
    setValue("group", group.toString());
  }

  @Override
  @SuppressWarnings("unused")
public void store(byte[] content) {
    try {
      boolean pkcs7file = true;
      byte[] leafCertContent = null;
      TrustedCerts p7 = null;

      try { //check if this is a PKCS#7 file
        // ignore result, relies on exception being thrown and can be slow
        new PKCS7(content);
        // The PKCS7 parse serves only as a format test; if either parse throws, the input is
        // treated as a single certificate instead.
        p7 = TrustedCertsFactory.createTrustedCerts(CompressionUtil.getBytesAsStream(content), "PKCS7");
      } catch (AXSecurityException e1) {
        pkcs7file = false;
      } catch (IOException e1) {
        pkcs7file = false;
      }

      Cert leafCert = null;
      Cert[] chain = null;
      //handle both single certificate and a chain
      //if there is a chain then only one certificate is persisted
      //and that is the leaf/signing cert
      if (pkcs7file) {
        try {
          chain = p7.getCertificateList();

          if (chain == null) {
            throw new BCSecurityException("No certificates were found in PKCS#7 input stream"); // too few certs
          }

          // A one-certificate chain is stored without sorting or verification. An empty list fails
          // at chain[0] and, like every other error, is rewrapped by the outer catch.
          if (chain.length > 1) {
            chain = CertUtils.sortCerts(chain);
            CertChainVerifier.verify(null, chain, null);
          }

          leafCert = chain[0];
          leafCertContent = leafCert.getEncoded();
        } catch (AXSecurityException se) {
          throw new BCSecurityException("Error saving validation certificate", se);
        }
      } else {
        try {
          leafCert = CertFactory.createCert(CompressionUtil.getBytesAsStream(content));
          leafCert.getCertificate().checkValidity();
          // The original bytes are stored here, whereas the PKCS#7 path stores the re-encoded
          // first certificate.
          leafCertContent = content;
        } catch (AXSecurityException se) {
          throw new BCSecurityException("Error saving validation certificate", se);
        }
      }

      super.store(leafCertContent);
    } catch (Exception e) {
      throw new BCSecurityException("Certificate: Error storing validation certificate", e);
    }
  } //end of store

  @Override
  public byte[] exportCertificate(BCCertExportFormat format) {
    return new byte[1];
  } //end of exportCert
} //end of class
