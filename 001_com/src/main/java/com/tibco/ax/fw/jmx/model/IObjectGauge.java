package com.tibco.ax.fw.jmx.model;

/**
 * This interface marks the JMX object 
 * ready for gauging using directly managed bean mechanisms. 
 */
public interface IObjectGauge {

	/**
	 * MgmtServer casts every proxy monitor to this type, so each monitor must implement it.
	 */
	void setController(ControlBean controller);
	String getName();
	
}
