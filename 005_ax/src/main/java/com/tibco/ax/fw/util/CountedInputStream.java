package com.tibco.ax.fw.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CountedInputStream extends FilterInputStream {
	/**
	 * Bytes still allowed to be read. Each read subtracts what it returned.
	 */
	int mBytesLeft;

	public CountedInputStream(InputStream in, int left) {
		super(in);
		mBytesLeft = left;
	}

	/**
	 * Reads the next byte of data from this input stream, as long as the
	 * byte limit has not been used up.
	 * 
	 * @return the next byte of data, or <code>-1</code> if the byte limit
	 *         has been reached.
	 * @exception IOException
	 *                if an I/O error occurs, or if the underlying stream
	 *                ends before the byte limit is reached.
	 * @see java.io.FilterInputStream#in
	 */
	public int read() throws IOException {
		// The decrement runs even once the limit is used up, so the count can go below zero. Any
		// value of 0 or less still returns -1.
		if (0 >= mBytesLeft--)
			return -1;

		int retval = super.read();

		// Here an early end of the underlying stream is an error, while the array reads pass its
		// result back as it is.
		if (-1 == retval)
			throw new IOException();

		return retval;
	}

	/**
	 * Reads up to <code>b.length</code> bytes of data from this input stream
	 * into an array of bytes, but no more than the bytes left.
	 * 
	 * @param b
	 *            the buffer into which the data is read.
	 * @return int the total number of bytes read into the buffer, or -1 if
	 *         the byte limit has been reached or the underlying stream
	 *         has ended.
	 * @see java.io.FilterInputStream#in
	 */
	public int read(byte[] b) throws IOException {
		if (0 >= mBytesLeft)
			return -1;

		int len = b.length;

		// Caps the request at what remains: with 10 left and a 4096-byte buffer, only 10 bytes are
		// asked for.
		if (mBytesLeft < len)
			len = mBytesLeft;

		int read = in.read(b, 0, len);

		mBytesLeft -= read;

		return read;
	}

	/**
	 * Reads up to <code>len</code> bytes of data from this input stream into
	 * an array of bytes, but no more than the bytes left.
	 * 
	 * @param b
	 *            the buffer into which the data is read.
	 * @param off
	 *            the start offset of the data.
	 * @param len
	 *            the maximum number of bytes read.
	 * @return int the total number of bytes read into the buffer, or -1 if
	 *         the byte limit has been reached or the underlying stream
	 *         has ended.
	 * @exception IOException
	 *                if an I/O error occurs.
	 * @see java.io.FilterInputStream#in
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (0 >= mBytesLeft)
			return -1;

		if (mBytesLeft < len)
			len = mBytesLeft;

		int read = in.read(b, off, len);

		mBytesLeft -= read;

		return read;
	}

	/**
	 * Skips up to <code>n</code> bytes, but no more than the bytes left.
	 */
	public long skip(long n) throws IOException {
		if (0 >= mBytesLeft)
			return 0;

		if (mBytesLeft < n)
			n = mBytesLeft;

		long skipped = in.skip(n);

		mBytesLeft -= skipped;

		return skipped;
	}

	/**
	 * Returns the bytes available, but no more than the bytes left.
	 */
	public int available() throws IOException {
		if (0 >= mBytesLeft)
			return 0;

		return Math.min(in.available(), mBytesLeft);
	}
}
