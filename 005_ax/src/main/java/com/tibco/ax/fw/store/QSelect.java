package com.tibco.ax.fw.store;

import java.util.List;

/**
 * <p>Interface for Querying and Searching a Store</p>
 */
public interface QSelect {

    /**
     * Codes for joining selectors within a query.
     */
    public static final int Q_AND = 1;
    public static final int Q_OR = 2;

    /**
     * <p>Geneerate a QSelectSector AND bind to current QSelect</p>
     * 
     * @return
     */
    public QSelector and();

    /**
     * <p>Geneerate a QSelectSector OR bind to current QSelect</p>
     * 
     * @return
     */
    public QSelector or();

    /**
     * <p>Get all the QSelectors involved in constructing this Query</p> 
     * 
     * @return
     */
    public List getSelectors();

    public void reset();

    public int size();

    public List getListofExplicitlySelectedProps();

    public boolean isSelectAll();

    /**
     * <p>Get the first QSelector</p>
     * 
     * @return
     */
    public QSelector first();

    /**
     * Switches sync-new on or off together with the callback. Implementations hand new entities to
     * ISyncNewCallback.onLoad.
     */
    public void setSyncNew(boolean bEnabled, ISyncNewCallback calbk);

    public boolean canSyncNew();

    public ISyncNewCallback syncNewCB();
}

// EOF
