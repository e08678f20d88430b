/*
 * Manages participant profiles (hosts, partners, gateway servers and templates) held in an
 * SOStore: lookups by name, oid, domain id and e-mail, listing with name patterns and protocol
 * filters, creation, renaming, copying and deletion. Most operations build a QSelect from property
 * names of a model type taken from MModel.dft() and hand it to the store. The inner QueryProfiles
 * class holds one query and turns its result into OID lists, name maps or object maps, filtering
 * afterwards by enabled protocol or domain type. Edit and delete locks are first checked against
 * the repository's user access context. FTP poller configurations are gathered from host
 * agreements and cached per server instance. Import reads hosts.xml and then partners.xml, and
 * export writes partners.xml and then hosts.xml, with periodic commits or flushes.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCBadParamException;
import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.common.BCNameUsedException;
import com.tibco.ax.fw.cfg.common.BCObjectLockException;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IAdjustableStoreItemList;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IFtpsTransport;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantSubCat;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreementCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocationCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IDomainIdCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IDomainTypeCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCodeCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.cfg.pprofiles.IRoleCatalog;
import com.tibco.ax.fw.cfg.pprofiles.ISecurityInfoCatalog;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCodeCatalog;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.db.DbRepository;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.ModuleDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.OIDList;
import com.tibco.ax.fw.store.OIDNameMap;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.Oid2Nid;
import com.tibco.ax.fw.util.audit.UACLogger;
import com.tibco.ax.fw.util.cfgix.ConfigIX;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.Source;
import com.tibco.ax.fw.util.cfgix.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.list.UnmodifiableList;
import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * Profile store implementation: OmHelper supplies the store access (sos(), m_store, getAnchor(),
 * getRepository()) and this class adds the participant-specific queries and import/export.
 */
public class OmPSHelper extends OmHelper implements IPProfileStore
{
    /**
     * Property key under which the repository holds this helper; the static helpers below fetch
     * the instance with this same string.
     */
    public static final String CID = "psHelper";

    /**
     * Hands the store to OmHelper; every query in this class runs against it through sos() or
     * m_store.
     */
    public OmPSHelper(SOStore sos)
    {
        super(sos);
    }

    /**
     * Refuses deletion when a user access context exists and lacks write rights for the item's
     * area, checking "Participants" for participants and "BizAgreements" for agreements. With no
     * access context both checks are skipped. The exception is thrown before the base lock is
     * taken, so a refused item is never marked for deletion. Any other kind of item goes straight
     * to the base class.
     */
    @Override
    public void lockForDelete(IContextItem p)
    {
        IUserAuthContext uac = getRepository().getUAC();
        boolean error = false;
        if (p instanceof IParticipant && uac != null)
        {
            if (!uac.canWrite("Participants"))
            {
                error = true;
            }
        }
        if (p instanceof IBizAgreement && uac != null)
        {
            if (!uac.canWrite("BizAgreements"))
            {
                error = true;
            }
        }
        if (error)
        {
            throw new BCObjectLockException("Cannot delete: read permission only");
        }
        super.lockForDelete(p);
    }

    /**
     * Unlike lockForDelete, a missing write right does not fail: the caller gets the object from
     * lockForReadOnlyEdit instead of an editable lock. Items that are neither participants nor
     * agreements, or calls made with no access context, always take the normal edit lock.
     */
    @Override
    public IContextItem lockForEdit(IContextItem p)
    {
        IUserAuthContext uac = getRepository().getUAC();
        if (p instanceof IParticipant && uac != null)
        {
            if (!uac.canWrite("Participants"))
            {
                return super.lockForReadOnlyEdit(p);
            }
        }
        if (p instanceof IBizAgreement && uac != null)
        {
            if (!uac.canWrite("BizAgreements"))
            {
                return super.lockForReadOnlyEdit(p);
            }
        }
        return super.lockForEdit(p);
    }

    @Override
    public void renameProfile(IParticipant p, String newName)
    {
        // A null profile is ignored silently, while a null or empty name is rejected with
        // BCBadParamException.
        if (p == null)
        {
            return;
        }

        if (StringUtils.isEmpty(newName))
        {
            throw new BCBadParamException("renameProfile", newName);
        }

        // The name is trimmed before comparing, so renaming "Acme" to " Acme " changes nothing.
        newName = newName.trim();
        if (p.getName().equals(newName))
        {
            return;
        }

        // A change of case alone (for example "Acme" to "ACME") skips the uniqueness lookup. Any
        // other new name is looked up, and the rename fails with BCNameUsedException only when a
        // different profile already holds it.
        if (!p.getName().equalsIgnoreCase(newName))
        {
            OmStoreItem ii = (OmStoreItem) getProfileByName(newName);
            if (ii != null && !p.equals(ii))
            {
                throw new BCNameUsedException(newName);
            }
        }

        ((OmParticipant) p).setName(newName);
    }

    @Override
    public IParticipant[] getParticipantsByDomainId(String domain, String hostID, String partnerID)
    {
        // Result slot 0 holds the host and slot 1 the partner. An empty domain leaves both null,
        // and unlike getProfilesByDomainId the flavor of the found profiles is not checked.
        IParticipant ret[] = new IParticipant[2];

        if (StringUtils.isNotEmpty(domain))
        {
            ret[1] = StringUtils.isEmpty(partnerID) ? null : getProfileByDomainId(domain, partnerID);
            ret[0] = StringUtils.isEmpty(hostID) ? null : getProfileByDomainId(domain, hostID);
        }

        return ret;
    }

    @Override
    public IParticipant[] getParticipantsByName(String host, String partner)
    {
        IParticipant ret[] = new IParticipant[2];

        // An empty host name falls back to the store's default host, while an empty partner name
        // leaves slot 1 null.
        ret[0] = StringUtils.isEmpty(host) ? getDefaultHost() : getProfileByName(host);
        ret[1] = StringUtils.isEmpty(partner) ? null : getProfileByName(partner);

        return ret;
    }

    @Override
    public IParticipant[] getParticipantsByEnabledProtocol(String[] protocols)
    {
        // Matches participants whose "subcat" property equals the string form of a
        // BCParticipantSubCat built from the given protocol names. The values of the resulting map
        // are copied into an array sized to the map.
        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmParticipant.getGlobalMoniker());
        MProperty subcatProp = ud.getPropertyByName("subcat");

        QSelect qry = sos().createQuery();
        QSelector sel = qry.and();
        sel.add(subcatProp, (new BCParticipantSubCat(protocols)).toString());

        Map parties = sos().findObjectsBy(ud, qry);
        return (IParticipant[]) parties.values().toArray(new IParticipant[parties.size()]);
    }

    @Override
    public IParticipant[] getProfilesByDomainId(String domain, String hostID, String partnerID)
    {
        // Same lookup as getParticipantsByDomainId, but each slot is filled only when the
        // profile's flavor fits it. A partner-ID that resolves to a host profile therefore leaves
        // slot 1 null.
        IParticipant ret[] = new IParticipant[2];
        IParticipant h = null;
        IParticipant p = null;

        if (StringUtils.isNotEmpty(domain))
        {
            p = StringUtils.isEmpty(partnerID) ? null : getProfileByDomainId(domain, partnerID);
            h = StringUtils.isEmpty(hostID) ? null : getProfileByDomainId(domain, hostID);
        }

        if (p != null)
        {
            if (BCEnumeration.sameAs(BCParticipantCategory.PARTNER, p.getFlavor()))
            {
                ret[1] = p;
            }
        }

        if (h != null)
        {
            if (BCEnumeration.sameAs(BCParticipantCategory.HOST, h.getFlavor()))
            {
                ret[0] = h;
            }
        }
        return ret;
    }

    @Override
    public IParticipant[] getProfilesByName(String host, String partner)
    {
        IParticipant ret[] = new IParticipant[2];
        IParticipant h = null;
        IParticipant p = null;

        // Empty host name falls back to the default host, and that host is still subject to the
        // HOST flavor check below.
        h = StringUtils.isEmpty(host) ? getDefaultHost() : getProfileByName(host);
        p = StringUtils.isEmpty(partner) ? null : getProfileByName(partner);

        if (p != null)
        {
            if (BCEnumeration.sameAs(BCParticipantCategory.PARTNER, p.getFlavor()))
            {
                ret[1] = p;
            }
        }

        if (h != null)
        {
            if (BCEnumeration.sameAs(BCParticipantCategory.HOST, h.getFlavor()))
            {
                ret[0] = h;
            }
        }

        return ret;
    }

    @Override
    public IParticipant getProfileByOid(String oid)
    {
        // A null oid returns null without querying. The query matches on oid alone, with no owner
        // restriction, unlike getProfileByName.
        if (oid == null)
        {
            return null;
        }
        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmParticipant.getGlobalMoniker());
        MProperty oidProp = ud.getPropertyByName("oid");

        QSelect qry = sos().createQuery();
        QSelector sel = qry.and();
        sel.add(oidProp, oid);

        return (IParticipant) sos().findObjectBy(ud, qry);
    }

    @Override
    public IParticipant getProfileByDomainId(String domain, String id)
    {
        // Resolves the domain type by name from the "DomainTypeCatalog" store property. If the
        // catalog returns null, the overload below returns null.
        OmDomainTypeCatalog cat = (OmDomainTypeCatalog) sos().getProperty("DomainTypeCatalog");
        return getProfileByDomainId(cat.getDomainTypeByName(domain), id);
    }

    @Override
    public IParticipant getProfileByDomainId(IDomainType dom, String id)
    {
        // Returns null when the domain type or the ID is missing.
        if (dom == null || id == null)
        {
            return null;
        }
        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmDomainId.getGlobalMoniker());
        MProperty domOidProp = ud.getPropertyByName("domOid");
        MProperty canonicalProp = ud.getPropertyByName("canonicalizedIdentity");

        QSelect qry = sos().createQuery();
        QSelector sel = qry.and();
        sel.add(domOidProp, dom.getOidAsString());
        // The ID is compared in the domain type's canonicalized form, so two spellings that
        // canonicalize to the same value find the same domain id record. The profile returned is
        // that record's owner.
        sel.add(canonicalProp, dom.canonicalize(id));

        OmDomainId domid = (OmDomainId) sos().findObjectBy(ud, qry);
        return domid == null ? null : domid.getProfile();
    }

    @Override
    public ListIterator<IParticipant> getProfilesByDomainId(String domlike, String idlike)
    {
        // QueryProfiles(idlike) selects domain id records by canonicalized identity, and
        // filterOIDListBy keeps the owner oids whose domain type name matches domlike. The
        // iterator then loads each profile by oid as it is reached. A null domlike yields an empty
        // iterator.
        return new ProfileIterator(new QueryProfiles(idlike).filterOIDListBy(domlike));
    }

    @Override
    public IParticipant getProfileByName(String alias)
    {
        // Null alias returns null.
        if (alias == null)
        {
            return null;
        }

        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmParticipant.getGlobalMoniker());
        MProperty ownerProp = ud.getPropertyByName("ownerOid");
        MProperty nidProp = ud.getPropertyByName("nid");

        QSelect qry = sos().createQuery();
        QSelector sel = qry.and();
        // The lookup is limited to profiles owned by this store's anchor and compares the alias
        // against the "nid" (name) property.
        sel.add(ownerProp, getAnchor().getOidAsString());
        sel.add(nidProp, alias);

        return (OmParticipant) sos().findObjectBy(ud, qry);
    }

    public String getProfileNameByOid(String oid)
    {
        // Resolves the name through the oid-to-name map for a query on this anchor's profiles with
        // that oid. An unknown oid gives null from the map lookup.
        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmParticipant.getGlobalMoniker());

        QSelect query = sos().createQuery();
        QSelector select = query.and();
        select.add(ud.getPropertyByName("ownerOid"), getAnchor().getOidAsString());
        select.add(ud.getPropertyByName("oid"), oid);

        return (String) sos().mapStoreOIDNames(ud, query).get(oid);
    }

    public List getProfilesByCategoryOids(BCParticipantCategory category)
    {
        // Non-template profiles of the one category, as unsorted oids.
        return new QueryProfiles(null, category).getAsOIDList(SOStore.SORT_NID_NONE);
    }

    @Override
    public Map getProfilesByCategory(BCParticipantCategory category)
    {
        // Values are loaded profiles keyed by name in a case-insensitive map, wrapped so callers
        // cannot modify it.
        return UnmodifiableMap.decorate((new QueryProfiles(null, category)).getAsObjMap());
    }

    @Override
    public Map getParticipantProfiles()
    {
        // Hosts and partners together; gateway servers and templates are not included.
        return UnmodifiableMap.decorate((new QueryProfiles(null, BCParticipantCategory.HOST, BCParticipantCategory.PARTNER)).getAsObjMap());
    }

    public OIDNameMap getParticipantNids()
    {
        return getParticipantNids((String) null);
    }

    public OIDNameMap getParticipantNids(String like)
    {
        // Oid-to-name map of non-template hosts and partners, optionally narrowed by a name
        // pattern; no protocol filter applies.
        return (new QueryProfiles(like, BCParticipantCategory.HOST, BCParticipantCategory.PARTNER)).getAsNameMap();
    }

    public OIDNameMap getParticipantNids(String like, String protocol, String exclude)
    {
        // Restricted to active, non-template partners (Boolean.TRUE sets the isActive criterion)
        // that have the named protocol enabled, minus the profile whose oid equals exclude. A null
        // protocol skips the protocol and exclude filters.
        return (new QueryProfiles(like, protocol, exclude, BCParticipantCategory.PARTNER, Boolean.TRUE)).getAsNameMap();
    }

    public static OIDNameMap getParticipantNids(IRepository repo, String like, String protocol, String exclude)
    {
        // The repository must be a DbRepository holding this helper under the "psHelper" property;
        // any other repository fails the cast.
        DbRepository dbrepo = (DbRepository) repo;
        OmPSHelper helper = (OmPSHelper) dbrepo.getProperty("psHelper");
        return helper.getParticipantNids(like, protocol, exclude);
    }

    public OIDNameMap getParticipantNids(Map map)
    {
        // The map carries the protocol under the OmEnabledProtocol moniker key, the name pattern
        // under "nid" and an owner oid to leave out under "exclude". A missing key becomes null,
        // and a null protocol turns off both protocol and exclude filtering.
        String protocol = (String) map.get(OmEnabledProtocol.getGlobalMoniker());
        String nid = (String) map.get("nid");
        String excludetp = (String) map.get("exclude");

        return getParticipantNids(nid, protocol, excludetp);
    }

    @Override
    public List getParticipantProfileNameList(Map map)
    {
        // Turns each oid/name pair into an Oid2Nid, in the map's iteration order.
        OIDNameMap nm = getParticipantNids(map);
        Iterator i = nm.entrySet().iterator();
        java.util.ArrayList l = new java.util.ArrayList();
        while (i.hasNext())
        {
            java.util.Map.Entry<String,String> e = (java.util.Map.Entry<String,String>) i.next();
            Oid2Nid o2n = new Oid2Nid(e.getKey());
            o2n.setNid(e.getValue());
            l.add(o2n);
        }
        return l;
    }

    public static List getParticipantProfileNameList(IRepository repo, Map map)
    {
        DbRepository dbrepo = (DbRepository) repo;
        OmPSHelper helper = (OmPSHelper) dbrepo.getProperty("psHelper");
        return helper.getParticipantProfileNameList(map);
    }

    public static OIDNameMap getParticipantNids(IRepository repo, Map m)
    {
        DbRepository dbrepo = (DbRepository) repo;
        OmPSHelper helper = (OmPSHelper) dbrepo.getProperty("psHelper");
        return helper.getParticipantNids(m);
    }

    @Override
    public OIDList getParticipantOids()
    {
        // Hosts and partners, unsorted and unfiltered by name.
        return getParticipantOids(null, SOStore.SORT_NID_NONE);
    }

    public OIDList getParticipantOids(String like)
    {
        return getParticipantOids(like, SOStore.SORT_NID_NONE);
    }

    public OIDList getParticipantOids(int nidSortOrder)
    {
        return getParticipantOids(null, nidSortOrder);
    }

    public OIDList getGatewayServerOids(String like, int nidSortOrder)
    {
        // Non-template gateway-server profiles matching the optional name pattern.
        return (new QueryProfiles(like, BCParticipantCategory.GS)).getAsOIDList(nidSortOrder);
    }

    @Override
    public OIDList getParticipantOids(String like, int nidSortOrder)
    {
        // nidSortOrder is passed through to the store listing, for example SOStore.SORT_NID_ASC or
        // SOStore.SORT_NID_NONE.
        return (new QueryProfiles(like, BCParticipantCategory.HOST, BCParticipantCategory.PARTNER)).getAsOIDList(nidSortOrder);
    }

    public OIDList getParticipantOids(String like, int nidSortOrder, BCParticipantCategory category)
    {
        return (new QueryProfiles(like, category)).getAsOIDList(nidSortOrder);
    }

    public OIDList getParticipantOids(String like, String protocol, String exclude, int nidSortOrder)
    {
        // Unlike getParticipantNids(like, protocol, exclude), this covers hosts as well as
        // partners and does not require profiles to be active.
        return (new QueryProfiles(like, protocol, exclude, BCParticipantCategory.HOST, BCParticipantCategory.PARTNER)).getAsOIDList(nidSortOrder);
    }

    @Override
    public IAdjustableStoreItemList getParticipantProfileList()
    {
        return getParticipantProfileList((String) null);
    }

    @Override
    public IAdjustableStoreItemList getPartnerProfileList(String like)
    {
        // Partner list sorted by name ascending.
        return getPartnerProfileList(like, SOStore.SORT_NID_ASC);
    }

    @Override
    public IAdjustableStoreItemList getHostProfileList(String like)
    {
        return getHostProfileList(like, SOStore.SORT_NID_ASC);
    }

    @Override
    public IAdjustableStoreItemList getParticipantProfileList(String like)
    {
        return getParticipantProfileList(like, SOStore.SORT_NID_ASC);
    }

    @Override
    public IAdjustableStoreItemList getGatewayServerProfileList(String like)
    {
        return getGatewayServerProfileList(like, SOStore.SORT_NID_ASC);
    }

    @Override
    public OIDList getParticipantProfileList(String protocol, String like)
    {
        // The arguments are swapped here: protocol comes first in this signature but second in the
        // overload it calls.
        return getParticipantProfileList(like, protocol, SOStore.SORT_NID_ASC);
    }

    @Override
    public OIDList getParticipantProfileList(Map map)
    {
        // Reads the same map keys as getParticipantNids(Map), but returns oids of hosts and
        // partners, active or not, sorted by name ascending.
        String protocol = (String) map.get(OmEnabledProtocol.getGlobalMoniker());
        String nid = (String) map.get("nid");
        String exclude = (String) map.get("exclude");
        return getParticipantOids(nid, protocol, exclude, SOStore.SORT_NID_ASC);
    }

    public static OIDList getParticipantProfileList(IRepository repo, Map map)
    {
        // Reaches the helper through the repository's profile store rather than the "psHelper"
        // property used by the other static helpers.
        return repo.getPProfileStore().getParticipantProfileList(map);
    }

    public OIDList getParticipantProfileList(String like, String protocol, int nidSortOrder)
    {
        // Protocol filter with no exclusion.
        return getParticipantOids(like, protocol, null, nidSortOrder);
    }

    @Override
    public IAdjustableStoreItemList getParticipantProfileList(String like, int nidSortOrder)
    {
        // Wraps the oid list in a list that resolves entries as participant-type store items.
        return new OmAdjustableStoreItemList(sos(), OmParticipant.getGlobalMoniker(), getParticipantOids(like, nidSortOrder));
    }

    public IAdjustableStoreItemList getPartnerProfileList(String like, int nidSortOrder)
    {
        return new OmAdjustableStoreItemList(sos(), OmParticipant.getGlobalMoniker(), getParticipantOids(like, nidSortOrder,
                BCParticipantCategory.PARTNER));
    }

    public IAdjustableStoreItemList getHostProfileList(String like, int nidSortOrder)
    {
        return new OmAdjustableStoreItemList(sos(), OmParticipant.getGlobalMoniker(), getParticipantOids(like, nidSortOrder,
                BCParticipantCategory.HOST));
    }

    public IAdjustableStoreItemList getGatewayServerProfileList(String like, int nidSortOrder)
    {
        return new OmAdjustableStoreItemList(sos(), OmParticipant.getGlobalMoniker(), getGatewayServerOids(like, nidSortOrder));
    }

    @Override
    public IAdjustableStoreItemList getPACatalogListForIds(OIDList oids)
    {
        // Wraps a caller-supplied oid list in the same way, without querying.
        return new OmAdjustableStoreItemList(sos(), OmParticipant.getGlobalMoniker(), oids);
    }

    @Override
    public ListIterator<IParticipant> getParticipantProfileIterator()
    {
        return getParticipantProfileIterator(null);
    }

    @Override
    public ListIterator<IParticipant> getParticipantProfileIterator(String like)
    {
        return new ProfileIterator(like);
    }

    /**
     * Walks an oid list and loads each participant with getProfileByOid only when it is reached,
     * so the profiles themselves are not held in memory up front.
     */
    private class ProfileIterator implements ListIterator<IParticipant>
    {
        public ProfileIterator(String like)
        {
            // Oids of non-template hosts and partners matching the name pattern.
            oids = getParticipantOids(like);
            iter = oids != null ? oids.listIterator() : null;
        }

        public ProfileIterator(OIDList oidlist)
        {
            oids = oidlist;
            iter = oids != null ? oids.listIterator() : null;
        }

        @Override
        public boolean hasNext()
        {
            // The oids check matters after remove(): iter still exists, but clearing oids ends the
            // iteration.
            return oids != null && iter.hasNext();
        }

        @Override
        public boolean hasPrevious()
        {
            return oids != null && iter.hasPrevious();
        }

        @Override
        public IParticipant next()
        {
            IParticipant p = null;
            if (oids != null)
            {
                // The empty loop body moves past oids whose profile can no longer be loaded. If
                // every remaining oid fails, next returns null even though hasNext was true, and
                // it also returns null at the end of the list instead of throwing.
                while (iter.hasNext() && (p = getProfileByOid((String) iter.next())) == null)
                    ;
            }
            return p;
        }

        @Override
        public IParticipant previous()
        {
            IParticipant p = null;
            if (oids != null)
            {
                // Same skipping as next, in the reverse direction.
                while (iter.hasPrevious() && (p = getProfileByOid((String) iter.previous())) == null)
                    ;
            }
            return p;
        }

        /**
         * Does not remove a single element: it drops the whole oid list, so hasNext and
         * hasPrevious report false from then on.
         */
        @Override
        public void remove()
        {
            oids = null;
        }

        @Override
        public int nextIndex()
        {
            return 0;
        }

        @Override
        public int previousIndex()
        {
            return 0;
        }

        @Override
        public void set(IParticipant e)
        {
        }

        @Override
        public void add(IParticipant e)
        {
        }

        /**
         * Source list; set to null by remove().
         */
        private transient OIDList oids;
        private transient ListIterator iter;
    }

    @Override
    public IParticipant getDefaultHost()
    {
        // The store anchor is expected to be an OmServerInfo; with no anchor there is no default
        // host.
        OmServerInfo si = (OmServerInfo) sos().getStoreAnchor();
        return si == null ? null : si.getDefaultHost();
    }

    @Override
    public Map getHostProfiles()
    {
        // Hosts only, keyed by name ignoring case.
        return UnmodifiableMap.decorate((new QueryProfiles(null, BCParticipantCategory.HOST)).getAsObjMap());
    }

    @Override
    public Map getPartnerProfiles()
    {
        return UnmodifiableMap.decorate((new QueryProfiles(null, BCParticipantCategory.PARTNER)).getAsObjMap());
    }

    @Override
    public Map getTemplateProfiles()
    {
        // Template profiles of any category, since this QueryProfiles constructor sets no category
        // criterion.
        return UnmodifiableMap.decorate((new QueryProfiles(null, true)).getAsObjMap());
    }

    @Override
    public IParticipant addPartnerProfile(String alias)
    {
        // Partners are created without enabled protocols.
        return addProfile(alias, BCParticipantCategory.PARTNER, false);
    }

    @Override
    public IParticipant addHostProfile(String alias, boolean enableProtocols)
    {
        // enableProtocols decides whether every known grammar is enabled on the new host.
        return addProfile(alias, BCParticipantCategory.HOST, enableProtocols);
    }

    @Override
    public IParticipant addGatewayServerProfile(String alias)
    {
        // Gateway servers start with no enabled protocols; import later removes any that stay
        // empty.
        return addProfile(alias, BCParticipantCategory.GS, false);
    }

    @Override
    public IParticipant addHostProfile(String alias)
    {
        // Enables every grammar the operation store knows on the new host.
        return addProfile(alias, BCParticipantCategory.HOST, true);
    }

    @Override
    public IParticipant addSubsidaryProfile(String alias, IParticipant parent)
    {
        // A null parent gives null and nothing is created.
        if (parent == null)
        {
            return null;
        }
        // The new profile takes the parent's flavor. Protocols are enabled only when that flavor
        // is HOST, since addProfile checks the type.
        OmParticipant pp = (OmParticipant) addProfile(alias, parent.getFlavor(), true);
        if (pp != null)
        {
            pp.setParentOrg(parent);
        }
        return pp;
    }

    @Override
    public void removeProfileByName(String alias)
    {
        // An unknown name is ignored. Deletion goes through lockForDelete, so the write-permission
        // check applies and can throw.
        IParticipant p = getProfileByName(alias);
        if (p != null)
        {
            lockForDelete(p);
        }
    }

    @Override
    public IDomainTypeCatalog getDomainTypeCatalog()
    {
        // Each catalog is looked up by name from the store's properties; a store without that
        // property gives null.
        return (IDomainTypeCatalog) m_store.getProperty("DomainTypeCatalog");
    }

    @Override
    public IBizAgreementCatalog getBizAgreementCatalog()
    {
        return (IBizAgreementCatalog) m_store.getProperty("BizAgreementCatalog");
    }

    @Override
    public ISecurityInfoCatalog getSecurityInfoCatalog()
    {
        return (ISecurityInfoCatalog) m_store.getProperty("SecurityInfoCatalog");
    }

    @Override
    public ISupplyCCodeCatalog getSupplyCCodeCatalog()
    {
        return (ISupplyCCodeCatalog) m_store.getProperty("SupplyCCodeCatalog");
    }

    @Override
    public IPartnerCCodeCatalog getPartnerCCodeCatalog()
    {
        return (IPartnerCCodeCatalog) m_store.getProperty("PartnerCCodeCatalog");
    }

    @Override
    public IRoleCatalog getRoleCatalog()
    {
        return (IRoleCatalog) m_store.getProperty("RoleCatalog");
    }

    @Override
    public IBizLocationCatalog getBizLocationCatalog()
    {
        return (IBizLocationCatalog) m_store.getProperty("BizLocationCatalog");
    }

    @Override
    public IDomainIdCatalog getDomainIdCatalog()
    {
        return (IDomainIdCatalog) m_store.getProperty("DomainIdCatalog");
    }

    public boolean isDomainIdUsed(IDomainType dom, String id)
    {
        // Returns false when the domain type or the ID is missing.
        if (dom == null || id == null)
        {
            return false;
        }
        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmDomainId.getGlobalMoniker());
        MProperty domOidProp = ud.getPropertyByName("domOid");
        MProperty canonicalProp = ud.getPropertyByName("canonicalizedIdentity");

        // Same criteria as getProfileByDomainId, but it only tests existence and does not load the
        // record.
        String cid = dom.canonicalize(id);
        QSelect qry = sos().createQuery();
        QSelector sel = qry.and();
        sel.add(domOidProp, dom.getOidAsString());
        sel.add(canonicalProp, cid);

        return sos().exists(ud, qry);
    }

    @Override
    public IProtocolGrammar getProtocolFromEmailAddress(String email)
    {
        // Resolves the e-mail to a moniker and returns its grammar, or null when none matches.
        OmEmailMoniker em = getMonikerFromEmailAddress(email);
        return em == null ? null : em.getGrammar();
    }

    @Override
    public IParticipant getParticipantFromEmailAddress(String email)
    {
        // Same lookup as getProtocolFromEmailAddress, returning the moniker's participant.
        OmEmailMoniker em = getMonikerFromEmailAddress(email);
        return em == null ? null : em.getParticipant();
    }

    private OmEmailMoniker getMonikerFromEmailAddress(String email)
    {
        // Null or empty address gives null without querying.
        if (StringUtils.isEmpty(email))
        {
            return null;
        }

        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmEmailMoniker.getGlobalMoniker());
        MProperty p = ud.getPropertyByName("email");
        QSelect qry = sos().createQuery();
        // The address is normalized by OmUtil before matching, so the stored "email" values are
        // compared in that same form.
        qry.and().add(p, OmUtil.normalizeEmail(email));

        Map m = sos().findObjectsBy(ud, qry);
        List l = new ArrayList(m.values());
        // When several monikers match, whichever the result map yields first is used.
        return l.size() > 0 ? (OmEmailMoniker) l.get(0) : null;
    }

    private IParticipant addProfile(String alias, BCParticipantCategory type, boolean addEPs)
    {
        // A null alias becomes "Unnamed"; other aliases are trimmed.
        alias = alias == null ? "Unnamed" : alias.trim();
        IUserAuthContext uac = getRepository().getUAC();
        if (uac != null)
        {
            // The name check runs with access checks off so the lookup is not limited by the
            // caller's rights. The finally block switches them back on even when
            // BCNameUsedException is thrown.
            uac.switchOffUACCheck();
        }
        try
        {
            if (getProfileByName(alias) != null)
            {
                throw new BCNameUsedException(alias);
            }
        }
        finally
        {
            if (uac != null)
            {
                uac.switchOnUACCheck();
            }
        }

        OmOSHelper os = (OmOSHelper) sos().getProperty("osHelper");

        // The new profile is owned by this store's anchor, bound to the store session, given its
        // category and initialized by onCreate before it is locked.
        OmParticipant pp = new OmParticipant(getAnchor(), alias);
        pp.bind(sos().ss());
        pp.setFlavor(type);

        pp.onCreate();
        // Uses this class's lockForEdit, so a caller without write rights on "Participants" gets
        // the read-only edit lock result.
        pp = (OmParticipant) lockForEdit(pp);

        // audit logger runs in internal mode while the protocols are enabled
        UACLogger logger = getRepository().getUACLogger();
        if (logger != null)
        {
            logger.setInternalMode();
        }

        // Categories are compared by identity; only HOST profiles created with addEPs get every
        // grammar returned by the "osHelper" helper.
        if (BCParticipantCategory.HOST == type && addEPs)
        {
            for (Iterator it = os.getCompleteSetOfGrammars().values().iterator(); it.hasNext();)
            {
                pp.addEnabledProtocol((OmProtocolGrammar) it.next());
            }
        }

        // Profiles created here are never templates.
        pp.setTemplate(false);

        // Internal mode is reset after the protocol loop; an exception inside the loop would leave
        // it set.
        if (logger != null)
        {
            logger.resetInternalMode();
        }

        return pp;
    }

    @Override
    public OIDList getProfilesUsing(IDomainType dom)
    {
        // A null domain type gives an empty list.
        if (dom == null)
        {
            return new OIDList();
        }
        MUserDefined ud = (MUserDefined) MModel.dft().getTypeByName(OmDomainId.getGlobalMoniker());
        MProperty domOidProp = ud.getPropertyByName("domOid");
        MProperty ownerProp = ud.getPropertyByName("ownerOid");
        SSelect qry = (SSelect) sos().createQuery();
        QSelector sel = qry.and();
        sel.add(domOidProp, dom.getOidAsString());
        // The owner oid is selected alongside the domain type criterion. Each matching domain id
        // then contributes its profile's oid, one entry per record.
        qry.addSelect(ownerProp);
        OIDList profilesList = new OIDList();
        Map domIds = sos().findObjectsBy(ud, qry);
        Iterator itr = domIds.values().iterator();
        while (itr.hasNext())
        {
            OmDomainId domID = (OmDomainId) itr.next();
            profilesList.add(domID.getProfile().getOidAsString());
        }
        return profilesList;
    }

    @Override
    public IParticipant copyProfile(IParticipant src)
    {
        // The clone is renamed "Unnamed" and passed through lockForEdit, and that locked copy is
        // returned. A null source is returned unchanged.
        if (src != null)
        {
            OmParticipant c = (OmParticipant) (((OmStoreItem) src).clone());
            c.setValue("nid", "Unnamed");
            src = (IParticipant) lockForEdit(c);
        }
        return src;
    }

    @Override
    public List getListOfFtpPollerConfigs(String protocol)
    {
        OmServerInfo si = (OmServerInfo) getRepository().getSystemStore().getServerInfo();
        List ret = null;
        // The cache belongs to one server instance. It is cleared and rebound when there is no
        // cached server, no current server, or the instance id differs. Example: the first call
        // has m_si null, so it clears, computes and caches; a second call on the same instance
        // reads the cached list. With no current server every call recomputes.
        if (m_si == null || si == null || m_si.getInstanceId() != si.getInstanceId())
        {
            m_ftpPollerConfigs.clear();
            m_si = si;
        }
        else
        {
            ret = (List) m_ftpPollerConfigs.get(protocol);
        }

        // check if value has been cached
        if (ret == null)
        {
            ret = getListOfFtpPollerConfigs(si, protocol);
            m_ftpPollerConfigs.put(protocol, ret);
        }

        // Callers receive a read-only view of the cached list.
        return UnmodifiableList.decorate(ret);
    }

    public IFtpTransport getServerInboundFtpGet(OmServerInfo si)
    {
        // The transport is looked up by name on the server's DMZ info. Any exception, including
        // missing DMZ info, is swallowed and gives null, which the caller treats as disabled.
        try
        {
            return (IFtpTransport) si.getDmzInfo().getTransportByName(BCTransportType.FTP.toString());
        }
        catch (Exception e)
        {
            // ignore
        }
        return null;
    }

    public IFtpsTransport getServerInboundFtpsGet(OmServerInfo si)
    {
        try
        {
            return (IFtpsTransport) si.getDmzInfo().getTransportByName(BCTransportType.FTPS.toString());
        }
        catch (Exception e)
        {
            // ignore
        }
        return null;
    }

    public ISshFtpTransport getServerInboundSshFtpGet(OmServerInfo si)
    {
        try
        {
            return (ISshFtpTransport) si.getDmzInfo().getTransportByName(BCTransportType.SSHFTP.toString());
        }
        catch (Exception e)
        {
            // ignore
        }
        return null;
    }

    /**
     * Collects the inbound FTP, FTPS and SSH FTP poller configurations of the
     * agreements of all hosts for the given protocol, limited to the transports
     * enabled on the server.
     */

    public List getListOfFtpPollerConfigs(OmServerInfo si, String protocol)
    {
        // The flags are indexed 0 for FTPS, 1 for FTP and 2 for SSH FTP, and each is true only
        // when the server has that transport and it is enabled. An unknown grammar or no enabled
        // server transport gives an empty modifiable list without scanning any agreements.
        // Otherwise every host's agreements are scanned and an unmodifiable list is returned.
        IProtocolGrammar g = getRepository().getOperationStore().getGrammarByName(protocol);
        IFtpsTransport fs = getServerInboundFtpsGet(si);
        IFtpTransport f = getServerInboundFtpGet(si);
        ISshFtpTransport sshf = getServerInboundSshFtpGet(si);
        boolean ff[] = new boolean[3];
        ff[0] = fs == null ? false : fs.isEnabled();
        ff[1] = f == null ? false : f.isEnabled();
        ff[2] = sshf == null ? false : sshf.isEnabled();
        List ret = new ArrayList();

        if (g != null && (ff[0] || ff[1] || ff[2]))
        {
            IBizAgreementCatalog cat = getBizAgreementCatalog();
            Map m = getHostProfiles();
            for (Iterator it = m.values().iterator(); it.hasNext();)
            {
                IParticipant h = (IParticipant) it.next();
                getListOfFtpPollerConfigs(h, g, cat.getAgreementsWith(h), ret, ff);
            }
            return UnmodifiableList.decorate(ret);
        }

        return ret;
    }

    private void getListOfFtpPollerConfigs(IParticipant h, IProtocolGrammar g, Map bas, List out, boolean ftp[])
    {
        // For each agreement of host h, a config is added only when both parties are active, the
        // agreement is valid and its transact window is open, it has a binding for the grammar,
        // and the binding has a view for the host. Within that view, each inbound transport adds
        // one config if the server flag for its type is on and the transport itself is enabled, so
        // one agreement can add up to three entries.
        for (Iterator it = bas.values().iterator(); it.hasNext();)
        {
            IBizAgreement ba = (IBizAgreement) it.next();
            IParticipant p = ba.getCounterParty(h);

            if (p != null)
            {
                if (p.isActive() && h.isActive() && ba.isValid() && ba.isTransactWindowOpen())
                {
                    IProtocolBinding pb = ba.getBindingByName(g.getName());
                    if (pb != null)
                    {
                        IProtocolBindingView bv = pb.getView(h);
                        if (bv != null)
                        {
                            IFtpsTransport ci1 = (IFtpsTransport) bv.getInboundTransportByType(BCTransportType.FTPS);
                            IFtpTransport ci2 = (IFtpTransport) bv.getInboundTransportByType(BCTransportType.FTP);
                            ISshFtpTransport ci3 = (ISshFtpTransport) bv.getInboundTransportByType(BCTransportType.SSHFTP);
                            if (ftp[0] && ci1 != null && ci1.isEnabled())
                            {
                                out.add(new OmFtpPollerConfig(h, p, g, ci1));
                            }
                            if (ftp[1] && ci2 != null && ci2.isEnabled())
                            {
                                out.add(new OmFtpPollerConfig(h, p, g, ci2));
                            }
                            if (ftp[2] && ci3 != null && ci3.isEnabled())
                            {
                                out.add(new OmFtpPollerConfig(h, p, g, ci3));
                            }
                        }
                    }
                }
            }
        }
    }

    // transient properties
    private transient Map m_ftpPollerConfigs = new HashMap();
    /**
     * Cache of poller config lists keyed by protocol name, and the server info the cache was built
     * for; both are transient.
     */
    private transient OmServerInfo m_si;

    @Override
    public void imp(XMLStreamReader reader)
        throws B2BException
    {
        // Runs the import with a new IDesc(2).
        imp(reader, new IDesc(2));
    }

    @Override
    public void imp(XMLStreamReader reader, IDesc descr)
        throws B2BException
    {
        // The descriptor carries the running count of imported participants between calls, so a
        // second file continues counting from the first. Total comes from the module description
        // and is used for percentages.
        int imported = ((Integer) descr.getDescriptor()).intValue();
        long total = descr.getModuleDesc().getTotal();
        Element impElem;
        // Positions the reader at the "Profiles" root; the loop then takes one "Participant"
        // element at a time until none is left.
        Utils.getImportRoot(reader, "Profiles");

        descr.updateTimer(0);

        while ((impElem = Utils.getImportRoot(reader, "Participant")) != null)
        {
            String name = impElem.getAttribute("_id");
            String cat = impElem.getAttribute("category");

            // Participants are matched by their "_id" name within this store.
            IParticipant party = getProfileByName(name);

            // New Participant Case
            if (null == party)
            {
                // A new profile is created by category: HOST makes a host without enabled
                // protocols, GS a gateway server, and anything else, including an unknown
                // category, a partner.
                boolean ishost = BCParticipantCategory.HOST == BCParticipantCategory.fromString(cat);
                boolean isgs = BCParticipantCategory.GS == BCParticipantCategory.fromString(cat);
                party = ishost ? addHostProfile(name, false) : isgs ? addGatewayServerProfile(name) : addPartnerProfile(name);
            }
            // Existing Participant Case
            else if (party.getFlavor().toString().equals(cat))
            {
                try
                {
                    // An existing profile whose category matches is locked for editing, and a lock
                    // failure aborts the import as a BCRuntimeException. An existing profile whose
                    // category differs is not locked here and is updated as found.
                    party = (IParticipant) lockForEdit((IContextItem) party);
                }
                catch (Exception e)
                {
                    throw new BCRuntimeException("Unable to lock profile store for updating: " + e.getMessage());
                }
            }

            IServerInfo si = getAnchor();
            // Boolean.valueOf gives true only for "true" (ignoring case), so a missing or other
            // value turns the flag off.
            party.setActive(Boolean.valueOf(impElem.getAttribute("isActive")).booleanValue());
            party.setTemplate(Boolean.valueOf(impElem.getAttribute("isTemplate")).booleanValue());
            party.setHubHost(Boolean.valueOf(impElem.getAttribute("isDual")).booleanValue());
            party.setProxyUsed(Boolean.valueOf(impElem.getAttribute("isProxyUsed")).booleanValue());
            // Preferred proxies are resolved by name on this store's anchor.
            party.setPreferredHttpProxy(si.getProxyInfoByName(impElem.getAttribute("_httpProxy")));
            party.setPreferredFtpProxy(si.getProxyInfoByName(impElem.getAttribute("_ftpProxy")));
            party.setPreferredSmtpProxy(si.getProxyInfoByName(impElem.getAttribute("_smtpProxy")));

            try
            {
                // The participant reads the rest of its element from the same reader. A failure is
                // logged and the participant skipped, with the stack trace written only when the
                // trace is at error level.
                party.imp(reader, descr);
            }
            catch (Exception e)
            {
                descr.getTrace().info("-- Failed to process participant: " + party.getName() + ": " + e.getMessage() + ". Skipping...");
                if (descr.getTrace().isError())
                {
                    descr.getTrace().error(e);
                }
            }
            finally
            {
                // Roll back an empty GS..
                if (party != null && party.getFlavor() == BCParticipantCategory.GS)
                {
                    // Runs even after a failed import: a gateway server left with no enabled
                    // protocols has its credentials deleted from the key store and is then removed
                    // through removeProfileByName, which applies the delete permission check.
                    if (party.getEnabledProtocols(true).size() == 0)
                    {
                        Map crds = party.getCredentials();
                        for (Iterator it = crds.values().iterator(); it.hasNext();)
                        {
                            IKeyStoreItem crd = (IKeyStoreItem) it.next();
                            getRepository().getKeyStore().deleteItem(crd);
                        }
                        removeProfileByName(party.getName());
                    }
                }
            }

            // Cleanup and Processing Status block
            imported++;
            if (descr.updateTimer(5))
            {
                processStatus(descr.getTrace(), imported, total);
                descr.getLogpane().getLine(0).set(null, Utils.getPercent(imported, total));
            }
            descr.cleanup();
            // The count is stored back so the next file's import continues from it.
            descr.setDescriptor(imported);
            // Every 1500th participant (1500, 3000, ...) applies and flushes the repository, so a
            // large import is committed in batches rather than once at the end.
            if (imported % 1500 == 0)
            {
                String msg = "Committing data...";
                descr.getTrace().info("-- " + msg);
                descr.getLogpane().getLine(0).set(null, msg);
                descr.getRepo().apply();
                descr.getRepo().flush();
            }
        }
    }

    @Override
    public void imp(ConfigIX cfg, IDesc descr)
        throws B2BException
    {
        String status = null;
        // One pane line is used for import status, and the files are read from the "Profiles"
        // folder under the configuration's temp directory.
        Logger.LogPane pane = descr.getLogpane().init(1);
        descr.setType(2);
        File root = new File(cfg.getTempDir(), "Profiles");
        try
        {
            long total = descr.getModuleDesc().getTotal();
            // An empty module ends the import without reading any file.
            if (total == 0)
            {
                return;
            }

            // Missing host or partner counts make parseInt fail, which the outer catch turns into
            // a B2BException. A missing or bad "gs" count is treated as 0.
            int hostNum = Integer.parseInt((String) descr.getModuleDesc().get("hosts"));
            int partnerNum = Integer.parseInt((String) descr.getModuleDesc().get("partners"));
            int gsNum;
            try {
                gsNum = Integer.parseInt((String) descr.getModuleDesc().get("gs"));
            } catch (Exception e) {
                gsNum = 0;
            }
            // The total includes gateway servers, but the status does not: total 12 with gs 2
            // reports "Importing 10".
            status = "Importing " + (total - gsNum) + " participant(s)... ";
            descr.getTrace().info(status);
            pane.getLine(0).set(status);

            // Import References...
            Source src = new Source(cfg, root);
            // References are imported before any participant file.
            src.processRefs();
            src.finish();
            int impd = 0;

            // Import Hosts..
            if (hostNum > 0)
            {
                // Hosts are read first with the counter starting at 0, and the resulting count
                // seeds the partner import.
                src = new Source(cfg, root, "hosts.xml");
                try
                {
                    javax.xml.stream.XMLStreamReader reader = src.getNextSourceFile();
                    descr.setDescriptor(0);
                    imp(reader, descr);
                    impd = ((Integer) descr.getDescriptor()).intValue();
                }
                finally
                {
                    src.finish();
                }
            }

            // Import Partners..
            if (partnerNum > 0)
            {
                // Partners.xml also holds the gateway servers written by export, so the GS
                // rollback happens during this pass.
                src = new Source(cfg, root, "partners.xml");
                try
                {
                    javax.xml.stream.XMLStreamReader reader = src.getNextSourceFile();
                    descr.setDescriptor(impd);
                    imp(reader, descr);
                }
                finally
                {
                    src.finish();
                }
            }

            status = "Participant import completed: " + (total - gsNum) + " participant(s).";
            descr.getTrace().info(status);
            pane.getLine(0).set(status, "");
        }
        catch (Exception t)
        {
            // Any failure, including a bad count, is shown on the pane and rethrown as a
            // B2BException.
            pane.getLine(0).set("Participant import failed: " + t.getMessage());
            throw new B2BException(t);
        }
    }

    @Override
    public void exp(ConfigIX cfg)
        throws B2BException
    {
        // A null participant array exports every host, partner and gateway server.
        exp(cfg, null);
    }

    @Override
    public void exp(ConfigIX cfg, IParticipant[] participants)
        throws B2BException
    {
        try
        {
            // Export goes to the "Profiles" target, which is marked finished only after a
            // successful export. B2BExceptions pass through unchanged and other exceptions are
            // wrapped.
            Target target = cfg.getTarget("Profiles");
            XDesc descr = new XDesc(2);
            descr.setDescriptor(participants);
            descr.setTrace(cfg.getTrace());
            descr.setLogpane(cfg.getLogger().bookPane());
            descr.setTarget(target);
            exp(null, descr);
            target.setFinished();
        }
        catch (B2BException b)
        {
            throw b;
        }
        catch (Exception t)
        {
            throw new B2BException(t);
        }
    }

    public Element exp(Element elem, XDesc desc)
        throws B2BException
    {
        // Without a target nothing is exported. The pane gets three lines: 0 for the overall
        // status, 1 for partners and 2 for hosts.
        Target target = desc.getTarget();
        if (target == null)
        {
            throw new B2BException("Export sink doesn't exist");
        }
        Logger.LogPane pane = desc.getLogpane().init(3);

        int exported = 0;
        int totalPartner = 0;
        int totalHost = 0;
        int totalGs = 0;
        int exportedPartner = 0;
        int exportedHost = 0;

        try
        {
            List<IParticipant> pList = new LinkedList<IParticipant>();
            List<IParticipant> hList = new LinkedList<IParticipant>();

            // The descriptor holds the selected participants, or null to export them all.
            IParticipant[] parties = (IParticipant[]) desc.getDescriptor();
            Iterator<IParticipant> partners = null;
            Iterator<IParticipant> hosts = null;
            int total = 0;
            String status;
            if (parties == null)
            {
                String msg = "Accessing profiles...";
                pane.getLine(0).set(msg);
                desc.getTrace().info(msg);

                // Get non-hosts
                Iterator<IParticipant> partnerIt = getProfilesByCategory(BCParticipantCategory.PARTNER).values().iterator();
                // Gateway servers go into the partner list and are counted separately so the
                // status figures can leave them out.
                Iterator<IParticipant> gsIt = getProfilesByCategory(BCParticipantCategory.GS).values().iterator();
                while (partnerIt.hasNext())
                {
                    pList.add(partnerIt.next());
                }
                while (gsIt.hasNext())
                {
                    pList.add(gsIt.next());
                    totalGs++;
                }
                partners = pList.iterator();
                totalPartner = pList.size();

                // Get hosts..
                Map hostMap = getProfilesByCategory(BCParticipantCategory.HOST);
                Iterator<IParticipant> hi = hostMap.values().iterator();
                while (hi.hasNext())
                {
                    hList.add(hi.next());
                }
                hosts = hList.iterator();
                totalHost = hList.size();

                // Will contain both Hosts and Partners at this moment..
                total = pList.size() + hostMap.size();

                // Example: 8 entries in the partner list of which 3 are gateway servers, plus 5
                // hosts, gives "Exporting 10", while total stays 13.
                status = "Exporting " + (totalPartner - totalGs + totalHost) + " participant(s)...";
            }
            else
            {
                // With a selection, each profile goes to the host or partner list and its name is
                // recorded. Every agreement counterparty is gathered by name, so a counterparty
                // shared by several selected profiles is kept once. Counterparties of
                // counterparties are not followed.
                Map<String,String> all = new HashMap<String,String>();
                Map<String,IParticipant> dependent = new HashMap<String,IParticipant>();
                for (IParticipant p : parties)
                {
                    if (Utils.isHost(p))
                    {
                        hList.add(p);
                    }
                    else
                    {
                        pList.add(p);
                    }
                    // Watch for duplicates..
                    all.put(p.getName(), "");
                    Map agm = getBizAgreementCatalog().getAgreementsWith(p);
                    for (IBizAgreement ag : (Collection<IBizAgreement>) agm.values())
                    {
                        IParticipant depcy = ag.getCounterParty(p);
                        dependent.put(depcy.getName(), depcy);
                    }
                }
                Iterator<String> nameIt = dependent.keySet().iterator();
                while (nameIt.hasNext())
                {
                    String dName = nameIt.next();
                    // Counterparties that were selected explicitly are skipped, so no profile is
                    // exported twice.
                    if (all.get(dName) == null)
                    {
                        IParticipant depcy = dependent.get(dName);
                        if (Utils.isHost(depcy))
                        {
                            hList.add(depcy);
                        }
                        else
                        {
                            pList.add(depcy);
                        }
                    }
                }

                all.clear();
                dependent.clear();
                partners = pList.iterator();
                hosts = hList.iterator();
                totalPartner = pList.size();
                totalHost = hList.size();
                total = pList.size() + hList.size();
                // In this branch totalGs stays 0, so the status and the module description count
                // every exported profile and report no gateway servers.
                status = "Exporting " + total + " participant(s)...";
            }

            desc.getTrace().info(status);
            pane.getLine(0).set(status);

            // Resets the progress timer before the loops.
            desc.updateTimer(0);

            // Export Partners ..

            target.addFile("partners.xml");

            while (partners.hasNext())
            {
                IParticipant p = (IParticipant) partners.next();
                try
                {
                    // Each profile's exported element goes into the currently open file. A failure
                    // is logged and the profile skipped, but it still counts toward progress and
                    // the recorded totals.
                    target.addContent(p.exp(elem, desc));
                }
                catch (Exception e)
                {
                    desc.getTrace().info("-- Failed to process participant: " + p.getName() + ": " + e.getMessage() + ". Skipping...");
                    if (desc.getTrace().isDebug())
                    {
                        desc.getTrace().error(e);
                    }
                }
                ++exported;
                ++exportedPartner;
                // Partner progress is reported when updateTimer(5) reports true; the host loop
                // below uses updateTimer(15).
                if (desc.updateTimer(5))
                {
                    processStatus(desc.getTrace(), exported, total);
                    processPaneStatus(pane, 0, exported, total, status, false);
                    processPaneStatus(pane, 1, exportedPartner, totalPartner, "Partners", true);
                }
                // Clears the slot of the profile just written (exportedPartner - 1 is its index)
                // so the list stops referring to it. LinkedList.set is not a structural change, so
                // the running iterator keeps working.
                IParticipant _p = pList.set(exportedPartner - 1, null);
                // Flushes at every 300th profile of the combined count.
                releaseCache(exported);
            }

            target.closeFile();

            // Export Hosts ....

            target.addFile("hosts.xml");

            while (hosts.hasNext())
            {
                IParticipant p = (IParticipant) hosts.next();
                try
                {
                    target.addContent(p.exp(elem, desc));
                }
                catch (Exception e)
                {
                    desc.getTrace().info("-- Failed to process participant: " + p.getName() + ": " + e.getMessage() + ". Skipping...");
                    if (desc.getTrace().isDebug())
                    {
                        desc.getTrace().error(e);
                    }
                }
                ++exported;
                ++exportedHost;
                if (desc.updateTimer(15))
                {
                    processStatus(desc.getTrace(), exported, total);
                    processPaneStatus(pane, 0, exported, total, status, false);
                    processPaneStatus(pane, 2, exportedHost, totalHost, "Hosts", true);
                }
                // Same slot clearing for the host list.
                IParticipant _p = hList.set(exportedHost - 1, null);
                releaseCache(exported);
            }

            target.closeFile();

            // Gateway servers are again left out of the reported count.
            status = "Participant export completed: " + (total - totalGs) + " participant(s)";
            desc.getTrace().info(status);
            pane.getLine(0).set(status);
            // Both category lines are refreshed once more so they show their final figures even if
            // the timer never fired.
            processPaneStatus(pane, 1, exportedPartner, totalPartner, "Partners", true);
            processPaneStatus(pane, 2, exportedHost, totalHost, "Hosts", true);

            // These counts are what the import reads back: "hosts", "partners" (which here
            // includes gateway servers), "gs" and "total". Import reads partners.xml whenever the
            // partner count is above zero.
            ModuleDesc md = new ModuleDesc();
            md.put("total", total);
            md.put("hosts", exportedHost);
            md.put("partners", exportedPartner);
            md.put("gs", totalGs);
            target.setRootModuleDesc(md);

            return elem;
        }
        catch (Exception t)
        {
            // The pane shows the failure with the progress reached so far, and the exception is
            // wrapped in a B2BException.
            pane.getLine(0).set("Participant export failed: " + t.getMessage());
            processPaneStatus(pane, 1, exportedPartner, totalPartner, "Partners", true);
            processPaneStatus(pane, 2, exportedHost, totalHost, "Hosts", true);
            throw new B2BException(t);
        }
    }

    private void processStatus(BCTrace trace, long pos, long total)
    {
        // Writes a percentage followed by the raw position, for example "[50/200]".
        trace.info("-- Processing participants at: " + Utils.getPercent(pos, total) + " [" + pos + "/" + total + "]");
    }

    private void processPaneStatus(Logger.LogPane pane, int line, long pos, long total, String msg, boolean indent)
        throws B2BException
    {
        // Indented lines get a "-- " prefix; the percentage comes from Utils.getPercent.
        pane.getLine(line).set((indent ? "-- " : "") + msg + " " + Utils.getPercent(pos, total));
    }

    private void releaseCache(int num)
    {
        // Flushes the repository reached through the anchor's item store when num is a multiple of
        // 300 (300, 600, ...).
        if ((num % 300) == 0)
        {
            getAnchor().getItemStore().getRepository().flush();
        }
    }

    /**
     * Holds one store query plus optional protocol and exclude filters. The constructors differ
     * only in which criteria init sets. Results are converted by getAsNameMap, getAsOIDList,
     * filterOIDListBy or getAsObjMap.
     */
    private class QueryProfiles
    {
        public QueryProfiles(String like, boolean isTemplate)
        {
            // Template query: no category criterion, so no load callback is installed.
            init(like, null, null, null, isTemplate, null);
        }

        public QueryProfiles(String like, BCParticipantCategory category)
        {
            BCParticipantCategory categories[] = new BCParticipantCategory[1];
            categories[0] = category;
            // One category, matched by equality.
            init(like, null, null, categories, false, null);
        }

        public QueryProfiles(String like, BCParticipantCategory categoryA, BCParticipantCategory categoryB)
        {
            BCParticipantCategory categories[] = new BCParticipantCategory[2];
            categories[0] = categoryA;
            categories[1] = categoryB;
            // Two categories, matched through an or-selector.
            init(like, null, null, categories, false, null);
        }

        public QueryProfiles(String like, String protocol, String exclude, BCParticipantCategory categoryA, BCParticipantCategory categoryB)
        {
            BCParticipantCategory categories[] = new BCParticipantCategory[2];
            categories[0] = categoryA;
            categories[1] = categoryB;
            init(like, protocol, exclude, categories, false, null);
        }

        public QueryProfiles(String like, String protocol, String exclude, BCParticipantCategory categoryB)
        {
            BCParticipantCategory categories[] = new BCParticipantCategory[1];
            categories[0] = categoryB;
            init(like, protocol, exclude, categories, false, null);
        }

        public QueryProfiles(String like, String protocol, String exclude, BCParticipantCategory categoryB, Boolean bActive)
        {
            BCParticipantCategory categories[] = new BCParticipantCategory[1];
            categories[0] = categoryB;
            // Passing Boolean.TRUE adds an isActive criterion; the other constructors pass null,
            // which skips it.
            init(like, protocol, exclude, categories, false, bActive);
        }

        public QueryProfiles(String idlike)
        {
            // Queries domain id records instead of participants. Only filterOIDListBy should be
            // used on this form, since the protocol fields stay null.
            init(idlike);
        }

        private void init(String idlike)
        {
            ud = (MUserDefined) MModel.dft().getTypeByName(OmDomainId.getGlobalMoniker());
            MProperty identityProp = ud.getPropertyByName("canonicalizedIdentity");

            query = sos().createQuery();
            QSelector sel = query.and();

            // '*' becomes '%', and a single leading and trailing '%' are removed before matching
            // in mode 1. For example "*acme*" becomes "acme", and "ac*me" becomes "ac%me". A lone
            // "*" becomes "%" with mode 1, and an empty or null pattern adds no criterion, so all
            // domain ids match.
            if (StringUtils.isNotEmpty(idlike) && !StringUtils.equals(idlike, "*"))
            {
                idlike = StringUtils.replaceChars(idlike, '*', '%');
                if (idlike.startsWith("%"))
                {
                    idlike = StringUtils.removeStart(idlike, "%");
                }
                if (idlike.endsWith("%"))
                {
                    idlike = StringUtils.removeEnd(idlike, "%");
                }
                sel.add(identityProp, idlike, 1);
            }
            else if (StringUtils.isNotEmpty(idlike) && StringUtils.equals(idlike, "*"))
            {
                idlike = StringUtils.replaceChars(idlike, '*', '%');
                sel.add(identityProp, idlike, 1);
            }
        }

        private void init(String filter, String protocol, String exclude, BCParticipantCategory categories[], boolean isTemplate, Boolean isActive)
        {
            ud = (MUserDefined) MModel.dft().getTypeByName(OmParticipant.getGlobalMoniker());
            query = sos().createQuery();
            mprotocol = protocol;
            mexcludetp = exclude;
            QSelector select = query.and();
            // Participants are limited to this anchor's profiles and to the requested template
            // flag, stored as 1 or 0.
            select.add(ud.getPropertyByName("ownerOid"), getAnchor().getOidAsString());
            select.add(ud.getPropertyByName("isTemplate"), new Integer(isTemplate ? 1 : 0));
            if (isActive != null)
            {
                select.add(ud.getPropertyByName("isActive"), isActive);
            }

            // The match mode follows the wildcard position after '*' becomes '%': "ab*" gives "ab"
            // with 10, "*ab" gives "ab" with 11, and "*ab*" or a pattern with no outer wildcard
            // gives mode 1. A lone "*" or an empty filter adds no name criterion.
            if (StringUtils.isNotEmpty(filter) && !StringUtils.equals(filter, "*"))
            {
                filter = StringUtils.replaceChars(filter, '*', '%');
                int order = 1;
                if (filter.startsWith("%") && filter.endsWith("%"))
                {
                    order = 1;
                    filter = StringUtils.removeStart(filter, "%");
                    filter = StringUtils.removeEnd(filter, "%");
                }
                else if (filter.startsWith("%"))
                {
                    filter = StringUtils.removeStart(filter, "%");
                    order = 11;
                }
                else if (filter.endsWith("%"))
                {
                    filter = StringUtils.removeEnd(filter, "%");
                    order = 10;
                }

                select.add(ud.getPropertyByName("nid"), filter, order);
            }
            if (categories != null && categories.length > 0)
            {
                if (categories.length == 1)
                {
                    select.add(ud.getPropertyByName("category"), categories[0].toString());
                }
                else
                {
                    // Several categories are passed as one array of category strings to an
                    // or-selector.
                    QSelector or = query.or();
                    Object flavors[] = new String[categories.length];
                    for (int i = 0; i < categories.length; i++)
                    {
                        flavors[i] = categories[i].toString();
                    }
                    or.add(ud.getPropertyByName("category"), flavors);
                }
                // A load callback is installed for category queries: an object reported by onLoad
                // joins the result only when its flavor is identical to one of the added filter
                // categories.
                OmSyncNewHandler cb = new OmSyncNewHandler()
                {

                    @Override
                    public void onLoad(MDynaObj currentlyAdded, List resultSet)
                    {
                        OmParticipant pp = (OmParticipant) currentlyAdded;
                        for (int i = 0; i < m_filter.size(); i++)
                        {
                            if (pp.getFlavor() == (BCParticipantCategory) m_filter.get(i))
                            {
                                resultSet.add(pp);
                                break;
                            }
                        }
                    }
                };
                for (int i = 0; i < categories.length; i++)
                {
                    cb.addFilter(categories[i]);
                }
                query.setSyncNew(true, cb);
            }
        }

        public OIDNameMap getAsNameMap()
        {
            // Oid-to-name map of the query, then filtered by protocol if one was given.
            OIDNameMap map = sos().mapStoreOIDNames(ud, query);
            return filterByEnabledProtocol(map);
        }

        public OIDList getAsOIDList(int nidSortOrder)
        {
            // Sorted oid list of the query, then filtered by protocol if one was given.
            OIDList olist = sos().listStoreOIDs(ud, query, nidSortOrder);
            return filterByEnabledProtocol(olist);
        }

        public OIDList filterOIDListBy(String domlike)
        {
            // Loads the matching domain id objects and reduces them to owner oids by domain type
            // name.
            List olist = sos().listStoreObjects(ud, query);
            return filterByDomainTypeLike(domlike, olist);
        }

        public Map getAsObjMap()
        {
            // Loads each oid's profile. Keys ignore case, so two profiles whose names differ only
            // in case leave just the later one, and oids whose profile cannot be loaded are
            // skipped.
            OIDList oids = getAsOIDList(SOStore.SORT_NID_NONE);
            Map map = MiscUtil.newNocaseMap();
            for (int i = 0; i < oids.size(); i++)
            {
                IParticipant p = getProfileByOid((String) oids.get(i));
                if (p != null)
                {
                    map.put(p.getName(), p);
                }
            }
            return map;
        }

        /**
         * Retrieving enabled protocol for this selected participants.
         * 
         */
        private List getEnabledProtocol()
        {
            // Without a protocol the result is an empty list.
            if (mprotocol == null)
            {
                return new ArrayList();
            }

            List out = null;
            if (mprotocol != null)
            {
                QSelect equery = sos().createQuery();
                QSelector select = equery.and();
                MUserDefined prot_ud = (MUserDefined) MModel.dft().getTypeByName(OmEnabledProtocol.getGlobalMoniker());
                // Selects enabled-protocol records with that name and a true status.
                select.add(prot_ud.getPropertyByName("nid"), mprotocol);
                select.add(prot_ud.getPropertyByName("status"), new Boolean(true));
                select.add(prot_ud.getPropertyByName("ownerOid"), "", 1);

                out = sos().listStoreObjects(prot_ud, equery);
            }

            return out;
        }

        /**
         * Returns the owner oids of the domain ids whose domain type name
         * matches the given pattern.
         */
        private OIDList filterByDomainTypeLike(String domlike, List domainids)
        {
            // A null domlike yields an empty list without querying. Otherwise the domain type
            // names are matched with the same wildcard rewriting as init(idlike), and an empty
            // domlike matches every domain type. Each domain id whose type is among the matches
            // adds its owner oid, and the contains check keeps owners unique.
            OIDList filtered_list = new OIDList();

            List out = null;
            if (domlike != null)
            {
                QSelect equery = sos().createQuery();
                QSelector select = equery.and();
                MUserDefined prot_ud = (MUserDefined) MModel.dft().getTypeByName(OmDomainType.getGlobalMoniker());

                if (StringUtils.isNotEmpty(domlike) && !StringUtils.equals(domlike, "*"))
                {
                    domlike = StringUtils.replaceChars(domlike, '*', '%');
                    if (domlike.startsWith("%"))
                    {
                        domlike = StringUtils.removeStart(domlike, "%");
                    }
                    if (domlike.endsWith("%"))
                    {
                        domlike = StringUtils.removeEnd(domlike, "%");
                    }
                    select.add(prot_ud.getPropertyByName("nid"), domlike, 1);
                }
                else if (StringUtils.isNotEmpty(domlike) && StringUtils.equals(domlike, "*"))
                {
                    domlike = StringUtils.replaceChars(domlike, '*', '%');
                    select.add(prot_ud.getPropertyByName("nid"), domlike, 1);
                }
                out = sos().listStoreOIDs(prot_ud, equery);

                if (domainids != null)
                {
                    for (int j = 0; j < domainids.size(); j++)
                    {
                        OmDomainId id = (OmDomainId) domainids.get(j);
                        if (out.contains(id.getDomainType().getOidAsString()))
                        {
                            if (!filtered_list.contains(id.getOwnerOid()))
                            {
                                filtered_list.add(id.getOwnerOid());
                            }
                        }
                    }
                }
            }

            return filtered_list;
        }

        /**
         * This is used to filter the profiles by the enabled protocol only.
         * 
         * @param participants
         * @return
         */
        private OIDNameMap filterByEnabledProtocol(OIDNameMap participants)
        {
            // Without a protocol the map is returned unchanged. Otherwise the result holds only
            // the owners of matching enabled-protocol records that are also in the input, with the
            // exclude oid dropped. Entries follow the protocol records' order.
            if (mprotocol == null)
            {
                return participants;
            }

            OIDNameMap filtered_list = MiscUtil.newOIDNameMap();
            if (mprotocol != null)
            {
                List out = getEnabledProtocol();

                for (int j = 0; j < out.size(); j++)
                {
                    OmEnabledProtocol p = (OmEnabledProtocol) out.get(j);
                    String owner = p.getOwnerOid();
                    if (participants.containsKey(owner))
                    {
                        if (mexcludetp == null || !owner.equals(mexcludetp))
                        {
                            filtered_list.put(owner, participants.get(owner));
                        }
                    }
                }
            }
            return filtered_list;
        }

        /**
         * This is used to filter the profiles by the enabled protocol only.
         * 
         * @param participants
         * @return
         */
        private OIDList filterByEnabledProtocol(OIDList participants)
        {
            // List form of the same filter. An owner appears once per matching enabled-protocol
            // record found among the participants.
            if (mprotocol == null)
            {
                return participants;
            }

            OIDList filtered_list = new OIDList();
            if (mprotocol != null)
            {
                List out = getEnabledProtocol();

                for (int j = 0; j < out.size(); j++)
                {
                    OmEnabledProtocol p = (OmEnabledProtocol) out.get(j);
                    if (participants.contains(p.getOwnerOid()))
                    {
                        if (mexcludetp == null || !p.getOwnerOid().equals(mexcludetp))
                        {
                            filtered_list.add(p.getOwnerOid());
                        }
                    }
                }
            }
            return filtered_list;
        }

        /**
         * Model type being queried: OmParticipant, or OmDomainId for the identity-pattern form.
         */
        private MUserDefined ud;
        private QSelect query;
        /**
         * Protocol name and excluded owner oid for the post-filter; both stay null unless a
         * protocol constructor sets them.
         */
        private String mprotocol = null;
        private String mexcludetp = null;
    }
}
