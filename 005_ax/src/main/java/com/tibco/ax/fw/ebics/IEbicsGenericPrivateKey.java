/*
 * Exposes a serializable private key's user id, PKCS bytes and key type.
 */
package com.tibco.ax.fw.ebics;

import java.io.Serializable;

public interface IEbicsGenericPrivateKey extends Serializable {

	public String getUserID();
	
	public byte[] getPkcsBytes();
	
	public String getKeyType();
	
}
