// Stand-in for the maker's SAX library resolver (com.tibco.sax.EmptyEntityResolver): every external entity resolves to empty content.
package com.tibco.sax;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class EmptyEntityResolver implements EntityResolver {

	public InputSource resolveEntity(String publicId, String systemId) {
		InputSource is = new InputSource(new StringReader(""));
		is.setPublicId(publicId);
		is.setSystemId(systemId);
		return is;
	}
}
