/*
 * Describes a string-typed management attribute, fixing the type name to java.lang.String. It adds
 * a difference flag, a match flag and a reference string. clone rebuilds the model through the
 * constructor, then copies the gauge granularity, the monitor message and these three settings.
 */
package com.tibco.ax.fw.jmx.model;

public class StringAttrModel extends AttrModel  {
	
	private boolean doDiff = false;
	private boolean doMatch = false;
	private String reference = null;
	
	public StringAttrModel(	String name,
							String desc,
							String display,
							boolean read,
							boolean write,
							String defVal) {
		
		super(name,
				desc,
				String.class.getName(),
				display,
				read,
				write,
				defVal);
	}

	public boolean getGaugedDifferent() {
		return doDiff;
	}

	public void setGaugedDifferent(boolean diff) {
		doDiff = diff;
	}

	public boolean getGaugedMatch() {
		return doMatch;
	}

	public void setGaugedMatch(boolean match) {
		doMatch = match;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String ref) {
		reference = ref;
	}

	public Object clone() {
		// defaultValue is cast back to String, so a non-String value stored there makes clone
		// throw ClassCastException.
		StringAttrModel attrModel = new StringAttrModel(name, 
				description,
				displayName, 
				isReadable, 
				isWritable, 
				(String)defaultValue);
		
		attrModel.setGauged(this.getGaugeGranularity());
		attrModel.setMonitorMsg(this.getMonitorMsg());
		attrModel.setGaugedDifferent(this.getGaugedDifferent());
		attrModel.setGaugedMatch(this.getGaugedMatch());
		attrModel.setReference(this.getReference());
		
		return attrModel;
	}
}
