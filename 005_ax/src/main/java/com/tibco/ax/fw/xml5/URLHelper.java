package com.tibco.ax.fw.xml5;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Turns the location strings that documents and uploaded file references
 * carry into URLs: a URL, absolute or relative to a base, or else a path
 * of the local file system.
 */
public final class URLHelper {

	private URLHelper() {
	}

	/**
	 * @param spec the location, a URL or a file path
	 * @param base the URL a relative spec is resolved against, may be null
	 */
	public static URL getURLFromString(String spec, URL base) throws MalformedURLException {
		try {
			return base == null ? new URL(spec) : new URL(base, spec);
		} catch (MalformedURLException e) {
			// no known protocol: a file path
			return new File(spec).toURI().toURL();
		}
	}
}
