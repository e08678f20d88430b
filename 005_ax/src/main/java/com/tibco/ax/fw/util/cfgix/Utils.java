/*
 * Throws a B2BException naming every missing business protocol when the given list is non-empty,
 * and does nothing for an empty list.
 */
package com.tibco.ax.fw.util.cfgix;

import com.tibco.ax.fw.util.B2BException;

import java.util.List;

public class Utils {
	@SuppressWarnings({ "unchecked", "nls" })
	public static void testPluginDeltaList(List failDeltaList)
			throws B2BException {
		if (failDeltaList.size() > 0) {
			StringBuffer mp = new StringBuffer();
			for (int pos = 0; pos < failDeltaList.size(); pos++) {
				// Entries are joined with ", " and the last one ends with ".", so [a, b] yields
				// "a, b.".
				mp.append(failDeltaList.get(pos)
						+ ((pos == failDeltaList.size() - 1) ? "." : ", "));
			}
			throw new B2BException(
					"The following business protocols are missing from the importing system and are required to be installed: "
							+ mp.toString());
		}

	}
}
