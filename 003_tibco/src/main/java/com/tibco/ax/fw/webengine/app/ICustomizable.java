package com.tibco.ax.fw.webengine.app;

/**
 * Interface to be implemented by applications that need to store configuration
 * data during custom override
 * 
 */

public interface ICustomizable {

    /**
     * AppWrapper passes null when nothing is registered, and ignores any exception thrown here.
     */
    public void setCustomObject(Object lifecycleObject) throws Exception;
}
