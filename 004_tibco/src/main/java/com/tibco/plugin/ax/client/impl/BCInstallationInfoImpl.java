/*
 * Opens a JDBC-backed configuration repository and answers questions about one installation:
 * protocol grammars, private-process channels, trading partners and operation paths. initialize
 * must run first; it sets up the global ConfigurationRepository, opens it as "admin", reads the
 * server info and builds the grammar map. getGrammars chooses grammars according to the tpcm flag
 * and records, in mPluginAssoc, the plugin that owns each grammar, which getProtocol needs later.
 * Protocol name lists and the participant store are loaded lazily and then kept, and close
 * releases the repository and shuts the global repository down.
 */
package com.tibco.plugin.ax.client.impl;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.UACFactory;
import com.tibco.ax.fw.cfg.opns.IInterfaceComponent;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.plugin.ax.bc.B2BException;
import com.tibco.plugin.ax.bc.B2BTracer;
import com.tibco.plugin.ax.bc.InstallInfo;
import com.tibco.plugin.ax.bc.ProtocolInfo;
import com.tibco.plugin.ax.client.BCInstallationInfo;
import com.tibco.plugin.ax.client.BCProtocolInfo;
import com.tibco.xml.datamodel.XiNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public class BCInstallationInfoImpl implements BCInstallationInfo
{
	protected InstallInfo mInstallInfo = null;
	protected IRepository mRepo = null;
	protected B2BTracer mTrace = B2BTracer.getTracer();
	protected IServerInfo mSI;
	protected IPProfileStore mTPManager;
	protected IChannelInfo mBmh2PP;
	protected IChannelInfo mPp2Bmh;
	protected List mProtocolNames;
	protected ArrayList mExtensionSupportedProtocolNames;
	/**
	 * getProtocol writes to this map on every call: it removes the entry for the name and then
	 * puts a freshly built one.
	 */
	protected HashMap mProtocolCache;
	protected Map mGrammarInfo;
	/**
	 * Maps each grammar name to the name of its plugin. getGrammars fills it and getProtocol reads
	 * it; it is created at construction so it exists before the first getGrammars call.
	 */
	protected HashMap mPluginAssoc = new HashMap();

	/**
	 * Set by initialize, and decides which branch getGrammars takes.
	 */
	protected boolean bTpcm = false;

	public BCInstallationInfoImpl()
	{
	}

	/**
	 * Must be called before any other query. On failure it closes whatever it opened and rethrows,
	 * so the object is left unusable.
	 */
	public void initialize(String url, String driver, String user, String pwd, boolean tpcm) throws Exception
	{
		ISystemStore ss = null;
		IUserAuthContext uctx = null;

		bTpcm = tpcm;
		mInstallInfo = new InstallInfo(this);

		try
		{
			// removing leading and trailing white spaces from JDBCDriver and JDBCURL
			driver = driver != null ? driver.trim() : "";
			url = url != null ? url.trim() : "";
			Properties props = new Properties();
			if (user != null)
				props.put("bc.repo.db.user", user);
			if (pwd != null)
				props.put("bc.repo.db.password", pwd);
			props.put("bc.repo.db.driver", driver);
			props.put("bc.repo.db.url", url);
			// The global repository must be initialized before dft() is asked to open it.
			ConfigurationRepository.init(props);
			uctx = UACFactory.dft().createContext("admin");
			mRepo = ConfigurationRepository.dft().open(uctx);
			ss = mRepo.getSystemStore();
			mSI = ss.getServerInfo();
			// This step needs both mRepo and bTpcm set, which is why it runs last.
			mGrammarInfo = getGrammars();
		}
		catch (Exception e)
		{
			// B2BException failures are rethrown without a stack trace; any other exception is
			// printed first. In both cases the global repository is shut down before rethrowing.
			if (!(e instanceof B2BException))
			{
				e.printStackTrace();
			}
			if (mRepo != null)
				mRepo.close();
			ConfigurationRepository.finz();

			throw e;
		}
	}

	protected Map getGrammars() throws B2BException
	{
		// Returns null before initialize has opened the repository, and after close.
		if (mRepo == null)
			return null;

		HashMap gms = new HashMap();
		Map plugins = mRepo.getOperationStore().getPlugins();

		if (plugins == null || plugins.isEmpty())
		{
			String sname = mRepo.getSystemStore().getServerInfo().getName();
			// The error names the server when one is known, otherwise it carries only the code.
			B2BException b2be = sname == null ? new B2BException("BW-BCPLUGIN-100013") : new B2BException(
					"BW-BCPLUGIN-100013", sname);
			throw b2be;
		}

		if (!bTpcm)
		{
			Iterator it = plugins.keySet().iterator();
			while (it.hasNext())
			{
				String pname = (String) it.next();
				IPluginInfo pi = (IPluginInfo) plugins.get(pname);
				Map subgms = pi.getGrammars();

				Iterator it2 = subgms.keySet().iterator();
				while (it2.hasNext())
				{
					String gmname = (String) it2.next();
					IProtocolGrammar gm = (IProtocolGrammar) subgms.get(gmname);
					// A grammar is kept only if it is non-null, bindable and has at least one
					// interface. If two plugins hold the same grammar name, the plugin iterated
					// last wins in both maps.
					if (gm != null && gm.getProtocolSettingsMeta().isBindable() && gm.getInterfaces(true).size() != 0)
					{
						mTrace.debug("Found protocol '" + gmname + "'.");
						gms.put(gmname, gm);
						mPluginAssoc.put(gmname, pname);
					}
				}
			}

			return gms;
		}
		else
		{
			// In tpcm mode, exactly one grammar from one plugin is looked up; a missing plugin and
			// a missing or unbindable grammar throw different codes.
			final String SELFSERVICE = "PartnerSelfService";

			IPluginInfo pi = (IPluginInfo) plugins.get("BC-GS-TCM");
			if (pi == null)
			{
				String name = getInstallationName();
				// getInstallationName returns "" when there is no server name, and that empty
				// value is shown as <unknown>.
				name = "".equals(name) ? "<unknown>" : name;
				throw new B2BException("BW-BCPLUGIN-100015", name);
			}
			else
			{
				IProtocolGrammar pg = pi.getGrammarByName(SELFSERVICE);
				if (pg == null || !pg.getProtocolSettingsMeta().isBindable())
					throw new B2BException("BW-BCPLUGIN-100014", "BC-GS-TCM");
				else
				{
					gms.put(SELFSERVICE, pg);
					mPluginAssoc.put(SELFSERVICE, "BC-GS-TCM");
					return gms;
				}
			}
		}
	}

	@Override
	public IRepository getRepository()
	{
		return mRepo;
	}

	@Override
	public ArrayList getOperationsByGrammars()
	{
		ArrayList go = new ArrayList();
		ArrayList al = null;
		// This reads the store's complete set of grammars, not the filtered map from getGrammars.
		// Each element is an Object[] of {grammar name, list of interface paths}, and checked
		// exceptions are wrapped in RuntimeException.
		Iterator grs = mRepo.getOperationStore().getCompleteSetOfGrammars().values().iterator();
		IProtocolGrammar gr = null;
		try
		{
			while (grs.hasNext())
			{
				al = new ArrayList();
				gr = (IProtocolGrammar) grs.next();
				getOperationIDs(gr.getInterfaces(true), al);
				go.add(new Object[]
				{ gr.getName(), al });
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		return go;
	}

	@Override
	public String getInstallationName()
	{
		return mSI == null ? "" : mSI.getName();
	}

	public String getPrefix()
	{
		return mSI.getPrefix();
	}

	public String getInstPrefix(String proto)
	{
		// Asks the repository reader for the given protocol and returns that reader's installation
		// name.
		return mRepo.getReader(proto).getInstallationName();
	}

	@Override
	public void close()
	{
		if (mRepo != null)
			mRepo.close();
		// The repository is closed before the global repository is shut down, then the references
		// are cleared.
		ConfigurationRepository.finz();
		mRepo = null;
		mInstallInfo = null;
		mTrace = null;

		mSI = null;
		mTPManager = null;

		mBmh2PP = null;
	}

	public void loadProtocolDetails(String protoName, List selected) throws B2BException
	{
		mInstallInfo.addProtocol(protoName, selected);
	}

	@Override
	public List getProtocolNames() throws Exception
	{
		// The list is built from getGrammars once and then reused, so later changes in the
		// repository do not show up here.
		if (mProtocolNames != null)
		{
			return mProtocolNames;
		}
		Set keySet = getGrammars().keySet();
		mProtocolNames = new ArrayList(keySet.size());
		mProtocolNames.addAll(keySet);
		return mProtocolNames;

	}

	@Override
	public List getExtensionSupportedProtocolNames() throws Exception
	{
		if (mExtensionSupportedProtocolNames != null)
		{
			return mExtensionSupportedProtocolNames;
		}

		ArrayList names = new ArrayList(5);

		Iterator iter = getGrammars().values().iterator();
		while (iter.hasNext())
		{
			IProtocolGrammar pg = (IProtocolGrammar) iter.next();
			// Calls getProtocol for each grammar, so every call builds a new BCProtocolInfoImpl
			// per protocol.
			BCProtocolInfo p = getProtocol(pg.getName());
			if (p != null && p.isExtensionSupported())
			{
				names.add(pg.getName());
			}
		}

		mExtensionSupportedProtocolNames = names;
		return mExtensionSupportedProtocolNames;
	}

	// Returns null if the server info is not available.
	@Override
	public IChannelInfo[] getPPTransportInfo()
	{
		Object[] os = null;
		if (mSI != null)
		{
			BCTransportType bctt = mSI.getIntercomponentsInfo().getPrivProcType();
			mBmh2PP = mSI.getIntercomponentsInfo().getBmhOutToPrivProc(bctt);
			mPp2Bmh = mSI.getIntercomponentsInfo().getPrivProcIntoBmh(bctt);
			// The array's element type follows the transport: TIBRV gives ITibrvTransport[2], any
			// other type gives IJmsTransport[2]. Storing a channel of a different type throws
			// ArrayStoreException, and the cast on return depends on this runtime type.
			os = (bctt == BCTransportType.TIBRV) ? new ITibrvTransport[2] : new IJmsTransport[2];
			os[0] = mBmh2PP;
			os[1] = mPp2Bmh;
		}

		// Returns null when there is no server info; otherwise element 0 is outbound to the
		// private process and element 1 is inbound from it.
		return (IChannelInfo[]) os;
	}

	@Override
	public BCProtocolInfo getProtocol(String protocolName) throws Exception
	{
		BCProtocolInfo protocol = null;
		if (mProtocolCache != null)
		{
			mProtocolCache.remove(protocolName);
		}
		else
		{
			mProtocolCache = new HashMap(5);
		}

		// The plugin is found through mPluginAssoc, so the protocol must be one that getGrammars
		// recorded.
		IProtocolGrammar pg = mRepo.getOperationStore()
				.getPluginByName((String) mPluginAssoc.get(protocolName)).getGrammarByName(protocolName);

		if (pg == null)
			return null;

		protocol = new BCProtocolInfoImpl(this, pg);
		mProtocolCache.put(protocolName, protocol);

		return protocol;
	}

	private IPProfileStore getTPManager() throws Exception
	{
		// The participant store is fetched once and then reused.
		if (mTPManager == null)
		{
			mTPManager = mRepo.getPProfileStore();
		}

		return mTPManager;
	}

	@Override
	public List getTPNames() throws Exception
	{
		List result = new ArrayList();

		Iterator iter = getTPManager().getParticipantProfiles().values().iterator();
		while (iter.hasNext())
		{
			// The values of the profile map are the IParticipant objects themselves.
			IParticipant rp = (IParticipant) iter.next();
			result.add(rp.getName());
		}

		return result;
	}

	@Override
	public List getTPProtocols(String TPName) throws Exception
	{
		IParticipant ip = getTPManager().getProfileByName(TPName);
		// An unknown partner gives null, not an empty list.
		if (ip == null)
			return null;

		return new ArrayList(ip.getEnabledProtocols().keySet());
	}

	@Override
	public List getTPOperationIDs(String TPName, String protocolName) throws Exception
	{
		IParticipant ip = getTPManager().getProfileByName(TPName);
		if (ip == null)
			return null;
		// The enabled protocol is looked up by name and its grammar's interfaces are read; this
		// relies on the partner having that protocol enabled.
		Map interfaces = ip.getEnabledProtocolByName(protocolName).getGrammar().getInterfaces(true);

		ArrayList al = new ArrayList();
		getOperationIDs(interfaces, al);

		return al;

	}

	/**
	 * Appends each interface's path to al and returns the same list, so callers can pass in a list
	 * that already has entries. The order follows the map's iteration.
	 */
	public ArrayList getOperationIDs(Map interfaces, ArrayList al) throws Exception
	{
		IInterfaceComponent o;
		Iterator iter = interfaces.values().iterator();
		while (iter.hasNext())
		{
			o = (IInterfaceComponent) iter.next();
			al.add(o.getPath());
		}
		return al;
	}

	public TreeSet getProtoNames() throws B2BException
	{
		Map m = getGrammars();
		// The names come from map keys, so there are no duplicates, and the TreeSet keeps them in
		// natural String order.
		ArrayList al = new ArrayList(m.keySet());
		Collections.sort(al);
		return new TreeSet(al);
	}

	public XiNode getProtoConfigData(String protoName) throws B2BException
	{
		// Both methods delegate to the InstallInfo that initialize created; close sets it to null.
		return mInstallInfo.getProtoInfo(protoName).getConfigData();
	}

	public ProtocolInfo getProtoInfo(String name)
	{
		return mInstallInfo.getProtoInfo(name);
	}
}
