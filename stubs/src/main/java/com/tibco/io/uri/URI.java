// Stand-in for the maker's I/O library URI (com.tibco.io.uri.URI): an absolute URI that can be opened, over java.net.URI.
package com.tibco.io.uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

public class URI {

	/** Thrown for text that is not an absolute URI. */
	public static class MalformedURIException extends Exception {

		private static final long serialVersionUID = 1L;

		public MalformedURIException(String msg) {
			super(msg);
		}
	}

	/** The scheme part of a URI: says whether the resource can be had. */
	public class Scheme {

		/** True when the scheme is one this class opens and, for files, the file is there. */
		public boolean exists() {
			String s = mUri.getScheme().toLowerCase();
			if ("file".equals(s))
				return new File(mUri).exists();
			return "http".equals(s) || "https".equals(s) || "ftp".equals(s) || "jar".equals(s);
		}
	}

	private final java.net.URI mUri;

	public URI(String text) throws MalformedURIException {
		if (text == null)
			throw new MalformedURIException("Cannot parse a null URI");
		try {
			mUri = new java.net.URI(text.trim());
		}
		catch (URISyntaxException e) {
			throw new MalformedURIException(e.getMessage());
		}
		if (mUri.getScheme() == null)
			throw new MalformedURIException("No scheme found in URI: " + text);
	}

	public String getFullName() {
		return mUri.toString();
	}

	public Scheme getSchemeObject() {
		return new Scheme();
	}

	public InputStream createInputStream() throws IOException {
		if ("file".equalsIgnoreCase(mUri.getScheme()))
			return new FileInputStream(new File(mUri));
		return mUri.toURL().openStream();
	}

	public String toString() {
		return getFullName();
	}
}
