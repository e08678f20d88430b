/*
 * Declares the user and group administration operations: creating and deleting admin, internal and
 * external users and groups, managing an internal user's group memberships, and reading or
 * updating permission strings that tie a user or group to a participant, a partner and host pair,
 * or a protocol. Each method carries three annotations: a resource string, the argument names it
 * requires, and parallel type and name arrays that cover every argument in declaration order.
 * Methods that share a resource string act on the same kind of item with different verbs, such as
 * create and delete, or retrieve and update.
 */
package com.tibco.ax.fw.cfg.api;

import com.tibco.ax.fw.cfg.api.rest.annotations.MethodArgsDefine;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RequiredArgs;
import com.tibco.ax.fw.cfg.api.wadl.annotations.RestResource;

import java.util.List;

public interface IUsers {

	@RestResource("adminuser")
	@RequiredArgs({"userName"})
	@MethodArgsDefine(
			types = {String.class}, 
			names = {"userName"}
	)
	public void createAdminUser(String userName);
	
	@RestResource("adminuser")
	@RequiredArgs({"userName"})
	@MethodArgsDefine(
			types = {String.class}, 
			names = {"userName"}
	)
	public void deleteAdminUser(String userName);

	@RestResource("internaluser")
	@RequiredArgs({"userName", "password"})
	@MethodArgsDefine(
			types = {String.class, String.class}, 
			names = {"userName", "password"}
	)
	public void createInternalUser(String userName, String password);
	
	@RestResource("internaluser")
	@RequiredArgs({"userName"})
	@MethodArgsDefine(
			types = {String.class}, 
			names = {"userName"}
	)
	public void deleteInternalUser(String userName);
	
	@RestResource("internalusergroups")
	@RequiredArgs({"userName"})
	@MethodArgsDefine(
			types = {String.class}, 
			names = {"userName"}
	)
	public String[] retrieveInternalUserGroups(String userName) throws ConfigException;
	
	/**
	 * The annotation calls the array argument groups and types it String[], while the Java
	 * parameter is named groupList; the annotation arrays use groups.
	 */
	@RestResource("internalusergroups")
	@RequiredArgs({"userName", "groups"})
	@MethodArgsDefine(
			types = {String.class, String[].class}, 
			names = {"userName", "groups"}
	)
	public void createInternalUserGroups(String userName, String[] groupList) throws ConfigException;
	
	@RestResource("internalusergroups")
	@RequiredArgs({"userName", "groups"})
	@MethodArgsDefine(
			types = {String.class, String[].class}, 
			names = {"userName", "groups"}
	)
	public void deleteInternalUserGroups(String userName, String[] groupList) throws ConfigException;
	
	/**
	 * Has its own resource string, separate from internalusergroups, and takes only the user name,
	 * with no group list as deleteInternalUserGroups has.
	 */
	@RestResource("internalusergroups/all")
	@RequiredArgs({"userName"})
	@MethodArgsDefine(
			types = {String.class}, 
			names = {"userName"}
	)
	public void deleteAllInternalUserGroups(String userName) throws ConfigException;
	
	/**
	 * The required participant argument corresponds to the Java parameter participantName.
	 */
	@RestResource("internaluserparticipantpermission")
	@RequiredArgs({"userName", "participant"})
	@MethodArgsDefine(
			types = {String.class, String.class}, 
			names = {"userName", "participant"}
	)
	public String retrieveInternalUserParticipantPermission(String userName, String participantName) throws ConfigException;
	
	/**
	 * permissions appears in the type and name arrays but not in the required list, so the arrays
	 * have three entries against two required names.
	 */
	@RestResource("internaluserparticipantpermission")
	@RequiredArgs({"userName", "participant"})
	@MethodArgsDefine(
			types = {String.class, String.class, String.class}, 
			names = {"userName", "participant", "permissions"}
	)
	public void updateInternalUserParticipantPermission(String userName, String participantName, String permissions) throws ConfigException;
	
	@RestResource("internaluserbusinessagreementpermission")
	@RequiredArgs({"userName", "partner", "host"})
	@MethodArgsDefine(
			types = {String.class, String.class, String.class}, 
			names = {"userName", "partner", "host"}
	)
	public String retrieveInternalUserBusinessAgreementPermission(String userName, String partner, String host) throws ConfigException;
	
	/**
	 * As with the participant update, permissions is the fourth declared argument but is not
	 * required; only the three lookup keys are.
	 */
	@RestResource("internaluserbusinessagreementpermission")
	@RequiredArgs({"userName", "partner", "host"})
	@MethodArgsDefine(
			types = {String.class, String.class, String.class, String.class}, 
			names = {"userName", "partner", "host", "permissions"}
	)
	public void updateInternalUserBusinessAgreementPermission(String userName, String partner, String host, String permissions) throws ConfigException;
	
	/**
	 * Only email, password and partner are required; firstName and lastName are declared in the
	 * name array but left out of the required one. The annotation name email corresponds to the
	 * parameter emailAddress.
	 */
	@RestResource("externaluser")
	@RequiredArgs({"email", "password", "partner"})
	@MethodArgsDefine(
			types = {String.class, String.class, String.class, String.class, String.class}, 
			names = {"email", "password", "partner", "firstName", "lastName"}
	)
	public void createExternalUser(String emailAddress, String password, String partner, String firstName, String lastName) throws ConfigException;
	
	@RestResource("externaluser")
	@RequiredArgs({"email"})
	@MethodArgsDefine(
			types = {String.class}, 
			names = {"email"}
	)
	public void deleteExternalUser(String emailAddress);
	
	/**
	 * The annotation name protocol corresponds to the parameter protocolId.
	 */
	@RestResource("externaluserprotocolpermission")
	@RequiredArgs({"email", "protocol"})
	@MethodArgsDefine(
			types = {String.class, String.class}, 
			names = {"email", "protocol"}
	)
	public String retrieveExternalUserProtocolPermission(String emailAddress, String protocolId) throws ConfigException;
	
	@RestResource("externaluserprotocolpermission")
	@RequiredArgs({"email", "protocol"})
	@MethodArgsDefine(
			types = {String.class, String.class, String.class}, 
			names = {"email", "protocol", "permissions"}
	)
	public void updateExternalUserProtocolPermission(String emailAddress, String protocolId, String permissions) throws ConfigException;
	
	@RestResource("group")
	@RequiredArgs({"groupName"})
	@MethodArgsDefine(
			types = {String.class}, 
			names = {"groupName"}
	)
	public void createGroup(String groupName) throws ConfigException;
		
	/**
	 * Unlike createGroup, deleteGroup declares no ConfigException.
	 */
	@RestResource("group")
	@RequiredArgs({"groupName"})
	@MethodArgsDefine(
			types = {String.class}, 
			names = {"groupName"}
	)
	public void deleteGroup(String groupName);
	
	/**
	 * Update variants take the lookup keys plus a trailing permissions string that is declared but
	 * not required; retrieve variants take the lookup keys only and return the permissions as one
	 * String.
	 */
	@RestResource("groupbusinessagreementpermission")
	@RequiredArgs({"groupName", "partner", "host"})
	@MethodArgsDefine(
			types = {String.class, String.class, String.class, String.class}, 
			names = {"groupName", "partner", "host", "permissions"}
	)
	public void updateGroupBusinessAgreementPermission(String groupName, String partner, String host, String permissions) throws ConfigException;
	
	@RestResource("groupparticipantpermission")
	@RequiredArgs({"groupName", "participant"})
	@MethodArgsDefine(
			types = {String.class, String.class, String.class}, 
			names = {"groupName", "participant", "permissions"}
	)
	public void updateGroupParticipantPermission(String groupName, String participant, String permissions) throws ConfigException;
	
	@RestResource("groupparticipantpermission")
	@RequiredArgs({"groupName", "participant"})
	@MethodArgsDefine(
			types = {String.class, String.class}, 
			names = {"groupName", "participant"}
	)
	public String retrieveGroupParticipantPermission(String groupName, String participant) throws ConfigException;
	
	@RestResource("groupbusinessagreementpermission")
	@RequiredArgs({"groupName", "partner", "host"})
	@MethodArgsDefine(
			types = {String.class, String.class, String.class}, 
			names = {"groupName", "partner", "host"}
	)
	public String retrieveGroupBusinessAgreementPermission(String groupName, String partner, String host) throws ConfigException;
	
	/**
	 * Has no RequiredArgs annotation and empty type and name arrays since it takes no arguments;
	 * the raw List return type does not state its element type.
	 */
	@RestResource("groups")
	@MethodArgsDefine(
			types = {}, 
			names = {}
	)
	public List retrieveGroups();
}
