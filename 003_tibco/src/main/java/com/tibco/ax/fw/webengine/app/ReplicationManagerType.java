/*
 * Names the two replication manager kinds, each with its lower-case config string.
 */
package com.tibco.ax.fw.webengine.app;

//describe the two session replication manager types

public enum ReplicationManagerType {
	DELTA("delta"), SIMPLE("simple");
	private final String type;
	
	private ReplicationManagerType(String val) {
		this.type = val;
	}
	
	public String type() {
		return this.type;
	}
	
	/**
	 * Matches case-insensitively, so 'Delta' gives DELTA; unknown or null input returns null.
	 */
	public static ReplicationManagerType fromString(String val) {
		for(ReplicationManagerType rm : values()) {
			if(rm.type.equalsIgnoreCase(val))
				return rm;
		}		
		return null;
	}
}
