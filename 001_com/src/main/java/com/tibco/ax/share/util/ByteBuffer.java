/*
 * Accumulates bytes of unknown total length in fixed 4096-byte arrays and flattens them into one
 * array on demand. Full arrays sit in order in the chunks vector, and only the current array is
 * partly filled. The append, removeAtEnd, byteAt and size methods all rely on that layout, where a
 * byte's position is its chunk number times 4096 plus its offset. The static helpers read a whole
 * file or stream through a fresh buffer and close the stream afterwards.
 */
package com.tibco.ax.share.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ByteBuffer {

	public static final int READ_BUFFER_SIZE = 4096;

	public ByteBuffer() {
		clear();
	}

	public void clear() {
		chunks = null;
		current = null;
		currentCount = 0;
	}

	/**
	 * Moves a full current array into chunks and allocates a fresh one, so every stored chunk
	 * holds exactly 4096 bytes, which size() and byteAt() depend on; it runs before every write.
	 */
	private void adjustBuffer() {
		if (currentCount == READ_BUFFER_SIZE) {
			if (chunks == null)
				chunks = new Vector();
			chunks.addElement(current);
			current = null;
		}
		if (current == null) {
			current = new byte[READ_BUFFER_SIZE];
			currentCount = 0;
		}
	}

	public void append(byte b) {
		adjustBuffer();
		current[currentCount++] = b;
	}

	/**
	 * Only the first len bytes of buf are copied, in order. Example: 5000 bytes into an empty
	 * buffer fill one 4096-byte array, which the next pass moves to chunks, and the remaining 904
	 * go to a new current array, giving size 5000.
	 */
	public void append(byte buf[], int len) {
		int done = 0;
		while (len > 0) {
			adjustBuffer();
			// copy at most what still fits into the current chunk
			int i = READ_BUFFER_SIZE - currentCount;
			if (i > len) {
				i = len;
				len = 0;
			} else {
				len -= i;
			}
			for (; i > 0; i--)
				current[currentCount++] = buf[done++];
		}
	}

	/**
	 * Takes the last byte, first pulling the last stored chunk back into current when current is
	 * empty; returns -1 when nothing is stored.
	 */
	public byte removeAtEnd() {
		while (!isEmpty()) {
			if (current == null || currentCount <= 0)
				transferToCurrent();
			if (current != null && currentCount > 0)
				return current[--currentCount];
		}
		return -1;
	}

	/**
	 * Example: index 4100 gives chunk 1 and offset 4; with one stored chunk that index is past the
	 * vector, so the byte comes from current[4]. Indexes outside 0 to size()-1 return -1.
	 */
	public byte byteAt(int index) {
		if (isEmpty() || index < 0 || index >= size())
			return -1;
		int chunk = index / 4096;
		int offset = index - chunk * 4096;
		byte b[] = chunks != null && chunk < chunks.size() ? (byte[]) chunks
				.elementAt(chunk) : (byte[]) current;
		return b[offset];
	}

	public int size() {
		if (isEmpty())
			return 0;
		else
			return (chunks != null ? chunks.size() : 0) * 4096 + currentCount;
	}

	public boolean isEmpty() {
		return (chunks == null || chunks.size() < 1)
				&& (current == null || currentCount <= 0);
	}

	/**
	 * Moves the last stored chunk back into current with a full count of 4096, leaving byte order
	 * and size unchanged.
	 */
	private void transferToCurrent() {
		if (chunks == null || chunks.size() <= 0)
			return;
		current = (byte[]) (byte[]) chunks.elementAt(chunks.size() - 1);
		chunks.removeElementAt(chunks.size() - 1);
		currentCount = current.length;
	}

	public byte[] getBytes() {
		return getBytes(((byte []) null));
	}

	/**
	 * The header bytes come first in the result, then each stored chunk in order, then the used
	 * part of current.
	 */
	public byte[] getBytes(byte header[]) {
		if ((header == null || header.length == 0) && isEmpty())
			return new byte[0];
		if (current == null || currentCount < 1)
			transferToCurrent();
		int headerSize = header != null ? header.length : 0;
		byte rBuf[] = new byte[size() + headerSize];
		int riBuf = 0;
		for (int i = 0; i < headerSize;)
			rBuf[riBuf++] = header[i++];

		int vSize = chunks != null ? chunks.size() : 0;
		for (int i = 0; i < vSize; i++) {
			byte eBuf[] = (byte[]) (byte[]) chunks.elementAt(i);
			for (int j = 0; j < 4096; j++)
				rBuf[riBuf++] = eBuf[j];

		}

		for (int i = 0; i < currentCount; i++)
			rBuf[riBuf++] = current[i];

		return rBuf;
	}

	public static byte[] getBytesFromFile(String fileName) throws IOException {
		return getBytesFromFile(new File(fileName));
	}

	public static byte[] getBytesFromFile(File file) throws IOException {
		return getBytesFromStream(new FileInputStream(file));
	}

	public static byte[] getBytesFromStream(InputStream is) throws IOException {
		return getBytesFromStream(is, 4096);
	}

	/**
	 * An IOException is rethrown unchanged; the stream is closed in every case, and any error from
	 * close is ignored.
	 */
	public static byte[] getBytesFromStream(InputStream is, int readBufferSize)
			throws IOException {
		try {
			ByteBuffer buffer = new ByteBuffer();
			byte readBuf[] = new byte[readBufferSize];
			int count = 0;
			while ((count = is.read(readBuf)) != -1)
				buffer.append(readBuf, count);
			byte result[] = buffer.getBytes();
			return result;
		} catch (IOException ex) {
			throw ex;
		} finally {
			try {
				is.close();
			} catch (Exception exception) {
			}
		}

	}

	Vector chunks;
	byte current[];
	int currentCount;
}
