/*
 * Pairs an SSLFactory with the vendor name it was created for; a name starting with "entrust" in
 * any case, such as "entrust61", makes both isEntrust and isSelfCache true.
 */
package com.tibco.ax.fw.crypto;

import com.tibco.security.ssl.SSLFactory;

/**
 * A wrapper of com.tibco.security.ssl.SSLFactory
 */
public class SslFactoryWrapper {
	
	private SSLFactory factory;
	private String name;
	
	public SslFactoryWrapper(SSLFactory factory, String name) {
		this.factory = factory;
		this.name = name;
	}

	public SSLFactory getFactory() {
		return factory;
	}

	public String getName() {
		return name;
	}
	
	public boolean isSelfCache() {
		return isEntrust();
	}
	
	public boolean isEntrust() {
		return (name!=null && name.toLowerCase().startsWith("entrust"));
	}

}
