/*
 * Carries the state of one import run: the descriptor object and its type code, the participants
 * involved, received credentials, attributes, version reports, module descriptors and a migration
 * controller. It also queues users and permission assignments that refer to partners or agreements
 * by party name. Only maintain("Profiles") resolves those names against the repository's profile
 * store, points the users and assignments at the found participants or agreements, and empties the
 * queues. setRepo must be called before that, because resolution reads getRepo().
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

public class IDesc extends IXDesc {

	private IParticipant importer;

	private IParticipant counterImporter;

	/**
	 * hostParty and partnerParty are set only as a side effect of setImporter and
	 * setCounterImporter. cleanup does not reset them, so getParty can still return a participant
	 * after cleanup.
	 */
	private IParticipant partnerParty;

	private IParticipant hostParty;

	private IRepository repo;

	private IParticipant keyOwner;

	private IParticipant certOwner;

	/**
	 * Null until setAttributes is called, which is why cleanAttributes checks for null. The map is
	 * kept by reference, so clearing it also empties the caller's map.
	 */
	private Map<String, Attr> attributes;

	private Map<String, VersionReport> versions;

	private IMigrationController mc = null;

	private Object descr = null;

	/**
	 * Set by the constructor and setType and not checked against the TYPE_ constants of IXDesc.
	 */
	private int type = 0;

	private BCTrace trace;

	private Logger logger;

	private ModuleDesc moduleDesc;

	private Map<String, ModuleDesc> subModuleDesc;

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
		if (attributes != null)
			attributes.clear();
	}

	public Object getDescriptor() {
		return descr;
	}

	public void setDescriptor(Object descr) {
		this.descr = descr;
	}

	public IParticipant getImporter() {
		return importer;
	}

	/**
	 * Whichever of setImporter and setCounterImporter runs last takes the host or partner slot.
	 * For example, if both participants are hosts, hostParty ends as the second one set and
	 * partnerParty keeps its earlier value.
	 */
	public void setImporter(IParticipant importer) {
		this.importer = importer;
		if (Utils.isHost(importer)) {
			hostParty = importer;
		} else {
			partnerParty = importer;
		}
	}

	public IParticipant getCounterImporter() {
		return counterImporter;
	}

	public void setCounterImporter(IParticipant counterImporter) {
		this.counterImporter = counterImporter;
		if (Utils.isHost(counterImporter)) {
			hostParty = counterImporter;
		} else {
			partnerParty = counterImporter;
		}
	}

	public IParticipant getKeyOwner() {
		return keyOwner;
	}

	public void setKeyOwner(IParticipant keyOwner) {
		this.keyOwner = keyOwner;
	}

	public IParticipant getCertOwner() {
		return certOwner;
	}

	public void setCertOwner(IParticipant certOwner) {
		this.certOwner = certOwner;
	}

	/**
	 * Keyed by credential, so adding the same credential again replaces the earlier RecCred.
	 * getReceivedCreds returns a read-only view that still reflects later additions.
	 */
	private Map<ICredential, RecCred> recCreds = new HashMap<ICredential, RecCred>();

	public Map<ICredential, RecCred> getReceivedCreds() {
		return Collections.unmodifiableMap(recCreds);
	}

	public void addReceivedCred(ICredential cred, RecCred rc) {
		recCreds.put(cred, rc);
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
	 * Leaves the descriptor, type, hostParty, partnerParty, repo, versions, module descriptors and
	 * the pending reference queues as they are.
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
		return partner ? partnerParty : hostParty;
	}

	/**
	 * Any failure is rethrown as a B2BException, and mc then keeps its previous value.
	 */
	public void setMigrationController(IPluginInfo plugin) throws B2BException {
		try {
			mc = SmartMigUtils.getMigrationController(plugin);
		} catch (Exception e) {
			throw new B2BException(e);
		}
	}

	public IMigrationController getMigrationController() {
		return mc;
	}

	public BCTrace getTrace() {
		return trace;
	}

	public void setTrace(BCTrace trace) {
		this.trace = trace;
	}

	public ModuleDesc getModuleDesc() {
		return moduleDesc;
	}

	public void setModuleDesc(ModuleDesc moduleDesc) {
		this.moduleDesc = moduleDesc;
	}

	public Map<String, ModuleDesc> getSubModuleDesc() {
		return subModuleDesc;
	}

	/**
	 * subModuleDesc must be set first, or the scan throws a NullPointerException. A key matches
	 * when it is name, an underscore, at least one character, then ".xml". For example, name
	 * "Order" matches "Order_v1.xml" but not "Order.xml". When several keys match, the first in
	 * the map's iteration order is returned.
	 */
	public ModuleDesc getInterfaceSubModuleDesc(String name) {
		Iterator<String> it = subModuleDesc.keySet().iterator();
		while (it.hasNext()) {
			String _n = it.next();
			if (_n.matches(name + "\\_.+\\.xml")) {
				return subModuleDesc.get(_n);
			}
		}
		return null;
	}

	public void setSubModuleDesc(Map<String, ModuleDesc> subModuleDesc) {
		this.subModuleDesc = subModuleDesc;
	}

	/**
	 * Passing null means neither maintenance step runs, so the queued references stay in place.
	 */
	public void maintain() {
		maintain(null);
	}

	/**
	 * Only the component "Profiles" triggers resolution; any other value, including null, returns
	 * without changes.
	 */
	public void maintain(String component) {
		maintainUserReference(component);
		maintainPermReference(component);		
	}

	/**
	 * Maps each partner name to the users to be linked to that partner's profile.
	 */
	private Map<String, List<IUser>> userRef = new HashMap<String, List<IUser>>();

	/**
	 * Null or empty names and null users are dropped. Duplicates are kept, so a user added twice
	 * is locked and updated twice.
	 */
	public void addUserReference(String partner, IUser user) {
		if (partner == null || partner.equals("") || user == null)
			return;
		List<IUser> ref = userRef.get(partner);
		if (ref == null) {
			userRef.put(partner, ref = new Vector<IUser>());
		}
		ref.add(user);
	}

	/**
	 * Each entry is {group, partyName, id, type}; maintainPermReference reads these by position,
	 * so the order must not change.
	 */
	private List<Object[]> groupPartnerPermRef = new LinkedList<Object[]>();

	public void addGroupPartnerPermReference(IGroup group, String partyName,
			String id, BCUACTargetType type) {
		if (partyName == null || "".equals(partyName))
			return;
		groupPartnerPermRef
				.add(new Object[] { group, partyName, id, type });
	}

	/**
	 * Each entry is {group, partyName1, partyName2, id, type}; the id and type sit at positions 3
	 * and 4.
	 */
	private List<Object[]> groupAgrPermRef = new LinkedList<Object[]>();

	public void addGroupAgreementPermReference(IGroup group,
			String partyName1, String partyName2, String id, BCUACTargetType type) {
		if (partyName1 == null || "".equals(partyName1)
				|| partyName2 == null || "".equals(partyName2))
			return;
		groupAgrPermRef.add(new Object[] { group, partyName1,
				partyName2, id, type });
	}

	private List<Object[]> userPartnerPermRef = new LinkedList<Object[]>();

	public void addUserPartnerPermReference(IUser user, String partyName,
			String id, BCUACTargetType type) {
		if (partyName == null || "".equals(partyName))
			return;
		userPartnerPermRef.add(new Object[] { user, partyName, id,
				type });
	}

	private List<Object[]> userAgrPermRef = new LinkedList<Object[]>();

	public void addUserAgreementPermReference(IUser user, String partyName1,
			String partyName2, String id, BCUACTargetType type) {
		if (partyName1 == null || "".equals(partyName1)
				|| partyName2 == null || "".equals(partyName2))
			return;
		userAgrPermRef.add(new Object[] { user, partyName1, partyName2,
				id, type });
	}

	/**
	 * For each queued entry, the user or group is locked for edit and skipped if the lock yields
	 * null. The assignment is found by id and type, and the target is resolved from the party name
	 * or names. The assignment is then renamed and retargeted with that participant's or
	 * agreement's OID string.
	 */
	private void maintainPermReference(String component) {
		if (!"Profiles".equals(component))
			return;
		IUACStore uac = getRepo().getUACStore();
		IPProfileStore pstore = getRepo().getPProfileStore();
		IBizAgreementCatalog cat = getRepo().getPProfileStore()
				.getBizAgreementCatalog();
		for (Object[] perm : userPartnerPermRef) {// resolves perm references for UserPartner
			IUser user = (IUser) uac.lockForEdit((IUser) perm[0]);
			if (user == null)
				continue;
			String party = (String) perm[1];
			String id = (String) perm[2];
			BCUACTargetType type = (BCUACTargetType) perm[3];
			IUserPermAssignment ass = user.getUserPermAssignment(id, type);
			IParticipant p = pstore.getProfileByName(party);
			if (ass == null || p == null)
				continue;
			String _id = p.getOidAsString();
			ass.refreshName(_id);
			ass.setTargetOid(_id);
		}
		for (Object[] perm : userAgrPermRef) {// resolves perm references for UserAgreement
			IUser user = (IUser) uac.lockForEdit((IUser) perm[0]);
			if (user == null)
				continue;
			String party1 = (String) perm[1];
			String party2 = (String) perm[2];
			String id = (String) perm[3];
			BCUACTargetType type = (BCUACTargetType) perm[4];
			IUserPermAssignment ass = user.getUserPermAssignment(id, type);
			IParticipant p1 = pstore.getProfileByName(party1);
			IParticipant p2 = pstore.getProfileByName(party2);
			// Only the assignment and the returned agreement are checked for null before use here;
			// the participants are passed on as looked up.
			IBizAgreement agr = cat.getAgreementByParticipants(p1, p2);
			if (ass == null || agr == null)
				continue;
			String _id = agr.getOidAsString();
			ass.refreshName(_id);
			ass.setTargetOid(_id);
		}
		
		for (Object[] perm : groupPartnerPermRef) {// resolves perm references for GroupPartner
			IGroup group = (IGroup) uac.lockForEdit((IGroup) perm[0]);
			if (group == null)
				continue;
			String party = (String) perm[1];
			String id = (String) perm[2];
			BCUACTargetType type = (BCUACTargetType) perm[3];
			IGroupPermAssignment ass = group.getGroupPermAssignment(id, type);
			IParticipant p = pstore.getProfileByName(party);
			if (ass == null || p == null)
				continue;
			String _id = p.getOidAsString();
			ass.refreshName(_id);
			ass.setTargetOid(_id);
		}
		for (Object[] perm : groupAgrPermRef) {// resolves perm references for GroupAgreement
			IGroup group = (IGroup) uac.lockForEdit((IGroup) perm[0]);
			if (group == null)
				continue;
			String party1 = (String) perm[1];
			String party2 = (String) perm[2];
			String id = (String) perm[3];
			BCUACTargetType type = (BCUACTargetType) perm[4];
			IGroupPermAssignment ass = group.getGroupPermAssignment(id, type);
			IParticipant p1 = pstore.getProfileByName(party1);
			IParticipant p2 = pstore.getProfileByName(party2);
			IBizAgreement agr = cat.getAgreementByParticipants(p1, p2);
			if (ass == null || agr == null)
				continue;
			String _id = agr.getOidAsString();
			ass.refreshName(_id);
			ass.setTargetOid(_id);
		}

		// All four queues are cleared whether or not their entries resolved, so unresolved
		// references are not retried by a later maintain.
		userPartnerPermRef.clear();
		userAgrPermRef.clear();
		groupPartnerPermRef.clear();
		groupAgrPermRef.clear();
	}

	/**
	 * For each queued name that matches a profile, each user that can be locked for edit gets that
	 * profile as its partner. Names with no profile are skipped, and the whole map is then
	 * cleared.
	 */
	private void maintainUserReference(String component) {
		if (!"Profiles".equals(component))
			return;
		IUACStore uac = getRepo().getUACStore();
		Iterator<String> it = userRef.keySet().iterator();
		while (it.hasNext()) {
			String p = it.next();
			IParticipant party = getRepo().getPProfileStore()
					.getProfileByName(p);
			if (party == null)
				continue;
			List<IUser> refs = userRef.get(p);
			for (IUser u : refs) {
				u = (IUser) uac.lockForEdit(u);
				if (u == null)
					continue;
				u.setPartner(party);
			}
		}
		userRef.clear();
	}

	public IRepository getRepo() {
		return repo;
	}

	public void setRepo(IRepository repo) {
		this.repo = repo;
	}

	/**
	 * True when any of the five queues holds at least one entry.
	 */
	public boolean needsMaintenance() {
		if (userRef.size() > 0 || userPartnerPermRef.size() > 0
				|| userAgrPermRef.size() > 0
				|| groupPartnerPermRef.size() > 0
				|| groupAgrPermRef.size() > 0)
			return true;
		return false;
	}

	/**
	 * Takes over descr's queue objects by reference rather than copying them, so both descriptors
	 * then share the same lists. A maintain on either one empties them for both, and entries
	 * queued earlier on this object are dropped.
	 */
	public void updateMaintenance(IDesc descr) {
		this.userRef = descr.userRef;
		this.userPartnerPermRef = descr.userPartnerPermRef;
		this.userAgrPermRef = descr.userAgrPermRef;
		this.groupPartnerPermRef = descr.groupPartnerPermRef;
		this.groupAgrPermRef = descr.groupAgrPermRef;
	}

}
