/*
 * Callback receiving a property's name with its old and new values.
 */
package com.tibco.ax.fw.impl.om;

public interface OmPropChangeListener {
	void onChange(String propName, Object oldVal, Object newVal);
}
