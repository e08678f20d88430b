package com.tibco.ax.fw.util;

import java.io.Serializable;

/**
 * Container to pass buffer, offset, and length in
 * one object.
 */
public class BufferPoint implements Serializable {

	public byte[] mBuf;
	public int mOffset;
	public int mLen;

	/**
	 * Keeps the array reference itself, not a copy. offset and len are not checked against it.
	 */
	public BufferPoint(byte[] buf, int offset, int len) {
		mBuf = buf;
		mOffset = offset;
		mLen = len;
	}

	public BufferPoint(byte[] buf) {
		this(buf, 0, buf.length);
	}
}
