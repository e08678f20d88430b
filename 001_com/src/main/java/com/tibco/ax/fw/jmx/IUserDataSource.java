package com.tibco.ax.fw.jmx;

/**
 * MBean attribute value provider
 */
public interface IUserDataSource {
	public Object getUserData();
}
