package com.tibco.ax.fw.util.fcp.chunks.client;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes into a random access file from its current file position, so that each chunk of a
 * download lands at its own range of the shared local file.
 */
public class RandomOutputStream extends OutputStream {
	private RandomAccessFile file;

	public RandomOutputStream(RandomAccessFile file) {
		this.file = file;
	}

	public void write(int b) throws IOException {
		file.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		file.write(b, off, len);
	}

	public void close() throws IOException {
		file.close();
	}
}
