package com.tibco.ax.fw.runtime.bcws.impl.apache;

import com.tibco.ax.fw.runtime.bcws.impl.IBCWSSCrypto;

import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.CryptoFactory;

/**
 * This class implements the IBCWSSCrypto interface.Its intended to instantiate
 * the standard crypto implementations and returns the same to the calling
 * methods
 */
public class BCWSSCryptoImpl implements IBCWSSCrypto {

	protected Crypto mCryptoImpl = null;

	/**
	 * Protected, so instances come only from this package or subclasses. Each instance holds its
	 * own Crypto from CryptoFactory.getInstance().
	 */
	protected BCWSSCryptoImpl() {
		mCryptoImpl = CryptoFactory.getInstance();
	}

	public Crypto getVendorCrypto() {
		return mCryptoImpl;
	}

}
