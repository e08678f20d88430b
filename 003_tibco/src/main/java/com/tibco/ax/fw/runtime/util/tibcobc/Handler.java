/*
 * Returns a new tibcobcURLConnection for every URL opened through this stream handler, without
 * connecting.
 */
package com.tibco.ax.fw.runtime.util.tibcobc;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	protected URLConnection openConnection(URL u) {
		return new tibcobcURLConnection (u);
	}
}
