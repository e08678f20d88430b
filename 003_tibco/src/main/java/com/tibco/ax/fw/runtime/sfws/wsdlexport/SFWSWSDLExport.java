/*
 * Builds the store-and-forward SOAP service WSDL for one registered protocol and writes it to a
 * file, together with a copy of the abstract schema. The constructor reads the repository
 * connection settings and default credentials from JVM system properties. main then calls
 * parseArgs, which reads the options, opens the configuration repository, checks the protocol and,
 * outside template mode, logs into the administration domain. execute then uses that state: it
 * prefixes each SOAP action with the protocol, rewrites the SOAP addresses from the DMZ
 * transport's prefix and port and the deployment's machines, and writes the result. Calling
 * execute without parseArgs leaves the output file unset.
 */
package com.tibco.ax.fw.runtime.sfws.wsdlexport;

import com.ibm.wsdl.PortImpl;
import com.ibm.wsdl.extensions.soap.SOAPAddressImpl;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.impl.om.OmUserAuthContext;
import com.tibco.ax.fw.runtime.bcws.impl.BCWSRegistryFactory;
import com.tibco.ax.fw.runtime.sfws.inbound.impl.IBSFWSHandler;
import com.tibco.pof.admindomain.AdministrationDomain;
import com.tibco.pof.admindomain.ApplicationConfiguration;
import com.tibco.pof.admindomain.DeploymentConfiguration;
import com.tibco.pof.admindomain.ServiceConfiguration;
import com.tibco.pof.admindomain.build.MutableAdminDomain;
import com.tibco.pof.admindomain.build.MutableServiceContainerBinding;
import com.tibco.pof.authorization.AuthenticationException;
import com.tibco.pof.authorization.PasswordCredential;
import com.tibco.pof.authorization.UserContext;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;

import org.apache.axis.utils.StringUtils;

/**
 * Raw List and Map.Entry uses from the repository and WSDL APIs rely on this suppression.
 */
@SuppressWarnings("unchecked")
public class SFWSWSDLExport implements ISFWSExport {
     /**
      * Command-line option names; each one is followed by its value as the next argument.
      */
     public static final String  M_PROTOCOL            = "-protocol";
    public static final String  M_WSDLOUTFILE         = "-output";
    public static final String  M_WSDLOUTFILE_EXT     = ".wsdl";
    public static final String  M_SFWSSERVICE         = "StoreForwardService";
    /**
     * Name of the WSDL port whose binding gets the prefixed SOAP actions and whose address is
     * rewritten; any extra ports are named by appending 1, 2 and so on to it.
     */
    public static final String  M_SFWSSERVICEPORT     = "SFServiceHttpPort";
    public static final String  M_SFWSSERVICEBIND     = "SFServiceBinding";
   
    private static final String M_RIGHT_SLASH = "/";
   
    private static final String M_AUTHUSER            = "-user";

    private static final String M_AUTHPWD             = "-pw";

    /**
     * Option whose value, when "true" in any letter case, selects template mode: the repository
     * opens without credentials and no domain lookup happens, so addresses use localhost.
     */
    private static final String M_TEMPLATE            = "-templateOnly";

    /**
     * Application name matched exactly when searching the domain for the deployment.
     */
    public static final String PROP_BC_APP_NAME = "BusinessConnect";

    static final String SINGLE_SERVER = "Single Server Mode";
    static final String DUAL_DMZ_SERVER = "Dual Firewall DMZ Mode";
   
    /**
     * Port and URL prefix of the DMZ SFWS transport, set in parseArgs; both stay null when that
     * transport is not found.
     */
    private String              mSFWSPort;
    private Properties          mProps;
    /**
     * Credentials start from system properties and are replaced by the -user and -pw values.
     */
    private String              mAuthUser;
    private String              mAuthPwd;
    /**
     * Names the grammar looked up in the repository and is prepended to each SOAP action.
     */
    protected String            mProtocol;
    protected String            mWsdlOutFile;
    private String              mSFWSPrefix;

    private boolean mTemplate = false;
    /* Repository interface */
    protected IRepository       mRepo;

    /**
     * Set only by initDomainHandle, so both stay null in template mode.
     */
    private DeploymentConfiguration m_deployConfig;
    private MutableAdminDomain m_domain;

    /**
     * Runs before parseArgs, so credentials given on the command line take precedence over the
     * system properties.
     */
    public SFWSWSDLExport() {
        // copy system properties into proper names
        parseCSProps();
    }

    public String getProtocol() {
        return mProtocol;
    }

    public void setProtocol(String protocol) {
        mProtocol = protocol;
    }

    /**
     * Reads name/value option pairs, then opens the repository and gathers the transport and
     * domain details that execute needs. usage exits the JVM, so the run ends with status 1 on an
     * empty argument list, an unknown option, any of the four required options left empty, or an
     * unregistered protocol. The required-option checks apply in template mode too.
     */
    private void parseArgs(String[] args) throws Exception {
        int len = args.length;

        if (args.length <= 0) {
            usage();
            return;
        }

        // parse full command line
        String name = null;
        String value = null;
        for (int i = 0; i < len; i++)
        {
            name = args[i];
            if (name.equals(M_PROTOCOL)) {
                // Each recognised option reads the next argument as its value and advances i past
                // it.
                value = args[i + 1];
                mProtocol = value;
                i++;
            } else if (name.equals(M_WSDLOUTFILE)) {
                value = args[i + 1];
                // Example: "out" becomes "out.wsdl", while "out.wsdl" and "a.wsdl.bak" are kept as
                // given, since the test is a substring match.
                if (value.contains(M_WSDLOUTFILE_EXT))
                    mWsdlOutFile = value;
                else
                    mWsdlOutFile = value + M_WSDLOUTFILE_EXT;
                i++;
            } else if (name.equals(M_AUTHUSER)) {
                value = args[i + 1];
                mAuthUser = value;
                i++;
            } else if (name.equals(M_AUTHPWD)) {
                value = args[i + 1];
                mAuthPwd = value;
                i++;
            } else if (name.equals(M_TEMPLATE)) {
                value = args[i + 1];
                /** templateOnly is true if the value is true otherwise false, case insensitive **/
                mTemplate = "true".equalsIgnoreCase(value) ? true : false;
                i++;
            } else {
                System.out.println("Unknown option: " + name);
                usage();
                System.exit(1);
            }
        }

        if (StringUtils.isEmpty(mProtocol)) {
            System.out.println(" -protocol option cannot be empty.");
            usage();
        }
        if (StringUtils.isEmpty(mWsdlOutFile)) {
            System.out.println(" -output option cannot be empty.");
            usage();
        }
        if (StringUtils.isEmpty(mAuthUser)) {
            System.out.println(" -user option cannot be empty.");
            usage();
        }
        if (StringUtils.isEmpty(mAuthPwd)) {
            System.out.println(" -pw option cannot be empty.");
            usage();
        }

        // Create the repository used to open the contract(s)
        ConfigurationRepository.setWantsPeerUpdates(false);
        ConfigurationRepository.setIgnorePeerUpdates(false);
        // The repository is built from the bc.repo.db.* properties collected by parseCSProps.
        ConfigurationRepository cr = new ConfigurationRepository(mProps);

        // open the contract
        // open repository with specified authorization
        
        if (!mTemplate) {
	        // Outside template mode the repository is opened under the user's credentials; in
	        // template mode a null context is passed instead.
	        OmUserAuthContext authContxt = new OmUserAuthContext(mAuthUser, mAuthPwd);
	        authContxt.setAccess("*", true, false);
	        mRepo = cr.open(authContxt);
        } else {
        	// WSDL generation without user authentication
        	mRepo = cr.open(null);
 
        }
        	// The protocol must exist by name as a grammar in the operation store.
        	IProtocolGrammar plug = mRepo.getOperationStore().getGrammarByName(mProtocol);
        if (plug == null) {
            System.out.println(" -protocol value " + mProtocol + " is not registered with BusinessConnect.");
            usage();

        }

        // Get DMZ Info and its protocolPrefix
        IChannelInfo trans = mRepo.getSystemStore().getServerInfo().getDmzInfo().getTransportByName("SFWS");
        // Without an SFWS transport in the DMZ settings, the port and prefix stay null.
        if (trans != null) {
            // The port property is kept in its string form, or as null when absent; a null port
            // later produces the "<port not set>" text in addresses.
            mSFWSPort = trans.getPropertyByName("port") != null ? ((Object) trans.getPropertyByName("port")).toString() : null;
            mSFWSPrefix = trans.getProtocolPrefix();
        }
       // The domain handle and deployment are used only for the machine lookup, so template mode
       // skips them.
       if (!mTemplate)
        initDomainHandle();
    }

    /**
     * Prints the syntax, then exits the JVM with status 1.
     */
    private void usage() {
        System.out.println("[Usage]: " + getClass().getName() + " -protocol <Registered Protocol like EZComm etc.> " + "-output <WSDL Output fileName>");
        System.out.println("[Usage]:  -user <Registered Domain user> -pw <password for this Domain user>");
        System.exit(1);
    }
    
    /**
     * Authenticates mAuthUser and mAuthPwd against the administration domain, then caches the
     * mutable domain and its deployment configuration for getDMZMachines. A failed isAuthenticated
     * check throws inside the try, so the generic catch rewraps it and the caller sees the "Could
     * not connect to the specified domain" text followed by the authentication message.
     */
    MutableAdminDomain initDomainHandle() throws Exception {
        UserContext ctx = null ;   	
        ctx = new UserContext(mAuthUser, 
                new PasswordCredential(mAuthPwd.toCharArray()));
        
        try{
          if (ctx == null || !ctx.isAuthenticated()) {
              throw new Exception("Could not authenticate admin userid/password.");
          }
          
        } catch (AuthenticationException e){
            throw new Exception("Could not authenticate admin userid/password.\n" + e.getMessage());
        }catch(Exception e) {
        	throw new Exception("Could not connect to the specified domain.\n" + e.getMessage());
        }
        
        // Reached only after authentication succeeds; getDeploymentConfiguration reads m_domain,
        // so the domain must be set first.
        m_domain = AdministrationDomain.getMutableDomain(ctx);
        m_deployConfig = getDeploymentConfiguration();
        return m_domain;
    }
    
    
    /**
     * Get the deployment configuration object
     * @return the active deployment configuration of the BusinessConnect application, or null
     */
    private DeploymentConfiguration getDeploymentConfiguration(){
    		
    		// Takes the first application configuration whose name equals PROP_BC_APP_NAME; if
    		// none matches, the result is null.
    		List lst = m_domain.getAllApplicationConfigurations();
    		
    		Iterator itr = lst.iterator();
    		ApplicationConfiguration ac = null;
    		DeploymentConfiguration dc = null;
    		while(itr.hasNext()){
    			ApplicationConfiguration candidate = (ApplicationConfiguration)itr.next();
    			if(PROP_BC_APP_NAME.equals(candidate.getName())) {
    				ac = candidate;
    				break;
    			}
    		}
    		if(ac != null){
    			dc = ac.getActiveDeploymentConfiguration();
    		}
    		return dc;
    }
    
    /**
     * Lists the distinct machine names hosting the deployment in first-seen order, which matters
     * because the first name goes into the existing port. Template mode returns an empty list,
     * which makes updateServiceBinding use localhost; otherwise a missing deployment is an error.
     */
    private List<String> getDMZMachines() throws Exception {

        ArrayList<String> mach = new ArrayList<String>();
        if (mTemplate) {
        	return mach;
        }
 
     	else if(null == m_deployConfig)
    		throw new Exception("BusinessConnect deployment does not exist in Tibco administrator.");
    		
      List lst = m_deployConfig.getServiceConfigurations();
     
      for (int i = 0; i < lst.size(); i++){
    	  
      	ServiceConfiguration sc = (ServiceConfiguration)lst.get(i);
      	// A "DMZ Server.par" service ends the scan after its machines are collected. "Single
      	// Server.par" machines are collected and the scan continues, so a single-server entry
      	// earlier in the list adds to the DMZ machines.
      	if(sc.getName().equals("DMZ Server.par")){ 	
      	    	/** collect the machine name of each service container binding **/
		      for (Object iter : sc.getServiceContainerBindings()) {
		        MutableServiceContainerBinding bind = (MutableServiceContainerBinding) iter;
		        
	         	String machineName = bind.getOSProcess().getMachine().getMachineName();
	         	// Several container bindings on one machine add its name only once.
	         	if(!mach.contains(machineName))
			     mach.add(machineName);
		     }      
	    break;
      	} else if(sc.getName().equals("Single Server.par")){
	        
	         	for (Object iter : sc.getServiceContainerBindings()) {
	            MutableServiceContainerBinding bind = (MutableServiceContainerBinding) iter;
	    		 
	         	String machineName = bind.getOSProcess().getMachine().getMachineName();
	         	if(!mach.contains(machineName))
			     mach.add(machineName);
	         }      
      }
   }
      
   return mach;
}

    /**
     * This method generates the WSDL and writes it together with the abstract schema.
     * 
     * @throws Exception
     */
    protected void execute() throws Exception {
        // Get the BCWSRegistryFactory instance to get the generated WSDL definition
        BCWSRegistryFactory fact = BCWSRegistryFactory.getInstance();
        // Class-path resource paths for the WSDL and its directory, registered for this protocol
        // before the definition is requested.
        String swsdl = "com/tibco/ax/fw/runtime/sfws/resource/SFWService.wsdl";
        String wsdlLocation = "com/tibco/ax/fw/runtime/sfws/resource";

        fact.registerWSDLMapping("com/tibco/ax/fw/runtime/bcws/resource", wsdlLocation, swsdl, mProtocol, IBSFWSHandler.class.getName(), null, true);

        // A null definition means nothing is written, not even the schema.
        Definition wsdl = fact.getWSDLDefinition(null, mProtocol, null);
        if (wsdl != null) {

            // Alter SOAP Action in WSDL, prefix it with '/' and the protocol
            fixWSDLSOAPAction(wsdl);

            // Update SOAP Address with the DMZ machine names
            updateServiceBinding(wsdl, getDMZMachines());

            // Write WSDL
            WSDLFactory msFactory = WSDLFactory.newInstance();
            FileOutputStream fos = null;
            FileOutputStream wos = null;
            InputStream is = null;

            try {
                // The name comes from -output, so a relative name resolves against the working
                // directory.
                wos = new FileOutputStream(mWsdlOutFile);
                msFactory.newWSDLWriter().writeWSDL(wsdl, wos);

                // write abstract schema file
                is = this.getClass().getClassLoader().getResourceAsStream("com/tibco/ax/fw/runtime/bcws/resource/BCWS-Abstract-1.0.xsd");
                // The schema copy goes to the working directory under its fixed name.
                fos = new FileOutputStream("BCWS-Abstract-1.0.xsd");

                // Copies the class-path schema in 1024-byte chunks until read returns -1.
                byte[] b = new byte[1024];
                int r = -1;

                while ((r = is.read(b)) != -1) {
                    fos.write(b, 0, r);
                }
            } catch (FileNotFoundException e) {
                throw e;
            } finally {
                // Closing in finally releases whichever streams were opened, whether writing
                // succeeded or threw.
                if (wos != null)
                    wos.close();
                if (fos != null)
                    fos.close();
                if (is != null)
                    is.close();
            }
        }
    }

    /**
     * Properties rejects null values, so the four bc.repo.db.* connection properties must be set;
     * the vendor is optional, as the repository finds it from the connection.
     */
    protected void parseCSProps() {
        // A fresh Properties object replaces any earlier one, so only the settings read here reach
        // the repository.
        mProps = new Properties();
        String driver = System.getProperty("bc.repo.db.driver");
        mProps.put("bc.repo.db.driver", driver);

        String url = System.getProperty("bc.repo.db.url");
        mProps.put("bc.repo.db.url", url);

        String user = System.getProperty("bc.repo.db.user");
        mProps.put("bc.repo.db.user", user);

        String pwd = System.getProperty("bc.repo.db.password");
        mProps.put("bc.repo.db.password", pwd);

        String vendor = System.getProperty("bc.repo.db.vendor");
        if (vendor != null)
            mProps.put("bc.repo.db.vendor", vendor);

        // These values are the credential defaults that -user and -pw replace.
        mAuthUser = System.getProperty("bc.user.auth");
        mAuthPwd = System.getProperty("bc.password.auth");
    }

    /*
     * Update the DMZ Machine Name and SFWS Port in SOAP Address
     */
    protected void updateServiceBinding(Definition wsdl, List<String> machines) {
        // For every service, sets the SOAP address of the SFServiceHttpPort port to prefix +
        // machine + ":" + port + "/SFWS", using "<port not set>" when the port is unknown. An
        // exception ends the rewrite, and the method returns normally.
        try {
            Map<QName, Service> servMap = wsdl.getServices();
            if (servMap != null && !servMap.isEmpty()) {
                Iterator<Map.Entry<QName, Service>> iter = servMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry o = iter.next();
                    Service os = (Service) o.getValue();
                    // Each service is expected to contain this port; its binding is reused for any
                    // added ports.
                    Port po = os.getPort(M_SFWSSERVICEPORT);
                    Binding bo = po.getBinding();

                    List<ExtensibilityElement> ele = po.getExtensibilityElements();

                    // There are three cases: several machines, exactly one, or none. The none case
                    // covers template mode and a deployment with no matching hosts, and falls back
                    // to localhost.
                    if(machines.size() > 0){

                        if(machines.size() > 1)
                        {
                            // This loop runs once, with j = 0, and writes the first machine into
                            // the existing port's address.
                            for (int j = 0; j < 1; j++)
                            {
                                for (int i = 0; i < ele.size(); i++)
                                {
                                    Object oo = ele.get(i);
                                    if (oo instanceof SOAPAddress)
                                    {
                                        SOAPAddress sa = (SOAPAddress) oo;

                                        if(this.mSFWSPort != null)
                                            sa.setLocationURI(this.mSFWSPrefix + machines.get(j) + ":" + this.mSFWSPort + M_RIGHT_SLASH + "SFWS");
                                        else
                                            sa.setLocationURI(this.mSFWSPrefix + machines.get(j) + ":" + "<port not set>" + M_RIGHT_SLASH + "SFWS");
                                    }
                                }
                            }

                            // Each further machine gets a new port that shares the binding.
                            // Example: machines [m1, m2, m3] with port 8080 and prefix P give
                            // SFServiceHttpPort -> P + "m1:8080/SFWS", SFServiceHttpPort1 -> m2
                            // and SFServiceHttpPort2 -> m3.
                            int len = machines.size() -1;
                            for (int jlen = 1; jlen <= len; jlen++)
                            {
                                Port p = new PortImpl();
                                p.setName(M_SFWSSERVICEPORT + String.valueOf(jlen));
                                p.setBinding(bo);
                                SOAPAddress sa = new SOAPAddressImpl();

                                if(this.mSFWSPort != null)
                                    sa.setLocationURI(this.mSFWSPrefix + machines.get(jlen) + ":" + this.mSFWSPort + M_RIGHT_SLASH + "SFWS");
                                else
                                    sa.setLocationURI(this.mSFWSPrefix + machines.get(jlen) + ":" + "<port not set>" + M_RIGHT_SLASH + "SFWS");

                                p.addExtensibilityElement(sa);
                                os.addPort(p);
                            }

                        }else {
                            // With one machine, this loop sets the existing address to that
                            // machine.
                            for (int j = 0; j < machines.size(); j++)
                            {
                                for (int i = 0; i < ele.size(); i++)
                                {
                                    Object oo = ele.get(i);
                                    if (oo instanceof SOAPAddress)
                                    {
                                        SOAPAddress sa = (SOAPAddress) oo;

                                        if(this.mSFWSPort != null)
                                            sa.setLocationURI(this.mSFWSPrefix + machines.get(j) + ":" + this.mSFWSPort + M_RIGHT_SLASH + "SFWS");
                                        else
                                            sa.setLocationURI(this.mSFWSPrefix + machines.get(j) + ":" + "<port not set>" + M_RIGHT_SLASH + "SFWS");

                                    }
                                }
                            }
                        }
                    }else {
                        // With no machines, the address points at localhost, for example P +
                        // "localhost:8080/SFWS".
                        for (int i = 0; i < ele.size(); i++)
                        {
                            Object oo = ele.get(i);
                            if (oo instanceof SOAPAddress)
                            {
                                SOAPAddress sa = (SOAPAddress) oo;
                                if(this.mSFWSPort != null)
                                    sa.setLocationURI(this.mSFWSPrefix + "localhost:" +  this.mSFWSPort + M_RIGHT_SLASH + "SFWS");
                                else  
                                    sa.setLocationURI(this.mSFWSPrefix + "localhost:" + "<port not set>" + M_RIGHT_SLASH + "SFWS");
                            }
                        }
                    }
                }
            }
        } catch (Exception we) {
        }
    }
    
    /**
     * Prefixes every SOAP action in the SFServiceHttpPort binding with "/" and the protocol,
     * joined directly: protocol "P" and action "Op" give "/POp". Ports that updateServiceBinding
     * adds later share this binding, so they carry the same actions. Calling this method twice
     * would apply the prefix twice.
     */
    protected void fixWSDLSOAPAction(Definition wsdl) {
        try {
            Map<QName, Service> servMap = wsdl.getServices();
            if (servMap != null && !servMap.isEmpty()) {
                Iterator<Map.Entry<QName, Service>> iter = servMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry o = iter.next();
                    Service os = (Service) o.getValue();
                    Port po = os.getPort(M_SFWSSERVICEPORT);
                    List<BindingOperation> listOp = po.getBinding().getBindingOperations();
                    for (int j = 0; j < listOp.size(); j++) {
                        BindingOperation bop = listOp.get(j);

                        List<ExtensibilityElement> bopElements = bop.getExtensibilityElements();
                        if (bopElements != null && bopElements.size() > 0) {
                            for (int i = 0; i < bopElements.size(); i++) {
                                ExtensibilityElement ee = bopElements.get(i);
                                if (ee instanceof SOAPOperation) {
                                    SOAPOperation so = (SOAPOperation) ee;
                                    String soapAction = so.getSoapActionURI();
                                    so.setSoapActionURI("/" + mProtocol + soapAction);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception we) {
        }
    }

    /**
     * @param args command line arguments
     */
    public static void main(String[] args) {
        // Runs parseArgs and then execute, exiting with status 0; any exception prints its message
        // to standard error and exits with status 1.
        try {
            SFWSWSDLExport export = new SFWSWSDLExport();
            export.parseArgs(args);
            export.execute();
            System.exit(0);
        } catch (Exception e) {
            System.err.println("Error exporting WSDL: " + e.getMessage());
            System.exit(1);
        }
    }
}
