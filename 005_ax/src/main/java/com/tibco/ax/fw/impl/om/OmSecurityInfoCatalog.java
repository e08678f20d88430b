package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISecurityInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISecurityInfoCatalog;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.store.SOStore;

import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;

/**
 * OM impl of {@link ISecurityInfoCatalog}.
 * 
 * 
 * 
 * 
 * 
 */
public class OmSecurityInfoCatalog extends OmItemCatalog implements
        ISecurityInfoCatalog {

    /** CID */
    public static final String CID = "SecurityInfoCatalog";

    /**
     * C'tor.
     * 
     * @param store
     *            store
     */
    public OmSecurityInfoCatalog(SOStore store) {
        // Items of this catalog are kept under the SecurityInfo moniker.
        super(store, OmSecurityInfo.getGlobalMoniker());
    }

    /**
     * add a signing-info item
     * 
     * @return ISigningInfo
     */
    public ISigningInfo addSigner() {
        // Every add starts the item as "Unnamed". The second argument picks the kind, and the cast
        // fails with ClassCastException if the created item is not of the expected class.
        return (OmSigningInfo) addItem("Unnamed", "SI");
    }

    /**
     * add an encryption info item
     * 
     * @return IEncryptionInfo
     */
    public IEncryptionInfo addEncrypter() {
        return (OmEncryptionInfo) addItem("Unnamed",
                "EI");
    }

    /**
     * add an PGP Signing info item
     * 
     * @return ISigningInfo
     */
    public ISigningInfo addPGPSigner() {
        return (OmPGPSigningInfo) addItem("Unnamed",
                "PGPSI");
    }

    /**
     * add a PGP encryption info item
     * 
     * @return IEncryptionInfo
     */
    public IEncryptionInfo addPGPEncrypter() {
        return (OmPGPEncryptionInfo) addItem("Unnamed",
                "PGPEI");
    }

    /**
     * Return the associated SecurityInfo by name alias.
     * 
     * @param name
     *            name
     * @return {@link ISecurityInfo}
     */
    public ISecurityInfo getInfoByName(String name) {
        return (ISecurityInfo) getItemByName(name);
    }

    /**
     * Return the new UserSigninginfo object,
     * 
     * @return {@link OmUserSigningInfo}
     */
    public OmUserSigningInfo addUserSigner() {
        return (OmUserSigningInfo) addItem("Unnamed",
                "USI");
    }

    /**
     * Return the items of this catalog.
     * 
     * @return UnmodifiableMap.
     */
    public Map getSecurityInfos() {
        // This is a read-only view. Changes go through the add and remove methods.
        return UnmodifiableMap.decorate(getAll());
    }

    /**
     * Remove the given info.
     * 
     * @param info
     *            {@link ISecurityInfo}
     */
    public void removeInfo(ISecurityInfo info) {
        // A null info is ignored. Removal is by name, so whatever item holds that name is removed.
        if (info != null)
            removeItemByName(info.getName());
    }

    /**
     * Remove an info by its alias.
     * 
     * @param alias
     *            alias
     */
    public void removeInfoByName(String alias) {
        // A null or empty alias is ignored.
        if (!StringUtils.isEmpty(alias))
            removeItemByName(alias);
    }
}
