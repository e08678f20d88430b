/*
 * Wraps an input stream and records whether close has been called; close sets the flag first, then
 * closes the wrapped stream and discards any IOException it raises.
 */
package com.tibco.ax.fw.db;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public class BCFileBinInputStream extends FilterInputStream
implements IBinInputStream {

	protected GZIPInputStream mZip;
	protected boolean mClosed = false;

	public BCFileBinInputStream(InputStream msg) throws IOException {
		super( msg );
	}


	public void close() {
		mClosed = true;
		try {
			super.close();
		}
		catch (IOException i) {
		}
	}


	public boolean isClosed() {
		return mClosed;
	}
}
