/*
 * Describes one operation parameter by name, with an editable description.
 */
package com.tibco.ax.fw.jmx;

/**
 * Parameter model
 */
public interface IParamModel {

	String getName();

	String getDescription();

	void setDescription(String description);
}
