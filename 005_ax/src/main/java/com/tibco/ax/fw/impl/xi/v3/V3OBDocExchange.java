/*
 * Reads one DocExchange element whose ID comes from the constructor's attributes. SigningInfo sets
 * the signing digest algorithm and looks up its credential on the host, while EncryptionInfo sets
 * the encryption algorithm and looks up its credential on the profile. A missing or empty
 * algorithm attribute leaves the earlier value, which is null unless set before. The getters
 * expose the results after the element closes.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.pprofiles.BCEncryptionAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCSecurityAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class V3OBDocExchange
  extends V3HandlerBase
{
  protected ICredential mSI;
  protected ICredential mEI;
  protected BCSecurityAlgo mSIAlgo;
  protected BCSecurityAlgo mEIAlgo;
  protected String mID;
  
  public V3OBDocExchange(XmlHandlerBase backToHandler, Map atts)
  {
    super(backToHandler);
    init(atts);
  }
  
  public ICredential getSI()
  {
    return this.mSI;
  }
  
  public ICredential getEI()
  {
    return this.mEI;
  }
  
  public BCSecurityAlgo getSIAlgo()
  {
    return this.mSIAlgo;
  }
  
  public BCSecurityAlgo getEIAlgo()
  {
    return this.mEIAlgo;
  }
  
  public String getID()
  {
    return this.mID;
  }
  
  protected void startXmle(String ln, Map atts)
  {
    // The credential name is read for every element, but it is used only for the two info
    // elements.
    String cn = get(atts, "credentialName");
    String algo = null;
    if ("SigningInfo".equals(ln))
    {
      algo = get(atts, "msgDigestAlgo");
      if (!StringUtils.isEmpty(algo)) {
        this.mSIAlgo = BCSigningAlgo.fromString(algo);
      }
      // A name with no matching credential leaves the value the lookup returns, the same as for a
      // missing attribute.
      this.mSI = getHost().getCredentialByName(cn);
    }
    else if ("EncryptionInfo".equals(ln))
    {
      algo = get(atts, "encryptAlgo");
      if (!StringUtils.isEmpty(algo)) {
        this.mEIAlgo = BCEncryptionAlgo.fromString(algo);
      }
      this.mEI = getProfile().getCredentialByName(cn);
    }
  }
  
  protected void endXmle(String ln)
  {
    if ("DocExchange".equals(ln)) {
      resetDocumentHandler();
    }
  }
  
  protected void init(Map atts)
  {
    // The ID is taken from the DocExchange element's own attributes, which are passed to the
    // constructor.
    this.mID = getName(atts);
  }
}
