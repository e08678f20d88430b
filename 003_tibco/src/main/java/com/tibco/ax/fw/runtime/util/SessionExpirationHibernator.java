package com.tibco.ax.fw.runtime.util;

import com.tibco.ax.fw.runtime.hibernation.HiberContextNotFoundException;
import com.tibco.ax.fw.runtime.hibernation.ISessionHibernator;
import com.tibco.ax.fw.runtime.hibernation.SessionHibernator;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class puts session expiration information to a cache, then once per
 * update interval it flushes the expiration information out through a
 * SessionHibernator. The purpose is to lower the DB access frequency. Only
 * one thread is created for this singleton class.
 *
 */
public class SessionExpirationHibernator {
	/**
	 * This instance is created during class initialization, before the fields below are assigned.
	 * The thread it starts blocks on its first static field read until initialization ends, so it
	 * sees the cache and interval set below.
	 */
	private static SessionExpirationHibernator sessionExpirationHibernator 
			= new SessionExpirationHibernator();
    private static Map<String, Expiration> expirationCache = new ConcurrentHashMap<String, Expiration>();
    /**
     * This initializer runs after the constructor above, so the field reads null again once
     * initialization ends. Only the constructor checks it.
     */
    private static Thread  expirationHiberThread = null;
    private static long UPDATE_INTERVAL = 60*1000; // The time we use to expire the session 
														// should be at least greater than this 

	/**
	 * start a thread for hibernation session expiration every minute
	 */
	private SessionExpirationHibernator() {
		if (expirationHiberThread == null){
			expirationHiberThread = new SessionExpirationHibernatorThread();
			expirationHiberThread.start();
		}
	}
    
    /**
     * Cache the session & the associated expiration so that
     * the thread can flush the expiration out.  
     * 
     * @param sessID		sessionID of an B2B Session
     * @param expiration	expiration time of this B2B session to live
     * @param protocolName 	Protocol Name of the current interchange, eg: "x12"
     * @param trace tracer for resource access   
     */
    public static void cacheExpirForUpdate(String sessID, Long expiration,
    													String protocolName, BCTrace trace){
    	// The first call for a session fixes its protocol name and trace. Later calls within the
    	// interval replace only the expiration, so just the latest value is written.
    	Expiration cached = expirationCache.get(sessID);
    	if (cached == null){
    		Expiration expir = sessionExpirationHibernator.new Expiration(expiration,protocolName,trace); 
    		expirationCache.put(sessID,expir);
    	}
    	else
    		expirationCache.put(sessID, sessionExpirationHibernator.new Expiration(expiration, cached.protocolName, cached.trace));
    }

    /**
     * A wrapper for the expiration-related information, including expiration time,
     * protocol name & trace.
     *
     */
    private class Expiration {
    	public BCTrace trace;
    	public String protocolName;
        public Long expiration;
        
        Expiration(Long expir, String protocolName, BCTrace trace){
            this.expiration = expir;
            this.protocolName = protocolName;
            this.trace = trace;
        }
    }
    
    /**
     * A thread that loops against the expiration cache periodically 
     * and flushes the expiration out.
     *
     */
    private class SessionExpirationHibernatorThread extends Thread{
		    	
    	/**
    	 * Initialize a thread with "SessionExpirationHibernator" name & set it to be 
    	 * a daemon thread. 
    	 */
    	SessionExpirationHibernatorThread(){
    		setName("SessionExpirationHibernator");
    		setDaemon(true);
    	}
    	
        public void run() {
        	// This loop runs for the life of the JVM. An interrupt is printed and the loop goes
        	// on.
        	while (true)
        		try {
        			sleep(UPDATE_INTERVAL);
        			ISessionHibernator hiber = new SessionHibernator();
        			for (Map.Entry<String, Expiration> entry: expirationCache.entrySet()){
        				try {
        					hiber.forceUpdateExpiration(entry.getKey(), entry.getValue().expiration, entry.getValue().protocolName, entry.getValue().trace);
        				} catch (HiberContextNotFoundException e) {
        					// ignore
        				} catch (B2BException e) {
        					entry.getValue().trace.error("Update session expiration error: Session ID["+entry.getKey()+"], "+e.getMessage());
        				}
        				expirationCache.remove(entry.getKey(), entry.getValue());
        			}
        			// Entries are dropped after each pass whether their update succeeded or
        			// failed, so nothing is retried.

        		}
        		catch (InterruptedException e) { // thrown by SessionExpirationHibernatorThread.sleep.
        			e.printStackTrace();
        		} 
        }
    }
}
