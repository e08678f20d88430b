/*
 * Adds string and integer property reads, the integer one with a default, to a config instance.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.webengine.app.IConfigInstance;

public interface EngineDataInterface extends IConfigInstance{
	public String getProperty(String str);
	public int getInteger(String str, int defVal);
}
