/*
 * Grants a user read and write access on the "BusinessConnect" authorizable in the administration
 * domain, with extra access on some of its child tabs chosen by dot-separated permission tokens.
 * addUser stores its inputs in static fields, then calls beforeStart, which turns the tokens into
 * static boolean flags. It then finds or creates the user, can revoke the user's earlier explicit
 * grants, grants access according to the flags, commits both domains and writes a one-line summary
 * to the report. Each call overwrites all of this static state.
 */
package com.tibco.ax.bc.migv3;

import com.tibco.ax.fw.impl.migv3.MIWriteToReport;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.administrator.model.authorization.build.MutableAuthorizableRoot;
import com.tibco.pof.administrator.model.helpers.ConsoleFactory;
import com.tibco.pof.authorization.ACL;
import com.tibco.pof.authorization.Authorizable;
import com.tibco.pof.authorization.AuthorizationDomain;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.User;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.authorization.build.MutableAuthDomain;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MIUserEx {
	/**
	 * Inputs of the latest addUser call; beforeStart and the rest of addUser read them from here.
	 */
	private static String m_user;
	private static String m_pwd;
	private static String m_acls;

	/**
	 * Sends the text to both stdout and the report's warning output, so "Info:" messages are also
	 * reported as warnings.
	 */
	public static void logAndTrace(String s) {
		System.out.println(s);
		MIWriteToReport.printWarning(s);
	}
	
	/**
	 * Uses override=false, so a user who already exists is reported and left unchanged.
	 */
	public static void addUser(String userName, String pwd, String permissions) throws Exception {
		addUser(userName, pwd, permissions, false);
	}
	
	public static void addUser(String userName, String pwd, String permissions, boolean overridePermissionIfExist) throws Exception {
		//set member data
		m_user = userName; m_pwd = pwd; m_acls = permissions;
		
		// Must run after the fields are set, because it reads m_acls and m_pwd. It also turns a
		// null password into "" before toCharArray is called on it.
		beforeStart();

		//connecting to TIB/Administrator
		System.out.println("connecting to TIB/Administrator......");
		MutableAdminDomain adminDomain = null;	
		MutableAuthorizableRoot mutableAuthorizableRoot = null;
		Authorizable busAuth = null;
		String access = null;
		MutableAuthDomain mutableDomain = null;
		User user = null;
		ACL acl = null;

		try {			
			adminDomain = AdministrationDomain.getMutableDomain();
			mutableAuthorizableRoot = (MutableAuthorizableRoot) ConsoleFactory.getMutableAuthorizationConsole(adminDomain).getAdministratorAuthorizableRoot();
			busAuth = mutableAuthorizableRoot.getAuthorizableByName("BusinessConnect");
		} catch (Exception e) {
			String s = "Cannot migrate Users " + m_user + ". Caused: couldn't access to TIB/Administrator.";
			MIWriteToReport.printWarning(s + " Caused: " + e.getMessage());
			if (MIWriteToReport.isInternal) e.printStackTrace();
			return;
		}
		
		try{			
			PasswordCredential cred = new PasswordCredential(m_pwd.toCharArray() );
			new UserContext(m_user, cred);
			//Construct an AuthorizationDomain
			mutableDomain = AuthorizationDomain.getMutableDomain();
			
			// Any exception from the lookup is treated as "user does not exist", and the user is
			// then created.
			try{
				user = mutableDomain.getUserByName(m_user);
			}catch(Exception ex){
				//ignore user not found exception
				user = null;
			}
			
			// An existing user without override ends the call here, before anything is granted or
			// committed.
			if (user != null && !overridePermissionIfExist ) {
				logAndTrace("Warning: Cannot migrate user '" + m_user + "'. It exists in Adminstrator already.");
				return;
			}
			
			boolean overridePermission = false;
			if (user==null) {
				user = mutableDomain.addUser( m_user );
				user.setPassword( m_pwd.toCharArray() );
			}
			else {
				overridePermission = true;
				logAndTrace("Info: User '" + m_user+"' already existed in Administrator - overriding permissions...");
			}
			
			
			// Removes only explicit grants: Read and Write on the root and on the six tabs named
			// below. Other child tabs keep what they had.
			if (overridePermission)	{
				//remove all access to the user explicit by ACL
				//we cannot support the case that a user belongs to a Group (with some permissions on TIB/Admin) that it also wants to grant more permissions explicitly
				//- the explicit control on the user will overrides its control thru group
				ACL main=null;
				main = busAuth.getACLByOperation("Write");
				if (main.removeUser(user) ) {
				}
				
				main = busAuth.getACLByOperation("Read");
				if (main.removeUser(user) ) {
				}	
				
				List lst = busAuth.getAuthorizableChildren();
				for (Object o : lst) {
					Authorizable tab = (Authorizable) o;
					String label = tab.toString();
					if (!label.equals("Participant") && !label.equals("BusinessAgreements") && !label.equals("TransactionsEditor") && !label.equals("Audit Logs") 
							&& !label.equals("System Settings") && !label.equals("Reporting")) {
						continue;
					}
					acl = tab.getACLByOperation("Read"); 
					if (acl.removeUser(user)) {
						logAndTrace("Info: Revoked existing read access privilege to '" + label + "' for user " + m_user);
					}
					acl = tab.getACLByOperation("Write");
					if (acl.removeUser(user)) {
						logAndTrace("Info: Revoked existing write access privilege to '" + label + "' for user " + m_user);
					}
				}
			}
			

			//always grant write and read access on BusinessConnect
			ACL main=null;
			// The root grants are made whatever the tokens are.
			main = busAuth.getACLByOperation("Write"); 
			main.addUser(user);
			main = busAuth.getACLByOperation("Read"); 
			main.addUser(user);
			
			List lst = busAuth.getAuthorizableChildren();
			Authorizable tab = null;
			String n = "";
			String s = "";
			// Maps flags to access per child. Participant and BusinessAgreements get Write if
			// HostPartner or TradingPartners is set. TransactionsEditor and Audit Logs get Write
			// for Protocols or Logs, else Read for the _ReadOnly token. System Settings gets Write
			// for ServerSettings, and Reporting always gets Read. Example:
			// "Protocols_ReadOnly.Logs" gives TransactionsEditor=Read, Audit Logs=Write,
			// Reporting=Read and Participant=null.
			for(Iterator itr = lst.iterator(); itr.hasNext();) {
				  Authorizable auth = (Authorizable)itr.next();
				  n = auth.toString();
				  tab = null;
				  access = null;
				  if ( n.equals("Participant") ) {
					  tab = auth;
					 if (mTradingPartners || mHostPartner) {
						access="Write";
					 } else {
						 access=null;
					 }
				  } else if ( n.equals("BusinessAgreements") ) {
					  tab = auth;
					  if (mTradingPartners || mHostPartner) {
							access="Write";
						 } else {
							 access=null;
						 }
				  } else if ( n.equals("TransactionsEditor") ) {
					  tab = auth;
					  if (mProtocols) {
						  access = "Write";
					  } else if (mProtocols_readOnly)  {
						  access = "Read";
					  } else {
						  access = null;
					  }
				  } else if ( n.equals("Audit Logs") ) {
					  tab = auth;
					  if (mLogs) {
						  access = "Write";
					  } else if (mLogs_readOnly)  {
						  access = "Read";
					  } else {
						  access = null;
					  }
				  } else if ( n.equals("System Settings") ) {
					  tab = auth;
					  if (mServerSettings) {
						  access = "Write";
					  } else {
						  access = null;
					  }
				  } else if ( n.equals("Reporting") ) {
					  tab = auth;
					  access = "Read";
				  }
				  
				  if (access != null) {
					  acl = tab.getACLByOperation(access); 
					  if( acl.addUser(user) ) {
						  logAndTrace("Info: Granted "+access.toLowerCase()+" access privilege to '" + n + "' to user " + m_user);
					  }
				  }
				  
				// Adds every child to the summary, including children not matched above, and
				// prints "null" for children given no access.
				s+=(" "+n+"="+access );	  
			}
			
			// Commits the authorization domain first and the administration domain after it.
			mutableDomain.commit();	
			
			//have to commit to TIB/Admin explicitly to make changes taken effect
			adminDomain.commit();
			
			MIWriteToReport.printHeading0ln(m_user+":"+s); 

		} catch (Exception e) {
			if (MIWriteToReport.isInternal) {
				MIWriteToReport.printError(e.toString());
				e.printStackTrace();
			}
			// Rethrows after the optional internal trace. The finally block releases only the
			// authorization domain.
			throw e;
		} finally { 
			if (mutableDomain != null) {
				mutableDomain.destroy(); 	
			}
		}
	}
	
	private static void beforeStart(){
		// Resets every flag so that tokens from the previous call don't carry over.
		if ( m_pwd ==null) m_pwd ="";
		mHostPartner =false;mTradingPartners =false;mProtocols=false; 
		mAdminUsers=false; mServerSettings=false; mLogs=false; 
		mProtocols_readOnly=false; mLogs_readOnly=false; 
	
		// Tokens must match exactly and are case-sensitive; unknown tokens are ignored. Example:
		// "TradingPartners.Logs_ReadOnly" sets mTradingPartners and mLogs_readOnly.
		String[] id = StringUtils.split(m_acls, ".");
		for(int i=0;i<id.length;i++){
			if ("HostPartner".equals(id[i])){
				mHostPartner = true;
			}else if ("TradingPartners".equals(id[i])){
				mTradingPartners = true;
			}else if ("Protocols".equals(id[i])){
				mProtocols = true;
			}else if ("AdminUsers".equals(id[i])){
				mAdminUsers = true;
			}else if ("Logs".equals(id[i])){
				mLogs = true;
			}else if ("ServerSettings".equals(id[i])){
				mServerSettings = true;
			}else if ("Protocols_ReadOnly".equals(id[i])){
				mProtocols_readOnly = true;
			}else if ("Logs_ReadOnly".equals(id[i])){
				mLogs_readOnly = true;
			}
		}
	}
	/**
	 * Permission flags set by beforeStart from the token list and read by addUser's grant loop.
	 */
	private static boolean mHostPartner=false;
	private static boolean mTradingPartners=false;
	private static boolean mProtocols=false; 
	private static boolean mAdminUsers=false; 
	private static boolean mServerSettings=false; 
	private static boolean mLogs=false; 
	private static boolean mProtocols_readOnly=false; 
	private static boolean mLogs_readOnly=false; 
}
