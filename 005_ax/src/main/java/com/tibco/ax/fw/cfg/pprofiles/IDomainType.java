package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IContextItem;

/**
 * This interface represents domain types
 * 
 * 
 */
public interface IDomainType extends IContextItem
{
    /**
     * Get canonicalizer
     * 
     * @return The canonicalizer
     */
    public java.lang.String getCanonicalizer();

    /**
     * Set the canonicalizer
     * 
     * @param parg0
     *            The new canonicalizer
     */
    public void setCanonicalizer(String parg0);

    /**
     * Canonicalize the specified string
     * 
     * @param parg0
     *            The String to canonicalize
     * @return The canonicalized string
     */
    public String canonicalize(String parg0);

}
