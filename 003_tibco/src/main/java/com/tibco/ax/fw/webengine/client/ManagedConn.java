/*
 * Client connection that derives whether it is secure from the target host's scheme.
 */
package com.tibco.ax.fw.webengine.client;

import java.io.IOException;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.params.HttpParams;

public class ManagedConn extends DefaultClientConnection {
	@Override
	 public void update(Socket sock, HttpHost target, boolean secure, HttpParams params) throws IOException {
		// The caller's secure argument is discarded; only the exact lowercase scheme "https" marks
		// the connection secure.
		secure = "https".equals(target.getSchemeName());
		super.update(sock, target, secure, params);		
	}
}
