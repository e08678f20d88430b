/*
 * Represents a user-access-control group through two child relations: permission assignments keyed
 * by a combined target OID and target type, and user memberships keyed by user OID. Lookups, adds
 * and removes all rebuild the same key with OmPermAssignment.combineTarget, so a key only matches
 * when both the OID and the type agree. The literal OID ALL gives one assignment key per target
 * type. imp rebuilds both relations from a UAC export element, reusing existing children, and exp
 * writes them back out as nested elements.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.uac.BCUACTargetType;
import com.tibco.ax.fw.cfg.uac.BCUserCategory;
import com.tibco.ax.fw.cfg.uac.IGroup;
import com.tibco.ax.fw.cfg.uac.IGroupPermAssignment;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.cfg.uac.IUserGroupAssignment;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OmGroup extends OmContextItem implements IGroup {

    public static final String MONIKER = "Group";

    public OmGroup() {
        super(getGlobalMoniker());
    }

    public OmGroup(OmStoreItem parent, String name) {
        super(parent, getGlobalMoniker(), name);
    }

    public static String getGlobalMoniker() {
        return MONIKER;
    }

    protected String getMoniker() {
        return MONIKER;
    }
    
    private static final String R_GPA = "gpa";

	public IGroupPermAssignment addGroupPermAssignment(IContextItem target) {
		return this.addGroupPermAssignment(target.getOidAsString(),
									BCUACTargetType.fromString(((OmContextItem)target).getType().getName()));
	}

	public IGroupPermAssignment addGroupPermAssignment(String targetOid,
			BCUACTargetType targetType) {
		// addi creates the child under the combined key, and the target OID and type are then also
		// stored on it, so the child carries them as fields alongside its key.
		IGroupPermAssignment gpa = 
				(IGroupPermAssignment)addi(R_GPA, OmPermAssignment.combineTarget(targetOid, targetType));
		gpa.setTargetOid(targetOid);
		gpa.setTargetType(targetType.getType());
		return gpa;
	}

	public IGroupPermAssignment addGroupPermAssignmentForAllByType(BCUACTargetType targetType) {
		// Uses the literal OID ALL, giving one key per target type, which the matching get and
		// remove methods rebuild the same way.
		return this.addGroupPermAssignment("ALL", targetType);
	}

	public Map getGroupPermAssignments() {
		return rel(R_GPA).getItems();
	}

	public IGroupPermAssignment getGroupPermAssignment(IContextItem target) {
		return this.getGroupPermAssignment(target.getOidAsString(), 
										   BCUACTargetType.fromString(((OmContextItem)target).getType().getName()));
	}

	public IGroupPermAssignment getGroupPermAssignment(String targetOid,
			BCUACTargetType targetType) {
		return (IGroupPermAssignment)geti(R_GPA, OmPermAssignment.combineTarget(targetOid, targetType));
	}

	public IGroupPermAssignment getGroupPermAssignmentForAllByType(BCUACTargetType targetType) {
		return this.getGroupPermAssignment("ALL", targetType);
	}

	public List getGroupPermAssignmentsByType(BCUACTargetType targetType) {
		List res = new ArrayList();
		// A null type yields an empty list rather than an exception.
		if (targetType == null)
			return res;
        for (Iterator it = getGroupPermAssignments().values().iterator(); it.hasNext(); ) {
        	IGroupPermAssignment gpa = (IGroupPermAssignment)it.next();
        	// Matches on the stored type string of each assignment, not on its key, so entries for
        	// specific OIDs and for ALL are both returned.
        	if (targetType.getType().equals(gpa.getTargetType()))
        		res.add(gpa);
        }
		return res;
	}

	public void removeGroupPermAssignment(IGroupPermAssignment gpa) {
		if (gpa != null)
			deli(R_GPA, gpa.getName());
	}

	public void removeGroupPermAssignment(IContextItem target) {
		if (target != null)
			this.removeGroupPermAssignment(target.getOidAsString(), 
					BCUACTargetType.fromString(((OmContextItem)target).getType().getName()));
	}

	public void removeGroupPermAssignment(String targetOid,
			BCUACTargetType targetType) {
		deli(R_GPA, OmPermAssignment.combineTarget(targetOid, targetType));
	}

	public void removeGroupPermAssignmentsByToid(String targetOid) {
		BCUACTargetType[] targetTypes = BCUACTargetType.getTargets();
		// Rebuilds the key for every known target type, since the type of an assignment for this
		// OID is not known in advance.
		for (int i=0, j=targetTypes.length; i<j; i++)
			this.removeGroupPermAssignment(targetOid, targetTypes[i]);
	}

	public void removeGroupPermAssignmentForAllByType(BCUACTargetType targetType) {
		this.removeGroupPermAssignment("ALL", targetType);
	}
	
	private static final String R_UGA = "uga";

	public IUserGroupAssignment addUserGroupAssignment(String userOid) {
		return (IUserGroupAssignment)addi(R_UGA, userOid);
	}

	public IUserGroupAssignment addUserGroupAssignment(IUser user) {
		return this.addUserGroupAssignment(user.getOidAsString());
	}

	public Map getUserGroupAssignments() {
		return rel(R_UGA).getItems();
	}

	public IUserGroupAssignment getUserGroupAssignment(String userOid) {
		return (IUserGroupAssignment)geti(R_UGA, userOid);
	}

	public IUserGroupAssignment getUserGroupAssignment(IUser user) {
		return this.getUserGroupAssignment(user.getOidAsString());
	}

	public void removeUserGroupAssignment(IUserGroupAssignment uga) {
		if (uga != null)
			this.removeUserGroupAssignment(uga.getUser());
	}

	public void removeUserGroupAssignment(IUser user) {
		this.removeUserGroupAssignment(user.getOidAsString());
	}

	public void removeUserGroupAssignment(String userOid) {
		deli(R_UGA,userOid);
	}
	
	public void imp(XMLStreamReader ins, IDesc caller) throws B2BException {
		// Only UAC imports are handled; for any other descriptor type the group is left as is. The
		// descriptor is then an array with the helper at index 0 and the group element at index 1.
		if (caller.getType() == IDesc.TYPE_UAC) {
			OmUACHelper helper = (OmUACHelper)((Object[])caller.getDescriptor())[0];
			Element me = (Element)((Object[])caller.getDescriptor())[1];

			//process group permission assignment first
			Element gasses = (Element) me.getElementsByTagName("GroupPermAssignments").item(0);
			// Only the first GroupPermAssignments container is read.
			NodeList gassList = gasses.getElementsByTagName("GroupPermAssignment");
			setDescription(me.getAttribute("desc"));
			for (int i=0; i< gassList.getLength(); i++) {
				Element gass = (Element)gassList.item(i);
				String action = gass.getAttribute("action");
				String targetType = gass.getAttribute("targetType");
				BCUACTargetType ttype = BCUACTargetType.fromString(targetType);
				String targetName = gass.getAttribute("targetName");
				String targetOid = null;
				// The helper maps the exported target name and type to an OID in the current
				// repository.
				targetOid = helper.receiveTargetOidForPerm(gass, targetName, ttype, this.getItemStore().getRepository());
				if (targetOid == null) {//target not resolved: derive an OID from its name
					// For example a target named Billing gets an OID like Billing-123456789, the
					// name plus the current System.nanoTime value.
					targetOid = targetName + "-" + System.nanoTime();	
				}
				
				IGroupPermAssignment gpa = getGroupPermAssignment(targetOid, ttype);
				if (gpa == null) //reuse an existing assignment for the same target
					gpa = addGroupPermAssignment(targetOid, ttype);
				
				// The action is applied whether the assignment was found or just created, so the
				// imported action replaces any earlier one.
				gpa.SetAction(action);
				if (ttype == BCUACTargetType.PARTICIPANT) {
					// Participant and agreement targets are reported back to the caller with the
					// OID used here, agreements together with their two company names.
					caller.addGroupPartnerPermReference(this, targetName, targetOid, ttype);
				}
				else if (ttype == BCUACTargetType.BIZAGREEMENT) {
					String companyA = gass.getAttribute("companyA");
					String companyB = gass.getAttribute("companyB");
					caller.addGroupAgreementPermReference(this, companyA, companyB, targetOid, ttype);
				}
				
			}

			// process user group
			Element ugasses = (Element) me.getElementsByTagName("UserGroupAssignments").item(0);
			NodeList ugassList = ugasses.getElementsByTagName("UserGroupAssignment");
			for (int i=0; i< ugassList.getLength(); i++) {
				Element ugass = (Element)ugassList.item(i);
				String userDisplayName = ugass.getAttribute("userDisplayName");
				String userCategory = ugass.getAttribute("userCategory");
				IUser user = helper.getUser(userDisplayName,BCUserCategory.fromString(userCategory));
				// Users the helper cannot find by display name and category are skipped, and a
				// user already in the group is not added twice.
				if (user == null) {
					continue;
				}
				IUserGroupAssignment uga = getUserGroupAssignment(user);
				if (uga == null) {
					uga = addUserGroupAssignment(user);
				}	
			}
		}
	}

	public Element exp(Element parent, XDesc caller) throws B2BException {
		Element me = null;
		// Only UAC exports produce a Group element; its _id attribute carries the group's name.
		if (caller.getType() == XDesc.TYPE_UAC) {
			me = getExportRoot(parent, "Group");
			me.setAttribute("_id", getName());
			me.setAttribute("desc", this.getDescription());

			//Process GroupPermAssignments
			Element gassgns = (Element)me.appendChild(getExportRoot(parent, "GroupPermAssignments"));
            for (Iterator<IStoreItem> it = getGroupPermAssignments().values().iterator(); it.hasNext(); ) {
            	IStoreItem gass = it.next();
                gass.exp(gassgns, caller);
            }

			//Process UserGroupAssignments
			Element ugassgns = (Element)me.appendChild(getExportRoot(parent, "UserGroupAssignments"));
            for (Iterator<IStoreItem> it = getUserGroupAssignments().values().iterator(); it.hasNext(); ) {
            	IStoreItem uga = it.next();
                uga.exp(ugassgns, caller);
            }
		}

		if (parent != null) {
			parent.appendChild(me);
		}
		return me;
	}
}
