package com.tibco.ax.fw.jmx.model;

import javax.management.Notification;
import javax.management.monitor.MonitorNotification;
import javax.management.monitor.StringMonitor;

/**
 * Gauge for boolean attributes, built on a string monitor.
 * Forwards its notifications through the controller bean.
 *
 */

public class BooleanGauge extends StringMonitor implements IObjectGauge {

	private AttrModel att;
	private AttsProxy proxy;
	private ControlBean controller;

	/**
	 * The controller is not known yet; setController must supply it before notifications are
	 * forwarded.
	 */
	BooleanGauge(AttsProxy proxy, 
			AttrModel att) {
		this.att = att;
		this.proxy = proxy;
	}

	/*
	 * (non-Javadoc)
	 * @see javax.management.NotificationBroadcasterSupport#sendNotification(javax.management.Notification)
	 */
	public void sendNotification(final Notification notif) {
		// Monitor notifications carry the attribute's monitor message, or else the attribute name
		// and its current value read through the proxy, e.g. "flag @ true".
		if (notif instanceof MonitorNotification) {
			String msg = att.getMonitorMsg();
			MonitorNotification n =  (MonitorNotification) notif;
			String aname = n.getObservedAttribute();
			msg = msg == null ? aname + " @ " + 
					proxy.getAttribute(aname) : msg;
					n.setUserData(msg); 
		}
		// After the monitor's own listeners, the notification is also sent once through the
		// controller bean. Failures there are ignored so the monitor keeps running.
		super.sendNotification(notif);
		try {
			controller.sendNotification(notif);
		} catch (Exception e) {
		}
	}

	public String getName() {
		return att.getName();
	}

	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.jmx.model.IObjectGauge#setController(com.tibco.ax.fw.jmx.model.ControlBean)
	 */
	public void setController(ControlBean c) {
		controller = c;
	}

	ControlBean getController() {
		return controller;
	}

}
