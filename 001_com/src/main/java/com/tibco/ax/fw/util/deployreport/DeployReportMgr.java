/*
 * Builds a deployment report for one application's active deployment configuration and writes it
 * as XML or as HTML. Its data comes from the admin domain and its deployment configuration, from
 * the configuration repository's system store, and from the archive's "Global Variables"
 * descriptor. Private get* builders each fill one section of an ApplicationType, and the public
 * getDeploymentInfo* methods call all ten in a fixed order. createXML then turns the filled object
 * into a JDOM document through the create*Sec methods. The fields m_domain and m_deployConfig must
 * be set before any builder runs, and repository is opened lazily by getRepo when still null.
 */
package com.tibco.ax.fw.util.deployreport;

import com.tibco.administrator.UserContextManager;
import com.tibco.archive.ApplicationArchive;
import com.tibco.archive.ServiceArchive;
import com.tibco.archive.helpers.NameValuePairs;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IFtpTransport;
import com.tibco.ax.fw.cfg.common.IFtpsTransport;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsCaTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.ISmtpTransport;
import com.tibco.ax.fw.cfg.common.ISshFtpTransport;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.impl.om.OmUserAuthContext;
import com.tibco.ax.fw.impl.routing.pub.PublicRouteEntry;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.dd.bw.BwCheckpoint;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.ContainerConfiguration;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.Machine;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.ServiceContainerBinding;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.UserContext;
import com.tibco.pof.util.ConvertText;
import com.tibco.security.ObfuscationEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;
import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.ProcessingInstruction;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Each public report method rebuilds every section from scratch on each call, so repeated calls
 * reread the domain and repository; only the repository handle is kept between calls.
 */
public class DeployReportMgr {
	
	
	/**
	 * Most builders dereference this without a null check, so report generation throws
	 * NullPointerException when it is null.
	 */
	private DeploymentConfiguration m_deployConfig;
	/**
	 * Used to list application configurations and to supply the domain name written to the report.
	 */
	private MutableAdminDomain m_domain;
	/**
	 * Once non-null, getRepo returns it unchanged for every later repository read in this
	 * instance.
	 */
	private IRepository repository;
	/**
	 * Holds the four bc.repo.db.* JDBC settings that getRepo validates; the repository and test
	 * paths start it as a copy of the JVM system properties.
	 */
	private Properties deploymentProps;
	
    /**
     * Matched with case-sensitive equals against application configuration names when locating the
     * deployment configuration and the application parameters.
     */
    private static final String PROP_BC_APP_NAME = "BusinessConnect";
    
    /**
     * getDeploymentType returns literals equal to these two strings, and getPublicSmartRouting and
     * getAppService compare its result against them with equals.
     */
    static final String SINGLE_SERVER = "Single Server Mode";
    static final String DUAL_DMZ_SERVER = "Dual Firewall DMZ Mode";
    
    /**
     * Deployment configuration property holding the comma-separated smart-route IDs; each ID
     * becomes one cluster in the report.
     */
    public static final String SMARTROUTE_IDS = "bc.psr.routeids";
    /**
     * Joined with a trimmed route ID to build the property key for that cluster's fault tolerance
     * group value, e.g. ID r1 gives the key SMARTROUTE_IDPREFIX + "r1".
     */
    public static final String SMARTROUTE_IDPREFIX = "bc.psr.routeprefix.";
    public static final String SMARTROUTE_SPLIT = ",";
    
    /**
     * Written into report values when data is absent, and used as the starting content of several
     * StringBuffers, where it adds nothing.
     */
    public static final String UNKNOWN = "";
    
    /**
     * Property keys for the admin domain connection; within this class only the name, user and
     * password keys are written, all by testLoadDomainParams.
     */
    public static final String PROP_COMMON_CONFIG = "bc.appmanage.common.config";
    public static final String PROP_DOMAIN_NAME = "bc.appmanage.domain.name";
    public static final String PROP_DOMAIN_CRED = "bc.appmanage.domain.cred";
    public static final String PROP_DOMAIN_USER = " bc.appmanage.domain.userid";
    public static final String PROP_DOMAIN_PWD = "bc.appmanage.domain.password";
	
	/**
	 * Takes every field from the caller. repository stays null until getRepo opens one from the
	 * bc.repo.db.* entries in deploymentProps, which must then all be present and non-blank.
	 */
	public DeployReportMgr(DeploymentConfiguration config, MutableAdminDomain m_domain, Properties deploymentProps) {
		m_deployConfig = config;
		this.m_domain = m_domain;
		this.deploymentProps = deploymentProps;
	}
	
	/**
	 * Leaves every field null; main fills them through the test helpers before building any
	 * section.
	 */
	public DeployReportMgr() {
		
	}
	/**
	 * Starts from a snapshot of system properties, then iniForAdmin overwrites the JDBC entries
	 * and resolves the domain. The repository passed in must be non-null, because loadJDBCParams
	 * dereferences it immediately.
	 */
	public DeployReportMgr(IRepository repository) {
		this.repository = repository;
		deploymentProps = new Properties();
		deploymentProps.putAll(System.getProperties());
		iniForAdmin();
	}
    
	/**
	 * The steps depend on each other in order: loadJDBCParams needs repository, and
	 * getDeploymentConfiguration reads the m_domain assigned just before it.
	 */
	private void iniForAdmin() {
		//need to load jdbc params and application config
		loadJDBCParams();
		m_domain = AdministrationDomain.getMutableDomain(UserContextManager.getCurrentUserContext());
		m_deployConfig = getDeploymentConfiguration();
	}
	
    /**
     * Returns the cached repository, or builds one. It checks driver, URL, user and password in
     * that order and throws on the first null or blank value, then opens the configuration
     * repository for edit and caches the handle. A constructor failure is rethrown as a new
     * Exception carrying only its message.
     */
    private IRepository getRepo() throws Exception {
        if (repository == null) {
            String configJdbcDriver = getDeploymentProp("bc.repo.db.driver");
            String configJdbcUrl = getDeploymentProp("bc.repo.db.url");
            String configUser = getDeploymentProp("bc.repo.db.user");
            String configPassword = getDeploymentProp("bc.repo.db.password");

            if (isEmpty(configJdbcDriver)) {
                throw new Exception("Missing JDBC driver to establish configuration store connection");
            }
            if (isEmpty(configJdbcUrl)) {
                throw new Exception("Missing JDBC url to establish configuration store connection");
            }
            if (isEmpty(configUser)) {
                throw new Exception("Missing JDBC database user to establish configuration store connection");
            }
            if (isEmpty(configPassword)) {
                throw new Exception("Missing JDBC database password to establish configuration store connection");
            }

            // Static switch set before the repository is constructed; main makes the same call
            // before anything else.
            ConfigurationRepository.setWantsPeerUpdates(false);
            com.tibco.ax.fw.cfg.factory.ConfigurationRepository cr = null;
            try {
                cr = new ConfigurationRepository(getConfigJDBCProps(configJdbcDriver, configJdbcUrl, configUser, configPassword));
            } catch (Exception e) {
                throw new Exception("Error establising repo connection. " + e.getMessage());
            }
            // The context is given access on the pattern "*" with both boolean flags set, and
            // openForEdit then uses that context for the edit session.
            OmUserAuthContext authContxt = new OmUserAuthContext("dummy", "dummy");
            authContxt.setAccess("*", true, true);
            repository = cr.openForEdit(authContxt);
        }
        return repository;
    }
    
    /**
     * Treats null, "" and whitespace-only strings alike, e.g. "  " counts as empty while " x "
     * does not.
     */
    private static boolean isEmpty(String str) {
        if (str == null || str.trim().length() == 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Repackages the four values under the same keys getRepo read them from, so the repository
     * constructor receives a Properties holding only these entries.
     */
    private Properties getConfigJDBCProps(String configJdbcDriver, String configJdbcUrl, String configUser, String configPassword) {
    	Properties jdbcProps = new Properties();
        jdbcProps.put("bc.repo.db.driver", configJdbcDriver);
        jdbcProps.put("bc.repo.db.url", configJdbcUrl);
        jdbcProps.put("bc.repo.db.user", configUser);
        jdbcProps.put("bc.repo.db.password", configPassword);
        return jdbcProps;
    }	
    
    
    
    
	
    /**
     * Copies driver, URL, user and password from the runtime JDBC settings in the system store
     * into deploymentProps. On this path repository is already set, so getRepo returns it without
     * reading these entries. Properties.setProperty throws NullPointerException if any of the four
     * values is null.
     */
    private void loadJDBCParams() {
		IJdbcInfo jdbcInfo = repository.getSystemStore().getServerInfo().getMonAndLog().getRuntime().getJdbcInfo();
		setDeploymentProp("bc.repo.db.driver", jdbcInfo.getJdbcDriver());
		setDeploymentProp("bc.repo.db.url", jdbcInfo.getJdbcUrl());
		setDeploymentProp("bc.repo.db.user", jdbcInfo.getUsername());
		setDeploymentProp("bc.repo.db.password", jdbcInfo.getPasswordAsString());
	
    }
    
    /**
     * Delegates to Properties.setProperty, which throws NullPointerException on a null value.
     */
    private void setDeploymentProp(String prop, String value){
    	deploymentProps.setProperty(prop, value);
    }
    
    /**
     * Returns null for an absent key, which the isEmpty checks in getRepo then treat as missing.
     */
    private String getDeploymentProp(String prop){
    	return (String)deploymentProps.get(prop);
    }   
    
    /**
     * Fixed local connection settings used only by main. The driver class is loaded to register
     * it; a load failure is printed, and the four properties are still set afterwards.
     */
    private void testLoadJDBCParams() {
    	String driver = "com.mysql.jdbc.Driver";
    	String url = "jdbc:mysql://localhost:3306/tibco2";
    	String uid = "root";
    	String pwd = "root";
    	try{
    		Class.forName(driver);
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	setDeploymentProp("bc.repo.db.driver", driver);
		setDeploymentProp("bc.repo.db.url", url);
		setDeploymentProp("bc.repo.db.user", uid);
		setDeploymentProp("bc.repo.db.password", pwd);
    }
	
    /**
     * Test 
     */
    private void testLoadDomainParams() throws Exception {
        
        // Replaces any earlier deploymentProps with a fresh copy of system properties, so entries
        // set before this call are discarded.
        deploymentProps = new Properties();
        deploymentProps.putAll((System.getProperties()));

        // The name is a non-empty literal, so the exception branch is not taken. The name is
        // stored both as a deployment property and as a JVM-wide system property.
        String domainName = "test";//"-domain"
            if (StringUtils.isEmpty(domainName)) {
            	throw new Exception("Admin domain name (-domain) cannot be empty.");
            } else {
                setDeploymentProp(PROP_DOMAIN_NAME, domainName);
                System.setProperty("TIBCO_DOMAIN_NAME", domainName);
            }

		// These are JVM-wide system properties, set before testInitDomainHandle creates the domain
		// handle.
		System.setProperty("TIBCO_HOME", "C:/tibco");
		System.setProperty("TIBCO_BC_HOME", "C:/tibco/bc/5.2");
		System.setProperty("TIBCO_DOMAIN_HOME","C:/tibco/tra/5.5/../domain");
		System.setProperty("TIBCO_TRA_HOME", "C:/tibco/tra/5.5");
        

        String user = "1";//--username
        if (!StringUtils.isEmpty(user)) {
            setDeploymentProp(PROP_DOMAIN_USER, user);
        }

        String pw = "1";//-password
        if (!StringUtils.isEmpty(pw)) {
        	setDeploymentProp(PROP_DOMAIN_PWD, pw);
        }
         

        // Both values are non-empty literals, so this check passes; it requires user and password
        // together when no credential file is given.
        if (StringUtils.isEmpty(user) || StringUtils.isEmpty(pw)) {
            throw new Exception("Either cred file or user/pw must be specified for admin domain.");
        }
    }
    
    
    /**
     * Builds a user context, either from a credential file or from the deployment user and
     * password properties, and checks that it authenticates. It then opens the mutable domain and
     * resolves the deployment configuration, storing both in the fields every builder reads.
     */
    private MutableAdminDomain testInitDomainHandle() throws Exception {
        System.out.println("begin initDomainHandle");
        UserContext ctx = null;
        // Empty path, so the else branch that reads the deployment properties is the one taken.
        String credFile = "";//PROP_DOMAIN_CRED  omit
        if (!StringUtils.isEmpty(credFile)) {
        	Properties props = new Properties();
        	//load property
        	try {
				// Any failure to read the file is replaced by a fixed message without the original
				// cause.
				props.load(new FileInputStream(credFile));
			} catch (Exception e) {
				throw new Exception("Error loading credential file");
			}
			 //user,password
			String domainUser = props.getProperty("user");
			String domainPassword = props.getProperty("pw");
            if (StringUtils.isEmpty(domainUser)) {
                throw new Exception("Admin domain user name is not specified in credential file.");
            }
            if (StringUtils.isEmpty(domainPassword)) {
                throw new Exception("Admin domain password is not specified in credential file.");
            }
            
            
            // "#!" must be tested before "#" because every "#!" value also starts with "#". A "#!"
            // value is converted by ConvertText. A single-"#" value has the mark stripped, goes
            // through the security engine call, and is decoded as UTF-8. Any other value leaves
            // ctx null, which the check below rejects.
            if (domainPassword.startsWith("#!")) {
            	 ctx = new UserContext(domainUser, new PasswordCredential(ConvertText.convertFrom(domainPassword)));
            } else if (domainPassword.startsWith("#")) {
                byte[] enc1 = ObfuscationEngine.DeObfuscate(domainPassword.substring(1).getBytes());
				domainPassword = new String(enc1, "UTF-8");
				ctx = new UserContext(domainUser, new PasswordCredential(domainPassword.toCharArray()));
            }
            
           
        } else {
        	String domainUser = getDeploymentProp(PROP_DOMAIN_USER);
        	String domainPassword = getDeploymentProp(PROP_DOMAIN_PWD);
            // Reads the same keys testLoadDomainParams wrote; a missing password throws
            // NullPointerException at toCharArray.
            ctx = new UserContext(domainUser, new PasswordCredential(domainPassword.toCharArray()));
        }

        // An AuthenticationException from isAuthenticated is reported as an authentication
        // failure. Any other exception goes to the second handler and is reported as a connection
        // failure with its message appended. That includes the one thrown just above for a null or
        // unauthenticated context.
        try {
            if (ctx == null || !ctx.isAuthenticated()) {
                throw new Exception("Could not authenticate admin userid/password.");
            }
        } catch (AuthenticationException ex) {
            throw new Exception("Could not authenticate admin userid/password.\n" + ex.getMessage());
        } catch (Exception ex) {
            throw new Exception("Could not connect to the specified domain.\n" + ex.getMessage());
        }
        // getDeploymentConfiguration reads m_domain, so the domain has to be assigned first.
        m_domain = AdministrationDomain.getMutableDomain(ctx);
        m_deployConfig = getDeploymentConfiguration();
        System.out.println("end initDomainHandle");        
        return m_domain;
    }    
    
    /**
     * Picks the application configuration named PROP_BC_APP_NAME and returns its active deployment
     * configuration. It returns null when no application configuration has that name.
     */
    private DeploymentConfiguration getDeploymentConfiguration(){
    	List lst = m_domain.getAllApplicationConfigurations();
		Iterator itr = lst.iterator();
		ApplicationConfiguration ac = null;
		DeploymentConfiguration dc = null;
		// After the loop ac holds the match or, when nothing matched, the last element. The name
		// is therefore checked again below.
		while(itr.hasNext()){
			ac = (ApplicationConfiguration)itr.next();
			if(PROP_BC_APP_NAME.equals(ac.getName())){
				break;
			}
		}
		// An empty list leaves ac null, and the method then returns null.
		if(ac != null && PROP_BC_APP_NAME.equals(ac.getName())){
			dc = ac.getActiveDeploymentConfiguration();
		}
		return dc;
    }

	
	/**
	 * Fills five pairs, in the order Name, Version, Description, Creation Date, Owner, from the
	 * configured application archive. createAppArchiveSec writes them in this list order. A null
	 * archive or creation date throws NullPointerException, which the catch rethrows unchanged.
	 */
	private ApplicationArchiveType getAppArchive() throws Exception{
		System.out.println("begin getAppArchive...");
		ApplicationArchiveType appArchive = new ApplicationArchiveType();
		appArchive.setDisplayName("Application Archive");
		
		NameValuePair packName = new NameValuePair();
		NameValuePair packVersion = new NameValuePair();
		NameValuePair packDescription = new NameValuePair();
		NameValuePair packCreateDate = new NameValuePair();
		NameValuePair packOwner = new NameValuePair();
		
		packName.setName("Package Name");
		packVersion.setName("Package Version");
		packDescription.setName("Package Description");
		packCreateDate.setName("Package Creation Date");
		packOwner.setName("Package Owner");
		
		try{
			ApplicationArchive archive = this.m_deployConfig.getConfiguredApplicationArchive();
			packName.setValue(archive.getName());
			packVersion.setValue(archive.getVersion());
			packDescription.setValue(archive.getDescription());
			packCreateDate.setValue(archive.getCreationDate().toString());
			packOwner.setValue(archive.getOwner());
		
		}catch(Exception e){
			throw e;
		}
		
		
		appArchive.getNVPair().add(packName);
		appArchive.getNVPair().add(packVersion);
		appArchive.getNVPair().add(packDescription);
		appArchive.getNVPair().add(packCreateDate);
		appArchive.getNVPair().add(packOwner);
		System.out.println("end getAppArchive");
		return appArchive;
	}
	
	/**
	 * Name, description and contact come from the application configuration matched by
	 * PROP_BC_APP_NAME, while the deployment name comes from m_deployConfig.
	 */
	private ApplicationParametersType getAppParams() throws Exception{
		System.out.println("begin getAppParams...");
		ApplicationParametersType appArchiveParams = new ApplicationParametersType();
		appArchiveParams.setDisplayName("Application Parameters");
		
		NameValuePair paramName = new NameValuePair();
		NameValuePair paramDeployName = new NameValuePair();
		NameValuePair paramDescription = new NameValuePair();
		NameValuePair paramContact = new NameValuePair();
		
		paramName.setName("Name");
		paramDeployName.setName("Deployment Name");
		paramDescription.setName("Description");
		paramContact.setName("Contact");
		
		try{
			
			// Repeats the application lookup done in getDeploymentConfiguration. When no
			// application has that name, the four pairs keep their names without
			// values.
			List lst = m_domain.getAllApplicationConfigurations();
			Iterator itr = lst.iterator();
			ApplicationConfiguration ac = null;
			while(itr.hasNext()){
				ac = (ApplicationConfiguration)itr.next();
				if(PROP_BC_APP_NAME.equals(ac.getName())){
					break;
				}
			}		
			
			if(ac != null && PROP_BC_APP_NAME.equals(ac.getName())){
				paramName.setValue(ac.getName());
				paramDeployName.setValue(this.m_deployConfig.getName());
				paramDescription.setValue(ac.getDescription());
				paramContact.setValue(ac.getContact());
			}
				
		}catch(Exception e){
			throw e;
		}		
		
		
		appArchiveParams.getNVPair().add(paramName);
		appArchiveParams.getNVPair().add(paramDeployName);
		appArchiveParams.getNVPair().add(paramDescription);
		appArchiveParams.getNVPair().add(paramContact);
		System.out.println("end getAppParams");
		return appArchiveParams;
	}	
	
	
	/**
	 * Decides the mode by service name alone. Any service configuration named exactly "Interior
	 * Server.par" gives the dual DMZ string; otherwise, including an empty list, it gives the
	 * single server string.
	 */
	private String getDeploymentType() throws Exception{
		
		//if there is interior service, it's dual server dmz mode else single server mode
		List lst = m_deployConfig.getServiceConfigurations();
		for(int i=0;i<lst.size();i++){
			ServiceConfiguration sc = (ServiceConfiguration)lst.get(i);
			if(sc.getName().equals("Interior Server.par") ){				
				return "Dual Firewall DMZ Mode";
			}						
		}
		return "Single Server Mode";
	}
	
	/**
	 * Concatenates every service configuration name, each followed by two spaces, e.g. services
	 * A.par and B.par give "A.par  B.par  ". An empty list gives the empty string.
	 */
	private String getBWName() throws Exception{
		
		List lst = m_deployConfig.getServiceConfigurations();
		StringBuffer buf = new StringBuffer();
		buf.append(UNKNOWN);
		try {
			for (int i = 0; i < lst.size(); i++) {
				ServiceConfiguration sc = (ServiceConfiguration) lst.get(i);
				buf.append(sc.getName());
				buf.append("  ");
			}
		} catch (Exception e) {
			throw e;
		}
				
		return buf.toString();
		
	}
	
	
	 /**
	  * Walks every service archive's "Advanced" descriptors and skips any that are not
	  * BwCheckpoint. For each checkpoint it appends either the shared checkpoint database path or
	  * "Local File", then a comma. Two archives, one shared and one local, give
	  * "/Gateway/Shared/Engine/CheckpointDatabase,Local File,".
	  */
	 private String getBwCheckPointConfig() throws Exception{
		Iterator itr;
		StringBuffer buf = new StringBuffer();
		buf.append(UNKNOWN);
		try{			
			ApplicationArchive archive = m_deployConfig.getConfiguredApplicationArchive();
			List lst = archive.getServiceArchives();
			itr = lst.iterator();
			ServiceArchive ac = null;
			while(itr.hasNext()){				
				ac = (ServiceArchive)itr.next();			
				List descripList = ac.getDeploymentDescriptorsByTabName("Advanced");
				Iterator itrDes = descripList.iterator();
				while(itrDes.hasNext()){
					Object obj = itrDes.next();
					if(obj instanceof BwCheckpoint){
						BwCheckpoint ck = (BwCheckpoint)obj;
						if(ck.isUseSharedResource()){
							buf.append("/Gateway/Shared/Engine/CheckpointDatabase");
						}else{
							buf.append("Local File");
						}
						buf.append(",");
					}
				}
				
			}
		}catch(Exception e){
			throw e;
		}
		return buf.toString();
	}
	
	/**
	 * Wraps getDeploymentType in a single pair named "Application Mode"; createAppModeSec writes
	 * it without an NVPair wrapper.
	 */
	private NameValuePair getMode() throws Exception{
		System.out.println("begin getMode...");
		NameValuePair appMode = new NameValuePair();
		appMode.setName("Application Mode");
		try{
			appMode.setValue(getDeploymentType());
		}catch(Exception e){
			throw e;
		}
		System.out.println("begin getMode");
		return appMode;		
	}
	
	/**
	 * Single pair whose value is the name of the admin domain held in m_domain.
	 */
	private NameValuePair getDomainName() throws Exception{
		System.out.println("begin getDomainName...");
		NameValuePair appDomainName = new NameValuePair();
		appDomainName.setName("Doamin Name");
		try{
			appDomainName.setValue(this.m_domain.getName());
			
		}catch(Exception e){
			throw e;
		}
		System.out.println("begin getDomainName");
		return appDomainName;		
	}
	
	/**
	 * Builds DMZ and interior groups, each ordered Service, Network, Daemon Host, Daemon Port. DMZ
	 * values come from the DMZ-outbound transport only when the repository reports the DMZ as
	 * deployed; otherwise they are empty strings. Interior values are read from the
	 * interior-outbound transport in both cases.
	 */
	private InterCommunicationSettingsType getInterCommunicationSettings() throws Exception{
		System.out.println("begin getInterCommunicationSettings...");
		InterCommunicationSettingsType interComSettings = new InterCommunicationSettingsType();
		interComSettings.setDisplayName("InterComponent Communication Settings");
		
		ServiceDaemonType dmzSettings = new ServiceDaemonType();
		dmzSettings.setDisplayName("DMZ Settings");
		NameValuePair dmzService = new NameValuePair();
		NameValuePair dmzNetwork = new NameValuePair();
		NameValuePair dmzHost = new NameValuePair();
		NameValuePair dmzPort = new NameValuePair();
		dmzService.setName("Service");
		dmzNetwork.setName("Network");
		dmzHost.setName("Daemon Host");
		dmzPort.setName("Daemon Port");
		
		ServiceDaemonType interiorSettings = new ServiceDaemonType();
		interiorSettings.setDisplayName("Interior Settings");
		NameValuePair interiorService = new NameValuePair();
		NameValuePair interiorNetwork = new NameValuePair();
		NameValuePair interiorHost = new NameValuePair();
		NameValuePair interiorPort = new NameValuePair();
		interiorService.setName("Service");
		interiorNetwork.setName("Network");
		interiorHost.setName("Daemon Host");
		interiorPort.setName("Daemon Port");

		try{
			// Every repository access goes through getRepo. The first such call in a report may
			// open the connection, and later calls reuse the cached handle.
			boolean dmzDeployed = this.getRepo().getSystemStore().getServerInfo().getIntercomponentsInfo().getDmzDeployed();
			if(dmzDeployed){
				ITibrvTransport dmzRV = this.getRepo().getSystemStore().getServerInfo().getIntercomponentsInfo().getDmzOutToMsh();
				dmzService.setValue(dmzRV.getService());
				dmzNetwork.setValue(dmzRV.getNetwork());
				dmzHost.setValue(dmzRV.getDaemonHost());
				dmzPort.setValue(dmzRV.getDaemonPort());
			}else{
				dmzService.setValue("");
				dmzNetwork.setValue("");
				dmzHost.setValue("");
				dmzPort.setValue("");
			}
			
			ITibrvTransport inteirorRV = this.getRepo().getSystemStore().getServerInfo().getIntercomponentsInfo().getMshOutToDmz();
			interiorService.setValue(inteirorRV.getService());
			interiorNetwork.setValue(inteirorRV.getNetwork());
			interiorHost.setValue(inteirorRV.getDaemonHost());
			interiorPort.setValue(inteirorRV.getDaemonPort());
		}catch(Exception e){
			throw e;
		}			
		
		dmzSettings.getNVPair().add(dmzService);
		dmzSettings.getNVPair().add(dmzNetwork);
		dmzSettings.getNVPair().add(dmzHost);
		dmzSettings.getNVPair().add(dmzPort);
		
		interiorSettings.getNVPair().add(interiorService);
		interiorSettings.getNVPair().add(interiorNetwork);
		interiorSettings.getNVPair().add(interiorHost);
		interiorSettings.getNVPair().add(interiorPort);
		
		interComSettings.setDMZSettings(dmzSettings);
		interComSettings.setInteriorSettings(interiorSettings);
		System.out.println("end getInterCommunicationSettings");		
		return interComSettings;
	}
	
	
	/**
	 * Reads the same eight values from the archive's "Global Variables" descriptor instead of the
	 * repository. Each pair gets a value only when its key exists. Any exception is printed and
	 * swallowed, so the section is still returned with whatever values were set.
	 */
	private InterCommunicationSettingsType getInterCommunicationSettings_old(){
		System.out.println("begin getInterCommunicationSettings");
		InterCommunicationSettingsType interComSettings = new InterCommunicationSettingsType();
		interComSettings.setDisplayName("InterComponent Communication Settings");
		
		ServiceDaemonType dmzSettings = new ServiceDaemonType();
		dmzSettings.setDisplayName("DMZ Settings");
		NameValuePair dmzService = new NameValuePair();
		NameValuePair dmzNetwork = new NameValuePair();
		NameValuePair dmzHost = new NameValuePair();
		NameValuePair dmzPort = new NameValuePair();
		dmzService.setName("Service");
		dmzNetwork.setName("Network");
		dmzHost.setName("Daemon Host");
		dmzPort.setName("Daemon Port");
		
		ServiceDaemonType interiorSettings = new ServiceDaemonType();
		interiorSettings.setDisplayName("Interior Settings");
		NameValuePair interiorService = new NameValuePair();
		NameValuePair interiorNetwork = new NameValuePair();
		NameValuePair interiorHost = new NameValuePair();
		NameValuePair interiorPort = new NameValuePair();
		interiorService.setName("Service");
		interiorNetwork.setName("Network");
		interiorHost.setName("Daemon Host");
		interiorPort.setName("Daemon Port");

		try{
			ApplicationArchive archive = this.m_deployConfig.getConfiguredApplicationArchive();
			NameValuePairs globalVariables = (NameValuePairs) archive.getDeploymentDescriptorByName(
			    NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE,
			    "Global Variables");
			
			if(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/dmz/service") != null)
				dmzService.setValue(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/dmz/service").getValue());
			
			if(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/dmz/network") != null)
				dmzNetwork.setValue(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/dmz/network").getValue());
			
			if(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/dmz/daemon") != null)
				dmzHost.setValue(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/dmz/daemon").getValue());
			
			if(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/dmz/daemon") != null)
				dmzPort.setValue(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/dmz/daemon").getValue());
			
			
			if(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/msh/service") != null)
				interiorService.setValue(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/msh/service").getValue());
			
			if(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/bmh/network") != null)
				interiorNetwork.setValue(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/bmh/network").getValue());
			
			if(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/bmh/daemon") != null)
				interiorHost.setValue(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/bmh/daemon").getValue());
			
			if(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/bmh/daemon") != null)
				interiorPort.setValue(globalVariables.getNameValuePair("gatewayProperties/transports/Intercomponent/bmh/daemon").getValue());
		}catch(Exception e){
			e.printStackTrace();
		}			
		
		dmzSettings.getNVPair().add(dmzService);
		dmzSettings.getNVPair().add(dmzNetwork);
		dmzSettings.getNVPair().add(dmzHost);
		dmzSettings.getNVPair().add(dmzPort);
		
		interiorSettings.getNVPair().add(interiorService);
		interiorSettings.getNVPair().add(interiorNetwork);
		interiorSettings.getNVPair().add(interiorHost);
		interiorSettings.getNVPair().add(interiorPort);
		
		interComSettings.setDMZSettings(dmzSettings);
		interComSettings.setInteriorSettings(interiorSettings);
		System.out.println("end getInterCommunicationSettings");		
		return interComSettings;
	}	
	
	/**
	 * Combines archive global variables with one repository flag. The large-file location and the
	 * shared and local temporary directories are set only when their keys exist. The file copy
	 * server host:port is read only when the DMZ is deployed and is set to an empty string
	 * otherwise.
	 */
	private InterAdvanceSettingsType getInterAdvanceSettings() throws Exception{
		System.out.println("begin getInterAdvanceSettings...");
		InterAdvanceSettingsType interAdSettings = new InterAdvanceSettingsType();
		interAdSettings.setDisplayName("Interior Advance Settings");
		
		IASDMZSettingsType dmzSettings = new IASDMZSettingsType();
		dmzSettings.setDisplayName("DMZ Settings");
		NameValuePair dmzLargeFile = new NameValuePair();
		NameValuePair dmzCopyServer = new NameValuePair();
		dmzLargeFile.setName("Large File Location (for HTTP,HTTPS,HTTPSCA Transports)");
		dmzCopyServer.setName("File Copy Server Host:Port");
		
		IASInteriorSettingsType interiorSettings = new IASInteriorSettingsType();
		interiorSettings.setDisplayName("Interior Settings");
		NameValuePair interiorShareDir = new NameValuePair();
		NameValuePair interiorLocalDir = new NameValuePair();
		interiorShareDir.setName("Shared Temporary Directory");
		interiorLocalDir.setName("Local Temporary Directory");
		
		try{
			ApplicationArchive archive = this.m_deployConfig.getConfiguredApplicationArchive();
			NameValuePairs globalVariables = (NameValuePairs) archive.getDeploymentDescriptorByName(NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE, 	"Global Variables");
			
			if(globalVariables.getNameValuePair("gatewayProperties/transports/public/largeFileLocation") != null)
				dmzLargeFile.setValue(globalVariables.getNameValuePair("gatewayProperties/transports/public/largeFileLocation").getValue());
			
			boolean dmzDeployed = this.getRepo().getSystemStore().getServerInfo().getIntercomponentsInfo().getDmzDeployed();
			if(dmzDeployed){
				if(globalVariables.getNameValuePair("gatewayProperties/server/fcpHostPort") != null)
					dmzCopyServer.setValue(globalVariables.getNameValuePair("gatewayProperties/server/fcpHostPort").getValue());
			}else{
				dmzCopyServer.setValue("");
			}
			
			if(globalVariables.getNameValuePair("gatewayProperties/server/bc.shared.dir") != null)
				interiorShareDir.setValue(globalVariables.getNameValuePair("gatewayProperties/server/bc.shared.dir").getValue());
			
			if(globalVariables.getNameValuePair("gatewayProperties/server/bc.local.tmp") != null)
				interiorLocalDir.setValue(globalVariables.getNameValuePair("gatewayProperties/server/bc.local.tmp").getValue());
			
		}catch(Exception e){
			throw e;
		}
		
		dmzSettings.getNVPair().add(dmzLargeFile);
		dmzSettings.getNVPair().add(dmzCopyServer);
		interiorSettings.getNVPair().add(interiorShareDir);
		interiorSettings.getNVPair().add(interiorLocalDir);
		
		interAdSettings.setDMZSettings(dmzSettings);
		interAdSettings.setInteriorSettings(interiorSettings);
		System.out.println("end getInterAdvanceSettings");			
		return interAdSettings;
	}
	
	/**
	 * Reads each DMZ transport by its BCTransportType name from the repository and records enabled
	 * flags, ports and, for email and file, polling settings. Each result is cast to the interface
	 * for that type, so a transport of another type under that name raises ClassCastException.
	 * Booleans and longs become text such as "true" or "30".
	 */
	private PublicTransportParametersType getPublicTransportParams() throws Exception{
		System.out.println("begin getPublicTransportParams...");
		PublicTransportParametersType publicTransportParams = new PublicTransportParametersType();
		publicTransportParams.setDisplayName("Public Transport Parameters");
		
		
		//HTTPCA
		EnablePortType httpSCASettings = new EnablePortType();
		httpSCASettings.setDisplayName("HTTPSCA");
		
		//HTTPS
		EnablePortType httpSSettings = new EnablePortType();
		httpSSettings.setDisplayName("HTTPS");
		
		//HTTP
		EnablePortType httpSettings = new EnablePortType();
		httpSettings.setDisplayName("HTTP");
		
		//Email
		EamilType emailSettings = new EamilType();
		emailSettings.setDisplayName("Email(POPS)");
		
		//File
		FileType fileSettings = new FileType();
		fileSettings.setDisplayName("File");
		
		//FTP
		EnableType ftpSettings = new EnableType();
		ftpSettings.setDisplayName("FTP");
		
		//FTPS		
		EnableType ftpsSettings = new EnableType();
		ftpsSettings.setDisplayName("FTPS");
		
		//SSHFTP
		EnableType sshftpSettings = new EnableType();
		sshftpSettings.setDisplayName("SSHFTP");
		
		
		NameValuePair httpscaEnabled = new NameValuePair();
		NameValuePair httpscaPort = new NameValuePair();
		httpscaEnabled.setName("Enabled");
		httpscaPort.setName("Port");
		try{
			// Each transport lookup repeats the full getRepo chain; only the first call in a
			// report can open the connection.
			IHttpsCaTransport t = (IHttpsCaTransport)this.getRepo().getSystemStore().getServerInfo().getDmzInfo().getTransportByName(BCTransportType.HTTPSCA.toString());
			httpscaEnabled.setValue(Boolean.valueOf(t.isEnabled()).toString());
			httpscaPort.setValue(t.getPort());
		}catch(Exception e){
			throw e;
		}	
		
		NameValuePair httpsEnabled = new NameValuePair();
		NameValuePair httpsPort = new NameValuePair();
		httpsEnabled.setName("Enabled");
		httpsPort.setName("Port");
		try{
			IHttpsTransport t = (IHttpsTransport)this.getRepo().getSystemStore().getServerInfo().getDmzInfo().getTransportByName(BCTransportType.HTTPS.toString());
			httpsEnabled.setValue(Boolean.valueOf(t.isEnabled()).toString());
			httpsPort.setValue(t.getPort());
		}catch(Exception e){
			throw e;
		}			
		
		NameValuePair httpEnabled = new NameValuePair();
		NameValuePair httpPort = new NameValuePair();
		httpEnabled.setName("Enabled");
		httpPort.setName("Port");
		try{
			IHttpTransport t = (IHttpTransport)this.getRepo().getSystemStore().getServerInfo().getDmzInfo().getTransportByName(BCTransportType.HTTP.toString());
			httpEnabled.setValue(Boolean.valueOf(t.isEnabled()).toString());
			httpPort.setValue(t.getPort());
		}catch(Exception e){
			throw e;
		}			
		
		NameValuePair emailEnabled = new NameValuePair();
		NameValuePair emailServer = new NameValuePair();
		NameValuePair emailPollingInterval = new NameValuePair();
		emailEnabled.setName("Enabled");
		emailServer.setName("POP3 Server");
		emailPollingInterval.setName("Polling Interval(seconds)");
		try{
			ISmtpTransport s = (ISmtpTransport)this.getRepo().getSystemStore().getServerInfo().getDmzInfo().getTransportByName(BCTransportType.SMTP.toString());
			emailEnabled.setValue(Boolean.valueOf(s.isEnabled()).toString());
			emailServer.setValue(s.getPop3());
			emailPollingInterval.setValue(Long.valueOf(s.getPollingInterval()).toString());
		}catch(Exception e){
			throw e;
		}			
		
		NameValuePair fileEnabled = new NameValuePair();
		NameValuePair fileToMonitor = new NameValuePair();
		NameValuePair filePollingInterval = new NameValuePair();
		NameValuePair fileDeleteFiles = new NameValuePair();
		NameValuePair fileErrorDir = new NameValuePair();
		NameValuePair fileServer = new NameValuePair();
		NameValuePair fileNetwork = new NameValuePair();
		NameValuePair fileDaemon = new NameValuePair();
		NameValuePair fileActivationInterval = new NameValuePair();
		NameValuePair fileHeartbeatInterval = new NameValuePair();		
		fileEnabled.setName("Enable File Poller");
		fileToMonitor.setName("File to Monitor");
		filePollingInterval.setName("Polling Interval(Seconds)");
		fileDeleteFiles.setName("Delete Files after Processing");
		fileErrorDir.setName("Directory to Place Error Files");
		fileServer.setName("Service");
		fileNetwork.setName("Network");
		fileDaemon.setName("Daemon");
		fileActivationInterval.setName("Activation Interval(Seconds)");
		fileHeartbeatInterval.setName("Heartbeat Interval(Seconds)");
		try{
			// The file section mixes two sources. Enable flag, monitored directory, polling
			// interval, delete flag and error directory come from the repository transport. The
			// five RvFT pairs come from archive global variables and keep no value when a key is
			// absent.
			IFileTransport f =(IFileTransport) this.getRepo().getSystemStore().getServerInfo().getDmzInfo().getTransportByName(BCTransportType.FILE.toString());
			fileEnabled.setValue(Boolean.valueOf(f.isEnabled()).toString());
			fileToMonitor.setValue(f.getDirToMonitor());
			filePollingInterval.setValue(Long.valueOf(f.getPollingInterval()).toString());
			fileDeleteFiles.setValue(Boolean.valueOf(f.getDeleteFileFlag()).toString());
			fileErrorDir.setValue(f.getErrorDir());
			
			ApplicationArchive archive = this.m_deployConfig.getConfiguredApplicationArchive();
			NameValuePairs globalVariables = (NameValuePairs) archive.getDeploymentDescriptorByName(	NameValuePairs.DEPLOYMENT_DESCRIPTOR_TYPE,"Global Variables");
			
			if(globalVariables.getNameValuePair("gatewayProperties/server/RvFT/DMZ/service") != null)
				fileServer.setValue(globalVariables.getNameValuePair("gatewayProperties/server/RvFT/DMZ/service").getValue());
			
			if(globalVariables.getNameValuePair("gatewayProperties/server/RvFT/DMZ/network") != null)
				fileNetwork.setValue(globalVariables.getNameValuePair("gatewayProperties/server/RvFT/DMZ/network").getValue());
			
			if(globalVariables.getNameValuePair("gatewayProperties/server/RvFT/DMZ/daemon") != null)
				fileDaemon.setValue(globalVariables.getNameValuePair("gatewayProperties/server/RvFT/DMZ/daemon").getValue());
			
			if(globalVariables.getNameValuePair("gatewayProperties/server/RvFT/DMZ/activationInterval") != null)
				fileActivationInterval.setValue(globalVariables.getNameValuePair("gatewayProperties/server/RvFT/DMZ/activationInterval").getValue());
			
			if(globalVariables.getNameValuePair("gatewayProperties/server/RvFT/DMZ/heartbeatInterval") != null)
				fileHeartbeatInterval.setValue(globalVariables.getNameValuePair("gatewayProperties/server/RvFT/DMZ/heartbeatInterval").getValue());
			
			
		}catch(Exception e){
			throw e;
		}			
		
		NameValuePair ftpEnabled = new NameValuePair();
		ftpEnabled.setName("Enabled");
		try{
			IFtpTransport f = (IFtpTransport)this.getRepo().getSystemStore().getServerInfo().getDmzInfo().getTransportByName(BCTransportType.FTP.toString());
			ftpEnabled.setValue(Boolean.valueOf(f.isEnabled()).toString());			
		}catch(Exception e){
			throw e;
		}	
		
		NameValuePair ftpsEnabled = new NameValuePair();
		ftpsEnabled.setName("Enabled");
		try{
			IFtpsTransport f = (IFtpsTransport)this.getRepo().getSystemStore().getServerInfo().getDmzInfo().getTransportByName(BCTransportType.FTPS.toString());
			ftpsEnabled.setValue(Boolean.valueOf(f.isEnabled()).toString());			
		}catch(Exception e){
			throw e;
		}			
		
		NameValuePair sshftpEnabled = new NameValuePair();
		sshftpEnabled.setName("Enabled");
		try{
			ISshFtpTransport f = (ISshFtpTransport)this.getRepo().getSystemStore().getServerInfo().getDmzInfo().getTransportByName(BCTransportType.SSHFTP.toString());
			sshftpEnabled.setValue(Boolean.valueOf(f.isEnabled()).toString());			
		}catch(Exception e){
			throw e;
		}		
		
		// FTP, FTPS and SSHFTP hold one pair each through setNVPair, while the other transports
		// hold lists. createPublicTransportParametersSec mirrors this by writing a single NVPair
		// element for those three.
		httpSCASettings.getNVPair().add(httpscaEnabled);
		httpSCASettings.getNVPair().add(httpscaPort);
		
		httpSSettings.getNVPair().add(httpsEnabled);
		httpSSettings.getNVPair().add(httpsPort);
		
		httpSettings.getNVPair().add(httpEnabled);
		httpSettings.getNVPair().add(httpPort);
		
		emailSettings.getNVPair().add(emailEnabled);
		emailSettings.getNVPair().add(emailServer);
		emailSettings.getNVPair().add(emailPollingInterval);
		
		fileSettings.getNVPair().add(fileEnabled);
		fileSettings.getNVPair().add(fileToMonitor);
		fileSettings.getNVPair().add(filePollingInterval);
		fileSettings.getNVPair().add(fileDeleteFiles);
		fileSettings.getNVPair().add(fileErrorDir);
		fileSettings.getNVPair().add(fileServer);
		fileSettings.getNVPair().add(fileNetwork);
		fileSettings.getNVPair().add(fileDaemon);
		fileSettings.getNVPair().add(fileActivationInterval);
		fileSettings.getNVPair().add(fileHeartbeatInterval);
		
		ftpSettings.setNVPair(ftpEnabled);
		ftpsSettings.setNVPair(ftpsEnabled);
		sshftpSettings.setNVPair(sshftpEnabled);
		
		publicTransportParams.setHTTPCA(httpSCASettings);
		publicTransportParams.setHTTPS(httpSSettings);
		publicTransportParams.setHTTP(httpSettings);
		publicTransportParams.setEmail(emailSettings);
		publicTransportParams.setFile(fileSettings);
		publicTransportParams.setFTP(ftpSettings);
		publicTransportParams.setFTPS(ftpsSettings);
		publicTransportParams.setSSHFTP(sshftpSettings);
		System.out.println("end getPublicTransportParams");
		return publicTransportParams;
	}	
	
	
	/**
	 * Produces one cluster per ID in the SMARTROUTE_IDS deployment property, but only in dual DMZ
	 * mode. In single server mode, or when the property is absent, one cluster is produced with
	 * every value UNKNOWN. Route details come from all public route entries in the repository,
	 * keyed by ID.
	 */
	private PublicSmartRoutingType getPublicSmartRouting()throws Exception{
		System.out.println("begin getPublicSmartRouting...");
		PublicSmartRoutingType routing = new PublicSmartRoutingType();
		routing.setDisplayName("Public Smart Routing");
		
		ClustersType clusters = new ClustersType();
		clusters.setDisplayName("Clusters");
		
		int clusterCount = 1;

		
		String deploymentType = null;
		boolean singleServerDeployment = true;
		try{
			deploymentType = getDeploymentType();
		}catch(Exception e){
			throw e;
		}
		
		String[] idList = null;
		// Example: ",r1, r2" loses its leading comma to become "r1, r2" and splits into "r1" and "
		// r2", giving two clusters. Every use below trims the ID, so the space is harmless.
		if (deploymentType != null && deploymentType.equals(DUAL_DMZ_SERVER)) {
			try{								
					String ids = m_deployConfig.getProperty(SMARTROUTE_IDS);
					if(ids != null){
					if(ids.startsWith(SMARTROUTE_SPLIT)){
						ids = ids.substring(1);
					}
					idList = ids.split(SMARTROUTE_SPLIT);
					if(idList.length == 0){
						clusterCount = 1;
					}else if(idList.length > 0){
						clusterCount = idList.length;
					}
					}
			}catch(Exception e){
				throw e;
			}
		}	
		
		
		
		// Maps each route ID to its transport name, human-readable rule and enabled text. Null
		// entries are skipped, and a later entry with the same ID replaces the earlier one.
		HashMap smartRoutingList = new HashMap();
		try{
			Map allEntry = this.getRepo().getSystemStore().getPublicSmartRouteClient().getAllEntries();
			
			Collection entryList =  allEntry.values();
			Iterator itrEntry = entryList.iterator();
			while(itrEntry.hasNext()){
				PublicRouteEntry srEntry =null;
				srEntry = (PublicRouteEntry)itrEntry.next();
				if(srEntry != null){
					SmartRouting sr = new SmartRouting();
					sr.setName(srEntry.getID());
					sr.setTransport(srEntry.getBCTransportType().toString());
					sr.setRule(srEntry.toHumanReadable());
					sr.setEnabled(Boolean.valueOf(srEntry.isEnabled()).toString());
					
					smartRoutingList.put(srEntry.getID(), sr);					
				}
					
			}
			
			
		}catch(Exception e){
			throw e;
		}			
		
		// Each cluster gets six pairs in fixed order: Name, Public Transport, Rule, Enabled, Fault
		// tolerance group, Service Instances. Transport, rule and enabled fall back to UNKNOWN
		// when the trimmed ID has no route entry.
		ClusterType[] cluster = new ClusterType[clusterCount];
		for(int i=0;i<clusterCount;i++){
			cluster[i] = new ClusterType();
			cluster[i].setDisplayName("Cluster");
			
			NameValuePair clusterName = new NameValuePair();
			clusterName.setName("Name");
			if (idList != null ){
				clusterName.setValue(idList[i].trim());
			}else{
				clusterName.setValue(UNKNOWN);
			}
			
			NameValuePair clusterTransport = new NameValuePair();
			clusterTransport.setName("Public Transport");
			if (idList != null  && idList[i]!= null && smartRoutingList.get(idList[i].trim()) != null){
				clusterTransport.setValue(((SmartRouting)smartRoutingList.get(idList[i].trim())).getTransport());
			}else{
				clusterTransport.setValue(UNKNOWN);
			}
			
			NameValuePair clusterRule = new NameValuePair();
			clusterRule.setName("Rule");
			if (idList != null  && idList[i]!= null && smartRoutingList.get(idList[i].trim()) != null){
				clusterRule.setValue(((SmartRouting)smartRoutingList.get(idList[i].trim())).getRule());
			}else{
				clusterRule.setValue(UNKNOWN);
			}
			
			NameValuePair clusterEnabled = new NameValuePair();
			clusterEnabled.setName("Enabled");
			if (idList != null  && idList[i]!= null && smartRoutingList.get(idList[i].trim()) != null){
				clusterEnabled.setValue(((SmartRouting)smartRoutingList.get(idList[i].trim())).getEnabled());
			}else{
				clusterEnabled.setValue(UNKNOWN);
			}
			
			NameValuePair clusterFTGroup = new NameValuePair();
			clusterFTGroup.setName("Fault tolerance group");
			if (idList != null ){
				// The group value is the deployment property SMARTROUTE_IDPREFIX plus the trimmed
				// ID. The same value is handed to getServiceInstanceFromFTGroup to list the
				// bindings in those groups.
				clusterFTGroup.setValue(m_deployConfig.getProperty(SMARTROUTE_IDPREFIX + idList[i].trim()));
			}else{
				clusterFTGroup.setValue(UNKNOWN);
			}
			
			NameValuePair clusterServiceInstance = new NameValuePair();
			clusterServiceInstance.setName("Service Instances");
			if (idList != null ){
				clusterServiceInstance.setValue(this.getServiceInstanceFromFTGroup(m_deployConfig.getProperty(SMARTROUTE_IDPREFIX + idList[i].trim())));
			}else{
				clusterServiceInstance.setValue(UNKNOWN);
			}
			
			
			
			cluster[i].getNVPair().add(clusterName);
			cluster[i].getNVPair().add(clusterTransport);
			cluster[i].getNVPair().add(clusterRule);
			cluster[i].getNVPair().add(clusterEnabled);
			cluster[i].getNVPair().add(clusterFTGroup);
			cluster[i].getNVPair().add(clusterServiceInstance);
			
			clusters.getCluster().add(cluster[i]);
				
		
			
		}
		
		routing.setClusters(clusters);
		System.out.println("end getPublicSmartRouting");	
		return routing;
	}
	
	
	/**
	 * Reads the JMS transport and two RV transports from the repository's intercomponent settings.
	 * The outbound RV transport supplies the RV and RVCM pairs, and the inbound one supplies only
	 * the RVCMQ name. The outbound file pooler pairs receive names but no values here.
	 */
	private PrivateProcessType getPrivateProcess()throws Exception{
		System.out.println("begin getPrivateProcess...");
		PrivateProcessType privateProcess = new PrivateProcessType();
		privateProcess.setDisplayName("Private Process");
		//JMS
		JMSType jms = new JMSType();
		jms.setDisplayName("JMS");
		NameValuePair jmsURL = new NameValuePair();
		jmsURL.setName("JNDI Context URL");
		
		//PPRV
		PPRVType ppRV = new PPRVType();
		ppRV.setDisplayName("RV");
		//RV
		ServiceDaemonType rv = new ServiceDaemonType();
		rv.setDisplayName("RV");
		NameValuePair rvService = new NameValuePair();
		NameValuePair rvNetwork = new NameValuePair();
		NameValuePair rvHost = new NameValuePair();
		NameValuePair rvPort = new NameValuePair();
		
		rvService.setName("Service");
		rvNetwork.setName("Network");
		rvHost.setName("Daemon Host");
		rvPort.setName("Daemon Port");
		
		//RVCM
		RVCMType rvcm = new RVCMType();
		rvcm.setDisplayName("RVCM");
		NameValuePair cmPrefix = new NameValuePair();
		NameValuePair ledgerFileLocation = new NameValuePair();
		NameValuePair cmPostfix = new NameValuePair();
		NameValuePair listeners = new NameValuePair();
		
		cmPrefix.setName("CM Application Name Prefix");
		ledgerFileLocation.setName("Ledger File Location");
		cmPostfix.setName("CM Ledger File Name Postfix");
		listeners.setName("Initiator/Reponder Listeners");
		
		//RVCMQ
		RVCMQType rvcmq = new RVCMQType();
		rvcmq.setDisplayName("RVCMQ");
		NameValuePair rvcmqName = new NameValuePair();
		rvcmqName.setName("CMQ Name");
		
		//OutBoundFilePooler
		OutBoundFilePoolerType outBoundFilePoller = new OutBoundFilePoolerType();
		outBoundFilePoller.setDisplayName("OutBound File Pooler");
		NameValuePair monitorDir = new NameValuePair();
		NameValuePair errorDir = new NameValuePair();
		monitorDir.setName("Directory to Monitor");
		errorDir.setName("Directory to Place Error Files");
		
		
		try{
			// getBmhOutToPrivProc returns a transport for the requested type, so each cast has to
			// match the BCTransportType passed in.
			IJmsTransport ppJms = (IJmsTransport)this.getRepo().getSystemStore().getServerInfo().getIntercomponentsInfo().getBmhOutToPrivProc(BCTransportType.JMS);
			jmsURL.setValue(ppJms.getJndiContextUrl());
			
		}catch(Exception e){
			throw e;
		}			
		
		try{
			  ITibrvTransport ppTibrv = (ITibrvTransport)this.getRepo().getSystemStore().getServerInfo().getIntercomponentsInfo().getBmhOutToPrivProc(BCTransportType.TIBRV);
			  ITibrvTransport ppIntoBCTibrv = (ITibrvTransport)this.getRepo().getSystemStore().getServerInfo().getIntercomponentsInfo().getPrivProcIntoBmh(BCTransportType.TIBRV);
			  rvService.setValue(ppTibrv.getService());
			  rvNetwork.setValue(ppTibrv.getNetwork());
			  rvHost.setValue(ppTibrv.getDaemonHost());
			  rvPort.setValue(ppTibrv.getDaemonPort());
			  
			  cmPrefix.setValue(ppTibrv.getQualifiedCMName());
			  ledgerFileLocation.setValue(ppTibrv.getCmLedgerFileDir());
			  cmPostfix.setValue(ppTibrv.getCmLedger());
			  listeners.setValue(ppTibrv.getCmPrereqs());
			  
			  rvcmqName.setValue(ppIntoBCTibrv.getQualifiedCMName());
			 
			  
		}catch(Exception e){
			throw e;
		}	
		
		jms.setNVPair(jmsURL);
		
		rv.getNVPair().add(rvService);
		rv.getNVPair().add(rvNetwork);
		rv.getNVPair().add(rvHost);
		rv.getNVPair().add(rvPort);
		ppRV.setRV(rv);
		
		rvcm.getNVPair().add(cmPrefix);
		rvcm.getNVPair().add(ledgerFileLocation);
		rvcm.getNVPair().add(cmPostfix);
		rvcm.getNVPair().add(listeners);
		ppRV.setRVCM(rvcm);
		
		rvcmq.setNVPair(rvcmqName);
		ppRV.setRVCMQ(rvcmq);
		
		outBoundFilePoller.getNVPair().add(monitorDir);
		outBoundFilePoller.getNVPair().add(errorDir);
		
		
		privateProcess.setJMS(jms);
		privateProcess.setPPRV(ppRV);
		privateProcess.setOutBoundFilePooler(outBoundFilePoller);
		System.out.println("end getPrivateProcess");
		return privateProcess;
	}

	
	
	/**
	 * Builds the service section in three parts: BW names with checkpoint repositories, one
	 * binding per non-null service container binding, and fault tolerance groups shaped by the
	 * deployment mode.
	 */
	private ServiceType getAppService() throws Exception{
		System.out.println("begin getAppService...");
		ServiceType appService = new ServiceType();
		appService.setDisplayName("Service");
		NameValuePair bwName = new NameValuePair();
		NameValuePair checkPointRepo = new NameValuePair();
		bwName.setName("BW Name");
		checkPointRepo.setName("Checkpoint Data Repository");		
		
		try{
			bwName.setValue(this.getBWName());
			checkPointRepo.setValue(this.getBwCheckPointConfig());
		}catch(Exception e){
			throw e;
		}
		
		
		// bindingCount is raised to 1 when there are no bindings, so the array is never empty. The
		// loop still stops once i reaches the list size, so an empty list yields a Bindings
		// element with no Binding children.
		int bindingCount = 0;
		ArrayList containerBindings = new ArrayList();
		List lst = m_deployConfig.getServiceContainerBindings();
		Iterator itr = lst.iterator();
		while(itr.hasNext()){
			ServiceContainerBinding serviceContainerBinding = null;
			serviceContainerBinding = (ServiceContainerBinding)itr.next();
			if(serviceContainerBinding != null){
				bindingCount++;
				containerBindings.add(serviceContainerBinding);				
			}					
		}	
		
		if(bindingCount == 0){
			bindingCount = 1;
		}
		
		//Bindings
		BindingsType bindings = new BindingsType();
		bindings.setDisplayName("Bindings");
		BindingType[] binding = new BindingType[bindingCount];
		for(int i=0;i<bindingCount;i++){			
			if(i >= containerBindings.size()){
				break;
			}
			ServiceContainerBinding containerBinding=(ServiceContainerBinding)containerBindings.get(i);
			binding[i] = new BindingType();
			binding[i].setDisplayName("Binding");
			
			NameValuePair bindingName = new NameValuePair();
			bindingName.setName("Binding Name");
			bindingName.setValue(containerBinding.getName());

			// machine name is resolved by matching the binding's application info against the configured machines
			NameValuePair machine = new NameValuePair();
			machine.setName("Machine");
			machine.setValue(getMachineFromAppinfo(containerBinding.getApplicationInfo()));
			
			
			//java
			JavaType bindingJava = new JavaType();
			bindingJava.setDisplayName("Java");
			NameValuePair preClassPath = new NameValuePair();
			preClassPath.setName("Prepend to Classpath");
			preClassPath.setValue(containerBinding.getPrependToClassPath());
			
			NameValuePair appendClassPath = new NameValuePair();
			appendClassPath.setName("Append to Classpath");
			appendClassPath.setValue(containerBinding.getAppendToClassPath());
			
			// Sizes stay UNKNOWN unless a container configuration with the binding's name exists.
			// The int values become text, e.g. 256 becomes "256".
			String iniHeap = UNKNOWN;
			String maxheap = UNKNOWN;
			String stack = UNKNOWN;
			try{
				// heap and stack sizes come from the container configuration, which may be absent
				ContainerConfiguration containerCfg=this.m_deployConfig.getContainerConfigurationByName(containerBinding.getName());
				if(containerCfg != null){
					iniHeap =Integer.valueOf(containerCfg.getInitialJVMHeapSize()).toString();
					maxheap =Integer.valueOf(containerCfg.getMaximumJVMHeapSize()).toString();
					stack =Integer.valueOf(containerCfg.getJVMThreadStackSize()).toString();
				}
				
			}catch(Exception e){
				throw e;
			}
			NameValuePair iniHeapSize = new NameValuePair();
			iniHeapSize.setName("Initial Heap Size(MB)");
			iniHeapSize.setValue(iniHeap);
			
			NameValuePair maxHeapSize = new NameValuePair();
			maxHeapSize.setName("Maximum Heap Size(MB)");
			maxHeapSize.setValue(maxheap);
			
			NameValuePair stackSize = new NameValuePair();
			stackSize.setName("Java Thread Stack Size(MB)");
			stackSize.setValue(stack);
			
			bindingJava.getNVPair().add(preClassPath);
			bindingJava.getNVPair().add(appendClassPath);
			bindingJava.getNVPair().add(iniHeapSize);
			bindingJava.getNVPair().add(maxHeapSize);
			bindingJava.getNVPair().add(stackSize);
			
			binding[i].getNVPair().add(bindingName);
			binding[i].getNVPair().add(machine);
			binding[i].setJava(bindingJava);
			
			bindings.getBinding().add(binding[i]);
			
		}
		
		//FT groups
		String deploymentType = null;
		boolean singleServerDeployment = true;
		try{
			deploymentType = getDeploymentType();
		}catch(Exception e){
			throw e;
		}
		
		FTGroupsType ftGroups = new FTGroupsType();
		ftGroups.setDisplayName("FT Groups");
		int groupCount = 1;
		String gName = UNKNOWN;
		String gMachine = UNKNOWN;
		StringBuffer gMachineBuffer = new StringBuffer();
		gMachineBuffer.append(UNKNOWN);
		String gService = UNKNOWN;
		String gNetwork = UNKNOWN;
		String gHost = UNKNOWN;
		String gPort = UNKNOWN;
		ArrayList interiorContainerBindings = new ArrayList();
		//service level in service container bindings
		if (deploymentType != null && deploymentType.equals(SINGLE_SERVER)) {
			try{
				// The group name is the service property bc.ft.group.name. The machine is every
				// binding's machine joined with trailing commas, e.g. "hostA,hostB,", and a
				// binding with no matching machine contributes just ",".
				ServiceConfiguration cfg =	m_deployConfig.getServiceConfigurationByName("Single Server.par");
				gName = cfg.getProperty("bc.ft.group.name");
				
				Collection col = cfg.getServiceContainerBindings();
				Iterator itrCol = col.iterator();
				while(itrCol.hasNext()){
					ServiceContainerBinding serviceContainerBinding = null;
					serviceContainerBinding = (ServiceContainerBinding)itrCol.next();
					if(serviceContainerBinding != null){
						gMachineBuffer.append(getMachineFromAppinfo(serviceContainerBinding.getApplicationInfo()));
						gMachineBuffer.append(",");
					}
				}	
				gMachine = gMachineBuffer.toString();
				gService = cfg.getProperty("Bus.FtDefault.Service");
				gNetwork = cfg.getProperty("Bus.FtDefault.Network");
				gHost = cfg.getProperty("Bus.FtDefault.Daemon");
				gPort = cfg.getProperty("Bus.FtDefault.Port");
				groupCount = 1;
			}catch(Exception e){
				throw e;
			}				
		}else{
			singleServerDeployment = false;
			groupCount = 0;
			try{
				// groupCount starts at 0 and counts interior bindings, so zero bindings means no
				// groups. The Bus.FtDefault.* values are shared by all groups, while group name
				// and machine are taken per binding.
				ServiceConfiguration cfg =	m_deployConfig.getServiceConfigurationByName("Interior Server.par");
				gService = cfg.getProperty("Bus.FtDefault.Service");
				gNetwork = cfg.getProperty("Bus.FtDefault.Network");
				gHost = cfg.getProperty("Bus.FtDefault.Daemon");
				gPort = cfg.getProperty("Bus.FtDefault.Port");
				Collection col = cfg.getServiceContainerBindings();
				Iterator itrCol = col.iterator();
				while(itrCol.hasNext()){
					ServiceContainerBinding serviceContainerBinding = null;
					serviceContainerBinding = (ServiceContainerBinding)itrCol.next();
					if(serviceContainerBinding != null){
						groupCount++;
						interiorContainerBindings.add(serviceContainerBinding);		
					}
				}	
				
			}catch(Exception e){
				throw e;
			}				
		}
		
		
		// interiorContainerBindings.get(i) is reached only in dual mode, where groupCount equals
		// that list's size, so i stays in range.
		GroupType[] ftGroup = new GroupType[groupCount];
		for(int i=0;i<groupCount;i++){
			ftGroup[i] = new GroupType();
			ftGroup[i].setDisplayName("Group");
			NameValuePair groupName = new NameValuePair();
			groupName.setName("Group Name");
			if(singleServerDeployment){
				groupName.setValue(gName);				
			}else{				
				// Each interior group is named by its binding's Engine.FT.GroupName property, the
				// same property getServiceInstanceFromFTGroup matches against.
				groupName.setValue(((ServiceContainerBinding)interiorContainerBindings.get(i)).getProperty("Engine.FT.GroupName"));
			}
			
			NameValuePair machine = new NameValuePair();
			machine.setName("Machine");
			if(singleServerDeployment){
				machine.setValue(gMachine);
			}else{
				machine.setValue(getMachineFromAppinfo(((ServiceContainerBinding)interiorContainerBindings.get(i)).getApplicationInfo()));
			}
			
			
			NameValuePair service = new NameValuePair();
			service.setName("Services");
			service.setValue(gService);
			
			NameValuePair network = new NameValuePair();
			network.setName("Network");
			network.setValue(gNetwork);
			
			NameValuePair host = new NameValuePair();
			host.setName("Daemon Host");
			host.setValue(gHost);
			
			NameValuePair port = new NameValuePair();
			port.setName("Daemon Port");
			port.setValue(gPort);
			
			ftGroup[i].getNVPair().add(groupName);
			ftGroup[i].getNVPair().add(machine);
			ftGroup[i].getNVPair().add(service);
			ftGroup[i].getNVPair().add(network);
			ftGroup[i].getNVPair().add(host);
			ftGroup[i].getNVPair().add(port);
			
			ftGroups.getGroup().add(ftGroup[i]);
		}
			
		appService.getNVPair().add(bwName);
		appService.getNVPair().add(checkPointRepo);
		appService.setBindings(bindings);
		appService.setFTGroups(ftGroups);
		System.out.println("end getAppService");
		return appService;
	}
	

	
	
	/**
	 * get overall deployment  status
	 * @return
	 */
	public int getCurrentDeploymentStatus(){
		//created, deployed, undeployed......
		return this.m_deployConfig.getLastDeploymentStatus();
	}
	
	/**
	 * get overall deployment status desc
	 * @return
	 */
	public String getCurrentDeploymentStatusDesc(){
		// Five status codes map to fixed English text, and any other code is described by the
		// deployment configuration for Locale.ENGLISH. The result is always prefixed, e.g. code 6
		// gives "Application Deployment Status is : needs configuration".
		String statusDec = "";
		String perfix = "Application Deployment Status is : ";
		int status = this.getCurrentDeploymentStatus();
		switch (status) {
		    case 3:
		    	statusDec = "asynchronous, configuration update";
		        break;
		    case 6:
		    	statusDec = "needs configuration";
		    	break;
		    case 7:
		    	statusDec = "synchronous";
		    	break;
		    case 11:
		    	statusDec = "service requires deployment";
		    	break;	
		    case 13:
		    	statusDec = "service requires configuration";
		    	break;	
	    	default:
	    		statusDec = this.m_deployConfig.getDisplayableDeployedStatus(status,Locale.ENGLISH);
	    	
		}
		return perfix+statusDec;				
	}
	
	/**
	 * Returns the first configured machine whose name occurs anywhere in the info string, by
	 * substring test. With machines "host" then "host2" and info containing "host2", "host"
	 * matches first because it is listed earlier. Null info or no match gives UNKNOWN.
	 */
	private String getMachineFromAppinfo(String appInfo){
		if(appInfo != null){
			Collection col = this.m_deployConfig.getMachines();
			Iterator itrCol = col.iterator();
			while(itrCol.hasNext()){
				Machine m = null;
				m = (Machine)itrCol.next();
				if(m != null){
					if(appInfo.indexOf(m.getMachineName())>=0){
						return m.getMachineName();
					}
				}						
			}			
			return UNKNOWN;
		}else{
			return UNKNOWN;
		}

	}
	
	
	/**
	 * Splits the group list on commas and, for each group in order, appends the extended name of
	 * every binding whose Engine.FT.GroupName equals it exactly, followed by ", ". E.g. "g1,g2"
	 * with b1 in g1 and b2 in g2 gives "b1, b2, ". Names are not trimmed, so "g1, g2" looks for "
	 * g2". Null gives "".
	 */
	private String getServiceInstanceFromFTGroup(String groups){
		StringBuffer buf = new StringBuffer();
		buf.append(UNKNOWN);
		ArrayList containerBindings = new ArrayList();
		List lst = this.m_deployConfig.getServiceContainerBindings();
		Iterator itr = lst.iterator();
		while(itr.hasNext()){
			ServiceContainerBinding serviceContainerBinding = null;
			serviceContainerBinding = (ServiceContainerBinding)itr.next();
			if(serviceContainerBinding != null){
				containerBindings.add(serviceContainerBinding);				
			}					
		}	
		if(groups != null){
			String[] groupList = groups.split(",");			
			for(int i=0;i<groupList.length;i++){
				for(int j=0;j<containerBindings.size();j++){
					String groupName = ((ServiceContainerBinding)containerBindings.get(j)).getProperty("Engine.FT.GroupName");
					if(groupName != null && groupName.equals(groupList[i])){
						buf.append(((ServiceContainerBinding)containerBindings.get(j)).getExtendedName());
						buf.append(",");
						buf.append(" ");
					}
				}
				
			}
		}
		
		return buf.toString();
	}

	
	/**
	 * Get deploymentinfo XML stream
	 * @param out
	 */
	public void getDeploymentInfoXMLStream(OutputStream out) throws Exception {
		// Builds the sections in the same order as the other public methods, then serializes them
		// to the caller's stream.
		try {
			ApplicationType app = new ApplicationType();

			app.setApplicationArchive(this.getAppArchive());
			app.setApplicationParameters(this.getAppParams());
			app.setApplicationMode(this.getMode());
			app.setDomainName(this.getDomainName());
			app.setInterComponentCommunicationSettings(this.getInterCommunicationSettings());
			app.setInteriorAdvanceSettings(this.getInterAdvanceSettings());
			app.setPublicTransportParameters(this.getPublicTransportParams());
			app.setPublicSmartRouting(this.getPublicSmartRouting());
			app.setPrivateProcess(this.getPrivateProcess());
			app.setService(this.getAppService());
			
			this.createXML(app, out);
		} catch (Exception e) {
			throw e;
		}
	}
	
	
	
	/**
	 * get deploymentinfo xml file
	 * @param xmlPath
	 */
	public void getDeploymentInfoXML(String xmlPath) throws Exception{		
		// Produces the same XML as the stream method but writes it to a file at xmlPath, replacing
		// any existing file there.
		try{
			ApplicationType app = new ApplicationType();
			
			app.setApplicationArchive(this.getAppArchive());
			app.setApplicationParameters(this.getAppParams());
			app.setApplicationMode(this.getMode());
			app.setDomainName(this.getDomainName());
			app.setInterComponentCommunicationSettings(this.getInterCommunicationSettings());
			app.setInteriorAdvanceSettings(this.getInterAdvanceSettings());
			app.setPublicTransportParameters(this.getPublicTransportParams());
			app.setPublicSmartRouting(this.getPublicSmartRouting());
			app.setPrivateProcess(this.getPrivateProcess());
			app.setService(this.getAppService());
			
			// The file is opened only after every section has been built, so a failing builder
			// leaves any existing file untouched.
			FileOutputStream outXml = new FileOutputStream(xmlPath);
			this.createXML(app, outXml);
			outXml.close();
		}catch(Exception e){
			throw e;
		}		
	}	
	
	/**
	 * get deploymentinfo html file
	 * @param htmlPath
	 */
	public void getDeploymentInfoHtml(String htmlPath) throws Exception{		
		// Serializes the XML into memory, then transforms it with the classpath stylesheet
		// deployReport.xsl into a file at htmlPath.
		try{
			ApplicationType app = new ApplicationType();
			
			app.setApplicationArchive(this.getAppArchive());
			app.setApplicationParameters(this.getAppParams());
			app.setApplicationMode(this.getMode());
			app.setDomainName(this.getDomainName());
			app.setInterComponentCommunicationSettings(this.getInterCommunicationSettings());
			app.setInteriorAdvanceSettings(this.getInterAdvanceSettings());
			app.setPublicTransportParameters(this.getPublicTransportParams());
			app.setPublicSmartRouting(this.getPublicSmartRouting());
			app.setPrivateProcess(this.getPrivateProcess());
			app.setService(this.getAppService());
			
			ByteArrayOutputStream outXml = new ByteArrayOutputStream();
			this.createXML(app, outXml);			
			ByteArrayInputStream inStream =  new ByteArrayInputStream(outXml.toByteArray());
			
			// The stylesheet is loaded from this classpath path through MiscUtil; the name differs
			// from the one createXML puts in the processing instruction.
			InputStream xslStream = MiscUtil.resource2Stream("com/tibco/ax/fw/util/deployreport/deployReport.xsl", null);
			TransformerFactory tFactory = TransformerFactory.newInstance();
			
			Transformer transformer;
			// newTransformer reads and compiles the whole stylesheet, so the stylesheet stream can
			// be closed as soon as it returns.
			try{
				transformer = tFactory.newTransformer(new StreamSource(xslStream));
			}finally{
				if(xslStream != null){
					xslStream.close();
				}
			}
			FileOutputStream outHtml = new FileOutputStream(htmlPath);
			try{
				transformer.transform(new StreamSource(inStream), new StreamResult(outHtml));
			}finally{
				outHtml.close();
			}
			
			outXml.close();
			inStream.close();
			outHtml.close();
		}catch(Exception e){
			throw e;
		}		
	}
	
	/**
	 * get deploymentinfo html stream
	 * @param out
	 */
	public void getDeploymentInfoHtmlForAdmin(OutputStream out) throws Exception{		
		// Same pipeline as getDeploymentInfoHtml, but the HTML goes to the caller's stream, which
		// this method does not close.
		try{
			ApplicationType app = new ApplicationType();
			
			app.setApplicationArchive(this.getAppArchive());
			app.setApplicationParameters(this.getAppParams());
			app.setApplicationMode(this.getMode());
			app.setDomainName(this.getDomainName());
			app.setInterComponentCommunicationSettings(this.getInterCommunicationSettings());
			app.setInteriorAdvanceSettings(this.getInterAdvanceSettings());
			app.setPublicTransportParameters(this.getPublicTransportParams());
			app.setPublicSmartRouting(this.getPublicSmartRouting());
			app.setPrivateProcess(this.getPrivateProcess());
			app.setService(this.getAppService());
			
			ByteArrayOutputStream outXml = new ByteArrayOutputStream();
			this.createXML(app, outXml);			
			ByteArrayInputStream inStream =  new ByteArrayInputStream(outXml.toByteArray());
			
			InputStream xslStream = MiscUtil.resource2Stream("com/tibco/ax/fw/util/deployreport/deployReport.xsl", null);
			TransformerFactory tFactory = TransformerFactory.newInstance();
			
			Transformer transformer = tFactory.newTransformer(new StreamSource(xslStream));			
			if(xslStream != null){
				xslStream.close();
			}
			transformer.transform(new StreamSource(inStream), new StreamResult(out));
			
			outXml.close();
			inStream.close();

		}catch(Exception e){
			throw e;
		}		
	}	


	/**
	 * Adds an xml-stylesheet processing instruction, then an Application root with one child per
	 * section in a fixed order. Every section getter of app must return non-null, because each
	 * create*Sec method dereferences it.
	 */
	private void createXML(ApplicationType app, OutputStream outXml) throws Exception {
		Document doc = new Document();
		
		Map map = new HashMap();
		map.put("type", "text/xsl");
		map.put("href", "deploymentReport.xsl");
		// The instruction is for viewers opening the XML file directly; the HTML methods apply
		// deployReport.xsl themselves, and the transform ignores this instruction.
		ProcessingInstruction pi = new ProcessingInstruction("xml-stylesheet",map);
		doc.addContent(pi);
		Element root = new Element("Application");
		doc.setRootElement(root);
		
		this.createAppArchiveSec(app, root);
		this.createAppParamsSec(app, root);
		this.createAppModeSec(app, root);
		this.createDomainNameSec(app, root);
		this.createInterCommunicationSettingsSec(app, root);
		this.createInterAdvanceSettingsSec(app, root);
		this.createPublicTransportParametersSec(app, root);
		this.createPublicSmartRoutingSec(app, root);
		this.createPrivateProcessSec(app, root);
		this.createServiceSec(app, root);
		
		// Pretty format indents nested elements and trims text, so trailing spaces in a value such
		// as the BW name list are not kept in the output.
		XMLOutputter outp = new XMLOutputter();
		Format format = Format.getPrettyFormat();
		outp.setFormat(format);
		try {
			outp.output(doc, outXml);
		} catch (Exception e) {
			throw e;
		}		
	}

	/**
	 * Each pair becomes an NVPair element with Name and Value children. A null value leaves that
	 * child empty, and characters illegal in XML make JDOM throw.
	 */
	private Element createNVElement(NameValuePair nv) {
		Element elementNV = new Element("NVPair");
		elementNV.addContent(new Element("Name").setText(nv.getName()));
		elementNV.addContent(new Element("Value").setText(nv.getValue()));
		
		return elementNV;
	}
	
	/**
	 * Writes the section's displayName as an attribute, then its pairs in list order; the other
	 * list-based sections follow the same pattern.
	 */
	private void createAppArchiveSec(ApplicationType app, Element root){
		ApplicationArchiveType appArchive = app.getApplicationArchive();
		Element appArchiveElement = new Element("ApplicationArchive");
		root.addContent(appArchiveElement);
		Attribute att = new Attribute("displayName", appArchive.getDisplayName());
		appArchiveElement.setAttribute(att);	
		
		List<NameValuePair> list = appArchive.getNVPair();
		for(int i=0;i<list.size();i++){
			NameValuePair nv = (NameValuePair)list.get(i);
			appArchiveElement.addContent(createNVElement(nv));
		}
	}	
	
	
	private void createAppParamsSec(ApplicationType app, Element root){
		ApplicationParametersType appParams = app.getApplicationParameters();
		Element appParamsElement = new Element("ApplicationParameters");
		root.addContent(appParamsElement);
		Attribute att = new Attribute("displayName", appParams.getDisplayName());
		appParamsElement.setAttribute(att);	
		
		List<NameValuePair> list = appParams.getNVPair();
		for(int i=0;i<list.size();i++){
			NameValuePair nv = list.get(i);
			appParamsElement.addContent(createNVElement(nv));
		}
	}
	
	/**
	 * The mode and domain name sections hold Name and Value directly under the section element,
	 * without an NVPair wrapper.
	 */
	private void createAppModeSec(ApplicationType app, Element root){
		NameValuePair nv = app.getApplicationMode();
		Element element = new Element("ApplicationMode");
		root.addContent(element);
		
		element.addContent(new Element("Name").setText(nv.getName()));
		element.addContent(new Element("Value").setText(nv.getValue()));		
	}		
	
	
	private void createDomainNameSec(ApplicationType app, Element root){
		NameValuePair nv = app.getDomainName();
		Element element = new Element("DomainName");
		root.addContent(element);
		
		element.addContent(new Element("Name").setText(nv.getName()));
		element.addContent(new Element("Value").setText(nv.getValue()));		
	}	
	
	
	/**
	 * Both subsections are written even when the DMZ values are empty strings, so the XML has the
	 * same shape in either deployment mode.
	 */
	private void createInterCommunicationSettingsSec(ApplicationType app, Element root){
		InterCommunicationSettingsType interCommuSetting =app.getInterComponentCommunicationSettings();
		Element element = new Element("InterComponentCommunicationSettings");
		root.addContent(element);
		Attribute att = new Attribute("displayName",  interCommuSetting.getDisplayName());
		element.setAttribute(att);
		
		ServiceDaemonType dmzSetting = interCommuSetting.getDMZSettings();
		Element elementDMZ = new Element("DMZSettings");
		Attribute attDmzSetting = new Attribute("displayName",  dmzSetting.getDisplayName());
		elementDMZ.setAttribute(attDmzSetting);	
		List<NameValuePair> listDMZ = dmzSetting.getNVPair();
		for(int i=0;i<listDMZ.size();i++){
			NameValuePair nv = listDMZ.get(i);
			elementDMZ.addContent(createNVElement(nv));
		}
		element.addContent(elementDMZ);
		
		ServiceDaemonType interiorSetting = interCommuSetting.getInteriorSettings();
		Element elementInterior = new Element("InteriorSettings");
		Attribute attInteriorSetting = new Attribute("displayName",  interiorSetting.getDisplayName());
		elementInterior.setAttribute(attInteriorSetting);	
		List<NameValuePair> listInterior = interiorSetting.getNVPair();
		for(int i=0;i<listInterior.size();i++){
			NameValuePair nv = listInterior.get(i);
			elementInterior.addContent(createNVElement(nv));
		}
		element.addContent(elementInterior);		
	}	
	
	
	private void createInterAdvanceSettingsSec(ApplicationType app, Element root){
		InterAdvanceSettingsType interAdvanceSetting = app.getInteriorAdvanceSettings();
		Element element = new Element("InteriorAdvanceSettings");
		root.addContent(element);
		Attribute att = new Attribute("displayName",  interAdvanceSetting.getDisplayName());
		element.setAttribute(att);
		
		IASDMZSettingsType dmzSetting = interAdvanceSetting.getDMZSettings();
		Element elementDMZ = new Element("DMZSettings");
		Attribute attDmzSetting = new Attribute("displayName",  dmzSetting.getDisplayName());
		elementDMZ.setAttribute(attDmzSetting);	
		List<NameValuePair> listDMZ = dmzSetting.getNVPair();
		for(int i=0;i<listDMZ.size();i++){
			NameValuePair nv = listDMZ.get(i);
			elementDMZ.addContent(createNVElement(nv));
		}
		element.addContent(elementDMZ);
		
		IASInteriorSettingsType interiorSetting = interAdvanceSetting.getInteriorSettings();
		Element elementInterior = new Element("InteriorSettings");
		Attribute attInteriorSetting = new Attribute("displayName",  interiorSetting.getDisplayName());
		elementInterior.setAttribute(attInteriorSetting);	
		List<NameValuePair> listInterior = interiorSetting.getNVPair();
		for(int i=0;i<listInterior.size();i++){
			NameValuePair nv = listInterior.get(i);
			elementInterior.addContent(createNVElement(nv));
		}
		element.addContent(elementInterior);		
	}	
	
	/**
	 * setAttribute replaces any existing attribute of the same name, so calling this twice keeps
	 * only the last displayName.
	 */
	private void addAttributeIntoElement(Element element,String displayName){
		Attribute att = new Attribute("displayName",  displayName);
		element.setAttribute(att);
	}
	
	/**
	 * Transports are written in the order HTTPCA, HTTPS, HTTP, Email, File, FTP, FTPS, SSHFTP; the
	 * last three hold exactly one pair each.
	 */
	private void createPublicTransportParametersSec(ApplicationType app, Element root){
		PublicTransportParametersType publicTransportParams = app.getPublicTransportParameters();
		Element element = new Element("PublicTransportParameters");
		root.addContent(element);
		this.addAttributeIntoElement(element,  publicTransportParams.getDisplayName());
		
		EnablePortType httpca = publicTransportParams.getHTTPCA();
		Element elementHTTPCA = new Element("HTTPCA");
		this.addAttributeIntoElement(elementHTTPCA,  httpca.getDisplayName());
		List<NameValuePair> listHTTPCA = httpca.getNVPair();
		for(int i=0;i<listHTTPCA.size();i++){
			NameValuePair nv = listHTTPCA.get(i);
			elementHTTPCA.addContent(createNVElement(nv));
		}
		element.addContent(elementHTTPCA);
		
		EnablePortType https = publicTransportParams.getHTTPS();
		Element elementHTTPS = new Element("HTTPS");
		this.addAttributeIntoElement(elementHTTPS,  https.getDisplayName());
		List<NameValuePair> listHTTPS = https.getNVPair();
		for(int i=0;i<listHTTPS.size();i++){
			NameValuePair nv = listHTTPS.get(i);
			elementHTTPS.addContent(createNVElement(nv));
		}
		element.addContent(elementHTTPS);
		
		EnablePortType http = publicTransportParams.getHTTP();
		Element elementHTTP = new Element("HTTP");
		this.addAttributeIntoElement(elementHTTP,  http.getDisplayName());
		List<NameValuePair> listHTTP = http.getNVPair();
		for(int i=0;i<listHTTP.size();i++){
			NameValuePair nv = listHTTP.get(i);
			elementHTTP.addContent(createNVElement(nv));
		}
		element.addContent(elementHTTP);
		
		
		EamilType email = publicTransportParams.getEmail();
		Element elementEmail = new Element("Email");
		this.addAttributeIntoElement(elementEmail,  email.getDisplayName());
		List<NameValuePair> listEmail = email.getNVPair();
		for(int i=0;i<listEmail.size();i++){
			NameValuePair nv = listEmail.get(i);
			elementEmail.addContent(createNVElement(nv));
		}
		element.addContent(elementEmail);
		
		FileType file = publicTransportParams.getFile();
		Element elementFile = new Element("File");
		this.addAttributeIntoElement(elementFile,  file.getDisplayName());
		List<NameValuePair> listFile = file.getNVPair();
		for(int i=0;i<listFile.size();i++){
			NameValuePair nv = listFile.get(i);
			elementFile.addContent(createNVElement(nv));
		}
		element.addContent(elementFile);
		
		EnableType ftp = publicTransportParams.getFTP();
		Element elementFtp = new Element("FTP");
		this.addAttributeIntoElement(elementFtp,  ftp.getDisplayName());
		NameValuePair nvFtp = ftp.getNVPair();
		elementFtp.addContent(createNVElement(nvFtp));

		element.addContent(elementFtp);
		
		EnableType ftps = publicTransportParams.getFTPS();
		Element elementFtps = new Element("FTPS");
		this.addAttributeIntoElement(elementFtps,  ftps.getDisplayName());
		NameValuePair nvFtps = ftps.getNVPair();
		elementFtps.addContent(createNVElement(nvFtps));
		element.addContent(elementFtps);
		
		EnableType sshftp = publicTransportParams.getSSHFTP();
		Element elementSSHFtp = new Element("SSHFTP");
		this.addAttributeIntoElement(elementSSHFtp,  sshftp.getDisplayName());
		NameValuePair nvSSHFtp = sshftp.getNVPair();
		elementSSHFtp.addContent(createNVElement(nvSSHFtp));
		element.addContent(elementSSHFtp);
	}
	
	/**
	 * Writes one Cluster element for each cluster built by getPublicSmartRouting, each with its
	 * six pairs in list order.
	 */
	private void createPublicSmartRoutingSec(ApplicationType app, Element root){
		PublicSmartRoutingType publicSmartRouting = app.getPublicSmartRouting();
		Element element = new Element("PublicSmartRouting");
		root.addContent(element);
		this.addAttributeIntoElement(element,  publicSmartRouting.getDisplayName());
		
		ClustersType clusters = publicSmartRouting.getClusters();
		Element elementClusters = new Element("Clusters");
		this.addAttributeIntoElement(elementClusters,  clusters.getDisplayName());
		
		List<ClusterType> clusterList = clusters.getCluster();
		for(int i=0;i<clusterList.size();i++){
			ClusterType cluster = clusterList.get(i);
			Element elementCluster = new Element("Cluster");
			addAttributeIntoElement(elementCluster, cluster.getDisplayName());
			
			List<NameValuePair> nvList = cluster.getNVPair();
			for(int j=0;j<nvList.size();j++){
				NameValuePair nv = nvList.get(j);
				elementCluster.addContent(createNVElement(nv));
			}
			elementClusters.addContent(elementCluster);
		}
		element.addContent(elementClusters);
		
	}	
	
	/**
	 * The OutBoundFilePooler element is written with both pairs even though getPrivateProcess
	 * gives them no values, so this section keeps a fixed structure.
	 */
	private void createPrivateProcessSec(ApplicationType app, Element root){
		PrivateProcessType privateProcess = app.getPrivateProcess();
		Element element = new Element("PrivateProcess");
		root.addContent(element);
		this.addAttributeIntoElement(element,  privateProcess.getDisplayName());
		
		JMSType jms = privateProcess.getJMS();
		Element elementJMS = new Element("JMS");
		this.addAttributeIntoElement(elementJMS,  jms.getDisplayName());
		NameValuePair nvJMS = jms.getNVPair();
		elementJMS.addContent(createNVElement(nvJMS));
		element.addContent(elementJMS);
		
		
		PPRVType pprv = privateProcess.getPPRV();
		Element elementPPRV = new Element("PPRV");
		this.addAttributeIntoElement(elementPPRV,  pprv.getDisplayName());
		
		ServiceDaemonType rv = pprv.getRV();
		Element elementRV = new Element("RV");
		this.addAttributeIntoElement(elementRV,  rv.getDisplayName());
		List<NameValuePair> listRV = rv.getNVPair();
		for(int i=0;i<listRV.size();i++){
			NameValuePair nv = listRV.get(i);
			elementRV.addContent(createNVElement(nv));
		}
		elementPPRV.addContent(elementRV);
		
		RVCMType rvcm = pprv.getRVCM();
		Element elementRVCM = new Element("RVCM");
		this.addAttributeIntoElement(elementRVCM,  rvcm.getDisplayName());
		List<NameValuePair> listRVCM = rvcm.getNVPair();
		for(int i=0;i<listRVCM.size();i++){
			NameValuePair nv = listRVCM.get(i);
			elementRVCM.addContent(createNVElement(nv));
		}
		elementPPRV.addContent(elementRVCM);
		
		RVCMQType rvcmq = pprv.getRVCMQ();
		Element elementRVCMQ = new Element("RVCMQ");
		this.addAttributeIntoElement(elementRVCMQ,  rvcmq.getDisplayName());
		NameValuePair nvRVCMQ = rvcmq.getNVPair();
		elementRVCMQ.addContent(createNVElement(nvRVCMQ));
		elementPPRV.addContent(elementRVCMQ);
		
		element.addContent(elementPPRV);
		
		
		OutBoundFilePoolerType pooler = privateProcess.getOutBoundFilePooler();
		Element elementPooler = new Element("OutBoundFilePooler");
		this.addAttributeIntoElement(elementPooler,  pooler.getDisplayName());
		List<NameValuePair> listPooler = pooler.getNVPair();
		for(int i=0;i<listPooler.size();i++){
			NameValuePair nv = listPooler.get(i);
			elementPooler.addContent(createNVElement(nv));
		}
		
		element.addContent(elementPooler);
		
		
	}
	
	/**
	 * Service pairs come first, then Bindings, with each binding's pairs followed by its Java
	 * child, then FTGroups. An empty bindings or groups list still writes its wrapper element.
	 */
	private void createServiceSec(ApplicationType app, Element root){
		ServiceType service = app.getService();
		Element element = new Element("Service");
		root.addContent(element);
		this.addAttributeIntoElement(element,  service.getDisplayName());		
		List<NameValuePair> listService = service.getNVPair();
		for(int i=0;i<listService.size();i++){
			NameValuePair nv = listService.get(i);
			element.addContent(createNVElement(nv));
		}
		
		BindingsType bindings = service.getBindings();		
		Element elementBindings = new Element("Bindings");
		this.addAttributeIntoElement(elementBindings,  bindings.getDisplayName());	
		List<BindingType> bindingList = bindings.getBinding();
		for(int i=0;i<bindingList.size();i++){
			BindingType binding = bindingList.get(i);
			Element elementBinding = new Element("Binding");
			this.addAttributeIntoElement(elementBinding,  binding.getDisplayName());	
			
			List<NameValuePair> nvList = binding.getNVPair();
			for(int j=0;j<nvList.size();j++){
				NameValuePair nv = nvList.get(j);
				elementBinding.addContent(createNVElement(nv));
			}
			
			JavaType java = binding.getJava();
			Element elementJava = new Element("Java");
			this.addAttributeIntoElement(elementJava,  java.getDisplayName());	
			List<NameValuePair> nvListJava = java.getNVPair();
			for(int j=0;j<nvListJava.size();j++){
				NameValuePair nv = nvListJava.get(j);
				elementJava.addContent(createNVElement(nv));
			}			
			elementBinding.addContent(elementJava);			
			elementBindings.addContent(elementBinding);
		}
		element.addContent(elementBindings);

		FTGroupsType groups = service.getFTGroups();
		Element elementGroups = new Element("FTGroups");
		this.addAttributeIntoElement(elementGroups,  groups.getDisplayName());	
		
		List<GroupType> groupList = groups.getGroup();
		for(int i=0;i<groupList.size();i++){
			GroupType group = groupList.get(i);
			Element elementGroup = new Element("Group");
			addAttributeIntoElement(elementGroup, group.getDisplayName());
			
			List<NameValuePair> nvList = group.getNVPair();
			for(int j=0;j<nvList.size();j++){
				NameValuePair nv = nvList.get(j);
				elementGroup.addContent(createNVElement(nv));
			}
			elementGroups.addContent(elementGroup);
		}
		
		element.addContent(elementGroups);
		
		
	}	
	
	
	/**
	 * Runs the whole report with fixed test settings. testLoadDomainParams replaces
	 * deploymentProps, so the JDBC properties have to be set after it. testInitDomainHandle needs
	 * both the user entries and the JDBC entries, because getRepo reads the latter.
	 */
	public static void main(String[] args) {
		ConfigurationRepository.setWantsPeerUpdates(false);
		try {
			DeployReportMgr deployReportMgr = new DeployReportMgr();	
			
			//***** this is to test	
			deployReportMgr.testLoadDomainParams();		
			deployReportMgr.testLoadJDBCParams(); 	
			deployReportMgr.testInitDomainHandle();
		
			//***** this is to test
			
			ApplicationType app = new ApplicationType();
			app.setApplicationArchive(deployReportMgr.getAppArchive());
			app.setApplicationParameters(deployReportMgr.getAppParams());
			app.setApplicationMode(deployReportMgr.getMode());
			app.setDomainName(deployReportMgr.getDomainName());
			app.setInterComponentCommunicationSettings(deployReportMgr.getInterCommunicationSettings());
			app.setInteriorAdvanceSettings(deployReportMgr.getInterAdvanceSettings());
			app.setPublicTransportParameters(deployReportMgr.getPublicTransportParams());
			app.setPublicSmartRouting(deployReportMgr.getPublicSmartRouting());
			app.setPrivateProcess(deployReportMgr.getPrivateProcess());
			app.setService(deployReportMgr.getAppService());		
			
			ByteArrayOutputStream outXml = new ByteArrayOutputStream();
			deployReportMgr.createXML(app, outXml);			
			ByteArrayInputStream inStream =  new ByteArrayInputStream(outXml.toByteArray());			
			InputStream xslStream = MiscUtil.resource2Stream("com/tibco/ax/fw/util/deployreport/deployReport.xsl", null);
			TransformerFactory tFactory = TransformerFactory.newInstance();			
			Transformer transformer = tFactory.newTransformer(new StreamSource(xslStream));
			FileOutputStream outHtml = new FileOutputStream("F:/report.xml");
			transformer.transform(new StreamSource(inStream), new StreamResult(outHtml));		
			outXml.close();
			inStream.close();
			outHtml.close();
			
			// Prints the raw status code rather than the text from getCurrentDeploymentStatusDesc.
			System.out.println(deployReportMgr.getCurrentDeploymentStatus() + "" );
			System.out.println("END.......");


		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
