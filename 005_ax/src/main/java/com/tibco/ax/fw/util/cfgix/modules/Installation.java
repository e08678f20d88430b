/*
 * Module that holds no data; its constructor only tags it with TYPE_INSTALL.
 */
package com.tibco.ax.fw.util.cfgix.modules;

public class Installation extends IXModule {
	public Installation() {
		setType(IXModule.TYPE_INSTALL);
	}
}
