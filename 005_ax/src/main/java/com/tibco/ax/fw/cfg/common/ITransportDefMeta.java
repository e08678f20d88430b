/*
 * Extends an XSI type definition with a BCFlowDirection, so a transport definition carries its
 * direction.
 */
package com.tibco.ax.fw.cfg.common;

public interface ITransportDefMeta extends IXsiTypeDef {
	
	public BCFlowDirection getDirection();
}
