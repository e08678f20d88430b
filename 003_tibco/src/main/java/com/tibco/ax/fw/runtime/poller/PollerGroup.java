package com.tibco.ax.fw.runtime.poller;

import com.tibco.ax.fw.cfg.common.BCComponentTier;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.util.BCTrace;

/**
 * Lays down a loose contract for whatever needs to be implemented by a Poller user.
 * 
 * A Poller user can choose to implement either of 
 * a Poller by providing implementation of the abstract class, {@link Poller}
 * a PollerGroup by providing implementation of the abstract class, {@link PollerGroup}
 * For more details, see the API definition of Poller and PollerGroup
 */
public abstract class PollerGroup  {
	/**
	 * Set by init before onInit runs.
	 */
	transient protected IRepository mConfigHandle;
    protected BCComponentTier[] mActiveLocations;
    /**
     * Filled by init from onInit; null before init and after cleanup.
     */
    protected Poller[] mPollers;
    
    /**
     * Override where an exception is thrown if the implementation isn't initialized satisfactorily.
     * @param trace provides different methods for logging at different levels
     * @return the pollers that make up this group
     * @throws PollerConfigurationError if the user wants poller engine to stop because of a fatal error
     */
    protected abstract Poller[] onInit(BCTrace trace) throws PollerConfigurationError;

    
    /**
     * In event of any kind of exception, the poller must shut down immediately. Any recovery logic 
     * must be done before this operation returns.
     * @throws PollerRuntimeException for user defined error handling
     */
    public abstract boolean handleError();

    /**
     * Provides a chance to the poller group to initialize itself. Stores the configuration
     * handle and the active locations, calls onInit and then initializes each returned poller.
     * @param cfgHandle configuration repository handle
     * @param locations tiers at which this group is active
     * @param trace provides different methods for logging at different levels
     * @throws PollerConfigurationError if the group or one of its pollers fails to initialize
     */
    public final void init(IRepository cfgHandle, BCComponentTier[] locations, BCTrace trace) throws PollerConfigurationError {
    	// Stored before onInit so the implementation can read them while building its pollers.
    	mConfigHandle = cfgHandle;
    	mActiveLocations = locations;
    	// onInit must return a non-null array of non-null pollers. Every member gets the group's
    	// locations array instance. A failing member throws, leaving the earlier members
    	// initialized.
    	mPollers=onInit(trace);
    	for (int i=0; i<mPollers.length; i++ ) {
    		mPollers[i].init(cfgHandle, locations, trace);
    	}
    }

       /**
     * Don't perform any cleanup here that makes the poller cleaned up i.e., merely
     * don't assume that settign member data references to null ensures that the
     * poller has been cleaned up.
     * So, the cleanup methods doesn't return any error. 
     * In case of any failure in cleaning the environment/system resources, such failures 
     * should be handled here itself and must not be propagated to the caller.
     */
    public void cleanup() {
    	// Only drops references. The members' own cleanup is not called here, and mActiveLocations
    	// is kept, so isActiveAt still works.
    	mConfigHandle=null;
    	mPollers=null;
    }
    
    /**
     * Compares by reference, and needs init to have run first.
     */
    public final boolean isActiveAt(BCComponentTier location) {
    	boolean isActive = false;
    	
    	for(int i = 0; i < mActiveLocations.length; i++) {
    		if(mActiveLocations[i] == location) {
    			isActive = true;
    			break;
    		}
    	}
    	
    	return isActive;
    }
    
    /**
     * This is the same array instance handed to every member poller.
     */
    public final BCComponentTier[] getActiveLocations() {
    	return mActiveLocations;
    }
    
    /**
     * Null before init and after cleanup.
     */
    public Poller[] getPollers() {
    	return mPollers;
    }
}
