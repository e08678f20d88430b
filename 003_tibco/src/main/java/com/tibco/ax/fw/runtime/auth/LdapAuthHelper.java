/*
 * Authenticates partner and internal users, and collects their per-protocol access rights, against
 * an ordered list of configured authentication sources. A source whose display name is BCDB is
 * checked against the user store in the repository. Every other source is an LDAP directory: the
 * code connects with the configured bind credentials, checks that the directory answers the
 * expected searches, finds the user's entry under the partner's organization node, and then binds
 * again as that user with the supplied password. Public entry points read the gateway attribute
 * property and delegate to multipleAuthenticate or getAllRights_Multiple. Numeric error codes on
 * LdapAuthException decide whether the next source is tried or the call fails at once.
 */
package com.tibco.ax.fw.runtime.auth;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ICertificate;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IProtocolSettingsMeta;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.ILdapInfo;
import com.tibco.ax.fw.cfg.systems.ILdapSearchParam;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.ldap.ConnectionPrefs;
import com.tibco.ax.fw.util.ldap.ILDAPConstants;
import com.tibco.ax.fw.util.ldap.ILDAPMgr;
import com.tibco.ax.fw.util.ldap.LDAPMgrFactory;
import com.tibco.ax.tcm.service.ISServiceUserManager;
import com.tibco.ax.tcm.share.common.user.SServiceUserManagerFactory;

import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.turbine.util.StringUtils;

/**
 * Stateless helper made only of static methods; it implements ILDAPConstants only to inherit its
 * constants, and no instance is ever created here.
 */
public class LdapAuthHelper implements ILDAPConstants {

    /**
     * Shared tracer for every method here; the wrappers below check its level before writing.
     */
    private static BCTrace trace = TracerFactory.getTracer("LdapAuth");
    /**
     * User-facing message put into code 0 exceptions when a source cannot be reached or fails its
     * sanity searches, so that directory details stay out of the message.
     */
    private static String unavailable = "System is currently unavailable. You should contact your Trading Community Management Adminstrator.";

    /**
     * The info, warn and debug wrappers check the tracer level first and write nothing when that
     * level is off.
     */
    public static void info(String s) {
        if (trace.isInfo()) {
            trace.info(s);
        }
    }

    public static void info(String s, Throwable t) {
        if (trace.isInfo()) {
            trace.trace(BCTraceLevel.INFO, s, t);
        }
    }

    public static void warn(String s, Throwable t) {
        if (trace.isWarning()) {
            trace.trace(BCTraceLevel.WARN, s, t);
        }
    }

    public static void debug(String s) {
        if (trace.isDebug()) {
            trace.debug(s);
        }
    }

    /**
     * @param repo
     * @param tpName
     * @param userName
     * @param passwd
     * @return {@link IAuthResult} instance
     * @throws LdapAuthException
     */
    public static IAuthResult authenticateInternal(IRepository repo, String tpName, String userName, String passwd, String userAuthAttr)
        throws LdapAuthException {
        // Internal users take the multi-source path with forInternal true and getRights false, so
        // an LDAP success carries no rights map; the caller chooses the gateway attribute.
        return multipleAuthenticate(repo, tpName, userName, passwd, true, false, userAuthAttr);
    }

    public static IAuthResult authenticateInternal(IRepository repo, String tpName, String userName, String passwd)
            throws LdapAuthException {
        // Same as the overload above, except that the gateway attribute comes from the server
        // property; a missing property gives null, which searchUser still puts into its first
        // filter before falling back.
        IServerProperties bcprops = repo.getSystemStore().getServerInfo().getBcProperties();
        String gtwy_userauthattr 
            = (String) bcprops.getPropertyValue("bc.ldap.gateway.user.auth.attribute");
        return multipleAuthenticate(repo, tpName, userName, passwd, true, false, gtwy_userauthattr);
    }

    /**
     * @param repo
     * @param tpName
     * @param userName
     * @param passwd
     * @return {@link IAuthResult} instance
     * @throws LdapAuthException
     */
    public static IAuthResult authenticateExternal(IRepository repo, String tpName, String userName, String passwd)
        throws LdapAuthException {
        // External partner users take the multi-source path with forInternal false and getRights
        // true, so an LDAP success also carries the group-derived rights.
        IServerProperties bcprops = repo.getSystemStore().getServerInfo().getBcProperties();
        String gtwy_userauthattr 
            = (String) bcprops.getPropertyValue("bc.ldap.gateway.user.auth.attribute");
        return multipleAuthenticate(repo, tpName, userName, passwd, false, true, gtwy_userauthattr);
    }
    
    /**
     * 
     * @param repo
     * @param userName
     * @param passwd
     * @return {@link IAuthResult} instance
     * @throws LdapAuthException
     */
    public static IAuthResult authenticateExternal(IRepository repo, String userName, String passwd)
            throws LdapAuthException {
        // The partner name is not supplied here, so it is resolved from the external user name
        // before the usual external path runs.
        String tpName = null;

        // Any failure of the lookup, including a failure inside the factory, becomes code 0, which
        // the callers treat as a hard failure with no fallback.
        try {
            ISServiceUserManager sManager = SServiceUserManagerFactory.getInstance(repo);
            tpName = sManager.getTPNameByExternalUserName(userName);
        } catch (Exception e) {

            e.printStackTrace();
            throw new LdapAuthException(0, e.getMessage());
        }
        
        IServerProperties bcprops = repo.getSystemStore().getServerInfo().getBcProperties();
        String gtwy_userauthattr
            = (String) bcprops.getPropertyValue("bc.ldap.gateway.user.auth.attribute");
        return multipleAuthenticate(repo, tpName, userName, passwd, false, true, gtwy_userauthattr);
    }

    /**
     * @param repo
     * @param tpName
     * @param userName
     * @return {@link IAuthResult} instance
     * @throws LdapAuthException
     */
    public static IAuthResult getRightsInternal(IRepository repo, String tpName, String userName)
            throws LdapAuthException {
        // Looks up rights without a password check, for an internal user, across every configured
        // internal source.
        IServerProperties bcprops = repo.getSystemStore().getServerInfo().getBcProperties();
        String gtwy_userauthattr 
            = (String) bcprops.getPropertyValue("bc.ldap.gateway.user.auth.attribute");
        // getAllRights_Multiple returns null if every source rejects the user with a code other
        // than -1.
        return getAllRights_Multiple(repo, tpName, userName, true, gtwy_userauthattr);
    }

    /**
     * @param repo
     * @param tpName
     * @param userName
     * @return {@link IAuthResult} instance
     * @throws LdapAuthException
     */
    public static IAuthResult getRightsExternal(IRepository repo, String tpName, String userName)
            throws LdapAuthException {
        // External variant of the rights lookup; the partner name is still needed because
        // searchUser builds the search base from it.
        IServerProperties bcprops = repo.getSystemStore().getServerInfo().getBcProperties();
        String gtwy_userauthattr
            = (String) bcprops.getPropertyValue("bc.ldap.gateway.user.auth.attribute");
        return getAllRights_Multiple(repo, tpName, userName, false, gtwy_userauthattr);
    }

    public static IUser getUserByUsername(IRepository repo, String userName) throws LdapAuthException {
        // Only the default external source counts here; the other configured sources are not
        // consulted.
        IServerInfo si = repo.getSystemStore().getServerInfo();
        ILdapInfo li = si.getDefaultLdapExternal();
        if (li == null) {
            String msg = "[DB] can't find default Authentication Source setting";
            info(msg);
            throw new LdapAuthException(0, msg);
        }

        // Only the database-backed source can hand back a stored user record, so an LDAP default
        // source is refused with code 0.
        if (!li.getDisplayName().equals("BCDB")) {
            String msg = "[auth] LDAP Authentication Source doesn't support retrieving password from username";
            info(msg);
            throw new LdapAuthException(0, msg);
        }
        
        // call the database implementation
        IUACStore us = repo.getUACStore();
        IUser user = us.getExternalUser(userName);

        // An unknown user gives code 1, unlike the configuration errors above, which give code 0.
        if (user == null) {
            String msg = "Failed to find the user defined in Authentication Source with username = " + userName;
            info(msg);
            throw new LdapAuthException(1, msg);
        }
        
        return user;
    }

    @Deprecated
    private static IAuthResult authenticate(IRepository repo, String tpName, String userName, String passwd,
            boolean forInternal, boolean getRights, String userAuthAttr) throws LdapAuthException {
        IAuthResult result = null;

        // For external users the partner must exist before any source is tried; internal users
        // have no partner, so p stays null.
        IParticipant p = null;
        if (!forInternal) {
            p = repo.getPProfileStore().getProfileByName(tpName);
            if (p == null) {
                String msg = "[DB] can't find partner: tpName=" + tpName;
                info(msg);
                throw new LdapAuthException(1, msg);
            }
        }

        IServerInfo si = repo.getSystemStore().getServerInfo();
        // Uses only the single default source for the chosen user type, not the priority list.
        ILdapInfo li = forInternal ? si.getDefaultLdapInternal() : si.getDefaultLdapExternal();
        if (li == null) {
            String msg = "[DB] can't find default Authentication Source setting";
            info(msg);
            throw new LdapAuthException(0, msg);
        }
        
        try {
            info(String.format("[auth] Authentication Source %s Priority %s", li.getDisplayName(), li.getPriorityAsInt()));
            result = authenticate(repo, p, li, tpName, userName, passwd, forInternal, getRights, userAuthAttr);
        } catch (LdapAuthException ex) {
            // Code -1 (the LDAP manager could not be created) is raised to 0 so that callers see a
            // plain failure.
            if (-1 == ex.getErrorCode()) {
                ex.setErrorCode(0);
            }
            
            throw ex;
        }

        return result;
    }

    private static IAuthResult multipleAuthenticate(IRepository repo,
            String tpName, String userName, String passwd,
            boolean forInternal, boolean getRights, String userAuthAttr)
            throws LdapAuthException {
        // When the JVM system property bc.extAuthen.bypass is exactly "true", every check,
        // including the partner lookup, is skipped and a BypassAuthResult is returned.
        String bypass = System.getProperty("bc.extAuthen.bypass", "false");
        if ("true".equals(bypass)) {
            return new BypassAuthResult();
        }        
        
        IAuthResult result = null;
        IParticipant p = null;

        // The partner lookup runs once, before the loop, so an unknown partner name fails with
        // code 1 even if no source would have been reached.
        if (!forInternal) {
            p = repo.getPProfileStore().getProfileByName(tpName);
            if (p == null) {
                String msg = "[DB] can't find partner: tpName=" + tpName;
                info(msg);
                throw new LdapAuthException(1, msg);
            }
        }

        IServerInfo si = repo.getSystemStore().getServerInfo();

        // Sources are tried in list order; the position of the one that succeeds is recorded on
        // the result.
        List<?> list = forInternal ? si.getLdapListInternal() : si.getLdapListExternal();
        if (list == null || list.size() <= 0) {
            String msg = "[DB] can't find Authentication Source setting";
            info(msg);
            throw new LdapAuthException(0, msg);
        } else {
            // Tracks whether any source was actually tried, so that "nothing enabled" can be told
            // apart from "user rejected everywhere".
            boolean noEnabledAuthSource = true;
            for (Object obj : list) {
                ILdapInfo li = (ILdapInfo) obj;
                // The BCDB source is tried even when its enabled flag is off; any other source
                // must be enabled.
                if ((li.getIsEnabledAsBoolean())|| (li.getDisplayName().equals("BCDB"))) {
                	noEnabledAuthSource = false;
                    try {
                        info(String.format("[auth] Authentication Source '%s' Priority '%s'", li.getDisplayName(), li.getPriorityAsInt()));
                        result = authenticate(repo, p, li, tpName, userName, passwd, forInternal, getRights, userAuthAttr);
                        // indexOf finds the first element equal to li, so if the list holds the
                        // same entry twice, the lower index is stored.
                        result.setAuthSourceIndex(list.indexOf(li));
                        return result;
                    } catch (LdapAuthException ex) {
                        // Codes -1 and 0 mean the source itself failed (connection, settings,
                        // search), and the loop stops with code 0 rather than trying a
                        // lower-priority source.
                        if ((-1 == ex.getErrorCode())
                                || (0 == ex.getErrorCode())) {
                            ex.setErrorCode(0);
                            warn(String.format("[auth] Authentication Source '%s' failed", li.getDisplayName()), ex);
                            throw ex;
                        }
                        // Code 2 is a wrong password for a user that was found, so the next source
                        // is not asked to authenticate the same user.
                        if (2 == ex.getErrorCode()) {
                            warn(String.format("[auth] Authentication Source '%s' failed", li.getDisplayName()), ex);
                            throw ex;
                        }
                        // any other error code: try the next authentication source
                    }
                }
            }
            // An empty list throws earlier; this covers a list whose entries are all disabled and
            // none of which is BCDB, reported with the unavailable message.
            if(noEnabledAuthSource){
                throw new LdapAuthException(0, unavailable);
            }
        }

        // Reached only when every tried source answered with a code other than -1, 0 or 2, for
        // example code 1 for an unknown user; the exception carries code 1 and a null message.
        throw new LdapAuthException(1, null);
    }

    private static void checkAttr(DirContext initCtx, String searchDN, String filter) throws LdapAuthException {
        // Subtree search from the base DN; one match is enough, and the entries found are not
        // read.
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration answer = null;
        try {
            answer = initCtx.search(searchDN, filter, sc);
            // No match and a NamingException both end in code 0, so an empty or misconfigured
            // directory looks like an unreachable source rather than an unknown user.
            if (answer != null && answer.hasMore()) {
                return;
            } else {
                throw new LdapAuthException(0, unavailable);
            }
        } catch (NamingException e1) {
            throw new LdapAuthException(0, unavailable);
        }
    }

    private static IAuthResult authenticate(IRepository repo, IParticipant p, ILdapInfo li, String tpName,
            String userName, String passwd, boolean forInternal, boolean getRights,String userAuthAttr) throws LdapAuthException {
        IAuthResult result = null;
      
        String ldapUserName = userName;  
        // The display name alone picks the database path; any other name is handled as an LDAP
        // source.
        if (li.getDisplayName().equals("BCDB")) {
            // call the database implementation
            IUACStore us = repo.getUACStore();
            // passwd is dereferenced below for both paths, so callers must pass a non-null
            // password.
            IUser user = forInternal ? us.getInternalUser(userName)
                : us.getExternalUser(userName);

            String msg = "Failed to authenticate user: " + "Please make sure you input correct Partner ID, User Name and Password. All the values are case-sensitive.";
            if (user == null) {
                info(msg);
                throw new LdapAuthException(1, msg);
            }

            // For external users the stored user must belong to the resolved partner; the check is
            // skipped for internal users, where p is null.
            if (!forInternal && !p.getOidAsString().equals(user.getPartnerOid())) {
                info(msg);
                throw new LdapAuthException(1, msg);
            }

            // The supplied password is compared as a plain string, case-sensitively, with the
            // stored value; a mismatch is code 2, which stops multipleAuthenticate from trying
            // other sources.
            if (!passwd.equals(user.getPassword())) {
            	  msg = "Failed to authenticate user: " + "Please make sure you input correct Password.";
                info(msg);
                throw new LdapAuthException(2, msg);
            }

            // A database result always wraps the user record; the getRights flag is not used on
            // this path.
            result = new DbAuthResult(true, user);
        } else {
        
            // LDAP part
            ConnectionPrefs cp = getPrefs(li, repo);
            // Failure to create the manager is code -1; multipleAuthenticate turns it into 0 and
            // stops.
            ILDAPMgr mgr = null;
            try {
            	mgr = LDAPMgrFactory.getInstance(cp);
            } catch (Exception e1) {
            	 e1.printStackTrace();
                 String msg = "unkown error for user: username=" + userName + ", tpName=" + tpName;
                 info(msg, e1);
                 throw new LdapAuthException(-1, msg);
            }

            DirContext initCtx = null, dc = null;
            try {
                // The initial context is bound with the source's configured bind DN and password
                // from getPrefs, not with the user's credentials.
                initCtx = mgr.getInitContext();
            } catch (Exception e) {
                e.printStackTrace();
                String msg = "[Ldap] can't get initial context with connection=" + cp.toString();
                info(msg, e);
                throw new LdapAuthException(0, unavailable);
            }

            SearchResult userEntry = null;

            String baseDN = cp.getBaseDN();
            // Assumes the source has a search parameter set named searchParams; getPrefs tolerates
            // its absence, but this line and the ones below dereference it.
            ILdapSearchParam param = li.getSearchParamList().getLdapSearchParamByName("searchParams");
            String userNameAttr = param.getUserNameAttribute();
            String userFilter = param.getUserNameFilter();
            String userToGroupMapID = param.getUserToGroupMapID();

            Object obj = null;
            try {
                // Looking up the base DN confirms that the configured root exists before any
                // search is run.
                obj = initCtx.lookup(baseDN);
            } catch (NamingException e1) {
                mgr.close(initCtx);
                throw new LdapAuthException(0, unavailable);
            }
            if (obj == null) {
                mgr.close(initCtx);
                throw new LdapAuthException(0, unavailable);
            }
            try {
                // Three sanity searches: some entry has the user name attribute, the configured
                // user filter matches something, and some entry has the user-to-group attribute.
                // For example, with uid and memberOf they search (uid=*) and (memberOf=*). Any
                // empty answer fails the source with code 0.
                checkAttr(initCtx, baseDN, '(' + userNameAttr + "=*)");
                checkAttr(initCtx, baseDN, userFilter);
                checkAttr(initCtx, baseDN, '(' + userToGroupMapID + "=*)");
            } catch (LdapAuthException e) {
                mgr.close(initCtx);
                throw e;
            }

            // Name errors (the partner's organization node missing or an invalid DN) count as
            // "user not found", code 1, so the next source is tried; other errors are code 0 and
            // end the loop.
            try {
                userEntry = searchUser(repo, li, initCtx, tpName, ldapUserName,userAuthAttr);
                if (userEntry == null) {
                    String msg = "[Ldap] can't find user: username=" + ldapUserName + ", tpName=" + tpName;
                    info(msg);
                    throw new LdapAuthException(1, msg);
                }
            } catch (NameNotFoundException e) {
                String msg = "[Ldap] error when trying to search username=" + ldapUserName + ", tpName=" + tpName;
                info(msg, e);
                throw new LdapAuthException(1, msg);
            } catch (LdapAuthException e) {
                throw e;
            } catch (InvalidNameException e) {
                String msg = "[Ldap] error when trying to search username=" + ldapUserName + ", tpName=" + tpName;
                info(msg, e);
                throw new LdapAuthException(1, msg);
            } catch (Exception e) {
                e.printStackTrace();
                String msg = "[Ldap] error when trying to search username=" + ldapUserName + ", tpName=" + tpName;
                info(msg, e);
                throw new LdapAuthException(0, msg);
            } finally {
                // The admin context is closed here, on both the success and failure paths, before
                // the user bind opens a second connection.
                mgr.close(initCtx);
            }

            try {
                // Any exception from the user bind, including a rejected password, becomes code 2.
                dc = authenticate(mgr, userEntry, repo, li, tpName, passwd.toCharArray());
            } catch (Exception e) {
                e.printStackTrace();
                String msg = "Failed to authenticate user: " + "Please make sure you input correct Partner ID, User Name and Password. All the values are case-sensitive.";
                info(msg, e);
                throw new LdapAuthException(2, msg);
            } finally {
                // dc is null when the bind failed, so close receives null in that case.
                mgr.close(dc);
            }

            // With getRights the group membership read during the search becomes a rights map;
            // otherwise the result carries a null map.
            if (getRights) {
                try {
                    Map<String, String[]> rights2Search = getLdapGrpNames4InstalledProtocols(repo);
                    result = getAllRights4Ldap(repo, userEntry, li, rights2Search);
                } catch (Exception e) {
                    e.printStackTrace();
                    String msg = "[Ldap] error when trying to fetch rights for user: username=" + ldapUserName
                        + ", tpName=" + tpName;
                    info(msg, e);
                    throw new LdapAuthException(0, msg);
                }
            } else {
                result = new LdapAuthResult(true, null);
            }

        }
        return result;
    }

    @Deprecated
    private static IAuthResult getAllRights(IRepository repo, String tpName, String userName, boolean forInternal, String userAuthAttr)
            throws LdapAuthException {
        // Same system-property bypass as multipleAuthenticate.
        String bypass = System.getProperty("bc.extAuthen.bypass", "false");
        if ("true".equals(bypass)) {
            return new BypassAuthResult();
        }
        
        IAuthResult result = null;
        IServerInfo si = repo.getSystemStore().getServerInfo();
        // Single-source variant: only the default source for the user type is consulted.
        ILdapInfo li = forInternal ? si.getDefaultLdapInternal() : si.getDefaultLdapExternal();
        if (li == null) {
            String msg = "[DB] can't find default Authenticate Source setting";
            info(msg);
            throw new LdapAuthException(0, msg);
        }
        try {
            info(String.format("[auth] Authentication Source %s Priority %s", li.getDisplayName(), li.getPriorityAsInt()));
            result = getAllRights(repo, li, tpName, userName, forInternal, userAuthAttr);
        } catch (LdapAuthException ex) {
            // As in the deprecated authenticate, only -1 is raised to 0 before rethrowing.
            if (-1 == ex.getErrorCode()) {
                ex.setErrorCode(0);
            }

            throw ex;
        }
       
        return result;
    }

    private static IAuthResult getAllRights_Multiple(IRepository repo,
            String tpName, String userName, boolean forInternal, String userAuthAttr)
            throws LdapAuthException {
        String bypass = System.getProperty("bc.extAuthen.bypass", "false");
        if ("true".equals(bypass)) {
            return new BypassAuthResult();
        }
        
        IAuthResult result = null;
        IServerInfo si = repo.getSystemStore().getServerInfo();

        // Unlike multipleAuthenticate, every listed source is tried whatever its enabled flag.
        List<?> list = forInternal ? si.getLdapListInternal() : si.getLdapListExternal();
        if (list == null || list.size() <= 0) {
            String msg = "[DB] can't find Authentication Source setting";
            info(msg);
            throw new LdapAuthException(0, msg);
        } else {

            // The first source that returns a result wins; break leaves the loop with that result.
            for (Object obj : list) {
                ILdapInfo li = (ILdapInfo) obj;
                try {
                    info(String.format("[auth] Authentication Source '%s' Priority '%s'", li.getDisplayName(), li.getPriorityAsInt()));
                    result = getAllRights(repo, li, tpName, userName, forInternal, userAuthAttr);
                    break;
                } catch (LdapAuthException ex) {
                    // Only code -1 (manager creation failed) aborts the loop. Every other code,
                    // including 0 for an unreachable source, is logged and the next source is
                    // tried.
                    if (-1 == ex.getErrorCode()) {
                        ex.setErrorCode(0);

                        throw ex;
                    }
                    warn(String.format("[auth] Authentication Source '%s' failed", li.getDisplayName()), ex);
                    continue;
                }
            }
        }

        // Null when every source was skipped with an error; callers have to handle a null result.
        return result;
    }

    private static IAuthResult getAllRights(IRepository repo, ILdapInfo li, String tpName, String userName,
            boolean forInternal, String userAuthAttr) throws LdapAuthException {
        String ldapUserName = userName;  
        IAuthResult result = null;
        // Rights lookup without a password: the database path only checks that the user exists.
        if (li.getDisplayName().equals("BCDB")) {
            // call the database implementation
            IUACStore us = repo.getUACStore();
            // Unlike the authentication path, the partner ownership of an external user is not
            // checked here.
            IUser user = forInternal ? us.getInternalUser(userName)
                : us.getExternalUser(userName);

            if (user == null) {
                String msg = "[DB] can't find user: username=" + ldapUserName + ", tpName=" + tpName;
                info(msg);
                throw new LdapAuthException(1, msg);
            }

            result = new DbAuthResult(true, user);
        } else {
        	
            // This path skips the base DN lookup and the checkAttr sanity searches that
            // authentication runs.
            ConnectionPrefs cp = getPrefs(li, repo);
            ILDAPMgr mgr = null;
            try {
            	mgr = LDAPMgrFactory.getInstance(cp);
            } catch (Exception e1) {
            	 e1.printStackTrace();
                 String msg = "unkown error for user: username=" + userName + ", tpName=" + tpName;
                 info(msg, e1);
                 throw new LdapAuthException(-1, msg);
            }

            DirContext initCtx = null;
            try {
                initCtx = mgr.getInitContext();
            } catch (Exception e) {
                e.printStackTrace();
                String msg = "[Ldap] can't get initial context with connection=" + cp.toString();
                info(msg, e);
                throw new LdapAuthException(0, unavailable);
            }

            SearchResult userEntry = null;

            try {
                // Here any search error other than a missing name is code 0, which
                // getAllRights_Multiple still treats as "try the next source".
                userEntry = searchUser(repo, li, initCtx, tpName, ldapUserName,userAuthAttr);
                if (userEntry == null) {
                    String msg = "[Ldap] can't find user: username=" + ldapUserName + ", tpName=" + tpName;
                    info(msg);
                    throw new LdapAuthException(1, msg);
                }
            } catch (NameNotFoundException e) {
                String msg = "[Ldap] error when trying to search username=" + ldapUserName + ", tpName=" + tpName;
                info(msg, e);
                throw new LdapAuthException(1, msg);
            } catch (LdapAuthException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
                String msg = "[Ldap] error when trying to search username=" + ldapUserName + ", tpName=" + tpName;
                info(msg, e);
                throw new LdapAuthException(0, msg);
            } finally {
                // Closed before the rights are computed; getAllRights4Ldap works only on the
                // attributes already held in userEntry.
                mgr.close(initCtx);
            }

            try {
                // Rights come from the group values fetched with the user entry, matched against
                // names built from the installed protocols.
                Map<String, String[]> rights2Search = getLdapGrpNames4InstalledProtocols(repo);
                result = getAllRights4Ldap(repo, userEntry, li, rights2Search);
            } catch (Exception e) {
                e.printStackTrace();
                String msg = "[Ldap] error when trying to fetch rights for user: username=" + ldapUserName + ", tpName=" + tpName;
                info(msg, e);
                throw new LdapAuthException(0, msg);
            }

        }
        
        return result;
    }

    // ------------------------------------------------------------------------------------------
    // LDAP specific methods
    // ------------------------------------------------------------------------------------------
    public static ConnectionPrefs getPrefs(ILdapInfo li, IRepository repo) throws LdapAuthException {
        // Turns one source's stored settings into connection preferences for LDAPMgrFactory.
        String ldapHost = li.getHost();
        int ldapPort = li.getPortAsInt();
        String ldapBindDN = li.getBindDn();
        String ldapBindPwd = li.getPasswd();
        ILdapSearchParam param = li.getSearchParamList().getLdapSearchParamByName("searchParams");
        // Without a searchParams set the base DN stays empty rather than null.
        String baseDn = "";
        if (param != null) {
            baseDn = param.getBaseDn();
        }

        // A secure source switches the quality of protection from PLAIN to SSL and needs trusted
        // certificates.
        boolean useSecure = li.getIsSecureAsBoolean();
        String qos = "PLAIN";
        X509Certificate[] trustedCerts = null;
        if (useSecure) {
            qos = "SSL";

            // Passes in the current null array, which comes back unchanged when no certificate
            // matches, so the null check below catches a missing or unnamed certificate.
            trustedCerts = getLdapTrustedCert(li, repo, trustedCerts);

            if (trustedCerts == null) {
                String msg = "[invalid settings] Please select a valid Certificate when using secure connection.";
                info(msg);
                throw new LdapAuthException(0, msg);
            }
        }

        // The last constructor argument is passed as null.
        ConnectionPrefs cp = new ConnectionPrefs(ldapHost, ldapPort, ldapBindDN, ldapBindPwd, baseDn,
                qos, trustedCerts, null);
        String msg = "connecting to " + cp.toString();
        debug(msg);
        return cp;
    }

    private static X509Certificate[] getLdapTrustedCert(ILdapInfo li,
            IRepository repo, X509Certificate[] trustedCerts) {
        // Scans every credential of certificate type for an alias equal to the configured name,
        // comparing case-sensitively.
        String certName = li.getCertName();
        ICertificate cert = null;

        if (certName != null) {
            // The map is walked key by key instead of being read with get, and the first matching
            // alias stops the scan.
            Map mp = repo.getKeyStore().getCredentialsByType(BCCredentialType.CERTIFICATE);
            search: for (Iterator keyIterator = mp.keySet().iterator();keyIterator.hasNext();) {
                Object k = keyIterator.next();
                String alias = (String) k;
                if (alias.equals(certName)) {
                    cert = (ICertificate) mp.get(alias);
                    break search;
                }
            }
        }

        // With no matching certificate, the argument is returned as received.
        if (cert != null) {
            trustedCerts = cert.getTrustedCertificates();
        }
        return trustedCerts;
    }

    private static Map<String, String[]> getLdapGrpNames4InstalledProtocols(IRepository repo) {
        IServerProperties bcprops = repo.getSystemStore().getServerInfo().getBcProperties();
        // The separator joins protocol and right into the group name that is expected in the
        // directory; an empty or missing property falls back to $.
        String separator = (String) bcprops.getPropertyValue("bc.ldap.groupName.separator");
        if (StringUtils.isEmpty(separator)) {
            debug("hidden property [bc.ldap.groupName.separator] is empty or not found. use $ by default");
            separator = "$";
        }
        IOperationStore opStore = repo.getOperationStore();
        Map<String, String[]> mpp = new HashMap<String, String[]>();

        // Builds the lookup table from every installed protocol grammar and each access right it
        // allows.
        Map mp = opStore.getCompleteSetOfGrammars();
        for (Iterator itr = mp.values().iterator();itr.hasNext();) {
            IProtocolGrammar pg = (IProtocolGrammar) itr.next();
            String protocol = pg.getName();
            IProtocolSettingsMeta psm = pg.getProtocolSettingsMeta();
            String[] rights = psm.getAllowedAccessRights();
            for (String right : rights) {
                // For a protocol named P with right Read and separator $, the key is P$Read and
                // the value is {P, Read}; a repeated pair overwrites its key with equal data.
                String k = protocol + separator + right;
                mpp.put(k, new String[] { protocol, right });
            }
        }

         return mpp;
    }

    private static String getOrganizationDN(String userOrgAttr, String userOrg, String baseDn) {
        // The organization value is escaped as an RDN value, so an org attribute o, partner
        // "North, East" and base dc=ex give o=North\, East,dc=ex.
        String s = userOrgAttr + "=" + Rdn.escapeValue(userOrg) + "," + baseDn;

        return s;
    }

    private static String getUserFullDN(String uname, String uvalue, String userOrgAttr, String userOrg, String baseDn) {
        // Builds the user's bind DN one level below the organization node. With uid, user1, o,
        // partner P1 and base dc=ex it gives uid=user1,o=P1,dc=ex. This DN is built, not read from
        // the search result, so it matches only users stored directly under that node.
        String s = uname + "=" + Rdn.escapeValue(uvalue) + "," + userOrgAttr + "=" + Rdn.escapeValue(userOrg) + "," + baseDn;

        return s;
    }

    /**
     * Find a user's DN and groups he/she belong to
     *
     * @param repo used to get property settings on UI Server Properties
     * @param li LDAP connection info
     * @param ctxt DirContext
     * @param tpName used as the organization value of the search base
     * @param username
     * @return SearchResults for current user. If needs to do extra operations on it, the caller should make use of
     *         SearchResult, ctxt, and other information.
     * @throws NamingException
     */
    public static SearchResult searchUser(IRepository repo, ILdapInfo li, DirContext ctxt,
            String tpName, String username, String gtwy_userauthattr) throws NamingException {

        // Dereferences the searchParams set without a null check, so the source must define one.
        ILdapSearchParam param = li.getSearchParamList().getLdapSearchParamByName("searchParams");

        IServerProperties bcprops = repo.getSystemStore().getServerInfo().getBcProperties();

        // The organization attribute is a server-wide property, shared by every source.
        String userorgattr = (String) bcprops.getPropertyValue("bc.ldap.user.organization.attribute");
        String userFilter = param.getUserNameFilter();
        String usernameAttr = param.getUserNameAttribute();

        String baseDn = param.getBaseDn();

        // The search is rooted at the partner's organization node, so only users of that partner
        // are found.
        String searchBase = getOrganizationDN(userorgattr, tpName, baseDn);
        String userGrpMapId = param.getUserToGroupMapID();

        // Only the group attribute and the user name attribute are returned; authenticate and
        // getAllRights4Ldap read nothing else from the entry.
        String[] fetchAttr = new String[] {userGrpMapId, usernameAttr};

        // First tries the gateway attribute, for example a mail attribute holding a login alias,
        // against the supplied name.
        String userFilter1 = getSearchUserFilter(gtwy_userauthattr, username, userFilter); 
        SearchResult r = executeSearchSingleResult(ctxt, SearchControls.SUBTREE_SCOPE, searchBase, userFilter1,
                fetchAttr);
        
        // Falls back to the configured user name attribute only when the first search found
        // nothing; if several entries match, only the first is used.
        if (r == null) {
            
            userFilter1 = getSearchUserFilter(usernameAttr, username, userFilter);
            r = executeSearchSingleResult(ctxt, SearchControls.SUBTREE_SCOPE, searchBase, userFilter1,
                    fetchAttr);
        }
        
        return r;
    }

    private static String getSearchUserFilter(String usernameattr, String userName, String userSearchFilter) {
        // Combines the configured filter with an equality test. For example, filter
        // (objectClass=person), attribute uid and name a*b give
        // (&(objectClass=person)(uid=a\2ab)), so the name cannot widen the search.
        String res = "";
        
        // Note: here we do not automatically convert the attribute value to lower case,
        // so assume ldap account configuration doesn't have case-insensitive issue.
        
        res = "(&" + userSearchFilter + "(" + usernameattr + "=" + escapeFilterValue(userName) + "))";
        
        return res;
    }

    // Escapes the characters that have a special meaning inside an LDAP search filter value
    private static String escapeFilterValue(String value) {
        // A null value stays null; string concatenation in the caller then writes the text null
        // into the filter.
        if (value == null) {
            return null;
        }
        // Each special character becomes a backslash and its two hex digits, for example ( becomes
        // \28; all other characters, multi-byte ones included, are copied unchanged.
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Authenticate a user
     *
     * @param mgr a utility class to connect to LDAP server
     * @param userEntry user entity with attributes and name
     * @param repo used to get property settings on UI Server Properties
     * @param li LDAP connection info
     * @param tpName used as the organization value of the user's DN
     * @param userpwd
     * @return DirContext for current user
     * @throws NamingException
     */
    private static DirContext authenticate(ILDAPMgr mgr, SearchResult userEntry, IRepository repo, ILdapInfo li,
            String tpName, char[] userpwd) throws NamingException {
        // The DN rebuilt here must use the same organization property and base DN as searchUser,
        // or the bind targets a different entry from the one found.
        ILdapSearchParam param = li.getSearchParamList().getLdapSearchParamByName("searchParams");
        IServerProperties bcprops = repo.getSystemStore().getServerInfo().getBcProperties();
        String userorgattr = (String) bcprops.getPropertyValue("bc.ldap.user.organization.attribute");

        String usernameAttr = param.getUserNameAttribute();
        String baseDn = param.getBaseDn();
        // Both callers throw before reaching here when no entry is found, so this null return is
        // not reached from them.
        if (userEntry == null) {
            return null;
        }

        String userName = "";
        DirContext ctxt = null;
        // Reads the user name attribute that was returned by the search. This can differ from the
        // login name when the gateway attribute matched, and it is the value used in the DN.
        Attribute attr = userEntry.getAttributes().get(usernameAttr);
        if (attr != null) {
            userName = (String) attr.get();

            // Only the first value of the attribute is used, and it is cast to String.
            String principal = getUserFullDN(usernameAttr, userName, userorgattr, tpName, baseDn);
            debug("principal used to authenticate=" + principal);
            // The bind as this DN with the user's password is the password check; a failure
            // surfaces as an exception, which the caller turns into code 2.
            ctxt = mgr.connect(principal, userpwd);

            return ctxt;
        } else {
            // An entry without the user name attribute cannot be bound, and the caller maps this
            // to code 2.
            throw new RuntimeException("can't find attribute of User: " + usernameAttr);
        }
    }

    /**
     * Get current user's memberof
     *
     * @param repo used to get property settings on UI Server Properties
     * @param sr user entity with attributes and name
     * @param li LDAP connection info
     * @param rights2Search
     * @return
     * @throws NamingException
     */
    private static IAuthResult getAllRights4Ldap(IRepository repo, SearchResult sr, ILdapInfo li,
            Map<String, String[]> rights2Search) throws NamingException {
        IAuthResult result = null;
        IServerProperties bcprops = repo.getSystemStore().getServerInfo().getBcProperties();

        // When this server property is true, case-insensitively, group membership is not read and
        // every right is treated as granted.
        String bypassGrpMembership = (String) bcprops.getPropertyValue("bc.ldap.group.membership.bypass");
        if ("true".equalsIgnoreCase(bypassGrpMembership)){
            info("As configured in BC properties, skipping memberof check (the access rights) for LDAP...");
            result = new BypassAuthResult();
            return result;
        }
        
        // Names the RDN attribute from which the group name is read in each membership DN; it
        // defaults to CN.
        String grpNameAttr = (String) bcprops.getPropertyValue("bc.ldap.group.membership.groupNameAttr");
        if (StringUtils.isEmpty(grpNameAttr)) {
            debug("hidden property [bc.ldap.group.membership.groupNameAttr] is empty or not found. use CN by default");
            grpNameAttr = "CN";
        }

        ILdapSearchParam param = li.getSearchParamList().getLdapSearchParamByName("searchParams");
        String userGrpMapId = param.getUserToGroupMapID();

        Map<String, Map<String, String>> rightsMap = null;
        String memberAttr = userGrpMapId;
        // Reads the user-to-group attribute fetched by searchUser; when it is absent the result
        // carries a null map rather than an empty one.
        Attribute memberOf = sr.getAttributes().get(memberAttr);
        if (memberOf != null) {

            rightsMap = new HashMap<String, Map<String, String>>();
            // Each value is a group DN. For example CN=P$Read,OU=Groups,DC=ex gives the name
            // P$Read, which maps to protocol P, right Read.
            for (Enumeration e1 = memberOf.getAll();e1.hasMoreElements();) {
                String unprocessedGroupDN = e1.nextElement().toString();
                String unprocessedGroupCN = getCN(grpNameAttr, unprocessedGroupDN);
                // Groups whose names match no installed protocol and right are ignored.
                if (rights2Search.containsKey(unprocessedGroupCN)) {
                    String[] data = rights2Search.get(unprocessedGroupCN);
                    String protocol = data[0];
                    String right = data[1];
                    debug("hit protocol=" + protocol + ", right=" + right);
                    // Builds protocol to a set of rights, stored as a map from each right to
                    // itself, so membership in the same group twice adds nothing new.
                    Map<String, String> list = rightsMap.get(protocol);
                    if (list == null) {
                        list = new HashMap<String, String>();
                        rightsMap.put(protocol, list);
                    }
                    list.put(right, right);
                }
            }
        }

        // The result always reports success; the rights map may be empty, or null if the attribute
        // was missing.
        result = new LdapAuthResult(true, rightsMap);
        return result;
    }

    private static String getCN(String grpNameAttr, String cnName) {
        // Extracts the value of the first occurrence of grpNameAttr in a DN.
        debug("cnName=[" + cnName + "]");
        cnName = cnName.trim();
        grpNameAttr = grpNameAttr.trim();
        String result = null;
        // The match ignores case, so CN, cn and Cn are all found; it finds the first occurrence
        // anywhere in the string, not only at the start.
        int pos1 = cnName.toUpperCase().indexOf(grpNameAttr.toUpperCase());
        // Looks for the equals sign after the attribute name; when pos1 is -1 this result is
        // discarded by the check below.
        int pos2 = cnName.indexOf('=', pos1 + grpNameAttr.length());
        // With cn=Admins,ou=G the name starts at index 0, the equals sign is at index 2, and the
        // value runs to the comma at index 9, giving Admins.
        if (pos1 != -1 && pos2 != -1 && pos2 > pos1) {
            // With no comma after the value, the value is the rest of the string, as when the
            // group DN has a single RDN.
            int pos3 = cnName.indexOf(',', pos2 + 1);
            if (pos3 == -1) {
                result = cnName.substring(pos2 + 1);
            } else {
                result = cnName.substring(pos2 + 1, pos3);
            }
            return result.trim();
        } else {
            info("something wrong passing the value of the memberof attribute and find the group name based on grpNameAttr="
                + grpNameAttr + ", cnName=" + cnName);
            // When the attribute cannot be found, the trimmed DN itself is returned, so it can
            // still match a rights key only if the whole string equals one.
            return cnName;
        }
    }

    private static NamingEnumeration executeSearch(DirContext ctx, int searchScope, String searchBase,
            String searchFilter, String[] attributes) throws NamingException {
        // A null attribute list leaves the JNDI default, which returns all attributes.
        SearchControls searchCtls = new SearchControls();
        if (attributes != null) {
            searchCtls.setReturningAttributes(attributes);
        }

        // Scope is one of the SearchControls constants; the callers here use only SUBTREE_SCOPE.
        searchCtls.setSearchScope(searchScope);
        NamingEnumeration result = ctx.search(searchBase, searchFilter, searchCtls);
		return result;
	}

    private static SearchResult executeSearchSingleResult(DirContext ctx, int searchScope,
            String searchBase, String searchFilter, String[] attributes) throws NamingException {
		// Takes only the first match; further matching entries are ignored and the enumeration is
		// left open.
		NamingEnumeration result = executeSearch(ctx, searchScope, searchBase, searchFilter, attributes);
		SearchResult sr = null;
		// Returns null when nothing matched, which searchUser uses to trigger its fallback filter.
		if (result.hasMoreElements()) {
			sr = (SearchResult) result.next();
		}

		return sr;
	}
    
}
