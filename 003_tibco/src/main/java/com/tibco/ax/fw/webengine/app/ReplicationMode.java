/*
 * Maps replication delivery modes to their config strings, with a lookup from a string.
 */
package com.tibco.ax.fw.webengine.app;

//describe the types of replication delivery modes

public enum ReplicationMode {
	SYNC("synchronous"), ASYNC("asynchronous"), ASYNCQUEUE("fastasyncqueue"), POLLED("pooled");
	private final String val;
	
	private ReplicationMode(String mode) {
		this.val = mode;
	}
	
	public String mode() {
		return this.val;
	}
	
	/**
	 * Matches case-insensitively, so 'FastAsyncQueue' gives ASYNCQUEUE; unmatched or null input
	 * returns null.
	 */
	public static ReplicationMode fromString(String mode) {
		for(ReplicationMode rm : values()) {
			if(rm.val.equalsIgnoreCase(mode))
				return rm;
		}		
		return null;
	}
}
