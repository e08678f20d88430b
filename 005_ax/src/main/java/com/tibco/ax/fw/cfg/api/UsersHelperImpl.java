/*
 * Creates, deletes and edits users and groups in the repository's user-access store, and reads and
 * writes their permissions on participants, business agreements and protocols. Every method gets
 * the repository anew from the shared RepositoryConnection. Write methods look up what they need,
 * lock existing objects with lockForEdit before changing them, and finish with apply. When a
 * lookup fails after a lock or edit, they call undo and unlockItems before throwing
 * ConfigException, so apply is never reached. Participant and agreement permissions travel as
 * strings made from the letters C, R, U, D and A. Readers emit them in that fixed order, and
 * updaters test each letter with contains.
 */
package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.opns.IProtocolSettingsMeta;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.uac.BCUserCategory;
import com.tibco.ax.fw.cfg.uac.IGroup;
import com.tibco.ax.fw.cfg.uac.IGroupPermAssignment;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.cfg.uac.IUserGroupAssignment;
import com.tibco.ax.fw.cfg.uac.IUserPermAssignment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class UsersHelperImpl extends HelperBase implements IUsers {
    /**
     * The connection is kept rather than its repository, so every method sees whatever repository
     * the connection holds at call time.
     */
    private RepositoryConnection repositoryConnection;

    public UsersHelperImpl(RepositoryConnection connection) {
        repositoryConnection = connection;
    }

    /**
     * The same name is passed as both arguments to addAdminUser, and apply commits the new admin
     * user at once. No lookup for an existing user is made here.
     */
    @Override
    public void createAdminUser(String userName) {
        IUACStore us = repositoryConnection.getRepository().getUACStore();
        us.addAdminUser(userName, userName);
        repositoryConnection.getRepository().apply();
    }

    /**
     * There is no existence check; how an unknown name is handled is left to removeAdminUser, and
     * apply runs either way.
     */
    @Override
    public void deleteAdminUser(String userName) {
        IUACStore us = repositoryConnection.getRepository().getUACStore();
        us.removeAdminUser(userName);
        repositoryConnection.getRepository().apply();
    }

    @Override
    public void createInternalUser(String userName, String password) {
        IUACStore us = repositoryConnection.getRepository().getUACStore();
        // The new user is edited directly as returned by addInternalUser, with no lockForEdit, and
        // no check for an existing user of the same name is made here.
        IUser user = us.addInternalUser(userName);
        // Every internal user created here is flagged as not super before the password is set and
        // the change is applied.
        user.setSuper(false);
        user.setPassword(password);
        repositoryConnection.getRepository().apply();
    }

    @Override
    public void deleteInternalUser(String userName) {
        IUACStore us = repositoryConnection.getRepository().getUACStore();
        us.removeInternalUser(userName);
        repositoryConnection.getRepository().apply();
    }

    /**
     * Read-only: nothing is locked or applied. The array has one entry per assignment, in list
     * order; a user with no assignments yields a zero-length array. For example, assignments to
     * groups ops and dev give {"ops", "dev"}.
     */
    @Override
    public String[] retrieveInternalUserGroups(String userName) throws ConfigException {
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        IUser user = us.getInternalUser(userName);
        if (user == null) {
            throw new ConfigException("User " + userName + " does not exist");
        }
        
        List groupsAssignments = us.getUserGroupAssignments(user);
        String[] groups = new String[groupsAssignments.size()];
        
        for (int i = 0; i < groupsAssignments.size(); i++) {
            IGroup group = ((IUserGroupAssignment)groupsAssignments.get(i)).getGroup();
            groups[i] = group.getName();
        }
        
        return groups;
    }
    
    /**
     * Groups are handled in array order. Each found group is locked and given an assignment for
     * the user. If a name is missing, undo and unlockItems run before the throw and apply is
     * skipped. For example, {"a", "x"} with no group x locks and edits a, then rolls back and
     * throws on x. An empty array locks nothing but still calls apply; a null array fails on
     * groups.length.
     */
    @Override
    public void createInternalUserGroups(String userName,
                                         String[] groups) throws ConfigException {
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        IUser user = us.getInternalUser(userName);
        if (user == null) {
            throw new ConfigException("User " + userName + " does not exist");
        }
        
        for (int i = 0; i < groups.length; i++) {
            IGroup group = us.getGroupByName(groups[i]);
            
            if (group == null) {
                repositoryConnection.getRepository().undo();
                repositoryConnection.getRepository().unlockItems();
                throw new ConfigException("Group " + groups[i] + " does not exist");
            }
            group = (IGroup) us.lockForEdit(group);
            group.addUserGroupAssignment(user);
        }
        repositoryConnection.getRepository().apply();
    }

    /**
     * Mirror of createInternalUserGroups, removing instead of adding. A named group the user is
     * not in is still locked and passed to removeUserGroupAssignment; what that does then is up to
     * the group.
     */
    @Override
    public void deleteInternalUserGroups(String userName,
                                         String[] groups) throws ConfigException {
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        IUser user = us.getInternalUser(userName);
        
        if (user == null) {
            throw new ConfigException("User " + userName + " does not exist");
        }
        
        for (int i = 0; i < groups.length; i++) {
            IGroup group = us.getGroupByName(groups[i]);
        
            if (group == null) {
                repositoryConnection.getRepository().undo();
                repositoryConnection.getRepository().unlockItems();
                throw new ConfigException("Group " + groups[i] + " does not exist");
            }
            group = (IGroup) us.lockForEdit(group);
            group.removeUserGroupAssignment(user);
        }
        repositoryConnection.getRepository().apply();
    }

    @Override
    public void deleteAllInternalUserGroups(String userName) throws ConfigException {
        IUACStore us = repositoryConnection.getRepository().getUACStore();
        IUser user = us.getInternalUser(userName);
        if (user == null) {
            throw new ConfigException("User " + userName + " does not exist");
        }

        // The assignment list is read once, before any group is locked or edited.
        List groupsAssignments = us.getUserGroupAssignments(user);

        // Each assigned group is locked and then has the user removed. With no assignments the
        // loop is skipped and apply runs with no edits.
        for (int i = 0; i < groupsAssignments.size(); i++) {
            IGroup group = ((IUserGroupAssignment)groupsAssignments.get(i)).getGroup();
            group = (IGroup) us.lockForEdit(group);
            group.removeUserGroupAssignment(user);
        }
        repositoryConnection.getRepository().apply();
    }

    /**
     * Read-only. The user is checked before the participant, so an unknown user is reported even
     * when the participant is unknown too. An empty string means either no assignment or an
     * assignment with all five rights off.
     */
    @Override
    public String retrieveInternalUserParticipantPermission(String userName,
                                                      String participant) throws ConfigException {
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        IUser user = us.getInternalUser(userName);
        if (user == null) {
            throw new ConfigException("User " + userName + " does not exist");
        }
        
        IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participant);
        if (ip == null) {
            throw new ConfigException("Participant " + participant + " does not exist");
        }
        
        IUserPermAssignment permAssignment = user.getUserPermAssignment(ip);
        
        // Letters are appended in the fixed order C, R, U, D, A. For example, create, read and
        // audit-log true with update and delete false give "CRA".
        String crud = "";
        if(permAssignment != null)
        {
            crud += permAssignment.canCreate() ? "C" : "";         
            crud += permAssignment.canRead() ? "R" : ""; 
            crud += permAssignment.canUpdate() ? "U" : ""; 
            crud += permAssignment.canDelete() ? "D" : ""; 
            crud += permAssignment.canReadAuditLog() ? "A" : ""; 
        }    
        
        return crud;
    }

    /**
     * The user is locked before the participant lookup, which is why a missing participant needs
     * undo and unlockItems before the throw. The permissions string replaces all five flags: any
     * letter that is absent clears its flag.
     */
    @Override
    public void updateInternalUserParticipantPermission(String userName,
                                                        String participant,
                                                        String permissions) throws ConfigException {
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        IUser user = us.getInternalUser(userName);
        if (user == null) {
            throw new ConfigException("User " + userName + " does not exist");
        }
        user = (IUser) us.lockForEdit(user);
        
        IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participant);
        if (ip == null) {
            repositoryConnection.getRepository().undo();
            repositoryConnection.getRepository().unlockItems();
            throw new ConfigException("Participant " + participant + " does not exist");
        }
        
        // A missing assignment is created here, so each of the five setters below always has a
        // target.
        IUserPermAssignment permAssignment = user.getUserPermAssignment(ip);
        
        if(permAssignment == null)
        {
            permAssignment = user.addUserPermAssignment(ip);
        }

        // Each block sets one flag from the presence of one upper-case letter anywhere in the
        // string. Order and other characters do not matter, so "DC" and "C-D" both give create and
        // delete. "RA" sets read and audit log and clears create, update and delete. Lower-case
        // letters count as absent, and a null string fails at this first contains call.
        if(permissions.contains("C"))
        {
            permAssignment.setCreate(true);
        }
        else
        {
            permAssignment.setCreate(false);
        }        
        
        if(permissions.contains("R"))
        {
            permAssignment.setRead(true);
        }
        else
        {
            permAssignment.setRead(false);
        }

        if(permissions.contains("U"))
        {
            permAssignment.setUpdate(true);
        }
        else
        {
            permAssignment.setUpdate(false);
        }

        if(permissions.contains("D"))
        {
            permAssignment.setDelete(true);
        }
        else
        {
            permAssignment.setDelete(false);
        }
        
        if(permissions.contains("A"))
        {
            permAssignment.setReadAuditLog(true);
        }
        else
        {
            permAssignment.setReadAuditLog(false);
        }
        
        repositoryConnection.getRepository().apply();        
    }
    
    
    /**
     * Read-only. Lookups run user, partner, host, then agreement, and the first missing one
     * decides the exception message. The result uses the same C, R, U, D, A encoding as the
     * participant reader.
     */
    @Override
    public String retrieveInternalUserBusinessAgreementPermission(String userName,
                                                      String partner, String host) throws ConfigException {
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        IUser user = us.getInternalUser(userName);
        if (user == null) {
            throw new ConfigException("User " + userName + " does not exist");
        }
        
        IParticipant ipPartner = repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner);
        if (ipPartner == null) {
            throw new ConfigException("Participant " + partner + " does not exist");
        }
        
        IParticipant ipHost = repositoryConnection.getRepository().getPProfileStore().getProfileByName(host);
        if (ipHost == null) {
            throw new ConfigException("Host " + host + " does not exist");
        }       
        
        // The agreement is looked up with the host first and the partner second, the reverse of
        // the parameter order.
        IBizAgreement bizAgreement = repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(ipHost, ipPartner);
        if(bizAgreement == null)
        {   
            throw new ConfigException("Business Agreement between host " + host + " and participant " + partner + " does not exist");        
        }
        IUserPermAssignment permAssignment = user.getUserPermAssignment(bizAgreement);

        String crud = "";
        if(permAssignment != null)
        {
            crud += permAssignment.canCreate() ? "C" : "";         
            crud += permAssignment.canRead() ? "R" : ""; 
            crud += permAssignment.canUpdate() ? "U" : ""; 
            crud += permAssignment.canDelete() ? "D" : ""; 
            crud += permAssignment.canReadAuditLog() ? "A" : ""; 
        }    
        
        return crud;
    }

    /**
     * Same flow as updateInternalUserParticipantPermission, but the target is the agreement
     * between host and partner. The user is locked first, so each of the three failed lookups
     * after it runs undo and unlockItems before throwing.
     */
    @Override
    public void updateInternalUserBusinessAgreementPermission(String userName,
                                                              String partner,
                                                              String host,
                                                              String permissions) throws ConfigException {
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        IUser user = us.getInternalUser(userName);
        if (user == null) {
            throw new ConfigException("User " + userName + " does not exist");
        }
        user = (IUser) us.lockForEdit(user);
        
        IParticipant ipPartner = repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner);
        if (ipPartner == null) {
            repositoryConnection.getRepository().undo();
            repositoryConnection.getRepository().unlockItems();
            throw new ConfigException("Participant " + partner + " does not exist");
        }
        
        IParticipant ipHost = repositoryConnection.getRepository().getPProfileStore().getProfileByName(host);
        if (ipHost == null) {
            repositoryConnection.getRepository().undo();
            repositoryConnection.getRepository().unlockItems();
            throw new ConfigException("Host " + host + " does not exist");
        }        
        
        IBizAgreement bizAgreement = repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(ipHost, ipPartner);
        if(bizAgreement == null)
        {   
            repositoryConnection.getRepository().undo();
            repositoryConnection.getRepository().unlockItems();
            throw new ConfigException("Business Agreement between host " + host + " and participant " + partner + " does not exist");        
        }
        
        // A missing assignment on the agreement is created, so the five flags below are always
        // written to something.
        IUserPermAssignment permAssignment = user.getUserPermAssignment(bizAgreement);
        
        if(permAssignment == null)
        {
            permAssignment = user.addUserPermAssignment(bizAgreement);
        }

        // As in the participant update, every flag is rewritten: a letter present sets its flag
        // true, and a letter absent sets it false.
        if(permissions.contains("C"))
        {
            permAssignment.setCreate(true);
        }
        else
        {
            permAssignment.setCreate(false);
        }        
        
        if(permissions.contains("R"))
        {
            permAssignment.setRead(true);
        }
        else
        {
            permAssignment.setRead(false);
        }

        if(permissions.contains("U"))
        {
            permAssignment.setUpdate(true);
        }
        else
        {
            permAssignment.setUpdate(false);
        }

        if(permissions.contains("D"))
        {
            permAssignment.setDelete(true);
        }
        else
        {
            permAssignment.setDelete(false);
        }
        
        if(permissions.contains("A"))
        {
            permAssignment.setReadAuditLog(true);
        }
        else
        {
            permAssignment.setReadAuditLog(false);
        }
        
        repositoryConnection.getRepository().apply();        
    }
    
    /**
     * The partner is checked before anything is added, so an unknown partner throws with no change
     * to the store. The email is the user's identifier, and the user is tied to that participant
     * profile. The new user is set up directly as returned, with no lockForEdit, and then applied.
     */
    @Override
    public void createExternalUser(String email, String password,
                                   String partner, String firstName,
                                   String lastName) throws ConfigException {
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        IParticipant ipPartner = repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner);
        if (ipPartner == null) {
            throw new ConfigException("Participant " + partner + " does not exist");
        }
        
        IUser user = us.addExternalUser(email, ipPartner);
        user.setPassword(password);
        user.setFirstName(firstName);
        user.setLastName(lastName);
        repositoryConnection.getRepository().apply();
    }

    /**
     * External users are removed through removeUser with the EXTERNAL category, unlike internal
     * users, which use removeInternalUser. No existence check is made before apply.
     */
    @Override
    public void deleteExternalUser(String email) {
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        us.removeUser(email, BCUserCategory.EXTERNAL);
        repositoryConnection.getRepository().apply();
    }

    /**
     * The candidate rights come from the protocol settings of the named grammar rather than from a
     * fixed letter set. Each enabled right's name is appended with no separator, in the order
     * getAllowedAccessRights returns them. For example, allowed rights {"X", "Y"} with only Y
     * enabled give "Y"; none enabled give "".
     */
    @Override
    public String retrieveExternalUserProtocolPermission(String email,
                                                   String protocol) throws ConfigException {
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        IUser user = us.getExternalUser(email);        
        if (user == null) {
            throw new ConfigException("User " + email + " does not exist");
        }
        
        IProtocolSettingsMeta psm =
            repositoryConnection.getRepository().getOperationStore().getGrammarByName(protocol).
            getProtocolSettingsMeta();
        
        String[] allowedAccessRights = psm.getAllowedAccessRights();

        String rights = "";
        for (String right : allowedAccessRights) {
            rights += user.isRightEnabled(protocol, right) ? right : "";
        }
        
        return rights;        
    }

    /**
     * The user is locked before the grammar is read. Every right the protocol allows is then set
     * true if its name occurs in permissions, or false otherwise. Names not among the allowed
     * rights are ignored, and rights outside that list are left as they were.
     */
    @Override
    public void updateExternalUserProtocolPermission(String email,
                                                     String protocol,
                                                     String permissions) throws ConfigException {
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        IUser user = us.getExternalUser(email);
        if (user == null) {
            throw new ConfigException("External user " + email + " does not exist");
        }
        
        user = (IUser) us.lockForEdit(user);
        
        IProtocolSettingsMeta psm =
            repositoryConnection.getRepository().getOperationStore().getGrammarByName(protocol).
            getProtocolSettingsMeta();
        
        String[] allowedAccessRights = psm.getAllowedAccessRights();
        
        for (String right : allowedAccessRights) {
            if (permissions.contains(right)) {
                user.setRightEnabled(protocol, right, true);
            } else {
                user.setRightEnabled(protocol, right, false);
            }
        }
        repositoryConnection.getRepository().apply();        
    }

    /**
     * A null name is rejected before the store is changed; how a duplicate name is handled is left
     * to addGroup.
     */
    @Override
    public void createGroup(String groupName) throws ConfigException {
        IUACStore us = repositoryConnection.getRepository().getUACStore();
        if(null == groupName)
            throw new ConfigException("Group name cannot be null"); 
        us.addGroup(groupName);
        repositoryConnection.getRepository().apply();
    }

    /**
     * There is no existence check here; removeGroupByName decides what happens for an unknown
     * name, and apply runs either way.
     */
    @Override
    public void deleteGroup(String groupName) {
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        us.removeGroupByName(groupName);
        repositoryConnection.getRepository().apply();
    }

    /**
     * Group version of updateInternalUserBusinessAgreementPermission. The group is locked first,
     * and a missing partner, host or agreement triggers undo and unlockItems before the throw. The
     * assignment type is IGroupPermAssignment.
     */
    @Override
    public void updateGroupBusinessAgreementPermission(String groupName,
                                                       String partner,
                                                       String host,
                                                       String permissions) throws ConfigException {
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        IGroup group = us.getGroupByName(groupName);
        if (group == null) {
            throw new ConfigException("Group " + groupName + " does not exist");
        }
        group = (IGroup) us.lockForEdit(group);
        
        IParticipant ipPartner = repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner);
        if (ipPartner == null) {
            repositoryConnection.getRepository().undo();
            repositoryConnection.getRepository().unlockItems();
            throw new ConfigException("Participant " + partner + " does not exist");
        }
        
        IParticipant ipHost = repositoryConnection.getRepository().getPProfileStore().getProfileByName(host);
        if (ipHost == null) {
            repositoryConnection.getRepository().undo();
            repositoryConnection.getRepository().unlockItems();
            throw new ConfigException("Host " + host + " does not exist");
        }        
        
        // As elsewhere, the host is the first argument and the partner the second.
        IBizAgreement bizAgreement = repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(ipHost, ipPartner);
        if(bizAgreement == null)
        {   
            repositoryConnection.getRepository().undo();
            repositoryConnection.getRepository().unlockItems();
            throw new ConfigException("Business Agreement between host " + host + " and participant " + partner + " does not exist");        
        }
        
        IGroupPermAssignment permAssignment = group.getGroupPermAssignment(bizAgreement);
        
        if(permAssignment == null)
        {
            permAssignment = group.addGroupPermAssignment(bizAgreement);
        }

        // The same five-letter rewrite applies: letters C, R, U, D and A set their flags true, and
        // any that are absent set them false.
        if(permissions.contains("C"))
        {
            permAssignment.setCreate(true);
        }
        else
        {
            permAssignment.setCreate(false);
        }        
        
        if(permissions.contains("R"))
        {
            permAssignment.setRead(true);
        }
        else
        {
            permAssignment.setRead(false);
        }

        if(permissions.contains("U"))
        {
            permAssignment.setUpdate(true);
        }
        else
        {
            permAssignment.setUpdate(false);
        }

        if(permissions.contains("D"))
        {
            permAssignment.setDelete(true);
        }
        else
        {
            permAssignment.setDelete(false);
        }
        
        if(permissions.contains("A"))
        {
            permAssignment.setReadAuditLog(true);
        }
        else
        {
            permAssignment.setReadAuditLog(false);
        }
        
        repositoryConnection.getRepository().apply();        
    }

    /**
     * The group is locked before the participant lookup, so a missing participant rolls back with
     * undo and unlockItems. If no assignment exists yet, one is created, and then all five flags
     * are rewritten from the string.
     */
    @Override
    public void updateGroupParticipantPermission(String groupName,
                                                 String participant,
                                                 String permissions) throws ConfigException {        
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        IGroup group = us.getGroupByName(groupName);
        if (group == null) {
            throw new ConfigException("Group " + groupName + " does not exist");
        }
        group = (IGroup) us.lockForEdit(group);
        
        IParticipant ipPartner = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participant);
        if (ipPartner == null) {
            repositoryConnection.getRepository().undo();
            repositoryConnection.getRepository().unlockItems();
            throw new ConfigException("Participant " + participant + " does not exist");
        }        
        
        IGroupPermAssignment permAssignment = group.getGroupPermAssignment(ipPartner);
        
        if(permAssignment == null)
        {
            permAssignment = group.addGroupPermAssignment(ipPartner);
        }

        // For example, "CRUDA" turns on all five flags, and "" turns every flag off while keeping
        // the assignment in place.
        if(permissions.contains("C"))
        {
            permAssignment.setCreate(true);
        }
        else
        {
            permAssignment.setCreate(false);
        }        
        
        if(permissions.contains("R"))
        {
            permAssignment.setRead(true);
        }
        else
        {
            permAssignment.setRead(false);
        }

        if(permissions.contains("U"))
        {
            permAssignment.setUpdate(true);
        }
        else
        {
            permAssignment.setUpdate(false);
        }

        if(permissions.contains("D"))
        {
            permAssignment.setDelete(true);
        }
        else
        {
            permAssignment.setDelete(false);
        }
        
        if(permissions.contains("A"))
        {
            permAssignment.setReadAuditLog(true);
        }
        else
        {
            permAssignment.setReadAuditLog(false);
        }
        
        repositoryConnection.getRepository().apply();        
    }
    
    /**
     * Read-only counterpart of updateGroupParticipantPermission. The group is checked before the
     * participant, and an empty result covers both a missing assignment and one with every right
     * off.
     */
    @Override
    public String retrieveGroupParticipantPermission(String groupName,
                                                      String participant) throws ConfigException {
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        IGroup group = us.getGroupByName(groupName);
        if (group == null) {
            throw new ConfigException("Group " + groupName + " does not exist");
        }
        
        IParticipant ip = repositoryConnection.getRepository().getPProfileStore().getProfileByName(participant);
        if (ip == null) {
            throw new ConfigException("Participant " + participant + " does not exist");
        }
        
        IGroupPermAssignment permAssignment = group.getGroupPermAssignment(ip);
        
        String crud = "";
        
        if(permAssignment != null)
        {
            crud += permAssignment.canCreate() ? "C" : "";         
            crud += permAssignment.canRead() ? "R" : ""; 
            crud += permAssignment.canUpdate() ? "U" : ""; 
            crud += permAssignment.canDelete() ? "D" : ""; 
            crud += permAssignment.canReadAuditLog() ? "A" : ""; 
        }
        
        return crud;
    }

    /**
     * Read-only. Lookups run group, partner, host, then agreement, with the same precedence of
     * errors and the same C, R, U, D, A encoding as the other readers.
     */
    @Override
    public String retrieveGroupBusinessAgreementPermission(String groupName,
                                                      String partner,
                                                      String host) throws ConfigException {        
        IUACStore us = repositoryConnection.getRepository().getUACStore();        
        IGroup group = us.getGroupByName(groupName);
        if (group == null) {
            throw new ConfigException("Group " + groupName + " does not exist");
        }
        
        IParticipant ipPartner = repositoryConnection.getRepository().getPProfileStore().getProfileByName(partner);
        if (ipPartner == null) {
            throw new ConfigException("Participant " + partner + " does not exist");
        }
        
        IParticipant ipHost = repositoryConnection.getRepository().getPProfileStore().getProfileByName(host);
        if (ipHost == null) {
            throw new ConfigException("Host " + host + " does not exist");
        }
        
        IBizAgreement bizAgreement = repositoryConnection.getRepository().getPProfileStore().getBizAgreementCatalog().getAgreementByParticipants(ipHost, ipPartner);
        if(bizAgreement == null)
        {   
            throw new ConfigException("Business Agreement between host " + host + " and participant " + partner + " does not exist");        
        }
        
        IGroupPermAssignment permAssignment = group.getGroupPermAssignment(bizAgreement);
        
        String crud = "";
        
        if(permAssignment != null)
        {
            crud += permAssignment.canCreate() ? "C" : "";         
            crud += permAssignment.canRead() ? "R" : ""; 
            crud += permAssignment.canUpdate() ? "U" : ""; 
            crud += permAssignment.canDelete() ? "D" : ""; 
            crud += permAssignment.canReadAuditLog() ? "A" : ""; 
        }
        
        return crud;
    }

    /**
     * Only the map's values are used, and groups whose name is null are skipped. The list holds
     * name strings in the map's iteration order and is empty when there are no groups. Nothing is
     * locked or applied.
     */
    @Override
    public List retrieveGroups() {
    	IUACStore us = repositoryConnection.getRepository().getUACStore();
    	Map map = us.getGroups();
    	List list= new ArrayList();
    	for (Iterator it=map.values().iterator(); it.hasNext();) {
            IGroup g = (IGroup)it.next();            
                         	
            String name = g.getName();
            if (name != null) {
                list.add(name);
            }
        }
        return list;
    }
}
