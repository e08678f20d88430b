/*
 * Attribute model for numeric values that adds low and high thresholds plus flags saying whether
 * crossing each one should notify; clone copies all of them.
 */
package com.tibco.ax.fw.jmx.model;

public class NumberAttrModel extends AttrModel {	
		
	/**
	 * Null until set; ModelBuilder sets both for every numeric attribute, using 0.0 when parsing
	 * fails.
	 */
	private Double lowThreshold;
	private Double highThreshold;
	private boolean wantLowNotif = false;
	private boolean wantHiNotif = false;

	/**
	 * The type name passed to the superclass is the default value's runtime class, for example
	 * java.lang.Double for values built by ModelBuilder, so defVal is dereferenced and must not be
	 * null.
	 */
	public NumberAttrModel(String name, String desc, String display, boolean read,boolean write, Number defVal) {
		super(name, desc, defVal.getClass().getName(),display, read, write,defVal);    
	}
	
	public Double getLowThreshold() {
		return lowThreshold;
	}
	public void setLowThreshold(Double lowThreshold) {
		this.lowThreshold = lowThreshold;
	}
	public Double getHighThreshold() {
		return highThreshold;
	}
	public void setHighThreshold(Double highThreshold) {
		this.highThreshold = highThreshold;
	}
		
	public boolean wantLowNotif() {
		return wantLowNotif;
	}
	
	public void setWantLowNotif(boolean wantLowNotif) {
		this.wantLowNotif = wantLowNotif;
	}
	
	public boolean wantHiNotif() {
		return wantHiNotif;
	}

	public void setWantHiNotif(boolean wantHiNotif) {
		this.wantHiNotif = wantHiNotif;
	}
	
	/**
	 * Builds a new instance from the inherited fields, then copies gauge granularity, monitor
	 * message, thresholds and notification flags. The same default value object is passed to the
	 * new instance.
	 */
	@Override
	public Object clone()
	{
		NumberAttrModel attrModel = new NumberAttrModel(
				name, description, displayName, 
				isReadable,isWritable,
				(Number) defaultValue);
		
		attrModel.setGauged(getGaugeGranularity());
		attrModel.setMonitorMsg(getMonitorMsg());
		attrModel.setHighThreshold(getHighThreshold());
		attrModel.setLowThreshold(getLowThreshold());
		attrModel.setWantHiNotif(wantHiNotif());
		attrModel.setWantLowNotif(wantLowNotif());
		
		return attrModel;
	}	
}
