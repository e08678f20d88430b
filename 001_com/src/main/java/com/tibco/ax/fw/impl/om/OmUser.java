/*
 * Represents a user as a stored context item whose fields (password, names, partner link,
 * category, rights, super flag, preferences) are kept as named values, plus a child relation of
 * permission assignments keyed by target oid and target type. The add, get and remove methods for
 * assignments all build the same key through OmPermAssignment.combineTarget, so a lookup only
 * finds what was added with the same oid and type. Rights are kept as one comma-separated string
 * of "protocol:right" entries. The imp and exp methods move the same fields to and from a DOM
 * element, in two layouts chosen by the descriptor type (2 or 4).
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCIllegalMethodException;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.uac.BCUACTargetType;
import com.tibco.ax.fw.cfg.uac.BCUserCategory;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.cfg.uac.IUserPermAssignment;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.RenameTextFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OmUser extends OmContextItem implements IUser {
	/**
	 * Returned by both getGlobalMoniker and getMoniker, and passed to the superclass by both
	 * constructors.
	 */
	public static final String MONIKER = "User";

	public static final String PASSWORD = "password";

	public static final String EXTERNALOID = "externalOid";

	public static final String PARTNEROID = "partnerOid";

	public static final String CATEGORY = "category";

	public static final String ISSUPER = "isSuper";

	public static final String FIRSTNAME = "firstName";

	public static final String LASTNAME = "lastName";

	public static final String RIGHTS = "rights";

	/**
	 * Relation name under which every permission assignment of this user is added, read and
	 * deleted.
	 */
	private static final String R_UPA = "upa";

	public static final String PREFERENCES = "preferences";

	public OmUser() {
		super(getGlobalMoniker());
	}

	public OmUser(OmStoreItem store, String alias) {
		super(store, getGlobalMoniker(), alias);
	}

	public static String getGlobalMoniker() {
		return MONIKER;
	}

	protected String getMoniker() {
		return MONIKER;
	}

	/**
	 * Precondition: obj must be an OmContextItem, since its type name is read through a cast to
	 * pick the target type.
	 */
	public IUserPermAssignment addUserPermAssignment(IContextItem obj) {
		return addUserPermAssignment(obj.getOidAsString(),
				BCUACTargetType.fromString(((OmContextItem) obj).getType()
						.getName()));
	}

	public IUserPermAssignment addUserPermAssignment(String toid,
			BCUACTargetType ttype) {
		// The relation entry is keyed by the combined oid and type; the oid and type string are
		// then also stored on the assignment itself, which is what getUserPermAssignmentsByType
		// compares against.
		IUserPermAssignment upa = (IUserPermAssignment) addi(R_UPA,
				OmPermAssignment.combineTarget(toid, ttype));
		upa.setTargetOid(toid);
		upa.setTargetType(ttype.getType());
		return upa;
	}

	public IUserPermAssignment addUserPermAssignmentForAllByType(
			BCUACTargetType ttype) {
		// Uses the literal oid "ALL"; the matching get and remove methods use the same literal, so
		// all three address the same entry.
		return addUserPermAssignment("ALL", ttype);
	}

	public Map getUserPermAssignments() {
		return rel(R_UPA).getItems();
	}

	public IUserPermAssignment getUserPermAssignment(IContextItem obj) {
		return getUserPermAssignment(
				obj.getOidAsString(),
				BCUACTargetType.fromString(((OmContextItem) obj).getType()
						.getName()));
	}

	public IUserPermAssignment getUserPermAssignment(String toid,
			BCUACTargetType ttype) {
		return (IUserPermAssignment) geti(R_UPA, OmPermAssignment
				.combineTarget(toid, ttype));
	}

	public IUserPermAssignment getUserPermAssignmentForAllByType(
			BCUACTargetType ttype) {
		return getUserPermAssignment("ALL", ttype);
	}

	/**
	 * A null type yields an empty list rather than an exception; otherwise every assignment is
	 * scanned and kept when its stored target type equals ttype.getType().
	 */
	public List getUserPermAssignmentsByType(BCUACTargetType ttype) {
		List res = new ArrayList();
		if (ttype == null) {
			return res;
		}
		Iterator it = getUserPermAssignments().values().iterator();
		while (it.hasNext()) {
			IUserPermAssignment upa = (IUserPermAssignment) it.next();
			if (ttype.getType().equals(upa.getTargetType())) {
				res.add(upa);
			}
		}
		return res;
	}

	public void removeUserPermAssignment(IUserPermAssignment upa) {
		if (upa != null) {
			// Deletes by the assignment's own name, not by a key rebuilt from its oid and type.
			deli(R_UPA, upa.getName());
		}
	}

	public void removeUserPermAssignment(IContextItem obj) {
		if (obj != null) {
			removeUserPermAssignment(
					obj.getOidAsString(),
					BCUACTargetType
							.fromString(((OmContextItem) obj).getType()
									.getName()));
		}
	}

	public void removeUserPermAssignment(String toid, BCUACTargetType ttype) {
		deli(R_UPA, OmPermAssignment.combineTarget(toid, ttype));
	}

	/**
	 * Tries a delete for every known target type, since the oid alone does not say which types it
	 * was assigned under.
	 */
	public void removeUserPermAssignmentsByToid(String toid) {
		BCUACTargetType[] targets = BCUACTargetType.getTargets();
		for (int i = 0, targetCount = targets.length; i < targetCount; i++) {
			BCUACTargetType t = targets[i];
			removeUserPermAssignment(toid, t);
		}
	}

	public void removeUserPermAssignmentForAllByType(BCUACTargetType ttype) {
		removeUserPermAssignment("ALL", ttype);
	}

	public void rename(String newName) {
		// Users cannot be renamed; this always throws.
		throw new BCIllegalMethodException("rename");
	}

	public void setPassword(String pwd) {
		// Null and empty both store "", so getPassword can return "" without calling
		// RenameTextFile.undo.
		if (pwd == null || "".equals(pwd)) {
			setValue(PASSWORD, "");
			return;
		}
		try {
			// Stores the value returned by RenameTextFile.rename; getPassword reverses it with
			// RenameTextFile.undo. Any failure is rethrown as BCRuntimeException naming the user.
			setValue(PASSWORD, RenameTextFile.rename(pwd.toCharArray()));
		} catch (Exception e) {
			throw new BCRuntimeException(
					"unable to encrypt password for user:" + getDisplayName());
		}
	}

	public String getPassword() {
		try {
			String pwd = getValueAsString(PASSWORD);
			if (pwd == null || "".equals(pwd)) {
				return "";
			}
			char[] pwdc = RenameTextFile.undo(pwd);
			return new String(pwdc);
		} catch (Exception e) {
			throw new BCRuntimeException(
					"unable to decrypt saved password for user:"
							+ getDisplayName());
		}
	}

	public String getRights() {
		return getValueAsString(RIGHTS);
	}

	public void setRights(String rights) {
		setValue(RIGHTS, rights);
	}

	public byte[] getUserPreferences() {
		return (byte[]) getValueAsBytes(PREFERENCES);
	}

	public void setUserPreferences(byte[] preferences) {
		setValue(PREFERENCES, preferences);
	}

	/**
	 * Parses the rights string, whose entries look like
	 * "[PROTOCOLID]:[RIGHTID],", into a map of rights per protocol.
	 */
	@Override
	public Map<String, Map<String, String>> getRightsMap() {
		Map<String, Map<String, String>> protocol2Right = new HashMap<String, Map<String, String>>();
		String rights = getRights();
		if (rights != null) {
			String[] ss = StringUtils.split(rights, ",");
			for (String s : ss) {
				if (StringUtils.isNotBlank(s)) {
					String[] kv = StringUtils.split(s, ":");
					if (kv.length == 2) {
						Map<String, String> right2right = protocol2Right
								.get(kv[0]);
						if (right2right == null) {
							right2right = new HashMap<String, String>();
							protocol2Right.put(kv[0], right2right);
						}
						right2right.put(kv[1], kv[1]);
					}
				}
			}
		}
		return protocol2Right;
	}

	@Override
	public boolean isRightEnabled(String protocolName, String right) {
		String allrights = getValueAsString(RIGHTS);
		if (allrights == null) {
			return false;
		}
		// Only an exact whole-entry match counts, so "AS2:view" does not match an entry with
		// surrounding spaces or a different case.
		String entry = protocolName + ":" + right;
		for (String s : StringUtils.split(allrights, ",")) {
			if (entry.equals(s)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void setRightEnabled(String protocolName, String right, boolean enabled) {
		// Each enabled entry is written with a trailing comma. Example: rights null, enabling
		// ("AS2","view") stores "AS2:view,", and enabling ("FTP","get") then stores
		// "AS2:view,FTP:get,".
		String s = protocolName + ":" + right + ",";
		String allrights = getValueAsString(RIGHTS);
		if (allrights == null) {
			allrights = "";
		}
		// Disabling removes every occurrence of the "protocol:right," text. When the requested
		// state already holds, the string is written back unchanged, except that a null value
		// becomes "".
		if (isRightEnabled(protocolName, right) && !enabled) {
			allrights = StringUtils.remove(allrights, s);
		} else if (!isRightEnabled(protocolName, right) && enabled) {
			allrights += s;
		}
		setValue(RIGHTS, allrights);
	}

	public BCUserCategory getFlavor() {
		return BCUserCategory.fromString(getValueAsString(CATEGORY));
	}

	public void setFlavor(BCUserCategory cat) {
		// Precondition: cat must be non-null, since toString is called on it.
		setValue(CATEGORY, cat.toString());
	}

	public void setPartner(IParticipant partner) {
		// A null partner clears the stored partner oid.
		setValue(PARTNEROID, (partner == null) ? null : partner
				.getOidAsString());
	}

	public IParticipant getPartner() {
		String poid = getValueAsString(PARTNEROID);
		// Null or empty oid returns null without touching the repository; otherwise the partner is
		// looked up by oid in the repository's profile store, which may also return null.
		if (StringUtils.isEmpty(poid)) {
			return null;
		}
		IRepository repo = (IRepository) ss();
		IPProfileStore ps = repo.getPProfileStore();
		IParticipant p = ps.getProfileByOid(poid);
		return p;
	}

	public void setPartnerOid(String pOid) {
		setValue(PARTNEROID, pOid);
	}

	public String getPartnerOid() {
		return getValueAsString(PARTNEROID);
	}

	public void setExternalOid(String externalOid) {
		setValue(EXTERNALOID, externalOid);
	}

	public String getExternalOid() {
		return getValueAsString(EXTERNALOID);
	}

	public void setFirstName(String firstName) {
		setValue(FIRSTNAME, firstName);
	}

	public String getFirstName() {
		return getValueAsString(FIRSTNAME);
	}

	public void setLastName(String lastName) {
		setValue(LASTNAME, lastName);
	}

	public String getLastName() {
		return getValueAsString(LASTNAME);
	}

	public void setSuper(boolean b) {
		setValue(ISSUPER, new Boolean(b));
	}

	public boolean isSuper() {
		return getValueAsBoolean(ISSUPER);
	}

	public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
		OmUACHelper helper = null;
		Element impElem = null;
		// Type 2 carries the element directly. Type 4 carries an array of the UAC helper and the
		// element, and also imports permission assignments.
		if (descr.getType() == 2) {
			impElem = (Element) descr.getDescriptor();
		} else if (descr.getType() == 4) {
			helper = (OmUACHelper) ((Object[]) descr.getDescriptor())[0];
			impElem = (Element) ((Object[]) descr.getDescriptor())[1];
			Element asses = (Element) impElem.getElementsByTagName(
					"UserPermAssignments").item(0);

			NodeList assList = asses
					.getElementsByTagName("UserPermAssignment");
			for (int i = 0; i < assList.getLength(); i++) {
				Element ass = (Element) assList.item(i);
				String action = ass.getAttribute("action");
				String targetType = ass.getAttribute("targetType");
				BCUACTargetType ttype = BCUACTargetType
						.fromString(targetType);
				String targetName = ass.getAttribute("targetName");
				// Assignments without a target name are skipped; DOM getAttribute returns "" for a
				// missing attribute, so both cases are caught.
				if (targetName == null || targetName.isEmpty()) {
					continue;
				}
				String targetOid = null;
				targetOid = helper
						.receiveTargetOidForPerm(ass, targetName, ttype,
								getItemStore().getRepository());
				if (targetOid == null || targetOid.isEmpty()) {
					// When the helper cannot resolve the target, a placeholder oid of the name
					// plus the current nanosecond clock is used, so the assignment is still
					// created under its own key.
					targetOid = targetName + "-" + System.nanoTime();
				}

				// An existing assignment for the same oid and type is reused, so a repeated import
				// updates its action instead of adding a second entry.
				IUserPermAssignment upa = getUserPermAssignment(targetOid,
						ttype);
				if (upa == null) {
					upa = addUserPermAssignment(targetOid, ttype);
				}
				upa.SetAction(action);
				// Participant and agreement targets are also recorded on the descriptor by name
				// (or company pair) with the oid used here.
				if (ttype == BCUACTargetType.PARTICIPANT) {
					descr.addUserPartnerPermReference(this, targetName,
							targetOid, ttype);
				} else if (ttype == BCUACTargetType.BIZAGREEMENT) {
					String companyA = ass.getAttribute("companyA");
					String companyB = ass.getAttribute("companyB");
					descr.addUserAgreementPermReference(this, companyA,
							companyB, targetOid, ttype);
				}

			}
		}
		setDescription(impElem.getAttribute("desc"));
		// A missing password attribute reads as "" and is stored as an empty password.
		setPassword(impElem.getAttribute("password"));
		setRights(impElem.getAttribute("rights"));
		setFirstName(impElem.getAttribute("firstName"));
		setLastName(impElem.getAttribute("lastName"));
	}

	public Element exp(Element element, XDesc descr) throws B2BException {
		Element rootElem = null;
		// Type 2 writes a short ExternalUser element; type 4 writes a full User element with
		// nested assignments.
		if (descr.getType() == 2) {
			rootElem = getExportRoot(element, "ExternalUser");
			rootElem.setAttribute("_id", getName());
			rootElem.setAttribute("displayName", getDisplayName());
			rootElem.setAttribute("desc", getDescription());
			// Exports the value getPassword returns, after undo; imp passes it back through
			// setPassword, so an export followed by an import stores the same value again.
			rootElem.setAttribute("password", getPassword());
		} else if (descr.getType() == 4) {
			rootElem = getExportRoot(element, "User");
			rootElem.setAttribute("_id", getName());
			rootElem.setAttribute("desc", getDescription());
			rootElem.setAttribute("displayName", getDisplayName());
			rootElem.setAttribute("password", getPassword());
			rootElem.setAttribute("externalOid", getExternalOid());
			rootElem.setAttribute("partnerOid", getPartnerOid());
			rootElem.setAttribute("category", getFlavor().toString());
			rootElem.setAttribute("rights", getRights());
			rootElem.setAttribute("firstName", getFirstName());
			rootElem.setAttribute("lastName", getLastName());
			IParticipant p = getPartner();
			// The partner's name is written only when the stored oid resolves to a profile.
			if (p != null)
				rootElem.setAttribute("partner", p.getName());
			rootElem.setAttribute("isSuper", isSuper() ? "true" : "false");

			// The container is created through getExportRoot and then appended under the user
			// element, and each assignment exports itself into it.
			Element assgns = (Element) rootElem.appendChild(getExportRoot(
					element, "UserPermAssignments"));

			Iterator<IStoreItem> it = getUserPermAssignments().values().iterator();
			while (it.hasNext()) {
				it.next().exp(assgns, descr);
			}
		}

		// With a null parent, the element is only returned, not attached.
		if (element != null) {
			element.appendChild(rootElem);
		}

		return rootElem;
	}

}
