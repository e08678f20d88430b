/*
 * Wraps the JMX string monitor so that each monitor notification gets a readable message as its
 * user data before it is sent. The notification goes to the monitor's own listeners first, then to
 * the controller set through setController.
 */
package com.tibco.ax.fw.jmx.model;

import javax.management.Notification;
import javax.management.monitor.MonitorNotification;
import javax.management.monitor.StringMonitor;

public class StringGauge extends StringMonitor implements IObjectGauge {

	private AttrModel att;
	private AttsProxy proxy;	
	private ControlBean controller;
	
	StringGauge(AttsProxy proxy, AttrModel att) {
		this.att = att;
		this.proxy = proxy;
	}

	public void sendNotification(Notification notif) {
		
		if (notif instanceof MonitorNotification) {
				
			// Set a descriptive message on monitor notifications.
			//
			String msg = att.getMonitorMsg();
			MonitorNotification n = ((MonitorNotification)notif);
			String aname = n.getObservedAttribute();
			// With no configured message, the text is the attribute name, " @ " and the value the
			// proxy reports, e.g. "Status @ DOWN".
			msg = msg == null ? aname + 
					" @ " + proxy.getAttribute(aname) : msg;
			n.setUserData(msg);
		}
		
		// Any exception from the controller call that follows, including one from a controller
		// never set, is swallowed and does not affect local delivery.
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
}
