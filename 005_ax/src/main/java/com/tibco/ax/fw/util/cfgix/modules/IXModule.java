/*
 * Base for tagged modules: subclass constructors call setType with a TYPE constant, which getType
 * returns.
 */
package com.tibco.ax.fw.util.cfgix.modules;

public abstract class IXModule {
	public final static int TYPE_INTERFACE = 1;
	public final static int TYPE_INSTALL = 2;
	public final static int TYPE_UAC = 3;
	public final static int TYPE_PROFILE = 4;
	/**
	 * Stays 0, matching no TYPE constant, until setType runs.
	 */
	private int type;

	protected void setType(final int mod) {
		this.type = mod;
	}

	public int getType() {
		return this.type;
	}
}
