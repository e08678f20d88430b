package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IItemCatalog;

/**
 * The catalog for partner classification codes.
 *
 *
 * @see IItemCatalog
 * @see IPartnerCCode
 *
 */
public interface IPartnerCCodeCatalog extends IItemCatalog
{
    /**
     * Get a listing of all the valid partner classification codes.
     *
     * @return A Map of the codes supported by this element (keys are the codes)
     */
    public java.util.Map getPartnerClassificationCodes();

    /**
     * Return the classification code whose value equals supplied value.
     *
     * @param code the code name to return.
     *
     * @return the partner classification code which has a value equal to value
     */
    public IPartnerCCode getPartnerClassificationCodeByName(String code);

    /**
     * Add a partner classification code to the store (this set of codes)
     *
     * @param code the classification name to be added.
     *
     * @return the new partner classification code
     */
    public IPartnerCCode addPartnerClassificationCode(String code);

    /**
     * Removes the given partner classification code from the store. Removes its
     * association with any Partner Profiles using this code; does nothing if not in this element.
     *
     * @param code the partner classification code to be removed
     */
    public void removePartnerClassificationCode(IPartnerCCode code);

    /**
     * Remove the partner classification code whose value equals the given code from the
     * store. Removes its association with any Partner Profiles using this code; does nothing
     * if not in this {@link IItemCatalog}.
     *
     * @param code the classification name to be removed from the store.
     */
    public void removePartnerClassificationCodeByName(String code);
}
