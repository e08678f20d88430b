/*
 * Creates, refreshes and looks up the one server settings object kept in an SOStore, along with
 * the catalogs, plugins, grammars and smart route bases that belong to it. addServerInfo binds a
 * new server info under a fixed oid and fills it from classpath XML resources. The steps run in an
 * order where later ones read what earlier ones wrote. updateServerInfo parses the same resources
 * again but only adds catalog entries that are missing, and rewrites the plugin and grammar data.
 * Edit and delete locks depend on the "System Settings" write permission. The master-secret
 * methods rewrite the non-empty passwords held by channels, proxies and JDBC infos.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCInstallType;
import com.tibco.ax.fw.cfg.common.BCObjectLockException;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IGenSmartRouteBase;
import com.tibco.ax.fw.cfg.common.IProductRegistry;
import com.tibco.ax.fw.cfg.common.IPublicSmartRouteClient;
import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.factory.UtilFactory;
import com.tibco.ax.fw.cfg.migration.IMigrationInfoCatalog;
import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.pprofiles.IDomainTypeCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCode;
import com.tibco.ax.fw.cfg.pprofiles.IPartnerCCodeCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IRoleCatalog;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCode;
import com.tibco.ax.fw.cfg.pprofiles.ISupplyCCodeCatalog;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.model.MAssoc;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.security.AXSecurityException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class OmSSHelper extends OmHelper implements ISystemStore
{

	public static final String CID = "ssHelper";

	public OmSSHelper(SOStore store)
	{
	    super(store);
	}

	/**
	 * The permission check runs only when both the item and the user auth context are non-null.
	 * Without a context the delete goes straight to the superclass; a user without write
	 * permission gets a BCObjectLockException and nothing is deleted.
	 */
	public void lockForDelete(IContextItem item)
	{
		IUserAuthContext uac = getRepository().getUAC();
		if (item != null && uac != null)
		{
			if (!uac.canWrite("System Settings"))
				throw new BCObjectLockException("Cannot delete: read permission only");
		}
		super.lockForDelete(item);
	}
	
    /**
     * Never refuses an edit. A user without "System Settings" write permission gets the read-only
     * edit lock instead of the full one, and with no user auth context the full edit lock is
     * granted.
     */
    public IContextItem lockForEdit(IContextItem item)
    {
        IUserAuthContext uac = getRepository().getUAC();
        if (uac != null)
        {
            if (uac.canWrite("System Settings"))
                return super.lockForEdit(item);
            else
                return super.lockForReadOnlyEdit(item);
        }
        return super.lockForEdit(item);
    }
   
	/**
	 * Reads the catalog from the store's "MigrationInfoCatalog" property; the cast needs that
	 * property to hold an IMigrationInfoCatalog.
	 */
	public IMigrationInfoCatalog getMigrationInfoCatalog()
	{
		return (IMigrationInfoCatalog) sos().getProperty("MigrationInfoCatalog");
	}

	/**
	 * Builds the installation from nothing and returns the locked server info. A second call fails
	 * while a server info with the fixed oid exists, because getServerInfo finds it and the method
	 * throws.
	 */
	public IServerInfo addServerInfo(String alias)
	{

	    OmServerInfo si = (OmServerInfo) getServerInfo();
	    // Only one server info can exist, because getServerInfo looks it up by the fixed oid
	    // written below.
	    if (si != null) throw new BCObjectModelException("Installation already exists");
	    
        OmStoreItem.setMaster(false, null);
	    
	    si = new OmServerInfo(alias);
	    
	    // write OID for a serverinfo
	    si.setValue("oid", "ServerInfo?4028828a02de0db60102de0db7140000");
	    
	    si.bind(sos().ss());
	    si.onCreate();
	    
	    // The UAC logger is switched on only for the edit lock. The finally block switches it off
	    // even when lockForEdit throws.
	    getRepository().getUACLogger().switchOnUACLogger();
	    try { si = (OmServerInfo) lockForEdit(si); }
	    finally {getRepository().getUACLogger().switchOffUACLogger();}
	    
	    // Pollers and properties must be loaded before finalizeDmzInfo, which reads the maximum
	    // SMTP mailbox count from the bc properties set by loadProps.
	    loadPollers(si);
	    loadProps(si);
	    loadDomains();
	    loadSCCodes();
	    loadPCCodes();
	    loadRoles();
	    loadGatewayServer();
	    loadTibbr();

	    loadBE();
	    loadBCRemote();
	    
	    // Both smart route bases are built from the server info that getServerInfo returns, so
	    // they can only be added after the bind above. The alias becomes their name.
	    addSmartRouteClient(alias);
	    addPublicSmartRouteClient(alias);
        
        // Runs after every plugin and catalog step, just before the repository is handed the
        // finished server info.
        finalizeDmzInfo();
        
	    getRepository().inizServerInfo(si);
        
        return si;

	}

    /**
     * Refreshes an existing installation in place. It uses the update variants, which keep catalog
     * entries that already exist and only add the ones missing from the resource files.
     */
    public IServerInfo updateServerInfo()
    {
        OmServerInfo si = (OmServerInfo) getServerInfo();
        si = (OmServerInfo) lockForEdit(si);
        updatePollers(si);
        updateProps(si);
        updateDomains();
        updateSCCodes();
        updatePCCodes();
        updateRoles();

        updateGatewayServer();
        
        // The remote client plugin is refreshed when the osHelper already knows a plugin named
        // "BCRemote"; otherwise it is created in full as on a fresh install.
        if (isPluginAvailable("BCRemote"))
        {
            updateBCRemote();
        }
        else
        {
            loadBCRemote();
        }
        
        // These last steps rewrite the product registry, drop two passthrough proxies and make
        // sure both named JDBC entries exist, in that order.
        updateInstallInfo(si);
        
        maybeFixProxies(si);
        maybeAddJDBCs(si);
        
        return si;
    }
    
    /**
     * Adds one disabled SMTP transport to the DMZ info for each mailbox past the first. For
     * example, a maximum of 3 runs b = 0 and 1 and adds transports named with the suffixes "_2"
     * and "_3". A value of 1 or less adds none.
     */
    private void finalizeDmzInfo()
    {
        int boxes = getServerInfo().getBcProperties().getMaxSmtpMailboxes();
        IChannelInfo ci = null;
        if (boxes > 1)
        {
            for (int b = 0; b < boxes - 1; b++)
            {
                ci = getServerInfo().getDmzInfo().addTransport(BCTransportType.SMTP.toString() + "_" + (b + 2), BCTransportType.SMTP);
                ci.setEnabled(false);
            }
        }
        
    }

	/**
	 * Returns the existing client when its base is present. Otherwise it creates, binds and
	 * edit-locks a new base under the fixed oid that getSmartRouteClient(false, ...) queries, and
	 * wraps it. The name is used only when a base is created.
	 */
	public ISmartRouteClient addSmartRouteClient(String name)
	{
		OmSmartRouteClient srm = (OmSmartRouteClient) getSmartRouteClient();
		if (srm != null && srm.getBase() != null)
			return srm;		
		OmSmartRouteBase srb = new OmSmartRouteBase((OmServerInfo) getServerInfo(), name);
		
        srb.setValue("oid", "SmartRouteBase?8ae9360803431d190103431d25e60001");
		
		srb.bind(sos().ss());
		srb.onCreate();
		srb = (OmSmartRouteBase) lockForEdit(srb);
		return new OmSmartRouteClient(srb);
	}
    
	/**
	 * Same as addSmartRouteClient, but for the public base and its own fixed oid, which
	 * getSmartRouteClient(true, ...) queries.
	 */
	public IPublicSmartRouteClient addPublicSmartRouteClient(String name)
	{
		OmPublicSmartRouteClient srm = (OmPublicSmartRouteClient) getPublicSmartRouteClient();
		if (srm != null && srm.getBase() != null)
			return srm;		
		OmPublicSmartRouteBase srb = new OmPublicSmartRouteBase((OmServerInfo) getServerInfo(), name);
		
        srb.setValue("oid", "PublicSmartRouteBase?8ae9360803431d190103431d25e60002");
		
		srb.bind(sos().ss());
		srb.onCreate();
		srb = (OmPublicSmartRouteBase) lockForEdit(srb);
		return new OmPublicSmartRouteClient(srb);
	}

    /**
     * Goes through this class's lockForDelete, so the "System Settings" write check applies.
     */
    public void removeServerInfo()
    {
        lockForDelete(getServerInfo());
    }

    public void removeServerInfoByName(String installationName)
    {
        lockForDelete(getServerInfoByName(installationName));
    }
	
	/**
	 * Finds the server info by the fixed oid set in addServerInfo rather than by name. The result
	 * is null before addServerInfo has run.
	 */
	public IServerInfo getServerInfo()
	{
        MUserDefined ud = MModel.dft().getTypeByName(OmServerInfo.getGlobalMoniker());
        MProperty oidProp = ud.getPropertyByName("oid");
        QSelect qry = sos().createQuery();
        QSelector sel = qry.and();
        sel.add(oidProp, "ServerInfo?4028828a02de0db60102de0db7140000");
        return (OmServerInfo)sos().findObjectBy(ud, qry);
	}
	
	/**
	 * Never builds a table; only the public client has buildTable.
	 */
	public ISmartRouteClient getSmartRouteClient()
	{
		return (ISmartRouteClient) getSmartRouteClient(false, false);
	}
    
	/**
	 * Always builds the routing table before returning; use the boolean overload to skip that
	 * work.
	 */
	public IPublicSmartRouteClient getPublicSmartRouteClient()
	{
		return (IPublicSmartRouteClient) getSmartRouteClient(true, true);
	}

	
	public IPublicSmartRouteClient getPublicSmartRouteClient(boolean withtable)
	{
		return (IPublicSmartRouteClient) getSmartRouteClient(true, withtable);
	}
	
	/**
	 * Queries the base type chosen by ispublic for its fixed oid and wraps the result in the
	 * matching client type. Gives null when no base is stored. buildTable runs only for a public
	 * client with withtable set.
	 */
	private IGenSmartRouteBase getSmartRouteClient(boolean ispublic, boolean withtable)
	{
		MUserDefined ud = MModel.dft().getTypeByName(ispublic ? OmPublicSmartRouteBase.getGlobalMoniker() : OmSmartRouteBase.getGlobalMoniker());
		MProperty oidProp = ud.getPropertyByName("oid");
		QSelect qry = sos().createQuery();
		QSelector sel = qry.and();
        String oid = ispublic ? "PublicSmartRouteBase?8ae9360803431d190103431d25e60002" : "SmartRouteBase?8ae9360803431d190103431d25e60001";
		sel.add(oidProp, oid);
		OmGenSmartRouteBase base =  (OmGenSmartRouteBase)sos().listStoreObject(ud, qry);
		if (ispublic)
		{
			OmPublicSmartRouteClient client = (base == null) ? null : new  OmPublicSmartRouteClient((OmPublicSmartRouteBase) base);
			if ((withtable) && (client != null))
			{
				client.buildTable();
			}
			return client;
		}
		else
		{
			return (base == null) ? null : new  OmSmartRouteClient((OmSmartRouteBase) base);
		}			
	}
    	
    /**
     * Matches the alias against the "nid" property, not the oid. It queries m_store directly,
     * while the other lookups go through sos().
     */
    public IServerInfo getServerInfoByName(String alias)
    {
        MUserDefined ud = MModel.dft().getTypeByName(OmServerInfo.getGlobalMoniker());
        MProperty nidProp = ud.getPropertyByName("nid");
        QSelect qry = m_store.createQuery();
        QSelector sel = qry.and();
        sel.add(nidProp, alias);
        return (IServerInfo)m_store.findObjectBy(ud, qry);
    }

    /**
     * Both entry points share one walk over all passwords; the flag picks the direction of the
     * rewrite.
     */
    public void setMasterSecret(char[] masterpwd) throws AXSecurityException
    {
        handleMasterSecret(masterpwd, true);
    }

    public void resetMasterSecret(char[] masterpwd) throws AXSecurityException
    {
        handleMasterSecret(masterpwd, false);
    }

    /**
     * Works in three stages. First it finds the owning context item of every stored channel and
     * edit-locks each one once. Next it gathers the channel infos below the locked items. Last it
     * rewrites non-empty password values on those channels and on the server info's proxy and JDBC
     * entries. Null and empty passwords are left alone.
     */
    private void handleMasterSecret(char[] masterpwd, boolean on) throws AXSecurityException
    {
        // get parent context item for all ChannelInfos from ServerInfo
        List<OmChannelInfo> l = getAllTransports();
        // The map serves as a set, so a context item that owns several channels is locked only
        // once.
        Map<OmContextItem, String> cis = new HashMap<OmContextItem, String>();
        for (Iterator<OmChannelInfo> it = l.iterator(); it.hasNext();)
        {
            OmChannelInfo ch = (OmChannelInfo) it.next();
            OmStoreItem ci = ch;
            // Climbs parent by parent until the first OmContextItem ancestor. Each channel is
            // expected to have one, since the loop has no other exit.
            while (!((ci = (OmStoreItem) ci.getParent()) instanceof OmContextItem))
                ;
            cis.put((OmContextItem) ci, "");
        }
        List<OmChannelInfo> tlist = new LinkedList<OmChannelInfo>();
        for (Iterator<OmContextItem> it = cis.keySet().iterator(); it.hasNext();)
        {
            OmContextItem i = it.next();
            i = (OmContextItem) i.getItemStore().lockForEdit(i);
            // Channels are collected again from the locked copy rather than taken from the earlier
            // query, so the password edits below land on the objects returned by lockForEdit.
            processItems(i, tlist);
        }

        OmPropertyValue pd;
        Map props;
        Collection col;
        for (Iterator<OmChannelInfo> it = tlist.iterator(); it.hasNext();)
        {
            OmChannelInfo ch = (OmChannelInfo) it.next();
            props = ch.getProperties();
            col = props.values();
            for (Iterator pit = col.iterator(); pit.hasNext();)
            {
                pd = (OmPropertyValue) pit.next();
                // Only properties whose definition flavor is PASSWORD are touched; other property
                // types keep their values.
                if (BCPropertyDataType.PASSWORD == pd.getDefinition().getFlavor())
                {
                    String p = (String) pd.getValue();
                    if (p != null && !"".equals(p))
                    {
                        if (on)
                            pd.setValue(MiscUtil.doSecret(p, getk(masterpwd)), true);
                        else
                            pd.setValue(MiscUtil.encodeClearText(p), true);
                    }
                }
            }
        }

        // The proxy passwords are rewritten with setPasswordAsIs, which is given the
        // already-transformed string.
        Map m = getServerInfo().getProxyInfos();
        OmProxyInfo pi;
        for (Iterator<OmProxyInfo> it = m.values().iterator(); it.hasNext();)
        {
            pi = it.next();
            String p = pi.getPasswordAsString();
            if (p != null && !"".equals(p))
            {
                if (on)
                    pi.setPasswordAsIs(MiscUtil.doSecret(p, getk(masterpwd)));
                else
                    pi.setPasswordAsIs(MiscUtil.encodeClearText(p));
            }
        }
        
        // The JDBC passwords go through the same on/off rewrite as the proxies.
        m = getServerInfo().getJdbcInfos();
        OmJdbcInfo jdbc;
        for (Iterator<OmJdbcInfo> it = m.values().iterator(); it.hasNext();)
        {
            jdbc = it.next();
            String p = jdbc.getPasswordAsString();
            if (p != null && !"".equals(p))
            {
                if (on)
                    jdbc.setPasswordAsIs(MiscUtil.doSecret(p, getk(masterpwd)));
                else
                    jdbc.setPasswordAsIs(MiscUtil.encodeClearText(p));
            }
        }
    }

    /**
     * Recurses with processAssocs through every association map of the item. Channel infos found
     * at any depth are appended to the list, and other store items are descended into.
     */
    private void processItems(OmStoreItem item, List<OmChannelInfo> list)
    {
        Map m = item.getAssocs();
        Collection c = m.values();
        for (Iterator it = c.iterator(); it.hasNext();)
        {
            Object o = it.next();
            if (o instanceof MAssoc)
                processAssocs((MAssoc) o, list);
        }
    }

    /**
     * Channel infos are leaves: they are added to the list and not descended into. Any other
     * OmStoreItem starts another processItems pass.
     */
    private void processAssocs(MAssoc assoc, List<OmChannelInfo> list)
    {
        Map m = assoc.getItems();
        Collection c = m.values();
        for (Iterator it = c.iterator(); it.hasNext();)
        {
            Object o = it.next();
            if (o instanceof OmChannelInfo)
                list.add((OmChannelInfo) o);
            else if (o instanceof OmStoreItem)
                processItems((OmStoreItem) o, list);
        }
    }

    /**
     * Converts the password chars to UTF-8 bytes for use as the key; returns null if the
     * conversion throws.
     */
    private byte[] getk(char[] p)
    {
        try
        {
            return new String(p).getBytes("UTF-8");
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    /**
     * An empty query with no selector added lists every stored object of the channel info type.
     */
    private List<OmChannelInfo> getAllTransports()
    {
        MUserDefined ud = MModel.dft().getTypeByName(OmChannelInfo.getGlobalMoniker());
        QSelect qry = sos().createQuery();
        return sos().listStoreObjects(ud, qry);
    }

    /**
     * The anonymous group sets the "SystemPollers" key and uses the pollers list definition from
     * the default config grammar. loadPollers and updatePollers both parse pollers.xml into it.
     */
    private OmXmlFragGroup _newPollersFrag(OmServerInfo si)
    {
        return new OmXmlFragGroup(si)
        {

            protected String getKey()
            {
                return "SystemPollers";
            }

            protected OmXmlFragList createFragList(XmlHandlerBase base, Map atts)
            {
                return new OmXmlFragList(getItem(), (OmXsiTypeListDef) OmConfigGrammar.dft().getPollers(), base, atts);
            }
        };
    }

    /**
     * Parses the same pollers.xml as loadPollers, but hands the group to updatePollers on the
     * server info instead of setPollers.
     */
    private void updatePollers(OmServerInfo si)
    {
        OmXmlFragGroup g = _newPollersFrag(si);
        InputStream inp = null;
        try
        {
            inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/pollers.xml", g.getClass().getClassLoader());
            g.parse(inp);
        }
        finally
        {
            MiscUtil.safeClose(inp);
        }
        si.updatePollers(g);
    }

    private void loadPollers(OmServerInfo si)
    {
        OmXmlFragGroup g = _newPollersFrag(si);
        InputStream inp = null;
        try
        {
            inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/pollers.xml", g.getClass().getClassLoader());
            g.parse(inp);
        }
        finally
        {
            MiscUtil.safeClose(inp);
        }
        si.setPollers(g);
    }
    
    /**
     * Passes skip = true, so domain types already in the catalog keep their current settings.
     */
    private void updateDomains()
    {
        loadDomains(_newDomains(), true);
    }
    
    private void loadDomains()
    {
    	loadDomains(_newDomains(), false);
    }

    /**
     * Each entry of the "domains" list gives its name in "_id". When skip is set, names the
     * catalog already holds are passed over. Every other entry is added and gets its
     * canonicalizer, description, display name and code set from the entry's descriptors.
     */
    private void loadDomains(OmXsiDomainDefs d, boolean skip)
    {
        
        IDomainTypeCatalog cat = (IDomainTypeCatalog)sos().getProperty("DomainTypeCatalog");
        OmXsiTypeListDef ld = (OmXsiTypeListDef)d.getXsiListByName("domains");
        Iterator it = ld.getXsis().values().iterator();
        while(it.hasNext())
        {
            OmXsiTypeDef x = (OmXsiTypeDef)it.next();
            String nm = (String)x.getDescByName("_id");
            if (skip && cat.getDomainTypeByName(nm) != null)
                continue;
            OmDomainType dom = (OmDomainType)cat.addDomainType(nm);
            dom.setCanonicalizer((String)x.getDescByName("canonicalizer"));
            dom.setDescription((String)x.getDescByName("description"));
            dom.setDisplayName((String)x.getDescByName("displayName"));
            dom.setCodeSet((String)x.getDescByName("codeSet"));
        }

    }

    /**
     * Parses domains.xml, and the finally block closes the stream even when parsing fails.
     */
    private OmXsiDomainDefs _newDomains()
    {
        OmXsiDomainDefs d = new OmXsiDomainDefs();
        InputStream inp = null;
        try
        {
            inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/domains.xml", d.getClass().getClassLoader());
            d.parse(inp);
        }
        finally
        {
            MiscUtil.safeClose(inp);
        }
        return d;
    }

    private void updateSCCodes()
    {
        loadSCCodes(_newSCCodes(), true);
    }
    
    private void loadSCCodes()
    {
    	loadSCCodes(_newSCCodes(), false);
    }

    /**
     * Same pattern as loadDomains, over the "supplyChainCodes" list; only the description and
     * display name are copied.
     */
    private void loadSCCodes(OmXsiSCCodeDefs d, boolean skip)
    {
        
        ISupplyCCodeCatalog cat = (ISupplyCCodeCatalog)sos().getProperty("SupplyCCodeCatalog");
        OmXsiTypeListDef ld = (OmXsiTypeListDef)d.getXsiListByName("supplyChainCodes");
        Iterator it = ld.getXsis().values().iterator();
        while(it.hasNext())
        {
            OmXsiTypeDef x = (OmXsiTypeDef)it.next();
            String nm = (String)x.getDescByName("_id");
            if (skip && cat.getSupplyChainCodeByName(nm) != null)
                continue;
            ISupplyCCode cc = cat.addSupplyChainCode(nm);
            cc.setDescription((String)x.getDescByName("description"));
            cc.setDisplayName((String)x.getDescByName("displayName"));
        }
    }

    private OmXsiSCCodeDefs _newSCCodes()
    {
        OmXsiSCCodeDefs d = new OmXsiSCCodeDefs();
        InputStream inp = null;
        try
        {
            inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/sccs.xml", d.getClass().getClassLoader());
            d.parse(inp);
        }
        finally
        {
            MiscUtil.safeClose(inp);
        }
        return d;
    }

    private void updatePCCodes()
    {
        loadPCCodes(_newPCCodes(), true);
    }

    private void loadPCCodes()
    {
    	loadPCCodes(_newPCCodes(), false);
    }

    /**
     * Same pattern over the "partnerClassificationCodes" list, filling the partner classification
     * code catalog.
     */
    private void loadPCCodes(OmXsiPCCodeDefs d, boolean skip)
    {
        IPartnerCCodeCatalog cat = (IPartnerCCodeCatalog)sos().getProperty("PartnerCCodeCatalog");
        OmXsiTypeListDef ld = (OmXsiTypeListDef)d.getXsiListByName("partnerClassificationCodes");
        Iterator it = ld.getXsis().values().iterator();
        while(it.hasNext())
        {
            OmXsiTypeDef x = (OmXsiTypeDef)it.next();
            String nm = (String)x.getDescByName("_id");
            if (skip && cat.getPartnerClassificationCodeByName(nm) != null)
                continue;
            IPartnerCCode cc = cat.addPartnerClassificationCode(nm);
            cc.setDescription((String)x.getDescByName("description"));
            cc.setDisplayName((String)x.getDescByName("displayName"));
        }
    }

    private OmXsiPCCodeDefs _newPCCodes()
    {
        OmXsiPCCodeDefs d = new OmXsiPCCodeDefs();
        InputStream inp = null;
        try
        {
            inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/pccs.xml", d.getClass().getClassLoader());
            d.parse(inp);
        }
        finally
        {
            MiscUtil.safeClose(inp);
        }
        return d;
    }

    private void updateRoles()
    {
        loadRoles(_newRoles(), true);
    }
    
    private void loadRoles()
    {
    	loadRoles(_newRoles(), false);
    }

    /**
     * Same pattern over the "roles" list. Each role that is added is also marked with setService.
     */
    private void loadRoles(OmRoleDefs d, boolean skip)
    {
        IRoleCatalog cat = (IRoleCatalog)sos().getProperty("RoleCatalog");
        OmXsiTypeListDef ld = (OmXsiTypeListDef)d.getXsiListByName("roles");
        Iterator it = ld.getXsis().values().iterator();
        while(it.hasNext())
        {
            OmXsiTypeDef x = (OmXsiTypeDef)it.next();
            String nm = (String)x.getDescByName("_id");
            if (skip && cat.getRoleByName(nm) != null)
                continue;
            IRole r = (IRole)cat.addRole(nm);
            r.setDisplayName((String)x.getDescByName("displayName"));
            r.setDescription((String)x.getDescByName("description"));
            r.setService();
        }
    }

    private OmRoleDefs _newRoles()
    {
        OmRoleDefs d = new OmRoleDefs();
        InputStream inp = null;
        try
        {
            inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/roles.xml", d.getClass().getClassLoader());
            d.parse(inp);
        }
        finally
        {
            MiscUtil.safeClose(inp);
        }
        return d;
    }
    
    /**
     * True when the osHelper stored as the "osHelper" property knows a plugin with that name.
     */
    private boolean isPluginAvailable(String plugin)
    {
        OmOSHelper os = (OmOSHelper)sos().getProperty("osHelper");
        return (os.getPluginByName(plugin) != null);
    }
    
    /**
     * Refreshes four grammars across the GS-HTTP, GS-FILE and GS-MGMT plugins. The last two calls
     * both target GS-MGMT, so its properties and description are written twice, and the second
     * call adds the LostandFound grammar.
     */
    private void updateGatewayServer()
    {
        updateGatewayServerProtocol(
                "GS-HTTP",
                "com/tibco/ax/gs/mgmt/resources/GS-HTTP.props.xml",
                "BusinessConnect Plug-in for HTTP",
                "GatewayServerHTTP",
                "com/tibco/ax/gs/mgmt/resources/GatewayHTTPServer.grm.xml",
                null
                );
        
        updateGatewayServerProtocol(
                "GS-FILE",
                "com/tibco/ax/gs/admin/resources/GS-FILE.props.xml",
                "BusinessConnect Plug-in for FILE",
                "GatewayServerFile",
                "com/tibco/ax/gs/mgmt/resources/GatewayFilePollerServer.grm.xml",
                null
                );
        
        updateGatewayServerProtocol(
                "GS-MGMT",
                "com/tibco/ax/gs/admin/resources/GS-MGMT.props.xml",
                "BusinessConnect Gateway Management",
                "GatewayServerManagement",
                "com/tibco/ax/gs/mgmt/resources/GSManagement.grm.xml",
                "com/tibco/ax/gs/mgmt/resources/GSManagement.aeSchema.xsd"
                );
        
        updateGatewayServerProtocol(
                "GS-MGMT",
                "com/tibco/ax/gs/admin/resources/GS-MGMT.props.xml",
                "BusinessConnect Gateway Management",
                "LostandFound",
                "com/tibco/ax/fw/impl/resource/LAF.grm.xml",
                "com/tibco/ax/fw/impl/resource/BC.aeSchema.xsd"
                );
    }
    
    
    /**
     * Edit-locks the named plugin, rewrites its description and properties, then edit-locks the
     * named grammar and replaces its contents. The plugin and grammar must already exist, since
     * both are looked up and not created. The AE schema is saved only when a path is given.
     */
    private void updateGatewayServerProtocol(
            String pluginName,
            String pluginPropPath,
            String pluginDisplayName,
            String grammarName,
            String grammarFilePath,
            String aeSchemaPath)
    {
        OmOSHelper os = (OmOSHelper)sos().getProperty("osHelper");
        OmPluginInfo pi = (OmPluginInfo)os.getPluginByName(pluginName);
        InputStream inp = null;
        ClassLoader cl = os.getClass().getClassLoader();

        pi = (OmPluginInfo) os.lockForEdit(pi);
        pi.setDescription(pluginDisplayName);

        inp = MiscUtil.resource2Stream(pluginPropPath, cl);
        // Passes true here, where the load paths pass false for the same properties file.
        pi.saveOrUpdateProperties(inp, true);

        OmProtocolGrammar gm = (OmProtocolGrammar)pi.getGrammarByName(grammarName);
        gm = (OmProtocolGrammar) os.lockForEdit(gm);
        inp = MiscUtil.resource2Stream(grammarFilePath, cl);
        gm.updateGrammar(inp);
        
        if (StringUtils.isNotEmpty(aeSchemaPath))
        {
            inp = MiscUtil.resource2Stream(aeSchemaPath, cl);
            gm.saveAeSchema(inp);
        }
        
        
    }
    
    /**
     * Edit-locks the plugin and grammar created by loadBCRemote and reloads both from the same
     * resources. As in loadBCRemote, the description is set to the properties path.
     */
    private void updateBCRemote()
    {
        OmOSHelper os = (OmOSHelper)sos().getProperty("osHelper");
        OmPluginInfo pi = (OmPluginInfo)os.getPluginByName("BCRemote");
        InputStream inp = null;
        ClassLoader cl = os.getClass().getClassLoader();

        pi = (OmPluginInfo) os.lockForEdit(pi);
        pi.setDescription("com/tibco/ax/tcm/resource/BCRemote.props.xml");

        inp = MiscUtil.resource2Stream("com/tibco/ax/tcm/resource/BCRemote.props.xml", cl);
        pi.saveOrUpdateProperties(inp, true);

        OmProtocolGrammar gm = (OmProtocolGrammar)pi.getGrammarByName("BCRemote");
        gm = (OmProtocolGrammar) os.lockForEdit(gm);
        inp = MiscUtil.resource2Stream("com/tibco/ax/tcm/resource/BCRemote.grm.xml", cl);
        gm.updateGrammar(inp);
        
        inp = MiscUtil.resource2Stream("com/tibco/ax/tcm/resource/BCRemote.aeSchema.xsd", cl);
        gm.saveAeSchema(inp);
    }
    
    /**
     * Edit-locks an existing plugin and refreshes its main grammar, its LostandFound grammar, both
     * AE schemas and its display bundle, reading the same resources as loadEZComm.
     */
    private void updateEZComm()
    {
        OmOSHelper os = (OmOSHelper)sos().getProperty("osHelper");
        OmPluginInfo pi = (OmPluginInfo)os.getPluginByName("EZComm");
        InputStream inp = null;
        ClassLoader cl = os.getClass().getClassLoader();

        pi = (OmPluginInfo) os.lockForEdit(pi);
        pi.setDescription("com/tibco/ax/ezcomm/impl/resource/EZComm.props.xml");

        inp = MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.props.xml", cl);
        pi.saveOrUpdateProperties(inp, true);

        OmProtocolGrammar gm = (OmProtocolGrammar)pi.getGrammarByName("EZComm");
        gm = (OmProtocolGrammar) os.lockForEdit(gm);
        inp = MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.grm.xml", cl);
        gm.updateGrammar(inp);
        
        inp = MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.aeSchema.xsd", cl);
        gm.saveAeSchema(inp);
        
        gm = (OmProtocolGrammar)pi.getGrammarByName("LostandFound");
        gm = (OmProtocolGrammar) os.lockForEdit(gm);
        inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/LAF.grm.xml", cl);
        gm.updateGrammar(inp);
        
        inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/BC.aeSchema.xsd", cl);
        gm.saveAeSchema(inp);

        uploadDisplayBundles("com/tibco/ax/ezcomm/impl/resource/EZComm.display.properties", "EZComm");
    }
    
    /**
     * Creates and activates the remote client plugin. The grammar and its AE schema are written
     * before the plugin properties.
     */
    private void loadBCRemote()
    {
        OmOSHelper os = (OmOSHelper)sos().getProperty("osHelper");
        OmPluginInfo pi = (OmPluginInfo)os.addPlugin("BCRemote");
        pi.setDisplayName("BusinessConnect Remote Client Service");
        pi.setActivated(true);
        
        InputStream inp = null;

        ClassLoader cl = os.getClass().getClassLoader();
        try
        {
            //Protocol Grammar <BCRemote>
            inp = MiscUtil.resource2Stream("com/tibco/ax/tcm/resource/BCRemote.grm.xml", cl);
            OmProtocolGrammar gm = (OmProtocolGrammar)pi.addGrammar("BCRemote");
            gm.setActivated(true);
            gm.saveOrUpdateGrammar(inp, false);
            
            inp = MiscUtil.resource2Stream("com/tibco/ax/tcm/resource/BCRemote.aeSchema.xsd", cl);
            gm.saveAeSchema(inp);

            //Plugin <BCRemote>
            inp = MiscUtil.resource2Stream("com/tibco/ax/tcm/resource/BCRemote.props.xml", cl);
            pi.setDescription("com/tibco/ax/tcm/resource/BCRemote.props.xml");
            pi.saveOrUpdateProperties(inp, false);
        }
        finally
        {
            MiscUtil.safeClose(inp);
        }
    }
    
    /**
     * Creates, activates and names a plugin, using the display name as the description too.
     * Properties are applied only when resource2Stream yields a stream; the SFTP and FTPS plugins
     * are created with no properties path.
     */
    private OmPluginInfo loadGSPlugin(
            String pluginName,
            String pluginPropPath,
            String pluginDisplayName)
    {
        OmOSHelper os = (OmOSHelper)sos().getProperty("osHelper");
        OmPluginInfo pi = (OmPluginInfo)os.addPlugin(pluginName);
        pi.setActivated(true);
        pi.setDisplayName(pluginDisplayName);
        pi.setDescription(pluginDisplayName);
        
        ClassLoader cl = os.getClass().getClassLoader();
        
        InputStream inp = MiscUtil.resource2Stream(pluginPropPath, cl);
        if (inp != null)
            pi.saveOrUpdateProperties(inp, false);

        return pi;

    }

    /**
     * Adds and activates one grammar on the given plugin and fills it from the grammar file. The
     * AE schema is stored only for a non-empty schema path, as in the management, session and
     * LostandFound grammars.
     */
    private void loadGSProtocol(
            OmPluginInfo pi,
            String grammarName,
            String grammarFilePath,
            String aeSchemaPath)
    {
        OmOSHelper os = (OmOSHelper)sos().getProperty("osHelper");
        ClassLoader cl = os.getClass().getClassLoader();
        InputStream inp = null;
        
        try
        {
            inp = MiscUtil.resource2Stream(grammarFilePath, cl);
            OmProtocolGrammar gm = (OmProtocolGrammar)pi.addGrammar(grammarName);
            gm.setActivated(true);
            gm.saveOrUpdateGrammar(inp, false);
            
            if (StringUtils.isNotEmpty(aeSchemaPath))
            {
                inp = MiscUtil.resource2Stream(aeSchemaPath, cl);
                gm.saveAeSchema(inp);
            }
        }
        finally
        {
            if (inp != null)
                MiscUtil.safeClose(inp);
        }
    }
    
    /**
     * Creates the five gateway plugins. HTTP, FILE, SFTP and FTPS each get one grammar; GS-MGMT
     * gets three: management, session and LostandFound.
     */
    private void loadGatewayServer()
    {
        OmPluginInfo pi = loadGSPlugin(
                "GS-HTTP",
                "com/tibco/ax/gs/mgmt/resources/GS-HTTP.props.xml",
                "BusinessConnect Plug-in for HTTP");
        
        loadGSProtocol(
                pi,
                "GatewayServerHTTP",
                "com/tibco/ax/gs/mgmt/resources/GatewayHTTPServer.grm.xml",
                null
                );
        
        pi = loadGSPlugin(
                "GS-FILE",
                "com/tibco/ax/gs/admin/resources/GS-FILE.props.xml",
                "BusinessConnect Plug-in for FILE");

        loadGSProtocol(
                pi,
                "GatewayServerFile",
                "com/tibco/ax/gs/mgmt/resources/GatewayFilePollerServer.grm.xml",
                null
                );
        
        // the hosted SFTP and FTP daemons' protocols, run by their runtime extension on the MSH
        pi = loadGSPlugin("GS-SFTP", null, "BusinessConnect Plug-in for SFTP");
        loadGSProtocol(pi, "GatewayServerSFTP", "com/tibco/ax/gs/mgmt/resources/GatewayServerSFTP.grm.xml", null);
        pi = loadGSPlugin("GS-FTPS", null, "BusinessConnect Plug-in for FTPS");
        loadGSProtocol(pi, "GatewayServerFTPS", "com/tibco/ax/gs/mgmt/resources/GatewayServerFTPS.grm.xml", null);

        pi = loadGSPlugin(
                "GS-MGMT",
                "com/tibco/ax/gs/admin/resources/GS-MGMT.props.xml",
                "BusinessConnect Gateway Management");

        loadGSProtocol(
                pi,
                "GatewayServerManagement",
                "com/tibco/ax/gs/mgmt/resources/GSManagement.grm.xml",
                "com/tibco/ax/gs/mgmt/resources/GSManagement.aeSchema.xsd"
                );

        loadGSProtocol(
                pi,
                "GatewayServerSession",
                "com/tibco/ax/gs/mgmt/resources/GSSession.grm.xml",
                "com/tibco/ax/gs/mgmt/resources/GSSession.aeSchema.xsd"
                );
        
        loadGSProtocol(
                pi,
                "LostandFound",
                "com/tibco/ax/fw/impl/resource/LAF.grm.xml",
                "com/tibco/ax/fw/impl/resource/BC.aeSchema.xsd"
                );
    }
    
    /**
     * Creates one activated plugin with one activated grammar, then sets the plugin description
     * and properties. No AE schema is stored for it.
     */
    private void loadTibbr()
    {
        OmOSHelper os = (OmOSHelper)sos().getProperty("osHelper");
        OmPluginInfo pi = (OmPluginInfo)os.addPlugin("Tibbr");
        pi.setActivated(true);
        
        InputStream inp = null;

        ClassLoader cl = os.getClass().getClassLoader();
        try
        {
            //Protocol Grammar <Tibbr>
            inp = MiscUtil.resource2Stream("com/tibco/ax/tibbr/resources/Tibbr.grm.xml", cl);
            OmProtocolGrammar gm = (OmProtocolGrammar)pi.addGrammar("Tibbr");
            gm.setActivated(true);
            gm.saveOrUpdateGrammar(inp, false);
            
            //Plugin <Tibbr>
            inp = MiscUtil.resource2Stream("com/tibco/ax/tibbr/resources/Tibbr.props.xml", cl);
            pi.setDescription("Tibbr Service");
            pi.saveOrUpdateProperties(inp, false);
        }
        finally
        {
            MiscUtil.safeClose(inp);
        }
    }

    /**
     * Follows the same steps as loadTibbr with the BE grammar and properties resources.
     */
    private void loadBE()
    {
        OmOSHelper os = (OmOSHelper)sos().getProperty("osHelper");
        OmPluginInfo pi = (OmPluginInfo)os.addPlugin("BE");
        pi.setActivated(true);
        
        InputStream inp = null;

        ClassLoader cl = os.getClass().getClassLoader();
        try
        {
            inp = MiscUtil.resource2Stream("com/tibco/ax/be/resources/BE.grm.xml", cl);
            OmProtocolGrammar gm = (OmProtocolGrammar)pi.addGrammar("BE");
            gm.setActivated(true);
            gm.saveOrUpdateGrammar(inp, false);
            
            inp = MiscUtil.resource2Stream("com/tibco/ax/be/resources/BE.props.xml", cl);
            pi.setDescription("BE Service");
            pi.saveOrUpdateProperties(inp, false);
        }
        finally
        {
            MiscUtil.safeClose(inp);
        }
    }

    /**
     * Creates the plugin with its main grammar, schema and properties, then a LostandFound
     * grammar, which is the only one saved with the flag set to true. It then reads the interface
     * definitions into the plugin and uploads the display bundle.
     */
    private void loadEZComm()
    {
        OmOSHelper os = (OmOSHelper)sos().getProperty("osHelper");
        OmPluginInfo pi = (OmPluginInfo)os.addPlugin("EZComm");
        pi.setActivated(true);
        
        InputStream inp = null;

        ClassLoader cl = os.getClass().getClassLoader();
        try
        {
            inp = MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.grm.xml", cl);
            OmProtocolGrammar gm = (OmProtocolGrammar)pi.addGrammar("EZComm");
            gm.setActivated(true);
            gm.saveOrUpdateGrammar(inp, false);

            inp = MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.aeSchema.xsd", cl);
            gm.saveAeSchema(inp);

            inp = MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.props.xml", cl);
            pi.setDescription("com/tibco/ax/ezcomm/impl/resource/EZComm.props.xml");
            pi.saveOrUpdateProperties(inp, false);

            inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/LAF.grm.xml", cl);
           gm = (OmProtocolGrammar)pi.addGrammar("LostandFound");
            gm.setActivated(true);
            gm.saveOrUpdateGrammar(inp, true);
            
            inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/BC.aeSchema.xsd", cl);
            gm.saveAeSchema(inp);
            
            inp = null;
            inp = MiscUtil.resource2Stream("com/tibco/ax/ezcomm/impl/resource/EZComm.ints.xml", os.getClass().getClassLoader());
            UtilFactory.dft().getInterfaceReader().read(pi, "EZComm", inp);

            uploadDisplayBundles("com/tibco/ax/ezcomm/impl/resource/EZComm.display.properties", "EZComm");
        }
        finally
        {
            MiscUtil.safeClose(inp);
        }
    }
    
    /**
     * Rebuilds the product registry from the literal version string. "7.4.0" splits into three
     * parts, giving m = 7, n = 4, p = 0; the defaults 5, 1 and 0 remain only for a part that fails
     * to parse. If the split does not give three parts, the method returns before the registry is
     * cleared.
     */
    private void updateInstallInfo(OmServerInfo si)
    {
        IProductRegistry reg = getRepository().getProductRegistry();
        String[] ids = StringUtils.split("7.4.0", '.');
        String b = "028";
        int m = 5;
        int n = 1;
        int p = 0;
        if (ids == null || ids.length != 3)
            return;
        
        try
        {
            m = Integer.parseInt(ids[0]);
        }
        catch (NumberFormatException e)
        {
        }
        
        try
        {
            n = Integer.parseInt(ids[1]);
        }
        catch (NumberFormatException e1)
        {
        }
        
        try
        {
            p = Integer.parseInt(ids[2]);
        }
        catch (NumberFormatException e2)
        {
        }
        
        // Clears every existing registry entry first, so the three entries added below are the
        // only ones left afterwards.
        reg.removeAll();
        
        BCProductInfo pi = new BCProductInfo("BC");
        pi.setMajorVersion(m);
        pi.setMinorVersion(n);
        pi.setPatchVersion(p);
        pi.setBuild(b);
        // The core product is registered as a BC entry, and the two plugin entries below get the
        // same version numbers and build.
        reg.addBCEntry(pi, BCInstallType.INSTALL);

        pi = new BCProductInfo("BC-EZComm");
        pi.setMajorVersion(m);
        pi.setMinorVersion(n);
        pi.setPatchVersion(p);
        pi.setBuild(b);
        reg.addPluginEntry(pi, BCInstallType.INSTALL);

        pi = new BCProductInfo("BC-BCRemote");
        pi.setMajorVersion(m);
        pi.setMinorVersion(n);
        pi.setPatchVersion(p);
        pi.setBuild(b);
        reg.addPluginEntry(pi, BCInstallType.INSTALL);
        
    }

    /**
     * Removes the HTTP and SMTP passthrough proxy entries when they are present; missing ones are
     * skipped.
     */
    private void maybeFixProxies(OmServerInfo si)
    {
        IProxyInfo h = si.getProxyInfoByName("HTTP_PASSTHROUGH");
        IProxyInfo s = si.getProxyInfoByName("SMTP_PASSTHROUGH");
        if (h != null)
            si.removeProxyInfo(h);
        if (s != null)
            si.removeProxyInfo(s);
    }
    
    /**
     * Makes sure both "bc-db" and "bc-check-point-db" exist. For example, if only "default" is
     * present, it is renamed "bc-db", and a new "bc-check-point-db" copies its driver, URL, user
     * name, password and maximum connections. If neither "bc-db" nor "default" exists, the
     * checkpoint entry is added with no settings copied.
     */
    private void maybeAddJDBCs(OmServerInfo si)
    {
        IJdbcInfo cpdb = si.getJdbcInfoByName("bc-check-point-db");
        IJdbcInfo db = si.getJdbcInfoByName("bc-db");
        IJdbcInfo def = si.getJdbcInfoByName("default");

        if (db != null && cpdb != null)
            return;
        if (db == null)
        {
            if (def != null)
                def.rename("bc-db");
            // After this line db is the renamed default entry, or null when none existed.
            db = def;
        }
        if (cpdb == null)
        {
            cpdb = si.addJdbcInfo("bc-check-point-db");
            if (db != null)
            {
                cpdb.setJdbcDriver(db.getJdbcDriver());
                cpdb.setJdbcUrl(db.getJdbcUrl());
                cpdb.setUsername(db.getUsername());
                cpdb.setPassword(db.getPasswordAsString());
                cpdb.setMaxConnections(db.getMaxConnections());
            }
        }
    }

    /**
     * Slot 0 of the array holds the server properties and slot 1 the deployment properties, as
     * filled by _newProps.
     */
    private void updateProps(OmServerInfo si)
    {
        Object[] props = _newProps(si);
        si.updateProps((OmServerPropsDefs)props[0], (OmDeploymentPropsDefs)props[1]);
    }
    
    /**
     * Sets the deployment properties before the bc properties; finalizeDmzInfo later reads the
     * mailbox count from the bc properties.
     */
    private void loadProps(OmServerInfo si)
    {
        Object[] props = _newProps(si);
        si.setDeploymentProperties((OmDeploymentPropsDefs)props[1]);
        si.setBcProperties((OmServerPropsDefs)props[0]);
    }

    /**
     * Parses bc.props.xml into slot 0 and bc.deployprops.xml into slot 1, closing each stream in
     * its own finally block. Both resources are loaded with the class loader of the server props
     * class.
     */
    private Object[] _newProps(OmServerInfo si)
    {
        OmDeploymentPropsDefs dep = new OmDeploymentPropsDefs(si);
        OmServerPropsDefs d = new OmServerPropsDefs(si);
        Object[] ret = new Object[2];
        InputStream inp = null;
        try
        {
            inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/bc.props.xml", d.getClass().getClassLoader());
            d.parse(inp);
            ret[0] = d;
        }
        finally
        {
            MiscUtil.safeClose(inp);
        }
        inp = null;
        try
        {
            inp = MiscUtil.resource2Stream("com/tibco/ax/fw/impl/resource/bc.deployprops.xml", d.getClass().getClassLoader());
            dep.parse(inp);
            ret[1] = dep;

        }
        finally
        {
            MiscUtil.safeClose(inp);
        }
        return ret;
    }

    /**
     * Reads a classpath resource and stores it in the common store's uploaded file catalog under
     * the protocol name plus ".display"; protocol "X", for example, becomes "X.display". A missing
     * resource or a read error is printed to standard output, and no upload happens.
     */
    private void uploadDisplayBundles(String filePath, String protocolName)
    {
        InputStream is = getClass().getClassLoader().getResourceAsStream(filePath);
        byte[] content = null;
        if (is != null)
        {
            try
            {
                content = IOUtils.toByteArray(is);
            }
            catch (IOException e)
            {
                System.out.println("upload display bundle for "+protocolName+" error: "+e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                MiscUtil.safeClose(is);
            }
            
            if (content != null)
            {
                String alias = protocolName + ".display";
                IUploadedFileCatalog catalog = getRepository().getCommonStore().getUploadedFileCatalog();
                // Removing first means the new upload replaces any earlier file with the same
                // alias rather than adding a duplicate name.
                catalog.removeUploadedFileByName(alias);
                IUploadedFile uf = catalog.addUploadedFile(alias);
                uf.setContent(content);
            }
        }
        else
        {
            System.out.println(protocolName+" display bundle can not find.");
        }
    }
    
}
