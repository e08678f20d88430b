package com.tibco.ax.gs.runtime.impl;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Helpers of the gateway server runtime.
 */
public class MiscUtils {
	/**
	 * The address that stands for this machine where a listener is bound to the wildcard
	 * address 0.0.0.0: the local host's address, or the loopback address when the host name
	 * cannot be resolved.
	 */
	public static String getAnonymousHost() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			return InetAddress.getLoopbackAddress().getHostAddress();
		}
	}
}
