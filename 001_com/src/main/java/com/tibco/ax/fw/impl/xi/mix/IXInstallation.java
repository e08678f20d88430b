/*
 * Exports the installation-level configuration held in an IRepository to a tree of elements and
 * imports such a tree back into a repository, under a smart-migration framework that visits one
 * element location at a time. On export the framework calls provideObjectProperty for each
 * location, which passes the call to every populateXxx step; each step acts only when the
 * ObjectLocator matches its own path and writes attributes onto the ProcessedParticle. Import runs
 * the same way through receivedObjectProperty and the receiveXxx steps, which read those
 * attributes and change the repository. Repeated elements are walked with an iterator built on the
 * first sibling and kept in the IContextHolder. A parent element also leaves objects in that
 * context for its children to read. setRepoHandler and a logger must be supplied first, and the
 * completedComponentXxx methods release all fields, so an instance serves one export or one
 * import.
 */
package com.tibco.ax.fw.impl.xi.mix;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCFtpConstant;
import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.BCSmtpConstant;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPublicSmartRouteClient;
import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.pprofiles.IDomainType;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCode;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCode;
import com.tibco.ax.fw.cfg.routing.IProtocolSpecs;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.cfg.routing.IRoutingSpecs;
import com.tibco.ax.fw.cfg.systems.BCPlatformType;
import com.tibco.ax.fw.cfg.systems.IAlertInfo;
import com.tibco.ax.fw.cfg.systems.IDBMapping;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IInterCommInfo;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IMonitoringAndLog;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.impl.om.OmAS1Transport;
import com.tibco.ax.fw.impl.om.OmAS2HttpTransport;
import com.tibco.ax.fw.impl.om.OmAS2HttpsTransport;
import com.tibco.ax.fw.impl.om.OmCertificateCredential;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmDmzInfo;
import com.tibco.ax.fw.impl.om.OmFileTransport;
import com.tibco.ax.fw.impl.om.OmFtpTransport;
import com.tibco.ax.fw.impl.om.OmFtpsTransport;
import com.tibco.ax.fw.impl.om.OmHttpTransport;
import com.tibco.ax.fw.impl.om.OmHttpsTransport;
import com.tibco.ax.fw.impl.om.OmInterCommInfo;
import com.tibco.ax.fw.impl.om.OmJdbcInfo;
import com.tibco.ax.fw.impl.om.OmJmsTransport;
import com.tibco.ax.fw.impl.om.OmKSHelper;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.impl.om.OmPrivateKeyCredential;
import com.tibco.ax.fw.impl.om.OmPropertyDefinition;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmProxyInfo;
import com.tibco.ax.fw.impl.om.OmPublicSmartRouteClient;
import com.tibco.ax.fw.impl.om.OmSmtpTransport;
import com.tibco.ax.fw.impl.om.OmSshFtpTransport;
import com.tibco.ax.fw.impl.om.OmTibrvTransport;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.impl.routing.pub.PublicRouteEntry;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.ObjectIX;
import com.tibco.ax.fw.util.cfgix.VersionReport;
import com.tibco.ax.fw.util.smartmigration.IContextHolder;
import com.tibco.ax.fw.util.smartmigration.IMigrateable;
import com.tibco.ax.fw.util.smartmigration.IMigrationController;
import com.tibco.ax.fw.util.smartmigration.ISmartMigrator;
import com.tibco.ax.fw.util.smartmigration.MetaDeltaException;
import com.tibco.ax.fw.util.smartmigration.ObjectLocator;
import com.tibco.ax.fw.util.smartmigration.ProcessedParticle;
import com.tibco.ax.fw.util.smartmigration.SmartMigUtils;
import com.tibco.security.Cert;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * The Class IXInstallation.
 */
public class IXInstallation implements IMigrateable, ISmartMigrator,
	BCConstants {
    
    /** The m repo. */
    private IRepository mRepo;
    
    /** The m si. */
    private IServerInfo mSI;
    
    /** The m src. */
    private ISmartRouteClient mSrc;
    
    /** The m pub src. */
    private IPublicSmartRouteClient mPubSrc;
    
    /** The m trace. */
    private BCTrace mTrace = TracerFactory.getTracer();
    
    /** The m logger. */
    private Logger mLogger;
    
    /** The m plugins. */
    private Vector mPlugins = new Vector(); 
    
    /** The num route entries. */
    private int numRouteEntries = 0;
    
    /** The num pub route entries. */
    private int numPubRouteEntries = 0;

    /**
     * Default ctor.
     */
    public IXInstallation() {
    }
    
    /**
     * Instantiates a new iX installation.
     * 
     * @param logger the logger
     */
    public IXInstallation(Logger logger) {
        // Only the logger is set here; mRepo still has to be supplied through setRepoHandler
        // before any export or import call, because every populate and receive step reads the
        // repository and startExport and receiveInstallation both write to the logger.
        mLogger = logger;
    }
    
    /**
     * Marks all levels of BC as subject to AX exports. The actual work is
     * carried out in the methods populateXxx().
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @see com.tibco.ax.fw.util.smartmigration.ISmartMigrator#provideObjectProperty(ProcessedParticle, ObjectLocator, IContextHolder)
     */
    @Override
    public void provideObjectProperty(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context) {
		// Every step below is called for every element location and checks the locator itself,
		// doing nothing when the path is not its own. startExport must come first because it loads
		// mSI and fills mPlugins at the root, and populateInstallation and the later steps read
		// both of them when their own elements are visited.
		startExport(pp, xpath, context);
        populateInstallation(pp, xpath, context);
	populateBcProperties(pp, xpath, context);
	populatePluginProperties(pp, xpath, context);
	populateCredAlertInfo(pp, xpath, context);
	populateProductRegistry(pp, xpath, context);
	populateOBFilePollers(pp, xpath, context);
	populateProxyInfos(pp, xpath, context);
	populateJdbcInfos(pp, xpath, context);
	populateMonAndLog(pp, xpath, context);
	populateDmzInfo(pp, xpath, context);
	populatePrivateProcessInfo(pp, xpath, context);
	populateTrustedCredentials(pp, xpath, context);
	populateIntercompInfo(pp, xpath, context);
	populateSmartRouteInfo(pp, xpath, context);
	populatePublicSmartRouteInfo(pp, xpath, context);
	populateCatalogs(pp, xpath, context);
    }
    
    /**
     * Start export.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void startExport(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context) {
	// At the root element the server info is cached in mSI for the whole export, and a snapshot of
	// every plugin is copied into mPlugins. populatePluginProperties later takes one plugin off
	// the front of that list for each Plugin element, so the list must be filled before the first
	// Plugin element is visited.
	if (xpath.matches("/BC")) {
	    mSI = mRepo.getSystemStore().getServerInfo();
	    String msg = "Exporting installation from " + mSI.getName() + ".";
	    mTrace.info(msg);
	    mLogger.addLog(msg);
	    // The plugin map's values are copied into the Vector in the map's iteration order, and
	    // that order becomes the order of the exported Plugin elements. The map itself is left
	    // unchanged.
	    Map plugins = mRepo.getOperationStore().getPlugins();
	    Iterator it = plugins.values().iterator();
	    while(it.hasNext()) {
		mPlugins.add(it.next());
	    }
	}
    }
    
    /**
     * Populate installation.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populateInstallation(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context) {
	// Writes the identity of the installation onto its top element. receiveInstallation reads the
	// same attribute names back, renames the target installation to "_id" and parses "category"
	// with BCPlatformType.fromString.
	if (xpath.matches("//BC.Installation")) {
	    pp.putAttribute("_id", mSI.getName());
	    pp.putAttribute("description", mSI.getDescription());
	    pp.putAttribute("prefix", mSI.getPrefix());
	    pp.putAttribute("category", mSI.getSystemFlavor().toString());
	    // When the server has no default host the defaultHost attribute is left out. On import
	    // receiveInstallation then looks up a profile by a null name and may create a host profile
	    // under it.
	    IParticipant dh = mSI.getDefaultHost();
	    if (dh != null) {
		pp.putAttribute("defaultHost", dh.getName());
	    }
	}
    }
    
    /**
     * Populate product registry.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populateProductRegistry(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context) {
	// Product registry entries are never exported: each child element of ProductRegistry is marked
	// for deletion, and the matching receiveProductRegistry method does nothing on import.
	if (xpath.matches("//BC.Installation/ProductRegistry/*")) {
	    pp.setDelete(true);
	}
    }
    
    /**
     * Populate OB file pollers.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populateOBFilePollers(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context) {
	// OBFilePollers holds one child per protocol grammar. On the first sibling an iterator over
	// every grammar is built and kept in the context's object slot; each later sibling takes the
	// next grammar from that same iterator.
	if (xpath.matches("//BC.Installation/OBFilePollers/*")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		Map grs = mRepo.getOperationStore().getCompleteSetOfGrammars();
		it = grs.values().iterator();
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    // Each grammar uses up one element even when it has no outbound file poller; that element
	    // carries no attributes but another sibling is still requested. When the grammars run out,
	    // the extra element is deleted. With three grammars of which one has a poller, three
	    // elements are produced and only one of them has attributes.
	    if (it != null && it.hasNext()) {
		IProtocolGrammar g = (IProtocolGrammar) it.next();
		IFileTransport obfp = g.getOutboundFilePoller();
		if (obfp != null) {
		    pp.putAttribute("_id", g.getName());
		    pp.putAttribute("fileToMonitorForFile", obfp.getDirToMonitor());
		    // Numbers and flags are written as strings: the polling interval through Long.toString
		    // and the two booleans as the literals "true" or "false", which the import side reads
		    // with Boolean.valueOf or passes straight to setProperty.
		    pp.putAttribute("pollingIntervalForFile", Long.toString(obfp.getPollingInterval()));
		    pp.putAttribute("errorDir", obfp.getErrorDir());
		    pp.putAttribute("deleteFlagForFilePoller", obfp.getDeleteFileFlag() ? "true" : "false");
		    pp.putAttribute("isEnabled", obfp.isEnabled() ? "true" : "false"); 
		}
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	}
    }
    
    /**
     * Populate bc properties.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populateBcProperties(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context) {
	// One Property element per BC server property definition, walked with the same first-sibling
	// iterator as the other repeated elements. The values come from the definitions returned by
	// getBcProperties().getProperties().
	if (xpath.matches("//BC.Installation/Properties/Property")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		IServerProperties sp = mSI.getBcProperties();
		Map bcprops = sp.getProperties();
		it = bcprops.values().iterator();
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		IPropertyDefinition pd = (IPropertyDefinition) it.next();
		pp.putAttribute("_id", pd.getName());
		// The exported value is the definition's default value. It is left out when that value is
		// null, and in that case receiveBcProperties passes a null value on import.
		Object o = pd.getDefaultValue();
		if (o != null) {
		    pp.putAttribute("value", pd.getDefaultValue().toString()); 
		}
		// "_type" carries the property's data type so that, on import, a property missing from the
		// target can be added with BCPropertyDataType.fromString of the same text.
		pp.putAttribute("_type", pd.getFlavor().toString());
		pp.putAttribute("desc", pd.getDescription());
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	}
    }
    
    /**
     * Populate plugin properties.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populatePluginProperties(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context) {
	// Each Plugin element takes the next plugin off the front of mPlugins, so the list shrinks by
	// one per element. The plugin is stored under the current location, where its Property
	// children read it back with getForLocation("Plugin"). An empty list ends the sequence by
	// deleting the element.
	if (xpath.matches("//BC.Installation/PluginProperties/Plugin")) {
	    IPluginInfo p = null;
	    if (mPlugins.size() > 0) {
		p = (IPluginInfo)mPlugins.remove(0);
	    }
	    if (p != null) {
		pp.putAttribute("_id", p.getName());
		context.putForLocation("", p);
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} 
	// Property children of the current Plugin are walked like BC properties but come from that
	// plugin's protocol properties. When no plugin was stored, the iterator is null and the first
	// Property element is deleted.
	if (xpath.matches("//BC.Installation/PluginProperties/Plugin/Property")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		IPluginInfo pi = (IPluginInfo) context.getForLocation("Plugin");
		Map props = pi == null ? 
			null : pi.getProtocolProperties().getProperties();
		it = props == null ? null : props.values().iterator();
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		IPropertyDefinition pd = (IPropertyDefinition) it.next();
		pp.putAttribute("_id", pd.getName());
		Object o = pd.getDefaultValue();
		if (o != null) {
		    pp.putAttribute("value", pd.getDefaultValue().toString()); 
		}
		pp.putAttribute("_type", pd.getFlavor().toString());
		pp.putAttribute("desc", pd.getDescription());
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	}
    }
    
    /**
     * Populate cred alert info.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populateCredAlertInfo(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context) {
	// Exports one Property per key of the key-store alert map. The value is that entry's expiry
	// threshold, written as a decimal string and typed "integer" for the import side.
	if (xpath.matches("//BC.Installation/CredAlerter/Property")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		Map cal = mSI.getKeyStoreAlertInfos();
		it = cal.keySet().iterator();
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		String name = (String) it.next();
		pp.putAttribute("_id", name);
		// The alert info is looked up again by name for each element rather than kept with the
		// iterator. receiveCredAlertInfo uses the same name as the map key on the target.
		int exp = ((IAlertInfo)mSI.getKeyStoreAlertInfos().get(
			name)).getExpiryThreshold();
		String o = String.valueOf(exp);
		if (o != null) {
		    pp.putAttribute("value", o); 
		}
		pp.putAttribute("_type", "integer");
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	}
    }
    
    /**
     * Populate proxy infos.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populateProxyInfos(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context) {
	// Proxies are walked with the same first-sibling iterator. A null proxy map gives a null
	// iterator, so the first element is deleted and no proxies are exported.
	if (xpath.matches("//BC.Installation/Proxies/Proxy")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		Map proxies = mSI.getProxyInfos();
		it = proxies == null ? null : proxies.values().iterator();
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		OmProxyInfo def = null;
		String isdef = "false";
		OmProxyInfo pi = (OmProxyInfo) it.next();
		// The DMZ default proxy of the same flavor is taken for comparison: HTTP, FTP or SMTP each
		// have one, and any other flavor leaves def null. A proxy is marked default when its name
		// equals that default's name; for example an HTTP proxy named "p1" with the DMZ HTTP
		// default also named "p1" gets isDefault "true".
		IDmzInfo dmzi = mSI.getDmzInfo();
		if (pi.getProxyFlavor() == BCProxyType.HTTP) {
		    def = (OmProxyInfo) dmzi.getHttpProxy();
		} else if (pi.getProxyFlavor() == BCProxyType.FTP) {
		    def = (OmProxyInfo) dmzi.getFtpProxy();
		} else if (pi.getProxyFlavor() == BCProxyType.SMTP) {
		    def = (OmProxyInfo) dmzi.getSmtpProxy();
		}
		pp.putAttribute("_id", pi.getName());
		pp.putAttribute("desc", pi.getDescription());
		pp.putAttribute("host", pi.getHost());
		pp.putAttribute("port", pi.getPort());
		pp.putAttribute("username", pi.getUsername());
		// The proxy password is exported as getPassword returns it. receiveProxyInfos passes the
		// attribute through MiscUtil.decodeSecret before setting it on a newly created proxy.
		pp.putAttribute("password", pi.getPassword());
		pp.putAttribute("category", pi.getProxyFlavor().toString());
		if (def != null && def.getName().equals(pi.getName())) {
		    isdef = "true";
		}
		pp.putAttribute("isDefault", isdef);
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	}
    }
    
    /**
     * Populate jdbc infos.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populateJdbcInfos(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context) {
	// JDBC connection definitions are walked the same way as proxies, and a null map exports none.
	// The password is again written as returned, and receiveJdbcInfos decodes it with
	// MiscUtil.decodeSecret.
	if (xpath.matches("//BC.Installation/Jdbcs/Jdbc")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		Map jdbcs = mSI.getJdbcInfos();
		it = jdbcs == null ? null : jdbcs.values().iterator();
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		OmJdbcInfo ji = (OmJdbcInfo) it.next();
		pp.putAttribute("_id", ji.getName());
		pp.putAttribute("desc", ji.getDescription());
		pp.putAttribute("jdbcUrl", ji.getJdbcUrl());
		pp.putAttribute("jdbcDriver", ji.getJdbcDriver());
		pp.putAttribute("username", ji.getUsername());
		pp.putAttribute("password", ji.getPassword());
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	}
    }
    
    /**
     * Populate mon and log.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populateMonAndLog(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context) {
	// The MonAndLog element writes its own flag and stores the DB mapping map under its location.
	// Its DbEntry grandchildren read that map back with getForLocation("MonAndLog").
	if (xpath.matches("//BC.Installation/MonAndLog")) {
	    IMonitoringAndLog ml = mSI.getMonAndLog();
	    pp.putAttribute("logWithMsg", ml.getLogWithMsg() ? "true"  : "false");
	    context.putForLocation("", ml.getDBMaps());
	} 
	if (xpath.matches("//BC.Installation/MonAndLog/DbEntries/DbEntry")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		Map dbmaps = (Map) context.getForLocation("MonAndLog");
		it = dbmaps == null ? null : dbmaps.values().iterator();
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		IDBMapping dbm = (IDBMapping) it.next();
		pp.putAttribute("_id", dbm.getName());
		// The jdbc attribute is left out when a mapping has no JDBC info. On import
		// receiveMonAndLog then adds the mapping with a null JDBC info.
		IJdbcInfo i = dbm.getJdbcInfo();
		if (i != null) {
		    pp.putAttribute("jdbc", i.getName());
		}
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	}
    }
    
    /**
     * Populate dmz info.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populateDmzInfo(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context) {
	// The DMZ info is stored under the DmzInfo location. populateDmzCredentials reads it back with
	// getForLocation("DmzInfo") while walking the credential children.
	if (xpath.matches("//BC.Installation/DmzInfo")) {
	    IDmzInfo dmzi = mSI.getDmzInfo();
	    context.putForLocation("", dmzi);
	} 
	if (xpath.matches("//BC.Installation/DmzInfo/Credentials/*")) {
	    populateDmzCredentials(pp, xpath, context);
	}
	// Public DMZ transports are handled by the shared transport walker, with a prefix that matches
	// the element paths below PublicTransports and the DMZ's own transport map.
	if (xpath.matches("//BC.Installation/DmzInfo/PublicTransports/*")) {
	    IDmzInfo dmzi = mSI.getDmzInfo();
	    populateTransports(pp, xpath, "//DmzInfo/PublicTransports", 
		    context, dmzi.getTransports());
	}
    }
    
    /**
     * Populate dmz credentials.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populateDmzCredentials(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context) {
	// Only PrivateKeyCredential children set cred. Any other element under Credentials leaves it
	// null and is deleted by the check after the branch.
	if (!xpath.matches("//DmzInfo/Credentials/*")) {
	    return;
	}
	ICredential cred = null;
	if (xpath.matches("//DmzInfo/Credentials/PrivateKeyCredential")) {
	    IDmzInfo dmzi = (IDmzInfo) context.getForLocation("DmzInfo");
	    Iterator it = null;
	    // On the first sibling an iterator over the private-key credentials in the DMZ key map is
	    // built, and the DMZ default key is kept under the name "DefaultKey". Every later sibling
	    // compares against that stored key.
	    if (xpath.isFirst()) {
		IPrivateKeyCredential dkey = dmzi.getDefaultKey();
		Map m = dmzi.getKeys();
		it = OmUtil.getCredentialTypeAsIterator(m, 
			BCCredentialType.PRIVATEKEY);
		context.setObject(it);
		context.setObject("DefaultKey", dkey);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		cred = (OmPrivateKeyCredential) it.next();
		// The credential is fetched again from the key store by owner and name, with the flag set
		// to true, so the exported fields and content come from the key store's object and not
		// from the entry in the DMZ key map.
		cred = mRepo.getKeyStore().getCredentialByName(dmzi, cred.getName(), true);
		pp.putAttribute("fileType", 
			((OmPrivateKeyCredential)cred).getCertFlavor().toString());
		// The same password string protects the PKCS12 export and is written as the "password"
		// attribute. receiveDmzInfo decodes that attribute and uses it to open the content when it
		// adds the key.
		String p = ((OmPrivateKeyCredential)cred).getPasswordAsString();
		pp.putAttribute("password", ((OmPrivateKeyCredential)cred).getPassword());
		try {
		    String cont = CompressionUtil.toCompressedBase64(
			((OmPrivateKeyCredential)cred).export(
				BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH, p));
		    // A null result is turned into an exception so that a single catch path logs it. The
		    // element is still written without content, and receiveDmzInfo skips credentials that
		    // lack content.
		    if (cont == null) {
			throw new BCSecurityException("Content couldn't be built.");
		    }
		    pp.putAttribute("content", cont);
		} catch(Exception e) {
		    mTrace.error(e);
		    mTrace.error("Unable to populate content of private " +
			    "key for credential: " + cred.getName());
		}
		OmPrivateKeyCredential defaultCred = (OmPrivateKeyCredential) 
		    context.getObject("DefaultKey");
		// The default key is found by comparing OID strings, not by object identity, because the
		// credential was fetched again from the key store above.
		if (defaultCred != null && cred.getOidAsString().equals(
			defaultCred.getOidAsString())) { 
		    pp.putAttribute("isDefault", "true");
		} else {
		    pp.putAttribute("isDefault", "false");
		}
		// The OID is exported so that receiveDmzInfo can tell that a credential already exists on
		// the target by OID before it checks by name.
		pp.putAttribute("oid", cred.getOidAsString());
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	}
	// Common tail for whichever credential was emitted. It writes the identity attributes, and
	// when the credential has a shadow it also writes the shadow's name and the shadow time in
	// milliseconds since the epoch.
	if (cred == null) {
	    pp.setDelete(true);
	    return;
	}
	pp.putAttribute("_id", cred.getName());
	pp.putAttribute("desc", cred.getDescription());
	pp.putAttribute("category", cred.getFlavor().toString());
	pp.putAttribute("url", cred.getUrl()); 
	ICredential shadow = (ICredential) cred.lookupShadow();
	if (shadow != null) {
	    pp.putAttribute("shadowId", shadow.getName());
	    pp.putAttribute("shadowTime", Long.toString(
		    cred.getShadowTime().getTime()));
	} 
    }
    
    /**
     * Populate inter comm credentials.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populateInterCommCredentials(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context) {
	// Exports the certificate credentials owned by the JMS channel returned by
	// getBmhOutToPrivProc. The same owner is used again on import in receiveIntercompInfo.
	if (!xpath.matches("//InterCommInfo/Credentials/*")) {
	    return;
	}
	ICredential cred = null;
	if (xpath.matches("//InterCommInfo/Credentials/CertificateCredential")) {
	    IInterCommInfo ici = mSI.getIntercomponentsInfo();
	    Iterator it = null;
	    if (xpath.isFirst()) {
		Map creds = mRepo.getKeyStore().getCredentialsByOwner(
			ici.getBmhOutToPrivProc(BCTransportType.JMS), true);
		it = OmUtil.getCredentialTypeAsIterator(creds, 
			BCCredentialType.CERTIFICATE);
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		cred = (OmCertificateCredential) it.next();
		IChannelInfo owner = ici.getBmhOutToPrivProc(BCTransportType.JMS);
		// The credential is fetched again from the key store by owner and name before export, the
		// same way as for DMZ private keys.
		cred = mRepo.getKeyStore().getCredentialByName(owner, cred.getName(), true);
		try {
		    // The certificate is exported as PKCS7 with its whole path and then as compressed
		    // Base64. receiveIntercompInfo reverses this with CompressionUtil.fromCompressedBase64
		    // before adding the certificate.
		    String cont = CompressionUtil.toCompressedBase64(
			((OmCertificateCredential)cred).exportCertificate(
				BCCertExportFormat.PKCS7_WITH_ALL_CERTS_IN_PATH, true));
		    if (cont == null) {
			throw new BCSecurityException("Content couldn't be built.");
		    }
		    pp.putAttribute("content", cont);
		} catch(Exception e) {
		    mTrace.error(e);
		    mTrace.error("Unable to populate content of certificate for credential: " + 
			    cred.getName() + " of component 'InterComm'.");
		}
		// Even when the content could not be built, another sibling is requested and the tail
		// below still writes the identity attributes, so the element is imported without content
		// and then skipped.
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	}
	if (cred == null) {
	    pp.setDelete(true);
	    return;
	}
	pp.putAttribute("_id", cred.getName());
	pp.putAttribute("desc", cred.getDescription());
	pp.putAttribute("category", cred.getFlavor().toString());
	pp.putAttribute("url", cred.getUrl()); 
	ICredential shadow = (ICredential) cred.lookupShadow();
	if (shadow != null) {
	    pp.putAttribute("shadowId", shadow.getName());
	    pp.putAttribute("shadowTime", Long.toString(
		    cred.getShadowTime().getTime()));
	} 
    }
    
    /**
     * Populate transports.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param prepath the prepath
     * @param context the context
     * @param trs the trs
     */
    private void populateTransports(ProcessedParticle pp, ObjectLocator xpath,
	    String prepath, IContextHolder context, Map trs) {
	// prepath is supplied by the caller, for example "//DmzInfo/PublicTransports", so that one
	// walker serves DMZ, private process and InterComm transports. Locations outside prepath
	// return at once without changing the particle.
	if (!xpath.matchesOrWithin(prepath + "/*")) {
	    return;
	}
	OmChannelInfo ci = null;
	// Each branch pairs one element name with one BCTransportType. The first sibling builds an
	// iterator over the transports of that type from trs; later siblings continue it. Only one
	// branch runs per call, and ci is set only when an item was written.
	if (xpath.matches(prepath + "/FileTransport")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		it = OmUtil.getTransportTypeAsIterator(trs, 
			BCTransportType.FILE);
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		OmFileTransport fci = (OmFileTransport) it.next();
		pp.putAttribute("fileToMonitorForFile", fci.getDirToMonitor());
		pp.putAttribute("pollingIntervalForFile", 
			Long.toString(fci.getPollingInterval()));
		pp.putAttribute("deleteFlagForFilePoller", fci.getDeleteFileFlag() ? "true" : "false");
		pp.putAttribute("maskOption", fci.getMaskOption().toString());
		pp.putAttribute("FileMaskProperties", fci.getFileMaskProperties());
		OmUploadedFile ul = (OmUploadedFile) fci.getScriptsFile();
		if (ul != null) {
		    // In the FILE branch the scripts file and the uploaded file are both exported by GUID.
		    pp.putAttribute("FileScriptsFile", ul.getGUID());
		}
		pp.putAttribute("errorDir", fci.getErrorDir());
		pp.putAttribute("ignoreCurrent", 
			fci.getIgnoreCurrentFiles() ? "true" : "false");
		ul = fci.getFile();
		if (ul != null) {
		    pp.putAttribute("_file", ul.getGUID());
		}
		ci = fci;
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} else if (xpath.matches(prepath + "/FtpTransport")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		it = OmUtil.getTransportTypeAsIterator(trs, 
			BCTransportType.FTP);
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		OmFtpTransport fci = (OmFtpTransport) it.next();
		pp.putAttribute("username", fci.getUsername());
		// Transport passwords are passed through MiscUtil.encodeClearText. On import
		// receiveTransports applies MiscUtil.decodeSecret to the value of any property whose
		// definition is of type PASSWORD.
		pp.putAttribute("password", 
			MiscUtil.encodeClearText(fci.getPassword()));
		pp.putAttribute("maskOption", fci.getMaskOption().toString());		
		// The transfer mode is optional and is written only when set. The mask properties are
		// exported exactly as the transport returns them.
		BCFtpConstant m = fci.getTransferMode();
		if (m != null) {
		    pp.putAttribute("FtpTransferMode", m.toString());
		}
		pp.putAttribute("FtpMaskProperties", fci.getMaskProperties());
		OmUploadedFile ul = (OmUploadedFile) fci.getScriptsFile();
		if (ul != null) {
		    pp.putAttribute("FtpScriptsFile", ul.getName());
		}
		// Start time, end time, polling interval and the retry values are written as decimal
		// strings with Long.toString.
		pp.putAttribute("StartTime", Long.toString(fci.getStartTime()));
		pp.putAttribute("EndTime", Long.toString(fci.getEndTime()));
		pp.putAttribute("FtpGetPollingInterval", 
			Long.toString(fci.getPollingInterval()));
		pp.putAttribute("FtpGetIfFileDeleteOk", 
			fci.getDeleteRemoteFile() ? "true" : "false");
		pp.putAttribute("IncludeFileFullPath", 
			fci.getFullFilePath() ? "true" : "false");
		pp.putAttribute("retryCount", 
			Long.toString(fci.getRetryCount()));
		pp.putAttribute("retryInterval", 
			Long.toString(fci.getRetryInterval()));
		ul = fci.getFile();
		if (ul != null) {
		    pp.putAttribute("_file", ul.getGUID());
		}
		ci = fci;
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} else if (xpath.matches(prepath + "/FtpsTransport")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		it = OmUtil.getTransportTypeAsIterator(trs, 
			BCTransportType.FTPS);
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		OmFtpsTransport fci = (OmFtpsTransport) it.next();
		pp.putAttribute("username", fci.getUsername());
		pp.putAttribute("password", 
			MiscUtil.encodeClearText(fci.getPassword()));
		pp.putAttribute("maskOption", fci.getMaskOption().toString());
		BCFtpConstant m = fci.getTransferMode();
		if (m != null) {
		    pp.putAttribute("FtpTransferMode", m.toString());
		}
		pp.putAttribute("FtpMaskProperties", fci.getMaskProperties());
		OmUploadedFile ul = (OmUploadedFile) fci.getScriptsFile();
		if (ul != null) {
		    pp.putAttribute("FtpScriptsFile", ul.getName());
		}
		pp.putAttribute("StartTime", Long.toString(fci.getStartTime()));
		pp.putAttribute("EndTime", Long.toString(fci.getEndTime()));
		pp.putAttribute("FtpGetPollingInterval", 
			Long.toString(fci.getPollingInterval()));
		pp.putAttribute("FtpGetIfFileDeleteOk", 
			fci.getDeleteRemoteFile() ? "true" : "false");
		pp.putAttribute("IncludeFileFullPath", 
			fci.getFullFilePath() ? "true" : "false");
		pp.putAttribute("retryCount", 
			Long.toString(fci.getRetryCount()));
		pp.putAttribute("retryInterval", 
			Long.toString(fci.getRetryInterval()));
		ul = fci.getFile();
		if (ul != null) {
		    pp.putAttribute("_file", ul.getGUID());
		}
		// FTPS adds the secure mode and the names of the remote-server and authentication
		// credentials to the FTP attributes. receiveTransports resolves those names back to
		// credentials in the key store.
		pp.putAttribute("secureMode", fci.getSecureMode().toString());
		ICredential cred = fci.getRemoteServerIdentity();
		if (cred != null) {
		    pp.putAttribute("SSLServerCredentialName", cred.getName());
		}
		cred = fci.getAuthenticationIdentity();
		if (cred != null) {
		    pp.putAttribute("authenticationCredentialName", cred.getName());
		}
		ci = fci;
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} else if (xpath.matches(prepath + "/HttpTransport")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		it = OmUtil.getTransportTypeAsIterator(trs, 
			BCTransportType.HTTP);
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		OmHttpTransport fci = (OmHttpTransport) it.next();
		// Plain HTTP exports host, port, basic-auth and retry settings, the socket timeout, and
		// the PGP, GISB/NAESB and CAQH packaging options. Each flag becomes "true" or "false".
		pp.putAttribute("host", fci.getHost());
		pp.putAttribute("port", fci.getPort());
		pp.putAttribute("username", fci.getUsername());
		pp.putAttribute("password", 
			MiscUtil.encodeClearText(fci.getPassword()));
		pp.putAttribute("useHTTPBasicAuthentication", 
			fci.getUserHttpBasicAuthentication() ? "true" : "false");
		pp.putAttribute("retryCount", 
			Long.toString(fci.getRetryCount()));
		pp.putAttribute("retryInterval", 
			Long.toString(fci.getRetryInterval()));
		pp.putAttribute("socketTimeout",
			Long.toString(fci.getSocketTimeout()));
		pp.putAttribute("pgpSign", 
			fci.getPgpSign() ? "true" : "false");
		pp.putAttribute("pgpEncrypt", 
			fci.getPgpEnc() ? "true" : "false");
		pp.putAttribute("pgpCompress", 
			fci.getPgpCompress() ? "true" : "false");
		pp.putAttribute("pgpCompressAlgo", 
			fci.getPgpCompressionAlgo().toString());
		pp.putAttribute("pgpAsciiArmour", 
			fci.getPgpAsciiArmor() ? "true" : "false");
		pp.putAttribute("gisbNaesbPackage", 
			fci.getGisbNaesb() ? "true" : "false");
		pp.putAttribute("gisbNaesbVersion", 
			fci.getGisbVersion().toString());
		pp.putAttribute("gisbReceiptSignature", 
			fci.getGisbReceiptSign() ? "true" : "false");
		pp.putAttribute("CAQHPackageType", 
			fci.getCaqhPackageType().toString());
		ci = fci;
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} else if (xpath.matches(prepath + "/AS2HttpTransport")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		it = OmUtil.getTransportTypeAsIterator(trs, 
			BCTransportType.AS2_HTTP);
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		OmAS2HttpTransport fci = (OmAS2HttpTransport) it.next();
		pp.putAttribute("host", fci.getHost());
		pp.putAttribute("port", fci.getPort());
		pp.putAttribute("username", fci.getUsername());
		pp.putAttribute("password", 
			MiscUtil.encodeClearText(fci.getPassword()));
		pp.putAttribute("useHTTPBasicAuthentication", 
			fci.getUserHttpBasicAuthentication() ? "true" : "false");
		pp.putAttribute("retryCount", 
			Long.toString(fci.getRetryCount()));
		pp.putAttribute("retryInterval", 
			Long.toString(fci.getRetryInterval()));
		pp.putAttribute("socketTimeout",
			Long.toString(fci.getSocketTimeout()));
		// The AS2 branches add the AS2 sender and receiver identities and the receipt, signing,
		// encryption and compression settings to the HTTP settings.
		pp.putAttribute("httpAs2From", fci.getAS2From());
		pp.putAttribute("httpAs2To", fci.getAS2To());
		pp.putAttribute("httpCanEncrypt", 
			fci.getEncrypt() ? "true" : "false");
		pp.putAttribute("httpIsNRRequired", 
			fci.getNRR() ? "true" : "false");
		pp.putAttribute("httpReceiptTimeout", 
			Long.toString(fci.getReceiptTimeout()));
		pp.putAttribute("httpMimeSubject", fci.getMimeSubject());
		pp.putAttribute("httpCanSign", 
			fci.getSign() ? "true" : "false");
		// The signing scheme is written with name(), the declared name of the enum constant, while
		// most other enumerated values here use toString().
		pp.putAttribute("signChoice", fci.getSignScheme().name());
		pp.putAttribute("rsaEncryptionChoice", 
			fci.getRSAEncryptionScheme());
		pp.putAttribute("httpRequestReceipt", 
			fci.getRequestReceipt().toString());
		pp.putAttribute("httpReturnReceiptURL", 
			fci.getReturnReceiptUrl());
		pp.putAttribute("httpCompressionChoice", 
			fci.getCompressionChoice().toString());
		pp.putAttribute("httpCanCompress", 
			fci.getCompress() ? "true" : "false");
		ci = fci;
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} else if (xpath.matches(prepath + "/AS2HttpsTransport")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		it = OmUtil.getTransportTypeAsIterator(trs, 
			BCTransportType.AS2_HTTPS);
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		OmAS2HttpsTransport fci = (OmAS2HttpsTransport) it.next();
		pp.putAttribute("host", fci.getHost());
		pp.putAttribute("port", fci.getPort());
		pp.putAttribute("username", fci.getUsername());
		pp.putAttribute("password", 
			MiscUtil.encodeClearText(fci.getPassword()));
		pp.putAttribute("useHTTPBasicAuthentication", 
			fci.getUserHttpBasicAuthentication() ? "true" : "false");
		pp.putAttribute("retryCount", 
			Long.toString(fci.getRetryCount()));
		pp.putAttribute("retryInterval", 
			Long.toString(fci.getRetryInterval()));
		pp.putAttribute("socketTimeout",
			Long.toString(fci.getSocketTimeout()));
		pp.putAttribute("httpAs2From", fci.getAS2From());
		pp.putAttribute("httpAs2To", fci.getAS2To());
		pp.putAttribute("httpCanEncrypt", 
			fci.getEncrypt() ? "true" : "false");
		pp.putAttribute("httpIsNRRequired", 
			fci.getNRR() ? "true" : "false");
		pp.putAttribute("httpReceiptTimeout", 
			Long.toString(fci.getReceiptTimeout()));
		pp.putAttribute("httpMimeSubject", fci.getMimeSubject());
		pp.putAttribute("httpCanSign", 
			fci.getSign() ? "true" : "false");
		pp.putAttribute("signChoice", fci.getSignScheme().name());
		pp.putAttribute("rsaEncryptionChoice", 
			fci.getRSAEncryptionScheme());
		pp.putAttribute("httpRequestReceipt", 
			fci.getRequestReceipt().toString());
		pp.putAttribute("httpReturnReceiptURL", 
			fci.getReturnReceiptUrl());
		pp.putAttribute("httpCompressionChoice", 
			fci.getCompressionChoice().toString());
		pp.putAttribute("httpCanCompress", 
			fci.getCompress() ? "true" : "false");
		// AS2 over HTTPS adds the cipher grade and up to three credential names: host identity,
		// remote server and authentication. Each name is written only when that credential is set.
		pp.putAttribute("cipherGrade", fci.getCipherGrade().toString());
		ICredential cred = fci.getHostIdentity();
		if (cred != null) {
		    pp.putAttribute("hostHttpsServerIdentityId", cred.getName());
		}
		cred = fci.getRemoteServerIdentity();
		if (cred != null) {
		    pp.putAttribute("SSLServerCredentialName", cred.getName());
		}
		cred = fci.getAuthenticationIdentity();
		if (cred != null) {
		    pp.putAttribute("authenticationCredentialName", cred.getName());
		}
		ci = fci;
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} else if (xpath.matches(prepath + "/HttpsTransport")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		it = OmUtil.getTransportTypeAsIterator(trs, 
			BCTransportType.HTTPS);
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		// HTTPS combines the HTTP packaging options with the cipher grade and the same three
		// credential names as AS2 over HTTPS.
		OmHttpsTransport fci = (OmHttpsTransport) it.next();
		pp.putAttribute("host", fci.getHost());
		pp.putAttribute("port", fci.getPort());
		pp.putAttribute("username", fci.getUsername());
		pp.putAttribute("password", 
			MiscUtil.encodeClearText(fci.getPassword()));
		pp.putAttribute("useHTTPBasicAuthentication", 
			fci.getUserHttpBasicAuthentication() ? "true" : "false");
		pp.putAttribute("retryCount", 
			Long.toString(fci.getRetryCount()));
		pp.putAttribute("retryInterval", 
			Long.toString(fci.getRetryInterval()));
		pp.putAttribute("socketTimeout",
			Long.toString(fci.getSocketTimeout()));
		pp.putAttribute("cipherGrade", fci.getCipherGrade().toString());
		pp.putAttribute("pgpSign", fci.getPgpSign() ? "true" : "false");
		pp.putAttribute("pgpEncrypt", fci.getPgpEnc() ? "true" : "false");
		pp.putAttribute("pgpCompress", fci.getPgpCompress() ? "true" : "false");
		pp.putAttribute("pgpCompressAlgo", fci.getPgpCompressionAlgo().toString());
		pp.putAttribute("pgpAsciiArmour", fci.getPgpAsciiArmor() ? "true" : "false");
		pp.putAttribute("gisbNaesbPackage", fci.getGisbNaesb() ? "true" : "false");
		pp.putAttribute("gisbNaesbVersion", fci.getGisbVersion().toString());
		pp.putAttribute("gisbReceiptSignature", fci.getGisbReceiptSign() ? "true" : "false");
		pp.putAttribute("CAQHPackageType", fci.getCaqhPackageType().toString());
		ICredential cred = fci.getHostIdentity();
		if (cred != null) {
		    pp.putAttribute("hostHttpsServerIdentityId", cred.getName());
		}
		cred = fci.getRemoteServerIdentity();
		if (cred != null) {
		    pp.putAttribute("SSLServerCredentialName", cred.getName());
		}
		cred = fci.getAuthenticationIdentity();
		if (cred != null) {
		    pp.putAttribute("authenticationCredentialName", cred.getName());
		}
		ci = fci;
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} else if (xpath.matches(prepath + "/HttpsCATransport")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		it = OmUtil.getTransportTypeAsIterator(trs, 
			BCTransportType.HTTPSCA);
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		// HTTPSCA transports are read as OmHttpsTransport but export only the connection, cipher
		// and credential attributes, without PGP, GISB or CAQH options.
		OmHttpsTransport fci = (OmHttpsTransport) it.next();
		pp.putAttribute("host", fci.getHost());
		pp.putAttribute("port", fci.getPort());
		pp.putAttribute("username", fci.getUsername());
		pp.putAttribute("password", 
			MiscUtil.encodeClearText(fci.getPassword()));
		pp.putAttribute("useHTTPBasicAuthentication", 
			fci.getUserHttpBasicAuthentication() ? "true" : "false");
		pp.putAttribute("retryCount", 
			Long.toString(fci.getRetryCount()));
		pp.putAttribute("retryInterval", 
			Long.toString(fci.getRetryInterval()));
		pp.putAttribute("socketTimeout",
			Long.toString(fci.getSocketTimeout()));
		pp.putAttribute("cipherGrade", fci.getCipherGrade().toString());
		ICredential cred = fci.getHostIdentity();
		if (cred != null) {
		    pp.putAttribute("hostHttpsServerIdentityId", cred.getName());
		}
		cred = fci.getRemoteServerIdentity();
		if (cred != null) {
		    pp.putAttribute("SSLServerCredentialName", cred.getName());
		}
		cred = fci.getAuthenticationIdentity();
		if (cred != null) {
		    pp.putAttribute("authenticationCredentialName", cred.getName());
		}
		ci = fci;
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} else if (xpath.matches(prepath + "/SmtpTransport")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		it = OmUtil.getTransportTypeAsIterator(trs, 
			BCTransportType.SMTP);
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		OmSmtpTransport fci = (OmSmtpTransport) it.next();
		pp.putAttribute("username", fci.getUsername());
		pp.putAttribute("password", 
			MiscUtil.encodeClearText(fci.getPassword()));
		pp.putAttribute("smtpPopServer", fci.getPop3());
		pp.putAttribute("pollingIntervalForSmtp", 
			Long.toString(fci.getPollingInterval()));
		// SMTP writes the request-receipt setting only when it is present, whereas the AS1 branch
		// below writes it unconditionally.
		BCSmtpConstant c = fci.getRequestReceipt();
		if (c != null) {
		    pp.putAttribute("SmtpRequestReceipt", c.toString());
		}
		pp.putAttribute("smtpIsNRRequired", 
			fci.getNRRequired() ? "true" : "false");
		pp.putAttribute("SmtpSubject", fci.getSubject());
		pp.putAttribute("SmtpCanEncrypt", 
			fci.getEncrypt() ? "true" : "false");
		pp.putAttribute("SmtpCanSendAttachment", 
			fci.getSendAttachment() ? "true" : "false");
		pp.putAttribute("SmtpReceiptTimeout", 
			Long.toString(fci.getReceiptTimeout()));
		pp.putAttribute("SmtpCanUseFilenameAsSubject", 
			fci.getUseFilenameAsSubject() ? "true" : "false");
		pp.putAttribute("SmtpCanSign", 
			fci.getSign() ? "true" : "false");
		pp.putAttribute("signChoice", fci.getSignScheme().name());
		pp.putAttribute("rsaEncryptionChoice", 
			fci.getRSAEncryptionScheme());
		pp.putAttribute("SmtpCanBase64Encode", 
			fci.getBase64Encode() ? "true" : "false");
		// The dispatch attempts, timeout and retry interval are int values, so they are written
		// with Integer.toString.
		pp.putAttribute("dispatchAttempts", 
			Integer.toString(fci.getDispatchAttempts()));
		pp.putAttribute("dispatchTimeout", 
			Integer.toString(fci.getDispatchTimeout()));
		pp.putAttribute("dispatchRetryInterval", 
			Integer.toString(fci.getDispatchInterval()));
		ci = fci;
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} else if (xpath.matches(prepath + "/AS1EmailTransport")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		it = OmUtil.getTransportTypeAsIterator(trs, 
			BCTransportType.AS1_EMAIL);
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		OmAS1Transport fci = (OmAS1Transport) it.next();
		pp.putAttribute("username", fci.getUsername());
		pp.putAttribute("password", 
			MiscUtil.encodeClearText(fci.getPassword()));
		pp.putAttribute("smtpPopServer", fci.getPop3());
		pp.putAttribute("pollingIntervalForSmtp", 
			Long.toString(fci.getPollingInterval()));
		pp.putAttribute("SmtpRequestReceipt", 
			fci.getRequestReceipt().toString());
		pp.putAttribute("smtpIsNRRequired", 
			fci.getNRRequired() ? "true" : "false");
		pp.putAttribute("SmtpSubject", fci.getSubject());
		pp.putAttribute("SmtpCanEncrypt", 
			fci.getEncrypt() ? "true" : "false");
		pp.putAttribute("SmtpCanSendAttachment", 
			fci.getSendAttachment() ? "true" : "false");
		pp.putAttribute("SmtpReceiptTimeout", 
			Long.toString(fci.getReceiptTimeout()));
		pp.putAttribute("SmtpCanUseFilenameAsSubject", 
			fci.getUseFilenameAsSubject() ? "true" : "false");
		pp.putAttribute("SmtpCanSign", 
			fci.getSign() ? "true" : "false");
		pp.putAttribute("signChoice", fci.getSignScheme().name());
		pp.putAttribute("rsaEncryptionChoice", 
			fci.getRSAEncryptionScheme());
		pp.putAttribute("SmtpCanBase64Encode", 
			fci.getBase64Encode() ? "true" : "false");
		// AS1 extends the SMTP attributes with compression on/off and the compression choice.
		pp.putAttribute("SmtpCanCompress", 
			fci.canCompress() ? "true" : "false");
		pp.putAttribute("SmtpCompressionChoice", 
			fci.getCompressionChoice().toString());
		ci = fci;
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} else if (xpath.matches(prepath + "/SshFtpTransport")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		it = OmUtil.getTransportTypeAsIterator(trs, 
			BCTransportType.SSHFTP);
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		OmSshFtpTransport fci = (OmSshFtpTransport) it.next();
		// SSH FTP exports the authentication mode, the two credential names, the preferred cipher,
		// digest and compression, and the same schedule and polling attributes as FTP.
		pp.putAttribute("authMode", fci.getAuthenticationMode().toString());
		pp.putAttribute("username", fci.getUsername());
		pp.putAttribute("password", 
			MiscUtil.encodeClearText(fci.getPassword()));
		ICredential cred = fci.getRemoteServerIdentity();
		if (cred != null) {
		    pp.putAttribute("SSHServerCredentialName", cred.getName());
		}
		cred = fci.getAuthenticationIdentity();
		if (cred != null) {
		    pp.putAttribute("authenticationCredentialName", cred.getName());
		}
		pp.putAttribute("cipher", fci.getPreferredCipher().toString());
		pp.putAttribute("digest", fci.getPreferredDigest().toString());
		pp.putAttribute("compression", fci.getPreferredCompression().toString());
		// The mask option is optional here and is skipped when null, unlike the FTP branches,
		// which write it directly.
		BCIOMaskOption mo = fci.getMaskOption();
		if (mo != null) {
		    pp.putAttribute("maskOption", mo.toString());
		}
		pp.putAttribute("SshFtpMaskProperties", fci.getMaskProperties());
		OmUploadedFile ul = fci.getFile();
		if (ul != null) {
		    pp.putAttribute("_file", ul.getGUID());
		}
		ul = (OmUploadedFile) fci.getScriptsFile();
		if (ul != null) {
		    pp.putAttribute("FtpScriptsFile", ul.getName());
		}
		pp.putAttribute("StartTime", Long.toString(fci.getStartTime()));
		pp.putAttribute("EndTime", Long.toString(fci.getEndTime()));
		pp.putAttribute("FtpGetPollingInterval", 
			Long.toString(fci.getPollingInterval()));
		pp.putAttribute("FtpGetIfFileDeleteOk", 
			fci.getDeleteRemoteFile() ? "true" : "false");
		pp.putAttribute("IncludeFileFullPath", 
			fci.getFullFilePath() ? "true" : "false");
		ci = fci;
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} else if (xpath.matches(prepath + "/JmsTransport")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		it = OmUtil.getTransportTypeAsIterator(trs, 
			BCTransportType.JMS);
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		OmJmsTransport fci = (OmJmsTransport) it.next();
		// JMS exports the JNDI and connection-factory names and both passwords, each passed
		// through MiscUtil.encodeClearText, plus the SSL verification options and the remote
		// server certificate name.
		pp.putAttribute("queueConnFactory", fci.getQueueConnFactory());
		pp.putAttribute("jndiContextFactory", fci.getJndiContextFactory());
		pp.putAttribute("topicConnFactory", fci.getTopicConnFactory());
		pp.putAttribute("jndiName", fci.getJndiName());
		pp.putAttribute("jmsUserName", fci.getJmsUsername());
		pp.putAttribute("jndiContextURL", fci.getJndiContextUrl());				
		pp.putAttribute("jndiPassword", 
			MiscUtil.encodeClearText(fci.getJndiPassword()));
		pp.putAttribute("jmsPassword", 
			MiscUtil.encodeClearText(fci.getJmsPassword()));
		pp.putAttribute("reconnectDuration", Integer.toString(fci.getReconnectMaxDuration()));
		pp.putAttribute("useSSL", fci.isUseSSL() ? "true" : "false");
		pp.putAttribute("verifyHost", fci.isVerifyHost() ? "true" : "false");
		ICertificateCredential cred = fci.getRemoteServerIdentity();
		if (cred != null) {
		    pp.putAttribute("SSLServerCredentialName", cred.getName());
		}
		pp.putAttribute("expectedHost", fci.getExpectedHost());
		pp.putAttribute("strongCipherOnly", fci.isStrongCiphersOnly() ? 
			"true" : "false");
		pp.putAttribute("useTrace", 
			fci.isTrace() ? "true" : "false");		
		ci = fci;
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} else if (xpath.matches(prepath + "/TibrvTransport")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		it = OmUtil.getTransportTypeAsIterator(trs, 
			BCTransportType.TIBRV);
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		OmTibrvTransport fci = (OmTibrvTransport) it.next();
		pp.putAttribute("qos",fci.getQos().toString());
		pp.putAttribute("service",fci.getService());
		pp.putAttribute("network",fci.getNetwork());
		pp.putAttribute("daemonHost",fci.getDaemonHost());				
		pp.putAttribute("daemonPort",fci.getDaemonPort());
		// The subjects are joined with commas and no trailing comma: ["a","b","c"] gives "a,b,c".
		// An empty array writes "subjects" as the empty string and no "subject"; a null array
		// writes neither attribute.
		String ss[] = fci.getSubjects();
		if (ss != null) {
		    StringBuffer ts  = new StringBuffer();
		    for (int i = 0; i < ss.length; i++) {
			ts.append(ss[i]).append(i == ss.length -1 ? 
				"" : ",");
		    }
		    pp.putAttribute("subjects",ts.toString());
		}
		pp.putAttribute("cmName",fci.getCmName());
		pp.putAttribute("cmLedgerFile",fci.getCmLedger());
		pp.putAttribute("cmLedgerFileDir",fci.getCmLedgerFileDir());				
		pp.putAttribute("cmqSchedulerWeight",		
			Long.toString(fci.getCmqSchedulerWeight()));
		pp.putAttribute("cmqSchedulerHeartBeat",	
			Long.toString(fci.getCmqSchedulerHeartbeat()));
		pp.putAttribute("cmqSchedulerActivation",
			Long.toString(fci.getCmqSchedulerActivation()));
		pp.putAttribute("cmqWorkerTasks",			
			Long.toString(fci.getCmqWorkerTasks()));
		pp.putAttribute("cmqWorkerWeight",		
			Long.toString(fci.getCmqWorkerWeight()));	
		// "subject" repeats the first entry of the subject list on its own. With ["a","b"] it is
		// "a".
		if (ss != null && ss.length > 0) {
		    pp.putAttribute("subject",fci.getSubjects()[0]);						
		}
		pp.putAttribute("cmPreReqs",fci.getCmPrereqs());				
		ci = fci;
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} 
	// Common tail for the branch that emitted a transport. An unknown element name, or an
	// exhausted iterator, leaves ci null, and the element is deleted.
	if (ci == null) {
	    pp.setDelete(true);
	    return;
	}
	pp.putAttribute("_id", ci.getName());
	pp.putAttribute("desc", ci.getDescription());
	pp.putAttribute("URL", ci.getUrl()); 
	pp.putAttribute("_type", ci.getFlavor().toString());
	pp.putAttribute("direction", ci.getFlow().toString());
	pp.putAttribute("prefix", ci.getProtocolPrefix());
	pp.putAttribute("isEnabled", ci.isEnabled() ? "true" : "false");
	// The parent is exported as "_ep" only when it is an enabled protocol; transports with any
	// other parent get no such attribute.
	Object pt = ci.getParent();
	if (pt instanceof IEnabledProtocol) {
	    pp.putAttribute("_ep", ((IEnabledProtocol) pt).getName());
	}
    }
    
    /**
     * Populate private process info.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populatePrivateProcessInfo(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context) {
	// The private-process section has a top PPInfo element with Inbound and Outbound children, and
	// each of those holds transport elements.
	if (!xpath.matchesOrWithin("//BC.Installation/PPInfo")) {
	    return;
	}
	if (xpath.matches("//BC.Installation/PPInfo")) {
	    // Both directions are fetched for the one configured private-process transport type, so a
	    // single type governs inbound and outbound.
	    BCTransportType ppT = mSI.getIntercomponentsInfo().getPrivProcType();
	    String pptt = ppT.toString();
	    pp.putAttribute("transportType", pptt);
	    IChannelInfo toPP = mSI.getIntercomponentsInfo().getBmhOutToPrivProc(ppT);
	    IChannelInfo fromPP = mSI.getIntercomponentsInfo().getPrivProcIntoBmh(ppT);
	    // Each direction is wrapped in a one-entry map under a null key and stored for the Inbound
	    // or Outbound children. populateTransports can then take it as the transport map, just as
	    // it takes the maps passed by the other callers.
	    Map m = new HashMap();
	    m.put(null, fromPP);
	    context.putForLocation("/Inbound/*", m);
	    m = new HashMap();
	    m.put(null, toPP);
	    context.putForLocation("/Outbound/*", m);
	}
	if (xpath.matches("//BC.Installation/PPInfo/*/*")) {
	    populateTransports(pp, xpath, "//PPInfo/*", context, 
		    (Map) context.getForLocation(null));
	}
    }
    
    /**
     * Populate trusted credentials.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populateTrustedCredentials(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context) {
	if (!xpath.matchesOrWithin("//BC.Installation/TrustedCerts")) {
	    return;
	}	
	Iterator it = null;
	if (xpath.matches("//BC.Installation/TrustedCerts/Credentials/CertificateCredential")) {
	    if (xpath.isFirst()) {
		// The trusted CA array from the key store is copied into a list only to get an Iterator,
		// which the later siblings continue.
		Cert[] certs = mRepo.getKeyStore().getTrustedCAs();
		List l = new LinkedList();
		for(Cert c : certs) {
		    l.add(c);
		}
		context.setObject(it = l.iterator());
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		Cert c = (Cert) it.next();
		try {
		    // Each certificate is exported as the Base64 of its encoded form. If encoding fails,
		    // the element is written without content, another sibling is still requested, and
		    // receiveTrustedCredentials then skips it when decoding fails.
		    pp.putAttribute("content", Base64.encode(c.getEncoded()));
		} catch(Exception e) {
		}
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	}
    }
    
    /**
     * Populate private process meta info.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populatePrivateProcessMetaInfo(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context) {
	// Walks protocols, then messages, then editable properties. Each level stores the collection
	// for the next level under a relative location that the children read with
	// getForLocation(null).
	if (!xpath.matchesOrWithin("//BC.Installation/PPMsgInfo")) {
	    return;
	}
	Iterator it = null;
	if (xpath.matches("//BC.Installation/PPMsgInfo")) {
	    Map<String, IProtocolGrammar> grs = mRepo.getOperationStore().getCompleteSetOfGrammars();
	    // Every grammar is stored for the Protocol children.
	    context.putForLocation("/Protocol", grs);
	} else if (xpath.matches("//BC.Installation/PPMsgInfo/Protocol")) {
	    if (xpath.isFirst()) {
		it = ((Map)context.getForLocation(null)).values().iterator();
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		IProtocolGrammar gr = (IProtocolGrammar) it.next();
		pp.putAttribute("name", gr.getName());
		Map msgs = gr.getPrivProcMsgInfos();
		// The current protocol's private-process message infos are stored for its Message
		// children.
		context.putForLocation("/Message", msgs);
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} else if (xpath.matches("//BC.Installation/PPMsgInfo/Protocol/Message")) {
	    if (xpath.isFirst()) {
		it = ((Map)context.getForLocation(null)).values().iterator();
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		IPrivProcMessageInfo msg = (IPrivProcMessageInfo) it.next();
		String id = msg.getID();
		pp.putAttribute("name", id); 
		// The current message is stored for its property children.
		context.putForLocation("/*", msg);
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} else if (xpath.matches("//BC.Installation/PPMsgInfo/Protocol/Message/*")) {
	    if (xpath.isFirst()) {
		IPrivProcMessageInfo mi = 
		    (IPrivProcMessageInfo) context.getForLocation(null);	
		it = mi.getEditableProperties().values().iterator();
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		IPropertyDefinition prop = (IPropertyDefinition) it.next();
		pp.putAttribute("_id", prop.getName());
		// The property's default value is exported with toString().
		pp.putAttribute("value", prop.getDefaultValue().toString());
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	}
    }
    
    /**
     * Populate intercomp info.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populateIntercompInfo(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context) {
	if (!xpath.matchesOrWithin("//BC.Installation/InterCommInfo")) {
	    return;
	}
	if (xpath.matches("//BC.Installation/InterCommInfo")) {
	    IInterCommInfo ici = mSI.getIntercomponentsInfo();
	    // The InterCommInfo element writes its deployment flavor as "_type" and stores the
	    // InterComm info under its location. On import receiveIntercompInfo returns at this
	    // element without using the attribute.
	    String dt = ici.getDeploymentFlavor().toString();
	    pp.putAttribute("_type", dt);
	    context.putForLocation("", ici);
	} 
	if (xpath.matches("//BC.Installation/InterCommInfo/Credentials/*")) {
	    populateInterCommCredentials(pp, xpath, context);
	}
	if (xpath.matches("//BC.Installation/InterCommInfo/Transports")) {
	    OmInterCommInfo ici = (OmInterCommInfo) mSI.getIntercomponentsInfo();
	    // The InterComm transport map is stored for the children of Transports, which read it with
	    // getForLocation(null) and pass it to the shared transport walker.
	    Map itrans = ici.getTransports();
	    context.putForLocation("/*", itrans);
	}
	if (xpath.matches("//BC.Installation/InterCommInfo/Transports/*")) {
	    Map m = (Map) context.getForLocation(null);
	    populateTransports(pp, xpath, "//InterCommInfo/Transports", context, m);
	}
    }
    
    /**
     * Populate smart route info.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populateSmartRouteInfo(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context) {
	// edit() is called on the route client before getAllEntries, and the entries are stored for
	// the Entry children.
	if (xpath.matches("//BC.Installation/SmartRoutingInfo")) {
	    ISmartRouteClient src = mRepo.getSystemStore().getSmartRouteClient();
	    src.edit();
	    Map m = src.getAllEntries();
	    context.putForLocation("", m);
	}
	if (xpath.matches("//BC.Installation/SmartRoutingInfo/Entry")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		Map m = (Map) context.getForLocation("SmartRoutingInfo");
		it = m == null ? null : m.values().iterator();
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		IRouteEntry re = (IRouteEntry) it.next();
		// The entry's serial number serves as "_id". The route fields, cmname and smartid are
		// exported as strings, and receiveSmartRouteInfo builds a new entry from them.
		pp.putAttribute("_id", Integer.toString(re.getSerial()));
		pp.putAttribute("isEnabled", re.isEnabled() ? "true" : "false");
		pp.putAttribute("protocol", re.getProt());
		pp.putAttribute("from", re.getFrom());
		pp.putAttribute("to", re.getTo());
		pp.putAttribute("direction", re.getInited());
		pp.putAttribute("operation", re.getOp());
		pp.putAttribute("cmname", re.getRoutingSpec().getCmName());
		pp.putAttribute("smartid", re.getRoutingSpec().getSmartID());
		// The entry's protocol specs are stored for the Specials/Special grandchildren, which
		// export each key/value pair as "_id" and "value".
		context.putForLocation("//Special", re.getProtocolSpecs());
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	}
	if (xpath.matches("//BC.Installation/SmartRoutingInfo/Entry/Specials/Special")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		IProtocolSpecs ps = (IProtocolSpecs) context.getForLocation(null);
		// Keys and values of the protocol specs are cast to String, so the specs are expected to
		// hold only string pairs.
		it = ps == null ? null : ps.entrySet().iterator();
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		Map.Entry me = (Map.Entry) it.next();
		pp.putAttribute("_id", (String) me.getKey()); 
		pp.putAttribute("value", (String) me.getValue());
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	}
    }
    
    /**
     * Populate public smart route info.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
    private void populatePublicSmartRouteInfo(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context) {
	// Public routes are read from the public route client, here without an edit() call, and stored
	// for the Entry children.
	if (xpath.matches("//BC.Installation/PublicSmartRoutingInfo")) {
	    IPublicSmartRouteClient src = mRepo.getSystemStore().getPublicSmartRouteClient();
	    Map m = src.getAllEntries();
	    context.putForLocation("", m);
	}
	if (xpath.matches("//BC.Installation/PublicSmartRoutingInfo/Entry")) {
	    Iterator it = null;
	    if (xpath.isFirst()) {
		Map m = (Map) context.getForLocation("PublicSmartRoutingInfo");
		it = m == null ? null : m.values().iterator();
		context.setObject(it);
	    } else {
		it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
		PublicRouteEntry re = (PublicRouteEntry) it.next();
		pp.putAttribute("_id", Integer.toString(re.getSerial()));
		pp.putAttribute("isEnabled", re.isEnabled() ? "true" : "false");
		pp.putAttribute("smartid", re.getID());
		// The whole rule is exported as Base64 of toStore(true). receivePublicSmartRouteInfo
		// decodes it and passes the bytes to the PublicRouteEntry constructor.
		pp.putAttribute("pblrule", Base64.encode(re.toStore(true)));
		pp.setMoreOfThis(1);
	    } else {
		pp.setDelete(true);
	    }
	} 
    }
    
    /**
     * Populate catalogs.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     */
        @SuppressWarnings("unchecked")
	public void populateCatalogs(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context) {
	
	    // The catalog element's name selects which map is stored for its Entry children: domain
	    // types, supply-chain codes, partner classification codes or roles. Any other element name
	    // stores nothing.
	    if (xpath.matches("//BC.Installation/Catalogs/*")) {
            if ("DomainCatalog".equals(xpath.getElementName())) {	
                context.putForLocation("/Entry", mRepo.getPProfileStore()
                        .getDomainTypeCatalog().getDomainTypes());
            } else if ("SCCCatalog".equals(xpath.getElementName())) {
                context.putForLocation("/Entry", mRepo.getPProfileStore()
                        .getSupplyCCodeCatalog().getSupplyChainCodes());
            } else if ("PCCCatalog".equals(xpath.getElementName())) {
                context.putForLocation("/Entry", mRepo.getPProfileStore()
                        .getPartnerCCodeCatalog()
                        .getPartnerClassificationCodes());
            } else if ("RoleCatalog".equals(xpath.getElementName())) {
                context.putForLocation("/Entry", mRepo.getPProfileStore()
                        .getRoleCatalog().getRoles());
            }
        } else if (xpath.matches("//BC.Installation/Catalogs/*/Entry")) {
	        Iterator it = null;
	        if (xpath.isFirst()) {
	            Map m = (Map) context.getForLocation(null);
	        // Entries are walked as key/value pairs: the key becomes "_id" and the value's
	        // description is exported.
	        it = m == null ? null : m.entrySet().iterator();
	        context.setObject(it);
	    } else {
	        it = (Iterator)context.getObject();
	    }
	    if (it != null && it.hasNext()) {
	        Map.Entry re = (Map.Entry) it.next();
	        IContextItem i = (IContextItem) re.getValue();
	        // An entry with a null value writes nothing and requests no further sibling.
	        if (i != null) {
		        pp.putAttribute("_id", (String) re.getKey());
		        pp.putAttribute("description", i.getDescription());
		        pp.setMoreOfThis(1);
	       }
	    } else {
	        pp.setDelete(true);
	    }
	}
    }
    
    /**
     * Receives all levels of a BC.Installation component. The actual work is
     * carried out in the methods receiveXxx().
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     * 
     * @see com.tibco.ax.fw.util.smartmigration.ISmartMigrator#receivedObjectProperty
     */
    @Override
    public void receivedObjectProperty(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context, ObjectIX info) {
	// The import mirrors export step by step. startImport must come first so that key-store
	// validity checks are off before any credential is added, and receiveInstallation locks the
	// server info into mSI that the later receive steps change.
	startImport(pp, xpath, context, info);
        receiveInstallation(pp, xpath, context, info);
	receiveBcProperties(pp, xpath, context, info);
	receivePluginProperties(pp, xpath, context, info);
	receiveCredAlertInfo(pp, xpath, context, info);
	receiveProductRegistry(pp, xpath, context, info);
	receiveOBFilePollers(pp, xpath, context, info);
	receiveProxyInfos(pp, xpath, context, info);
	receiveJdbcInfos(pp, xpath, context, info);
	receiveMonAndLog(pp, xpath, context, info);
	receiveDmzInfo(pp, xpath, context, info);
	receivePrivateProcessInfo(pp, xpath, context, info);
	receiveTrustedCredentials(pp, xpath, context, info);
	receiveIntercompInfo(pp, xpath, context, info);
	receiveSmartRouteInfo(pp, xpath, context, info);
	receivePublicSmartRouteInfo(pp, xpath, context, info);
	receiveCatalogs(pp, xpath, context, info);
    }
    
    /**
     * Start import.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void startImport(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context, ObjectIX info) {
	if (xpath.matches("/BC")) {
	    // Validity checking is turned off at the root and turned back on in
	    // completedComponentImport or completedComponentExport.
	    mRepo.getKeyStore().setIgnoreValidity(true);
	}
    }
    
    /**
     * Receive installation.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receiveInstallation(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context, ObjectIX info) {
	if (xpath.matches("//BC.Installation")) {
	    ISystemStore ss = mRepo.getSystemStore();
	    try {
		// The server info is locked for editing and the locked object replaces mSI; all later
		// receive steps change that object. A lock failure aborts the import with a
		// BCRuntimeException.
		mSI = (IServerInfo)ss.lockForEdit(ss.getServerInfo());
	    } catch (Exception e) {
		throw new BCRuntimeException("Unable to lock installation for updating: " +
			e.getMessage());
	    }
	    String id = pp.getAttribute("_id");
	    String desc = pp.getAttribute("description");
	    String prefix = pp.getAttribute("prefix");
	    String cat = pp.getAttribute("category");
	    String dhost = pp.getAttribute("defaultHost");
	    String msg = "Receiving installation component from: '" + id + 
	    	"' with version: " + info.getReport("BC").getExpVersion() + "...";
	    mTrace.info(msg);
	    mLogger.addLog(msg);
	    // The target installation takes the exported name, description, prefix and platform type.
	    mSI.rename(id);
	    mSI.setDescription(desc);
	    mSI.setPrefix(prefix);
	    mSI.setSystemFlavor(BCPlatformType.fromString(cat));
	    IPProfileStore pstore = mRepo.getPProfileStore();
	    IParticipant host = pstore.getProfileByName(dhost);
	    // The default host is set only when the target has none; an existing default host is kept.
	    // An unknown name creates a host profile through addHostProfile(dhost, false) before it is
	    // set.
	    if (mSI.getDefaultHost() == null) {
		String msgd = null;
		if (host == null) {
		    host = pstore.addHostProfile(dhost, false);
		    msgd = "New default host created and set to: " + dhost;
		} else {
		    msgd = "Default host set to: " + dhost;
		}
		mSI.setDefaultHost(host);
		mTrace.info(msgd);
		mLogger.addLog(msgd);
	    }
	}
    }
    
    /**
     * Receive bc properties.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receiveBcProperties(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context, ObjectIX info) {
	if (xpath.matches("//BC.Installation/Properties/Property")) {
	    String id = pp.getAttribute("_id");
	    String desc = pp.getAttribute("desc");
	    String value = pp.getAttribute("value");
	    String type = pp.getAttribute("_type");
	    IServerProperties sps = mSI.getBcProperties();
	    Object o = sps.getPropertyValue(id);
	    // The message size threshold is never imported; the target keeps its own value.
	    if ("bc.message.size.threshold".equals(id)) {
		return;
	    }
	    // The exported HTTPS session-cache property is applied under its SSL name, so o is looked
	    // up again under the new name.
	    if ("bc.https.disableSessionCache".equals(id)) {
	    		// bc.https.disableSessionCache -> bc.ssl.disableSessionCache
	    		id = "bc.ssl.disableSessionCache";
	    		o = sps.getPropertyValue(id);
	    }
	    // Existence is checked under the name used on the target, after the rename above. The
	    // exported _type is used only when a property is added.
	    if (o == null) {
		sps.addProperty(id, BCPropertyDataType.fromString(type), value, desc);
	    } else {
		sps.setPropertyValueByName(id, value);
	    }
	}
    }
    
    /**
     * Receive plugin properties.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receivePluginProperties(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context, ObjectIX info) {
	// The plugin is looked up by name and locked, and the locked object goes into the object slot
	// for the Property children. An unknown plugin stores null, and its properties are then
	// skipped.
	if (xpath.matches("//BC.Installation/PluginProperties/Plugin")) {
	    String plugin = pp.getAttribute("_id");
	    IOperationStore os = mRepo.getOperationStore();
	    IPluginInfo pi = os.getPluginByName(plugin);
	    pi = pi == null ? 
		    null : (IPluginInfo)os.lockForEdit(pi);
	    context.setObject(pi);
	    // When the plugin has a migration controller, the controller and the plugin's version
	    // reports from the import info are stored as a two-element array for the Property
	    // children.
	    IMigrationController mc = SmartMigUtils.
		getMigrationController(pi);
	    if (mc != null) {
		context.putForLocation("/Property", new Object[] {
		    mc, SmartMigUtils.getVersionReports(pi, info)
		});
	    }
	}
	if (xpath.matches("//BC.Installation/PluginProperties/Plugin/Property")) {
	    String id = pp.getAttribute("_id");
	    String desc = pp.getAttribute("desc");
	    String value = pp.getAttribute("value");
	    String type = pp.getAttribute("_type");
	    IPluginInfo pi = (IPluginInfo) context.getObject();
	    if (pi == null) {
		return;
	    }
	    boolean handled = false;
	    // custom is null when no migration controller was stored for this plugin.
	    Object[] custom = (Object[]) context.getForLocation(null);
	    OmPropertyDefinition pd = (OmPropertyDefinition) 
	    	pi.getProtocolProperties().getProperties().get(id);
	    // A migration controller found for the plugin gets the first say. When it reports the
	    // property as handled, each name it put into list is updated. A name that does not exist
	    // on the plugin adds a property under that name with the exported type, value and
	    // description.
	    if (custom != null) {
		IMigrationController mc = (IMigrationController) custom[0];
		BCPropertyDataType dt = BCPropertyDataType.fromString(type);
		LinkedList<String> list = new LinkedList<String>(); 
		handled = mc.processPluginProperty(pi, pd, id, desc, value, dt, 
			list, (Map<String, VersionReport>)custom[1]);
		if (handled) {
		    for(String p : list) {
			pd = (OmPropertyDefinition) pi.getProtocolProperties().getProperties().get(p);
			if (pd != null) {
			    pd.setDefaultValue(value);
			} else {
			    pi.getProtocolProperties().addProperty(p, dt, value, desc);
			}
		    }
		    return;
		}
	    }
	    // Without a controller, or when the controller does not handle the property, an existing
	    // definition gets the new default value and a missing one is added with the exported type
	    // and description.
	    if (pd != null) {
		pd.setDefaultValue(value);
	    } else {
		BCPropertyDataType dt = BCPropertyDataType.fromString(type);
		pi.getProtocolProperties().addProperty(id, dt, value, desc);
	    }
	}
    }
    
    /**
     * Receive cred alert info.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receiveCredAlertInfo(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context, ObjectIX info) {
	if (xpath.matches("//BC.Installation/CredAlerter/Property")) {
	    String id = pp.getAttribute("_id");
	    // 30 is the fallback threshold when the value is missing or not an integer.
	    int exp = 30;
	    try {
		exp = Integer.parseInt(pp.getAttribute("value"));
	    } catch (Exception e) {
		
	    }
	    // Only alert infos that already exist on the target are updated; unknown names are
	    // dropped.
	    IAlertInfo ai = (IAlertInfo) mSI.getKeyStoreAlertInfos().get(id);
	    if (ai != null) {
		ai.setExpiryThreshold(exp);
	    }
	}
    }
    
    /**
     * Receive product registry. Product registry entries are not imported.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receiveProductRegistry(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context, ObjectIX info) {
    }
    
   /**
    * Receive OB file pollers.
    * 
    * @param pp the pp
    * @param xpath the xpath
    * @param context the context
    * @param info the info
    */
   private void receiveOBFilePollers(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context, ObjectIX info) {
	if (xpath.matches("//BC.Installation/OBFilePollers/*")) {
	    String b2bProtocol = pp.getAttribute("_id");
	    // Poller elements written without attributes on export have no "_id" and are skipped here.
	    if (b2bProtocol == null || "".equals(b2bProtocol)) {
		return;
	    }
	    // Boolean.valueOf gives true only for "true" in any letter case, so a missing attribute
	    // disables the poller.
	    boolean enabled = Boolean.valueOf(pp.getAttribute("isEnabled"));
	    IOperationStore os = mRepo.getOperationStore();
	    Map grs = os.getCompleteSetOfGrammars();
	    IProtocolGrammar grm = (IProtocolGrammar)grs.get(b2bProtocol);
	    if (grm == null) {
		return;
	    }
	    try {
		// The grammar is locked before its poller is changed; a lock failure aborts the import.
		grm = (IProtocolGrammar)os.lockForEdit(grm);
	    } catch (Exception e) {
		throw new BCRuntimeException("Unable to lock grammar for updating: " +
			e.getMessage());
	    }
	    IFileTransport tr = grm.getOutboundFilePoller();
	    if (tr == null) {
		return;
	    }
	    tr.setEnabled(enabled);
	    // Every exported attribute except "_id" is copied to the poller property of the same name
	    // when such a property exists; names without a matching property are ignored.
	    Iterator it = pp.getAttributesAsLocal().keySet().iterator();
	    while (it.hasNext()) {
		String p = (String) it.next();
		if ("_id".equals(p)) {
		    continue;
		}
		OmPropertyValue pv = (OmPropertyValue) tr.getPropertyByName(p);
		if (pv != null) {
		    tr.setProperty(p, pp.getAttribute(p));
		}
	    }
	}
    }
    
    /**
     * Receive proxy infos.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receiveProxyInfos(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context, ObjectIX info) {
	if (xpath.matches("//BC.Installation/Proxies/Proxy")) {
	    String id = pp.getAttribute("_id"); 
	    String h = pp.getAttribute("host");
	    String p = pp.getAttribute("port");
	    String u = pp.getAttribute("username");
	    String w = pp.getAttribute("password");
	    String t = pp.getAttribute("category");
	    // isDefault is parsed with Boolean.valueOf, so a missing value counts as false.
	    boolean def = Boolean.valueOf(pp.getAttribute("isDefault"));
	    IProxyInfo pi = (IProxyInfo) mSI.getProxyInfoByName(id);
	    BCProxyType pt = BCProxyType.fromString(t);
	    // An existing proxy keeps its own settings; only a newly created one takes the host, port,
	    // user and decoded password. The default setting below applies in both cases.
	    if (pi == null) {
		pi = mSI.addProxyInfo(id, pt);
		pi.setHost(h);
		pi.setPort(p);
		pi.setUsername(u);
		pi.setPassword(MiscUtil.decodeSecret(w));
	    }
	    if (def) {
		IDmzInfo dmzi = mSI.getDmzInfo();
		if (pt == BCProxyType.HTTP) {
		    dmzi.setHttpProxy(pi);
		} else if (pt == BCProxyType.FTP) {
		    dmzi.setFtpProxy(pi);
		} else if (pt == BCProxyType.SMTP) {
		    dmzi.setSmtpProxy(pi);
		}
	    }
	}
    }
    
    /**
     * Receive jdbc infos.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receiveJdbcInfos(ProcessedParticle pp, ObjectLocator xpath, 
	    IContextHolder context, ObjectIX info) {
	if (xpath.matches("//BC.Installation/Jdbcs/Jdbc")) {
	    String id = pp.getAttribute("_id");
	    String d = pp.getAttribute("jdbcDriver");
	    String u = pp.getAttribute("jdbcUrl");
	    String n = pp.getAttribute("username");
	    String w = pp.getAttribute("password");
	    IJdbcInfo ji = (IJdbcInfo) mSI.getJdbcInfoByName(id);
	    // As with proxies, an existing JDBC definition is left unchanged and only a new one
	    // receives the exported driver, URL, user and decoded password.
	    if (ji == null) {
		ji = mSI.addJdbcInfo(id);
		ji.setJdbcDriver(d);
		ji.setJdbcUrl(u);
		ji.setUsername(n);
		ji.setPassword(MiscUtil.decodeSecret(w));
	    }
	}
    }
    
    /**
     * Receive mon and log.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receiveMonAndLog(ProcessedParticle pp, ObjectLocator xpath, 
	    IContextHolder context, ObjectIX info) {
	if (xpath.matches("//BC.Installation/MonAndLog")) {
	    boolean withMsg = Boolean.valueOf(pp.getAttribute("logWithMsg"));
	    mSI.getMonAndLog().setLogWithMsg(withMsg);
	}
	else if (xpath.matches("//BC.Installation/MonAndLog/DbEntries/DbEntry")) {
	    String id = pp.getAttribute("_id");
	    String j = pp.getAttribute("jdbc");
	    // The JDBC info is looked up by the exported name, and a missing name leaves it null.
	    IJdbcInfo ji = j == null ? null : mSI.
	    	getJdbcInfoByName(j);
	    IMonitoringAndLog ml = mSI.getMonAndLog();
	    // An existing mapping of the same name is removed before the new one is added, so the
	    // imported mapping replaces it.
	    IDBMapping dbm = ml.getDBMapByName(id);
	    if (dbm != null) {
		ml.removeDBMap(dbm);
	    }
	    ml.addDBMap(id, ji);
	}
    }
    
    /**
     * Receive dmz info.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receiveDmzInfo(ProcessedParticle pp, ObjectLocator xpath, 
	    IContextHolder context, ObjectIX info) {
	if (xpath.matches("//BC.Installation/DmzInfo/Credentials/PrivateKeyCredential")) {
	    IDmzInfo dmzi = mSI.getDmzInfo();
	    String id = pp.getAttribute("_id");
	    OmKSHelper ks = (OmKSHelper) mRepo.getKeyStore();
	    String oid = pp.getAttribute("oid");
	    // The import is skipped when a key-store item with the exported OID exists, or when the
	    // DMZ already has a credential of that name.
	    IKeyStoreItem ksi = ks.getItemByOid(oid);
	    if (ksi != null) {
		return;
	    }
	    ksi = ks.getCredentialByName(dmzi, id, true);
	    if (ksi != null) {
		return;
	    }
	    String c = pp.getAttribute("content");
	    boolean b = "true".equals(pp.getAttribute("isDefault"));
	    String w = pp.getAttribute("password");
	    // The content is decompressed from Base64; a credential without content is skipped with a
	    // debug message.
	    byte[] bin = c == null ? null : CompressionUtil.fromCompressedBase64(c);
	    if (bin == null) {
		    mTrace.debug("No content for credential '" + id + 
			    "', skipping its import...");
		    return;
	    }
	    InputStream inp = CompressionUtil.getBytesAsStream(bin);
	    
	    // The exported password is decoded and used to open the PKCS12 stream. A failed add is
	    // logged as a warning and the import continues with the next element.
	    String pwd = MiscUtil.decodeSecret(w);
	    OmPrivateKeyCredential pk = null;
	    try {
		pk = (OmPrivateKeyCredential) ks.
		    addPrivateKeyCredential(id, inp, pwd);
	    } catch (Exception e) {
		String msg = "Private key '" + id + "' import for DMZ config was " +
			"unsuccessful, the import process continues...";
		mTrace.warn(msg);
		mLogger.addLog(msg);
		mTrace.error(e.getMessage());
		return;
	    }
	    // The exported OID is stored on the new credential, so a later import of the same export
	    // finds it by OID and skips it.
	    pk.setValue("oid", oid);
	    ((OmDmzInfo) dmzi).attachKey(pk);
	    // The key is attached to the DMZ and, when it was exported as the default, made the DMZ
	    // default key.
	    if (b) {
		dmzi.setDefaultKey(pk);
	    }
	} 
	if (xpath.matches("//BC.Installation/DmzInfo/PublicTransports/*")) {
	    // isdmz is true, so missing public transports are created by receiveTransports.
	    receiveTransports(pp, xpath, context, "//DmzInfo/PublicTransports", info, true);
	}
    }
    
    /**
     * Receive private process info.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receivePrivateProcessInfo(ProcessedParticle pp, 
	    ObjectLocator xpath, IContextHolder context, ObjectIX info) {
	if (xpath.matches("//BC.Installation/PPInfo")) {
	    // The private-process transport type is set from the exported text with
	    // BCTransportType.fromString.
	    String s = pp.getAttribute("transportType");
	    OmInterCommInfo ici = (OmInterCommInfo) mSI.getIntercomponentsInfo();
	    ici.setPrivProcType(BCTransportType.fromString(s));
	}
	else if (xpath.matches("//BC.Installation/PPInfo/*/*")) {
	    // isdmz is false here, so only private-process transports that already exist on the target
	    // are updated.
	    receiveTransports(pp, xpath, context, "//PPInfo/*", info, false);
	}
    }

    /**
     * Receive trusted credentials.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receiveTrustedCredentials(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context, ObjectIX info) {
	// Each trusted certificate is decoded from Base64 and added to the key store. Any exception is
	// ignored, and that certificate is skipped.
	if (xpath.matches("//BC.Installation/TrustedCerts/Credentials/CertificateCredential")) {
	    IKeyStore ks = null;
	    try {
		try {
		    String cnt = pp.getAttribute("content");
		    byte[] encoded = Base64.decode(cnt);
		    ks = mRepo.getKeyStore();
		    ks.addTrustedCertificate(new ByteArrayInputStream(encoded));
		} catch(Exception e) {
		    //ignore, the import will be working nonetheless
		}
	    } finally {
	    }
	}
    }
    
    /**
     * Receive private process meta info.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receivePrivateProcessMetaInfo(ProcessedParticle pp, 
	    ObjectLocator xpath, IContextHolder context, ObjectIX info) {
	// The grammar is locked and stored for its Message children. Messages are looked up by name
	// and stored for their property children, and only editable properties that already exist get
	// the new value.
	if (xpath.matches("//BC.Installation/PPMsgInfo/Protocol")) {
	    String name = pp.getAttribute("name");	
	    IOperationStore os = mRepo.getOperationStore();
	    IProtocolGrammar gr = os.getGrammarByName(name);
	    if (gr == null) {
		return;
	    }
	    gr = (IProtocolGrammar)os.lockForEdit(gr);
	    context.putForLocation("", gr);
	} else if (xpath.matches("//BC.Installation/PPMsgInfo/Protocol/Message")) {
	    String id = pp.getAttribute("name");
	    IProtocolGrammar gr = 
		   (IProtocolGrammar)context.getForLocation("Protocol");
	    if (gr == null) {
		return;
	    } 
	    IPrivProcMessageInfo msg = (IPrivProcMessageInfo) gr.getPrivProcMsgInfos().
	    	get(id);
	    context.putForLocation("/*", msg);
	} else if (xpath.matches("//BC.Installation/PPMsgInfo/Protocol/Message/*")) {
	    IPrivProcMessageInfo msg = 
		   (IPrivProcMessageInfo)context.getForLocation(null);
	    String id = pp.getAttribute("_id");
	    String val = pp.getAttribute("value");
	    IPropertyDefinition prop = (IPropertyDefinition) 
	    	msg.getEditableProperties().get(id);
	    if (prop == null) {
		return;
	    } 
	    msg.setEditablePropertyValueByName(id, val);
	}
    }
    
    /**
     * Receive intercomp info.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receiveIntercompInfo(ProcessedParticle pp, ObjectLocator xpath, 
	    IContextHolder context, ObjectIX info) {
	// The top InterCommInfo element carries nothing to import.
	if (xpath.matches("//BC.Installation/InterCommInfo")) {
	    return;
	}
	if (xpath.matches("//BC.Installation/InterCommInfo/Credentials/CertificateCredential")) {
	    OmInterCommInfo ici = (OmInterCommInfo) mSI.getIntercomponentsInfo();
	    // Certificates are attached under the JMS channel returned by getBmhOutToPrivProc, the
	    // same owner used on export.
	    OmJmsTransport jms = (OmJmsTransport) ici.
	    	getBmhOutToPrivProc(BCTransportType.JMS);
	    String id = pp.getAttribute("_id");
	    byte[] content = CompressionUtil.fromCompressedBase64(pp.getAttribute("content"));
	    if (content == null) {
		    mTrace.warn("No content for credential '" + id + 
			    "', skipping its import...");
		    return;
	    }
	    try {
		    OmKSHelper ks = (OmKSHelper) mRepo.getKeyStore();
		    // A certificate is added only when the owner has none of that id. setCustomAnchor(jms)
		    // is called right before addCertificateCredential, and a failure is logged and the
		    // import continues.
		    if (ks.getCredentialsByOwner(jms).get(id) == null) {
		        ks.setCustomAnchor(jms);
		        ks.addCertificateCredential(id, 
		        	new ByteArrayInputStream(content));
		    }
	    } catch (Exception e) {
		String msg = "Certificate '" + id + "' import for InterComm was " +
			"unsuccessful, the import process continues...";
		mTrace.warn(msg);
		mLogger.addLog(msg);
		mTrace.error(e.getMessage());
		return;
	    }
	} 
	else if (xpath.matches("//BC.Installation/InterCommInfo/Transports/*")) {
	    receiveTransports(pp, xpath, context, "//InterCommInfo/Transports", info, false);
	} 
    }
    
    /**
     * Receive smart route info.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receiveSmartRouteInfo(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context, ObjectIX info) {
	if (xpath.matches("//BC.Installation/SmartRoutingInfo")) {
	    // The route client is put into edit mode and kept in mSrc for the Entry and Special
	    // elements that follow.
	    mSrc = mRepo.getSystemStore().getSmartRouteClient();
	    mSrc.edit();
	}
	else if (xpath.matches("//BC.Installation/SmartRoutingInfo/Entry")) {
	    String proto = pp.getAttribute("protocol");
	    String from = pp.getAttribute("from");
	    String to = pp.getAttribute("to");
	    String dir = pp.getAttribute("direction");
	    String op = pp.getAttribute("operation");
	    String cmname = pp.getAttribute("cmname");
	    String smartid = pp.getAttribute("smartid");
	    // An entry is disabled only when isEnabled is exactly "false", so a missing attribute
	    // leaves it enabled.
	    boolean disabled = "false".equals(pp.getAttribute("isEnabled"));
	    // A new entry is built from the exported fields and may have its operation rewritten for
	    // older EZComm exports before its routing spec is set.
	    IRouteEntry re = maybeMigrateEZCommSmartRoutes(
		mSrc.createEntry(proto, from, to, dir, op), info);
	    IRoutingSpecs rspec = re.createRoutingSpec();
	    rspec.put("cmname", cmname);
	    rspec.put("smartid", smartid);
	    re.setRoutingSpecs(rspec);
	    re.setEnabled(!disabled);
	    // The element's position becomes the insert position. The counter grows only when the
	    // insert succeeds; a failed insert is logged and the import continues.
	    int  order = xpath.getElementOrder();
	    try {
		mSrc.insertEntry(re, order);
		numRouteEntries++;
	    } catch (Exception e) {
		String msg = "Skipping importable smart routing entry: " + e.getMessage();
		mTrace.debug(msg);
		mLogger.addLog(msg);
	    }
	    // The order is stored for the Special children, which find their entry by this position.
	    context.putForLocation("//Special", new Integer(order));
	}
	else if (xpath.matches("//Entry/Specials/Special")) {
	    String field = pp.getAttribute("_id");
	    String value = pp.getAttribute("value");
	    // The entry at the stored position gets the special as a protocol-spec pair, a spec is
	    // created when it has none, and the entry is written back with updateEntry.
	    int order = ((Integer)context.getForLocation(null)).intValue();
	    IRouteEntry re = mSrc.getEntry(order);
	    IProtocolSpecs pspec = re.getProtocolSpecs();
	    if (pspec == null) {
		pspec = re.createProtocolSpec();
	    }
	    pspec.put(field, value);
	    try {
		mSrc.updateEntry(order, re);
	    } catch (Exception e) {
		String msg = "Unable to update protocol specs of smart routing entry: " + e.getMessage();
		mTrace.error(e);
		mLogger.addLog(msg);
	    }
	}
    }
    
    /**
     * Receive public smart route info.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    private void receivePublicSmartRouteInfo(ProcessedParticle pp,
	    ObjectLocator xpath, IContextHolder context, ObjectIX info) {
	if (xpath.matches("//BC.Installation/PublicSmartRoutingInfo")) {
	    mPubSrc = mRepo.getSystemStore().getPublicSmartRouteClient();
	    mPubSrc.edit();
	}
	else if (xpath.matches("//BC.Installation/PublicSmartRoutingInfo/Entry")) {
	    String sid = pp.getAttribute("smartid");
	    String rule = pp.getAttribute("pblrule");
	    // The same "false"-only disabled rule as for private routes applies.
	    boolean disabled = "false".equals(pp.getAttribute("isEnabled"));
	    int  order = xpath.getElementOrder();
	    // The rule bytes come from the Base64 that populatePublicSmartRouteInfo wrote, and the
	    // entry is inserted at the element's position with no catch around it.
	    byte[] binrule = Base64.decode(rule);
	    PublicRouteEntry re = new PublicRouteEntry
	    	((OmPublicSmartRouteClient) mPubSrc, binrule);
	    re.setID(sid);
	    re.setEnabled(!disabled);
	    mPubSrc.insertEntry(re, order);
	    numPubRouteEntries++;
	}
    }
    
    /**
     * Receive catalogs.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param info the info
     */
    public void receiveCatalogs(ProcessedParticle pp, ObjectLocator xpath, 
	    IContextHolder context, ObjectIX info) {
	// Each catalog's Entry adds an item with the exported id and sets its description when
	// present. Any exception while adding is swallowed, and that entry is skipped.
	if (!xpath.matchesOrWithin("//BC.Installation/Catalogs/*")) {
	    return;
	}
	if (xpath.matches("//BC.Installation/Catalogs/DomainCatalog/Entry")) {
	    String id = pp.getAttribute("_id");
	    String desc = pp.getAttribute("description");
	    try {
		IDomainType dt = 
		    mRepo.getPProfileStore().getDomainTypeCatalog().
		    addDomainType(id);
		if (desc != null) {
		    dt.setDescription(desc);
		}
	    } catch (Exception e) {
		// ignore
	    }
	} else if (xpath.matches("//BC.Installation/Catalogs/SCCCatalog/Entry")) {
	    String id = pp.getAttribute("_id");
	    String desc = pp.getAttribute("description");
	    try {
		ISupplyCCode scc = 
		    mRepo.getPProfileStore().getSupplyCCodeCatalog().
		    addSupplyChainCode(id);
		if (desc != null) {
		    scc.setDescription(desc);
		}
	    } catch (Exception e) {
		// ignore
	    }
	}  else if (xpath.matches("//BC.Installation/Catalogs/PCCCatalog/Entry")) {
	    String id = pp.getAttribute("_id");
	    String desc = pp.getAttribute("description");
	    try {
		IPartnerCCode pcc = 
		    mRepo.getPProfileStore().getPartnerCCodeCatalog().
		    addPartnerClassificationCode(id);
		if (desc != null) {
		    pcc.setDescription(desc);
		}
	    } catch (Exception e) {
		// ignore
	    }
	}  else if (xpath.matches("//BC.Installation/Catalogs/RoleCatalog/Entry")) {
	    String id = pp.getAttribute("_id");
	    String desc = pp.getAttribute("description");
	    try {
		IRole r = 
		    mRepo.getPProfileStore().getRoleCatalog().
		    addRole(id);
		if (desc != null) {
		    r.setDescription(desc);
		}
	    } catch (Exception e) {
		// ignore
	    }
	}
    }
    
    /**
     * Receive transports.
     * 
     * @param pp the pp
     * @param xpath the xpath
     * @param context the context
     * @param prepath the prepath
     * @param info the info
     * @param isdmz the isdmz
     */
    private void receiveTransports(ProcessedParticle pp, ObjectLocator xpath,
	    IContextHolder context, String prepath, ObjectIX info, boolean isdmz) {
	if (xpath.matches(prepath + "/*")) {
	    String id = pp.getAttribute("_id");
	    String t = pp.getAttribute("_type");
	    boolean enabled = Boolean.valueOf(pp.getAttribute("isEnabled"));
	    OmDmzInfo dmzi = null;
	    OmInterCommInfo ici = null;
	    IKeyStore ks = mRepo.getKeyStore();
	    OmChannelInfo ci;
	    // The transport is looked up by name in the DMZ or in the InterComm info, depending on
	    // isdmz.
	    if (isdmz) {
		dmzi = (OmDmzInfo) mSI.getDmzInfo();
		ci = (OmChannelInfo) dmzi.getTransportByName(id);
	    } else {
		ici = (OmInterCommInfo) mSI.getIntercomponentsInfo();
		ci = (OmChannelInfo) ici.getTransportByName(id);
	    }
	    // Only DMZ transports are created when missing, with the type from "_type"; a missing
	    // InterComm or private-process transport is logged and skipped.
	    if (ci == null && isdmz) {
		ci = (OmChannelInfo) dmzi.addTransport(id, 
			BCTransportType.fromString(t));
	    }
	    if (ci == null) {
		String msg = "Transport '" + id + "' not found, skipping its import...";
		mTrace.warn(msg);
		mLogger.addLog(msg);
		return;
	    }
	    ci.setEnabled(enabled);
	    // Every attribute is visited. Credential and file names are first resolved to objects,
	    // then the raw value is offered to the generic property setter.
	    Iterator it = pp.getAttributesAsLocal().keySet().iterator();
	    while (it.hasNext()) {
		String p = (String) it.next();
		String o = pp.getAttribute(p);
		// nullToBlank turns a missing value into something isNotEmpty can test, so absent or empty
		// names are not looked up.
		String oid = MiscUtil.nullToBlank(o);
		if ("SSLServerCredentialName".equals(p) && StringUtils.isNotEmpty(oid)) {
		    // The SSL server certificate is looked up under the DMZ for public transports and
		    // under the transport itself otherwise.
		    IStoreItem owner = isdmz ? dmzi : ci;
		    OmCertificateCredential cred = (OmCertificateCredential)
				ks.getCredentialByName(owner,	oid, true);
		    if (cred != null) {
			ci.setCert(cred);
		    }
		} else if ("SSHServerCredentialName".equals(p) && StringUtils.isNotEmpty(oid)) {
		    // The SSH server certificate and the key credentials are looked up under the DMZ info.
		    ci.setCert((OmKeyStoreItem) 
			    ks.getCredentialByName(dmzi,oid, true));
		} else if (("authenticationCredentialName".equals(p) || 
			"hostHttpsServerIdentityId".equals(p)) && 
			StringUtils.isNotEmpty(oid)) {
		    ci.setKey((OmKeyStoreItem) 
			    ks.getCredentialByName(dmzi,oid, true));
		} else if (("FileScriptsFile".equals(p) || 
			"FtpScriptsFile".equals(p)) && StringUtils.isNotEmpty(oid)) {
		    // Scripts files are looked up in the uploaded file catalog by OID and set only when
		    // found.
		    OmUploadedFile uf = (OmUploadedFile) mRepo.getCommonStore().
			getUploadedFileCatalog().getUploadedFileByOid(oid);
		    if (uf != null) {
			ci.setFile(uf);
		    }
		}
		try {
			// An attribute is set only when the transport has a property of that name, and
			// PASSWORD-typed values are decoded first. An exception is logged and the loop goes on
			// to the next attribute.
			OmPropertyValue pv = (OmPropertyValue) ci.getPropertyByName(p);
			if (pv != null && 
					pv.getDefinition().getFlavor() == BCPropertyDataType.PASSWORD) {
				o = MiscUtil.decodeSecret(o);
			}
			if (pv != null) {
				ci.setProperty(p, o);
			}
		} catch (Exception e) {
			mTrace.error(e);
		} 
	    }
	}
    }
    
    /* (non-Javadoc)
     * @see com.tibco.ax.fw.util.smartmigration.IMigrateable#getMetaReference()
     */
    @Override
    public String getMetaReference() {
	return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.util.smartmigration.IMigrateable#getRoot()
     */
    @Override
    public String getRoot() {
	// Every path matched in this class lies under this root element name.
	return "BC.Installation";
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.util.smartmigration.IMigrateable#getID()
     */
    @Override
    public String getID() {
	return "Installation A";
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.util.smartmigration.IMigrateable#getDescription()
     */
    @Override
    public String getDescription() {
	return "BC Installation Info";
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.util.smartmigration.IMigrateable#getClassLoader()
     */
    @Override
    public ClassLoader getClassLoader() {
	return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.util.smartmigration.IMigrateable#sendImportResultsTo()
     */
    @Override
    public OutputStream sendImportResultsTo() {
	return null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.util.smartmigration.ISmartMigrator#completedComponentImport(com.tibco.ax.fw.util.cfgix.ObjectIX)
     */
    @Override
    public void completedComponentImport(ObjectIX obj) {
	// The route counters are reported only when they are above zero.
	if (numRouteEntries > 0) {
	    String msg = "Inserted " + numRouteEntries + " Private Smart Routing Entri(es) at the top of the table.";
	    mTrace.info(msg);
	    mLogger.addLog(msg);
	}
	if (numPubRouteEntries > 0) {
	    String msg = "Inserted " + numPubRouteEntries + " Public Smart Routing Entri(es) at the top of the table.";
	    mTrace.info(msg);
	    mLogger.addLog(msg);
	}
	// Validity checks are turned back on, changes are applied and locked items released, in that
	// order, before every field is released. The instance is then not set up for another run.
	mRepo.getKeyStore().setIgnoreValidity(false);
	mRepo.apply(true);
	mRepo.unlockItems();
	mRepo = null;
	mSI = null;
	mSrc = null;
	mPubSrc = null;
	mTrace = null;
	mLogger = null;
	if (mPlugins != null) {
	    mPlugins.clear();
	}
	mPlugins = null;
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.util.smartmigration.ISmartMigrator#completedComponentExport(com.tibco.ax.fw.util.cfgix.ObjectIX)
     */
    @Override
    public void completedComponentExport(ObjectIX obj) {
	// After export only validity checks are reset and fields released; nothing is applied or
	// unlocked.
	mRepo.getKeyStore().setIgnoreValidity(false);
	mRepo = null;
	mSI = null;
	mSrc = null;
	mPubSrc = null;
	mTrace = null;
	mLogger = null;
	if (mPlugins != null) {
	    mPlugins.clear();
	}
	mPlugins = null;
    }
    
    /**
     * Handle delta advisory by receiving the object property as usual.
     * 
     * @param pp the pp
     * @param location the location
     * @param context the context
     * @param objectInfo the object info
     * @param mde the mde
     * @see com.tibco.ax.fw.util.smartmigration.ISmartMigrator#handleDeltaAdvisory
     */
    @Override
    public void handleDeltaAdvisory(ProcessedParticle pp, ObjectLocator location,
	    IContextHolder context, ObjectIX objectInfo,
	    MetaDeltaException mde) {
	// The delta exception is not used; the particle is imported as usual.
	receivedObjectProperty(pp, location, context, objectInfo);	
    }
    
    /* (non-Javadoc)
     * @see com.tibco.ax.fw.util.smartmigration.ISmartMigrator#setRepoHandler(com.tibco.ax.fw.cfg.factory.IRepository)
     */
    @Override
    public void setRepoHandler(IRepository repo) {
        mRepo = repo;
    }
    
    /* (non-Javadoc)
     * @see com.tibco.ax.fw.util.smartmigration.ISmartMigrator#setLogger(com.tibco.ax.fw.util.cfgix.Logger)
     */
    @Override
    public void setLogger(Logger logger) {
        mLogger = logger;
    }

    /* (non-Javadoc)
     * @see com.tibco.ax.fw.util.smartmigration.ISmartMigrator#testPluginDeltaTolerance(java.util.List)
     */
    @Override
    public void testPluginDeltaTolerance(List list) throws B2BException {
    }
    
    /**
     * Changes a given SR entry's operation to the wildcard syntax. This is 
     * done when importing an EZComm SmartRouting entry exported by an EZComm
     * version below 5.2 whose operation consists of exactly two parts.
     * 
     * @param re The routing entry
     * @param obi the import info holding the EZComm version report
     * @return The same, possibly modified routing entry.
     */
    private IRouteEntry maybeMigrateEZCommSmartRoutes(IRouteEntry re, ObjectIX obi) {
	VersionReport vr = obi.getReport("EZComm");
	// The version test compares the dotted parts numerically, so "5.1" triggers the rewrite, while
	// "5.2", "5.10" and "10.0" do not. Only entries whose protocol is "EZComm" are changed;
	// every other entry is returned untouched.
	if (vr != null && compareVersions(vr.getExpVersion(), "5.2") < 0 &&
		re != null) {
	    if (!"EZComm".equals(re.getProt())) {
		return re;
	    }
	    String op = re.getOp();
	    String[] parts = op.split("/");
	    if (parts.length == 2 && !"**".equals(parts[1])) {
		op = parts[0] + "/*/" + parts[1];
		re.setOp(op);
	    }
	    return re;
	} else {
	    return re;
	}
    }

    /**
     * Compares dotted versions part by part as numbers and returns the first nonzero difference.
     * For "5.1" against "5.2" the first parts match and 1 - 2 gives -1; "5.10" against "5.2" gives
     * 8.
     */
    private static int compareVersions(String a, String b) {
	String[] x = a.split("\\.");
	String[] y = b.split("\\.");
	for (int i = 0; i < Math.max(x.length, y.length); i++) {
	    int d = versionPart(x, i) - versionPart(y, i);
	    if (d != 0) {
		return d;
	    }
	}
	return 0;
    }

    /**
     * A missing part counts as 0, so "5" equals "5.0". Only the leading digits of a part are used:
     * "2b" counts as 2, and a part with no leading digit counts as 0.
     */
    private static int versionPart(String[] parts, int i) {
	if (i >= parts.length) {
	    return 0;
	}
	String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
	return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }

	

}
