// Stand-in for the maker's I/O library stream source (com.tibco.io.provider.StreamProvider).
package com.tibco.io.provider;

import java.io.IOException;
import java.io.InputStream;

public interface StreamProvider {

	InputStream getStreamAtPath(String path) throws IOException;
}
