/*
 * Reads configuration values for a named instance, strings by property name and integers by index.
 */
package com.tibco.ax.fw.webengine.app;

//interface of config instance 

public interface IConfigInstance {
	String getInstanceName();
	String getProperty(String instName, String propName);
	int getInteger(String instName, int propIndex);
}
