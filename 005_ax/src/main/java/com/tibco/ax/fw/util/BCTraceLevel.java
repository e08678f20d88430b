/*
 * Names the trace levels as a fixed set of constants, each identified by its name string. The
 * private constructor means only the eight instances declared here exist. toString returns the
 * name and fromString maps a name back to its constant.
 */
package com.tibco.ax.fw.util;

public class BCTraceLevel {
    
    public static final BCTraceLevel ALL      = new BCTraceLevel( "ALL" );
    
    public static final BCTraceLevel DEBUG    = new BCTraceLevel( "DEBUG" );
    public static final BCTraceLevel INFO     = new BCTraceLevel( "INFO" );
    public static final BCTraceLevel WARN     = new BCTraceLevel( "WARN" );
    public static final BCTraceLevel ERROR    = new BCTraceLevel( "ERROR" );
    public static final BCTraceLevel FATAL    = new BCTraceLevel( "FATAL" );
    
    public static final BCTraceLevel PERFTEST = new BCTraceLevel( "PERFTEST" );
    
    public static final BCTraceLevel OFF      = new BCTraceLevel( "OFF" );
    
    /**
     * Matching is exact and case-sensitive, so "debug" or "DEBUG " gives null. A null argument
     * also gives null, because String.equals(null) is false, so callers must handle null.
     */
    public static BCTraceLevel fromString( String traceLevel ) {
        if      ( ALL.toString().equals( traceLevel ) )      return ALL;
        
        else if ( DEBUG.toString().equals( traceLevel ) )    return DEBUG;
        else if ( INFO.toString().equals( traceLevel ) )     return INFO;
        else if ( WARN.toString().equals( traceLevel ) )     return WARN;
        else if ( ERROR.toString().equals( traceLevel ) )    return ERROR;
        else if ( FATAL.toString().equals( traceLevel ) )    return FATAL;
        
        else if ( PERFTEST.toString().equals( traceLevel ) ) return PERFTEST;
        
        else if ( OFF.toString().equals( traceLevel ) )      return OFF;
        
        else return null;
    }
    
    /**
     * Two levels are equal when their names match; since only the constants here can be built,
     * this agrees with identity.
     */
    public boolean equals( Object o ) {
        if ( o instanceof BCTraceLevel ) {
            BCTraceLevel level = (BCTraceLevel) o;
            if ( mID.equals( level.mID ) ) {
                return true;
            }
        }
        return false;
    }
    
    private BCTraceLevel( String id ) {
        mID =  id;
    }
    
    public String toString() {
        return mID;
    }
    
    private String mID;
    
}
