/*
 * Declares a named set of IChannelInfo transports that are created from a name and a
 * BCTransportType, looked up or removed by name or by instance, or cleared all at once.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.Map;

public interface ITransportsContainer {
	public IChannelInfo addTransport(String name, BCTransportType transportType);
	
	public Map getTransports();
	
	public IChannelInfo getTransportByName(String name);
	
	/**
	 * The aggregate lookup returns an array for a single name, unlike the single-result lookup
	 * above.
	 */
	public IChannelInfo[] getTransportAggregateByName(String name);
	
	public void removeTransports();
	
	public void removeTransportByName(String name);
	
	public void removeTransport(IChannelInfo ci);
}
