package com.tibco.ax.fw.webengine.monitor;

/**
 * Defines the set of constants (statuses) that are reported when the notifier is invoked
 *
 */
public class MonitorStatus extends MonitorMsg {
	
    /**
     * The amount of data being reported is the total stream size
     */
	public final static MonitorStatus STREAM_END = new MonitorStatus("STREAM_END");

	
	/**
	 * STREAM_END is sent only when end of stream is reached and the bytes read equal the declared
	 * size.
	 */
	protected MonitorStatus(String status) {
		super(status);
	}

}
