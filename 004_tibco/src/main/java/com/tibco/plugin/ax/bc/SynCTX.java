/*
 * Pairs a string id with an arbitrary context object.
 */
package com.tibco.plugin.ax.bc;

class SynCTX {
	protected String id;
	protected Object ctx;
	
	SynCTX(String id, Object ctx) {
		this.id = id;
		this.ctx = ctx;
	}
}
