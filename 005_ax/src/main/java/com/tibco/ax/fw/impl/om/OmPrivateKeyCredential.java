/*
 * Represents a private key credential whose identity is built on demand from its stored content
 * and password. It is built through the key store helper and then cached. Keys, certificates and
 * exports all come from that identity, and library security exceptions are rethrown as
 * BCSecurityException. Shadow setting checks a second credential against this one and records any
 * failure as a qualify error. Two methods re-export the identity as PKCS12 under a fresh random
 * password, store that export, and save the password in encrypted or encoded form.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.BCCertFileType;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.security.AXSecurityException;
import com.tibco.security.Cert;
import com.tibco.security.Crypto;
import com.tibco.security.Identity;

import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.w3c.dom.Element;

public class OmPrivateKeyCredential extends OmCredential 
                                    implements IPrivateKeyCredential {
                                               
  public final static String CID = "KCRED";

  /**
   * This is the cached identity: it stays null until it is first built, and resetIdentity clears
   * it.
   */
  protected Identity mKID;

  public OmPrivateKeyCredential() {
    super(CID);
  }

  public OmPrivateKeyCredential(OmStoreItem p, String alias) {
    super(p, alias, CID);
  }

  /**
   * Delegates to the key store helper that is stored as a property of the store.
   */
  public void updateKey(Object source, String pwd) {
    SOStore store = OmUtil.sos(m_ss);
    OmKSHelper key = (OmKSHelper) store.getProperty("ksHelper");
    key.updatePrivateKeyCredential(this, source, pwd);
  }

  public PrivateKey getSigningKey() {
    try {
      return mbgKID().getSigningKey().getPrivateKey();
    }
    catch (AXSecurityException e) {
      throw new BCSecurityException(e);
    }
  }

  public PrivateKey getDecryptionKey() {
    try {
      return mbgKID().getEncryptionKey().getPrivateKey();
    }
    catch (AXSecurityException e) {
      throw new BCSecurityException(e);
    }
  }

  public Identity getIdentity() {
    return mbgKID();
  }

  /**
   * Clearing the cache makes the next access rebuild the identity from the content currently
   * stored.
   */
  void resetIdentity() {
    mKID = null;
  }

  /**
   * The encryption certificate is tried first and the signing certificate second. An exception is
   * thrown only when both give no certificate and at least one attempt failed; otherwise null can
   * be returned.
   */
  public X509Certificate getHostCertificate() {
    AXSecurityException exception = null;
    X509Certificate cert = null;
    try {
      cert = mbgKID().getEncryptionCertificate().getCertificate();
    }
    catch (AXSecurityException e) {
      exception = e;
    }
    if (cert == null) {
      try {
        cert = mbgKID().getSigningCertificate().getCertificate();
      }
      catch (AXSecurityException e) {
        exception = e;
      }
    }
    if (cert == null) {
      if (exception != null) {
        throw new BCSecurityException(exception);
      }
    }

    return cert;
  }

  public X509Certificate[] getEncryptionCertChain() {
    try {
      return toStdChain(mbgKID().getEncryptionCertChain());
    }
    catch (AXSecurityException e) {
      throw new BCSecurityException(e);
    }
  }

  public X509Certificate[] getVerificationCertChain() {
    try {
      return toStdChain(mbgKID().getSigningCertChain());
    }
    catch (AXSecurityException e) {
      throw new BCSecurityException(e);
    }
  }

  /**
   * Each certificate is unwrapped in order, so the chain keeps its original order and length.
   */
  protected X509Certificate[] toStdChain(Cert[] chain) {
    try {
      X509Certificate[] stdChain = new X509Certificate[chain.length];
      for (int i = 0; i < chain.length; i++) {
        stdChain[i] = chain[i].getCertificate();
      }
      return stdChain;
    }
    catch (AXSecurityException e) {
      throw new BCSecurityException(e);
    }
  }

  public byte[] export(BCCertExportFormat format, String exportPassword) {
    try {
      return mbgKID().export(format.getFormat(), exportPassword.toCharArray());
    }
    catch (AXSecurityException e) {
      throw new BCSecurityException(e);
    }
  }

  public void onCreate() {
    setValue("fileType", BCCertFileType.NETSCAPE);
  }

  public BCCredentialType getFlavor() {
    return BCCredentialType.PRIVATEKEY;
  }

  public void setShadow(IKeyStoreItem cred, Date getby) {
    setShadow(cred, getby, false);
  }

  public void setShadow(IKeyStoreItem cred, Date getby, boolean ignoreTime) {
    try {
      // This line leaves the date unchanged.
      getby = (getby == null ? null : getby);
      super.setShadow(cred, getby, ignoreTime);
      if (cred == null) {
        return;
      }
      OmPrivateKeyCredential shadowCred = (OmPrivateKeyCredential) cred;
      // When no date is given, the shadow is checked against the shadow time.
      Date checktime = (getby == null ? getShadowTime() : getby);
      OmKSHelper.qualifyShadow(this, shadowCred, checktime);
    }
    catch (CertificateExpiredException expired) {
      // An expired certificate is recorded only when time checks are not ignored.
      if (!ignoreTime)
        mQualifyError = "Error in setting a shadow key credential: "
            + expired.getMessage();
    }
    catch (Exception e) {
      // The cause's message is used when there is one, and the exception's own message otherwise.
      String msg = null;
      Throwable cause = e.getCause();
      if (cause != null) {
        msg = cause.getMessage();
      }
      mQualifyError = "Error in setting a shadow credential: "
          + (msg != null ? msg : e.getMessage());
    }
    // The shadow id is recorded after any qualify error, but a null credential has already
    // returned inside the try.
    setValue("shdwid", cred.getOidAsString());
    if (getby != null)
      setValue("shdwtime", String.valueOf(getby.getTime()));
  }

  /**
   * When the content or the password is missing, null is returned and the build is tried again on
   * the next call.
   */
  private Identity mbgKID() {
    // the identity is built lazily from the stored content via the key store helper
    OmKSHelper key = OmUtil.ks(m_ss);
    if (mKID == null) {
      String pwd = getPasswordAsString();
      byte[] content = getContent();
      if (content != null && pwd != null) {
        mKID = key.createIdentityFromBytes(content, BCCertFileType.NETSCAPE,
            pwd.toCharArray());
      }
    }
    return mKID;
  }

  protected void setms(byte[] key) throws AXSecurityException {
    // A fresh 20-character password protects the new PKCS12 export of the current identity.
    char[] pwdChars = getRndChars(20);
    String pwd = new String(pwdChars);
    String encpwd = Crypto.rename(pwdChars, 2, key);
    byte[] pkcs12 = export(BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH,
        pwd);
    store(pkcs12);
    // The password is stored after being transformed by Crypto.rename with the given key, not in
    // its plain form.
    setPasswordAsIs(encpwd);
  }

  /**
   * Works like setms, but stores the password through encodeClearText instead of key-based
   * encryption.
   */
  protected void clrms() throws AXSecurityException {
    char[] pwdChars = getRndChars(20);
    String pwd = new String(pwdChars);
    byte[] pkcs12 = export(BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH,
        pwd);
    store(pkcs12);
    setPasswordAsIs(MiscUtil.encodeClearText(pwd));
  }

  public Element exp(Element element, XDesc descr) throws B2BException {
    Element rootElem = getExportRoot(element, "PrivateKeyCredential");
    rootElem.setAttribute("fileType", getCertFlavor().toString());
    String pwd = getPasswordAsString();
    // The password attribute holds the value from getPassword, while the export uses the string
    // form from getPasswordAsString.
    rootElem.setAttribute("password", getPassword());
    try {
      String compressed = CompressionUtil
          .toCompressedBase64(export(
              BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH, pwd));
      if (compressed == null) {
        throw new BCSecurityException("Content couldn't be built.");
      }
      rootElem.setAttribute("content", compressed);
    }
    catch (Exception e) {
      TracerFactory.getTracer().error("Unable to export private key credential '" + getName()
          + "' " + e.getMessage());
    }
    defaultExport(rootElem, descr);
    // The new element is appended only when a parent element is given.
    if (element != null)
      element.appendChild(rootElem);
    return rootElem;
  }

}
