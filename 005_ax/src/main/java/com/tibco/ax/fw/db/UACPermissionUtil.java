/*
 * Decides whether the current user may read, create, update or delete context items such as
 * participants and agreements, and keeps the per-item permission assignments in step when items
 * are created or deleted. Each public check first calls skipCheck, which allows the action
 * outright when checking is disabled or the caller is privileged. Otherwise hasAllPermission
 * resolves the user's rights for one target: first the user's own assignments, then the user's
 * groups, with an "ALL" assignment filling actions a specific target leaves open. Every action is
 * tri-state (TRUE grants, FALSE denies, null undecided), and only TRUE passes a check. Internal
 * edits switch the user-auth check off and put the logger in internal mode, undoing both in
 * finally blocks.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IStoreItemList;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.uac.BCUACAction;
import com.tibco.ax.fw.cfg.uac.BCUACTargetType;
import com.tibco.ax.fw.cfg.uac.BCUserCategory;
import com.tibco.ax.fw.cfg.uac.IGroup;
import com.tibco.ax.fw.cfg.uac.IGroupPermAssignment;
import com.tibco.ax.fw.cfg.uac.IMergedPermAssignment;
import com.tibco.ax.fw.cfg.uac.IPermAssignment;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.cfg.uac.IUserGroupAssignment;
import com.tibco.ax.fw.cfg.uac.IUserPermAssignment;
import com.tibco.ax.fw.cfg.uac.SimplePermAssignment;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UACPermissionUtil
{
	
    /**
     * Read on every isDebug call and never cached, so verbose tracing can be turned on or off
     * while running.
     */
    public static final String IS_VERBOSETRACE_ENABLED_PROPERTY = "bc.uac.verboseTrace.enabled";
    
	/**
	 * Only the exact lower-case value "true" enables tracing; "TRUE" or "yes" leave it off.
	 */
	private static boolean isDebug() {
		
		String enabled = System.getProperty(
				IS_VERBOSETRACE_ENABLED_PROPERTY, "false");
		
	    return "true".equals(enabled);		
		
	}
	
	private static final boolean IS_DEBUG = false;
	/**
	 * IS_DEBUG is false, so output to standard out depends only on the system property.
	 */
	private static void debug(String s) {
		if (!isDebug() && !IS_DEBUG) return;
		System.out.println(s);
	}
	
    public static final String IS_UACCHECK_ENABLED_PROPERTY = "bc.uaccheck.enabled";
    /**
     * Cached on first use by getIsCheckEnabled; changing the property afterwards has no effect for
     * the rest of the process.
     */
    private static String isCheckEnabled = null;
    private static String getIsCheckEnabled() {
    	if(isCheckEnabled == null) {
    		isCheckEnabled = System.getProperty(
    				UACPermissionUtil.IS_UACCHECK_ENABLED_PROPERTY, "true");    		
    		debug("isUACCheckEnabled: "+isCheckEnabled);
    		TracerFactory.dft().debug("isUACCheckEnabled: "+isCheckEnabled);
    	}
    	
    	return isCheckEnabled;
    }
    
    /**
     * Only participants and agreements are handled; a null item or any other type leaves the store
     * unchanged. User and group assignments whose target is the item's oid string are removed.
     */
    public static void  postDeletedItem(IRepository repo, IContextItem p) {
    	IUACStore us = repo.getUACStore();
    	BCUACTargetType ttype = null;
    	if((p instanceof IParticipant)) {
    		ttype = BCUACTargetType.PARTICIPANT;
    		debug("========================clear permissions related to the deleted participant==========================");	
    	}
    	else if((p instanceof IBizAgreement)) {
    		ttype = BCUACTargetType.BIZAGREEMENT;
    		debug("========================clear permissions related to the deleted bizAgreement==========================");	
    	}
    	
		if(p!=null && ttype!=null) {
			IUserAuthContext uac = repo.getUAC();
	    	// With the check switched off, skipCheck returns true, so any permission check in this
	    	// class passes while owners are locked and edited; the finally block restores it even
	    	// if a removal throws.
	    	if(uac!=null) uac.switchOffUACCheck();			

			repo.getUACLogger().setInternalMode();
	    	try {					
					List<IUserPermAssignment> list = us.getUserPermAssignments(p.getOidAsString(),ttype);
					for(IUserPermAssignment upa : list) {
						// The owner is locked for edit and the assignment is removed from the
						// object returned by lockForEdit; the group loop below follows the same
						// pattern.
						IUser u = (IUser)us.lockForEdit(upa.getUser());
						u.removeUserPermAssignment(upa);
					}
					List<IGroupPermAssignment> glist = us.getGroupPermAssignments(p.getOidAsString(),ttype);
					for(IGroupPermAssignment gpa : glist) {
						IGroup g = (IGroup)us.lockForEdit(gpa.getGroup());
						g.removeGroupPermAssignment(gpa);
					}
	    	}
	    	finally {
    			if(uac!=null) uac.switchOnUACCheck();    		
    			
    			repo.getUACLogger().resetInternalMode();
            }			
		}		
    }
    
    /**
     * Gives the creating user read, read-audit-log, update and delete on the new item, but not
     * create. Nothing is written when checks are skipped, the user is missing from the store, the
     * user is a super user, or an assignment for the item already exists.
     */
    public static void postCreatedItem(IRepository repo, IContextItem item)  {
		// set read permission by default for the created item 
    			
    	if(skipCheck(repo,item)) return;	
    	
    	IUserAuthContext uac = repo.getUAC();
    	IUACStore us = repo.getUACStore();
    	
    	// The auth context is non-null here because skipCheck returns true whenever getUAC is
    	// null.
    	IUser u = us.getUser(uac.getUsername(),uac.getCategory());
    	if(u==null) {
    		TracerFactory.dft().debug("user["+uac.getUsername()+"] not found in config store. skip postCreatedItem work");
    		return;
    	}
    	// Super users already receive every action in hasAllPermission, so they need no explicit
    	// assignment.
    	if(isBCSuperUser(u)) return;
    	
		repo.getUACLogger().setInternalMode();
    	try {
    	IUserPermAssignment upa = u.getUserPermAssignment(item);
    	if(upa == null) {
    		u = (IUser) us.lockForEdit(u);
    		upa = u.addUserPermAssignment(item);
    		upa.setCreate(false);
    		upa.setRead(true);
    		upa.setReadAuditLog(true);
    		upa.setUpdate(true);
    		upa.setDelete(true);
        }			
    	}
    	finally {
		repo.getUACLogger().resetInternalMode();
    	}
    }    
    
    
    /**
     * The target type comes from the item's MDynaObj type name, so the cast throws
     * ClassCastException for an item that is not an MDynaObj.
     */
    private static boolean skipCheck(IRepository repo,IContextItem item) {
    	if(item==null) return true;
    	
    	BCUACTargetType ttype = BCUACTargetType.fromString(
    			((MDynaObj)item).getType().getName()
    			);
    	return skipCheck(repo,ttype);
    }
    /**
     * Returning true means allow without evaluating any assignment. The cheap property test comes
     * first, so a disabled check never touches the repository.
     */
    private static boolean skipCheck(IRepository repo,BCUACTargetType ttype) {
        // Compared case-insensitively against a default of "true", so "TRUE" keeps checks on,
        // while "false" or any other value turns every check off.
        if(!"true".equalsIgnoreCase(getIsCheckEnabled())) {
        	return true;
        }
    	
    	IUserAuthContext uac = repo.getUAC();
    	if(uac == null) {
    		return true;
    	}

    	if(BCUACTargetType.UNKNONN == ttype) {
    		return true;
    	}
    	
    	if(!uac.isUACCheckSwitchedOn()) {
    		return true;
    	}

    	if(uac.isSuperSuper()) {
    		return true;
    	}
    	
    	// Looks the caller up in the store by name and category and uses the stored user's super
    	// flag.
    	if(UACPermissionUtil.isBCSuperUser(repo, uac)) {
    		return true;
        }
    	
    	// bcengine and bcgui both use hardcoded super sysids 
    	if("bcengine-userid=402880e60aab9dcd010aaba023cb03a9".equals(uac.getUsername())) {
    		return true;
    	}
    	if("bcgui-sysid=402880e60aab9dcd010aaba023cb03a9".equals(uac.getUsername())) {
    		return true;
    	}
    	
    	// Callers in the system-defined category are never checked.
    	if(BCUserCategory.SYSTEM_DEFINED == uac.getCategory()) {
    		return true;
    	}

    	return false;
    }
    
    /**
     * Every path reaching this method has already passed skipCheck, so the auth context is
     * non-null.
     */
    private static boolean uacCan(String toid,IRepository repo, BCUACTargetType ttype,	BCUACAction act)  {
    	IUserAuthContext uac = repo.getUAC();
    	return hasPermission(repo,uac,toid,ttype,act);    	
    }
    
    
    private static boolean uacCanRead(String oid,IRepository repo, BCUACTargetType ttype) {	
    	return uacCan(oid,repo,ttype, BCUACAction.READ);
    }
    
    /**
     * Types that are not context types are always readable. A granted read is cached on the
     * object, so later calls return at once. A denial stores false, so it is evaluated again on
     * the next call.
     */
    public static boolean uacCanRead(IRepository repo,MDynaObj obj, MUserDefined ud) {
    	
    	BCUACTargetType ttype = BCUACTargetType.fromString(ud.getName());
    	
    	if(skipCheck(repo,ttype)) {
    		return true;
    	}
    	
    	if(!ud.isContext()) {
    		return true;
    	}

    	if(obj.isUACReadChecked()) {
    		return true;
    	}
    	
    	boolean canread = uacCanRead(obj.getOid(),repo,ttype);
    	obj.setUACReadChecked(canread);
    	return canread;
    }
    
    /**
     * Same decision as the object overload but without any caching, since only an oid is
     * available.
     */
    public static boolean uacCanRead(IRepository repo,String oid, MUserDefined ud) {
    	
    	BCUACTargetType ttype = BCUACTargetType.fromString(ud.getName());
    	
    	if(skipCheck(repo,ttype)) {
    		return true;
    	}

    	if(!ud.isContext()) {
    		return true;
    	}
    	
    	boolean canread = uacCanRead(oid,repo,ttype);
    	return canread;
    }
    
    /**
     * Creation is checked against the target "ALL". Because simplifyPermissions and
     * mergeGroupPermissions then keep only "ALL" entries, assignments on specific items never
     * decide create rights.
     */
    public static boolean uacCanCreate(IRepository repo,BCUACTargetType ttype) {
    	
    	if(skipCheck(repo,ttype)) {
    		return true;
    	}    	

    	return uacCan("ALL",repo,ttype,BCUACAction.CREATE);    	
    }
    
    public static boolean uacCanUpdate(String oid,IRepository repo,BCUACTargetType ttype) {    	
    	
    	if(skipCheck(repo,ttype)) {
    		return true;
    	}
    	
    	return uacCan(oid,repo,ttype,BCUACAction.UPDATE);    	
    }
    
    public static boolean uacCanUpdate(IParticipant p,IRepository repo) {    	
        return uacCanUpdate(p.getOidAsString(),repo,BCUACTargetType.PARTICIPANT);   	
    }
    public static boolean uacCanUpdate(IBizAgreement b,IRepository repo) {    	
        return uacCanUpdate(b.getOidAsString(),repo,BCUACTargetType.BIZAGREEMENT);    	
    }    
    
    public static boolean uacCanDelete(String oid,IRepository repo,BCUACTargetType ttype) {
    	
    	if(skipCheck(repo,ttype)) {
    		return true;
    	}

    	return uacCan(oid,repo,ttype,BCUACAction.DELETE);    	
    }  
    
    /**
     * Fills open actions from the "ALL" entry into other entries of the same map, in place. With
     * toid null every other entry is filled; with a toid only that entry is filled. Without an
     * "ALL" entry nothing changes.
     */
    private static void mergeAllAndNonAll(Map<String,IMergedPermAssignment> map, String toid, boolean careIsDirect) {
    	boolean requireAllTarget = toid == null;
    	IMergedPermAssignment allPerm = map.get("ALL");
		if(allPerm!=null) {
    		if(requireAllTarget) {
    			for(IMergedPermAssignment perm : map.values()) {
    				if(allPerm != perm) {
    					mergeLowAndHighPerms(careIsDirect,allPerm,perm);
    				}
    			}
    		} 
    		else {
    			IMergedPermAssignment perm = map.get(toid);
    			if(perm==null) return;//there is no need to merge as only specific target is required
    			mergeLowAndHighPerms(careIsDirect,allPerm,perm);
    		}    		
    	}		
    }
    /**
     * Copies lowPerm's decision only into actions that highPerm leaves null. Example: high
     * read=null, update=FALSE and low read=TRUE, update=TRUE give high read=TRUE, marked indirect
     * when careIsDirect is set, and update stays FALSE.
     */
    private static void  mergeLowAndHighPerms(boolean careIsDirect,IMergedPermAssignment  lowPerm, IMergedPermAssignment highPerm) {
		// merge
		for(BCUACAction act : BCUACAction.getActions()) {
			// higher perm always dominate 
			if(null==highPerm.can(act)) {
				if(null != lowPerm.can(act)) {
					highPerm.setPerm(lowPerm.can(act), act);
					if(careIsDirect) highPerm.setDirectAccess(act, false);
				}
			}
		}    	
    }
    
    /**
     * False when the context is null or its user is not found in the store.
     */
    public static boolean isBCSuperUser(IRepository repo,IUserAuthContext uac) {
    	boolean res = false;
    	if(uac==null) return res;
    	
    	IUACStore us = repo.getUACStore();
    	IUser user = us.getUser(uac.getUsername(),uac.getCategory());
    	if(user!=null) {
    		res = user.isSuper();
    	}
    	return res;
    }
    
    public static boolean isBCSuperUser(IUser u) {
    	boolean res = false;
    	if(u==null) return res;
    	return u.isSuper();
    }
    
    /**
     * Stops at the first super user in the admin list, so count is only ever 0 or 1.
     */
    public static boolean isBCSuperUserExisted(IRepository repo) {
    	boolean res = false;

    	IUACStore us = repo.getUACStore();
    	List list = us.getAdminUserList("");
    	
    	int count = 0, size = list.size();
    	for (int i=0; i<size; i++) {
    		IUser user = (IUser)list.get(i);
    		if(UACPermissionUtil.isBCSuperUser(user)) {
    			++count;
    			break;
    		}    		
    	}
    	
    	if(count>0) {
    		res = true;
    	}
    	
    	return res;
    }
    
    /**
     * The auth context must be non-null. A user missing from the store makes the overload return
     * null.
     */
    public static IMergedPermAssignment[] getPermsByUser(IRepository repo,IUserAuthContext uac, BCUACTargetType type) {
    	
    	IUACStore store = repo.getUACStore();
    	String userName = uac.getUsername();
    	BCUserCategory cat = uac.getCategory();
    	
    	uac.getPartnerOid();
    	    	
    	IUser u = store.getUser(userName,cat);

    	return getPermsByUser(repo,u,type);
    }

    /**
     * Builds the full per-target view of one user's rights for a type. User assignments are marked
     * direct and filled from the user's "ALL" entry. Group assignments are merged, with conflicts
     * cancelling, and filled the same way. User decisions then override group ones, and a super
     * user is finally raised to full rights.
     */
    public static IMergedPermAssignment[] getPermsByUser(IRepository repo,IUser u, BCUACTargetType type) {
    	
    	if(type==null) throw new IllegalArgumentException("type == null");
    	if(u==null) return null;    	
    	
    	IUACStore store = repo.getUACStore();
   	
    	List uperms = u.getUserPermAssignmentsByType(type);
    	// With a null target every assignment is kept, one per target oid; a later assignment for
    	// the same target replaces an earlier one.
    	Map<String,IMergedPermAssignment> _uperms = simplifyPermissions(uperms,null);
    	for(IMergedPermAssignment mpa : _uperms.values()) {
    		for(BCUACAction act: BCUACAction.getActions()) {
        		if(mpa.can(act)!=null) {
        			// The direct flag marks actions decided by the user's own assignment; the
        			// merges below clear it for actions they fill in.
        			mpa.setDirectAccess(act, true);
        		}
        		else {
        			mpa.setDirectAccess(act, false);
        		}
    		}
    	}
    	UACPermissionUtil.dump(repo,"[getPermsByUser] === _uperms ===", _uperms);
    	mergeAllAndNonAll(_uperms,null,true);
    	
    	UACPermissionUtil.dump(repo,"[getPermsByUser] ===afer mergeall: _uperms ===",_uperms);
    	
    	List<IUserGroupAssignment> groups = store.getUserGroupAssignments(u);
    	Map<String,IMergedPermAssignment>_gperms = mergeGroupPermissions(store,groups,type,null);
    	
    	UACPermissionUtil.dump(repo,"[getPermsByUser] === _gperms ===", _gperms);
    	mergeAllAndNonAll(_gperms,null,true);

    	UACPermissionUtil.dump(repo,"[getPermsByUser] === afer mergeall: _gperms ===", _gperms);    	
    	
    	// each of user_perm list and group_perm list has handled "ALL" case    	
    	Map<String,IMergedPermAssignment>_perms = mergeUserAndGroupPerms(_uperms, _gperms);

    	UACPermissionUtil.dump(repo,"[getPermsByUser] === _perms ===", _perms);
    	// a bc super user gets all permissions
    	if(isBCSuperUser(u)) {		
    		// Adds an "ALL" entry when the super user has none, so the result always shows the
    		// blanket grant.
    		if(!_perms.containsKey("ALL")) {
    			IMergedPermAssignment mpa = new SimplePermAssignment();
    			mpa.setTargetOid("ALL");
    			mpa.setTargetType(type.toString());//as a tag
    			_perms.put("ALL", mpa);
    		}
    		for(IMergedPermAssignment mpa : _perms.values()) {
    			for(BCUACAction act: BCUACAction.getActions()) {
            		// Undecided or denied actions become granted and are flagged indirect; actions
            		// already granted keep their existing direct flag.
            		if(mpa.can(act)==null || !mpa.can(act).booleanValue()) {
            			mpa.setPerm(true, act);
        				mpa.setDirectAccess(act, false);            			
            		}
        		}
    		}
    	}
    	
    	return _perms.values().toArray(new IMergedPermAssignment[0]);
    } 
       
    // simplify this group's permissions first, if necessary
    public static IMergedPermAssignment[] getPermsByGroup(IRepository repo,IGroup g, BCUACTargetType type) {
    	
    	if(type==null) throw new IllegalArgumentException("type == null");
    	if(g==null) return null;    	  	
    	   	
    	List gperms = g.getGroupPermAssignmentsByType(type);
    	Map<String,IMergedPermAssignment> _gperms = simplifyPermissions(gperms,null);
    	for(IMergedPermAssignment mpa : _gperms.values()) {
    		for(BCUACAction act: BCUACAction.getActions()) {
        		if(mpa.can(act)!=null) {
        			mpa.setDirectAccess(act, true);
        		}
        		else {
        			mpa.setDirectAccess(act, false);
        		}
    		}
    	}    	
    	UACPermissionUtil.dump(repo,"[getPermsByGroup] === _gperms ===", _gperms);
    	mergeAllAndNonAll(_gperms,null,true);

    	UACPermissionUtil.dump(repo,"[getPermsByGroup] ===afer mergeall: _gperms ===",_gperms);
    	
    	
    	return _gperms.values().toArray(new IMergedPermAssignment[0]);
    }    
   
    
    // check user perm and group perm of every user for the given resource
    public static IMergedPermAssignment[] getPermsByResource(IRepository repo,String toid, BCUACTargetType type) {

    	// Evaluates every user in the store for the target with all actions at once.
    	List<IMergedPermAssignment> res = new ArrayList<IMergedPermAssignment>();
    	
    	IUACStore us = repo.getUACStore();
    	Map<String, IUser> users = us.getUsers();
    	
    	for(IUser user:users.values()) {
    		IMergedPermAssignment mpa = hasAllPermission(repo,user,toid,type,null);
    		// not empty    		
    		boolean nonnull = false;
            for(BCUACAction act: BCUACAction.getActions()) {
				
        		// A user is listed once any action is decided, so users who are only denied appear
        		// too. Super users always appear with every action granted.
        		if(mpa.can(act)!=null) {
        			nonnull = true;
        			break;
        		}
    		}
            if(nonnull) {
    			mpa.setUser(user);
            	res.add(mpa);
            }
    	}    	
    	return res.toArray(new IMergedPermAssignment[0]);
    }
    
    /**
     * Only TRUE grants; an undecided action is treated the same as a denial.
     */
    private static boolean hasPermission(IRepository repo,IUserAuthContext uac,String toid, BCUACTargetType type,	BCUACAction action ) {
    	IMergedPermAssignment mpa = hasAllPermission(repo,uac,toid,type,action);
    	return Boolean.TRUE == mpa.can(action);
    }
    
    /**
     * Resolves one user's rights on one target; a null action means all actions. A null target or
     * null user returns the result with every action undecided, which hasPermission treats as
     * denied.
     */
    private static IMergedPermAssignment hasAllPermission(IRepository repo,IUser u,String toid, BCUACTargetType type,	BCUACAction action ) {
    	
    	IUACStore store = repo.getUACStore();
    	
    	IMergedPermAssignment res = new SimplePermAssignment();
    	res.setTargetOid(toid);
    	res.setTargetType(type.toString());
    
    	if(type==null) throw new IllegalArgumentException("type == null");
    	
    	boolean requireAllActions = action==null;
        
    	if(toid==null) return res;    	
    	if(u==null) return res;
    	       	
    	if(isBCSuperUser(u)) {		
    		if(!requireAllActions) {
    			res.setPerm(true, action);
    		}
    		else {
    			for(BCUACAction act: BCUACAction.getActions()) {
    				res.setPerm(true, act);
    			}
    		}
    		return res;
    	}    
        
        List uperms = u.getUserPermAssignmentsByType(type);
    	// Filtering by toid leaves at most two keys in the map: the target itself and "ALL".
    	Map<String,IMergedPermAssignment> _uperms = simplifyPermissions(uperms,toid);
    	UACPermissionUtil.dump(repo,"[hasAllPermission] === _uperms === user=("+u.getDisplayName()+"): ", _uperms);
    	
    	mergeAllAndNonAll(_uperms,toid,false);
    	UACPermissionUtil.dump(repo,"[hasAllPermission] ===afer mergeall: _uperms === user=("+u.getDisplayName()+"): ",_uperms);    	
    	    	
    	IMergedPermAssignment perm = _uperms.get(toid);    	
    	// Falls back to the user's "ALL" entry when the user has nothing specific for the target.
    	if(perm == null) perm = _uperms.get("ALL");    	
    	if(perm!=null) {	    		
    		boolean nonNull=true;
    		if(!requireAllActions) {
    			// A null decision is copied too and clears nonNull, so the groups are consulted
    			// for the action.
    			res.setPerm(perm.can(action),action);
    			if(perm.can(action)==null) nonNull=false;
    		}
    		else {
    			for(BCUACAction act: BCUACAction.getActions()) {
    				if(perm.can(act)==null) nonNull=false;
    				// All user decisions, including nulls, go into the result; any null sends
    				// resolution on to the groups.
    				res.setPerm(perm.can(act),act);
    			}    			
    		}
    		if(nonNull) return res;
    	}

    	List<IUserGroupAssignment> groups = store.getUserGroupAssignments(u);
    	
    	Map<String,IMergedPermAssignment> _gperms = mergeGroupPermissions(store,groups,type,toid);// guaranteed non-null

    	// merge all and non-all by themselves
    	UACPermissionUtil.dump(repo,"[hasAllPermission] === _gperms === user=("+u.getDisplayName()+"): ", _gperms);
    	// toid is non-null here, so only the group entry for the target is filled from the groups'
    	// "ALL" entry.
    	mergeAllAndNonAll(_gperms,toid,false);
    	UACPermissionUtil.dump(repo,"[hasAllPermission] === afer mergeall: _gperms === user=("+u.getDisplayName()+"): ", _gperms);

    	perm = _gperms.get(toid);
    	if(perm == null) perm = _gperms.get("ALL");
    	if(perm!=null) {
    		if(!requireAllActions) {
    			// A group decision is applied only when it is not null; otherwise the user's
    			// result, possibly undecided, stands.
    			if(perm.can(action)!=null) res.setPerm(perm.can(action),action);
    		}
    		else {
    			// merge user,group,and all
    			mergeLowAndHighPerms(false,perm,res);
    		}
    	}
    	return res;
    }
    
    /**
     * Looks the user up by name and category; the auth context must be non-null. A user missing
     * from the store yields an all-undecided result.
     */
    private static IMergedPermAssignment hasAllPermission(IRepository repo,IUserAuthContext uac,String toid, BCUACTargetType type,	BCUACAction action ) {
    	
    	IUACStore store = repo.getUACStore();
    	String userName = uac.getUsername();
    	BCUserCategory cat = uac.getCategory();
    	
    	uac.getPartnerOid();
    	    	
    	IUser u = store.getUser(userName,cat);
    	
    	return hasAllPermission(repo,u,toid,type,action);
    }
    
	/**
	 * Prints only when verbose tracing is on. The check is switched off while targets are resolved
	 * to names and restored in finally.
	 */
	public static void dump(IRepository repo,String text, IMergedPermAssignment []  perms) {
		if (!isDebug()) return;
		
		System.out.println(text);
		repo.getUACStore();
		IUserAuthContext uac = repo.getUAC();
    	if(uac!=null) uac.switchOffUACCheck();			
    	try {
			for(int i=0;i<perms.length;i++) {
				IMergedPermAssignment perm = perms[i];
				
				dump(repo,perm);
				
			}    		
    	}
    	finally {
			if(uac!=null) uac.switchOnUACCheck();	
    	}
	}
	
	/**
	 * Prints "name - type - actions". A target other than "ALL" is mapped to a participant oid,
	 * and that participant's name is shown when found; otherwise the raw target oid is printed.
	 */
	public static void dump(IRepository repo,IMergedPermAssignment perm) {
		if (!isDebug()) return;
		
		IUACStore store = repo.getUACStore();

		String pname = perm.getTargetOid();
		if(!pname.equals("ALL")) {
			
			String oid = getPartnerOid(store, perm);
			IParticipant p = repo.getPProfileStore().getProfileByOid(oid);
			if(p!=null) pname = p.getName();						
			
		}
		
		System.out.println(pname+" - "+perm.getTargetType()+" - "+getActionText(perm));
				
	}
	

	
	public static void dump(IRepository repo,String text, Map<String,IMergedPermAssignment> perms) {
		if (!isDebug()) return;

		IMergedPermAssignment[] permList =
				perms.values().toArray(new IMergedPermAssignment[0]);
		
		dump(repo,text,permList);
	}
	
	private static String getPartnerOid(IUACStore store,IPermAssignment perm) {
		String target = perm.getTargetOid();
		return getPartnerOid(store,target);
	}
	
	/**
	 * "ALL" and targets starting with "Participant" are returned unchanged. Any other target is
	 * treated as an agreement oid and mapped to the oid of its company B, or null when no
	 * agreement matches.
	 */
	private static String getPartnerOid(IUACStore store,String target) {
		if("ALL".equals(target))
			return target;
		
    	if(target.startsWith("Participant")) {
    		return target;
    	}
    	
    	IBizAgreement ba = getBizAgreement(store,target);
    	if(ba==null) return null;
    	return ba.getCompanyB().getOidAsString();    			
	}
	
	/**
	 * Scans the whole agreement catalog linearly for a matching oid. The check is switched off so
	 * that any permission check in this class during the scan passes, and the finally block
	 * restores it.
	 */
	private static IBizAgreement getBizAgreement(IUACStore store, String oid) {
		IRepository repo = store.getRepository();
		IUserAuthContext uac = repo.getUAC();
		
		if (uac != null)
            uac.switchOffUACCheck();	
		
		try {	    
			IStoreItemList list = repo.getPProfileStore().getBizAgreementCatalog().getAgreementList();
			
			Iterator it = list.iterator();
			while(it.hasNext()) {
				IBizAgreement ba = (IBizAgreement)it.next();
				if(oid.equals(ba.getOidAsString())) {
					return ba;
				}
			}
		}
		finally {
			if (uac != null)
	            uac.switchOnUACCheck();	 			
		}
		return null;	
	}	
    
    /**
     * Appends, for each decided action, its positive or negative label followed by the direct flag
     * in parentheses and "=="; undecided actions are left out.
     */
    private static String getActionText(IMergedPermAssignment perm) {
    	String s="";
    	for(BCUACAction act : BCUACAction.getActions()) {
    		if(perm.can(act)!=null) {
    			s+= (perm.can(act).booleanValue()? act.getPosStr():act.getNegStr())
    		        +"("+perm.isDirectAccess(act)+")==";
    		}
    	}
    	return s;
    }

    // user perm shall dominate the group perm
    // -null, means does not care
    private static Map<String,IMergedPermAssignment> mergeUserAndGroupPerms(
    		Map<String,IMergedPermAssignment> uperms, 
    		Map<String,IMergedPermAssignment> gperms) {

    	// An empty side returns the other map unchanged. Otherwise the user map itself is modified
    	// in place and returned.
    	if(uperms==null||uperms.size()==0) return gperms;
    	if(gperms==null||gperms.size()==0) return uperms;
    	
    	Map<String,IMergedPermAssignment> perms = uperms;    	

    	Iterator it = gperms.values().iterator();
    	while(it.hasNext()) {
    		
    		IMergedPermAssignment _gperm = (IMergedPermAssignment) it.next();
    		
    		IMergedPermAssignment _uperm = perms.get(_gperm.getTargetOid());
    		
    		// A group entry for a target the user has no entry for is inserted into the user map
    		// as the same object.
    		if(_uperm==null) {
    			// put group perm into uperms container
    			perms.put(_gperm.getTargetOid(), _gperm);
    			continue;
    		}
    		
    		// For shared targets a new assignment built from the user entry takes the group's
    		// decisions only where the user's are null, and it replaces the user entry in the map.
    		_uperm = new SimplePermAssignment(_uperm);

    		// merge
    		mergeLowAndHighPerms(true,_gperm,_uperm);    		
    		
    		perms.put(_uperm.getTargetOid(), _uperm);
    	}

    	// merge all and non-all by themselves
		IMergedPermAssignment allPerm = perms.get("ALL");
		// After the merge, the combined "ALL" entry fills open actions on every other target,
		// marked indirect.
		if(allPerm!=null) {
    		for(IMergedPermAssignment mpa : perms.values()) {
    			if(mpa!=allPerm)
    				mergeLowAndHighPerms(true,allPerm,mpa);
    		}    		
    	}
		
    	return perms;    		
    }
    
	// collects the perms of all groups per target; conflicting group perms
	// for the same action cancel each other out
	private static Map<String,IMergedPermAssignment> mergeGroupPermissions(IUACStore store,  List<IUserGroupAssignment> groups, BCUACTargetType type, String toid) {
		List<IPermAssignment> perms = new ArrayList<IPermAssignment>();
		
		for(int i=0;i<groups.size();i++) {
			
			IUserGroupAssignment uga = groups.get(i);
			
			List gperms = uga.getGroup().getGroupPermAssignmentsByType(type);
			if(gperms!=null) {
				perms.addAll(gperms);
			}
		}
		
    	Map<String,List<IPermAssignment>> partners = new HashMap<String,List<IPermAssignment>>();
    	for(int i=0;i<perms.size();i++) {
    	
    		IPermAssignment perm = perms.get(i);
    		
    		String _toid = perm.getTargetOid();
    		// Assignments without a target oid are ignored.
    		if(_toid==null) continue;
    		if(toid!=null && 
    		   !toid.equals(_toid) &&
    		   !"ALL".equals(_toid)) {continue;}
    		
    		List<IPermAssignment> list = partners.get(_toid);
    		if(list==null) {
    			list = new ArrayList<IPermAssignment>();
    			partners.put(_toid,list);
    		}
    		list.add(perm);
    	}
    	
    	Map<String,IMergedPermAssignment> ret = new HashMap<String,IMergedPermAssignment>();
    	for(List<IPermAssignment> list : partners.values() ) {
    		
    		// The first assignment supplies the target oid and type. With a single assignment its
    		// decisions are kept as they are; with several, every action is overwritten below.
    		IMergedPermAssignment perm = new SimplePermAssignment(list.get(0));
    		if(list.size()==1) {
    			ret.put(perm.getTargetOid(), perm);
    			continue;
    		}
    		
    		boolean _posPermExist=false,_negPermExist=false;
    		
    		Map<BCUACAction,boolean[]> map = new HashMap<BCUACAction,boolean[]>();
    		for(BCUACAction act: BCUACAction.getActions()) {
    			// For each action, index 0 records any grant and index 1 any denial across the
    			// target's assignments.
    			map.put(act, new boolean[]{_posPermExist,_negPermExist});
    		}
    		for(IPermAssignment p : list) {
        		for(BCUACAction act: BCUACAction.getActions()) {   	
        			Boolean access = p.can(act);
    				if(access!=null) {
    					if(Boolean.TRUE.equals(access)) {
    						_posPermExist = true;
    					}
    					else if(Boolean.FALSE.equals(access)) {
    						_negPermExist = true;
    					}
    				}    	
    				
    				map.get(act)[0]|=_posPermExist;
    				map.get(act)[1]|=_negPermExist;
    				
    				// clear it and prepare for the next perm
    				_posPermExist=false;
    				_negPermExist=false;
    			}    				
        	}
    		for(BCUACAction act: BCUACAction.getActions()) {   	
    			boolean[] res = map.get(act);
    			_posPermExist = res[0];
    			_negPermExist = res[1];
    			
				// Both a grant and a denial, or neither, give null; only a one-sided result is
				// kept.
				if(  (_posPermExist && _negPermExist) || 
					 (!_posPermExist && !_negPermExist)) {

					perm.setPerm(null, act);
				}
				else {
					perm.setPerm(_posPermExist?Boolean.TRUE:Boolean.FALSE, act);
				}		
    		}    		
    		ret.put(perm.getTargetOid(), perm);
    	}
    	
    	return ret;
	}
	
    // trim out non-relevant permissions and return 
	private static Map<String,IMergedPermAssignment> simplifyPermissions(List<IPermAssignment> perms, String toid) {
    	
		// A null list yields an empty map, so callers can always iterate the result.
		if(perms == null) return new HashMap<String,IMergedPermAssignment>();
		
    	Map<String,IMergedPermAssignment> ret = new HashMap<String,IMergedPermAssignment>();
    	for(IPermAssignment pa : perms) {

    		// With a toid, only assignments on that target or on "ALL" are kept.
    		if(toid!=null&&
        	   !toid.equals(pa.getTargetOid()) &&    		   
    		   !"ALL".equals(pa.getTargetOid()) ) continue;
    		
    		IMergedPermAssignment perm = new SimplePermAssignment(pa);
    		
    		// Keyed by target oid, so a later assignment for the same target replaces an earlier
    		// one.
    		ret.put(perm.getTargetOid(), perm);    		    			
    	}
	    return ret;   
    }
    
}
