/*
 * Holds the settings of one management timer: naming and access flags, a message, an interval, a
 * start date, fixed user data and an optional source that supplies user data at send time. The
 * name and type are set only by the constructor, and the other fields have plain get/set pairs.
 * clone copies every field into a new instance, sharing the start Date, the user data and the
 * source objects rather than copying them.
 */
package com.tibco.ax.fw.jmx.model;

import com.tibco.ax.fw.jmx.ITimerModel;
import com.tibco.ax.fw.jmx.IUserDataSource;

import java.util.Date;

public class TimerModel implements ITimerModel {

	protected String name;
	protected String description;
	protected String displayName;
	protected boolean isReadable = false;
	protected boolean isWritable = false;
	protected String type;
	protected String message;
	protected int interval;
	/**
	 * The Date instance is stored as given, so changing it later changes this model and any clone
	 * of it.
	 */
	protected Date start;
	protected Object userData;
	/**
	 * TimerGauge prefers user data from this source over userData whenever the source returns
	 * non-null.
	 */
	protected IUserDataSource src;
	
	protected TimerModel(	String name,
							String desc,
							String type,
							String display,
							boolean read,
							boolean write) {

		this.name = name;
		this.description = desc;
		this.type = type;
		this.displayName = display;
		this.isReadable = read;
		this.isWritable = write;
	}
	
	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
	
	public void setDescription(String descr) {
		description = descr;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public boolean isReadable() {
		return isReadable;
	}

	public void setReadable(boolean readable) {
		isReadable = readable;
	}

	public boolean isWritable() {
		return isWritable;
	}

	public void setWritable(boolean writable) {
		isWritable = writable;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public void setmessage(String message) {
		this.message = message;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Object getUserData() {
		return userData;
	}

	public void setUserData(Object ud) {
		userData = ud;
	}
	
	public Object clone() {
		// Goes through this class's own constructor, so clone on a subclass yields a plain
		// TimerModel.
		TimerModel tm = new TimerModel(name, description, type, displayName, isReadable, isWritable);
		tm.setmessage(message);
		tm.setInterval(interval);
		tm.setStart(start);
		tm.setUserData(userData);
		tm.setUserDataSource(src);
		return tm;
	}

	public IUserDataSource getUserDataSource() {
		return src;
	}

	public void setUserDataSource(IUserDataSource src) {
		this.src = src;
	}
}
