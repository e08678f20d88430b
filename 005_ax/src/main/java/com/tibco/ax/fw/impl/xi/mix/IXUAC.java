/*
 * Exports and imports user access control data (users, groups, their permission assignments and
 * group memberships) as a migration component rooted at BC.UAC. The framework calls
 * provideObjectProperty or receivedObjectProperty once per element path, and each helper acts only
 * on the paths it matches. On export, startExport picks the users and groups at the root. Later
 * calls use each element's 1-based order to pick an array entry, and request another sibling or
 * delete the element once the entries run out. On import, the most recently received user or group
 * is kept in mIU or mIG, so that the permission and membership elements that follow attach to it.
 * setRepoHandler must be called before either direction runs.
 */
package com.tibco.ax.fw.impl.xi.mix;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.IStoreItemList;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.uac.BCUACTargetType;
import com.tibco.ax.fw.cfg.uac.BCUserCategory;
import com.tibco.ax.fw.cfg.uac.IGroup;
import com.tibco.ax.fw.cfg.uac.IGroupPermAssignment;
import com.tibco.ax.fw.cfg.uac.IPermAssignment;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.cfg.uac.IUserGroupAssignment;
import com.tibco.ax.fw.cfg.uac.IUserPermAssignment;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.ObjectIX;
import com.tibco.ax.fw.util.smartmigration.IContextHolder;
import com.tibco.ax.fw.util.smartmigration.IMigrateable;
import com.tibco.ax.fw.util.smartmigration.ISmartMigrator;
import com.tibco.ax.fw.util.smartmigration.MetaDeltaException;
import com.tibco.ax.fw.util.smartmigration.ObjectLocator;
import com.tibco.ax.fw.util.smartmigration.ProcessedParticle;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IXUAC implements IMigrateable, ISmartMigrator, BCConstants {
	private IRepository mRepo;
	private IUser[] mUsers;
	/**
	 * Holds the exported users so that populateUserGroups can leave out memberships of users who
	 * are not being exported.
	 */
	private Set<IUser> setUsers;
	/**
	 * Maps the element order of each written BC.User to its user, so that nested permission
	 * elements can find their owner through getUser.
	 */
	private Map<Integer, IUser> usersLocator = new HashMap<Integer, IUser>();	
	private IGroup[] mGroups;
	private Map<Integer, IGroup> groupsLocator = new HashMap<Integer, IGroup>();
	/**
	 * Expected totals read from the root attributes, and running counts of imported users and
	 * groups, used only in progress messages.
	 */
	private int mTotalUser = 0;
	private int mTotalGroup = 0;
	private int mTotalUserImp = 0;
	private int mTotalGroupImp = 0;
	/**
	 * User or group received most recently; the permission and membership elements that follow are
	 * attached to it.
	 */
	private IUser mIU;
	private IGroup mIG;
	private BCTrace mTrace = TracerFactory.getTracer();
	private Logger mLogger;

	



	public IXUAC() {		
	}

	public IXUAC(Logger logger) {
		mLogger = logger;
	}

	/**
	 * Limits export to these users; their groups are then taken from their user-group assignments
	 * rather than from the whole store.
	 */
	public IXUAC(IUser[] userNames) {
		mUsers = userNames;
	}

	public IUser[] getUsers() {
		return mUsers;
	}

	/**
	 * Call order matters: startExport must fill mUsers, setUsers and mGroups at the root before
	 * the per-element helpers index into them.
	 */
	public void provideObjectProperty(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {
		startExport(pp, xpath, context);		
		populateUser(pp, xpath, context);
		populateUserPerms(pp, xpath, context);
		populateGroup(pp, xpath, context);
		populateGroupPerms(pp, xpath, context);
		populateUserGroups(pp, xpath, context);
	}

	
	private void startExport(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) 
	{
		if (!xpath.matches("/BC/BC.UAC"))
			return;
		
		boolean exportAllUserGroups = false;
		
		// With no preset users, all admin users and then all internal users are exported, together
		// with every group in the store.
		if (mUsers == null) 
		{
			exportAllUserGroups = true;
			List names = new ArrayList();
			//admin users
			IStoreItemList list = mRepo.getUACStore().getAdminUserList("");
			Iterator it = list.iterator();
			while (it.hasNext()) {
				names.add(it.next());
			}
			
			//internal users
			list = mRepo.getUACStore().getInternalUserList("");
			it = list.iterator();
			while (it.hasNext()) {
				names.add(it.next());
			}
			
			mUsers = (IUser[])names.toArray(new IUser[0]);
		} 

		// Builds the set on both paths, so preset users are also used when memberships are
		// filtered.
		setUsers = new HashSet<IUser>();
		for (IUser user: mUsers) {
			setUsers.add(user);
		}
		
		pp.putAttribute("userQuantity", Integer.toString(mUsers.length));

		String msg = "Exporting " + mUsers.length + " user(s)...";
		mTrace.info(msg);
		mLogger.addLog(msg);
		
		// now get the list of groups for all the users
		Set<IGroup> groupSet = new HashSet<IGroup>();
		IUACStore us = mRepo.getUACStore();
		if (exportAllUserGroups) {
			mGroups = (IGroup[])us.getGroups().values().toArray(new IGroup[0]);
		}
		else {
			// Takes the union of the groups of all selected users; the set removes duplicates, so
			// two users in the same group yield that group once.
			for (IUser user : mUsers) {
				List<IUserGroupAssignment> listUga = us.getUserGroupAssignments(user);
				for (IUserGroupAssignment uga : listUga) {
					groupSet.add(uga.getGroup());
				}
			}
			mGroups = groupSet.toArray(new IGroup[0]);
		}
		pp.putAttribute("groupQuantity", Integer.toString(mGroups.length));     
		msg = "Exporting " + mGroups.length + " group(s)...";
		mTrace.info(msg);
		mLogger.addLog(msg);

	}


	private void populateUser(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {
		if (xpath.matches("//BC.User")) {
			// With no users, the template's BC.User element is dropped instead of being filled.
			if (mUsers.length == 0) {
				pp.setDelete(true);
				return;
			}
			
			// Element order is 1-based, so the first BC.User reads mUsers[0]. With 3 users,
			// positions 1 and 2 ask for one more sibling and position 3 stops.
			int pos = xpath.getElementOrder();
			IUser user = mUsers[pos - 1];

			pp.putAttribute("_id", user.getName());
			pp.putAttribute("desc", user.getDescription());
			pp.putAttribute("displayName", user.getDisplayName());
			pp.putAttribute("password", user.getPassword());
			pp.putAttribute("externalOid", user.getExternalOid());
			pp.putAttribute("partnerOid",user.getPartnerOid());
			pp.putAttribute("category", user.getFlavor().toString());
			pp.putAttribute("isSuper", user.isSuper() ? "true" : "false");		

			// Records the user under its element order so that getUser can resolve it when nested
			// permission paths are visited.
			Integer i = new Integer(xpath.getElementOrder());
			usersLocator.put(i, user);
			
			if (pos < mUsers.length)
				pp.setMoreOfThis(1);
		}
	}

	/**
	 * Uses the order of the enclosing BC.User in the context locator, which matches the key stored
	 * by populateUser.
	 */
	private IUser getUser(IContextHolder context) {
		Integer i = new Integer(context.getLocator().getElementOrder("BC.User"));
		return usersLocator.get(i);
	}
	
	
	private void populateUserPerms(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {
		// The method runs on the assignment path and on paths inside it, but only the exact
		// UserPermAssignment element is filled.
		if (!xpath.matchesOrWithin("//BC.User/UserPermAssignments/UserPermAssignment"))
			return;

		IUser user = getUser(context);

		if (xpath.matches("//UserPermAssignment")) {
			Iterator i;				
			// The first sibling creates an iterator over the user's assignments and stores it in
			// the context, and later siblings continue it, so each element takes one assignment.
			// With 2 assignments, elements 1 and 2 are filled and element 3 is deleted.
			if (xpath.isFirst()) 
			{
				i = user.getUserPermAssignments().values().iterator();
				context.setObject(i);
			}
			else
				i = (Iterator) context.getObject();	
						
			if (i != null && i.hasNext()) {
				IUserPermAssignment upa = (IUserPermAssignment)i.next();
				pupulatePermAttrs(pp, (IPermAssignment)upa);
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
	}
	
	
	/**
	 * For business agreement targets, both participant names are also written, because
	 * receiveTargetOidForPerm finds the agreement by that pair on import.
	 */
	private void pupulatePermAttrs(ProcessedParticle pp, IPermAssignment pa) {
		pp.putAttribute("_id", pa.getName());
		pp.putAttribute("desc", pa.getDescription());
		pp.putAttribute("action", pa.getAction());
		pp.putAttribute("targetType", pa.getTargetType());
		pp.putAttribute("targetName", pa.getTargetName());
		
		BCUACTargetType ttype = BCUACTargetType.fromString(pa.getTargetType());
		
		if (BCUACTargetType.BIZAGREEMENT == ttype) {
			IBizAgreement ba = (IBizAgreement)pa.getTarget();
		
			if (ba != null) {
				IParticipant a = ba.getCompanyA();
				IParticipant b = ba.getCompanyB();
	
				pp.putAttribute("companyA", a.getName());
				pp.putAttribute("companyB", b.getName());
			}
		}		
    }
	

	private void populateGroup(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {	
		if (xpath.matches("//BC.Group")) {
			// Same pattern as populateUser: an empty list drops the element, and the 1-based order
			// selects the group and decides whether to ask for another sibling.
			if (mGroups.length == 0) {
				pp.setDelete(true);
				return;
			}
			
			int pos = xpath.getElementOrder();
			IGroup group = mGroups[pos - 1];

			pp.putAttribute("_id", group.getName());
			pp.putAttribute("desc", group.getDescription());

			Integer i = new Integer(xpath.getElementOrder());
			groupsLocator.put(i, group);
			
			if (pos < mGroups.length)
				pp.setMoreOfThis(1);
		}
	}
		
	/**
	 * Reads the enclosing BC.Group order; both groups-side permission and membership paths depend
	 * on populateGroup having stored it.
	 */
	private IGroup getGroup(IContextHolder context) {
		Integer i = new Integer(context.getLocator().getElementOrder("BC.Group"));
		return groupsLocator.get(i);
	}
	
	private void populateGroupPerms(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {
		if (!xpath.matchesOrWithin("//BC.Group/GroupPermAssignments/GroupPermAssignment"))
			return;

		IGroup group = getGroup(context);

		if (xpath.matches("//GroupPermAssignment")) {
			Iterator i;				
			if (xpath.isFirst()) 
			{
				i = group.getGroupPermAssignments().values().iterator();
				context.setObject(i);
			}
			else
				i = (Iterator) context.getObject();	
						
			if (i != null && i.hasNext()) {
				IGroupPermAssignment gpa = (IGroupPermAssignment)i.next();
				pupulatePermAttrs(pp, gpa);
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
	}
	
	
	private void populateUserGroups(ProcessedParticle pp, ObjectLocator xpath, IContextHolder context) {
		if (!xpath.matchesOrWithin("//BC.Group/UserGroupAssignments/UserGroupAssignment"))
			return;

		IGroup group = getGroup(context);

		if (xpath.matches("//UserGroupAssignment")) {
			Iterator i;				
			if (xpath.isFirst()) 
			{
				// Same shared-iterator scheme as the permission lists, stored per group on the
				// first membership element.
				i = group.getUserGroupAssignments().values().iterator(); 
				context.setObject(i);
			}
			else
				i = (Iterator) context.getObject();	
						
			IUserGroupAssignment uga = null;
			// Skips assignments of users outside the export set, still taking them from the shared
			// iterator. If only U1 is exported, a U2 membership is passed over and the next U1
			// membership, if any, is written.
			while (i != null && i.hasNext()) {
				IUserGroupAssignment next = (IUserGroupAssignment)i.next();

				// only assignments of users in our export list are written
				if (setUsers.contains(next.getUser())) {
					uga = next;
					break;
				}
			}
			// The user is written by display name and category, the pair that receiveUserGroups
			// uses to look the user up on import.
			if (uga != null) {

				// otherwise, set userDisplayName and userCategory
				pp.putAttribute("userDisplayName", uga.getUser().getDisplayName());
				pp.putAttribute("userCategory", uga.getUser().getFlavor().toString());
				pp.setMoreOfThis(1);
			}
			else
				pp.setDelete(true);
		}
	}

	

	/**
	 * Mirrors export: each receiver acts only on its own path, and the user and group receivers
	 * set mIU and mIG for the assignment receivers.
	 */
	public void receivedObjectProperty(ProcessedParticle pp, ObjectLocator xpath,
			IContextHolder context, ObjectIX obi) {
		startImport(pp, xpath, context, obi);
		receiveUser(pp, xpath, context, obi);
		receiveUserPerms(pp, xpath, context, obi);
		receiveGroup(pp, xpath, context, obi);
		receiveGroupPerms(pp, xpath, context, obi);
		receiveUserGroups(pp, xpath, context, obi);
	}


	
	private void startImport(ProcessedParticle pp, ObjectLocator xpath,
			IContextHolder context, ObjectIX obi ) 
	{
		if (xpath.matches("//BC.UAC")) 
		{
			// Both quantities are optional. A missing value leaves the total at 0, which drops the
			// "with N elements" and "#n of N" parts of the progress messages.
			String userquant = pp.getAttribute("userQuantity");
			String groupquant = pp.getAttribute("groupQuantity");
			if (userquant!=null)
				mTotalUser = Integer.parseInt(userquant);
			if (groupquant!=null)
				mTotalGroup = Integer.parseInt(groupquant);

			String detail = (mTotalUser == 0) ? "" : "with " + mTotalUser + " elements";
			String msg = "Receiving user component " + detail + "...";
			mTrace.info(msg);
			mLogger.addLog(msg);
			
			detail = (mTotalGroup == 0) ? "" : "with " + mTotalGroup + " elements";
			msg = "Receiving group component " + detail + "...";
			mTrace.info(msg);
			mLogger.addLog(msg);
			
			// Key store validity checks stay off from the root element until
			// completedComponentImport turns them back on.
			mRepo.getKeyStore().setIgnoreValidity(true);
		}
	}

	private void receiveUser(ProcessedParticle pp, ObjectLocator xpath,	IContextHolder context, ObjectIX obi )
	{
		if (xpath.matches("//BC.User")) 
		{
			context.clearLocations();
			
			pp.getAttribute("_id");
			String displayName = pp.getAttribute("displayName");
			String password = pp.getAttribute("password");
			String externalOid = pp.getAttribute("externalOid");
			String partnerOid = pp.getAttribute("partnerOid");
			String cat = pp.getAttribute("category");
			String sisSuper = pp.getAttribute("isSuper");			
			String desc = pp.getAttribute("desc");
		
			
			boolean isSuper = Boolean.valueOf(sisSuper).booleanValue();	
			BCUserCategory category = BCUserCategory.fromString(cat);	
		
			IUACStore store = mRepo.getUACStore();
			// Users are matched by display name and category, not by _id. A new user gets the
			// partner and external oids and the super flag. An existing one is locked for editing
			// and only its password and description are updated; a failed lock becomes a runtime
			// exception.
			IUser user = store.getUser(displayName, category);
			
			if (user == null) 
				user = store.addUser(displayName, category, partnerOid, externalOid, isSuper);
			else {
				try {
					user = (IUser)store.lockForEdit(user);
				}
				catch (Exception e) {
					throw new BCRuntimeException("Unable to lock UAC store for updating: " + e.getMessage());
				}
			}			
			user.setPassword(password);
			user.setDescription(desc);			

			mTotalUserImp++;
			String msg = (mTotalUser != 0)? 
						 "Processing user #" + mTotalUserImp + " of " + mTotalUser + ": '" + user.getName() + "'" :
						 "Processing user '" + user.getName() + "'";
					
			mTrace.info(msg);
			mLogger.addLog(msg);
			// Keeps the received user for the UserPermAssignment elements nested under it.
			mIU = user;
		}
	}


	private void receiveUserPerms(ProcessedParticle pp, ObjectLocator xpath,	IContextHolder context, ObjectIX obi )
	{
		if (xpath.matches("//BC.User/UserPermAssignments/UserPermAssignment")) 
		{			
			String action = pp.getAttribute("action");
			String targetType = pp.getAttribute("targetType");
			BCUACTargetType ttype = BCUACTargetType.fromString(targetType);
			
			String targetName = pp.getAttribute("targetName");
			String targetOid = null;

			// Permissions whose target cannot be resolved on this system are skipped without an
			// error.
			targetOid = receiveTargetOidForPerm(pp, targetName, ttype);
			
			if (targetOid==null)
				return;
					
			// Reuses an existing assignment for the same target and type, so importing again
			// updates the action instead of adding a duplicate.
			IUserPermAssignment upa = mIU.getUserPermAssignment(targetOid, ttype);
			if (upa== null)
				upa = mIU.addUserPermAssignment(targetOid, ttype);
			
			upa.SetAction(action);
		
			context.putForLocation("", upa);
		}
	}

	
	/**
	 * Resolves a permission target to an oid. "ALL" passes through unchanged, participants are
	 * found by profile name, and agreements by the pair of company names. Any other type, or an
	 * unknown name, gives null. The UAC check is switched off for the lookups, and the finally
	 * block switches it back on, including on the early-return paths.
	 */
	private String receiveTargetOidForPerm(ProcessedParticle pp, String targetName, BCUACTargetType ttype) {
		String targetOid = null;
		
		IUserAuthContext uac = mRepo.getUAC();
		if (uac != null)
			uac.switchOffUACCheck();
		
		try {	
			IPProfileStore ps = mRepo.getPProfileStore();
			if ("ALL".equals(targetName)) {
				targetOid = "ALL";
			}
			else if (ttype == BCUACTargetType.PARTICIPANT) {
				IParticipant p = ps.getProfileByName(targetName);
				
				if (p==null)
					return null;
				
				targetOid = p.getOidAsString();
			}
			else if (ttype == BCUACTargetType.BIZAGREEMENT) {
				String a = pp.getAttribute("companyA");
				IParticipant pa = ps.getProfileByName(a);
				if (pa==null)
					return null;
				
				String b = pp.getAttribute("companyB");
				IParticipant pb = ps.getProfileByName(b);
				if (pb==null)
					return null;
		
				IBizAgreement ba = ps.getBizAgreementCatalog().getAgreementByParticipants(pa, pb);
				if (ba!=null)
					targetOid = ba.getOidAsString();
				else 
					return null;
				
			}
		}
		finally {
			if (uac != null)
				uac.switchOnUACCheck();
		}

		return targetOid;
	}

	
	private void receiveGroup(ProcessedParticle pp, ObjectLocator xpath,	IContextHolder context, ObjectIX obi ) {
		if (xpath.matches("//BC.Group")) 
		{
			context.clearLocations();

			String name = pp.getAttribute("_id");
			String desc = pp.getAttribute("desc");
			
			IUACStore store = mRepo.getUACStore();
			// Groups are matched by name only; an existing group is locked for editing, and only
			// its description is replaced.
			IGroup group = store.getGroupByName(name);

			if (group == null) 
				group = store.addGroup(name);
			else {
				try {
					group = (IGroup)store.lockForEdit(group);
				}
				catch (Exception e) {
					throw new BCRuntimeException("Unable to lock UAC store for updating: " + e.getMessage());
				}
			}
			
			group.setDescription(desc);

			mTotalGroupImp++;
			String msg = (mTotalGroup != 0)? 
						 "Processing group #" + mTotalGroupImp + " of " + mTotalGroup + ": '" + group.getName() + "'" :
						 "Processing group '" + group.getName() + "'";

			mTrace.info(msg);
			mLogger.addLog(msg);
			
			// Keeps the group for the permission and membership elements nested under it.
			mIG = group;
		}
	}
	
	
	private void receiveGroupPerms(ProcessedParticle pp, ObjectLocator xpath,	IContextHolder context, ObjectIX obi )
	{
		if (xpath.matches("//BC.Group/GroupPermAssignments/GroupPermAssignment")) 
		{			
			String action = pp.getAttribute("action");
			String targetType = pp.getAttribute("targetType");
			BCUACTargetType ttype = BCUACTargetType.fromString(targetType);
			
			String targetName = pp.getAttribute("targetName");
			String targetOid = null;

			targetOid = receiveTargetOidForPerm(pp, targetName, ttype);
			
			if (targetOid==null)
				return;
					
			IGroupPermAssignment gpa = mIG.getGroupPermAssignment(targetOid, ttype);
			if (gpa== null)
				gpa = mIG.addGroupPermAssignment(targetOid, ttype);
			
			gpa.SetAction(action);
		
			context.putForLocation("", gpa);
		}
	}
	
	
	private void receiveUserGroups(ProcessedParticle pp, ObjectLocator xpath,	IContextHolder context, ObjectIX obi ) {
		if (xpath.matches("//BC.Group/UserGroupAssignments/UserGroupAssignment")) 
		{
			String userDisplayName = pp.getAttribute("userDisplayName");
			String userCategory = pp.getAttribute("userCategory");
			
			IUACStore us = mRepo.getUACStore();
			// The user must already exist on this system; otherwise the membership is skipped.
			IUser user = us.getUser(userDisplayName, BCUserCategory.fromString(userCategory));
			if (user == null)
				return;
			
			// Adds a membership only when the group does not already have one for this user, so
			// repeated imports stay idempotent.
			IUserGroupAssignment uga = mIG.getUserGroupAssignment(user);
			if (uga == null)
				uga = mIG.addUserGroupAssignment(user);
		
			context.putForLocation("", uga);
		}
	}
	
		
	public String getMetaReference() {
		return null;
	}

	public String getRoot() {
		// Root element name; startExport and startImport act on it.
		return "BC.UAC";
	}

	public String getID() {
		return "User-01";
	}

	public String getDescription() {
		return "User export";
	}

	public ClassLoader getClassLoader() {
		return null;
	}

	public OutputStream sendImportResultsTo() {
		return null;
	}

	/**
	 * Turns back on the key store validity checks that startImport turned off.
	 */
	public void completedComponentImport(ObjectIX obj) {
		mRepo.getKeyStore().setIgnoreValidity(false);
	}

	/**
	 * Clearing mUsers means a later export on this instance selects all admin and internal users
	 * again, and mRepo must be set again first.
	 */
	public void completedComponentExport(ObjectIX obj) {
		mRepo = null;
		mUsers = null;
	}

	/**
	 * Delta advisories are handled exactly like a normal received element.
	 */
	public void handleDeltaAdvisory(ProcessedParticle pp, ObjectLocator location,
				IContextHolder context, ObjectIX obi,
				MetaDeltaException mde) {
		receivedObjectProperty(pp, location, context, obi);
	}


	public void setRepoHandler(IRepository repo) {
		mRepo = repo;
	}

	public void testPluginDeltaTolerance(List list) throws B2BException {
	}


	public void setLogger(Logger logger) {
		mLogger = logger;
	}
}
