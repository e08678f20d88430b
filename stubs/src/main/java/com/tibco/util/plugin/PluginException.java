// Stand-in for the maker's plug-in library exception (com.tibco.util.plugin.PluginException).
package com.tibco.util.plugin;

public class PluginException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int mCode;
	private Throwable mCause;

	public PluginException(int code, String msg) {
		super(msg);
		mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	public void setCause(Throwable t) {
		mCause = t;
	}

	public Throwable getCause() {
		return mCause;
	}
}
