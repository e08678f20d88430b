/*
 * Describes one named timer: display texts, access flags, a type, a message, an interval and start
 * date, and the data it carries, given either directly or through an IUserDataSource.
 */
package com.tibco.ax.fw.jmx;

import java.util.Date;

/**
 * Timer model 
 */
public interface ITimerModel {

	String getName();

	String getDescription();

	void setDescription(String description);

	String getDisplayName();

	void setDisplayName(String displayName);

	boolean isReadable();

	void setReadable(boolean readable);

	boolean isWritable();

	void setWritable(boolean writable);

	String getType();

	String getMessage();

	void setmessage(String message);

	int getInterval();

	void setInterval(int interval);

	Date getStart();

	void setStart(Date start);

	Object getUserData();

	void setUserData(Object messageData);

	IUserDataSource getUserDataSource();

	void setUserDataSource(IUserDataSource messageDataProvider);

	
}
