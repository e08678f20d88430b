// Stand-in for the maker's bus library message field (com.tibco.share.bus.BusMsgField).
package com.tibco.share.bus;

public class BusMsgField {

	public String name;
	public Object data;

	public BusMsgField(String name, Object data) {
		this.name = name;
		this.data = data;
	}
}
