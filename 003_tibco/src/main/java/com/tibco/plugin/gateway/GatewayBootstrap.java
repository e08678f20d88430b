/*
 * Starts and stops the shared runtime layer once per JVM, handing it an adapter that reads
 * settings from the plugin properties. It also keeps a static claim-check table for serializable
 * objects such as locks. Construction runs init, startup only checks that the runtime came up, and
 * shutdown tears the runtime down and halts the JVM about three seconds later.
 */
package com.tibco.plugin.gateway;

import com.tibco.ax.fw.runtime.impl.EngineDataInterface;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.pe.plugin.PluginProperties;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Hashtable;

/** 
 * This class serves as a bridge between gateway plugin and the generic layer.
 */
public class GatewayBootstrap {
	
	private static boolean sIsInited = false;	
	private static GatewayBootstrap sGtwyBootstrapSingleton = null;
    private boolean mIsCleanedUp = false;	
    private static EngineDataInterface sSingletonHandle = null;
    
    private static Hashtable sObjectMap=null;
    private static int sNextClaimCheck = 0;
	
    
    public GatewayBootstrap() throws GtwyRuntimeException  {
		init();		
	}
	

	/**
	 * Initialize generic layer
	 */
	protected synchronized void init() throws GtwyRuntimeException {
		// The method lock only guards this instance, so the class lock keeps two instances from
		// initializing the runtime twice.
		synchronized (GatewayBootstrap.class) {
		if (!sIsInited)
		{
			sSingletonHandle = new EngineAdapter();			
			RuntimeBootstrap.sInit(sSingletonHandle);
			sIsInited = true;			
		}
		}
	}
	

	/**
	 * start up generic layer
	 */
	public synchronized void startup() {
		if(!RuntimeBootstrap.sIsInitialized()){
			throw new GtwyRuntimeException("Initialization Failed");
		}
	}

	/**
	 * stop generic layer
	 *
	 */
	public synchronized void shutdown(){
		if(!mIsCleanedUp){	
			try{
				BCTrace trace = TracerFactory.getTracer("GatewayBootstrap:shutdown");
				// The halt thread is started in the finally block, so the JVM stops even if the
				// runtime shutdown throws.
				RuntimeBootstrap.sShutdown(trace);
			
				sSingletonHandle = null;
				sIsInited = false;
				mIsCleanedUp = true;
			}finally{
				(new DieThread()).start(); //halts the JVM a few seconds after shutdown
			}
		}
	}
	
	
    /**
     * Garbage collecting an instance that was not shut down runs shutdown, which also schedules
     * the JVM halt.
     */
    public void finalize() {
    	shutdown();
    }
    
    class DieThread extends Thread {        
		public DieThread() { super(); setDaemon(true);
	    }
		
		public void run() {
	    	try { sleep(3000); }
	    	catch (Throwable t) {}
	    	
	    	// halt ends the JVM at once with status -2, without running shutdown hooks.
	    	Runtime.getRuntime().halt(-2);
		}
    }
    
	/**
	 *  EngineAdapter backed by the plugin properties
	 */
	class EngineAdapter implements EngineDataInterface
	{	
		public final static String PROP_ENGINE_PREFIX = "tibco.clientVar."; 
		
		public EngineAdapter()
		{
		}
		
		public String getInstanceName() {
			return null;
		}
		
		public String getProperty(String globalVar, String defaultValue) {
			return null;
		}
		
		/**
		 * Looks up the prefixed name first, then the bare name; for X it tries tibco.clientVar.X,
		 * then X.
		 */
		public String getProperty(String globalVariable) {
			String value = PluginProperties.getString(PROP_ENGINE_PREFIX + globalVariable);
			if (value!=null) {
				return value;
			}			
			return PluginProperties.getString(globalVariable);
		}
		
		/**
		 * Unlike getProperty, this reads only the prefixed name and otherwise falls back to
		 * defaultValue.
		 */
		public int getInteger(String globalVariable, int defaultValue){
			return PluginProperties.getInt(PROP_ENGINE_PREFIX + globalVariable, defaultValue);
		}
	}
	
    
    /**
     * Used for Fault Tolerance Lock object, caller will use the claim check
     * of this in Fault Tolerance API
     * @param obj serializbale object
     */
    public static synchronized String checkinObject(Serializable obj){
        // The key is the time in milliseconds, a colon and a running counter; a clock of 1000 with
        // counter 0 gives 1000:0, and the counter keeps keys distinct within one millisecond.
        String claimCheck = new String(Calendar.getInstance().getTimeInMillis()+":"+sNextClaimCheck++);
        if(sObjectMap==null)
            sObjectMap = new Hashtable();
        sObjectMap.put(claimCheck,obj);
        return claimCheck;        
    }

    /**
     * 
     * @param obj serializable object
     * @param claimCheck claimcheck
     */
    public static synchronized void checkinObject(Serializable obj, String claimCheck){
        if(sObjectMap==null)
            sObjectMap = new Hashtable();
        // An existing entry under the same claim check is replaced; Hashtable throws
        // NullPointerException on a null key or value.
        sObjectMap.put(claimCheck,obj);
    }

    public static Serializable getCheckedObject(String claimCheck){
        if(sObjectMap==null)
            return null;
        // Unknown claim checks give null, and reading leaves the entry in place; only
        // removeCheckedObject deletes it.
        Serializable object = (Serializable)sObjectMap.get(claimCheck);
        return object; 
    }
    
    public static Serializable removeCheckedObject(String claimCheck){
        if(sObjectMap==null)
            return null;
        return (Serializable)sObjectMap.remove(claimCheck);
    }
 
}
