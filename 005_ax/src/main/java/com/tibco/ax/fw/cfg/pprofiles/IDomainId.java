package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IStoreItem;

/**
 * This interface represents the Domain ID for the trading partner
 * 
 * 
 */

public interface IDomainId extends IStoreItem
{
    /**
     * Gets the partner profile that this Domain ID is associated with.
     * 
     * @return partner profile
     */
    public IParticipant getProfile();

    /**
     * Gets the domain type for this Domain ID.
     * 
     * @return domain type
     */
    public IDomainType getDomainType();

    /**
     * Returns the identity as stored through setIdentity, not canonicalized. Lookups keyed on a
     * canonicalized name, such as IPProfileStore.getProfileByDomainId, need
     * getCanonicalizedIdentity instead.
     */
    public String getIdentity();

    /**
     * Set the identity
     * 
     * @param parg0
     *            The new identity value
     */
    public void setIdentity(String parg0);

    /**
     * Get the canonicalized domain identity. This is the "name" by which this domain id is
     * referenced and conforms to the canonicalizered format.
     * 
     * @return name of the domain id being referenced.
     * 
     * @see IDomainType#getCanonicalizer
     * @see IDomainType#canonicalize
     */
    public String getCanonicalizedIdentity();

}
