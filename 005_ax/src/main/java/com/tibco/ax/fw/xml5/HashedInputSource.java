package com.tibco.ax.fw.xml5;

import org.xml.sax.InputSource;

/**
 * A schema source with the hash of its content, the fingerprint that tells the schema cache
 * whether the document it holds under the same system id is out of date.
 */
public final class HashedInputSource {
	private final InputSource mSource;
	private final int mHash;

	public HashedInputSource(InputSource source, int hash) {
		mSource = source;
		mHash = hash;
	}

	public InputSource getSource() {
		return mSource;
	}

	public int getHash() {
		return mHash;
	}
}
