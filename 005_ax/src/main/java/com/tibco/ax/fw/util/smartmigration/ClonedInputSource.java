/*
 * Copies an input stream fully into memory at construction so the source can be read more than
 * once. Each getByteStream call returns a fresh stream over the same bytes, and getAsString
 * decodes them as UTF-8.
 */
package com.tibco.ax.fw.util.smartmigration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.xml.sax.InputSource;

class ClonedInputSource extends InputSource {
	private byte[] store = null;

	ClonedInputSource(InputStream stream, String systemId) {
		super(stream);
		setSystemId(systemId);
		init(stream);
	}

	/**
	 * The source is closed after copying; on any failure it is closed and the error is rethrown as
	 * SmartMigrationException carrying only the message.
	 */
	private void init(InputStream source) {
		try {
			int r = 0;
			byte[] tbuff = new byte[1024];
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			BufferedOutputStream bos = new BufferedOutputStream(os);
			BufferedInputStream bis = new BufferedInputStream(source);
			while ((r = bis.read(tbuff)) != -1)
				bos.write(tbuff, 0, r);
			bos.close();
			bis.close();
			store = os.toByteArray();
		} catch (Exception e) {
			try {
				source.close();
			} catch (Exception ignored) {
			}
			throw new SmartMigrationException(
					"Error during reading schema source: " + e.getMessage());
		}
	}

	public InputStream getByteStream() {
		return new ByteArrayInputStream(store);
	}

	/**
	 * Returns null instead of throwing if decoding fails.
	 */
	public String getAsString() {
		try {
			return new String(store, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	void release() {
		store = null;
	}
}
