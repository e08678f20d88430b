package com.tibco.ax.fw.jmx.model;

import com.tibco.ax.fw.jmx.MgmtException;

import javax.management.Notification;
import javax.management.ObjectName;

/**
 * This interface exposes runtime JMX Notification send methods for all managed controls.
 * The raised notifications will be dispatched over JMX {@link javax.management.NotificationBroadcaster broadcasting} 
 * layer that can be listened by external monitoring tools.
 *
 */
public interface INotifier {
	
	void sendMsg(String msg) throws MgmtException;
	
	void sendMsg(String type, String msg) throws MgmtException;

	/**
	 * userData may be null; the shorter overloads pass null.
	 */
	void sendMsg(String type, Object userData, String msg) throws MgmtException;
	
	ObjectName getNotifierName();
	
	String getControlName();
	
	/**
	 * This is null until the first send succeeds.
	 */
	Notification getLastNotification();
}
