/*
 * Carries the state of one import run: the importing participants, the target repository, element
 * attributes, version reports, a migration controller, module descriptors and received
 * credentials. Setting the importer or counter importer also files that participant under a host
 * or partner slot, which getParty reads. While data loads, user and permission links that name
 * parties are queued by party name. maintain("Profiles") later resolves each name through the
 * repository's profile store, writes the found ids onto users or assignments, and empties the
 * queues. needsMaintenance reports pending entries, and updateMaintenance lets one descriptor take
 * over another's queues.
 */
package com.tibco.ax.fw.impl.xi.ngix;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreementCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.uac.BCUACTargetType;
import com.tibco.ax.fw.cfg.uac.IGroup;
import com.tibco.ax.fw.cfg.uac.IGroupPermAssignment;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.cfg.uac.IUserPermAssignment;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.VersionReport;
import com.tibco.ax.fw.util.smartmigration.IMigrationController;
import com.tibco.ax.fw.util.smartmigration.SmartMigUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Attr;

/**
 * This is examined and used as an Import context descriptor
 */

public class IDesc extends IXDesc {

    private IParticipant importer;

    private IParticipant counterImporter;

    /**
     * Filled only as a side effect of setImporter or setCounterImporter. cleanup leaves it in
     * place.
     */
    private IParticipant partnerParty;

    private IParticipant hostParty;

    private IRepository repo;

    private IParticipant keyOwner;

    private IParticipant certOwner;

    /**
     * The caller's map is stored by reference, so cleanAttributes empties that same map object for
     * every holder of it.
     */
    private Map<String, Attr> attributes;

    private Map<String, VersionReport> versions;

    private IMigrationController mc = null;

    private Object descr = null;

    /**
     * The constructor always overwrites this initial value.
     */
    private int type = TYPE_INITING;

    private BCTrace trace;

    private Logger logger;

    private ModuleDesc moduleDesc;

    private Map<String, ModuleDesc> subModuleDesc;

    /**
     * Keyed by credential, so adding the same credential again replaces the earlier RecCred.
     */
    private Map<ICredential, RecCred> recCreds = new HashMap<ICredential, RecCred>();

    public IDesc(int type) {
        this.type = type;
    }

    public Map<String, Attr> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Attr> attributes) {
        this.attributes = attributes;
    }

    public void cleanAttributes() {
        if (this.attributes != null) {
            this.attributes.clear();
        }
    }

    public Object getDescriptor() {
        return this.descr;
    }

    public void setDescriptor(Object descr) {
        this.descr = descr;
    }

    public IParticipant getImporter() {
        return this.importer;
    }

    public void setImporter(IParticipant importer) {
        this.importer = importer;
        // Utils.isHost picks the slot, and the later of setImporter or setCounterImporter to hit a
        // slot wins. For example, if both participants are partners, partnerParty ends up holding
        // whichever was set last.
        if (Utils.isHost(importer)) {
            this.hostParty = importer;
        } else {
            this.partnerParty = importer;
        }
    }

    public IParticipant getCounterImporter() {
        return this.counterImporter;
    }

    public void setCounterImporter(IParticipant counterImporter) {
        this.counterImporter = counterImporter;
        if (Utils.isHost(counterImporter)) {
            this.hostParty = counterImporter;
        } else {
            this.partnerParty = counterImporter;
        }
    }

    public IParticipant getKeyOwner() {
        return this.keyOwner;
    }

    public void setKeyOwner(IParticipant keyOwner) {
        this.keyOwner = keyOwner;
    }

    public IParticipant getCertOwner() {
        return this.certOwner;
    }

    public void setCertOwner(IParticipant certOwner) {
        this.certOwner = certOwner;
    }

    public Map<ICredential, RecCred> getReceivedCreds() {
        // A read-only view backed by the live map, so credentials added later still show through
        // it.
        return Collections.unmodifiableMap(recCreds);
    }

    public void addReceivedCred(ICredential cred, RecCred rc) {
        this.recCreds.put(cred, rc);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Map<String, VersionReport> getVersions() {
        return versions;
    }

    public void setVersions(Map<String, VersionReport> versions) {
        this.versions = versions;
    }

    /**
     * Resets only per-run data. The host and partner slots, repo, type, versions, module
     * descriptors and queued references all survive.
     */
    public void cleanup() {
        recCreds.clear();
        importer = null;
        counterImporter = null;
        keyOwner = null;
        certOwner = null;
        mc = null;
        cleanAttributes();
    }

    public IParticipant getParty(boolean partner) {
        // true selects partnerParty and false selects hostParty. Either may be null if no matching
        // participant was set.
        return partner ? partnerParty : hostParty;
    }

    /**
     * Any failure is rethrown as B2BException, and the previous controller stays in place because
     * the assignment never runs.
     */
    public void setMigrationController(IPluginInfo plugin) throws B2BException {
        try {
            this.mc = SmartMigUtils.getMigrationController(plugin);
        } catch (Exception e) {
            throw new B2BException(e);
        }

    }

    public IMigrationController getMigrationController() {
        return mc;
    }

    /**
     * @return the trace
     */
    public BCTrace getTrace() {
        return trace;
    }

    /**
     * @param trace the trace to set
     */
    public void setTrace(BCTrace trace) {
        this.trace = trace;
    }

    /**
     * @return the moduleDesc
     */
    public ModuleDesc getModuleDesc() {
        return moduleDesc;
    }

    /**
     * @param moduleDesc the moduleDesc to set
     */
    public void setModuleDesc(ModuleDesc moduleDesc) {
        this.moduleDesc = moduleDesc;
    }

    /**
     * @return the subModuleDesc
     */
    public Map<String, ModuleDesc> getSubModuleDesc() {
        return subModuleDesc;
    }

    /**
     * @return the sub module descriptor whose key matches "name_*.xml", or null
     */
    public ModuleDesc getInterfaceSubModuleDesc(String name) {
        // Requires setSubModuleDesc to have run first. name is used as a regular expression, so
        // any metacharacters in it act as patterns.
        Iterator<String> it = subModuleDesc.keySet().iterator();
        while (it.hasNext()) {
            String _n = it.next();
            // matches needs the whole key to fit. With name "Order", "Order_v1.xml" matches, but
            // "Order.xml" and "Order_.xml" do not. If several keys fit, the first in map iteration
            // order is returned.
            if (_n.matches(name + "\\_.+\\.xml")) {
                return subModuleDesc.get(_n);
            }
        }
        return null;
    }

    /**
     * @param subModuleDesc the subModuleDesc to set
     */
    public void setSubModuleDesc(Map<String, ModuleDesc> subModuleDesc) {
        this.subModuleDesc = subModuleDesc;
    }

    /**
     * With a null component both steps return at once, so this changes nothing and queued
     * references stay pending.
     */
    public void maintain() {
        maintain(null);
    }

    public void maintain(String component) {
        // Both steps act only when component is "Profiles".
        maintainUserReference(component);
        maintainPermReference(component);
    }

    // user - partner reference
    private Map<String, List<IUser>> userRef = new HashMap<String, List<IUser>>();

    /**
     * Null or empty partner names and null users are ignored. The same user added twice is queued
     * twice.
     */
    public void addUserReference(String partner, IUser user) {
        if (partner == null || partner.equals("") || user == null) {
            return;
        }
        List<IUser> ref = userRef.get(partner);
        if (ref == null) {
            ref = new Vector<IUser>();
            userRef.put(partner, ref);
        }
        ref.add(user);
    }

    /**
     * Each entry is {group, partyName, id, type}, and maintainPermReference casts by these
     * positions.
     */
    private List<Object[]> groupPartnerPermRef = new LinkedList<Object[]>();

    // IGroup, partnerName, permID, targetType
    public void addGroupPartnerPermReference(IGroup group, String partyName, String id,
                                             BCUACTargetType type) {
        // Only the party name is checked, so group, id and type go in as given.
        if (partyName == null || "".equals(partyName)) {
            return;
        }
        groupPartnerPermRef.add(new Object[] { group, partyName, id, type });
    }

    /**
     * Each entry is {group, partyName1, partyName2, id, type}. Both names must be non-empty.
     */
    private List<Object[]> groupAgrPermRef = new LinkedList<Object[]>();

    public void addGroupAgreementPermReference(IGroup group, String partyName1, String partyName2,
                                               String id, BCUACTargetType type) {
        if (partyName1 == null || "".equals(partyName1) || partyName2 == null
                || "".equals(partyName2)) {
            return;
        }
        groupAgrPermRef.add(new Object[] { group, partyName1, partyName2, id, type });
    }

    /**
     * Each entry is {user, partyName, id, type}, read by position.
     */
    private List<Object[]> userPartnerPermRef = new LinkedList<Object[]>();

    // IUser, partnerName, permID, targetType
    public void addUserPartnerPermReference(IUser user, String partyName, String id,
                                            BCUACTargetType type) {
        if (partyName == null || "".equals(partyName)) {
            return;
        }
        userPartnerPermRef.add(new Object[] { user, partyName, id, type });
    }

    /**
     * Each entry is {user, partyName1, partyName2, id, type}, read by position.
     */
    private List<Object[]> userAgrPermRef = new LinkedList<Object[]>();

    public void addUserAgreementPermReference(IUser user, String partyName1, String partyName2,
                                              String id, BCUACTargetType type) {
        if (partyName1 == null || "".equals(partyName1) || partyName2 == null
                || "".equals(partyName2)) {
            return;
        }
        userAgrPermRef.add(new Object[] { user, partyName1, partyName2, id, type });
    }

    private void maintainPermReference(String component) {
        if (!"Profiles".equals(component)) {// permission is not processed during install
            return;
        }
        // Requires setRepo to have run first.
        IUACStore uac = getRepo().getUACStore();
        IPProfileStore pstore = getRepo().getPProfileStore();
        IBizAgreementCatalog cat = getRepo().getPProfileStore().getBizAgreementCatalog();

        for (Object[] perm : userPartnerPermRef) {
            // Edits go to the object returned by lockForEdit, not the queued user.
            IUser user = (IUser) uac.lockForEdit((IUser) perm[0]);
            String party = (String) perm[1];
            String id = (String) perm[2];
            BCUACTargetType type = (BCUACTargetType) perm[3];
            IUserPermAssignment ass = user.getUserPermAssignment(id, type);
            IParticipant p = pstore.getProfileByName(party);
            // If the assignment or profile is not found, the entry is skipped silently but is
            // still cleared below.
            if (ass != null && p != null) {
                // The profile's OID string serves both as the argument to refreshName and as the
                // new target.
                String _id = p.getOidAsString();
                ass.refreshName(_id);
                ass.setTargetOid(_id);
            }
        }

        for (Object[] perm : userAgrPermRef) {
            IUser user = (IUser) uac.lockForEdit((IUser) perm[0]);
            String party1 = (String) perm[1];
            String party2 = (String) perm[2];
            String id = (String) perm[3];
            BCUACTargetType type = (BCUACTargetType) perm[4];
            IUserPermAssignment ass = user.getUserPermAssignment(id, type);
            IParticipant p1 = pstore.getProfileByName(party1);
            IParticipant p2 = pstore.getProfileByName(party2);
            // The agreement is looked up with the two participants in the order they were queued.
            IBizAgreement agr = cat.getAgreementByParticipants(p1, p2);
            if (ass != null && agr != null) {
                String _id = agr.getOidAsString();
                ass.refreshName(_id);
                ass.setTargetOid(_id);
            }
        }

        for (Object[] perm : groupPartnerPermRef) {
            IGroup group = (IGroup) uac.lockForEdit((IGroup) perm[0]);
            String party = (String) perm[1];
            String id = (String) perm[2];
            BCUACTargetType type = (BCUACTargetType) perm[3];
            IGroupPermAssignment ass = group.getGroupPermAssignment(id, type);
            IParticipant p = pstore.getProfileByName(party);
            if (ass != null && p != null) {
                String _id = p.getOidAsString();
                ass.refreshName(_id);
                ass.setTargetOid(_id);
            }
        }

        for (Object[] perm : groupAgrPermRef) {
            IGroup group = (IGroup) uac.lockForEdit((IGroup) perm[0]);
            String party1 = (String) perm[1];
            String party2 = (String) perm[2];
            String id = (String) perm[3];
            BCUACTargetType type = (BCUACTargetType) perm[4];
            IGroupPermAssignment ass = group.getGroupPermAssignment(id, type);
            IParticipant p1 = pstore.getProfileByName(party1);
            IParticipant p2 = pstore.getProfileByName(party2);
            IBizAgreement agr = cat.getAgreementByParticipants(p1, p2);
            if (ass != null && agr != null) {
                String _id = agr.getOidAsString();
                ass.refreshName(_id);
                ass.setTargetOid(_id);
            }
        }

        // Runs whether or not entries resolved, so unresolved references are dropped, not retried.
        userPartnerPermRef.clear();
        userAgrPermRef.clear();
        groupPartnerPermRef.clear();
        groupAgrPermRef.clear();
    }

    private void maintainUserReference(String component) {
        if (!"Profiles".equals(component)) {// userRef is not processed during install
            return;
        }
        IUACStore uac = getRepo().getUACStore();
        Iterator<String> it = userRef.keySet().iterator();
        while (it.hasNext()) {
            String p = it.next();
            IParticipant party = getRepo().getPProfileStore().getProfileByName(p);
            // Users queued under an unknown party name are left unchanged and then discarded by
            // the clear below.
            if (party == null) {
                continue;
            }
            List<IUser> refs = userRef.get(p);
            for (IUser u : refs) {
                u = (IUser) uac.lockForEdit(u);// should this be saved?
                if (u == null)
                    continue;
                // Every queued user for this name gets the resolved participant.
                u.setPartner(party);
            }
        }
        // Empties the queue after a single pass.
        userRef.clear();
    }

    public IRepository getRepo() {
        return repo;
    }

    /**
     * @param repo the repo to set
     */
    public void setRepo(IRepository repo) {
        this.repo = repo;
    }

    public boolean needsMaintenance() {
        // Any non-empty queue, user or permission, counts as pending work.
        if (userRef.size() > 0 || userPartnerPermRef.size() > 0 || userAgrPermRef.size() > 0
                || groupPartnerPermRef.size() > 0 || groupAgrPermRef.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * The lists are shared, not copied: later additions or clears through either descriptor affect
     * both. This descriptor's own pending entries are replaced, not merged.
     */
    public void updateMaintenance(IDesc descr) {
        this.userRef = descr.userRef;
        this.userPartnerPermRef = descr.userPartnerPermRef;
        this.userAgrPermRef = descr.userAgrPermRef;
        this.groupPartnerPermRef = descr.groupPartnerPermRef;
        this.groupAgrPermRef = descr.groupAgrPermRef;
    }

}
