/*
 * Keeps one client per host name in a static map. The client is created on the first request, and
 * later calls for that host return the same object.
 */
package com.tibco.ax.fw.saml.sbr;

import java.util.HashMap;
import java.util.Map;

public class STMClientCachedFactory {

	private static Map<String, ISTMClient> cachedInstance = new HashMap<String, ISTMClient>();

	public static ISTMClient getClientImpl(String hostName) {
		if (cachedInstance.get(hostName) == null) {
			ISTMClient client = new BCSimpleSTMClient(hostName);
			cachedInstance.put(hostName, client);
		}

		return cachedInstance.get(hostName);
	}
}
