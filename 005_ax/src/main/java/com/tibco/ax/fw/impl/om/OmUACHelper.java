/*
 * Manages access-control users and groups in an object store. It creates, looks up, renames and
 * removes them, lists them by name pattern, category and partner, gathers their permission and
 * group assignments, and moves the whole set to and from XML configuration archives. A user is
 * stored under a name that joins a category prefix to the display name. Users and groups are owned
 * by the helper's anchor, and getUserByName and getGroupByName filter on that owner. Listing goes
 * through the inner QueryUsers and QueryGroups builders, which turn a wildcard pattern into a
 * store query. Export writes users, then groups, then the totals that import reads back to decide
 * whether to run.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCBadParamException;
import com.tibco.ax.fw.cfg.common.BCNameUsedException;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IStoreItemList;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.uac.BCUACTargetType;
import com.tibco.ax.fw.cfg.uac.BCUserCategory;
import com.tibco.ax.fw.cfg.uac.IGroup;
import com.tibco.ax.fw.cfg.uac.IGroupPermAssignment;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.cfg.uac.IUserGroupAssignment;
import com.tibco.ax.fw.cfg.uac.IUserPermAssignment;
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
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.audit.UACLogger;
import com.tibco.ax.fw.util.cfgix.ConfigIX;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.Source;
import com.tibco.ax.fw.util.cfgix.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;

/**
 * Extends OmHelper for store access through sos(), the owning anchor from getAnchor() and the
 * repository, and implements IUACStore on top of them.
 */
public class OmUACHelper
  extends OmHelper
  implements IUACStore
{
  public static final String CID = "uacHelper";
  /**
   * Prefixes that getCombinedAlias joins to a display name to form the stored user name, so the
   * same display name can exist once in each category.
   */
  private static final String PREFIX_INTERNAL = "Internal-";
  private static final String PREFIX_EXTERNAL = "External-";
  
  private static final String PREFIX_ADMIN = "Admin-";
  
  public OmUACHelper(SOStore store)
  {
    super(store);
  }
  
  /**
   * Delegates to OmHelper; every remove method in this class calls it before detaching anything.
   */
  @Override
  public void lockForDelete(IContextItem item)
  {
    super.lockForDelete(item);
  }
  
  /**
   * Callers use the returned object instead of the one they passed, as addUser, addGroup,
   * removeUserGroups and imp do.
   */
  @Override
  public IContextItem lockForEdit(IContextItem item)
  {
    return super.lockForEdit(item);
  }
  
  /**
   * An empty pattern adds no display-name condition, so every admin user is listed in ascending
   * nid order.
   */
  @Override
  public IStoreItemList getAdminUserList(String like)
  {
    return getUserList(BCUserCategory.ADMIN, like, 
      SOStore.SORT_NID_ASC, null);
  }
  
  @Override
  public IStoreItemList getAdminUserList(String like, int nidSortOrder)
  {
    return getUserList(BCUserCategory.ADMIN, like, nidSortOrder, null);
  }
  
  @Override
  public IStoreItemList getInternalUserList(String like)
  {
    return getUserList(BCUserCategory.INTERNAL, like, 
      SOStore.SORT_NID_ASC, null);
  }
  
  @Override
  public IStoreItemList getInternalUserList(String like, int nidSortOrder)
  {
    return getUserList(BCUserCategory.INTERNAL, like, 
      nidSortOrder, null);
  }
  
  @Override
  public IStoreItemList getExternalUserList(String like)
  {
    return getUserList(BCUserCategory.EXTERNAL, like, 
      SOStore.SORT_NID_ASC, null);
  }
  
  @Override
  public IStoreItemList getExternalUserList(String like, int nidSortOrder)
  {
    return getUserList(BCUserCategory.EXTERNAL, like, 
      nidSortOrder, null);
  }
  
  /**
   * Lists every external user whose partnerOid is this participant's oid; participant must be
   * non-null since its oid is read directly.
   */
  @Override
  public IStoreItemList getExternalUserList(IParticipant participant)
  {
    return getUserList(BCUserCategory.EXTERNAL, "", 
      SOStore.SORT_NID_ASC, participant.getOidAsString());
  }
  
  @Override
  public IStoreItemList getExternalUserList(String like, int nidSortOrder, String pName)
  {
    // Resolves the participant by profile name through the repository's profile store and filters
    // on its oid; the name must match an existing profile, since the result is dereferenced.
    IRepository repository = (IRepository)sos().ss();
    IPProfileStore profileStore = repository.getPProfileStore();
    IParticipant participant = profileStore.getProfileByName(pName);
    return getUserList(BCUserCategory.EXTERNAL, like, nidSortOrder, 
      participant.getOidAsString());
  }
  
  /**
   * Wraps the matching oids in a store item list of the global OmUser type; a null or empty
   * partnerOid adds no partner condition.
   */
  public IStoreItemList getUserList(BCUserCategory category, String like, int nidSortOrder, String partnerOid)
  {
    return new OmStoreItemList(sos(), OmUser.getGlobalMoniker(), 
      getUserOids(like, nidSortOrder, category, partnerOid));
  }
  
  /**
   * Same as the single-category form, but a user in any of the given categories matches, through
   * the OR selector built in QueryUsers.
   */
  public IStoreItemList getUserList(BCUserCategory[] categories, String like, int nidSortOrder, String partnerOid)
  {
    return new OmStoreItemList(sos(), OmUser.getGlobalMoniker(), 
      getUserOids(like, nidSortOrder, categories, partnerOid));
  }
  
  /**
   * Builds a fresh query per call and passes nidSortOrder straight to the store's listStoreOIDs.
   */
  public OIDList getUserOids(String like, int nidSortOrder, BCUserCategory category, String partnerOid)
  {
    return new QueryUsers(like, category, partnerOid).getAsOIDList(nidSortOrder);
  }
  
  public OIDList getUserOids(String like, int nidSortOrder, BCUserCategory[] categories, String partnerOid)
  {
    return new QueryUsers(like, categories, partnerOid).getAsOIDList(nidSortOrder);
  }
  
  /**
   * A null pattern, like an empty one, skips the name condition, so all groups owned by the anchor
   * are listed.
   */
  @Override
  public IStoreItemList getGroupList()
  {
    return getGroupList(null);
  }
  
  @Override
  public IStoreItemList getGroupList(String like)
  {
    return getGroupList(like, SOStore.SORT_NID_ASC);
  }
  
  @Override
  public IStoreItemList getGroupList(String like, int nidSortOrder)
  {
    return new OmStoreItemList(sos(), OmGroup.getGlobalMoniker(), 
      getGroupOids(like, nidSortOrder));
  }
  
  public OIDList getGroupOids(String like, int nidSortOrder)
  {
    return new QueryGroups(like).getAsOIDList(nidSortOrder);
  }
  
  /**
   * An admin user must carry a non-empty external oid, which addUser then checks for uniqueness
   * among admin users.
   */
  @Override
  public IUser addAdminUser(String displayName, String externalOid)
  {
    if (StringUtils.isEmpty(externalOid)) {
      throw new BCBadParamException("addAdminUser", externalOid);
    }
    return addUser(displayName, BCUserCategory.ADMIN, null, externalOid, 
      false);
  }
  
  /**
   * The participant's oid becomes the user's partnerOid, which getExternalUserList(IParticipant)
   * later filters on.
   */
  @Override
  public IUser addExternalUser(String displayName, IParticipant participant)
  {
    if (participant == null) {
      throw new BCBadParamException("addExternalUser", "");
    }
    return addUser(displayName, BCUserCategory.EXTERNAL, 
      participant.getOidAsString(), null, false);
  }
  
  @Override
  public IUser addInternalUser(String displayName)
  {
    return addUser(displayName, BCUserCategory.INTERNAL, null, null, false);
  }
  
  /**
   * Builds the stored user name from category and display name; for example, ADMIN and "jdoe" give
   * "Admin-jdoe". Any other category returns null, which getUserByName treats as no user.
   */
  public static String getCombinedAlias(String displayName, BCUserCategory type)
  {
    if (type == BCUserCategory.ADMIN) {
      return PREFIX_ADMIN + displayName;
    }
    if (type == BCUserCategory.INTERNAL) {
      return PREFIX_INTERNAL + displayName;
    }
    if (type == BCUserCategory.EXTERNAL) {
      return PREFIX_EXTERNAL + displayName;
    }
    return null;
  }
  
  @Override
  public IUser addUser(String displayName, BCUserCategory type, String partnerOid, String externalOid)
  {
    return addUser(displayName, type, partnerOid, externalOid, false);
  }
  
  @Override
  public IUser addUser(String displayName, BCUserCategory type, String partnerOid, String externalOid, boolean isSuper)
  {
    // A null or empty name becomes "Unnamed", and others are trimmed. For example, " jdoe " as an
    // internal user gets display name "jdoe" and alias "Internal-jdoe".
    displayName = StringUtils.isEmpty(displayName) ? "Unnamed" : displayName.trim();
    String alias = getCombinedAlias(displayName, type);
    // Uniqueness is checked on the prefixed alias within the anchor, so "jdoe" may exist once as
    // admin, once as internal and once as external.
    if (getUserByName(alias) != null) {
      throw new BCNameUsedException(displayName);
    }
    // Admin users must also have a distinct external oid; this check loads and scans every admin
    // user.
    if ((type == BCUserCategory.ADMIN) && 
      (getAdminUserByExternalOid(externalOid) != null)) {
      throw new BCNameUsedException(displayName);
    }
    // The new user is owned by the anchor and named by its alias, and it is locked for edit before
    // any property is set.
    OmUser user = (OmUser)lockForEdit(new OmUser(getAnchor(), alias));
    // When a UAC logger exists, it is put in internal mode for the setup calls and reset after
    // onCreate.
    UACLogger logger = getRepository().getUACLogger();
    if (logger != null) {
      logger.setInternalMode();
    }
    user.bind(sos().ss());
    user.setFlavor(type);
    user.setDisplayName(displayName);
    user.setPartnerOid(partnerOid);
    user.setSuper(isSuper);
    // Only a null external oid leaves the property unset; an empty string, as import can pass, is
    // still stored.
    if (externalOid != null) {
      user.setExternalOid(externalOid);
    }
    // onCreate runs only after every property above has been set.
    user.onCreate();
    if (logger != null) {
      logger.resetInternalMode();
    }
    return user;
  }
  
  /**
   * Only OmUser instances are bound to the store's ss(); any other IUser implementation is left as
   * it is.
   */
  @Override
  public void bindUser(IUser user)
  {
    if ((user instanceof OmUser)) {
      ((OmUser)user).bind(sos().ss());
    }
  }
  
  /**
   * Queries by oid alone, with no owner condition, unlike getUserByName; a null oid returns null
   * without querying.
   */
  @Override
  public IUser getUserByOid(String oid)
  {
    if (oid == null) {
      return null;
    }
    MUserDefined userType = MModel.dft()
      .getTypeByName(OmUser.getGlobalMoniker());
    MProperty oidProperty = userType.getPropertyByName("oid");
    QSelect query = sos().createQuery();
    QSelector selector = query.and();
    selector.add(oidProperty, oid);
    IUser user = (IUser)sos().findObjectBy(userType, query);
    return user;
  }
  
  /**
   * Finds a user by stored name (nid) among those owned by the anchor; callers pass the prefixed
   * alias, not the display name.
   */
  private IUser getUserByName(String alias)
  {
    if (alias == null) {
      return null;
    }
    MUserDefined userType = MModel.dft()
      .getTypeByName(OmUser.getGlobalMoniker());
    MProperty ownerProperty = userType.getPropertyByName("ownerOid");
    MProperty nidProperty = userType.getPropertyByName("nid");
    QSelect query = sos().createQuery();
    QSelector selector = query.and();
    selector.add(ownerProperty, getAnchor().getOidAsString());
    selector.add(nidProperty, alias);
    OmUser user = (OmUser)sos().findObjectBy(userType, query);
    return user;
  }
  
  @Override
  public IUser getAdminUser(String displayName)
  {
    return getUser(displayName, BCUserCategory.ADMIN);
  }
  
  @Override
  public IUser getInternalUser(String displayName)
  {
    return getUser(displayName, BCUserCategory.INTERNAL);
  }
  
  @Override
  public IUser getExternalUser(String displayName)
  {
    return getUser(displayName, BCUserCategory.EXTERNAL);
  }
  
  /**
   * A null display name returns null, and so does a category without a prefix, since its alias is
   * null.
   */
  @Override
  public IUser getUser(String displayName, BCUserCategory type)
  {
    if (displayName == null) {
      return null;
    }
    String alias = getCombinedAlias(displayName, type);
    return getUserByName(alias);
  }
  
  /**
   * Loads every admin user and compares external oids one by one, returning the first match or
   * null.
   */
  @Override
  public IUser getAdminUserByExternalOid(String externalOid)
  {
    if (externalOid == null) {
      return null;
    }
    IUser found = null;
    List list = getAdminUserList("");
    for (int i = 0; i < list.size(); i++)
    {
      IUser candidate = (IUser)list.get(i);
      if (externalOid.equals(candidate.getExternalOid()))
      {
        found = candidate;
        break;
      }
    }
    return found;
  }
  
  @Override
  public Map<String, IUser> getUsers()
  {
    // Covers all three categories with no name or partner condition. Keys are stored names,
    // meaning prefixed aliases, compared without regard to case, and the map cannot be modified.
    return UnmodifiableMap.decorate(new QueryUsers("", 
      new BCUserCategory[] { BCUserCategory.EXTERNAL, 
      BCUserCategory.INTERNAL, BCUserCategory.ADMIN }, "")
      .getAsObjMap());
  }
  
  /**
   * Each group holding an assignment for the user is locked for edit and the assignment removed
   * from it, so no group keeps the removed user.
   */
  private void removeUserGroups(IUser user)
  {
    List list = getUserGroupAssignments(user);
    Iterator it = list.iterator();
    while (it.hasNext())
    {
      OmUserGroupAssignment assignment = (OmUserGroupAssignment)it.next();
      OmGroup group = (OmGroup)assignment.getParent();
      group = (OmGroup)lockForEdit(group);
      group.removeUserGroupAssignment(assignment);
    }
  }
  
  /**
   * Takes the stored alias such as "Admin-jdoe", not the display name; an unknown alias is
   * ignored.
   */
  @Override
  public void removeUserByName(String alias)
  {
    IUser user = getUserByName(alias);
    if (user != null)
    {
      lockForDelete(user);
      removeUserGroups(user);
    }
  }
  
  @Override
  public void removeUser(IUser user)
  {
    if (user != null)
    {
      // The user is locked for delete first, then its group assignments are detached; the other
      // remove methods follow the same order.
      lockForDelete(user);
      removeUserGroups(user);
    }
  }
  
  @Override
  public void removeAdminUser(String displayName)
  {
    IUser user = getAdminUser(displayName);
    if (user != null)
    {
      lockForDelete(user);
      removeUserGroups(user);
    }
  }
  
  @Override
  public void removeInternalUser(String displayName)
  {
    IUser user = getInternalUser(displayName);
    if (user != null)
    {
      lockForDelete(user);
      removeUserGroups(user);
    }
  }
  
  public void removeExternalUser(String displayName)
  {
    IUser user = getExternalUser(displayName);
    if (user != null)
    {
      lockForDelete(user);
      removeUserGroups(user);
    }
  }
  
  @Override
  public void removeAdminUserByExternalOid(String externalOid)
  {
    IUser user = getAdminUserByExternalOid(externalOid);
    if (user != null)
    {
      lockForDelete(user);
      removeUserGroups(user);
    }
  }
  
  @Override
  public void removeUser(String displayName, BCUserCategory type)
  {
    IUser user = getUser(displayName, type);
    if (user != null)
    {
      lockForDelete(user);
      removeUserGroups(user);
    }
  }
  
  @Override
  public void renameUser(IUser user, String newName)
  {
    if (user == null) {
      return;
    }
    // Unlike addUser, an empty name is rejected here instead of becoming "Unnamed".
    if (StringUtils.isEmpty(newName)) {
      throw new BCBadParamException("renameUser", newName);
    }
    newName = newName.trim();
    
    // The alias keeps the user's category prefix; for example, renaming an internal user to "ann"
    // gives "Internal-ann".
    String newAlias = getCombinedAlias(newName, user.getFlavor());
    // A name equal to the current one after trimming is a no-op.
    if (user.getDisplayName().equals(newName)) {
      return;
    }
    // A name differing only in letter case skips the duplicate lookup, so "ann" to "Ann" goes
    // ahead directly. Otherwise another user of that name in the same category is an error.
    if (!user.getDisplayName().equalsIgnoreCase(newName))
    {
      OmStoreItem existing = (OmStoreItem)getUser(newName, 
        user.getFlavor());
      if ((existing != null) && 
        (!user.equals(existing))) {
        throw new BCNameUsedException(newName);
      }
    }
    ((OmUser)user).setName(newAlias);
    // The alias set just above and the display name change together, since getUser rebuilds the
    // alias from a display name.
    user.setDisplayName(newName);
  }
  
  @Override
  public IGroup addGroup(String alias)
  {
    // Only null becomes "Unnamed"; an empty string is trimmed and kept, unlike in addUser.
    alias = alias == null ? "Unnamed" : alias.trim();
    // Group names are the stored nid itself, with no category prefix, and must be unique within
    // the anchor.
    if (getGroupByName(alias) != null) {
      throw new BCNameUsedException(alias);
    }
    OmGroup group = (OmGroup)lockForEdit(new OmGroup(getAnchor(), 
      alias));
    group.bind(sos().ss());
    group.onCreate();
    return group;
  }
  
  @Override
  public IGroup getGroupByOid(String oid)
  {
    // Like getUserByOid, this looks up by oid alone with no owner condition.
    if (oid == null) {
      return null;
    }
    MUserDefined groupType = MModel.dft()
      .getTypeByName(OmGroup.getGlobalMoniker());
    MProperty oidProperty = groupType.getPropertyByName("oid");
    QSelect query = sos().createQuery();
    QSelector selector = query.and();
    selector.add(oidProperty, oid);
    IGroup group = (IGroup)sos().findObjectBy(groupType, 
      query);
    return group;
  }
  
  @Override
  public IGroup getGroupByName(String alias)
  {
    if (alias == null) {
      return null;
    }
    MUserDefined groupType = MModel.dft()
      .getTypeByName(OmGroup.getGlobalMoniker());
    MProperty ownerProperty = groupType.getPropertyByName("ownerOid");
    MProperty nidProperty = groupType.getPropertyByName("nid");
    QSelect query = sos().createQuery();
    QSelector selector = query.and();
    selector.add(ownerProperty, getAnchor().getOidAsString());
    selector.add(nidProperty, alias);
    OmGroup group = (OmGroup)sos().findObjectBy(groupType, 
      query);
    return group;
  }
  
  @Override
  public Map getGroups()
  {
    // Lists oids of groups owned by the anchor, loads each by oid and skips any that fail to load.
    MUserDefined groupType = MModel.dft()
      .getTypeByName(OmGroup.getGlobalMoniker());
    MProperty ownerProperty = groupType.getPropertyByName("ownerOid");
    QSelect query = sos().createQuery();
    QSelector selector = query.and();
    selector.add(ownerProperty, getAnchor().getOidAsString());
    OIDList oids = sos().listStoreOIDs(groupType, 
      query);
    // Keys ignore case, so two groups whose names differ only in case share one entry and the
    // later one wins.
    Map map = MiscUtil.newNocaseMap();
    for (int i = 0; i < oids.size(); i++)
    {
      IGroup group = getGroupByOid((String)oids.get(i));
      if (group != null) {
        map.put(group.getName(), group);
      }
    }
    return UnmodifiableMap.decorate(map);
  }
  
  @Override
  public void removeGroupByName(String alias)
  {
    IGroup group = getGroupByName(alias);
    // Only the group is locked for delete; this method detaches no assignments.
    if (group != null) {
      lockForDelete(group);
    }
  }
  
  @Override
  public void renameGroup(IGroup group, String newName)
  {
    if (group == null) {
      return;
    }
    if (StringUtils.isEmpty(newName)) {
      throw new BCBadParamException("renameGroup", newName);
    }
    newName = newName.trim();
    if (group.getName().equals(newName)) {
      return;
    }
    // Follows the same case-only rule as renameUser: "ops" to "Ops" skips the duplicate lookup.
    if (!group.getName().equalsIgnoreCase(newName))
    {
      OmStoreItem existing = (OmStoreItem)getGroupByName(newName);
      if ((existing != null) && 
        (!group.equals(existing))) {
        throw new BCNameUsedException(newName);
      }
    }
    ((OmGroup)group).setName(newName);
  }
  
  /**
   * Returns the assignment found by its own oid, or null for a null oid or no match.
   */
  public IUserGroupAssignment getUserGroupAssignmentsByOid(String oid)
  {
    if (oid == null) {
      return null;
    }
    MUserDefined assignmentType = MModel.dft()
      .getTypeByName(OmUserGroupAssignment.getGlobalMoniker());
    MProperty oidProperty = assignmentType.getPropertyByName("oid");
    QSelect query = sos().createQuery();
    QSelector selector = query.and();
    selector.add(oidProperty, oid);
    IUserGroupAssignment assignment = (IUserGroupAssignment)sos().findObjectBy(assignmentType, query);
    return assignment;
  }
  
  @Override
  public List<IUserGroupAssignment> getUserGroupAssignments(IUser user)
  {
    return getUserGroupAssignments(user.getOidAsString());
  }
  
  /**
   * Asks each anchor-owned group for its assignment of this user oid, so the list holds at most
   * one entry per group.
   */
  @Override
  public List<IUserGroupAssignment> getUserGroupAssignments(String userOid)
  {
    List list = new ArrayList();
    Map map = getGroups();
    Iterator groups = map.values().iterator();
    while (groups.hasNext())
    {
      IGroup group = (IGroup)groups.next();
      IUserGroupAssignment assignment = group.getUserGroupAssignment(userOid);
      if (assignment != null) {
        list.add(assignment);
      }
    }
    return list;
  }
  
  /**
   * The target type comes from the name of the item's model type, so obj must be an OmContextItem.
   */
  @Override
  public List<IUserPermAssignment> getUserPermAssignments(IContextItem obj)
  {
    return getUserPermAssignments(obj.getOidAsString(),
      BCUACTargetType.fromString(((OmContextItem)obj).getType().getName()));
  }
  
  /**
   * Scans users of all categories through getUsers and collects each one's assignment for the
   * given target oid and type.
   */
  @Override
  public List<IUserPermAssignment> getUserPermAssignments(String toid, BCUACTargetType ttype)
  {
    List list = new ArrayList();
    Map map = getUsers();
    Iterator users = map.values().iterator();
    while (users.hasNext())
    {
      IUser user = (IUser)users.next();
      IUserPermAssignment assignment = user
        .getUserPermAssignment(toid, ttype);
      if (assignment != null) {
        list.add(assignment);
      }
    }
    return list;
  }
  
  @Override
  public List<IGroupPermAssignment> getGroupPermAssignments(IContextItem obj)
  {
    return getGroupPermAssignments(obj.getOidAsString(),
      BCUACTargetType.fromString(((OmContextItem)obj).getType().getName()));
  }
  
  /**
   * Same scan over the anchor's groups through getGroups, one assignment at most per group.
   */
  @Override
  public List<IGroupPermAssignment> getGroupPermAssignments(String toid, BCUACTargetType ttype)
  {
    List list = new ArrayList();
    Map map = getGroups();
    Iterator groups = map.values().iterator();
    while (groups.hasNext())
    {
      IGroup group = (IGroup)groups.next();
      IGroupPermAssignment assignment = group
        .getGroupPermAssignment(toid, ttype);
      if (assignment != null) {
        list.add(assignment);
      }
    }
    return list;
  }
  
  @Override
  public void imp(ConfigIX cfg, IDesc desc)
    throws B2BException
  {
    String status = null;
    // The pane has three lines: status, user count and group count.
    Logger.LogPane pane = desc.getLogpane().init(3);
    desc.setType(IDesc.TYPE_UAC);
    
    // Source files are read from a UACs folder under the configuration's temp directory.
    File root = new File(cfg.getTempDir(), "UACs");
    try
    {
      ModuleDesc moduleDesc = desc.getModuleDesc();
      String users = (String)moduleDesc.get("totalUsers");
      String groups = (String)moduleDesc.get("totalGroups");
      // Totals come from the module descriptor written by export; when both are "0", nothing is
      // read and the pane keeps its initial state.
      if (("0".equals(users)) && ("0".equals(groups))) {
        return;
      }
      status = "Importing access control with " + users + 
        " user(s) and " + groups + " group(s) started...";
      desc.getTrace().info(status);
      pane.getLine(0).set(status);
      
      int usersNum = 0;
      int groupsNum = 0;
      
      Source src = new Source(cfg, root);
      try
      {
      XMLStreamReader reader;
      // Each source file holds a UACs root with a Users section followed by a Groups section, both
      // read in order from the same reader.
      while ((reader = src.getNextSourceFile()) != null)
      {
        Utils.getImportRoot(reader, "UACs");
        Element userElem = null;
        Utils.getImportRoot(reader, "Users");
        while ((userElem = Utils.getImportRoot(reader, 
          "User", true)) != null)
        {
          // Missing attributes come back as empty strings under the DOM rules, so externalOid and
          // partnerOid are never null here.
          String displayName = userElem.getAttribute("displayName");
          String cat = userElem.getAttribute("category");
          BCUserCategory category = BCUserCategory.fromString(cat);
          String externalOid = userElem.getAttribute("externalOid");
          String partnerOid = userElem.getAttribute("partnerOid");
          String superValue = userElem.getAttribute("isSuper");
          // Only the text "true", in any letter case, gives a super user; a missing attribute
          // gives false.
          boolean isSuper = Boolean.valueOf(superValue).booleanValue();
          
          // An existing user of the same name and category is locked and updated. Category,
          // partner, external oid and super flag are passed to addUser only when creating a new
          // user.
          IUser user = getUser(displayName, category);
          if (user == null) {
            user = addUser(displayName, category, partnerOid, externalOid, isSuper);
          } else {
            try
            {
              user = (IUser)lockForEdit(user);
            }
            catch (Exception e)
            {
              // A failed lock aborts the whole import through the outer catch, which wraps it in
              // B2BException.
              throw new BCRuntimeException("Unable to lock UAC store for updating: " + e.getMessage());
            }
          }
          // The descriptor is reset to this helper and the current element before every user.imp
          // call, which also gets the shared reader.
          desc.setDescriptor(new Object[] { this, userElem });
          user.imp(reader, desc);
          
          String partnerName = userElem.getAttribute("partner");
          // The partner is recorded for this user under the name found in the file, not an oid.
          desc.addUserReference(partnerName, user);
          
          // If the monitoring administrator property names this user, it is replaced with the
          // user's oid after the server info is locked for edit.
          String ammUserName = (String)getRepository().getSystemStore().getServerInfo().getBcProperties().getPropertyValue("bc.monitoring.administrator.user");
          if (displayName.equals(ammUserName))
          {
            IServerInfo serverInfo = getRepository().getSystemStore().getServerInfo();
            serverInfo = (IServerInfo)getRepository().getSystemStore().lockForEdit(serverInfo);
            serverInfo.getBcProperties().setPropertyValueByName("bc.monitoring.administrator.user", user.getOidAsString());
          }
          usersNum++;
        }
        Element groupElem = null;
        Utils.getImportRoot(reader, "Groups");
        while ((groupElem = Utils.getImportRoot(reader, 
          "Group", true)) != null)
        {
          // Groups are matched by their _id attribute, which serves as the group name.
          String name = groupElem.getAttribute("_id");
          IGroup group = getGroupByName(name);
          if (group == null) {
            group = addGroup(name);
          } else {
            try
            {
              group = (IGroup)lockForEdit(group);
            }
            catch (Exception e)
            {
              throw new BCRuntimeException("Unable to lock UAC store for updating: " + e.getMessage());
            }
          }
          desc.setDescriptor(new Object[] { this, groupElem });
          group.imp(reader, desc);
          groupsNum++;
        }
      }
      }
      finally
      {
        // The source is finished even when reading fails.
        src.finish();
      }
      status = "Access control import completed.";
      desc.getTrace().info(status);
      pane.getLine(0).set(status);
      pane.getLine(1).set("-- Users: " + usersNum);
      pane.getLine(2).set("-- Groups: " + groupsNum);

    }
    catch (Exception e)
    {
      // Any failure is shown on the first pane line and rethrown wrapped in B2BException.
      pane.getLine(0).set("Access control import failed: " + 
        e.getMessage());
      throw new B2BException(e);
    }
  }
  
  @Override
  public void exp(ConfigIX cfg)
    throws B2BException
  {
    // Passing null exports every user and all groups.
    exp(cfg, null);
  }
  
  @Override
  public void exp(ConfigIX cfg, IUser[] users)
    throws B2BException
  {
    try
    {
      Target target = cfg.getTarget("UACs");
      XDesc descr = new XDesc(XDesc.TYPE_UAC);
      
      descr.setTarget(target);
      descr.setTrace(cfg.getTrace());
      descr.setLogpane(cfg.getLogger().bookPane());
      // The user array, possibly null, reaches exp(Element, XDesc) as the descriptor.
      descr.setDescriptor(users);
      
      exp(null, descr);
      
      // The target is marked finished only after the export returns without error.
      target.setFinished();
    }
    catch (B2BException e)
    {
      // B2BException passes through unchanged; any other exception is wrapped once.
      throw e;
    }
    catch (Exception e)
    {
      throw new B2BException(e);
    }
  }
  
  @Override
  public Element exp(Element element, XDesc desc)
    throws B2BException
  {
    Logger.LogPane pane = desc.getLogpane().init(3);
    try
    {
      
      // The descriptor must be an IUser array or null, and null means export everything.
      IUser[] users = (IUser[])desc.getDescriptor();
      Target target = desc.getTarget();
      target.addFile("uac.xml");
      
      // Set only when all users are exported, so that every group is exported too rather than just
      // those reached through assignments.
      boolean exportAllUserGroups = false;
      if (users == null)
      {
        //export all users
        exportAllUserGroups = true;
        // Users are collected admin first, then internal, then external, each list in ascending
        // nid order.
        List names = new ArrayList();
        IStoreItemList adminUserList = getAdminUserList("");
        Iterator it = adminUserList.iterator();
        while (it.hasNext()) {
          names.add(it.next());
        }
        IStoreItemList internalUserList = getInternalUserList("");
        Iterator it1 = internalUserList.iterator();
        while (it1.hasNext()) {
          names.add(it1.next());
        }
        IStoreItemList externalUserList = getExternalUserList("");
        Iterator it2 = externalUserList.iterator();
        while (it2.hasNext()) {
          names.add(it2.next());
        }
        users = (IUser[])names.toArray(new IUser[0]);
      }
      String status = "Exporting access control started with " + users.length + " user(s)...";
      desc.getTrace().info(status);
      pane.getLine(0).set(status);
      
      Element usersElem = Utils.getExportRoot(element, "Users");
      // Each user's element goes inside the Users embedder, which is closed before groups start.
      target.addContentEmbedder(usersElem);
      for (IUser u : users)
      {
        target.addContent(u.exp(usersElem, desc));
      }
      target.closeContentEmbedder(usersElem);
      
      //collect the groups to export
      Set<IGroup> groupSet = new HashSet();
      IGroup[] groups;
      if (exportAllUserGroups) {
        groups = (IGroup[])getGroups().values().toArray(new IGroup[0]);
      } else {
        // For a chosen user set, only groups holding at least one of these users are exported,
        // deduplicated by the set, in HashSet iteration order.
        for (IUser user : users) {
          List<IUserGroupAssignment> listUga = getUserGroupAssignments(user); 
          for (IUserGroupAssignment uga : listUga) {
            groupSet.add(uga.getGroup());
          }
        }
        groups = groupSet.toArray(new IGroup[0]);
      }
      Element groupsElem = Utils.getExportRoot(element, "Groups");
      target.addContentEmbedder(groupsElem);
      for (IGroup g : groups) {
        target.addContent(g.exp(groupsElem, desc));
      }
      target.closeContentEmbedder(groupsElem);
      
      target.closeFile();
      
      // These totals are what imp checks for its early exit: 0 users and 0 groups make it skip
      // reading.
      ModuleDesc md = new ModuleDesc();
      md.put("totalUsers", users.length);
      md.put("totalGroups", groups.length);
      target.setRootModuleDesc(md);
      
      status = "Access control export completed.";
      desc.getTrace().info(status);
      pane.getLine(0).set(status);
      pane.getLine(1).set("-- Users: " + users.length);
      pane.getLine(2).set("-- Groups: " + groups.length);
    }
    catch (Exception e)
    {
      pane.getLine(0).set("Access control export failed :" + e.getMessage());
      throw new B2BException(e);
    }
    // Always returns null; the output goes to the target, not the element.
    return null;
  }
  
  public String receiveTargetOidForPerm(Element element, String targetName, BCUACTargetType ttype, IRepository repo)
  {
    String targetOid = null;
    
    // Access checks are switched off for the lookups and switched back on in the finally block, on
    // every return path.
    IUserAuthContext uac = repo.getUAC();
    if (uac != null) {
      uac.switchOffUACCheck();
    }
    try
    {
      IPProfileStore profileStore = repo.getPProfileStore();
      // "ALL" is passed through as the oid itself, whatever the target type.
      if ("ALL".equals(targetName))
      {
        targetOid = "ALL";
        return targetOid;
      }
      // Participant targets resolve by profile name, and an unknown name gives null.
      if (ttype == BCUACTargetType.PARTICIPANT)
      {
        IParticipant participant = profileStore.getProfileByName(targetName);
        if (participant == null) {
          return null;
        }
        targetOid = participant.getOidAsString();
        return targetOid;
      }
      // Agreement targets ignore targetName and use the element's companyA and companyB
      // attributes. Both participants, and an agreement between them, must exist, or the result is
      // null.
      if (ttype == BCUACTargetType.BIZAGREEMENT)
      {
        String companyA = element
          .getAttribute("companyA");
        IParticipant participantA = profileStore
          .getProfileByName(companyA);
        if (participantA == null) {
          return null;
        }
        String companyB = element.getAttribute("companyB");
        IParticipant participantB = profileStore
          .getProfileByName(companyB);
        if (participantB == null) {
          return null;
        }
        IBizAgreement agreement = profileStore
          .getBizAgreementCatalog().getAgreementByParticipants(
          participantA, participantB);
        if (agreement != null)
        {
          targetOid = agreement.getOidAsString();
          return targetOid;
        }
        return null;
      }
      // Any other target type gives null.
      return targetOid;
    }
    finally
    {
      if (uac != null) {
        uac.switchOnUACCheck();
      }
    }
  }
  
  /**
   * Builds one store query over OmUser from a name pattern, categories and a partner oid, then
   * runs it as an oid list, an oid-name map or a name-keyed object map.
   */
  private class QueryUsers
  {
    private MUserDefined ud;
    private QSelect query;
    
    public QueryUsers(String like)
    {
      init(like, null, null);
    }
    
    public QueryUsers(String like, BCUserCategory category)
    {
      init(like, new BCUserCategory[] { category }, null);
    }
    
    public QueryUsers(String like, BCUserCategory category, String partnerOid)
    {
      init(like, new BCUserCategory[] { category }, 
        partnerOid);
    }
    
    public QueryUsers(String like, BCUserCategory[] category, String partnerOid)
    {
      init(like, category, partnerOid);
    }
    
    /**
     * Partner, name and single-category conditions share one AND selector, created on first need,
     * so absent criteria add nothing.
     */
    private void init(String filter, BCUserCategory[] categories, String partnerOid)
    {
      this.ud = MModel.dft().getTypeByName(OmUser.getGlobalMoniker());
      this.query = sos().createQuery();
      QSelector select = null;
      // A null or empty partnerOid adds no partner condition.
      if (StringUtils.isNotEmpty(partnerOid))
      {
        if (select == null) {
          select = this.query.and();
        }
        select.add(this.ud.getPropertyByName("partnerOid"), 
          partnerOid);
      }
      // A null, empty or "*" pattern adds no name condition.
      if ((StringUtils.isNotEmpty(filter)) && 
        (!StringUtils.equals(filter, "*")))
      {
        if (select == null) {
          select = this.query.and();
        }
        // Asterisks become percent signs, then one leading and one trailing percent sign are
        // stripped; for example, "*jo*n*" gives "%jo%n%" and then "jo%n", added with flag 1.
        filter = StringUtils.replaceChars(filter, '*', '%');
        if (filter.startsWith("%")) {
          filter = StringUtils.removeStart(filter, "%");
        }
        if (filter.endsWith("%")) {
          filter = StringUtils.removeEnd(filter, "%");
        }
        select.add(this.ud.getPropertyByName("displayName"), filter, 1);
      }
      if ((categories != null) && (categories.length > 0))
      {
        // A single category becomes an equality condition in the AND selector.
        if (categories.length == 1)
        {
          if (select == null) {
            select = this.query.and();
          }
          select.add(this.ud.getPropertyByName("category"), 
            categories[0].toString());
        }
        else
        {
          // Several categories go into a separate OR selector that holds all their names.
          QSelector or = this.query.or();
          Object[] flavors = new String[categories.length];
          for (int i = 0; i < categories.length; i++) {
            flavors[i] = categories[i].toString();
          }
          or.add(
            this.ud.getPropertyByName("category"), flavors);
        }
        // The handler is given every requested category as a filter. On each onLoad it appends the
        // loaded user to the result set only if the user's flavor equals one of them.
        OmSyncNewHandler omSyncNewHandler = new OmSyncNewHandler()
        {
          @Override
          public void onLoad(MDynaObj currentlyAdded, List resultSet)
          {
            OmUser user = (OmUser)currentlyAdded;
            for (int i = 0; i < this.m_filter.size(); i++) {
              if (user.getFlavor() == ((BCUserCategory)this.m_filter.get(i))) {
                resultSet.add(user);
                break;
              }
            }
          }
        };
        for (int i = 0; i < categories.length; i++) {
          omSyncNewHandler.addFilter(categories[i]);
        }
        // Registered only when categories are given; with no categories the query has neither a
        // category condition nor a handler.
        this.query.setSyncNew(true, omSyncNewHandler);
      }
    }
    
    public OIDNameMap getAsNameMap()
    {
      OIDNameMap map = OmUACHelper.this.sos().mapStoreOIDNames(
        this.ud, this.query);
      return map;
    }
    
    public OIDList getAsOIDList(int nidSortOrder)
    {
      OIDList oids = OmUACHelper.this.sos().listStoreOIDs(this.ud, 
        this.query, nidSortOrder);
      return oids;
    }
    
    public Map<String, IUser> getAsObjMap()
    {
      // Runs the query unsorted, loads each user by oid, skips any not found and keys the rest by
      // stored name without regard to case.
      OIDList oids = getAsOIDList(SOStore.SORT_NID_NONE);
      
      Map<String, IUser> map = MiscUtil.newNocaseMap();
      for (int i = 0; i < oids.size(); i++)
      {
        IUser user = OmUACHelper.this
          .getUserByOid((String)oids.get(i));
        if (user != null) {
          map.put(user.getName(), user);
        }
      }
      return map;
    }
  }
  
  /**
   * Group query builder that always restricts to groups owned by the anchor and matches the
   * pattern against the group name (nid).
   */
  private class QueryGroups
  {
    private MUserDefined ud;
    private QSelect query;
    
    public QueryGroups(String like)
    {
      init(like);
    }
    
    private void init(String filter)
    {
      this.ud = MModel.dft().getTypeByName(OmGroup.getGlobalMoniker());
      this.query = OmUACHelper.this.sos().createQuery();
      
      QSelector select = this.query.and();
      select.add(this.ud.getPropertyByName("ownerOid"), OmUACHelper.this
        .getAnchor().getOidAsString());
      // Uses the same pattern rules as QueryUsers: null, empty or "*" match all, and "*ops*"
      // becomes "ops".
      if ((StringUtils.isNotEmpty(filter)) && 
        (!StringUtils.equals(filter, "*")))
      {
        filter = StringUtils.replaceChars(filter, '*', '%');
        if (filter.startsWith("%")) {
          filter = StringUtils.removeStart(filter, "%");
        }
        if (filter.endsWith("%")) {
          filter = StringUtils.removeEnd(filter, "%");
        }
        select.add(this.ud.getPropertyByName("nid"), filter, 1);
      }
    }
    
    public OIDNameMap getAsNameMap()
    {
      OIDNameMap map = OmUACHelper.this.sos().mapStoreOIDNames(
        this.ud, this.query);
      return map;
    }
    
    public OIDList getAsOIDList(int nidSortOrder)
    {
      OIDList oids = OmUACHelper.this.sos().listStoreOIDs(this.ud, 
        this.query, nidSortOrder);
      return oids;
    }
    
    public Map getAsObjMap()
    {
      // Runs unsorted, loads each group by oid, skips any not found and keys the rest by name
      // without regard to case.
      OIDList oids = getAsOIDList(SOStore.SORT_NID_NONE);
      Map map = MiscUtil.newNocaseMap();
      for (int i = 0; i < oids.size(); i++)
      {
        IGroup group = OmUACHelper.this.getGroupByOid((String)oids
          .get(i));
        if (group != null) {
          map.put(group.getName(), group);
        }
      }
      return map;
    }
  }
}
