package com.tibco.ax.gs.runtime;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Gateway server management counters: the number of inbound requests each transport type
 * (HTTP, FILE, ...) has received since the server started.
 */
public class JmxServiceManager {
	private static final JmxServiceManager sInstance = new JmxServiceManager();

	private final ConcurrentHashMap<String, AtomicLong> mTransportRequests = new ConcurrentHashMap<String, AtomicLong>();

	public static JmxServiceManager getInstance() {
		return sInstance;
	}

	/**
	 * Adds increase to the inbound-received count of the transport type.
	 */
	public void increaseTransportRequest(String type, long increase) {
		AtomicLong count = mTransportRequests.get(type);
		if (count == null) {
			AtomicLong fresh = new AtomicLong();
			count = mTransportRequests.putIfAbsent(type, fresh);
			if (count == null) {
				count = fresh;
			}
		}
		count.addAndGet(increase);
	}
}
