package com.tibco.ax.fw.cfg.keys;

/**
 * ICredential is a key store item with a credential type
 */
public interface ICredential extends IKeyStoreItem {
	/** Returns the credential type
  	*/

 BCCredentialType getFlavor();
}
