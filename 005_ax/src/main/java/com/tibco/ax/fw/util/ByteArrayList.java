package com.tibco.ax.fw.util;

/**
 * A growable list of bytes, without boxing.
 */
public class ByteArrayList {

	private byte[] mData;

	private int mSize = 0;

	public ByteArrayList(int capacity) {
		mData = new byte[capacity];
	}

	public void ensureCapacity(int capacity) {
		if (capacity > mData.length) {
			byte[] d = new byte[Math.max(capacity, mData.length * 2)];
			System.arraycopy(mData, 0, d, 0, mSize);
			mData = d;
		}
	}

	public void clear() {
		mSize = 0;
	}

	public int size() {
		return mSize;
	}

	public void add(byte b) {
		ensureCapacity(mSize + 1);
		mData[mSize++] = b;
	}

	/**
	 * Appends the first count bytes of bytes.
	 */
	public void addArray(byte[] bytes, int count) {
		ensureCapacity(mSize + count);
		System.arraycopy(bytes, 0, mData, mSize, count);
		mSize += count;
	}

	/**
	 * @return the backing array; only the first size() bytes are valid
	 */
	public byte[] getArray() {
		return mData;
	}

	/**
	 * Copies the bytes into a, when it has exactly size() bytes, or else into a new array.
	 */
	public byte[] toArray(byte[] a) {
		if (a == null || a.length != mSize) {
			a = new byte[mSize];
		}
		System.arraycopy(mData, 0, a, 0, mSize);
		return a;
	}
}
