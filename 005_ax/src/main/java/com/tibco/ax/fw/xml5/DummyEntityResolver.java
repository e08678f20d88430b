package com.tibco.ax.fw.xml5;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves every entity to empty content, so that a parse reads no external document (the
 * schema named by a document is skipped).
 */
public final class DummyEntityResolver implements EntityResolver {
	public static final DummyEntityResolver theInstance = new DummyEntityResolver();

	private DummyEntityResolver() {
	}

	public InputSource resolveEntity(String publicId, String systemId) {
		InputSource is = new InputSource(new StringReader(""));
		is.setPublicId(publicId);
		is.setSystemId(systemId);
		return is;
	}
}
