/*
 * Base for import descriptors, defining type codes TYPE_INITING (0) through TYPE_JASPER_REPORT
 * (5), a log pane reference, and a per-descriptor ProcTimer whose updateTimer result is passed
 * straight through.
 */
package com.tibco.ax.fw.impl.xi.ngix;

import com.tibco.ax.fw.util.cfgix.Logger;

public class IXDesc {

	public static final int TYPE_INITING = 0;

	public static final int TYPE_INSTALL = 1;

	public static final int TYPE_PROFILE = 2;

	public static final int TYPE_INTFACE = 3;

	public static final int TYPE_UAC = 4;

	public static final int TYPE_JASPER_REPORT = 5;

	private Logger.LogPane logpane;

	private ProcTimer timer = new ProcTimer();

	public boolean updateTimer(int secs) {
		return timer.updateTimer(secs);
	}

	public Logger.LogPane getLogpane() {
		return logpane;
	}

	public void setLogpane(Logger.LogPane logpane) {
		this.logpane = logpane;
	}

}
