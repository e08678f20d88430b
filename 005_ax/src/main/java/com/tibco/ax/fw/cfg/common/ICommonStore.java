package com.tibco.ax.fw.cfg.common;

/**
 * Interface ICommonStore - store thats common to both config and runtime
 */
public interface ICommonStore extends IStore {
    
    /**
     * @return IUploadedFileCatalog
     */
    public IUploadedFileCatalog getUploadedFileCatalog();
    
    /**
     * @return IItemConstraintCatalog
     */
    public IItemConstraintCatalog getItemConstraintCatalog();
    
    /**
     * @return IQueryCatalog
     */
    public IQueryCatalog getQueryCatalog();
    
    /**
     * Retrieves the IStoreItem for a given oid by looking up across all the catalogs
     * @param oid
     * @return IStoreItem null if not found
     */
    public IStoreItem getObjectByOid(String oid);   
}
