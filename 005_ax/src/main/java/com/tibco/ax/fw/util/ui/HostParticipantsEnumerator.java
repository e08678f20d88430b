/*
 * Lists the host profile names from the repository, plus the fixed default value that
 * getDefaultHost returns.
 */
package com.tibco.ax.fw.util.ui;

import com.tibco.ax.fw.cfg.factory.IRepository;

import java.util.Map;

public class HostParticipantsEnumerator {
	public static final String DEFAULT_HOST = "Default";

	public static final String DEFAULT_HOST_VAL = "_default_host_";

	public static String getDefaultHost(IRepository repo) {
		return DEFAULT_HOST_VAL;
	}
	
	public static Object[] getHostList(IRepository repo) {
		Map m = repo.getPProfileStore().getHostProfiles();

		// The array is one slot longer than the key count so the default can go last, so two
		// profiles give three entries.
		Object[] arr = m.keySet().toArray(new String[m.size()+1]);
		arr[arr.length-1] = DEFAULT_HOST_VAL;
		return arr;
	}
}
