/*
 * Authenticates a username and password by binding to LDAP through the manager, then loads the
 * user's authorization data through the handler and stores it back on that handler. Callers set
 * the partner name, username and password before calling authenticate. getPassword returns
 * whatever password was last set, whatever name is passed. With no partner name the user is
 * treated as system defined and becomes its own participant; otherwise an LDAP search must find
 * the user under the base DN, and the partner becomes the participant name. Every failure surfaces
 * as a BCWsException with code BCWS-193500.
 */
package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.util.ldap.ILDAPMgr;
import com.tibco.ax.fw.util.ldap.impl.LDAPMgrImpl;

import java.net.UnknownHostException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/** LDAP Password Retriever implementation.
 */
public class LDAPUserPwdRetriever implements IPasswordRetriever {
	
	protected IBAbstractWSHandler mHandler;
    protected String mPartnerName;
    protected String mUsername;
    protected String mPassword;
    protected ILDAPMgr mLdapMgr;
    
    /**
     * Construct method.
     */
    public LDAPUserPwdRetriever(ILDAPMgr ldap, IBAbstractWSHandler handler) {    	
    	mHandler = handler;
    	mLdapMgr = ldap;
    }
    
    public void setPartnerName(String pname) {
        mPartnerName = pname;
    }
    
    public void setUsername(String uname) {
        mUsername = uname;
    }
    
    public void setPassword(String pwd) {
        mPassword = pwd;
    }
    
	/* (non-Javadoc)
	 * @see com.tibco.ax.fw.runtime.bcws.impl.IPasswordRetriever#getHandler()
	 */
	public IBAbstractWSHandler getHandler() {
		return mHandler;
	}

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.runtime.bcws.impl.IPasswordRetriever#getPassword(java.lang.String)
     */
    public String getPassword(String userName) {
        return mPassword;
    }
	
    /* (non-Javadoc)
     * @see com.tibco.ax.fw.runtime.bcws.impl.IPasswordRetriever#authenticate()
     */
    public boolean authenticate() throws BCWsException {
        boolean auth = false;
        try {
            // A null partner name selects the system-defined path. A null password makes
            // toCharArray throw, and the generic catch below turns that into a BCWsException.
            if(mPartnerName == null) {
                //System Defined user.
                DirContext dir = mLdapMgr.login(mUsername, mPassword.toCharArray());
                try {
                // Reaching this line means login returned, so the bind succeeded. The cast
                // requires the handler to return a UserAuthentication, and any other type fails
                // through the generic catch.
                IUserAuthentication userAuth = mHandler.fetchUserAuthInformation(mUsername, mPassword);
                mHandler.setUserAuthInformation(userAuth);
                UserAuthentication ua = (UserAuthentication)userAuth;
                ua.setParticipantName(mUsername);
                } finally {
                // Closing in finally releases the LDAP context even when fetching or casting the
                // authorization data fails.
                dir.close();
                }
                auth = true;
            }
            else {
                DirContext dir = mLdapMgr.login(mUsername, mPassword.toCharArray());
                try {
                //need to confirm if mUsername belongs to mPartnerName.
                String userDN = ((LDAPMgrImpl)mLdapMgr).getConnectionPrefs().getBindDN();
                String baseDN = ((LDAPMgrImpl)mLdapMgr).getConnectionPrefs().getBaseDN();
                Attributes atts = new BasicAttributes();
                // The configured bind DN value is used as the attribute name and the username as
                // its value. The search below must return at least one entry under the base DN for
                // the user to count as a member of the partner.
                atts.put(userDN, mUsername);
                NamingEnumeration<SearchResult> result = dir.search(new LdapName(baseDN), atts);
                try {
                // An empty result means the user is not found for this partner. The plain
                // Exception is rethrown by the generic catch as a BCWsException.
                if(!result.hasMoreElements()) {
                    throw new Exception("User " + mUsername + " doesn't belong to Agent " + mPartnerName);
                }
                } finally {
                    // The enumeration is closed before authorization data is fetched, whether or
                    // not the membership check passed.
                    result.close();
                }
                IUserAuthentication userAuth = mHandler.fetchUserAuthInformation(mUsername, mPassword);
                mHandler.setUserAuthInformation(userAuth);
                UserAuthentication ua = (UserAuthentication)userAuth;
                // Here the participant name is the partner, not the username as on the
                // system-defined path.
                ua.setParticipantName(mPartnerName);
                auth = true;
                } finally {
                dir.close();
                }
            }
        } catch(NamingException ne) {
        	// The message depends on the root cause. For an UnknownHostException with explanation
        	// X it reads "LDAP Authentication failed: Cannot connect to X". Another root cause
        	// gives its message plus " for " plus the explanation, and with no root cause it is
        	// the explanation alone.
        	String errorMsg = "LDAP Authentication failed: ";
            String msg = null;
            if( ne.getRootCause() != null ) {
            	Throwable t = ne.getRootCause();
            	if(t instanceof UnknownHostException) {
            		msg = "Cannot connect to " + ne.getExplanation();
            	}else  msg = t.getMessage() + " for " + ne.getExplanation();
            }else {
            	msg = ne.getExplanation();
            }
            errorMsg += msg;
        	throw new BCWsException("BCWS-193500", errorMsg, null, errorMsg, ne);
        	
        } catch(Exception e) {
        	// Non-naming failures carry only the fixed prefix as their message; the original
        	// exception is chained as the cause.
        	String errorMsg = "LDAP Authentication failed: ";
        	if(e.getCause() != null) {
        		Throwable t = e.getCause();
        		t.getMessage();
        	}
        	throw new BCWsException("BCWS-193500", errorMsg, null, errorMsg, e);        	
        }
        // Every failure throws, so a value that reaches this return is true.
        return auth;
    } //end authenticate
}
