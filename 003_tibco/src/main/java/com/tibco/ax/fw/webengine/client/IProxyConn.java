/*
 * Proxy settings: host, port, credentials and a timeout.
 */
package com.tibco.ax.fw.webengine.client;

public interface IProxyConn {
	  public String getHostName();
	  public int getPort();
	  public String getUserName();
	  public String getPwd();
	  public long getTimeout();
}
