package com.tibco.ax.fw.cfg.common;

/**
 * Transport Reliable Acknowledgement filter.
 * Describe routing note to be affected by this filter.
 * @filtered true
 * @see IChannelInfo
 */
public interface IRADescriptor extends Comparable {
	/** 
	 * Get transport type of the routing note to which this filter applies.
	 */
	public BCTransportType getTransport();
	
	/** 
	 * Get name of the routing note to which this filter applies.
	 */
	public String getName();
}
