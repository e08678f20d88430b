// Stand-in for the maker's SAX library resolver (com.tibco.sax.SmartEntityResolver): opens system ids that are URLs, file paths or class-path resources.
package com.tibco.sax;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SmartEntityResolver implements EntityResolver {

	/** The opened entity, or null (the parser's own resolution) when it cannot be found. */
	public InputSource resolveEntity(String publicId, String systemId) throws IOException {
		if (systemId == null)
			return null;
		InputStream in = null;
		String id = systemId;
		File f = new File(systemId);
		if (f.isFile()) {
			id = f.toURI().toString();
			in = f.toURI().toURL().openStream();
		}
		else if (systemId.startsWith("classpath:")) {
			String p = systemId.substring("classpath:".length());
			in = SmartEntityResolver.class.getClassLoader().getResourceAsStream(p.startsWith("/") ? p.substring(1) : p);
		}
		else if (systemId.indexOf(':') > 1) {
			try {
				in = new URL(systemId).openStream();
			}
			catch (IOException e) {
				in = null;
			}
		}
		if (in == null)
			return null;
		InputSource is = new InputSource(in);
		is.setPublicId(publicId);
		is.setSystemId(id);
		return is;
	}
}
