package com.tibco.ax.fw.xml5;

import com.tibco.xml.schema.SmSchemaError;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Entity resolver and error handler for parsing a schema on its own: references it makes to
 * other documents resolve to nothing, or to the parser's default resolution when resolve is
 * true; the errors and warnings found are collected.
 */
public final class DumbER implements EntityResolver, SmSchemaError.Handler {
	private final boolean mResolve;
	private StringBuffer mErrors = new StringBuffer();
	private StringBuffer mWarnings = new StringBuffer();

	public DumbER(boolean resolve) {
		mResolve = resolve;
	}

	public InputSource resolveEntity(String publicId, String systemId) {
		if (mResolve) {
			return null;
		}
		InputSource is = new InputSource(new StringReader(""));
		is.setPublicId(publicId);
		is.setSystemId(systemId);
		return is;
	}

	public void error(SmSchemaError error) {
		mErrors.append(error.toString() + "\r\n");
	}

	public void warning(SmSchemaError error) {
		mWarnings.append(error.toString() + "\r\n");
	}

	public boolean hasErrors() {
		return mErrors.length() > 0;
	}

	/**
	 * @return the errors found, null when none
	 */
	public String getErrors() {
		return mErrors.length() == 0 ? null : mErrors.toString();
	}
}
