/*
 * Lists the server names taken from the keys of the repository's server info, with "None" added
 * last; "None" is also the default choice.
 */
package com.tibco.ax.fw.util.ui;

import com.tibco.ax.fw.cfg.factory.IRepository;

import java.util.Map;

public class PlatformServerEnumerator {
	public static String getDefaultPlatformServer(IRepository repo) {
		return "None";
	}

	public static Object[] getPlatformServerList(IRepository repo) {
		Map m = repo.getSystemStore().getServerInfo().getBOInfos();

		Object[] arr = m.keySet().toArray(new String[m.size()+1]);
		arr[arr.length-1] = "None";
		return arr;
	}
}
