// Stand-in for the maker's utility library debug helpers (com.tibco.util.Debug).
package com.tibco.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Debug {

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/** Throws an IllegalStateException when the condition does not hold. */
	public static void assertTrue(boolean condition) {
		if (!condition)
			throw new IllegalStateException("assertion failed");
	}
}
