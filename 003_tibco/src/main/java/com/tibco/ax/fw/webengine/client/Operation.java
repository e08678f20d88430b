package com.tibco.ax.fw.webengine.client;

/**
 * Http operations supported by the protocol implementation.
 *
 */
class Operation {
 
	/**
	 * Instances compare by identity only, since equals is not overridden.
	 */
	private String name;

	Operation(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
