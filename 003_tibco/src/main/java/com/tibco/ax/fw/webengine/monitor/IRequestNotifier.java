package com.tibco.ax.fw.webengine.monitor;

/**
 * Callback interface to be implemented to be notified of read progress on an MonitoredWebStream
 *
 */
public interface IRequestNotifier {
	/**
	 * Must be implemented to indicate what dimensions / what interval of each dimension to notify
	 * the client about.
	 */
	MonitorPolicy[] getUpdatePolicies();
	
	
	/**
	 * This method is called to indicate that a policy has tripped (or the stream has been compeltely read
	 * successfully).
	 * 
	 * The message object will be one of the following values:
	 * 		-a MonitorDimension object representing a policy that has just tripped
	 * 		-a MonitorStatus.STREAM_END object indicating we've read all the data
	 * 
	 * Throwing a MonitorClientException in this method will cause the underlying MonitoredWebStream 
	 * to close prematurely (the stream's close() method will be called when the exception passes up the 
	 * stack). 
	 * 
	 * @param stats
	 * @param msg
	 * 
	 * @throws MonitorClientException
	 */
	void onNotify(StreamStats stats, MonitorMsg msg) throws MonitorClientException;
}
