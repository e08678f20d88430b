/*
 * Declares one managed attribute's name, texts, read and write flags, default value and gauge
 * settings, some of them settable.
 */
package com.tibco.ax.fw.jmx;

/**
 * Attribute model
 */
public interface IAttrModel {

	String getName();

	String getDescription();

	void setDescription(String description);

	String getDisplayName();

	void setDisplayName(String displayName);

	boolean isReadable();

	void setReadable(boolean readable);

	boolean isWritable();

	void setWritable(boolean writable);

	Object getDefaultValue();

	boolean isGauged();
	
	int getGaugeGranularity();

}
