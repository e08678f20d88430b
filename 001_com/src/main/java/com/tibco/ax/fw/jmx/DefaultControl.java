/*
 * Stores a given Long as attribute counter via the inherited setAttribute.
 */
package com.tibco.ax.fw.jmx;

import com.tibco.ax.fw.jmx.model.ControllerBase;

/**
 * Default Standard Control
 */
public class DefaultControl extends ControllerBase {
	
	public void setCounter(Long counter) {
		setAttribute("counter", counter);
	}
}
