package com.tibco.ax.fw.util;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public class BCCalendar extends GregorianCalendar {
    
	/**
	 * Returns the current time, using the given time zone when one is supplied
	 * @param tz  Time zone for current time
	 * @return long time
	 */
	public static long currentTimeMillis(String tz)
	{
		// A null or empty zone uses the system clock directly.
		if (StringUtils.isEmpty(tz))
			return System.currentTimeMillis();
		
		// Epoch milliseconds do not depend on the zone, so this equals the system clock too.
		BCCalendar calendar = new BCCalendar(TimeZone.getTimeZone(tz));
		return calendar.getTimeInMillis();
	}
	
	public BCCalendar()
	{
		super();
	}
	
	/**
	 * @param timeZone TimeZone 
	 */
	public BCCalendar(TimeZone timeZone)
	{
		super(timeZone);
	}

	/**
	 * @return long epoch time
	 */
	public long getTimeInMillis()
	{
		return super.getTimeInMillis();
	}
}
