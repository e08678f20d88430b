/*
 * Wraps the JMX gauge monitor so that each monitor notification carries a readable message as its
 * user data. sendNotification takes the message from the attribute model, or builds one from the
 * observed attribute and the value the proxy reports. It then delivers the notification to the
 * monitor's own listeners and forwards it to the controller given through setController.
 */
package com.tibco.ax.fw.jmx.model;

import javax.management.Notification;
import javax.management.monitor.GaugeMonitor;
import javax.management.monitor.MonitorNotification;

/**
 * Thin extension of Monitor implementation that delegates
 * notification to an internal subscriber (controller).
 */
public class NumberGauge extends GaugeMonitor implements IObjectGauge {

	private AttrModel att;
	private AttsProxy proxy;	
	private ControlBean controller;
	
	NumberGauge(AttsProxy proxy, AttrModel att) {
		this.att = att;
		this.proxy = proxy;
	}

	public void sendNotification(Notification notif) {
		
		if (notif instanceof MonitorNotification) {
				
			  String msg = att.getMonitorMsg();
			  MonitorNotification n = ((MonitorNotification)notif);
			  String aname = n.getObservedAttribute();
			  // With no configured message, the text is name @ value, e.g. "Load @ 7" when the
			  // proxy reports 7 for Load.
			  msg = msg == null ? aname + 
					" @ " + proxy.getAttribute(aname) : msg;
			n.setUserData(msg);
		}
		
		// Local listeners are served first; any exception from the controller call that follows,
		// including one from a controller never set, is swallowed.
		super.sendNotification(notif);

		// We must continue broadcasting the notification to 
		// external subscribers.
		try {controller.sendNotification(notif);} catch (Exception ignored) {}
	}

	public String getName() {
		return att.getName();
	}

	public void setController(ControlBean c) {
		controller = c;
	}

	ControlBean getController() {
		return controller;
	}

	public void setThresholds(Number highValue, Number lowValue) throws IllegalArgumentException {
		// Both thresholds become Double through their string form, so Integer 10 becomes 10.0,
		// because GaugeMonitor refuses a pair of different Number types.
		highValue = new Double(highValue.toString());
		lowValue = new Double(lowValue.toString());
		super.setThresholds(highValue, lowValue);
	}
}
