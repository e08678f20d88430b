/*
 * Extends the JMX timer so that each notification it delivers carries user data taken from its
 * timer model just before dispatch.
 */
package com.tibco.ax.fw.jmx.model;

import com.tibco.ax.fw.jmx.ITimerModel;
import com.tibco.ax.fw.jmx.IUserDataSource;

import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.timer.Timer;

public class TimerGauge extends Timer {

	private ITimerModel model;
	
	public TimerGauge(ITimerModel model) {
		this.model = model;
	}

	protected void handleNotification(NotificationListener listener,
			Notification notif, Object handback) {
		
		IUserDataSource src;
		Object ud;
		
		// The model's data source wins when it is set and returns non-null; otherwise the model's
		// fixed user data is used, which may itself be null.
		if ((src = model.getUserDataSource()) != null &&
			(ud = src.getUserData()) != null)
			notif.setUserData(ud);
		else
			notif.setUserData(model.getUserData());
		
		super.handleNotification(listener, notif, handback);
	}
}
