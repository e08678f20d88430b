package com.tibco.ax.fw.webengine.monitor;

/**
 * Defines a policy that can be monitored. Allows client to specify dimension and interval
 *
 */
public class MonitorPolicy {
	
	
	private MonitorDimension dimension;
	private int param;
	
	private long oldVal;

	/**
	 * Constructs a policy
	 * 
	 * @param dimension the dimension to monitor on
	 * @param param interval to check this policy
	 */
	public MonitorPolicy(MonitorDimension dimension, int param) {
		// param is in kilobytes for DIMENSION_KILOBYTES and in percentage points for
		// DIMENSION_PERCENT.
		this.dimension = dimension;
		this.param = param;
	}
	
	
	public MonitorDimension getDimension() {
		return dimension;
	}
	public int getParam() {
		return param;
	}
	/**
	 * Holds the byte count or percent at the last notification, starting from 0.
	 */
	long getOldVal() {
		return oldVal;
	}
	void setOldVal(long oldVal) {
		this.oldVal = oldVal;
	}
}
