package com.tibco.ax.fw.cfg.keys;

import com.tibco.ax.fw.cfg.common.IContextItem;

import java.util.Date;
import java.util.Map;

/**
 * A container for some type of key store item. It can be a credential, certificate or any true resource thereof. Note
 * that all store items can be shadowed and therefore this interface is provided.
 * <p>
 * A shadow is a resource that takes the place of one you "own." Shadows allow you to override the parameter values of
 * an existing resource without altering them publicly.
 * 
 */
public interface IKeyStoreItem extends IContextItem {
	/**
	 * This method stores the specified data in the URL specified by this item.
	 * 
	 * @param pData
	 *            - the data to store.
	 */
	public void store(byte[] pData);

	/**
	 * Returns the object id of this item. This is simply a full URL (with no resource path). This is used internally
	 * to locate a specific key store item (credential or certificate).
	 * 
	 * @return - the object id of this key store item.
	 */
	public String getUrl();

	/**
	 * Sets the URL of this item.
	 * 
	 * @param pUrl
	 *            - the new URL.
	 */
	public void setUrl(String pUrl);

	/**
	 * Returns the MAC of this item.
	 * 
	 * @return the MAC of this item.
	 */
	public String getMac();

	/**
	 * Sets the shadow and shadowTime properties on this shadow item. The time parameter indicates the time after which
	 * the shadow is to be used rather than the original. This method also checks whether this shadow is already being
	 * used. If there is another item that is using this shadow, the calling method will be given a warning that this
	 * shadow is about to written over.
	 * 
	 * @param pShadow
	 *            receives the resource's reference
	 * @param pShadowTime
	 *            receives the time after which the shadow is to be used
	 */

	public void setShadow(IKeyStoreItem pShadow, Date pShadowTime);

	/**
	 * Sets the shadow and shadowTime properties on this shadow item. The time parameter indicates the time after which
	 * the shadow is to be used rather than the original. This method also checks whether this shadow is already being
	 * used. If there is another item that is using this shadow, the calling method will be given a warning that this
	 * shadow is about to written over.
	 * 
	 * @param pShadow
	 *            receives the resource's reference
	 * @param pShadowTime
	 *            receives the time after which the shadow is to be used
	 * @param pWarn
	 *            receives whether to warn user if same shadow is being specified for a resource
	 */

	public void setShadow(IKeyStoreItem pShadow, Date pShadowTime, boolean pWarn);

	/**
	 * Sets the shadow time property on this shadow item. The time parameter indicates the time after which each shadow
	 * is to be used rather than the original. This method also checks whether this shadow is already being used. If
	 * there is another item that is using this shadow, the calling method will be given a warning that this shadow is
	 * about to written over.
	 * 
	 * @param pShadowTime
	 *            receives the time after which the shadow is to be used
	 */
	public void setShadowTime(Date pShadowTime);

	/**
	 * Sets the shadow time property on this shadow item. The time parameter indicates the time after which each shadow
	 * is to be used rather than the original. This method also checks whether this shadow is already being used. If
	 * there is another item that is using this shadow, the calling method will be given a warning that this shadow is
	 * about to written over.
	 * 
	 * @param pShadowTime
	 *            receives the time after which the shadow is to be used
	 * @param pWarn
	 *            receives whether to warn user if same shadow is being specified for a resource
	 */

	public void setShadowTime(Date pShadowTime, boolean pWarn);

	/**
	 * Clear (delete) an associated shadow item.
	 */
	public void deleteShadow();

	/**
	 * Returns true if this item has a shadow
	 * 
	 * @return whether this item has a Shadow
	 */
	public boolean hasShadow();

	/**
	 * Returns the date after which this shadow item will be used in place of the original item.
	 * 
	 * @return the date this shadow will go into effect
	 */
	public Date getShadowTime();

	/**
	 * Returns the shadow of this item
	 * 
	 * @return the shadow or null if no shadow is in force
	 */
	public IKeyStoreItem lookupShadow();

	/**
	 * Return a list of resources that are using this resource as their current Shadow
	 * 
	 * @return the resources using this Shadow
	 */

	public Map getWhoseShadow();

	/**
	 * Returns true if this item is a shadow of another item.
	 * 
	 * @return true if this item is a shadow
	 */
	public boolean isShadow();

	/**
	 * Returns true if this item is valid (not yet failed in validateParameters or expired)
	 * 
	 * @return true if valid, false otherwise
	 */
	public boolean isValid();

	/**
	 * Sets this keystore item to be a shadow of the specified original item.
	 * 
	 * @param pOriginal
	 *            the item this is a shadow of
	 */
	public void setShadowOf(IKeyStoreItem pOriginal);

	/**
	 * Get the item that this item is a shadow of. If this item is not a shadow the item will be null.
	 * 
	 * @return the shadowed item, or null if this is not a shadow
	 */
	public IKeyStoreItem getShadowOf();
}
