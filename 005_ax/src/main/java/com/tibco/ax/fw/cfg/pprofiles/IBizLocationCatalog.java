package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IItemCatalog;
import com.tibco.ax.fw.cfg.common.IPseudoStoreItemList;

/**
 * Catalog of business locations. getBizLocations throws IllegalStateException until this catalog
 * belongs to a store that has itself been bound to an XSL context.
 */
public interface IBizLocationCatalog extends IItemCatalog
{
    /**
     * Returns a Map of all BizLocations managed by this BizLocationCatalog.
     * @return The Map.
     * @throws IllegalStateException if this catalog has not been associated with store
     *                                  and the store has yet not been associated with an XSL context.
     */
    java.util.Map getBizLocations();

    // Returns the HQ business locations for the given partner agreement
    public IPseudoStoreItemList getHQBizLocationsForPAList(String partnerAgreementOid);

}
