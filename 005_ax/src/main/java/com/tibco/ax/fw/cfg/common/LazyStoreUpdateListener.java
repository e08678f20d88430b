/*
 * Listener whose receivedUpdate ignores the enterprise id and does nothing.
 */
package com.tibco.ax.fw.cfg.common;

public class LazyStoreUpdateListener implements StoreUpdateEventListener {
	@Override
	public void receivedUpdate(String enterpriseId) {	
	}
}
