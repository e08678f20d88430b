/*
 * Creates or updates a user in the authorization domain and grants it access to the
 * "BusinessConnect" authorizable and its child tabs, driven by a dot-separated permission string.
 * addUser copies its arguments into static fields, and beforeStart then turns the permission
 * string into static boolean flags. addUser then reaches the root authorizable and adds the user,
 * or, when override is allowed, strips the existing user's rights on the known tabs. It grants new
 * Read or Write ACL entries and commits both domains. Every call overwrites the same static
 * fields, so no state is kept per user.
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

	private static String m_user;
	private static String m_pwd;
	private static String m_acls;

	/**
	 * Each message goes to standard output and is also written to the migration report at warning
	 * level, even the "Info:" lines.
	 */
	public static void logAndTrace(String s){
		System.out.println(s);
		MIWriteToReport.printWarning(s);
	}
	
	public static void addUser(String userName, String pwd,
			String permissions) throws Exception {
		// With override false, a user who already exists is reported and left unchanged.
		addUser(userName, pwd, permissions, false);
	}
	
	public static void addUser(String userName, String pwd,
		String permissions, boolean overridePermissionIfExist) throws Exception {
		m_user = userName;
		m_pwd = pwd;
		m_acls = permissions;
		// Must run after the three fields are assigned, because beforeStart reads m_pwd and m_acls
		// to build the flags.
		beforeStart();
		System.out.println("connecting to TIB/Administrator......");
		MutableAdminDomain adminDomain = null;
		MutableAuthorizableRoot mutableAuthorizableRoot = null;
		Authorizable busAuth = null;
		try {
			adminDomain = AdministrationDomain.getMutableDomain();
			mutableAuthorizableRoot = (MutableAuthorizableRoot) ConsoleFactory.getMutableAuthorizationConsole(adminDomain).getAdministratorAuthorizableRoot();
			busAuth = mutableAuthorizableRoot.getAuthorizableByName("BusinessConnect");
		} catch (Exception e) {
			String s = "Cannot migrate Users " + m_user + ". Caused: couldn't access to TIB/Administrator.";
			MIWriteToReport.printWarning(s+" Caused: "+e.getMessage());	
			if(MIWriteToReport.isInternal)
				e.printStackTrace();
			return;
		} 
		
		MutableAuthDomain mutableDomain = null;
		User user = null;
		try{
			PasswordCredential cred = new PasswordCredential(m_pwd.toCharArray());
			// The context object built from the name and password is not stored anywhere.
			new UserContext(m_user, cred);

			mutableDomain = AuthorizationDomain.getMutableDomain();
			try{
				user = mutableDomain.getUserByName(m_user); 
			}
			catch (Exception e){ 
				user = null;
			}
			
			// An existing user without override causes a warning and a return before anything is
			// committed.
			if (user != null && !overridePermissionIfExist) {
				logAndTrace("Warning: Cannot migrate user '"+m_user+"'. It exists in Adminstrator already.");					
				return;
			}			
			boolean overridePermission = false;
			if(user == null){
				user = mutableDomain.addUser(m_user);
				user.setPassword(m_pwd.toCharArray());
			} else {
				overridePermission = true;
				logAndTrace("Info: User '"+ m_user +"' already existed in Administrator - overriding permissions...");
			}
			
			// An existing user first loses Read and Write on the root and on each of the seven
			// named tabs, so its final rights come only from the new permission string. Only
			// removals that actually happened are logged.
			if (overridePermission){
				ACL main = null;
				main = busAuth.getACLByOperation("Write");
				if (main.removeUser(user)){}
				main = busAuth.getACLByOperation("Read");
				if (main.removeUser(user)){}
				List lst = busAuth.getAuthorizableChildren();
				Iterator itr = lst.iterator();				
				while(itr.hasNext()) {
					Authorizable tab = (Authorizable) itr.next();
					String label = tab.toString();
					if (label.equals("Participant") ||
							label.equals("BusinessAgreements") ||
							label.equals("TransactionsEditor") ||
							label.equals("Audit Logs") ||						
							label.equals("System Settings") ||
							label.equals("DashBoard") ||
							label.equals("Reporting")){
						ACL acl = tab.getACLByOperation("Read");
						if (acl.removeUser(user)) logAndTrace("Info: Revoked existing read access privilege to '"+label+"' for user "+m_user);							
						acl = tab.getACLByOperation("Write");							
						if (acl.removeUser(user)) logAndTrace("Info: Revoked existing write access privilege to '"+label+"' for user "+m_user);
					}
				}
			}
			
			// The user always gets both Read and Write on the root authorizable, whatever flags
			// were parsed.
			ACL main = null;
			main = busAuth.getACLByOperation("Write");
			main.addUser(user);
			main = busAuth.getACLByOperation("Read");
			main.addUser(user);

			List lst = busAuth.getAuthorizableChildren();
			Authorizable auth; 
			Authorizable tab = null;
			String n = "";
			String access = null;
			String s = "";
			// The access for each child tab comes from the flags, with Write winning over Read.
			// For example, "Protocols_ReadOnly.Logs" gives TransactionsEditor=Read, Audit
			// Logs=Write, Participant and BusinessAgreements null, System Settings null, and
			// Reporting and DashBoard Read.
			for (Iterator itr = lst.iterator(); itr.hasNext();) {
				auth = (Authorizable) itr.next();
				n = auth.toString();
				tab = null;
				access = null;

				if (n.equals("Participant")) {
					tab = auth;
					if( mTradingPartners || mHostPartner ) access = "Write";
					else access = null;
				} else if (n.equals("BusinessAgreements")) {
					tab = auth;
					if( mTradingPartners || mHostPartner ) access = "Write";
					else access = null;
				} else if (n.equals("TransactionsEditor")) {
					tab = auth;
					if (mProtocols) access = "Write";
					else if (mProtocols_readOnly){access = "Read";}
					else access = null;
				} else if (n.equals("Audit Logs")) {
					tab = auth;						
					if (mLogs)
						access = "Write";
					else if (mLogs_readOnly)
						access = "Read";		
					else
						access = null;						
				} else if (n.equals("System Settings")) {
					tab = auth;
					if( mServerSettings ) access = "Write";
					else access = null;							
				} else if (n.equals("Reporting") || n.equals("DashBoard")) {
					tab = auth;
					access = "Read";
				}
				// Tabs with other labels, or with no matching flag, keep access null and receive
				// no grant.
				if (access != null) {
					ACL acl = tab.getACLByOperation(access);
					if(acl.addUser(user)) logAndTrace("Info: Granted "+access.toLowerCase()+" access privilege to '"+n+"' to user "+m_user);
				}

					// Every child is appended to the summary, even unmatched ones, for example "
					// Participant=null Audit Logs=Write".
					s += " " + n + "=" + access;

			}
			// The authorization domain commits before the administration domain, and the summary
			// line is printed only after both commits succeed.
			mutableDomain.commit();
		
			adminDomain.commit();
			MIWriteToReport.printHeading0ln(m_user + ":" + s);
		}catch(Exception e) {
			if (MIWriteToReport.isInternal) {
				MIWriteToReport.printError(e.toString());
				e.printStackTrace();
			}
			throw e;
		} finally {
			// Runs on every exit once the authorization domain was obtained, including the early
			// return for an existing user.
			if (null != mutableDomain) {
				mutableDomain.destroy();
			}
		}
	}

	/**
	 * A null password becomes empty, and all flags are reset before parsing so none carry over
	 * from an earlier call.
	 */
	private static void beforeStart() {

		if (m_pwd == null)
			m_pwd = "";
				
		mHostPartner = false;
		mTradingPartners = false;

		mProtocols = false;
		mAdminUsers = false;
		mServerSettings = false;
		mLogs = false;
		mProtocols_readOnly = false;
		mLogs_readOnly = false;
		// StringUtils.split treats adjacent dots as one separator. Tokens must match a constant
		// exactly, and unknown tokens are ignored.
		String[] id = StringUtils.split(m_acls, "."); // $NON-NLS-1$
		for (int i = 0; i < id.length; i++) {			
			if (AcMgrConst.HostPartner.equals(id[i])) {
				mHostPartner = true;
			} else if (AcMgrConst.TradingPartners.equals(id[i])) {
				mTradingPartners = true;
			} else if (AcMgrConst.Protocols.equals(id[i])) {
				mProtocols = true;
			} else if (AcMgrConst.AdminUsers.equals(id[i])) {
				mAdminUsers = true;
			} else if (AcMgrConst.Logs.equals(id[i])) {
				mLogs = true;
			} else if (AcMgrConst.ServerSettings.equals(id[i])) {
				mServerSettings = true;
			} else if (AcMgrConst.Protocols_ReadOnly.equals(id[i])) {
				mProtocols_readOnly = true;
			} else if (AcMgrConst.Logs_ReadOnly.equals(id[i])) {
				mLogs_readOnly = true;
			}
		}
	}

	/**
	 * Permission flags set by beforeStart and read by the grant loop in addUser.
	 */
	private static boolean mHostPartner = false;
	private static boolean mTradingPartners = false;	

	private static boolean mProtocols = false;
	private static boolean mAdminUsers = false;	
	private static boolean mServerSettings = false;	
	private static boolean mLogs = false;
    private static boolean mProtocols_readOnly = false;
    private static boolean mLogs_readOnly = false;
	
}

/**
 * Tokens recognized in the permission string; each is compared with equals, so case matters.
 */
class AcMgrConst {
	public static final String HostPartner = "HostPartner"; //$NON-NLS-1$
	public static final String TradingPartners = "TradingPartners"; //$NON-NLS-1$

	public static final String Protocols = "Protocols"; //$NON-NLS-1$
	public static final String AdminUsers = "AdminUsers"; //$NON-NLS-1$
	public static final String ServerSettings = "ServerSettings"; //$NON-NLS-1$
	public static final String Logs = "Logs"; //$NON-NLS-1$
	public static final String Protocols_ReadOnly = "Protocols_ReadOnly"; //$NON-NLS-1$
    public static final String Logs_ReadOnly = "Logs_ReadOnly"; //$NON-NLS-1$
	
}
