/*
 * Serves as the writing end of the pipe for a tunneled upload. A stored exception, set for example
 * by a timeout, makes every later write fail with an IOException wrapping it. close does nothing,
 * so the pipe is really closed only through dispose. lock guards the stored exception.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor.impl;

import java.io.IOException;
import java.io.PipedOutputStream;

public class GSPipedOutputStream extends PipedOutputStream {

	private String mTunnelID;
	private Exception mExcecption;
	private Object lock=new Object();

	public GSPipedOutputStream(String tunnelID) {
		mTunnelID=tunnelID;
	}

	/**
	 * Since PipedOutputStream.close signals end of stream to the reader, the reader sees the end
	 * only after dispose.
	 */
	public void close() throws IOException {
	}
	public void dispose() throws IOException {
		super.close();
	}

	public String getTunnelID() {
		return mTunnelID;
	}

	public Exception getExcecption() {
		synchronized (lock) {
			return mExcecption;
		}
	}

	public void setEcecption(Exception mEcecption) {
		synchronized (lock) {
			this.mExcecption = mEcecption;
		}
	}

	public void write(int b) throws IOException {
		// Checked before each write, so once an exception is stored no further bytes reach the
		// pipe.
		if (getExcecption()!=null) throw new IOException(mExcecption);
		super.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		if (getExcecption()!=null) throw new IOException(mExcecption);
		super.write(b, off, len);
	}

}
