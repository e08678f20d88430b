package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IItemCatalog;
import com.tibco.ax.fw.cfg.common.IPseudoStoreItemList;

/**
 * This interface represents the Domain ID catalog
 * 
 * 
 */
public interface IDomainIdCatalog extends IItemCatalog
{
    /**
     * Returns all Domain IDs in the system
     * 
     * @return all domain IDs in the system.
     */
    public java.util.Map getDomainIds();

    /**
     * Returns all domain IDs related to a partner profile
     * 
     * @param parg0
     *            profile to look at
     * @return the map of domain IDs for the specified profile
     */
    public java.util.Map getDomainIds(IParticipant parg0);

    /**
     * Returns the domain IDs tied to one partner agreement, given by OID, as a pseudo store item
     * list. IBizLocationCatalog.getHQBizLocationsForPAList is the matching call for locations.
     */
    public IPseudoStoreItemList getDomainIdsForPAList(String partnerAgreementOid);

}
