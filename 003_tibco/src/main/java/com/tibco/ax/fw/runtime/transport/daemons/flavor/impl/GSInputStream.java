/*
 * Wraps a tunnel's response stream for a download. Reads go straight to that stream, available
 * reports the tunnel's expected size, and resources are released only by dispose, which closes the
 * stream and the tunnel notifier.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor.impl;

import com.tibco.ax.fw.runtime.transport.daemons.impl.FileImpl;
import com.tibco.ax.fw.webengine.ddtp.TunnelDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class GSInputStream extends InputStream {

	private InputStream mIn;
	private FileImpl mFile;
	private TunnelDescriptor mtd;
	private String mTunnelID;

	public GSInputStream(InputStream in, String tunnelID, FileImpl file,TunnelDescriptor td) {
		mIn=in;
		mtd=td;
		mFile=file;
		mTunnelID=tunnelID;
	}

	public int read() throws IOException {
			// Only the single-byte read is overridden, so bulk reads use InputStream's default
			// loop over this method.
			return mIn.read();
	}

	public int available() throws IOException {
		// The long size is cast to int, so sizes above 2147483647 wrap.
		return (int) mtd.getExpSize();
	}

	/**
	 * Does nothing; see dispose.
	 */
	public void close() throws IOException {
	}
	public void dispose() throws IOException {
		mIn.close();
		mtd.getNotifier().close();
	}


	/**
	 * @return the mFile
	 */
	public FileImpl getFileImpl() {
		return mFile;
	}
	/**
	 * @return the mTunnelID
	 */
	public String getTunnelID() {
		return mTunnelID;
	}
	
	
}
