package com.tibco.ax.fw.webengine.monitor;

/**
 * Defines the set of constants (dimensions) that a MonitorPolicy
 * observes. Used to describe both dimensions on which to monitor, as well as
 * reporting when a Notifier is invoked
 *
 */
public class MonitorDimension extends MonitorMsg {
	
	
    /**
     * Dimension representing the absolute amount of bytes read
     */
	public final static MonitorDimension DIMENSION_KILOBYTES =  new MonitorDimension("MONITOR-SIZE");
    
	/**
	 * Dimension representing the percent of bytes read to the request entity size. Only 
	 * valid on requests that actually specify a content-length 
	 */
	public final static MonitorDimension DIMENSION_PERCENT = new MonitorDimension("MONITOR-PERCENT");

	/**
	 * MonitoredWebStream compares dimensions by identity, so only the two constants above are
	 * recognized. Other instances are ignored as policies.
	 */
	protected MonitorDimension(String dim) {
		super(dim);
	}
}
