package com.tibco.ax.fw.cfg.common;

/**
 * Interface IEntityIterator - interface for iterating over IEntity objects.
 * 
 *
 */
public interface IEntityIterator {
    
    // attributes
    // ops
    /**
     * 
     * @return boolean - whether or not the iterator has reached the end of the collection of entities
     */
    public boolean hasNext();
    
    /**
     * 
     * @return IStoreItem
     */
    public IStoreItem next();
}
