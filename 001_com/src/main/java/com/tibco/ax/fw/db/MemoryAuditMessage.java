/*
 * Turns an audit message given as bytes, a stream, text or null into one byte array at
 * construction. It then serves that array back through size, read and available, using one cursor
 * that only moves forward.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.db.am.AuditMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * 
 * A simple in-memory audit message: the message payload (bytes, text or a stream, read whole)
 * held as bytes until the entry is written.
 *
 */
public class MemoryAuditMessage extends AuditMessage {

	private static final long serialVersionUID = 1L;

	private final byte[] data;

	private int pos = 0;

	public MemoryAuditMessage(Object message) {
		this.data = toBytes(message);
	}

	/**
	 * Null gives an empty array, and a byte array is kept as given. A stream is drained in
	 * 4096-byte chunks and closed even when a read fails. Any other object becomes the UTF-8 bytes
	 * of its toString. Read failures surface as IllegalStateException.
	 */
	private static byte[] toBytes(Object message) {
		try {
			if (message == null) {
				return new byte[0];
			} else if (message instanceof byte[]) {
				return (byte[]) message;
			} else if (message instanceof InputStream) {
				InputStream is = (InputStream) message;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int r;
				try {
					while ((r = is.read(buf)) != -1) {
						bos.write(buf, 0, r);
					}
				} finally {
					is.close();
				}
				return bos.toByteArray();
			}
			return message.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the audit message: " + e.getMessage(), e);
		}
	}

	@Override
	public long size() {
		return data.length;
	}

	@Override
	public int read() {
		// Masking with 0xFF keeps values in 0..255, so a byte holding -1 is not taken for the end
		// of data.
		return pos < data.length ? (data[pos++] & 0xFF) : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (pos >= data.length) {
			// At the end, a zero-length request still returns 0 rather than -1.
			return len == 0 ? 0 : -1;
		}
		int n = Math.min(len, data.length - pos);
		System.arraycopy(data, pos, b, off, n);
		pos += n;
		return n;
	}

	@Override
	public int available() {
		return data.length - pos;
	}
}
