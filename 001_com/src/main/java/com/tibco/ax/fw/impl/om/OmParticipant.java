/*
 * Models a participant profile, host or partner, as a stored object: its scalar settings live in
 * named values, and its locations, credentials, domain identities, enabled protocols, parent
 * organisation, preferred proxies and partner view live in named relations reached through the
 * inherited geti, seti, addi, deli and rel helpers. Domain identity edits consult the profile
 * store to reject an identity already in use, and refuse to remove one that an enabled protocol
 * names as a default. exp writes the profile as XML sections and then inserts a PresavedResources
 * block in front of them. imp reads the same sections back in that order, presaved block first.
 * preSave recomputes the subcategory from the enabled protocols before the inherited save runs.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCConstraintException;
import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.common.BCIllegalMethodException;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantSubCat;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerView;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.RecCred;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MAssoc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTamperedException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.list.UnmodifiableList;
import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Participants order by name through compareTo, and toString also returns the name, so sorted
 * lists and displays agree.
 */
public class OmParticipant extends OmContextItem implements
        com.tibco.ax.fw.cfg.pprofiles.IParticipant, Comparable, BCConstants {

    /**
     * Type identifier passed to the superclass by both constructors and returned from getMoniker.
     */
    public static final String MONIKER = "Participant";

    public static String getGlobalMoniker() {

        return MONIKER;
    }

    protected String getMoniker() {

        return MONIKER;
    }

    public static final String ISTEMPLATE = "isTemplate";

    /**
     * Stored inverted: true means no proxy is used, and getProxyUsed and setProxyUsed flip the
     * value on every read and write.
     */
    public static final String NOPROXY = "noUseProxy";

    /**
     * Only consulted for a HOST participant; isHubHost reports false for any other category
     * whatever is stored here.
     */
    public static final String ISDUAL = "isDual";

    public static final String ACTIVE = "isActive";

    /**
     * Holds the category as its string form; getFlavor parses it back on each call.
     */
    public static final String TYPE = "category";

    /**
     * Written by preSave from the current enabled protocols, so an edit made here between saves is
     * replaced on the next save.
     */
    public static final String SUBCAT = "subcat";

    public static final String PARENTORGOID = "parentOrgOid";

    public static final String P_SOC4 = "soc4PxyOid";

    public static final String P_SOC5 = "soc5PxyOid";

    public static final String P_HTTP = "httpPxyOid";

    public static final String P_FTPS = "ftpsPxyOid";

    public static final String P_SMTP = "smtpPxyOid";

    public static final String TP_LOGO = "tpLogo";

    public static final String ISSUBSCRIBEALERT = "isSubscribeAlert";

    /**
     * Transient, so readObject creates it again after deserialization; it is handed to the
     * credential filter in getCredentials.
     */
    private transient BCTrace mTrace = TracerFactory.getTracer();

    /**
     * Uses the global moniker as the type identifier and takes no store or alias.
     */
    public OmParticipant() {

        super(getGlobalMoniker());

    }

    /**
     * Creates the participant in the given store under the given alias.
     */
    public OmParticipant(OmStoreItem store, String alias) {

        super(store, getGlobalMoniker(), alias);

    }

    /**
     * Relation names; each one is passed to rel, geti, addi or deli to reach the matching child
     * collection or single reference.
     */
    private static final String R_LOCS = "locs";

    private static final String R_CRDS = "crds";

    private static final String R_DIDS = "dids";

    private static final String R_EPCS = "epcs";

    private static final String R_PORG = "porg";

    private static final String R_SOC4 = "piSoc4";

    private static final String R_SOC5 = "piSoc5";

    private static final String R_HTTP = "piHttp";

    private static final String R_FTPS = "piFtps";

    private static final String R_SMTP = "piSmtp";

    private static final String R_PV = "pv";

    /**
     * Participants cannot be renamed through this method; every call throws.
     */
    public void rename(String newName) {

        throw new BCIllegalMethodException("rename");

    }

    /**
     * Builds one display string per domain identity: the type name in parentheses followed by the
     * canonical identity. For example, type "DUNS" with identity "123" gives "(DUNS)123", and an
     * identity with no type gives just "123". Order follows the relation map's iteration order.
     */
    public String[] getListOfDomainIds() {

        List ret = new ArrayList();

        for (Iterator it = getDomainIdentities().values().iterator(); it
                .hasNext();) {

            OmDomainId id = (OmDomainId) it.next();
            OmDomainType dom = (OmDomainType) id.getDomainType();
            String s = "";

            if (dom != null)
                s = "(" + dom.getName() + ")";

            s += id.getCanonicalizedIdentity();

            ret.add(s);

        }

        return (String[]) ret.toArray(new String[] {});

    }

    /**
     * A participant that is not a HOST always reports false, even if ISDUAL holds true.
     */
    public boolean isHubHost() {

        return BCEnumeration.sameAs(BCParticipantCategory.HOST, getFlavor()) ? getValueAsBoolean(ISDUAL)
                : false;

    }

    /**
     * Silently ignored unless the category is HOST, so the category must be set before this call.
     */
    public void setHubHost(boolean hub) {

        if (BCEnumeration.sameAs(BCParticipantCategory.HOST, getFlavor()))
            setValue(ISDUAL, new Boolean(hub));

    }

    public boolean isTemplate() {

        return getValueAsBoolean(ISTEMPLATE);

    }

    public void setTemplate(boolean template) {

        setValue(ISTEMPLATE, new Boolean(template));

    }

    public boolean isActive() {

        return getValueAsBoolean(ACTIVE);

    }

    public void setActive(boolean active) {

        setValue(ACTIVE, new Boolean(active));

    }

    /**
     * The category is not cached; the stored string is parsed on every call.
     */
    public BCParticipantCategory getFlavor() {

        return BCParticipantCategory.fromString(getValueAsString(TYPE));

    }

    public void setFlavor(BCParticipantCategory cat) {

        setValue(TYPE, cat.toString());

    }

    /**
     * The subcategory is written back into the SUBCAT value just before the inherited save, so
     * what is stored always reflects the protocols at save time.
     */
    public void preSave(SOStore s) {

        BCParticipantSubCat subcat = this.getSubCat();

        this.setSubCat(subcat);

        super.preSave(s);

    }

    public BCParticipantSubCat getSubCat() {

        // Derived from the names of all enabled protocols, inactive and unavailable ones included,
        // because of the true argument; the stored SUBCAT value is not read.
        return new BCParticipantSubCat(this.getEnabledProtocols(true).keySet());

    }

    public void setSubCat(BCParticipantSubCat subcat) {

        setValue(SUBCAT, subcat.toString());

    }

    public IParticipant getParentOrg() {

        return (IParticipant) geti(R_PORG);

    }

    public void setParentOrg(IParticipant org) {

        seti(R_PORG, org);

    }

    /**
     * The main location is the one named "Headquarters", which onCreate adds and undoAssoc keeps
     * on a participant that has not yet been saved.
     */
    public IBizLocation getMainLocation() {

        return getLocationByName("Headquarters");

    }

    public Map getLocations() {

        return getLocations(true);

    }

    /**
     * The sync flag is passed straight to the location relation's item lookup.
     */
    public Map getLocations(boolean sync) {

        return rel(R_LOCS).getItems(sync);

    }

    public IBizLocation getLocationByName(String alias) {

        return (IBizLocation) geti(R_LOCS, alias);

    }

    public IBizLocation addLocation(String alias) {

        return (IBizLocation) addi(R_LOCS, alias);

    }

    public void removeLocation(IBizLocation loc) {

        // A null location is ignored; removal goes by the location's name.
        if (loc != null)
            removeLocationByName(loc.getName());

    }

    public void removeLocationByName(String alias) {

        deli(R_LOCS, alias);

    }

    public void removeLocations() {

        delItems(R_LOCS);

    }

    /**
     * Keeps only identities whose type matches the given name through the type's sameAs;
     * identities with no type are skipped. The result is a read-only view over a fresh list.
     */
    public List getDomainId(String domain) {

        List ret = new ArrayList();

        for (Iterator it = getDomainIdentities().values().iterator(); it
                .hasNext();) {

            OmDomainId id = (OmDomainId) it.next();
            OmDomainType dom = (OmDomainType) id.getDomainType();

            if (dom != null && dom.sameAs(domain))
                ret.add(id);

        }

        return UnmodifiableList.decorate(ret);

    }

    public List getDomainId(IDomainType dom) {

        // A null type gives the empty list from MiscUtil instead of a type-name lookup.
        return dom == null ? MiscUtil.nullEmptyList() : getDomainId(dom
                .getName());

    }

    public Map getDomainIdentities() {

        return rel(R_DIDS).getItems();

    }

    /**
     * Scans every identity of the matching type and compares the raw identity first, then the
     * canonical form, both ignoring case. The first hit in map iteration order is returned.
     * Identities with no type never match, and null means no match.
     */
    public IDomainId getDomainIdByName(String domain, String id) {

        for (Iterator it = getDomainIdentities().values().iterator(); it
                .hasNext();) {

            OmDomainId dom = (OmDomainId) it.next();
            OmDomainType t = (OmDomainType) dom.getDomainType();

            if (t != null && t.sameAs(domain))
                if (dom.getIdentity().equalsIgnoreCase(id))
                    return dom;
                else if (dom.getCanonicalizedIdentity().equalsIgnoreCase(id))
                    return dom;

        }

        return null;

    }

    /**
     * Matches on the item's own name, not on its identity value, ignoring case; returns null if
     * none matches.
     */
    public IDomainId getDomainIdByName(String alias) {

        for (Iterator it = getDomainIdentities().values().iterator(); it
                .hasNext();) {

            OmDomainId dom = (OmDomainId) it.next();

            if (dom.getName().equalsIgnoreCase(alias))
                return dom;

        }

        return null;

    }

    /**
     * Runs three steps in order. It throws if the profile store reports the type and identity as
     * used, naming the owning participant when the store finds one. It returns an existing match
     * on this participant. Otherwise it creates a new identity item.
     */
    public IDomainId addDomainId(IDomainType domain, String id) {

        OmDomainType dm = (OmDomainType) domain;
        OmDomainId dom = null;
        OmPSHelper ps = OmUtil.ps(ss());

        if (ps.isDomainIdUsed(dm, id))

        {

            StringBuffer msg = new StringBuffer();

            msg.append("Domain identity: ").append(domain.getName()).append(
                    " - ").append(id).append(" is already used ");

            IParticipant usedBy = ps.getProfileByDomainId(dm, id);

            if (usedBy != null)
                msg.append(" by participant ").append(usedBy.getName());

            throw new BCObjectModelException(msg.toString());

        }

        dom = (OmDomainId) getDomainIdByName(domain.getName(), id);

        if (dom != null)
            return dom;

        // New identities are added under the placeholder name "Unnamed" and only get their type
        // and value afterwards.
        dom = (OmDomainId) addi(R_DIDS, "Unnamed");

        dom.setDomainType(dm);

        dom.setIdentity(id);

        return dom;

    }

    public void removeDomainId(IDomainId id) {

        // A null identity, or one with no type, is ignored; removal goes by type name and
        // canonical identity.
        IDomainType dom = id == null ? null : id.getDomainType();

        if (dom != null)
            removeDomainIdByName(dom.getName(), id.getCanonicalizedIdentity());

    }

    /**
     * Finds the identity whose stored canonical form equals the given id canonicalized by that
     * type, and runs the item constraint test on it. It then refuses removal if an enabled
     * protocol uses the identity as a default, and only after both checks deletes the item by its
     * relation name.
     */
    public void removeDomainIdByName(String domain, String id) {

        MAssoc assoc = rel(R_DIDS);
        String name = null;
        Iterator it = assoc.getItems().values().iterator();

        while (it.hasNext()) {

            OmDomainId dom = (OmDomainId) it.next();
            OmDomainType t = (OmDomainType) dom.getDomainType();

            // The given id is canonicalized with the candidate's own type before comparing. A raw
            // id in a different form from the stored one still matches, as long as both
            // canonicalize to the same text.
            if (t == null || !t.sameAs(domain)
                    || !t.canonicalize(id).equals(dom.getCanonicalizedIdentity()))
                continue;

            // Built only for the effect of its constructor; the instance is not kept.
            new OmItemConstraintTest((SOStore) getItemStore(), dom);

            name = dom.getName();

            break;

        }

        // a domain id used as a default of an enabled protocol cannot be deleted

        if (testForDefDomID(domain, id)) {

            StringBuffer buf = StringUtil.sb(512);

            // The message shows the identity as type name and id joined by a hyphen.
            String n = "" + domain + "-" + id;

            buf
                    .append(OmDomainId.getGlobalMoniker())
                    .append(": ")
                    .append(n)
                    .append(
                            ", cannot be deleted as it is currently being used by a Participant or Business Agreement");

            throw new BCConstraintException(buf.toString());

        }

        // name stays null when the scan found no match, and then nothing is deleted.
        if (StringUtils.isNotBlank(name))

            deli(R_DIDS, name);

    }

    public String toString() {

        return getName();

    }

    /**
     * Checks the default AS2, default and default DUNS identities of each enabled protocol against
     * the type name and id. Only protocols returned by getEnabledProtocols() are visited, so
     * inactive or unavailable ones never block a removal.
     */
    private boolean testForDefDomID(String domain, String id) {

        for (Iterator it = getEnabledProtocols().values().iterator(); it
                .hasNext();) {

            IEnabledProtocol ep = (IEnabledProtocol) it.next();
            IDomainId as2Domain = ep.getDefaultAS2DomainId();
            IDomainId defaultDomain = ep.getDefaultDomainId();
            IDomainId dunsDomain = ep.getDefaultDunsDomainId();

            if (OmUtil.sameAs((OmDomainId) as2Domain, domain, id))
                return true;

            if (OmUtil.sameAs((OmDomainId) defaultDomain, domain, id))
                return true;

            if (OmUtil.sameAs((OmDomainId) dunsDomain, domain, id))
                return true;

        }

        return false;

    }

    public void removeDomainIdentities() {

        delItems(R_DIDS);

    }

    public Map getCredentials() {

        // Reads the raw credential relation and returns what OmKSHelper.filterSafeCredentials
        // keeps from it; getPrivateKeys, getCertificates and exp all go through this filtered map.
        return OmKSHelper.filterSafeCredentials(rel(R_CRDS).getItems(), mTrace);
    }

    /**
     * Selects by runtime type from the filtered credentials, so a credential implementing both
     * interfaces would appear here and in getCertificates. The iterator runs over a fresh list.
     */
    public Iterator getPrivateKeys() {

        Map creds = getCredentials();
        List ret = new ArrayList();

        for (Iterator it = creds.keySet().iterator(); it.hasNext();) {

            Object obj = creds.get(it.next());

            if (obj instanceof IPrivateKeyCredential)
                ret.add(obj);

        }

        return ret.iterator();

    }

    /**
     * Same selection as getPrivateKeys, but for certificate credentials.
     */
    public Iterator getCertificates() {

        Map creds = getCredentials();
        List ret = new ArrayList();

        for (Iterator it = creds.keySet().iterator(); it.hasNext();) {

            Object obj = creds.get(it.next());

            if (obj instanceof ICertificateCredential)
                ret.add(obj);

        }

        return ret.iterator();

    }

    /**
     * Reads the relation directly rather than through the filter in getCredentials. A stored
     * credential that fails isValid raises BCTamperedException instead of being returned, and a
     * missing alias gives null.
     */
    public ICredential getCredentialByName(String alias) {

        ICredential c = (ICredential) geti(R_CRDS, alias);

        if (c != null && !c.isValid())
            throw new BCTamperedException("Credential '" + c.getName()
                    + "' of partner '" + this.getName()
                    + "' has been tampered with.");
        return c;

    }

    /**
     * A participant that is not locked for edit does not attach anything. A credential that has
     * never been saved is marked for delete instead, and the method returns.
     */
    public void attachCredential(ICredential c) {

        if (!this.isLocked()) {
            if (c != null && !c.isPersistent()) {
                OmKeyStoreItem keyItem = (OmKeyStoreItem) c;
                keyItem.markForDelete(true);
            }
            return;
        }

        OmStoreItem obj = (OmStoreItem) c;

        // A credential not yet locked is locked for edit through its own store, and the locked
        // object that call returns is the one added to the relation.
        if (c != null && !c.isLocked())

            obj = (OmStoreItem) c.getItemStore().lockForEdit(c);

        addi(R_CRDS, obj);

    }

    public void detachCredential(ICredential c) {

        // Does nothing unless this participant is locked and the credential is non-null. The
        // constraint test runs first, then the lock for delete in the credential's own store, and
        // only then removal from the relation.
        if (this.isLocked() && c != null) {
            new OmItemConstraintTest((SOStore) getItemStore(),
                    (OmStoreItem) c);

            c.getItemStore().lockForDelete(c);

            deli(R_CRDS, c.getName());
        }

    }

    public void detachCredentialByName(String alias) {

        // An unknown alias gives null from geti, which makes the call a no-op.
        detachCredential((ICredential) geti(R_CRDS, alias));

    }

    public void detachCredentials() {

        // Clears the whole relation directly, without the constraint test or lock for delete that
        // detachCredential performs per item.
        delItems(R_CRDS);

    }

    public Map getEnabledProtocols() {

        // Defaults to active, available protocols, read with sync on.
        return getEnabledProtocols(false);

    }

    public Map getEnabledProtocols(boolean all) {

        return getEnabledProtocols(all, true);

    }

    /**
     * With all true, every protocol in the relation is returned. Otherwise a protocol needs to be
     * active and available. Available means the grammar meta allows participants, or failing that
     * allows hosts on a HOST participant or partners on a PARTNER one. For example, an active
     * protocol whose grammar is closed to participants but open to hosts is returned for a HOST
     * and left out for a PARTNER. The result is a read-only map keyed by protocol name.
     */
    public Map getEnabledProtocols(boolean all, boolean sync) {

        Map m = rel(R_EPCS).getItems(sync);
        Map ret = new HashMap();

        for (Iterator it = m.keySet().iterator(); it.hasNext();) {

            OmEnabledProtocol p = (OmEnabledProtocol) m.get(it.next());
            boolean bAvailableInparticipant = true;

            // When all is true the availability flag stays true, so the override branch below is
            // skipped.
            if (all == false)
                bAvailableInparticipant = p.getGrammar()
                        .getProtocolSettingsMeta().isAvailableInParticipant();

            // check OverRide;
            if (bAvailableInparticipant == false) {
                boolean overrideForHost = getFlavor().equals(BCParticipantCategory.HOST)
                        && p.getGrammar().getProtocolSettingsMeta()
                                .isAvailableInHost();
                boolean overrideForPartner = getFlavor().equals(BCParticipantCategory.PARTNER)
                        && p.getGrammar().getProtocolSettingsMeta()
                                .isAvailableInPartner();

                if (overrideForHost || overrideForPartner)
                    bAvailableInparticipant = true;

            }
            // need to check the flags for all (means includeAllprotocols), "all"
            // true means we want to get all protocols which includes any which may
            // have isActive false or may have bAvailableinParticipant false
            if (all || (p.isActive() && bAvailableInparticipant))
                ret.put(p.getName(), p);

        }

        return UnmodifiableMap.decorate(ret);

    }

    public IEnabledProtocol getEnabledProtocolByName(String alias) {

        // An inactive protocol still in the relation is reported as absent.
        IEnabledProtocol p = (IEnabledProtocol) geti(R_EPCS, alias);

        return p != null && p.isActive() ? p : null;

    }

    /**
     * The relation is searched by grammar name, including inactive entries. A missing protocol is
     * created and bound to the grammar. An existing one is only reactivated, and its grammar
     * binding is left as it was.
     */
    public IEnabledProtocol addEnabledProtocol(IProtocolGrammar pg) {
        final String n = pg.getName();
        OmEnabledProtocol ep = null;
        ep = (OmEnabledProtocol) geti(R_EPCS, n);
        if (ep == null) {
            ep = (OmEnabledProtocol) addi(R_EPCS, n);
            ep.set(pg);
        } else {
            ep.setActive(true);
        }

        return ep;

    }

    public void removeEnabledProtocol(IEnabledProtocol ep) {

        if (ep != null)

            removeEnabledProtocolByName(ep.getName());

    }

    public void removeEnabledProtocolByName(String alias) {

        // The constraint test runs before the protocol is marked inactive and removed from the
        // relation; an unknown alias does nothing.
        IEnabledProtocol ep = (IEnabledProtocol) geti(R_EPCS, alias);

        if (ep != null) {
            new OmItemConstraintTest((SOStore) getItemStore(),
                    (OmStoreItem) ep);
            ep.setActive(false);
            deli(R_EPCS, alias);
        }
    }

    public void removeEnabledProtocols() {

        // The names are copied into an array first, so each removal works from a fixed list rather
        // than from the map it changes.
        String[] ids = (String[]) rel(R_EPCS).getItems().keySet().toArray(
                new String[] {});

        for (int i = 0; i < ids.length; i++)

            removeEnabledProtocolByName(ids[i]);

    }

    /**
     * A new participant starts with a "Headquarters" location, inactive, and with proxies in use,
     * since NOPROXY is false.
     */
    public void onCreate() {

        addLocation("Headquarters");
        setValue(ACTIVE, Boolean.FALSE);
        setValue(NOPROXY, Boolean.FALSE);

    }

    public String toXml() {

        return "";

    }

    public IProxyInfo getPreferredSOCKS4Proxy() {

        return (IProxyInfo) geti(R_SOC4);

    }

    public IProxyInfo getPreferredSOCKS5Proxy() {

        return (IProxyInfo) geti(R_SOC5);

    }

    public IProxyInfo getPreferredHttpProxy() {

        return (IProxyInfo) geti(R_HTTP);

    }

    public IProxyInfo getPreferredFtpProxy() {

        return (IProxyInfo) geti(R_FTPS);

    }

    public IProxyInfo getPreferredSmtpProxy() {

        return (IProxyInfo) geti(R_SMTP);

    }

    public void setPreferredSOCKS4Proxy(IProxyInfo pi) {

        seti(R_SOC4, pi);

    }

    public void setPreferredSOCKS5Proxy(IProxyInfo pi) {

        seti(R_SOC5, pi);

    }

    public void setPreferredHttpProxy(IProxyInfo pi) {

        seti(R_HTTP, pi);

    }

    public void setPreferredFtpProxy(IProxyInfo pi) {

        seti(R_FTPS, pi);

    }

    public void setPreferredSmtpProxy(IProxyInfo pi) {

        seti(R_SMTP, pi);

    }

    /**
     * Returns the inverse of the stored NOPROXY flag.
     */
    public boolean getProxyUsed() {

        return !getValueAsBoolean(NOPROXY);

    }

    public void setProxyUsed(boolean b) {

        setValue(NOPROXY, b ? Boolean.FALSE : Boolean.TRUE);

    }

    /**
     * A clone gets the placeholder name "Unnamed" through the "nid" property instead of the
     * source's name.
     */
    protected void onCloneSetName(MDynaObj src) {

        setPropertyValue("nid", "Unnamed");

    }

    protected void onClone() {

        // point the inbound email monikers of the cloned protocols at this participant

        Map eps = getEnabledProtocols();

        for (Iterator it = eps.values().iterator(); it.hasNext();) {

            OmEnabledProtocol ep = (OmEnabledProtocol) it.next();

            Map ems = ep.getInboundEmailMonikersMap();

            for (Iterator it2 = ems.values().iterator(); it2.hasNext();) {

                OmEmailMoniker em = (OmEmailMoniker) it2.next();
                em.setParticipant(this);

            }

        }

    }

    protected void copyAssoc(MAssoc src) {

        // Every other relation goes to the inherited copy.
        if (src != null && R_DIDS.equals(src.getID()))
            return; // domain ids are not copied

        super.copyAssoc(src);

    }

    /**
     * A saved participant takes the inherited undo. For one not yet saved, undoing the locations
     * relation keeps the "Headquarters" item, and other relations are undone plainly.
     */
    protected void undoAssoc(MAssoc assoc) {

        if (isPersistent()) {

            super.undoAssoc(assoc);
            return;

        }

        String id = assoc.getID();
        MDynaObj obj = null;

        // keep the main location of a new participant
        if (R_LOCS.equals(id))

            obj = assoc.getItemByName("Headquarters");

        // The kept item was fetched before undo and must be re-added after it, because undo runs
        // over the relation that holds it.
        assoc.undo();

        if (obj != null)

            assoc.addItem(obj);

    }

    // --- Import/Export

    public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
        // Reads the sections in a fixed order: presaved resources, credentials, domain ids,
        // locations, protocols, agreements and an optional partner view. Each getImportRoot call
        // moves the shared reader forward, so the order must match what exp writes. descr carries
        // the importer and the state passed between sections.
        descr.setImporter(this);
        // The repository key store receives both counterparty credentials from the presaved block
        // and this participant's own credentials.
        IKeyStore ks = getItemStore().getRepository().getKeyStore();
        Element impElem;
        // File Resources
        impElem = getImportRoot(reader, "PresavedResources", true);
        // Any exception in this block is swallowed when the section root is null, such as the
        // NullPointerException from dereferencing it, and is rethrown as BCRuntimeException when
        // the section was present.
        try {
            NodeList l = impElem.getElementsByTagName("FileResources");
            if (l.getLength() > 0) {
                descr.setDescriptor(l);
                ((OmUploadedFileCatalog) getItemStore().getRepository()
                        .getCommonStore().getUploadedFileCatalog()).imp(reader,
                        descr);
            }
            // The first CounterPartyResources element is required once the section exists; if it
            // is missing, the dereference fails into the catch below.
            Element cpElement = (Element) (impElem.getElementsByTagName(
                    "CounterPartyResources").item(0));
            NodeList cp = cpElement.getElementsByTagName("CounterParty");
            for (int i = 0; i < cp.getLength(); i++) {
                Element cpElem = (Element) cp.item(i);
                NodeList creds = ((Element) cpElem.getElementsByTagName(
                        "Credentials").item(0)).getChildNodes();
                // Each counterparty is looked up by its _id attribute; credentials for a name
                // unknown to the profile store are skipped.
                IParticipant counter = getItemStore().getRepository()
                        .getPProfileStore().getProfileByName(
                                cpElem.getAttribute("_id"));
                if (counter != null) {
                    for (int x = 0; x < creds.getLength(); x++) {
                        ks.addCredential((Element) creds.item(x), counter,
                                descr);
                    }
                }
                ((Element) cp.item(0)).getElementsByTagName("Transports").item(0)
                        .getChildNodes();
            }
        } catch (Exception ex) {
            // presaved resources are optional, but a present section must import
            if (impElem != null)
                throw new BCRuntimeException(
                        "Unable to import presaved resources: "
                                + ex.getMessage());
        }

        // Credentials

        impElem = getImportRoot(reader, "Credentials");
        // Each child element under Credentials is added to the key store as a credential of this
        // participant, until getImportRoot returns null.
        while ((impElem = getImportRoot(reader, "*", true)) != null)
            ks
                    .addCredential(impElem, this,
                            descr);
        // DomainIds Resources
        impElem = getImportRoot(reader, "DomainIds");
        // The domain type catalog reads the DomainIds contents from the same reader and
        // descriptor, and closeCheck then receives the section root.
        getItemStore().getRepository().getPProfileStore()
                .getDomainTypeCatalog().imp(reader, descr);

        closeCheck(reader, impElem);

        // Locations
        impElem = getImportRoot(reader, "Locations");

        // Locations are read the same way, through the business location catalog.
        getItemStore().getRepository().getPProfileStore()
                .getBizLocationCatalog().imp(reader, descr);
        closeCheck(reader, impElem);

        // Enabled Protocols
        impElem = getImportRoot(reader, "Protocols");
        // An unknown grammar id skips that protocol. The grammar's plugin is set as migration
        // controller before the protocol reads its element.
        while ((impElem = getImportRoot(reader, "Protocol", true)) != null) {
            String id = ((Element) impElem).getAttribute("_id");
            IProtocolGrammar pg = getItemStore().getRepository()
                    .getOperationStore().getGrammarByName(id);
            if (pg == null)
                continue;
            descr.setMigrationController(pg.getPlugin());
            boolean skip = false;
            OmEnabledProtocol ep;
            // A protocol that is already active on a saved importer keeps its settings and is
            // skipped. One on an unsaved importer is overwritten. An inactive or missing one goes
            // through addEnabledProtocol, which reactivates or creates it, and is then imported.
            if ((ep = (OmEnabledProtocol) descr.getImporter()
                    .getEnabledProtocolByName(id)) != null) {
                if (descr.getImporter().isPersistent())
                    skip = true;
            } else {
                ep = (OmEnabledProtocol) descr.getImporter()
                        .addEnabledProtocol(pg);
            }

            if (skip)
                continue;
            descr.setDescriptor(impElem);
            ep.imp(reader, descr);
        }

        // in case importing partner always enable BE and Tibbr
        if (descr.getImporter().getFlavor().equals(
                BCParticipantCategory.PARTNER)) {
            // A PARTNER importer always ends up with the two protocols named here.
            // addEnabledProtocol reactivates an inactive entry, since getEnabledProtocolByName
            // reports inactive ones as absent.
            if (descr.getImporter()
                    .getEnabledProtocolByName("Tibbr") == null) {
                descr.getImporter().addEnabledProtocol(
                        getItemStore().getRepository().getOperationStore()
                                .getGrammarByName("Tibbr"));
            }
            if (descr.getImporter()
                    .getEnabledProtocolByName("BE") == null) {
                descr.getImporter().addEnabledProtocol(
                        getItemStore().getRepository().getOperationStore()
                                .getGrammarByName("BE"));
            }
        }

        // Agreements
        Element base = getImportRoot(reader, "Agreements");
        IPProfileStore store = getItemStore().getRepository()
                .getPProfileStore();
        // Runs after this participant's credentials were imported above, so the shadow names it
        // resolves can be found in the key store.
        adjustCreds(ks, descr);
        // An agreement whose counterParty names no known profile is skipped. Otherwise the
        // counterparty is locked for edit and stored on descr, and lock failures are wrapped in
        // BCRuntimeException.
        while ((impElem = getImportRoot(reader, "Agreement")) != null) {

            try {
                String cp = ((Element) impElem)
                        .getAttribute("counterParty");
                if (store.getProfileByName(cp) == null)
                    continue;
                descr.setCounterImporter(
                        (IParticipant) getItemStore().getRepository()
                                .getPProfileStore().lockForEdit(
                                        store.getProfileByName(cp)));
            } catch (Exception ex) {
                throw new BCRuntimeException(
                        "Unable to lock profile store for updating: "
                                + ex.getMessage());
            }

            // An existing agreement between the two parties is locked for edit; a missing one is
            // created. The agreement then reads its own element.
            IBizAgreement ba = store.getBizAgreementCatalog()
                    .getAgreementByParticipants(this,
                            descr.getCounterImporter());

            if (ba == null)
                ba = store.getBizAgreementCatalog().addAgreement(this,
                        descr.getCounterImporter());

            else {

                try {
                    ba = (IBizAgreement) store.lockForEdit(ba);
                } catch (Exception ex) {
                    throw new BCRuntimeException(
                            "Unable to lock profile store for updating: "
                                    + ex.getMessage());
                }
            }
            descr.setDescriptor(impElem);
            ba.imp(reader, descr);
        }

        closeCheck(reader, base);

        // The partner view is optional and created on demand. Its attributes are copied one for
        // one, mirroring the attributes exp writes.
        impElem = getImportRoot(reader, "PartnerView");
        if (impElem != null) {
            if (getPartnerView() == null)
                addPartnerView();

            getPartnerView().setUserName(
                    ((Element) impElem).getAttribute("userName"));
            getPartnerView().setLoginTime(
                    ((Element) impElem).getAttribute("loginTime"));
            getPartnerView().setHibernationKey(
                    ((Element) impElem).getAttribute("hibernationKey"));
            getPartnerView().setLoginUser(
                    ((Element) impElem).getAttribute("loginUser"));
            getPartnerView().setRegistrationStatus(
                    ((Element) impElem).getAttribute("registrationStatus"));
            getPartnerView().setReminderDays(
                    ((Element) impElem).getAttribute("reminderDays"));
            getPartnerView().setTcmUrl(
                    ((Element) impElem).getAttribute("tcmUrl"));
            getPartnerView().setUserID(
                    ((Element) impElem).getAttribute("userID"));
            closeCheck(reader, impElem);
        }
    }

    /**
     * For each credential received during import, the shadow is found by RecCred's shadowName
     * among this participant's credentials and attached with the time built from shadowTime, read
     * as milliseconds since the epoch by the Date constructor.
     */
    @SuppressWarnings("unchecked")
    private void adjustCreds(IKeyStore ks, IDesc descr) {
        Map<ICredential, RecCred> creds = descr.getReceivedCreds();
        Iterator<ICredential> it = creds.keySet().iterator();
        while (it.hasNext()) {
            IKeyStoreItem cred = (IKeyStoreItem) it.next();
            RecCred rc = (RecCred) creds.get(cred);
            IKeyStoreItem shadow = (IKeyStoreItem) ks.getCredentialByName(this,
                    rc.shadowName, true);
            cred.setShadow(shadow, new Date(rc.shadowTime), true);
        }
    }

    /**
     * Writes the participant's attributes and its sections, then inserts PresavedResources in
     * front of them. Its file, counterparty, credential and transport lists are read from desc,
     * where the earlier section exports collect them. A null descriptor gets a fresh XDesc. The
     * root is appended to elem only when elem is non-null, and is returned either way.
     */
    public Element exp(Element elem, XDesc descParam) throws B2BException {
        XDesc desc = descParam;
        if (desc == null) {
            desc = new XDesc(2);
        }
        desc.setExporter(this);
        Element rootElem = getExportRoot(elem, "Participant");
        Iterator it;
        IProxyInfo pi;
        rootElem.setAttribute("_id", getName());
        rootElem.setAttribute("desc", getDescription());
        // Booleans are written as the literal strings "true" and "false". Only the HTTP, FTP and
        // SMTP proxies are exported; the SOCKS references are not.
        rootElem.setAttribute("isActive", isActive() ? "true" : "false");
        rootElem.setAttribute("isTemplate", isTemplate() ? "true" : "false");
        rootElem.setAttribute("isDual", isHubHost() ? "true" : "false");
        rootElem.setAttribute("category", getFlavor().toString());
        rootElem.setAttribute("isProxyUsed", getProxyUsed() ? "true" : "false");
        pi = getPreferredHttpProxy();
        if (pi != null)
            rootElem.setAttribute("_httpProxy", pi.getName());
        pi = getPreferredFtpProxy();
        if (pi != null)
            rootElem.setAttribute("_ftpProxy", pi.getName());
        pi = getPreferredSmtpProxy();
        if (pi != null)
            rootElem.setAttribute("_smtpProxy", pi.getName());
        // Credentials
        it = getCredentials().values().iterator();
        Element itElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
                "Credentials"));
        // Each credential is re-fetched from the key store by name, with the true flag, and that
        // object is exported rather than the map entry.
        if (it.hasNext()) {
            while (it.hasNext())
                ((ICredential) getItemStore().getRepository().getKeyStore()
                        .getCredentialByName(this,
                                ((IStoreItem) it.next()).getName(), true)).exp(
                        itElem, desc);
        }
        // DomainIds
        it = getDomainIdentities().values().iterator();
        itElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
                "DomainIds"));
        if (it.hasNext()) {
            while (it.hasNext())
                ((IStoreItem) it.next()).exp(itElem, desc);
        }
        // Locations
        it = getLocations().values().iterator();
        itElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
                "Locations"));
        if (it.hasNext()) {
            while (it.hasNext())
                ((IStoreItem) it.next()).exp(itElem, desc);
        }
        // Enabled Protocols
        it = getEnabledProtocols(true).values().iterator();
        // Protocols are exported with all set to true, so inactive and unavailable ones are
        // written too.
        itElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
                "Protocols"));
        while (it.hasNext())
            ((IStoreItem) it.next()).exp(itElem, desc);

        // Agreements
        it = getItemStore().getRepository().getPProfileStore()
                .getBizAgreementCatalog().getAgreementsWith(this).values()
                .iterator();
        // The counterparty is set on desc before each agreement exports; the CounterPartyResources
        // written below are read from desc.getCounterParties.
        itElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
                "Agreements"));
        while (it.hasNext()) {
            IBizAgreement agr = ((IBizAgreement) it.next());
            desc.setCounter(agr.getCounterParty(this));
            agr.exp(itElem, desc);
        }

        IPartnerView partnerView = this.getPartnerView();
        if (partnerView != null) {
            itElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
                    "PartnerView"));
            itElem.setAttribute("userName", partnerView.getUserName());
            itElem.setAttribute("loginTime", partnerView.getLoginTime());
            itElem
                    .setAttribute("hibernationKey", partnerView
                            .getHibernationKey());
            itElem.setAttribute("loginUser", partnerView.getLoginUser());
            itElem.setAttribute("registrationStatus", partnerView
                    .getRegistrationStatus());
            itElem.setAttribute("reminderDays", partnerView.getReminderDays());
            itElem.setAttribute("tcmUrl", partnerView.getTcmUrl());
            itElem.setAttribute("userID", partnerView.getUserID());
        }

        // resources collected during export go in front of everything else
        Element presavedElem = (Element) rootElem.insertBefore(
                getExportRoot(rootElem, "PresavedResources"), rootElem
                        .getFirstChild());
        // Files gathered in desc during the earlier exports are written here; an empty
        // FileResources element is still written when there are none.
        Element fileElem = (Element) presavedElem.appendChild(getExportRoot(
                rootElem, "FileResources"));
        Iterator upIt = desc.getFiles().values().iterator();
        while (upIt.hasNext()) {
            ((IStoreItem) upIt.next()).exp(fileElem, desc);
        }

        Element countersElem = (Element) presavedElem.appendChild(getExportRoot(
                rootElem, "CounterPartyResources"));
        // Each counterparty gets its credentials and transports as recorded in desc under that
        // name.
        Iterator<String> cps = desc.getCounterParties();
        while (cps.hasNext()) {
            String counterParty = cps.next();
            Element cElem = (Element) countersElem.appendChild(getExportRoot(
                    rootElem, "CounterParty"));
            cElem.setAttribute("_id", counterParty);
            Element credElem = (Element) cElem.appendChild(getExportRoot(
                    rootElem, "Credentials"));
            Iterator creds = desc.getCreds(counterParty).values().iterator();
            while (creds.hasNext()) {
                ((IStoreItem) creds.next()).exp(credElem, desc);
            }
            Element transpElem = (Element) cElem.appendChild(getExportRoot(
                    rootElem, "Transports"));
            Iterator trps = desc.getTransports(counterParty).values().iterator();
            while (trps.hasNext()) {
                ((IStoreItem) trps.next()).exp(transpElem, desc);
            }
        }
        // Cleanup runs only after every collection in desc has been read.
        desc.cleanup();
        if (elem != null)
            elem.appendChild(rootElem);
        return rootElem;
    }

    /**
     * Any argument that is not an IParticipant raises ClassCastException from the cast.
     */
    public int compareTo(Object o) {

        return getName().compareTo(((IParticipant) o).getName());

    }

    /**
     * Restores the transient tracer, which default deserialization leaves null.
     */
    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException

    {

        in.defaultReadObject();

        mTrace = TracerFactory.getTracer();

    }

    /**
     * The logo is held as raw bytes under TP_LOGO.
     */
    public byte[] getTPLogoPicture() {

        return getValueAsBytes(TP_LOGO);
    }

    public void setTPLogoPicture(byte[] logoPicture) {

        setValue(TP_LOGO, (byte[]) logoPicture);

    }
    
    /**
     * A participant has at most one partner view, the item named "Default" in its relation; imp
     * calls this only when getPartnerView returns null.
     */
    public IPartnerView addPartnerView() {
        return (IPartnerView) addi(R_PV, "Default");
    }

    public IPartnerView getPartnerView() {
        return (IPartnerView) geti(R_PV, "Default");
    }
    
    public void removePartnerView() {
        deli(R_PV, "Default");
    }


}
