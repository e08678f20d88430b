package com.tibco.ax.fw.util;

import org.apache.log4j.Level;

/**
 * BCLog4JLevel extends org.apache.log4j.Level
 * 
 * It is capable of representing the extra PERFTEST logging level.
 * BCLog4JLevel.toLevel, BCLog4JLevel.toLevel(int i)
 * are extended to return PERFTEST
 *  
 *
 */
public class BCLog4JLevel extends Level {

	/**
	 * Define new priority PERFTEST with value 30001
	 */
	public static final int PERFTEST_INT = 30001;
	/**
	 * PERFTEST specific extra level 
	 */
	public static final BCLog4JLevel PERFTEST = new
		BCLog4JLevel(30001, "PERFTEST", 7);
	
	private static String PERFTEST_STR="PERFTEST";	

	/**
	 * Converts a string to a level, defaulting to PERFTEST
	 * @param sArg
	 * @return the matching level
	 */
	public static Level toLevel(String sArg){
        // A null or unrecognized string yields PERFTEST rather than Log4j's usual DEBUG default.
        return toLevel(sArg, PERFTEST);
    }
	
	/**
	 * Converts a string to a level
	 * @param sArg
	 * @param defaultValue
	 * @return the matching level, or defaultValue
	 */	
	public static Level toLevel(String sArg, Level defaultValue){
        if (sArg == null) return defaultValue;
        // Matched case-insensitively before the standard levels, e.g. "perftest" returns PERFTEST.
        if (PERFTEST_STR.equals(sArg.toUpperCase())
        )
            return PERFTEST;
        return Level.toLevel(sArg, defaultValue);
    }	
	/**
	 * Returns PERFTEST for 30001, otherwise the standard level
	 * @param i
	 * @return the matching level
	 * @throws IllegalArgumentException
	 */	
	public static Level toLevel(int i) throws IllegalArgumentException{
        // Must stay equal to PERFTEST_INT, since Level.toLevel(int) does not know this value.
        if(30001 == i){
        	return PERFTEST;
        }else{
        	return Level.toLevel(i);
        }                                
    }
	
	/**
	 * Protected, so levels are created only as constants in this class or subclasses.
	 */
	protected BCLog4JLevel(int level, String strLevel, int syslogEquiv){
        super(level, strLevel, syslogEquiv);			
    }    	
		

}
