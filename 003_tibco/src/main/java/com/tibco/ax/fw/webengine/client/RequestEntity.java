package com.tibco.ax.fw.webengine.client;

import com.tibco.ax.fw.runtime.outbound.transport.http.HttpUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.io.ChunkedOutputStream;

/**
 * Request entity that can gzip its content and records the written length
 * and any write failure
 */
class RequestEntity extends InputStreamEntity {

	private boolean compress = false;
	private long len = 0;
	private Throwable exception;
	private boolean startedWrite = false;
	
	/**
	 * Create a new instance of the class
	 * @param inputStream
	 * 		Input stream
	 * @param length
	 * 		Length of the content
	 * @param compress
	 * 		Whether to gzip the content
	 */
	public RequestEntity(InputStream inputStream, long length, boolean compress) {
		super(inputStream, length);
		this.compress = compress;
	}
	
	@Override
	public void writeTo(OutputStream out) throws IOException {
		// Set before writing, so it stays true even when the write fails.
		startedWrite = true;
		OutputStream os = (compress) ? new GZIPOutputStream(out): out;
		try {
			this.len = HttpUtilities.write(this.getContent(), os, true);
			// finish writes the gzip trailer; without it the receiver gets a truncated stream.
			if (compress) ((GZIPOutputStream)os).finish();
			// Only gzip and chunked wrappers are closed; a plain caller stream stays open.
			if ((os instanceof GZIPOutputStream) || (os instanceof ChunkedOutputStream)) os.close();
		} catch (Exception e) {
			if (compress) {
				try { os.close(); } catch (IOException ignored) { }
			}
			// The cause is kept here because the rethrown IOException carries only its message.
			exception = e;
			throw new IOException(e.getMessage());
		}		
	}
	
	public long getLen() {
		return len;
	}

	/**
	 * @return the exception
	 */
	public Throwable getException() {
		return exception;
	}
	
	void setException(Throwable t) {
		this.exception = t;
	}

	/**
	 * @return the startedWrite
	 */
	public boolean isStartedWrite() {
		return startedWrite;
	}
}
