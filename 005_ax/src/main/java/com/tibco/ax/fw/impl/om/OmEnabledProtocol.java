/*
 * Models a protocol enabled on a participant profile. It keeps the protocol grammar, role
 * bindings, outbound transports, default domain ids, classification codes and inbound email
 * monikers as named relations of the store item. Protocol settings live in a host-bindings XML
 * fragment, a partner-bindings fragment and an optional scheduled-transmission fragment. Each
 * fragment is parsed lazily from stored bytes on first access and written back by preSave. Which
 * fragment is used depends on whether the owning profile is a host. Two inner query helpers build
 * option lists headed by "None", and imp/exp move the whole object to and from XML.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.IXmlFragList;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCode;
import com.tibco.ax.fw.cfg.pprofiles.IRoleBinding;
import com.tibco.ax.fw.cfg.pprofiles.ISchdTransmissionsInfo;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCode;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.OIDList;
import com.tibco.ax.fw.store.OIDNameMap;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SODataSource;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.smartmigration.IMigrationController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OmEnabledProtocol extends OmStoreItem implements BCConstants,
        IEnabledProtocol {

    /**
     * Used as the model type name in store queries, and as the map key under which QueryTransport
     * reads the protocol name.
     */
    public static final String MONIKER = "EnabledProtocol";

    //persisted properties
    public static final String DEFAULTIDOID = "defaultIdOid";
    public static final String DEFAS2IDOID = "defAS2IdOid";
    public static final String PCCOID = "pccOid";
    public static final String SCCOID = "sccOid";
    /**
     * HPROPS, PPROPS and STMS hold the serialized host, partner and scheduled-transmission
     * fragments; preSave writes them and hps, pps and sti read them back.
     */
    public static final String HPROPS = "hprops";
    public static final String PPROPS = "pprops";
    /**
     * Holds a Boolean; set(IProtocolGrammar) sets it to true and imp sets it from the isEnabled
     * attribute.
     */
    public static final String STATUS = "status";
    public static final String STMS = "stms";
    public static final String GRAMMAROID = "grammarOid";

    //key for transport protection credential
    public static final String TRANSPORTKEY = "Transport.transportIdentity";
    /**
     * getHeaderProtectionKey looks this name up among the protocol properties of the current
     * flavor and expects an OID string as its value.
     */
    public static final String HEADERPROTKEY = "Transport.headerIdentity";

    public static String getGlobalMoniker() {
        return MONIKER;
    }

    /**
     * Passes the parent participant, the type moniker and the alias to OmStoreItem.
     */
    public OmEnabledProtocol(OmParticipant p, String alias) {
        super(p, getGlobalMoniker(), alias);
    }

    public OmEnabledProtocol() {
        super(getGlobalMoniker());
    }

    protected String getMoniker() {
        return MONIKER;
    }

    public void setActive(boolean b) {
        setValue(STATUS, Boolean.valueOf(b));
    }

    public boolean isActive() {
        return getValueAsBoolean(STATUS);
    }

    /**
     * With no parent profile this returns an empty map. A HOST profile gets the host-bindings
     * values and any other flavor gets the partner-bindings values, each loading its fragment on
     * first use.
     */
    public Map getProperties() {
        IParticipant p = getProfile();
        return p == null ? MiscUtil.nullEmptyMap()
                : (BCEnumeration.sameAs(p.getFlavor(), BCParticipantCategory.HOST)
                        ? hps()
                        : pps()).getValues();
    }

    /**
     * Unlike getProperties, props() calls getProfile().getFlavor() directly, so a parent profile
     * must be present.
     */
    public IXmlFragList getProtocolFragList() {
        return props().getList();
    }

    public OmXmlFrag getProtocolPropertiesFrag() {
        return props();
    }

    /**
     * Returns null when the current flavor's fragment has no property of that name.
     */
    public IPropertyValue getPropertyByName(String prop) {
        return (IPropertyValue) getProperties().get(prop);
    }

    public ISchdTransmissionsInfo getSchdTransmissionsInfo() {
        return sti();
    }

    public IParticipant getProfile() {
        return (IParticipant) getParent();
    }

    public Map getTransports() {
        return getItems(R_OCS);
    }

    /**
     * Each outbound channel is cloned under the given parent and keyed by the clone's name, so
     * clones that share a name keep only the last one. The result is a new map and is not added to
     * this object's relations.
     */
    public Map cloneAvailableTransports(OmStoreItem parent) {
        Map ret = new HashMap();

        Iterator it = getTransports().values().iterator();

        while (it.hasNext()) {
            OmChannelInfo ci = (OmChannelInfo) it.next();
            ci = (OmChannelInfo) ci.clone(parent);
            ret.put(ci.getName(), ci);
        }

        return ret;
    }

    public void removeTransports() {
        delItems(R_OCS);
    }

    /**
     * Requires a grammar to be set, because getGrammar() is dereferenced. A transport type the
     * grammar does not support raises BCObjectModelException before anything is added, and
     * supported types are always created as OUTBOUND channels.
     */
    public IChannelInfo addTransport(String alias, BCTransportType t) {
        if (!getGrammar().isTransportSupported(t))
            throw new BCObjectModelException(
                    "Grammar does not support this type of transport: "
                            + t.toString());

        OmChannelInfo ci = OmUtil.createCI(this, alias, t,
                BCFlowDirection.OUTBOUND);
        addi(R_OCS, ci);
        return ci;
    }

    public IChannelInfo getTransportByName(String alias) {
        return (IChannelInfo) geti(R_OCS, alias);
    }

    public IChannelInfo[] getTransportAggregateByName(String name) {
        return null;
    }

    /**
     * A null alias or an unknown name does nothing. The constraint test object is built only for
     * what its constructor does, and it runs before the relation entry is deleted.
     */
    public void removeTransportByName(String alias) {
        IChannelInfo ci = alias == null ? null : getTransportByName(alias);
        if (ci != null) {
            // check constraint
            new OmItemConstraintTest((SOStore) getItemStore(),
                    (OmStoreItem) ci);
            deli(R_OCS, alias);
        }
    }

    /**
     * Removal goes by the channel's name, so any channel registered under that name is removed.
     */
    public void removeTransport(IChannelInfo ci) {
        if (ci != null)
            removeTransportByName(ci.getName());
    }

    public Map getRoleBindings() {
        return getItems(R_RBS);
    }

    public IRoleBinding getRoleBindingByName(String rn) {
        return (IRoleBinding) geti(R_RBS, rn);
    }

    /**
     * The binding is named after the role, and the role must be an OmRole for the cast to succeed.
     */
    public IRoleBinding addRoleBinding(IRole r) {
        OmRoleBinding rb = (OmRoleBinding) addi(R_RBS, r.getName());
        rb.setRole((OmRole) r);
        return rb;
    }

    public void removeRoleBindingByName(String rn) {
        deli(R_RBS, rn);
    }

    public void removeRoleBinding(IRoleBinding r) {
        if (r != null)
            removeRoleBindingByName(r.getName());
    }

    public void removeRoleBindings() {
        delItems(R_RBS);
    }

    /**
     * The default, AS2 and DUNS domain ids are three separate single-valued relations, which imp
     * and exp map to the _domId, _as2Id and _dunsId attributes.
     */
    public void setDefaultDomainId(IDomainId dom) {
        seti(R_DID, dom);
    }

    public IDomainId getDefaultDomainId() {
        return (IDomainId) geti(R_DID);
    }

    public void setDefaultAS2DomainId(IDomainId dom) {
        seti(R_AS2, dom);
    }

    public IDomainId getDefaultAS2DomainId() {
        return (IDomainId) geti(R_AS2);
    }

    public void setDefaultDunsDomainId(IDomainId dom) {
        seti(R_DUNS, dom);
    }

    public IDomainId getDefaultDunsDomainId() {
        return (IDomainId) geti(R_DUNS);
    }

    /**
     * Stores the grammar relation and marks the protocol active. hps, pps and sti read their
     * metadata from this grammar, so it must be set before any fragment is first loaded.
     */
    public void set(IProtocolGrammar pg) {
        IParticipant p = getProfile();

        IDomainId id0 = null;

        seti(R_GM, pg);

        setValue(STATUS, Boolean.TRUE);
    }

    public IProtocolGrammar getGrammar() {
        return (IProtocolGrammar) geti(R_GM);
    }

    public OmXmlFrag getHostPropertiesFrag() {
        return hps();
    }

    public OmXmlFrag getPartnerPropertiesFrag() {
        return pps();
    }

    /**
     * Only fragments that are cached (non-null) are serialized. A fragment that was never loaded
     * keeps whatever bytes are already stored under its key.
     */
    public void preSave(SOStore con) {
        if (mSTI != null)
            setValue(STMS, StringUtil.stringToBytes(OmUtil.wrapBCPreamble(mSTI
                    .getFrag().toStore())));
        if (m_hps != null)
            setValue(HPROPS, StringUtil.stringToBytes(OmUtil.wrapBCPreamble(m_hps
                    .toStore())));
        if (m_pps != null)
            setValue(PPROPS, StringUtil.stringToBytes(OmUtil.wrapBCPreamble(m_pps
                    .toStore())));
    }

    /**
     * Synchronizes the email relation with a comma- or semicolon-separated list, and only while
     * the parent profile is locked. Example: stored a and b with input "b;c" gives in = {b, c}; a
     * goes to out and b is removed from in, so a is deleted and c is added. A null or empty input
     * deletes every moniker.
     */
    public void setInboundEmailMonikers(String emails) {
        IParticipant p = getProfile();

        // profile has to be locked
        if (p == null || !p.isLocked())
            return;

        Map out = new HashMap();
        Map in = new HashMap();
        if (StringUtils.isNotEmpty(emails)) {
            // Inputs are normalized and used as map keys, so duplicates collapse to one entry.
            // Stored addresses are compared exactly as returned by getEmailAddress.
            String[] ids = StringUtils.split(emails, ",;");
            for (int i = 0; i < ids.length; i++)
                in.put(OmUtil.normalizeEmail(ids[i]), null);
        }

        if (in.size() == 0) {
            delItems(R_EMAILS);
            return;
        }

        // Names to delete are collected in out and deleted only after this loop, so the relation
        // is not changed while its values are being iterated.
        Iterator it = getItems(R_EMAILS).values().iterator();
        while (it.hasNext()) {
            OmEmailMoniker em = (OmEmailMoniker) it.next();
            String n = em.getEmailAddress();
            if (in.containsKey(n)) {
                in.remove(n);
            } else {
                out.put(em.getName(), null);
            }
        }

        it = out.keySet().iterator();
        while (it.hasNext()) {
            String n = (String) it.next();
            deli(R_EMAILS, n);
        }

        it = in.keySet().iterator();
        while (it.hasNext()) {
            String n = (String) it.next();
            addInboundEmailMoniker(n);
        }
    }

    public void getFilteredTransports(String protocol) {

    }

    /**
     * Blank addresses are ignored. Each moniker is added under the name "Unnamed" and then linked
     * to the profile, the address and the current grammar.
     */
    private void addInboundEmailMoniker(String email) {
        if (StringUtils.isEmpty(email))
            return;

        OmEmailMoniker em = (OmEmailMoniker) addi(R_EMAILS, "Unnamed");
        em.setParticipant(getProfile());
        em.setEmailAddress(email);
        em.setGrammar(getGrammar()); //grammar needs to be explicit...
    }

    public String getInboundEmailMonikersAsString() {
        String[] ids = getInboundEmailMonikers();
        return ids == null ? "" : StringUtils.join(ids, ",");
    }

    /**
     * Monikers whose address is empty are left out. The array order follows the relation map's
     * iteration order.
     */
    public String[] getInboundEmailMonikers() {
        List ret = new ArrayList();
        Iterator it = null;

        it = getItems(R_EMAILS).values().iterator();
        while (it.hasNext()) {
            OmEmailMoniker em = (OmEmailMoniker) it.next();
            String n = em.getEmailAddress();
            if (StringUtils.isNotEmpty(n))
                ret.add(n);
        }

        return (String[]) ret.toArray(new String[0]);
    }

    /**
     * Keys are the addresses, so if two monikers share an address the later one wins. The returned
     * map is a read-only view.
     */
    public Map getInboundEmailMonikersMap() {
        Map ret = new HashMap();
        Iterator it = null;

        it = getItems(R_EMAILS).values().iterator();
        while (it.hasNext()) {
            OmEmailMoniker em = (OmEmailMoniker) it.next();
            String n = em.getEmailAddress();
            if (StringUtils.isNotEmpty(n))
                ret.put(n, em);
        }

        return UnmodifiableMap.decorate(ret);
    }

    /**
     * Like setInboundEmailMonikers, this does nothing unless the profile is locked. The argument
     * is normalized, then only the first moniker with an equal address is deleted, and no match is
     * a no-op.
     */
    public void removeInboundEmailMoniker(String email) {
        IParticipant p = getProfile();

        // profile has to be locked
        if (p == null || !p.isLocked())
            return;

        String n = null;
        email = OmUtil.normalizeEmail(email);
        Iterator it = getItems(R_EMAILS).values().iterator();
        while (it.hasNext()) {
            OmEmailMoniker em = (OmEmailMoniker) it.next();
            if (ObjectUtils.equals(em.getEmailAddress(), email)) {
                n = em.getName();
                break;
            }
        }

        if (n != null)
            deli(R_EMAILS, n);
    }

    /**
     * Mutates the caller's map by setting "exclude" to this item's owner OID, so that owner's
     * profile can be left out of the list. The overload below differs only in which repository
     * supplies the profile store.
     */
    public OIDList getParticipantProfileList(Map map) {
        map.put("exclude", getOwnerOid());
        return getItemStore().getRepository().getPProfileStore()
                .getParticipantProfileList(map);
    }

    public OIDList getParticipantProfileList(IRepository repo, Map map) {
        map.put("exclude", getOwnerOid());
        return repo.getPProfileStore().getParticipantProfileList(map);
    }

    /**
     * Sets the same "exclude" key as getParticipantProfileList before asking for names instead of
     * OIDs.
     */
    public List getParticipantProfileNameList(Map map) {
        map.put("exclude", getOwnerOid());
        return getItemStore().getRepository().getPProfileStore()
                .getParticipantProfileNameList(map);
    }

    public List getParticipantProfileNameList(IRepository repo, Map map) {
        map.put("exclude", getOwnerOid());
        return repo.getPProfileStore().getParticipantProfileNameList(map);
    }

    //for azn credentials.
    public Object[] getAuthenticationIdentityMap() {

        // Requires a parent profile. The result is "None" followed by the names of its private key
        // credentials, in the credential map's order.
        IParticipant party = getProfile();
        Map m = party.getCredentials();
        List list = new ArrayList();
        Iterator it = null;

        list.add("None");
        it = m.values().iterator();
        while (it.hasNext()) {
            ICredential c = (ICredential) it.next();
            // only private key 
            if (c instanceof IPrivateKeyCredential) {
                list.add(c.getName());
            }
        }

        return list.toArray(new String[0]);
    }

    // ssh private keys (dss or rsa)
    public Object[] getSshPrivateKeyMap() {

        IParticipant party = getProfile();
        Map m = party.getCredentials();
        List list = new ArrayList();
        Iterator it = null;

        list.add("None");
        it = m.values().iterator();
        while (it.hasNext()) {
            ICredential c = (ICredential) it.next();
            // only private key 
            if (c instanceof ISshPrivateKeyCredential) {
                if ("ssh-dss"
                        .equals(((ISshPrivateKeyCredential) c).getAlgorithm())
                        || "ssh-rsa".equals(((ISshPrivateKeyCredential) c)
                                .getAlgorithm()))
                    list.add(c.getName());
            }
        }

        return list.toArray(new String[0]);
    }

    /**
     * The same list restricted to "ssh-dss" keys.
     */
    public Object[] getSshDsaPrivateKeyMap() {
        IParticipant party = getProfile();
        Map m = party.getCredentials();
        List list = new ArrayList();
        Iterator it = null;

        list.add("None");
        it = m.values().iterator();
        while (it.hasNext()) {
            ICredential c = (ICredential) it.next();
            // only private key 
            if (c instanceof ISshPrivateKeyCredential
                    && "ssh-dss".equals(((ISshPrivateKeyCredential) c)
                            .getAlgorithm())) {
                list.add(c.getName());
            }
        }

        return list.toArray(new String[0]);
    }

    /**
     * The same list restricted to "ssh-rsa" keys.
     */
    public Object[] getSshRsaPrivateKeyMap() {
        IParticipant party = getProfile();
        Map m = party.getCredentials();
        List list = new ArrayList();
        Iterator it = null;

        list.add("None");
        it = m.values().iterator();
        while (it.hasNext()) {
            ICredential c = (ICredential) it.next();
            // only private key 
            if (c instanceof ISshPrivateKeyCredential
                    && "ssh-rsa".equals(((ISshPrivateKeyCredential) c).getAlgorithm())) {
                list.add(c.getName());
            }
        }

        return list.toArray(new String[0]);
    }

    /**
     * The "None" entry is put into the name map, so where it appears among the returned values
     * depends on that map's ordering.
     */
    public Object[] getTransportListByProtocol(Map map) {
        QueryTransport qt = new QueryTransport(map, this);
        OIDNameMap nm = qt.getAsNameMap();
        nm.put("None", "None");
        return nm.values().toArray(new Object[0]);
    }

    public Object[] getTransportListByProtocol(IRepository repo, Map map) {
        return getTransportListByProtocol(map);
    }

    /**
     * Returns the value stored under the map's first key, or "None" when the query finds no
     * transport.
     */
    public String getDefaultTransportListByProtocol(Map map) {
        QueryTransport qt = new QueryTransport(map, this);
        OIDNameMap nm = qt.getAsNameMap();
        if (nm.size() <= 0)
            return "None";
        String fkey = (String) nm.firstKey();
        return (String) nm.get(fkey);
    }

    public String getDefaultTransportListByProtocol(IRepository repo, Map map) {
        return getDefaultTransportListByProtocol(map);
    }

    /**
     * Lists "None" plus every certificate credential of the parent profile; neither argument is
     * read.
     */
    public Object[] getCertificateLists1(IRepository repo, Map map) {

        IParticipant party = getProfile();
        Map m = party.getCredentials();
        List list = new ArrayList();
        Iterator it = null;

        list.add("None");
        it = m.values().iterator();
        while (it.hasNext()) {
            ICredential c = (ICredential) it.next();
            if (c instanceof ICertificateCredential) { // all certs 
                list.add(c.getName());
            }
        }
        return list.toArray(new String[0]);
    }

    public String getDefaultCertificateLists1(IRepository repo, Map map) {
        return "None";
    }

    public static String getDefaultCertificateLists1(IRepository repo) {
        return "None";
    }

    /**
     * QueryCertificates filters key store items only by this item's owner OID; the map argument is
     * not read by it.
     */
    public Object[] getCertificateLists(Map map) {
        QueryCertificates qc = new QueryCertificates(map, getOwnerOid());
        OIDNameMap nm = qc.getAsNameMap();
        nm.put("None", "None");
        return nm.values().toArray(new Object[0]);
    }

    /**
     * Picks the value under the first key of the query result, falling back to "None" when there
     * are no items.
     */
    public String getDefaultCertificateLists(Map map) {
        QueryCertificates qc = new QueryCertificates(map, getOwnerOid());
        OIDNameMap nm = qc.getAsNameMap();
        if (nm.size() <= 0)
            return "None";
        String fkey = (String) nm.firstKey();
        return (String) nm.get(fkey);
    }

    public Object[] getCertificateLists(IRepository repo, Map map) {
        return getCertificateLists(map);
    }

    public String getDefaultCertificateLists(IRepository repo, Map map) {
        return getDefaultCertificateLists(map);
    }

    public void setPartnerClassificationCode(IPartnerCCode c) {
        seti(R_PCC, c);
    }

    public IPartnerCCode getPartnerClassificationCode() {
        return (IPartnerCCode) geti(R_PCC);
    }

    public void setSupplyChainCode(ISupplyCCode c) {
        seti(R_SCC, c);
    }

    public ISupplyCCode getSupplyChainCode() {
        return (ISupplyCCode) geti(R_SCC);
    }

    /**
     * Requires a non-null key, whose OID string is stored under HEADERPROTKEY.
     */
    public void setHeaderProtectionKey(IPrivateKeyCredential key) {
        setValue(HEADERPROTKEY, key.getOidAsString());
    }

    /**
     * The OID is resolved in the repository key store. The profile's credential of that item's
     * name must carry the same OID, otherwise null is returned. Example: OID k1 names item "sig";
     * if the profile's "sig" has OID k2, the result is null.
     */
    public IPrivateKeyCredential getHeaderProtectionKey() {
        IPropertyValue pv = getPropertyByName(HEADERPROTKEY);
        String oid = pv != null ? (String) pv.getValue() : null;

        if (oid == null || "".equals(oid))
            return null;

        IKeyStore ks = getItemStore().getRepository().getKeyStore();
        IKeyStoreItem ksi = ks.getItemByOid(oid);
        if (ksi != null) {
            String kname = ksi.getName();

            ksi = getProfile().getCredentialByName(kname);

            if (ksi == null || !ksi.getOidAsString().equals(oid))
                return null;

            return (IPrivateKeyCredential) ksi;
        }
        return null;
    }

    /**
     * Replaces both fragments with default ones from the grammar metadata. Because preSave writes
     * non-null fragments, the next save overwrites the stored host and partner values.
     */
    public void resetProtocolProperties() {
        resetHPs();
        resetPPs();
        setModified(true);
    }

    /**
     * When the grammar does not support scheduled transmission, mSTI and the modified flag are
     * left unchanged.
     */
    public void resetSTIProperties() {
        if (getGrammar().getProtocolSettingsMeta()
                .isScheduledTransmissionSupported()) {
            OmXmlFrag f = new OmXmlFrag(this,
                    (OmXsiTypeDef) getGrammar().getSchdTransmissionMeta());
            mSTI = new OmSchdTransmissionsInfo(f, this);
            setModified(true);
        }
    }

    /**
     * Drops the cached fragments so they are rebuilt from the merged values. props() reloads only
     * the current flavor's fragment, and the other one reloads on its first access.
     */
    protected void postSubsume(MDynaObj other) {
        m_pps = null;
        m_hps = null;
        mSTI = null;

        props();
        sti();
    }

    private void resetHPs() {
        m_hps = new OmXmlFrag(this,
                (OmXsiTypeDef) getGrammar().getHostBindingsMeta());
    }

    private void resetPPs() {
        m_pps = new OmXmlFrag(this,
                (OmXsiTypeDef) getGrammar().getPartnerBindingsMeta());
    }

    /**
     * Double-checked lazy load: the unlocked fast path returns the cached fragment. Otherwise a
     * default fragment is built from the grammar's partner metadata and filled from PPROPS when
     * those bytes are non-empty; it is fully parsed before being assigned.
     */
    private OmXmlFrag pps() {
        if (m_pps != null)
            return m_pps;

        synchronized (this) {
            if (m_pps == null) {
                OmXmlFrag x = new OmXmlFrag(this,
                        (OmXsiTypeDef) getGrammar().getPartnerBindingsMeta());

                byte[] b = getValueAsBytes(PPROPS);
                if (!MiscUtil.isEmptyArray(b)) {
                    x.parse(CompressionUtil.getBytesAsStream(b));
                }

                m_pps = x;
            }
        }
        return m_pps;
    }

    /**
     * Same scheme as pps, using the host-bindings metadata and the HPROPS bytes.
     */
    private OmXmlFrag hps() {
        if (m_hps != null)
            return m_hps;

        synchronized (this) {
            if (m_hps == null) {
                OmXmlFrag x = new OmXmlFrag(this,
                        (OmXsiTypeDef) getGrammar().getHostBindingsMeta());

                byte[] b = getValueAsBytes(HPROPS);
                if (!MiscUtil.isEmptyArray(b)) {
                    x.parse(CompressionUtil.getBytesAsStream(b));
                }

                m_hps = x;
            }
        }
        return m_hps;
    }

    private OmXmlFrag props() {
        return getProfile().getFlavor() == BCParticipantCategory.HOST
                ? hps()
                : pps();
    }

    /**
     * Returns null when the grammar does not support scheduled transmission. imp, exp and
     * getSchdTransmissionsInfo callers must therefore allow a null result.
     */
    private OmSchdTransmissionsInfo sti() {
        if (mSTI != null)
            return mSTI;

        synchronized (this) {
            if ((mSTI == null)
                    && getGrammar().getProtocolSettingsMeta()
                            .isScheduledTransmissionSupported()) {
                OmXmlFrag f = new OmXmlFrag(this,
                        (OmXsiTypeDef) getGrammar().getSchdTransmissionMeta());
                byte[] b = getValueAsBytes(STMS);
                if (!MiscUtil.isEmptyArray(b)) {
                    f.parse(CompressionUtil.getBytesAsStream(b));
                }

                OmSchdTransmissionsInfo x = new OmSchdTransmissionsInfo(f,
                        this);
                mSTI = x;
            }
        }
        return mSTI;
    }

    /**
     * These fragments stay null until first access, and postSubsume sets them back to null.
     */
    private OmXmlFrag m_hps;
    private OmXmlFrag m_pps;
    private OmSchdTransmissionsInfo mSTI;

    //relations:
    private final static String R_RBS = "rbs";
    private final static String R_GM = "grmr";
    /**
     * Relation holding the outbound channel infos created by addTransport.
     */
    private final static String R_OCS = "obcs";
    private final static String R_ICS = "ibcs";
    private final static String R_DID = "domid";
    private final static String R_AS2 = "as2id";
    private final static String R_DUNS = "dunsid";
    private final static String R_PCC = "pcc";
    private final static String R_SCC = "scc";
    private final static String R_EMAILS = "emails";

    /**
     * Finds active enabled protocols with the requested protocol name under the same owner, then
     * returns their active outbound channels. The input map supplies the protocol name under
     * MONIKER and the transport class under "clazz".
     */
    private class QueryTransport {
        private MUserDefined ud;
        private QSelect query;

        public QueryTransport(Map m, OmEnabledProtocol owner) {
            String protocol = (String) m
                    .get(OmEnabledProtocol.getGlobalMoniker());
            Object clazz = m.get("clazz"); // clazz may be a String, or a List with its content String
            mOwner = owner;
            init(protocol, mOwner.getOid(), clazz);
        }

        public QueryTransport(Map m) {
        }

        private OmEnabledProtocol mOwner;

        /**
         * Builds an AND query: nid equals the protocol name, status is true, and ownerOid equals
         * the owner's owner OID.
         */
        private void init(String protocol, String owner, Object clazz) {
            mprotocol = protocol;
            mTransType = clazz;
            ud = MModel.dft().getTypeByName(OmEnabledProtocol.getGlobalMoniker());
            query = SODataSource.dft().getConnection(ss()).createQuery();
            mprotocol = protocol;
            QSelector select = query.and();
            select.add(ud.getPropertyByName("nid"), mprotocol);
            select.add(ud.getPropertyByName("status"), new Boolean(true));
            select.add(ud.getPropertyByName("ownerOid"), mOwner.getOwnerOid());
            OmSyncNewHandler cb = new OmSyncNewHandler() {
                public void onLoad(MDynaObj currentlyAdded, List resultSet) {
                    for (int i = 0; i < m_filter.size(); i++) {
                    }
                }
            };

            query.setSyncNew(true, cb);
        }

        /**
         * Lists the matching protocol OIDs without nid sorting and hands them to getTransportList.
         */
        public OIDNameMap getAsNameMap() {
            OIDList olist = SODataSource.dft().getConnection(ss())
                    .listStoreOIDs(ud, query, SOStore.SORT_NID_NONE);

            return getTransportList(olist);
        }

        private String mprotocol = null;
        private Object mTransType;

        /**
         * A null protocol name or no matching protocol gives an empty map.
         */
        private OIDNameMap getTransportList(OIDList list) {
            if ((mprotocol == null) || (list.size() == 0)) {
                return MiscUtil.newOIDNameMap();
            }

            OIDNameMap map = MiscUtil.newOIDNameMap();
            QSelect equery = SODataSource.dft().getConnection(ss()).createQuery();
            QSelector select = equery.and();

            MUserDefined chan_ud = MModel.dft().getTypeByName(
                    OmChannelInfo.getGlobalMoniker());

            // The channel owner condition is added only when exactly one protocol matched; with
            // two or more matches no owner condition is set.
            if (list.size() == 1) {
                select.add(chan_ud.getPropertyByName("ownerOid"), list.get(0));
            }

            // Channels must also have state equal to 1 and an OUTBOUND direction.
            select.add(chan_ud.getPropertyByName("state"), new Integer(1));
            select.add(chan_ud.getPropertyByName("direction"),
                    BCFlowDirection.OUTBOUND.toString());

            OmSyncNewHandler cb = new OmSyncNewHandler() {
                public void onLoad(MDynaObj currentlyAdded, List resultSet) {
                    for (int i = 0; i < m_filter.size(); i++) {
                    }
                }
            };

            // A String class adds one equality condition. A List is converted to strings, placed
            // in an OR selector and registered as callback filters; for example ["A","B"] gives
            // flavors {"A","B"}. Any other value, including null, adds no class condition.
            if (mTransType instanceof String) { // attribute as TransportType
                select.add(chan_ud.getPropertyByName("clazz"),
                        (String) mTransType);
            } else if (mTransType instanceof List) { // transportType is a list. 
                List l = (List) mTransType;
                QSelector or = equery.or();
                Object[] flavors = new String[l.size()];
                // generate flavors from list
                for (int i = 0; i < l.size(); i++) {
                    flavors[i] = l.get(i).toString(); // String
                }
                or.add(chan_ud.getPropertyByName("clazz"), flavors);

                for (int i = 0; i < flavors.length; i++) {
                    cb.addFilter(flavors[i]);
                }
            }

            equery.setSyncNew(true, cb);

            return SODataSource.dft().getConnection(ss())
                    .mapStoreOIDNames(chan_ud, equery);
        }

    }

    /**
     * Queries key store items, filtered by owner OID only when one is given; an empty owner
     * matches items of every owner.
     */
    private class QueryCertificates {
        private MUserDefined ud;
        private QSelect query;

        public QueryCertificates(Map map, String owner) {
            init(owner);
        }

        private void init(String owner) {
            ud = MModel.dft().getTypeByName(OmKeyStoreItem.getGlobalMoniker());

            query = SODataSource.dft().getConnection(ss()).createQuery();

            QSelector select = query.and();

            if (StringUtils.isNotEmpty(owner))
                select.add(ud.getPropertyByName("ownerOid"), owner);

            OmSyncNewHandler cb = new OmSyncNewHandler() {
                public void onLoad(MDynaObj currentlyAdded, List resultSet) {
                    for (int i = 0; i < m_filter.size(); i++) {
                    }
                }
            };

            query.setSyncNew(true, cb);
        }

        public OIDNameMap getAsNameMap() {
            return SODataSource.dft().getConnection(ss())
                    .mapStoreOIDNames(ud, query);
        }

        public OIDList getAsOIDList(int nidSortOrder) {
            return SODataSource.dft().getConnection(ss())
                    .listStoreOIDs(ud, query, nidSortOrder);
        }
    }

    //import support
    public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
        // put stuff from descriptor into local properties
        Element impElem = (Element) descr.getDescriptor();
        String desc = impElem.getAttribute("desc"); // optional
        String as2 = impElem.getAttribute("_as2Id"); // optional
        String duns = impElem.getAttribute("_dunsId"); // optional
        String did = impElem.getAttribute("_domId"); // optional
        String email = impElem.getAttribute("_emailMonikers"); // optional
        String pcc = impElem.getAttribute("_pcc"); // optional
        String scc = impElem.getAttribute("_scc"); // optional

        OmParticipant party = (OmParticipant) descr.getImporter();
        IPProfileStore store = getItemStore().getRepository().getPProfileStore();

        // A missing partner classification code is created in the catalog. A creation failure
        // becomes BCObjectModelException, whereas a supply chain code below is created without
        // that wrapping.
        if (StringUtils.isNotBlank(pcc)) {
            IPartnerCCode obj = store.getPartnerCCodeCatalog()
                    .getPartnerClassificationCodeByName(pcc);
            // if the PCC isn't found, create it on the fly.
            if (obj == null) {
                try {
                    obj = store.getPartnerCCodeCatalog()
                            .addPartnerClassificationCode(pcc);
                } catch (Exception e) {
                    throw new BCObjectModelException(
                            "Cannot create partner classification code: "
                                    + pcc);
                }
            }
            setPartnerClassificationCode(obj);
        }
        if (StringUtils.isNotBlank(scc)) {
            ISupplyCCode obj = store.getSupplyCCodeCatalog()
                    .getSupplyChainCodeByName(scc);
            // if the SCC isn't found, create it on the fly.
            if (obj == null) {
                obj = store.getSupplyCCodeCatalog().addSupplyChainCode(scc);
            }
            setSupplyChainCode(obj);
        }

        // Domain ids are looked up by name on the importing participant, not on this item's
        // parent.
        if (StringUtils.isNotBlank(as2))
            setDefaultAS2DomainId(party.getDomainIdByName(as2));
        if (StringUtils.isNotBlank(duns))
            setDefaultDunsDomainId(party.getDomainIdByName(duns));
        if (StringUtils.isNotBlank(did))
            setDefaultDomainId(party.getDomainIdByName(did));

        setDescription(desc);
        // The email monikers change only if the profile is locked at this point.
        setInboundEmailMonikers(email);
        // Any isEnabled value other than exactly "false", including a missing attribute, makes the
        // protocol active.
        setActive(!"false".equals(impElem.getAttribute("isEnabled")));

        OmXmlFrag hFrag = getHostPropertiesFrag();
        OmXmlFrag pFrag = getPartnerPropertiesFrag();
        OmSchdTransmissionsInfo transFrag = (OmSchdTransmissionsInfo) getSchdTransmissionsInfo();
        // The descriptor must contain Properties and PublicTransports elements, because both are
        // dereferenced without a null check.
        Element n = (Element) impElem.getElementsByTagName("Properties")
                .item(0);
        Element hpb = (Element) n.getElementsByTagName(
                "hostProtocolBindingDefs").item(0);
        Element pb = (Element) n.getElementsByTagName("protocolBindingDefs")
                .item(0);
        Element st = (Element) n.getElementsByTagName("ScheduledTransmission")
                .item(0);

        IMigrationController mc = descr.getMigrationController();

        // Parallel arrays: index 0 is host bindings, 1 is partner bindings, 2 is scheduled
        // transmission. Both binding fragments are filled whatever the profile's flavor.
        Element[] props = { hpb, pb, st };
        OmXmlFrag[] frags = { hFrag, pFrag,
                transFrag == null ? null : transFrag.getFrag() };

        for (int i = 0; i < props.length; i++) {
            Element e0 = props[i];
            if (e0 != null) {
                NodeList nl = e0.getElementsByTagName("Property");
                for (int ps = 0; ps < nl.getLength(); ps++) {
                    Element p = (Element) nl.item(ps);

                    // Each Property's _id selects the fragment value, and its value and _xptr
                    // strings are applied to it.
                    String id = p == null ? null : p.getAttribute("_id");
                    String value = p == null ? null
                            : p.getAttribute("value");
                    String xptr = p == null ? null : p.getAttribute("_xptr");

                    OmXmlFrag f0 = frags[i];
                    OmPropertyValue vv = f0 == null ? null
                            : (OmPropertyValue) f0.getValueByName(id);

                    // A migration controller may claim the property. It then returns the target
                    // names in list, and the value is applied to each one that exists, so one old
                    // property can feed renamed or several new properties.
                    if (mc != null) {
                        LinkedList<String> list = new LinkedList<String>();
                        boolean handled = mc.processProtocolProperty(
                                getName(), vv, id, value, xptr, list);
                        if (handled) {
                            for (String pr0 : list) {
                                vv = (OmPropertyValue) f0
                                        .getValueByName(pr0);
                                if (vv != null)
                                    vv.setValueFromXml(value, xptr);
                            }
                            // A change to ScheduledDates triggers resync on the transmissions
                            // info, on both the migration path and the default path.
                            if ("ScheduledDates".equals(id)
                                    && transFrag != null)
                                transFrag.resync();
                            continue;
                        }
                    }

                    // Properties whose _id has no matching value in the fragment are skipped.
                    if (vv != null) {
                        vv.setValueFromXml(value, xptr);
                        if ("ScheduledDates".equals(id) && transFrag != null)
                            transFrag.resync();
                    }
                }
            }
        }

        // embedded role bindings are imported through the role catalog
        Element rbs = (Element) impElem.getElementsByTagName("RoleBindings")
                .item(0);
        // The role catalog reads this object and the RoleBindings element from the descriptor, so
        // the descriptor is set just before that call and reset to this afterwards.
        descr.setDescriptor(new Object[] { this, rbs });
        store.getRoleCatalog().imp(reader, descr); //import role-binding just like roles

        // embedded transports: add each missing one and call .imp()
        descr.setDescriptor(this);
        Element trpsElem = (Element) impElem.getElementsByTagName(
                "PublicTransports").item(0);
        NodeList trps = trpsElem.getChildNodes();
        // Only element children are considered. A transport whose _id already exists is skipped
        // rather than updated; a new one goes through addTransport, which checks grammar support,
        // and gets its own element as descriptor before its imp.
        for (int i = 0; i < trps.getLength(); i++) {
            if (!(trps.item(i) instanceof Element))
                continue;
            Element trp = (Element) trps.item(i);
            String id = trp.getAttribute("_id");
            String t = trp.getAttribute("_type");

            if (getTransportByName(id) == null) {
                descr.setDescriptor(trp);
                addTransport(id, BCTransportType.fromString(t)).imp(reader,
                        descr);
            }
        }
    }

    //export support
    public Element exp(Element element, XDesc descr) throws B2BException {
        IDomainId did;
        Element rootElem = getExportRoot(element, "Protocol");

        rootElem.setAttribute("_id", getName());
        rootElem.setAttribute("desc", getDescription());
        rootElem.setAttribute("isEnabled", isActive() ? "true" : "false");

        did = getDefaultAS2DomainId();
        if (did != null)
            rootElem.setAttribute("_as2Id", did.getName());
        IDomainId dunsid = getDefaultDunsDomainId();
        if (dunsid != null)
            rootElem.setAttribute("_dunsId", dunsid.getName());
        did = getDefaultDomainId();
        if (did != null)
            rootElem.setAttribute("_domId", did.getName());

        String monis = getInboundEmailMonikersAsString();
        if (monis != null)
            rootElem.setAttribute("_emailMonikers", monis);

        IPartnerCCode pcc = getPartnerClassificationCode();
        if (pcc != null)
            rootElem.setAttribute("_pcc", pcc.getName());
        ISupplyCCode scc = getSupplyChainCode();
        if (scc != null)
            rootElem.setAttribute("_scc", scc.getName());

        Element propsElem = (Element) rootElem.appendChild(getExportRoot(
                rootElem, "Properties"));
        // Only the current flavor's fragment is exported. The outer loop runs at most once because
        // the inner loop drains the iterator, and no bindings element is added when there are no
        // properties.
        Iterator<IPropertyValue> itp = getProperties().values().iterator();
        while (itp != null && itp.hasNext()) {
            String name = getProfile().getFlavor() == BCParticipantCategory.HOST
                    ? "hostProtocolBindingDefs"
                    : "protocolBindingDefs";
            Element propElem = (Element) propsElem.appendChild(getExportRoot(
                    rootElem, name));
            while (itp.hasNext())
                itp.next().exp(propElem, descr);
        }

        OmSchdTransmissionsInfo si = (OmSchdTransmissionsInfo) getSchdTransmissionsInfo();
        OmXmlFrag f = si == null ? null : si.getFrag();
        Map m = f == null ? null : f.getValues();
        itp = m == null ? null : m.values().iterator();
        // The ScheduledTransmission element is appended even when sti() returns null, in which
        // case it stays empty.
        Element propElem = (Element) propsElem.appendChild(getExportRoot(
                rootElem, "ScheduledTransmission"));
        while (itp != null && itp.hasNext())
            itp.next().exp(propElem, descr);

        // The RoleBindings and PublicTransports elements are always appended, each filled by the
        // children's own exp.
        propElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
                "RoleBindings"));
        Iterator<IStoreItem> it = getRoleBindings().values().iterator();
        while (it != null && it.hasNext()) {
            it.next().exp(propElem, descr);
        }

        propElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
                "PublicTransports"));
        it = getTransports().values().iterator();
        while (it != null && it.hasNext()) {
            it.next().exp(propElem, descr);
        }

        // With a null parent element the root is only returned, not attached.
        if (element != null)
            element.appendChild(rootElem);
        return rootElem;
    }

}
