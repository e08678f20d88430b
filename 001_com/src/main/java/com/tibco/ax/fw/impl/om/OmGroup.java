/*
 * Models a user-access-control group as a context item that owns two relations of child items.
 * Group permission assignments sit under "gpa", keyed by OmPermAssignment.combineTarget of target
 * oid and type. User group assignments sit under "uga", keyed by user oid. The add, get and remove
 * overloads that take objects or an (oid, type) pair all reduce to those keys, so every path to
 * the same target reaches the same child. imp fills both relations from a DOM element carried in a
 * type-4 descriptor, reusing existing children, and exp writes them back in the element layout
 * shown above exp.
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

/**
  * Class Representing Group Object which is part of
  * UAC subsystem.
  */

public class OmGroup extends OmContextItem implements IGroup {

	/**
	 * Passed to the superclass constructors and used as the element name when exporting.
	 */
	public static final String MONIKER = "Group";
	/**
	 * Relation names: every insert, lookup and delete of the group's children passes one of these
	 * two keys, so changing either detaches stored children from these methods.
	 */
	private static final String R_GPA = "gpa";
	private static final String R_UGA = "uga";

	public OmGroup() {
		super(OmGroup.getGlobalMoniker());
	}

	public OmGroup(OmStoreItem parent, String alias) {
		super(parent, OmGroup.getGlobalMoniker(), alias);
	}

	public static String getGlobalMoniker() {
		return OmGroup.MONIKER;
	}

	protected String getMoniker() {
		return OmGroup.MONIKER;
	}

	/**
	 * Derives the target type by passing the item's type name to BCUACTargetType.fromString, then
	 * delegates; obj must be an OmContextItem or the cast throws.
	 */
	public IGroupPermAssignment addGroupPermAssignment(IContextItem obj) {

		return addGroupPermAssignment(obj.getOidAsString(),
						BCUACTargetType.fromString(((OmContextItem) obj).getType().getName()));
	}

	public IGroupPermAssignment addGroupPermAssignment(String toid, BCUACTargetType ttype) {

		// The child is keyed by the combined target, and the oid and type are also stored on it,
		// so getGroupPermAssignmentsByType can compare getTargetType without parsing the key.
		IGroupPermAssignment gpa = (IGroupPermAssignment) addi(R_GPA, OmPermAssignment.combineTarget(toid, ttype));

		gpa.setTargetOid(toid);
		gpa.setTargetType(ttype.getType());

		return gpa;
	}

	/**
	 * "ALL" is used as the target oid; the get and remove ForAllByType variants pass the same
	 * literal, so they address this same entry.
	 */
	public IGroupPermAssignment addGroupPermAssignmentForAllByType(BCUACTargetType ttype) {
		return addGroupPermAssignment("ALL", ttype);
	}

	public Map getGroupPermAssignments() {
		return rel(R_GPA).getItems();
	}

	public IGroupPermAssignment getGroupPermAssignment(IContextItem obj) {

		return getGroupPermAssignment(obj.getOidAsString(),
											BCUACTargetType.fromString(((OmContextItem) obj).getType().getName())
										);
	}

	public IGroupPermAssignment getGroupPermAssignment(String toid, BCUACTargetType ttype) {
		return (IGroupPermAssignment) geti(R_GPA, OmPermAssignment.combineTarget(toid, ttype));
	}

	public IGroupPermAssignment getGroupPermAssignmentForAllByType(BCUACTargetType ttype) {
		return getGroupPermAssignment("ALL", ttype);
	}

	/**
	 * Returns a new list built by a full scan, so callers may change it; a null type gives an
	 * empty list, and matching compares ttype.getType() with each assignment's stored target type.
	 */
	public List getGroupPermAssignmentsByType(BCUACTargetType ttype) {
		final List res = new ArrayList();

		if (ttype == null) {
			return res;
		}

		final Iterator it = getGroupPermAssignments().values().iterator();

		while (it.hasNext()) {
			final IGroupPermAssignment gpa = (IGroupPermAssignment) it.next();

			if (ttype.getType().equals(gpa.getTargetType())) {
				res.add(gpa);
			}
		}

		return res;
	}

	/**
	 * Deletes by the assignment's name, which must equal the combined key it was added under for
	 * the delete to hit it.
	 */
	public void removeGroupPermAssignment(IGroupPermAssignment gpa) {
		if (gpa != null) {
			deli(R_GPA, gpa.getName());
		}
	}

	public void removeGroupPermAssignment(IContextItem obj) {
		if (obj != null) {
			removeGroupPermAssignment(obj.getOidAsString(),
										BCUACTargetType.fromString(((OmContextItem) obj).getType().getName())
										);
		}
	}

	public void removeGroupPermAssignment(String toid, BCUACTargetType ttype) {
		deli(R_GPA, OmPermAssignment.combineTarget(toid, ttype));
	}

	/**
	 * The key includes the target type and only the oid is given, so a removal is tried for every
	 * type returned by BCUACTargetType.getTargets.
	 */
	public void removeGroupPermAssignmentsByToid(String toid) {

		final BCUACTargetType[] targets = BCUACTargetType.getTargets();

		for (int i = 0, count = targets.length; i < count; i++) {
			removeGroupPermAssignment(toid, targets[i]);
		}
	}

	public void removeGroupPermAssignmentForAllByType(BCUACTargetType ttype) {
		removeGroupPermAssignment("ALL", ttype);
	}

	/**
	 * The user oid alone is the key, so a user has at most one assignment in this relation.
	 */
	public IUserGroupAssignment addUserGroupAssignment(String userOid) {
		return (IUserGroupAssignment) addi(R_UGA, userOid);
	}

	public IUserGroupAssignment addUserGroupAssignment(IUser user) {
		return addUserGroupAssignment(user.getOidAsString());
	}

	public Map getUserGroupAssignments() {
		return rel(R_UGA).getItems();
	}

	public IUserGroupAssignment getUserGroupAssignment(String userOid) {
		return (IUserGroupAssignment) geti(R_UGA, userOid);
	}

	public IUserGroupAssignment getUserGroupAssignment(IUser user) {
		return getUserGroupAssignment(user.getOidAsString());
	}

	/**
	 * The oid key is recovered through the assignment's user before deleting.
	 */
	public void removeUserGroupAssignment(IUserGroupAssignment uga) {
		if (uga != null) {
			removeUserGroupAssignment(uga.getUser());
		}
	}

	public void removeUserGroupAssignment(IUser user) {
		removeUserGroupAssignment(user.getOidAsString());
	}

	public void removeUserGroupAssignment(String userOid) {
		deli(R_UGA, userOid);
	}

	/**
	 * Acts only on descriptors of type 4, whose descriptor is an Object array holding the
	 * OmUACHelper at index 0 and the source Element at index 1.
	 */
	public void imp(XMLStreamReader reader, IDesc descr) throws B2BException
	{
		if(descr.getType() != 4){ return; }

		final OmUACHelper helper = (OmUACHelper) ((Object[])descr.getDescriptor())[0];
		final Element impElem =  (Element) ((Object[])descr.getDescriptor())[1];
		/*
			<GroupPermAssignments>
				<GroupPermAssignment action="BrowseItem" targetType="PARTICIPANT" targetName="Search Profile Public">
				 </GroupPermAssignment> 
			</GroupPermAssignments>
		*/
		final Element gasses = (Element)impElem.getElementsByTagName("GroupPermAssignments").item(0);
		final NodeList gassList = gasses.getElementsByTagName("GroupPermAssignment");
		// DOM getAttribute returns an empty string for a missing attribute, so a group without
		// desc gets an empty description.
		setDescription(impElem.getAttribute("desc"));
		for(int i=0;i<gassList.getLength();i++)
		{
			final Element gass =  (Element)gassList.item(i);

			IGroupPermAssignment gpa = null;
			final String action = gass.getAttribute("action");
			final String targetType = gass.getAttribute("targetType");
			final BCUACTargetType ttype = BCUACTargetType.fromString(targetType);
			final String targetName = gass.getAttribute("targetName");
			// Entries without a targetName are skipped before any lookup and add nothing.
			if(targetName == null || targetName.isEmpty()) continue;
			String targetOid = null;

			targetOid = helper.receiveTargetOidForPerm(gass, targetName, ttype, getItemStore().getRepository());
			// When the helper cannot resolve the name to an oid, an oid is built from the name
			// plus System.nanoTime, e.g. targetName "Groups" becomes "Groups-81234567890", so the
			// assignment is still stored under its own key.
			if(targetOid==null || targetOid.isEmpty()) 
			{
				targetOid = targetName+"-"+System.nanoTime();
			}
			// An existing assignment with the same key is reused, so importing the same entry
			// again only overwrites its action.
			gpa = getGroupPermAssignment(targetOid, ttype);
			if(gpa==null)
			{
				gpa = addGroupPermAssignment(targetOid, ttype);
			}
			gpa.SetAction(action);
			// Only participant and business-agreement targets are reported back to the descriptor,
			// the latter with the companyA and companyB attributes; other types are stored without
			// a reference.
			if(ttype == BCUACTargetType.PARTICIPANT)
			{
				descr.addGroupPartnerPermReference(this, targetName, targetOid, ttype);
			}
			else if (ttype == BCUACTargetType.BIZAGREEMENT) 
			{
				String companyA = gass.getAttribute("companyA");
				String companyB = gass.getAttribute("companyB");
				descr.addGroupAgreementPermReference(this, companyA, companyB, targetOid, ttype);
			}

		}
		/*
			<UserGroupAssignments>
				<UserGroupAssignment userDisplayName="Webgui_User_1" userCategory="IN_HOUSE">
				</UserGroupAssignment> 
			</UserGroupAssignments>
		*/
		final Element ugasses = (Element)impElem.getElementsByTagName("UserGroupAssignments").item(0);
		final NodeList ugassList = ugasses.getElementsByTagName("UserGroupAssignment");

		for(int i=0;i<ugassList.getLength();i++)
		{
			final Element ugass =  (Element)ugassList.item(i);

			IUserGroupAssignment uga = null;
			final String userDisplayName = ugass.getAttribute("userDisplayName");
			final String userCategory = ugass.getAttribute("userCategory");
			// Users are resolved by display name and category through the helper; a user the
			// helper cannot find is skipped.
			final IUser user = helper.getUser(userDisplayName, BCUserCategory.fromString(userCategory));
			if(user==null) continue;

			// Reused if present, so a repeated import adds no duplicate membership.
			uga = getUserGroupAssignment(user);
			if(uga == null)
			{
				uga = addUserGroupAssignment(user); 
			}
		}	
	}

	/*		
		<Group _id="Trading Partner Manager" desc="Trading Partner Manager Group">
			<GroupPermAssignments>
				<GroupPermAssignment action="BrowseItem" targetType="CUSTOM" targetName="Groups">
				</GroupPermAssignment> 
			</GroupPermAssignments>
			<UserGroupAssignments>
				<UserGroupAssignment userDisplayName="Webgui_User_1" userCategory="IN_HOUSE">
				</UserGroupAssignment> 
			</UserGroupAssignments>
		</Group>
	*/
	public Element exp(Element element, XDesc descr) throws B2BException 
	{
		Element rootElem = null;
		// The Group element is built only for descriptor type 4, with _id taken from the group
		// name and desc from its description.
		if (descr.getType() == 4) 
		{
			rootElem = getExportRoot(element, OmGroup.MONIKER);
			rootElem.setAttribute("_id", getName());
			rootElem.setAttribute("desc", getDescription());

			// create GroupPermAssignments
			final Element gassgns = (Element) rootElem.appendChild(getExportRoot(element, "GroupPermAssignments"));
			// Each child writes itself into the container, so the child classes decide the
			// per-assignment attributes.
			Iterator<IStoreItem> it = getGroupPermAssignments().values().iterator();
			while (it.hasNext()) 
			{
				it.next().exp(gassgns, descr);
			}

			// create UserGroupAssignments
			final Element ugassgns = (Element) rootElem.appendChild(getExportRoot(element, "UserGroupAssignments"));
			Iterator<IStoreItem> ugit = getUserGroupAssignments().values().iterator();
			while (ugit.hasNext()) 
			{
				ugit.next().exp(ugassgns, descr);
			}
		}

		// With a null parent the element is returned without being attached.
		if(element != null){ 
			element.appendChild(rootElem); 
		}
		return rootElem;
	}
}
