/*
 * Keeps one process-wide context that decides from bootstrap properties and the repository's user
 * store whether JMX monitoring runs, builds the JMX Config with a single password user, and
 * registers management models. The calls must come in order: prepareInit sets the flag, port,
 * config and heartbeat data source; startISMonitorServices loads the interior model and sets
 * inited and isStartMainServer; only then do startPollersMonitorServices and
 * startGSMonitorServices clone dynamic controls, one per entry in the monitor threads' static
 * tables. The controllers they register are kept in two static tables keyed by entry key. When
 * monitoring is disabled, the three start...MonitorServices methods log and return without doing
 * anything.
 */
package com.tibco.ax.fw.runtime.jmx;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.jmx.Config;
import com.tibco.ax.fw.jmx.IControlModel;
import com.tibco.ax.fw.jmx.IModel;
import com.tibco.ax.fw.jmx.ITimerModel;
import com.tibco.ax.fw.jmx.IUserDataSource;
import com.tibco.ax.fw.jmx.MMHelper;
import com.tibco.ax.fw.jmx.MgmtException;
import com.tibco.ax.fw.runtime.impl.EngineDataInterface;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.jmx.impl.GSStatusMonitorEntity;
import com.tibco.ax.fw.runtime.jmx.impl.GSStatusMonitorThread;
import com.tibco.ax.fw.runtime.jmx.impl.InteriorController;
import com.tibco.ax.fw.runtime.jmx.impl.PollerStatusMonitorEntity;
import com.tibco.ax.fw.runtime.jmx.impl.PollerStatusMonitorThread;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class JmxServiceContext implements JmxConstants {
    /**
     * Source of properties and of the config handle; while it is null, every fetch method treats
     * its value as missing.
     */
    private RuntimeBootstrap sSingleton;
    private IRepository repository = null;
    /**
     * Created on the first getInstance call and then reused for every later caller.
     */
    private static JmxServiceContext instance = null;
    /**
     * Set to true only after the interior model registers successfully, so a second
     * startISMonitorServices call does nothing but log.
     */
    private boolean inited;
    /**
     * Stays false unless a bound user with a password is found and the enabled property reads
     * "true".
     */
    private boolean isEnable = false;
    /**
     * Replaced by fetchJMXPort; 11011 is also what it falls back to when the property is absent.
     */
    private int iPort = 11011;
    /**
     * Gate for the poller and gateway methods, which extend the model and so need
     * startISMonitorServices to have built it first.
     */
    private boolean isStartMainServer = false;
    /**
     * These defaults are replaced by fetchInternalUserInfo; the pair is the only entry placed in
     * the Config user map.
     */
    private String username = "jmxadmin";
    private String password = "admin";
    private String userid = null;
    /**
     * Built in prepareInit from iPort and later handed to MMHelper.prepareModel.
     */
    private Config config ;
    /**
     * Supplies the user data of the Heartbeat timer; set up in prepareInit.
     */
    private IUserDataSource userDataSource; 
    /**
     * Set by startISMonitorServices; the poller and gateway methods add dynamic models to this
     * same instance.
     */
    private IModel model;
    private InteriorController interiorController;
    private PollerStatusMonitorThread pollerStatusMonitorThread = new PollerStatusMonitorThread();
    /**
     * The gateway monitor receives this context, so both objects share its state.
     */
    private GSStatusMonitorThread gsstatusMonitorThread = new GSStatusMonitorThread(this);
    /**
     * Static tables keyed by poller or gateway key, filled during registration; putting the same
     * key again replaces the earlier controller.
     */
    private final static Hashtable<String, IPollerStatusController> tPollerStatusController = new Hashtable<String, IPollerStatusController>();
    private final static Hashtable<String, IGSStatusController> tGSStatusController = new Hashtable<String, IGSStatusController>();
    
    /**
     * Create JmxServiceContext
     */
    private JmxServiceContext() {
    }
    /**
     * get instance of context
     * 
     * @return the context
     */
    public static JmxServiceContext getInstance(){
        // Lazy creation: the context is built on first use, not at class load.
        if(instance==null){
            instance = new JmxServiceContext();
        }
        return instance;
    }
    
    public boolean isInited(){
        return this.inited;
    }
    /**
     * fetch the 'JMX is enable' info.
     */
    private void fetchIsEnabled(BCTrace trace) {
        try{
            // A null bootstrap gives a null value, which the next line turns into false.
            String sEnable = (sSingleton==null)?null:sSingleton.getProperty("Application_Monitoring_Management_Enabled");
            // Boolean.valueOf is true only for "true" in any case, so "yes" or "1" disables
            // monitoring; if an exception is thrown, isEnable keeps its previous value.
            isEnable = (sEnable==null)?false:Boolean.valueOf(sEnable).booleanValue();
        }catch(Exception e){
            trace.error("Error retrieving enabled flag for Application Monitoring and Management.");
            trace.error(e);
        }        
    }
    /**
     * fetch the JMX port info.
     */
    private void fetchJMXPort(BCTrace trace) {
        try{
            String sPort = (sSingleton==null)?null:sSingleton.getProperty("Application_Monitoring_Management_Port");
            // "12000" gives port 12000; a non-numeric value throws NumberFormatException, which is
            // caught, and iPort keeps its prior value (11011 at first).
            iPort = (sPort==null)?11011:Integer.valueOf(sPort).intValue();
        }catch(Exception e){
            trace.error("Error retrieving port flag for Application Monitoring and Management.");
            trace.error(e);
        }        
    }

    private boolean fetchInternalUserInfo(BCTrace trace) {
        boolean res = false;
        try {
            IServerProperties bcProps = null;
            // Any null along this getter chain throws, is caught below, and makes the method
            // return false.
            bcProps = (sSingleton == null) ? null : sSingleton
                    .getConfigHandle().getSystemStore().getServerInfo()
                    .getBcProperties();
            String userid = null;
            if (bcProps != null) {
                userid = (String) bcProps
                        .getPropertyValue("bc.monitoring.administrator.user");
            }
            // A missing or empty user id returns false, and prepareInit then skips fetchIsEnabled,
            // so monitoring stays off.
            if (userid == null || userid.equals("")) {
                // can't find the user .... do not start the service....
                trace
                        .info("Application Monitoring and Management will be disabled because no user binding.");
            } else {
                // Needs repository to be set, which prepareInit does before it calls this; a null
                // repository throws and the method returns false.
                IUser user = repository.getUACStore().getUserByOid(userid);
                if (user != null) {
                    // The display name is stored before the password is checked, so username can
                    // change even when the method returns false.
                    this.username = user.getDisplayName();
                    String pwd = user.getPassword();
                    if (pwd == null || pwd.equals("")) {
                        // can't find the user pwd ... do not start the
                        // service....
                        trace
                                .info("Application Monitoring and Management will be disabled because the bound "
                                        + "user's password not set.");
                    } else {
                        // This is the only path that returns true, and so the only one that lets
                        // the enabled flag be read.
                        this.password = pwd;
                        res = true;
                    }
                } else {
                    // can't find the user .... do not start the service....
                    trace
                            .info("Application Monitoring and Management will be "
                                    + "disabled because an internal error:not find user.");
                }
            }
        } catch (Exception e) {
            trace
                    .error("Error retrieving internal user infomation for Application Monitoring and Management.");
            trace.error(e);
        }
        return res;
    }
    /**
     * Prepare the JMX service
     * 
     * @param singleton
     * @param repository
     * @param data
     * @param sDomainName
     * @param trace
     */
    public void prepareInit(RuntimeBootstrap singleton, IRepository repository,
            EngineDataInterface data, String sDomainName, BCTrace trace) {
        // Both references are stored first because the fetch methods read them.
        sSingleton = singleton;
        this.repository = repository;
        if(trace==null){
            trace = TracerFactory.dft();
        }
        trace.info("Prepare to initialize Application Monitoring and Management ...");
        // fetch JMX user
        if(fetchInternalUserInfo(trace)){
            fetchIsEnabled(trace);
        }
        // The port is read even when monitoring turns out to be disabled.
        fetchJMXPort(trace);
        
        if (!this.isEnable) {
            trace.info("Application Monitoring and Management is not enabled.");
            return;
        }
        // A domain name "Prod" gives "BusinessConnect-Prod"; it is final so the anonymous data
        // source below can capture it.
        final String sJmxDomainName = String.format(IS_JMX_DOMAIN_NAME, sDomainName);
        try {
            this.config = new Config(iPort);
            trace.info("JMX service port set to be "+iPort+" .");
            this.config.setDomain(sJmxDomainName);
            this.config.setPwdClientAuth(true);
            // Clearing first leaves exactly one user that password client auth will accept.
            this.config.getUserMap().clear();
            this.config.getUserMap().put(username, password);
            trace.info("JMX service Administrator User Name set to be "+username+" .");
            // The log only says whether the default password is still in use; a bound user's
            // password is never written out.
            if(password.equals("admin")){
                trace.info("JMX service Administrator User Password set to be 'admin' .");
            }else{
                trace.info("JMX service Administrator User Password set to by "+username+" .");
            }
            // set user data source
            this.userDataSource = new IUserDataSource() {
                // Builds a new map on each call, so each heartbeat carries the current date next
                // to the domain name.
                public Object getUserData() {
                    Map<String, String> info = new HashMap<String, String>();
                    info.put("domain-name", sJmxDomainName);
                    info.put("date", new Date().toString());
                    return info;
                }
            };
        } catch (MgmtException e) {
            // The Config failure is logged and rethrown unchecked; the fields stored above stay
            // set.
            trace.trace(BCTraceLevel.ERROR,"Configure JMX service for Interior service error.", e);
            throw new JmxException("Configure JMX service for Interior service error.", e);
        }
    }
    /**
     * Start the Interior service.
     * 
     * @param trace
     */
    public void startISMonitorServices(BCTrace trace) {
        if(trace==null){
            trace = TracerFactory.dft();
        }
        trace.info("Initialize JMX service for Interior service ...");
        if (!this.isEnable) {
            trace.info("JMX service for Interior service is not enabled.");
            return;
        }
        // Only a first call builds the model; later calls log FATAL and return.
        if (!this.inited) {
            try{
                // register JMX services

                InputStream is = getClass().getResourceAsStream(CONTROLLER_CONFIG_PATH_IS);
                // A missing resource throws a JmxException, which the JmxException branch below
                // logs and rethrows.
                if (is == null) {
                    throw new JmxException("can not find controller config.");
                }

                // The stream is closed whether prepareModel succeeds or fails.
                try {
                    this.model = MMHelper.prepareModel(is, this.config);
                } finally {
                    closeQuietly(is);
                }
                // register Interior Controller
                this.interiorController = (InteriorController)this.model.getControlByName("InteriorController").getController();
                // The heartbeat timer and controller are set up before model.register() runs.
                registerContainerJMXService(this.model, trace);
                this.model.register();
                trace.info("JMX service for Interior service started.");
                // Both flags are set only after all steps succeed; on any failure they stay false
                // and the poller and gateway methods refuse to run.
                this.inited = true;
                this.isStartMainServer = true;
            } catch (MgmtException e) {
                throw new JmxException("configure JMX service for Interior service error.", e);
            } catch (JmxException e) {
                trace.trace(BCTraceLevel.ERROR,"Initializing JMX service for Interior service failed.", e);
                throw e;
            } catch (RuntimeException e) {
                trace.trace(BCTraceLevel.FATAL,"Initializing JMX service for Interior service failed.", e);
                throw e;
            }    
        }else{
            trace.trace(BCTraceLevel.FATAL,"JMX service for Interior service already be initialized.");
        }        
    }
    /**
     * Start poller services
     * 
     * @param trace
     */
    public void startPollersMonitorServices(BCTrace trace) {
        if(trace==null){
            trace = TracerFactory.dft();
        }
        trace.info("Initialize JMX service for Pollers ...");
        if (!this.isEnable) {
            trace.info("JMX service for Pollers are not enabled.");
            return;
        }
        // Needs the interior model, because dynamicModel extends this.model.
        if (this.isStartMainServer) {
            try{
                // DynamicModel 
                InputStream is = getClass().getResourceAsStream(CONTROLLER_CONFIG_PATH_POLLER);
                try {
                    this.model.dynamicModel(is);
                } finally {
                    closeQuietly(is);
                }
                // "#Product#" names the template control that is cloned once for each poller.
                IControlModel abstractControl = this.model.getDynamicControlByName("#Product#");
                // poller core
                PollerStatusMonitorThread pollerStatusMonitorThread = getPollerStatusMonitorThread();
                // The static table of the poller monitor, keyed by poller key; each entry gets its
                // own cloned control.
                Hashtable<String, PollerStatusMonitorEntity> tPollerWorkStatus = PollerStatusMonitorThread.getTpollerworkstatus();
                Enumeration en = tPollerWorkStatus.keys();
                PollerStatusMonitorEntity entity = null;
                String key = null;
               
                // Every entry is registered on each call; the controller table keeps the last
                // controller stored for a key.
                while(en.hasMoreElements()){
                    key = (String)en.nextElement();
                    entity = tPollerWorkStatus.get(key);
                    registerPollerJMXService(abstractControl, key, entity, trace);
                }
                // Dynamic controls are registered once, after all clones exist.
                this.model.registerDynamicModel();
                // start poller monitor .
                this.pollerStatusMonitorThread.startMonitor(trace);
            } catch (MgmtException e) {
                throw new JmxException("configure JMX service for Pollers error.", e);
            } catch (JmxException e) {
                trace.trace(BCTraceLevel.ERROR,"Initializing JMX service for Pollers failed.", e);
                throw e;
            } catch (RuntimeException e) {
                trace.trace(BCTraceLevel.FATAL,"Initializing JMX service for Pollers failed.", e);
                throw e;
            }    
        }else{
            trace.trace(BCTraceLevel.FATAL,"JMX service for Interior service is not be initialized.");
        }        
    }
    /**
     * Start the GS Status monitor thread.
     * @param trace
     */
    public void startGSStatusMonitorThread(BCTrace trace) {
    	// Runs with no enabled or init check, unlike the start...MonitorServices methods.
    	gsstatusMonitorThread.startMonitor(trace);
    }
    /**
     * Start GS services
     * 
     * @param trace
     */
    public void startGSMonitorServices(BCTrace trace) {
        if(trace==null){
            trace = TracerFactory.dft();
        }
        trace.info("Initialize JMX service for Gateway Service(s) ...");
        if (!this.isEnable) {
            trace.info("JMX service for Gateway Service(s) are not enabled.");
            return;
        }
        if (this.isStartMainServer) {
            try{
                // DynamicModel 
                InputStream is = getClass().getResourceAsStream(CONTROLLER_CONFIG_PATH_GS);
                try {
                    this.model.dynamicModel(is);
                } finally {
                    closeQuietly(is);
                }
                // "#Gateway#" names the template that is cloned once for each gateway.
                IControlModel abstractControl = this.model.getDynamicControlByName("#Gateway#");
                // gs core
                GSStatusMonitorThread gsstatusMonitorThread = getGsstatusMonitorThread();
                Hashtable<String, GSStatusMonitorEntity> tJMXRemoteClient = GSStatusMonitorThread.getTjmxremoteclient();
                Enumeration en = tJMXRemoteClient.keys();
                GSStatusMonitorEntity entity = null;
                String key = "";               
                while(en.hasMoreElements()){
                    key = (String)en.nextElement();
                    entity = tJMXRemoteClient.get(key);
                    // The isRegister flag stops a gateway from being cloned again when this method
                    // runs more than once.
                    if(!entity.isRegister()){
                        // The table key serves as both the controller key and the gateway name.
                        registerGSJMXService(abstractControl, key, key, trace);
                        entity.setRegister(true);
                    }                    
                }
                this.model.registerDynamicModel();
                // initial of the services status. gatewayInstanceState
                for(final String sKey: tJMXRemoteClient.keySet()){
                    entity = tJMXRemoteClient.get(sKey);
                    if(entity.isRegister()){
                        try{
                            JmxServiceContext.getInstance().getGsstatusMonitorThread().updateGSInstanceState(sKey, "RUNNING");
                        }catch(Exception ex){
                            ex.printStackTrace();
                        }
                        
                    }
                    
                }
            } catch (MgmtException e) {
                throw new JmxException("configure JMX service for Gateway Service(s) error.", e);
            } catch (JmxException e) {
                trace.trace(BCTraceLevel.ERROR,"Initializing JMX service for Gateway Service(s) failed.", e);
                throw e;
            } catch (RuntimeException e) {
                trace.trace(BCTraceLevel.FATAL,"Initializing JMX service for Gateway Service(s) failed.", e);
                throw e;
            }
        }else{
            trace.trace(BCTraceLevel.FATAL,"JMX service for Interior service is not be initialized.");
        }        
    }    
    /**
     * register the container JMX service
     * 
     * @param model
     * @param trace
     * @throws JmxException
     */
    private void registerContainerJMXService(IModel model, BCTrace trace) throws JmxException{
        trace.info("Initializing Interior server JMX controller ...");
        try {
            // If the controller does not implement IInteriorController, registration is skipped
            // but the timer below is still set up.
            IControlModel iControl = model.getControlByName("InteriorController");
            // set controller
            if(iControl.getController() instanceof IInteriorController){
                IInteriorController ic = (IInteriorController) iControl.getController();
                ic.register(this, trace);
            }
            // set timer
            ITimerModel tm = iControl.getTimerByName("Heartbeat");
            // 60000 ms gives one heartbeat per minute, carrying the map built by userDataSource.
            tm.setInterval(60000);
            tm.setUserDataSource(userDataSource);
            
            trace.info("Interior server JMX service Initialized.");
        } catch (MgmtException e) {
            throw new JmxException("Initializing Interior server JMX service failed.", e);
        }
        
    }
    /**
     * register Poller JMX service
     * 
     * @param abstractControl
     * @param key
     * @param entity
     * @param trace
     * @throws JmxException
     */
    private void registerPollerJMXService(IControlModel abstractControl, String key, PollerStatusMonitorEntity entity, BCTrace trace) throws JmxException{
        // The poller name comes from the entity and the key from the table; with the "%s" format,
        // a name "FTP" stays "FTP" in the "Product" placeholder.
        final String type = entity.getsPollerName();
        trace.info(String.format("Initializing %s poller JMX service ...", type));
        try {
            final HashMap<String, String> map = new HashMap<String, String>();
            map.put("Product", String.format(IS_JMX_POLLER_CONTROLLER_NAME, type));
            IControlModel c = abstractControl.cloneDynamicControl(map);
            // Only controllers that implement the interface get a name, key and registration and
            // are stored in the table.
            if(c.getController() instanceof IPollerStatusController){
                IPollerStatusController tc = (IPollerStatusController) c.getController();
                tc.setPollerName(type);
                tc.setKey(key);
                tc.register(this, trace);
                tPollerStatusController.put(key, tc);
            }
            trace.info(String.format("%s poller JMX service Initialized.", type));
        } catch (Exception e) {
            e.printStackTrace();
            throw new JmxException(String.format("Initializing %s poller JMX service failed.", type), e);
        }
    }
    /**
     * register GS JMX service
     * 
     * @param abstractControl
     * @param key
     * @param entity
     * @param trace
     * @throws JmxException
     */
    private void registerGSJMXService(IControlModel abstractControl, String key, String entity, BCTrace trace) throws JmxException{
        // The caller passes the key here too, so the gateway name equals its key.
        final String type = entity;
        trace.info(String.format("Initializing %s GS JMX service ...", type));
        try {
            final HashMap<String, String> map = new HashMap<String, String>();
            // Fills the "Gateway" placeholder of the cloned template with the gateway name.
            map.put("Gateway", String.format(IS_JMX_GS_CONTROLLER_NAME, type));
            IControlModel c = abstractControl.cloneDynamicControl(map);
            if(c.getController() instanceof IGSStatusController){
                IGSStatusController tc = (IGSStatusController) c.getController();
                tc.setGSName(type);
                tc.setKey(key);
                tc.register(this, trace);
                tGSStatusController.put(key, tc);
            }
            trace.info(String.format("%s GS JMX service Initialized.", type));
        } catch (Exception e) {
            e.printStackTrace();
            throw new JmxException(String.format("Initializing %s GS JMX service failed.", type), e);
        }
    }
    /**
     * Get the interior controller.
     * 
     * @return InteriorController
     */
    public InteriorController getInteriorController(){
        return this.interiorController;
    }
    /**
     * Get the Poller status monitor core
     * @return PollerStatusMonitorThread
     */
    public PollerStatusMonitorThread getPollerStatusMonitorThread(){
        return this.pollerStatusMonitorThread;
    }
    /**
     * Get the IPollerStatusController for poller
     * @return Hashtable<String, IPollerStatusController>
     */
    public static Hashtable<String, IPollerStatusController> getTpollerstatuscontroller() {
        // Returns the live static table, shared by all callers.
        return tPollerStatusController;
    }
    
    public boolean isEnable() {
        return isEnable;
    }
    /**
     * Overrides the flag read from properties; each start method checks it on every call.
     */
    public void setEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }
    public GSStatusMonitorThread getGsstatusMonitorThread() {
        return gsstatusMonitorThread;
    }
    
    public static Hashtable<String, IGSStatusController> getTgsstatuscontroller() {
        return tGSStatusController;
    }
    public boolean isStartMainServer() {
        return isStartMainServer;
    }
    /**
     * Accepts null because getResourceAsStream returns null for a missing resource; close errors
     * are ignored since the stream has already been read.
     */
    private static void closeQuietly(InputStream is) {
        if (is == null) {
            return;
        }
        try {
            is.close();
        } catch (IOException e) {
            // nothing more to do
        }
    }
    
}
