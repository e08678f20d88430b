package com.tibco.ax.fw.jmx.model;

import com.tibco.ax.fw.jmx.MgmtException;

import java.util.Date;

import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;

/**
 * This class abstracts the transmission of asynchronous 
 * data from a control over a JMX {@link javax.management.Notification Notification} channel. 
 */
public class ControlNotifier implements INotifier{


	private String controlName;
	private NotificationBroadcasterSupport broadcaster;
	private ObjectName on;
	/**
	 * The serial is pre-incremented, so the first notification carries sequence number 1.
	 */
	private long serial = 0L;
	private Notification lastMsg;
	
	/**
	 * The broadcaster may be null here. Sends then fail until setEmitter supplies one.
	 */
	ControlNotifier(String controlName, NotificationBroadcasterSupport br, ObjectName on){
		this.controlName = controlName;
		this.broadcaster = br;
		this.on = on;
	}
	
	/**
	 * MgmtServer calls this to rebind an existing notifier to the emitter it has just created for
	 * registration or unregistration.
	 */
	void setEmitter(NotificationBroadcasterSupport br){
		this.broadcaster = br;
	}

	/**
	 * This method sends to the subscriber listener(s) the message 
	 * supplied as param. The message is sent with the control name as type.
	 * 
	 * @param msg message that will be transmitted to listener(s)
	 * @throws MgmtException if broadcaster is not initialized
	 */
	public void sendMsg(String msg) throws MgmtException {
		// The control name doubles as the notification type.
		sendMsg(this.controlName, msg);
	}

	/**
	 * This method sends to the subscriber listener(s) the message 
	 * supplied as param. The message is sent with the type param.
	 * 
	 * @param type type property value for this notification
	 * @param msg message that will be transmitted to listener(s)
	 * @throws MgmtException if broadcaster is not initialized
	 */
	public void sendMsg(String type, String msg) throws MgmtException {
		sendMsg(type, null, msg);
	}

	/**
	 * This method sends to the subscriber listener(s) the message 
	 * supplied as param. The message is sent with the type param.
	 * 
	 * @param type type property value for this notification
	 * @param userData user data optional param that will be transmitted as part of the {@link javax.management.Notification Notification} object payload.
	 * @param msg message that will be transmitted to listener(s)
	 * @throws MgmtException if broadcaster is not initialized
	 */
	public void sendMsg(String type, Object userData, String msg) throws MgmtException {
		if(this.broadcaster == null){
			throw new MgmtException("Broadcaster not initialized");
		}
		// The source is the canonical string of the object name, so on must be non-null. The
		// timestamp is in milliseconds.
		Notification n = new Notification(type, on.getCanonicalName(), ++serial, new Date().getTime(), msg);
		n.setUserData(userData);
		this.broadcaster.sendNotification(n);
		// This is set only after sendNotification returns. If that throws, the previous message
		// stays, but the serial number is already used up.
		this.lastMsg = n;
	}

	/**
	 * Accessor to the object name associated with this notifier.
	 */
	public ObjectName getNotifierName() {
		return this.on;
	}
	
	public String getControlName(){
		return this.controlName;
	}
	
	public Notification getLastNotification(){
		return this.lastMsg;
	}
	
}
