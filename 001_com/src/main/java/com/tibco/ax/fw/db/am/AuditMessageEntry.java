/*
 * Wraps one AuditMessage for queueing. size comes from the message. release closes the message and
 * ignores any IOException; dispatch calls it after the consumer returns.
 */
package com.tibco.ax.fw.db.am;

import java.io.IOException;
import java.io.Serializable;

public abstract class AuditMessageEntry implements Serializable {
	
	private static final long serialVersionUID = 7235318423239844053L;
	
	private AuditMessage message;
	
	public AuditMessageEntry(AuditMessage message) {
		this.message = message;
	}

	public AuditMessage getMessage() {
		return message;
	}
	
	public long size() {
		return this.message.size();
	}
	
	public void release() {
		if (this.message != null) {
	        try {
	        	this.message.close();
	        } catch (IOException e) {
	        }
		}
	}
	
}
