package com.tibco.ax.fw.webengine.monitor;

/**
 * A base class representing notification items (statuses/dimension) passed into a MonitoredWebStream's
 * Notifier object
 *
 */
public class MonitorMsg {
	
	private String name = "";
	
	
	/**
	 * toString returns this name as the message's label.
	 */
	protected MonitorMsg(String name) {
		this.name = name;
	}
	
	public String toString() {
		return name;
	}

}
