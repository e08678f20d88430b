/*
 * Creates INotify instances; every factory type, including null and unrecognized names, yields an
 * EmailNotify using the given trace.
 */
package com.tibco.ax.fw.notify;

import com.tibco.ax.fw.util.BCTrace;

public class NotifyFactory {
	
	public static final String EMAIL_FACTORY = "email";
	
	public static INotify newInstance(String factoryType , BCTrace trace){
		if(factoryType==null || "email".equalsIgnoreCase(factoryType)){
			return new EmailNotify(trace);	
		}
		
		return new EmailNotify(trace);
	}
}
