package com.tibco.ax.fw.webengine.monitor;

import java.io.IOException;

/**
 * Progress handle for one stream. MonitoredWebStream creates it at construction and returns it
 * from getRequestProgress.
 */
public interface IRequestProgress {
    
	/**
	 * Returns stats on the stream
	 * 
	 * @return
	 */
	StreamStats getStats();
	
	
	/**
	 * Sets the Notifier on this IRequestProcess.
	 * 
	 * @param notifier
	 */
	void setNotifier(IRequestNotifier notifier);
	
	
	/**
	 * Returns the stream's id
	 * 
	 * @return
	 */
	String getStreamId();
	
	
	String getAppId();
	
	
	/**
	 * Allows user of this class to decorate the progress object with any object
	 * 
	 * @param obj
	 */
	void setExtraParam(Object obj);
	
	
	/**
	 * Returns the extra param object
	 * 
	 * @return
	 */
	Object getExtraParam();

	/**
	 * Closes the underlying monitored stream gracefully
	 */
	public void closeMonitoredStream() throws IOException;
	public void closeMonitoredStream(boolean hardClose) throws IOException;
}
