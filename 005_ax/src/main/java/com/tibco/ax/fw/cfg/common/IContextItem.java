package com.tibco.ax.fw.cfg.common;

/**
 *This is the toplevel class for all objects that are persistent.
 *Such objects has a unique name within the context of this configuration.
 *
 */
public interface IContextItem extends IStoreItem {
    
    /**
     * 
     * @return boolean
     */
    public boolean isLocked();

}
