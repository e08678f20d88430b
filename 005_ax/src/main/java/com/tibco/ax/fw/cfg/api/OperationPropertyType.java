/*
 * Chooses a node's own properties or one of its action property sets.
 */
package com.tibco.ax.fw.cfg.api;

public enum OperationPropertyType {
	REGULAR, REQUEST, RESPONSE, NOTIFY
}
