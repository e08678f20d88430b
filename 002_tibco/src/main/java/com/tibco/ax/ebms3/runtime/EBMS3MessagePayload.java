/*
 * Holds a message payload as text, a file reference or bytes, together with an encoding used to
 * turn text into bytes. getPayloadAsBytes encodes the text once and caches the result, falling
 * back to the platform default encoding when no encoding is set. The binary flag is read from a
 * system property each time an instance is created.
 */
package com.tibco.ax.ebms3.runtime;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;

public class EBMS3MessagePayload implements EBMS3Constants {
	BCTrace bcTracer = TracerFactory.getTracer();
	protected String mPayload;

	protected String mPayloadFileRef;

	protected byte[] mBinaryPayload;

	protected String mEncoding = null;
	
	/**
	 * Defaults to false when bc.protocol.ebxml.binaryEnabled is unset, and any value other than
	 * "true" in any letter case also reads as false.
	 */
	protected boolean mBinaryEnabled = Boolean.valueOf(System.getProperty("bc.protocol.ebxml.binaryEnabled", "false"));

	public EBMS3MessagePayload() {
		bcTracer.debug("bc.protocol.ebxml.binaryEnabled is set to "
				+ mBinaryEnabled);
	}

	public String getEncoding() {
		// An empty encoding counts as unset, just like null.
		if (StringUtils.isEmpty(mEncoding)) {
			return getDefaultEncoding();
		}

		return mEncoding;
	}

	public String getPayload() {
		return mPayload;
	}

	public String getPayloadFileRef() {
		return mPayloadFileRef;
	}

	public byte[] getBinaryPayload() {
		return mBinaryPayload;
	}

	public byte[] getPayloadAsBytes() {
		// Bytes are computed only when none are cached, so once they exist they are reused as is.
		// On an unsupported encoding the stack trace is printed and null is returned.
		if (mBinaryPayload == null) {
			
			try {
				mBinaryPayload = getPayload().getBytes(getEncoding());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return mBinaryPayload;

	}

	/**
	 * @return Returns the binaryEnabled.
	 */
	public boolean isBinaryEnabled() {
		return mBinaryEnabled;
	}

	public String getDefaultEncoding() {
		String defaultJavaCharset;

		try {
			defaultJavaCharset = System.getProperty("file.encoding","UTF-8");
		} catch (SecurityException sex) {
			// Cannot get the file.encoding system property.
			// JRE default charset by referencing InputStreamReader.
			class NullInputStream extends InputStream {
				public int read() {return 0;}
			}
			// Only the reader's charset name is used; the stub stream is never actually read.
			InputStreamReader reader = new InputStreamReader(new NullInputStream());
			defaultJavaCharset = reader.getEncoding();
			if (defaultJavaCharset == null) {
				defaultJavaCharset = "UTF-8";
			}
		}
		return defaultJavaCharset;
	}
}
