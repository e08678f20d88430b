/*
 * Connection operator that keeps the library's default connect logic but hands out ManagedConn
 * objects instead of the default connection type.
 */
package com.tibco.ax.fw.webengine.client;

import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;

/**
 * Customize the connection operator to incorporate a managed connection
 *
 */
class ConnOperator extends DefaultClientConnectionOperator {

	public ConnOperator(SchemeRegistry schemes) {
		super(schemes);
	}

	@Override
	public OperatedClientConnection createConnection() {
		// Each call returns a new ManagedConn, whose update method decides the secure flag from
		// the target scheme.
		return new ManagedConn();
	}
}
