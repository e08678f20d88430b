package com.tibco.ax.fw.runtime.transport.daemons.flavor.impl;

import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.IFile;
import com.tibco.ax.fw.runtime.transport.daemons.impl.FileImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * In-memory upload buffer. fs must be a BcFileSystemExt and file a FileImpl, because close casts
 * both.
 */
public class GSByteArrayOutputStream extends ByteArrayOutputStream {
	private boolean closed=false;
	private IFile file;
	private BcFileSystem fs;
	private Object extraData;
	
	public GSByteArrayOutputStream(BcFileSystem fs,IFile file,Object params) {
		this.fs=fs;
		this.file=file;
		extraData=params;
	}
	
	/*
	 * Hands the buffered content to the file system as the file payload;
	 * the stream counts as closed only once that has succeeded.
	 */
	public void close() throws IOException {
		if (!closed) {
			super.close();
            ((FileImpl) file).setPayload(toByteArray());
			try {
				((BcFileSystemExt)fs).putFile((FileImpl)file,extraData);
			} catch (DaemonException e) {
				throw new IOException(e);
			}
        	// If putFile throws, closed stays false, and a later close sends the whole buffer
        	// again.
        	closed=true;
		}
	}
	/**
	 * @return the closed
	 */
	public boolean isClosed() {
		return closed;
	}

}
