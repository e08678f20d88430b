/*
 * Maps level names and integer severities to Log4j2 levels, adding a custom PERFTEST level one
 * step less severe than WARN (intLevel 301); name lookups fall back to a default, while integer
 * lookups throw on no match.
 */
package com.tibco.ax.fw.util;

import java.util.Arrays;

import org.apache.logging.log4j.Level;

public class BCLog4JLevel {
	/*
	 * One step less severe than WARN
	 */
	public static final int PERFTEST_INT = Level.WARN.intLevel() + 1;
	private static final String PERFTEST_STR = "PERFTEST";

	public static final Level PERFTEST = Level.forName(PERFTEST_STR, PERFTEST_INT);


	public static Level toLevel(String sArg) {
		// An unrecognised or null name yields PERFTEST, not a standard level.
		return toLevel(sArg, PERFTEST);
	}

	public static Level toLevel(String sArg, Level defaultValue) {
		if(sArg == null)
			return defaultValue;
		if("PERFTEST".equals(sArg.toUpperCase()))
			return PERFTEST;
		else{
			Level l = Level.toLevel(sArg, defaultValue);
			return l;
		}
	}

	public static Level toLevel(int i) throws IllegalArgumentException { 
		if(PERFTEST_INT == i){
			return PERFTEST;
		}else{
			// Matches any registered level with this exact intLevel, e.g. 400 gives INFO.
			return Arrays.stream(Level.values())
					.filter(lvl -> lvl.intLevel() == i)
					.findFirst()
					.orElseThrow(() -> new IllegalArgumentException("Invalid intLevel " + i));
		}
	}
}
