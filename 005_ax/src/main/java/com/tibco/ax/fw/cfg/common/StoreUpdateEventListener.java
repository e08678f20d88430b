/*
 * Callback interface with one method that receives an enterprise id.
 */
package com.tibco.ax.fw.cfg.common;

public  interface StoreUpdateEventListener {
	public void receivedUpdate(String enterpriseId);
}
