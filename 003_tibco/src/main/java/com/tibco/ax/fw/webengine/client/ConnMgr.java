/*
 * Single-connection manager whose only change is to build its connections through ConnOperator, so
 * the connections it opens are ManagedConn instances.
 */
package com.tibco.ax.fw.webengine.client;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * Customize basic connection manager
 *
 */
class ConnMgr extends SingleClientConnManager {
	public ConnMgr(SchemeRegistry schemeRegistry) {
		super(schemeRegistry);
	}

	@Override
	protected ClientConnectionOperator createConnectionOperator(
			SchemeRegistry sr) {
		return new ConnOperator(sr);
	}
}
