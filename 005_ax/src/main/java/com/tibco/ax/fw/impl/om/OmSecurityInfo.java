package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.pprofiles.ISecurityInfo;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MUtil;

/**
 * OM impl of {@link ISecurityInfo}
 * 
 * 
 * abstract!
 * 
 * 
 */
public abstract class OmSecurityInfo extends OmContextItem implements
        ISecurityInfo {

    /** MONIKER */
    public static final String MONIKER = "SecurityInfo";
    /** CREDOID */
    public static final String CREDOID = "credOid";
    /** ALGO */
    public static final String ALGO = "algo";
    /** USEDBYOID */
    public static final String USEDBYOID = "usedByOid";
    /** relation holding the credential */
    private static final String R_CD = "cred";

    /**
     * 
     * @return MONIKER
     */
    public static String getGlobalMoniker() {
        return MONIKER;
    }

    /**
     * 
     * @return MONIKER
     */
    @Override
    protected String getMoniker() {
        return getGlobalMoniker();
    }

    /**
     * C'tor.
     *
     */
    protected OmSecurityInfo() {
        super(getGlobalMoniker());
    }

    /**
     * C'tor.
     * 
     * @param cid
     *            cid
     */
    protected OmSecurityInfo(String cid) {
        this();
        // clazz records the concrete kind given by cid.
        setValue("clazz", cid);
    }

    /**
     * C'tor.
     * 
     * @param parent
     *            parent
     * @param alias
     *            alias
     */
    private OmSecurityInfo(OmStoreItem parent, String alias) {
        // This constructor is reached only through the overload that also sets clazz.
        super(parent, getGlobalMoniker(), alias);

    }

    /**
     * C'tor.
     * 
     * @param parent
     *            parent
     * @param alias
     *            alias
     * @param cid
     *            cid
     */
    protected OmSecurityInfo(OmStoreItem parent, String alias, String cid) {
        this(parent, alias);
        setValue("clazz", cid);
    }

    /**
     * Return credential.
     * 
     * @param shadow
     *            if true and the returned instance is a shadow, return the full
     *            version that is present in the secure keystore.
     * @return Credential or null.
     */
    public ICredential getCredential(boolean shadow) {
        // A null relation gives null. Shadows are resolved only when the item is an ICredential
        // and shadow is true.
        Object item = rel(R_CD).getItem();
        if (item instanceof ICredential && shadow)
            item = OmKSHelper.resolveKeyStoreItem((ICredential) item);
        return (ICredential) item;
    }

    /**
     * Return credential, resolving shadows if the repository is set to do so.
     * 
     * @return credential
     */
    public ICredential getCredential() {
        // Whether shadows are resolved is decided by the owning store's repository setting.
        IRepository repo = getItemStore().getRepository();
        return getCredential(repo.isAutoResolveShadowCreds());
    }

    /**
     * Set credential.
     * 
     * @param credential
     *            credential
     */
    public void setCredential(ICredential credential) {
        boolean old = m_locked;
        // m_locked is held for the relation update and then restored to its earlier value, so an
        // outer lock stays in force.
        m_locked = true;
        seti(R_CD, credential);
        m_locked = old;
    }

    /**
     * Proper onclone behavior.
     * 
     * @param src
     *            source object
     * {@inheritDoc}
     */
    @Override
    protected void onCloneSetName(MDynaObj src) {
        // A clone gets a fresh anonymous alias from its type instead of the source's name.
        setPropertyValue("nid", MUtil.anonAlias(getType()));
    }
}
