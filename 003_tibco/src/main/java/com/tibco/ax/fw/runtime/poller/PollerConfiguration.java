/*
 * Validates and holds the settings for one poller: the implementation class, which must extend
 * Poller or PollerGroup, a positive wait duration, and a bit mask of the tiers where it runs. Both
 * constructors route into init, which throws PollerConfigurationError on the first rule broken and
 * stores the fields only after every check passes. The String constructor first loads the class by
 * name. isActiveAt and getActiveLocations read the stored mask.
 */
package com.tibco.ax.fw.runtime.poller;

import com.tibco.ax.fw.util.BCTrace;

public class PollerConfiguration {
    public static final int POLLER_LOCATION_DMZ = 1;
    public static final int POLLER_LOCATION_MSH = 2;
    public static final int POLLER_LOCATION_BMH = 4;

    private Class mPollerImplementation;
    private long mPollWaitDuration;
    private int mActivePollerLocations; // bit mask of locations where poller is active
    private boolean mIsGroup;
    

    public Class getPollerImplementation() {
        return mPollerImplementation;
    }
    
    public long getWaitDuration() {
        return mPollWaitDuration;
    }

    /**
     * Every bit of location must be set in the mask: with mask 3 (DMZ|MSH), location 2 gives
     * 3&2=2, so true; location 6 gives 3&6=2, not 6, so false.
     */
    public boolean isActiveAt(int location) {
        return ((mActivePollerLocations & location) == location);
    }

    public int getActiveLocations() {
    	return mActivePollerLocations;
    }
    /**
     * Indicates whether this config represents a single poller or a group
     * @return true if the implementation is a poller group
     */
    public boolean isPollerGroup() {
    	return mIsGroup;
    }

    public PollerConfiguration(String impl, long waitDuration, int locations, BCTrace trace) 
     throws PollerConfigurationError {
        Class pImpl = null;
        
        try {
            // A class that cannot be found is logged and wrapped with its name, so callers only
            // handle PollerConfigurationError.
            pImpl = Class.forName(impl);
        } catch (ClassNotFoundException e) {
        	trace.error(e);
            throw new PollerConfigurationError("Unable to load Poller implementation, " + impl, e);
        }
        
    	init(pImpl, waitDuration, locations);
    }
    
    public PollerConfiguration(Class pImpl, long waitDuration, int locations) 
    throws PollerConfigurationError {
       init(pImpl, waitDuration, locations);
    }
    
    private void init(Class pImpl, long waitDuration, int locations) 
    throws PollerConfigurationError { 
        if (!Poller.class.isAssignableFrom(pImpl)&&
        		!PollerGroup.class.isAssignableFrom(pImpl)) {
            throw new PollerConfigurationError(
            	"Poller implementation, " + pImpl + " must be derived from "
                + Poller.class.getName() + " interface OR from "
                + PollerGroup.class.getName() + " interface");
        }

        if (waitDuration <= 0) {
            throw new PollerConfigurationError(
                	"Poller needs to be configured with a non-zero wait time duration");
        }

        // Passes if at least one known bit is set. Other bits are not checked: mask 9 (8|1) is
        // accepted, mask 8 is rejected.
        if (((locations & PollerConfiguration.POLLER_LOCATION_DMZ) != PollerConfiguration.POLLER_LOCATION_DMZ)
                && ((locations & PollerConfiguration.POLLER_LOCATION_MSH) != PollerConfiguration.POLLER_LOCATION_MSH)
                && ((locations & PollerConfiguration.POLLER_LOCATION_BMH) != PollerConfiguration.POLLER_LOCATION_BMH)) {
            throw new PollerConfigurationError("Poller configured at unknown location " + locations);
        }

        mPollerImplementation = pImpl;

        mPollWaitDuration = waitDuration;
        mActivePollerLocations = locations;
        // Only a PollerGroup reaches the else branch, because the check above rejects classes that
        // are neither type.
        if (Poller.class.isAssignableFrom(pImpl)) {
        	mIsGroup = false;
        } else {
        	mIsGroup = true;
        }
    }
  
}
