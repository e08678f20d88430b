/*
 * Builds and holds the list of pollers active in this engine. sFetchActivePollers gathers enabled
 * poller configs, first the framework-wide set from server info and then each protocol grammar's
 * set. It keeps those configured at a tier the caller flags, instantiates and initializes them,
 * stores the result in a static array and registers each poller with JMX monitoring.
 * sFetchPollersToStop hands back that array and clears it, so it only returns pollers after a
 * fetch.
 */
package com.tibco.ax.fw.runtime.poller;

import com.tibco.ax.fw.cfg.common.BCComponentTier;
import com.tibco.ax.fw.cfg.common.IPollerConfig;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.Iterator;
import java.util.Vector;

/*
 * The poller factory provides the list of active pollers based on the current
 * engine location. This is an immutable list for a given location as
 * locations don't change over the same engine life time. To refresh/change
 * the list of active pollers, a new process engine needs to be stopped and
 * started with new locations.
 */
public class PollerFactory {
    private static Poller[] sActivePollers = null;
    
    /**
     * Returns the stored array and clears the field. A second call, or a call before any fetch,
     * gets an empty array rather than null.
     */
    public static Poller[] sFetchPollersToStop() {
        Poller[] currentActivePollers = sActivePollers;
        
        sActivePollers = null;
        
        return ((currentActivePollers != null) ? currentActivePollers : new Poller[0]);
    }
    
    /**
     * Each call creates new poller instances and overwrites sActivePollers. A config is kept if
     * any of its locations matches a tier whose flag is true.
     */
    public static Poller[] sFetchActivePollers(boolean isDMZComp, boolean isMSHComp, boolean isBMHComp, 
    		long processId, String processInstanceName) {
    
        BCTrace trace = TracerFactory.getTracer(processId, processInstanceName);
        if(trace.isDebug()) 
        	trace.debug("sFetchActivePollers() isDMZ:" + isDMZComp 
        		+ ", isMSH: " + isMSHComp 
        		+ ", isBMH: " + isBMHComp);
        
        IRepository configHandle = RuntimeBootstrap.sGetInstance().getConfigHandle(); 
        IServerInfo si = configHandle.getSystemStore().getServerInfo();
        
        // Step 1: Collect enabled set of pollers (both common and protocol specific pollers)
        // Step 2: Determine which pollers need to start in this context
        // Step 3: Then create a list of active pollers, init them and return the list.
        
        Iterator fwPollers = si.getSetofPollers().values().iterator();
        IPollerConfig pollerConfig = null;
        Vector enabledPollers = new Vector();
        
        // Disabled configs are skipped. Framework pollers go into the list before protocol
        // pollers, so their order follows the map iteration order.
        while(fwPollers.hasNext()) {
            pollerConfig = (IPollerConfig)fwPollers.next();
            
            if(!pollerConfig.isEnabled()) {
                continue;
            }
            
            enabledPollers.addElement(pollerConfig);
        }
                
        Iterator grammars = configHandle.getOperationStore().
        							  getCompleteSetOfGrammars().values().iterator();
        IProtocolGrammar grammar = null;
        Iterator protocolPollers = null;
        IPollerConfig proPollerConfig = null;
        
        // Protocol-specific pollers come from every grammar in the operation store, whichever
        // protocols the engine serves.
        while(grammars.hasNext()) {
            grammar = (IProtocolGrammar)grammars.next();
            protocolPollers = grammar.getSetofPollers().values().iterator();
            
            while(protocolPollers.hasNext()) {
                proPollerConfig = (IPollerConfig )protocolPollers.next();
                
                if(!proPollerConfig.isEnabled()) {
                    continue;
                }
                
                enabledPollers.addElement(proPollerConfig);
            }
        }
        
        Vector activePollers = new Vector();
        int enabledPollerCnt = enabledPollers.size();
        IPollerConfig enabledPollerConfig = null;
        BCComponentTier[] locs = null;
        
        for(int i = 0; i < enabledPollerCnt; i++) {
            enabledPollerConfig = (IPollerConfig)enabledPollers.elementAt(i);
            locs = enabledPollerConfig.getLocations();
            
            // The break stops a config listed at several matching tiers, such as DMZ and MSH in an
            // engine that is both, from being created twice.
            for(int j = 0; j < locs.length; j++) {
                if(((locs[j] == BCComponentTier.DMZ) && isDMZComp) 
                		|| ((locs[j] == BCComponentTier.MSH) && isMSHComp) 
                		|| ((locs[j] == BCComponentTier.BMH) && isBMHComp)) {
                    // Failures here are logged, not thrown. A bad config contributes nothing and
                    // the remaining configs are still processed.
                    sAppendActivePollers(activePollers, enabledPollerConfig, trace);
                    break;
                }
            }
        }
                
        // Group members appear here as individual pollers; the PollerGroup object itself is not
        // kept.
        sActivePollers = 
            (Poller[])activePollers.toArray(new Poller[activePollers.size()]);

        // JMX monitoring
        try {
        	// Each poller is registered with the JMX status monitor under its fully qualified
        	// class name. Its upper-cased simple name is passed as the third argument.
        	for (int i=0; i<sActivePollers.length;i++) {
        		if (trace.isDebug()) {
            		trace.debug("Activating poller: " + sActivePollers[i].getClass().getName());
            	}
        		Poller p = sActivePollers[i];
        		String classPath = p.getClass().getName();
        		JmxServiceContext.getInstance().getPollerStatusMonitorThread().
        								addActivePoller(classPath,
            					classPath,
            					p.getClass().getSimpleName().toUpperCase(),
            					classPath,
            					p,
            					300L);
        	}
        	JmxServiceContext.getInstance().startPollersMonitorServices(trace);
		} catch (Exception e) {
			trace.debug("Exception occured during start JMX Poller Monitor services.");
			trace.error(e);
		} 
		
        try {
			// A separate try block, so the GS status thread starts even if poller monitoring
			// failed.
			JmxServiceContext.getInstance().startGSStatusMonitorThread(trace);
		} catch (Exception e) {
			trace.debug("Exception occured during start JMX GS Status Monitor thread.");
			trace.error(e);
		}
        return sActivePollers;
    }
        
    /**
     * Turns one config into zero or more initialized pollers appended to activePollerList. The
     * class is created through its no-arg constructor, and a group expands into its member
     * pollers.
     */
    private static void sAppendActivePollers
        (Vector activePollerList, IPollerConfig pollerConfig, BCTrace trace) {
        IRepository configHandle = RuntimeBootstrap.sGetInstance().getConfigHandle(); 
        Class pollerImpl = pollerConfig.getImplementationClazz();
        Object poller = null;
        String errorMsg = null;
        Exception exp = null;
        
        if(pollerImpl != null) {
            try {
                // Any exception from newInstance leaves poller null, so initialization is skipped
                // and only the error is logged.
                poller = pollerImpl.newInstance();
            } catch(Exception e) {
                errorMsg = "Error while creating poller instance, details:" + e.getMessage();
                exp = e;
            }
        } else {
            trace.warn("Implementation class not found for enabled poller '" + pollerConfig.getName() + "'");
            if(trace.isDebug()) 
            	trace.debug("Enabled poller info:" + pollerConfig.toDetailedString());
        }
        
        // Pollers are appended only after init returns. If a group's init, or the init of any of
        // its members, throws, nothing from that config is added.
        if(poller != null) {
            try {
            	// a group contributes each of its initialized pollers
            	if (pollerConfig.isGroup()) {
            		((PollerGroup)poller).init(configHandle, pollerConfig.getLocations(), trace);
            		Poller[] pollers = ((PollerGroup)poller).getPollers();
            		for (int i=0; i<pollers.length; i++) {
            			activePollerList.addElement(pollers[i]);
            		}
            	} else {
                	((Poller)poller).init(configHandle, pollerConfig.getLocations(), trace);
                    activePollerList.addElement(poller);
            	}
            } catch(PollerConfigurationError err) {
                errorMsg = "Error while initializing poller, details:" + err.getMessage();
                exp = err;
            }
        }
        
        // errorMsg is set only by instantiation or init failures. A missing implementation class
        // produces only the warning above.
        if(errorMsg != null) {
        	trace.error(errorMsg);
            if(exp != null) {
            	trace.error(exp);
            }
        }
    }  
}
