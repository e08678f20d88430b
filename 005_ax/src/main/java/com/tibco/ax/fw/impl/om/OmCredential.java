/*
 * Abstract credential base whose two constructors pass the credential id on to OmKeyStoreItem.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.ICredential;

public abstract class OmCredential extends OmKeyStoreItem implements ICredential {

  protected OmCredential(String cid) {
    super(cid);
  }

  protected OmCredential(OmStoreItem parent, String aMoniker, String cid) {
    super(parent, aMoniker, cid);
  }

}
