package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IEbicsTransport;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import org.w3c.dom.Element;

/**
 * <p>Implementation of {@link IEbicsTransport} as a business object. 
 *
 */
public class OmEbicsTransport extends OmChannelInfo implements IEbicsTransport {
	private static final long serialVersionUID = 4069619552096615730L;
	
  /**
   * The CID is the EBICS transport type's string form, so it follows the enum.
   */
  public static final String CID = BCTransportType.EBICS.toString();
  
  public OmEbicsTransport() { this(CID); }
  protected OmEbicsTransport(String cid) { super(cid); }
  public OmEbicsTransport(OmStoreItem p, String alias) { this(p, alias, CID); }
  protected OmEbicsTransport(OmStoreItem p, String alias, String cid) {
    super(p, alias, cid);
  }
  public BCTransportType getFlavor() { return BCTransportType.EBICS; }
  
  
    /**
     * Obtains the BusinessConnect credential that identifies
     * the remote server, i.e. the certificate holding the remote server's public key.
     *
     * @return ICredential  The credential object
     */
    public ICertificateCredential getRemoteServerIdentity() {
        return (ICertificateCredential)this.getCert();
    }

    /**
     * Modifies the BusinessConnect credential that identifies the remote server.
     *
     * @param cred      The certificate credential to use as remote server identity
     */
    public void setRemoteServerIdentity(ICertificateCredential cred) {
        // cred must be an OmKeyStoreItem, and it is also recorded under "SSLServerCredentialName",
        // the attribute name used on export.
        this.setCert((OmKeyStoreItem)cred);
        setProperty("SSLServerCredentialName", cred);
    }
  
    
    
    /**
     * Obtains the BusinessConnect credential that will be used as the 'identity' of the client.
     * This identity  is for host authentication.
     *
     * @see IPrivateKeyCredential
     */
    public IPrivateKeyCredential getAuthenticationIdentity() {
        // The authentication identity and the host identity share the same key slot, so setting
        // either one replaces the other.
        return (IPrivateKeyCredential)this.getKey();
    }

    /**
     * Sets the BusinessConnect credential that will be used as the 'credential' of the client.
     * This credential is for Authentication
     *
     * @see IPrivateKeyCredential
     */
    public void setAuthenticationIdentity(IPrivateKeyCredential cred) {
        this.setKey((OmKeyStoreItem)cred);
        // The last setter called decides the key, while each property name keeps the credential
        // given to its own setter.
        this.setProperty("authenticationCredentialName", cred);
    }
    
  /**
   * Obtains the BusinessConnect credential that will be used as the 'server' identity 
   * of the host.
   */
  public IPrivateKeyCredential getHostIdentity() {
      return (IPrivateKeyCredential)this.getKey();
  }

  /**
   * Sets the BusinessConnect credential that will be used as the 'server' identity of the host.
   *
   * @param cred      The private key credential to use as host identity
   */
  public void setHostIdentity(IPrivateKeyCredential cred) {
      this.setKey((OmKeyStoreItem)cred);
      this.setProperty("hostHttpsServerIdentityId", cred);
  }
	    public Element exp(Element element, XDesc descr) throws B2BException {
        // The host and authentication identities are exported only when the flavor is HTTPSCA, and
        // only then are their credentials added to the descriptor.
        boolean isCa = this.getFlavor() == BCTransportType.HTTPSCA;
        Element rootElem = getExportRoot(element, "EbicsTransport");
        rootElem.setAttribute("URL", this.getURL());
        // The int timeout is written as its decimal string.
        rootElem.setAttribute("socketTimeout", Long.toString(this.getSocketTimeout()));
        ICredential cred;
        // The credential is fetched only when isCa holds, because of the && short-circuit.
        if (isCa && (cred = this.getHostIdentity()) != null) {
            rootElem.setAttribute("hostHttpsServerIdentityId", cred.getName());
            descr.addCred(descr.getExporter(), cred);
        }
        // The remote server identity is always exported as a name only, and its credential is not
        // added to the descriptor.
        if ((cred = this.getRemoteServerIdentity()) != null) {
            rootElem.setAttribute("SSLServerCredentialName", cred.getName());
        }
        if (isCa && (cred = this.getAuthenticationIdentity()) != null) {
            rootElem.setAttribute("authenticationCredentialName", cred.getName());
            descr.addCred(descr.getExporter(), cred);
        }
        defaultExport(rootElem, descr);
        if (element != null) {
            element.appendChild(rootElem);
        }
        return rootElem;
	}
	
    public IRADescriptor[] getRoutingAttributeNames() {
        // This returns null rather than an empty array, so callers must check for null.
        return null;
    }

    /**
     * This transport is never routable, whether or not it is for publishing.
     */
    public boolean isRoutable(boolean forPub) { return false; }
	
    /**
     * Returns the socket timeout property.
     */
    public int getSocketTimeout() { return asInt("socketTimeout"); }
    
    /**
     * Returns the URL property.
     */
    public String getURL() {
        String h = asString("URL");
        return h;
    }
    
    /**
     * Sets the socket timeout property.
     */
    public void setScoketTimeout(int secs) { this.setProperty("socketTimeout", new Integer(secs)); }
    /**
     * Sets the URL property.
     */
    public void setURL(String url) { this.setProperty("URL", url); }
}
