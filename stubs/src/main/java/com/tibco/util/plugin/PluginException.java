// Stand-in for the maker's plug-in library exception (com.tibco.util.plugin.PluginException).
package com.tibco.util.plugin;

public class PluginException extends Exception {

	private static final long serialVersionUID = 1L;

	/** code is the maker's error number; the message carries the text. */
	public PluginException(int code, String msg) {
		super(msg);
	}

	public void setCause(Throwable t) {
		initCause(t);
	}
}
