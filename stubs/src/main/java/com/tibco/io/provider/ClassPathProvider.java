// Stand-in for the maker's I/O library class-path stream source (com.tibco.io.provider.ClassPathProvider).
package com.tibco.io.provider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ClassPathProvider implements StreamProvider {

	private final Class mRelativeTo;

	public ClassPathProvider(Class relativeTo) {
		mRelativeTo = relativeTo;
	}

	/** The resource at path, relative to the class's package unless it starts with "/". */
	public InputStream getStreamAtPath(String path) throws IOException {
		InputStream in = mRelativeTo != null ? mRelativeTo.getResourceAsStream(path)
				: ClassPathProvider.class.getClassLoader().getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
		if (in == null)
			throw new FileNotFoundException("No resource " + path + (mRelativeTo != null ? " beside " + mRelativeTo.getName() : ""));
		return in;
	}
}
