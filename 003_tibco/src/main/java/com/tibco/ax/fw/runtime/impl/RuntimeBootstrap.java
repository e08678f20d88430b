package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.alert.AlertDBAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.cfg.common.IPublicSmartRouteClient;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.IRuntimePeerInterceptor;
import com.tibco.ax.fw.cfg.factory.RuntimePeerInterceptorImpl;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.runtime.bcws.impl.BCWSUserPasswordAuthFactory;
import com.tibco.ax.fw.runtime.hibernation.HibernateEHCacheStore;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.runtime.outbound.transport.TransportFactory;
import com.tibco.ax.fw.runtime.sfws.inbound.impl.SFWSRuntimeExtension;
import com.tibco.ax.fw.runtime.transport.BoCommFactory;
import com.tibco.ax.fw.runtime.transport.BoCommunicator;
import com.tibco.ax.fw.runtime.transport.dmzrv.DmzRv;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.UserHook;
import com.tibco.ax.fw.runtime.util.bcediint.MDNAccessImpl;
import com.tibco.ax.fw.runtime.util.pgp.BCPGPAccessImpl;
import com.tibco.ax.fw.runtime.util.transport.JsseSessionCache;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.DBLock;
import com.tibco.ax.fw.util.DBLockTransEntry;
import com.tibco.ax.fw.util.INTStreamUtils;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.flock.FLockFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Brings up the gateway runtime inside its host. sInit opens the configuration repository named
 * by the engine properties, answers the component role flags from them, and starts the runtime
 * singletons (JMX, protocol extensions, back office and inter-component links, outbound
 * transports, caches, smart routing, the DMZ bus link and the user hook). sShutdown undoes it.
 */
public class RuntimeBootstrap implements RuntimeConstants {

	/** Engine property naming the bootstrap store properties file (bc.repo.db.* keys) */
	public static final String PROP_STORE_PROPERTIES_FILE = "gatewayProperties/server/storePropertiesFile";
	/** Engine property: inbound FILE transport enabled */
	public static final String PROP_PUBLIC_TR_FILE_IN_ENABLED = "gatewayProperties/transports/public/FILE/inEnabled";
	/** Engine property: delete the file references handed over by the DMZ once processed */
	public static final String PROP_DELETE_DMZ_FILE_REF = "gatewayProperties/server/deleteDMZFileRef";
	/** BC property: distributed cache mode of the hibernation store */
	public static final String BC_PROP_HIBER_DIST_MODE = "bc.hibernation.distributed.cache.mode";

	/** Default short wait, in ms, for the MSH to acknowledge a DMZ message */
	public static final int DEFAULT_DMZMSH_SHORT_ACK_WAIT = 30000;

	private static RuntimeBootstrap sInstance = null;
	private static boolean sIsInitialized = false;

	private static EngineDataInterface sEngineData = null;
	private static boolean sIsDMZ = false;
	private static boolean sIsMSH = false;
	private static boolean sIsBMH = false;
	private static boolean sIsDMZDecoupled = false;
	private static boolean sIsBMHDecoupled = false;
	private static UserHook sUserHook = null;
	private static DmzRv sDmzRv = null;
	private static boolean sEHCacheStarted = false;

	private ConfigurationRepository mConfigRepository;
	private IRepository mConfigHandle;
	private ISmartRouteClient mSmartRouteMgr;
	private IPublicSmartRouteClient mPublicSmartRouteMgr;
	/** protocol name -> grammar, for the protocols installed in the repository */
	private Map mInstalledProtocols = new HashMap();

	private RuntimeBootstrap() {
	}

	/**
	 * Initialises the runtime once; later calls return at once. Failures are unchecked.
	 */
	public static synchronized void sInit(EngineDataInterface engineData) throws GtwyRuntimeException {
		if (sIsInitialized) {
			return;
		}
		BCTrace trace = TracerFactory.getTracer("RuntimeBootstrap:init");
		sEngineData = engineData;
		sIsDMZ = sGetBoolean(PROP_ISDMZ);
		sIsMSH = sGetBoolean(PROP_ISMSH);
		sIsBMH = sGetBoolean(PROP_ISBMH);
		sIsDMZDecoupled = sGetBoolean(PROP_ISDMZ_DECOUPLED);
		sIsBMHDecoupled = sGetBoolean(PROP_ISBMH_DECOUPLED);
		trace.info("Initializing gateway runtime " + sGetServerPrefix() + "." + sGetServerName()
				+ " [DMZ=" + sIsDMZ + ", MSH=" + sIsMSH + ", BMH=" + sIsBMH
				+ ", DMZDecoupled=" + sIsDMZDecoupled + ", BMHDecoupled=" + sIsBMHDecoupled + "]");

		RuntimeBootstrap boot = new RuntimeBootstrap();
		sInstance = boot;
		try {
			boot.openRepository(trace);
			boot.startServices(trace);
		} catch (GtwyRuntimeException e) {
			trace.trace(BCTraceLevel.FATAL, "Gateway runtime initialization failed.", e);
			sShutdown(trace);
			throw e;
		} catch (Exception e) {
			trace.trace(BCTraceLevel.FATAL, "Gateway runtime initialization failed.", e);
			sShutdown(trace);
			throw new GtwyRuntimeException("500", "Gateway runtime initialization failed: " + e.getMessage(), e);
		}
		sIsInitialized = true;
		trace.info("Gateway runtime initialized.");
	}

	/**
	 * Opens the repository from the store properties file, else from the bc.repo.* engine
	 * properties, else from the file named by the BC.properties system property.
	 */
	private void openRepository(BCTrace trace) throws Exception {
		Properties props = new Properties();
		String file = sEngineData.getProperty(PROP_STORE_PROPERTIES_FILE);
		if (file != null && file.trim().length() > 0) {
			InputStream in = new FileInputStream(new File(file.trim()));
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} else {
			putProperty(props, PROP_SERVER_DBDRIVER, PROP_CONFIGSTORE_PROP_DBDRIVER);
			putProperty(props, PROP_SERVER_DBURL, PROP_CONFIGSTORE_PROP_DBURL);
			putProperty(props, PROP_SERVER_DBUSER, PROP_CONFIGSTORE_PROP_DBUSER);
			putProperty(props, PROP_SERVER_DBPSWD, PROP_CONFIGSTORE_PROP_DBPSWD);
			putProperty(props, PROP_SERVER_DBVENDOR, PROP_CONFIGSTORE_PROP_DBVENDOR);
			putProperty(props, PROP_SERVER_DBEXT, PROP_CONFIGSTORE_PROP_DBEXT);
			putProperty(props, PROP_SERVER_JURISDICTION, PROP_CONFIGSTORE_PROP_JURISDICTION);
		}
		ConfigurationRepository.init(props.isEmpty() ? null : props);
		mConfigRepository = ConfigurationRepository.dft();
		mConfigHandle = mConfigRepository.open(null);
		trace.info("Configuration repository opened: " + mConfigRepository.getID());
	}

	private static void putProperty(Properties props, String engineKey, String storeKey) {
		String value = sEngineData.getProperty(engineKey);
		if (value != null) {
			props.setProperty(storeKey, value);
		}
	}

	private void startServices(BCTrace trace) throws Exception {
		// the user hook and the smart routers are read by the services started below
		String hook = sEngineData.getProperty(PROP_USER_HOOK_CLASSNAME);
		if (hook == null) {
			hook = System.getProperty(PROP_USER_HOOK_CLASSNAME);
		}
		if (hook != null && hook.trim().length() > 0) {
			sUserHook = (UserHook) Class.forName(hook.trim()).newInstance();
			trace.info("User hook installed: " + hook);
		}
		mSmartRouteMgr = mConfigHandle.getSystemStore().getSmartRouteClient();
		if (mSmartRouteMgr != null) {
			mSmartRouteMgr.setUpdateTime(ISmartRouteClient.DEFAULT_POLL);
		}
		mPublicSmartRouteMgr = mConfigHandle.getSystemStore().getPublicSmartRouteClient();

		JmxServiceContext jmx = JmxServiceContext.getInstance();
		jmx.prepareInit(this, mConfigHandle, sEngineData, sGetServerName(), trace);
		jmx.startISMonitorServices(trace);

		// the audit, NR and alert logs: DbAccessFactory before AlertDBAccess, whose handles it holds
		DbAccessFactory.init(mConfigHandle);
		AlertDBAccess.init();
		// the runtime lock; with bc.flock.enable its files lie in the shared directory
		if (getSharedDir() != null) {
			FLockFactory.setLockDir(new File(getSharedDir()));
		}
		DbAccessFactory.registerDbAccessImpl(DBLock.LOCK_DBNAME, DBLock.class.getName(), DBLock.DBLOCK_PARAMS,
				DBLock.DBLOCK_PARAMS, null, DBLockTransEntry.class.getName());
		DBLock lock = (DBLock) DbAccessFactory.getDbAccessHandle(DBLock.LOCK_DBNAME);
		lock.setEngineName(getEngineName());
		DBLock.setRuntimeLocker(lock);
		MDNAccessImpl.init();
		BCPGPAccessImpl.init();
		BCWSUserPasswordAuthFactory.init();
		JsseSessionCache.init(mConfigHandle);
		TransportFactory.init();
		// the temporary files of the message streams (MIME, AS1, AS2) in the shared directory, at
		// their default sizes; a protocol extension may set its own below
		String shared = getSharedDir();
		INTStreamUtils.initialize((shared == null || shared.trim().length() == 0) ? System
				.getProperty("java.io.tmpdir") : shared, 0, 0);

		// one runtime extension for each protocol installed in the repository
		Iterator plugins = mConfigHandle.getOperationStore().getPlugins().values().iterator();
		while (plugins.hasNext()) {
			IPluginInfo pi = (IPluginInfo) plugins.next();
			Iterator grammars = pi.getGrammars().values().iterator();
			while (grammars.hasNext()) {
				IProtocolGrammar grammar = (IProtocolGrammar) grammars.next();
				String name = grammar.getName();
				mInstalledProtocols.put(name, grammar);
				String className = grammar.getProtocolSettingsMeta().getRuntimeExtensionClass();
				// a grammar that names no runtime class (the gateway server's own) gets no extension
				if (className != null && className.trim().length() == 0) {
					className = null;
				}
				RuntimeExtension ext = RuntimeExtension.sCreateExtension(name, className);
				if (ext != null) {
					ext.init(grammar, sEngineData, mConfigHandle);
					trace.info("Runtime extension for " + name + ": " + className);
				}
			}
		}

		// the store-and-forward web service of an MSH, for the protocols above
		if (sIsMSH) {
			RuntimeExtension.sCreateExtension("SFWS", SFWSRuntimeExtension.class.getName()).init(null, sEngineData,
					mConfigHandle);
		}
		InterCompCommunicator.sInit(mConfigHandle, sEngineData);
		if (sIsBMH) {
			BoCommunicator.sInit(mConfigHandle, sEngineData, trace);
			BoCommFactory.sInitTransports(mInstalledProtocols, trace);
		}
		if (sIsDMZ) {
			String subject = sGetServerPrefix() + "." + sGetServerName() + "."
					+ sEngineData.getProperty(PROP_DMZMSH_MSG_SUFFIX);
			ITibrvTransport dmzInfo = mConfigHandle.getSystemStore().getServerInfo().getIntercomponentsInfo()
					.getDmzOutToMsh();
			applyPeerValues(dmzInfo, getRuntimePeerValues(DMZ_SERVICE, DMZ_NETWORK, DMZ_DAEMON));
			sDmzRv = new DmzRv(dmzInfo, subject);
		}
		if ("ehcache".equals(PropertyUtil.sGetBCPropertyAsString(BC_PROP_HIBER_DIST_MODE))) {
			HibernateEHCacheStore.init(trace);
			sEHCacheStarted = true;
		}
	}

	/**
	 * Overrides the channel's service, network and daemon ("[tcp:][host:]port") with the engine's
	 * peer values where set.
	 */
	public static void applyPeerValues(ITibrvTransport info, IRuntimePeerInterceptor peer) {
		if (peer.IsInterCompServiceSet()) {
			info.setService(peer.getInterCompService());
		}
		if (peer.IsInterCompNetworkSet()) {
			info.setNetwork(peer.getInterCompNetwork());
		}
		String daemon = peer.getInterCompDaemon();
		if (daemon != null && daemon.length() > 0) {
			int indx = daemon.lastIndexOf(':');
			info.setDaemonPort(daemon.substring(indx + 1));
			String host = (indx == -1) ? "" : daemon.substring(0, indx);
			host = host.substring(host.lastIndexOf(':') + 1);
			info.setDaemonHost((host.length() == 0 || "tcp".equalsIgnoreCase(host)) ? null : host);
		}
	}

	/**
	 * Stops what sInit started, in reverse order. Each step is tried even if an earlier one
	 * fails.
	 */
	public static synchronized void sShutdown(BCTrace trace) {
		if (trace == null) {
			trace = TracerFactory.dft();
		}
		RuntimeBootstrap boot = sInstance;
		if (boot == null) {
			return;
		}
		trace.info("Shutting down gateway runtime.");
		try {
			if (sEHCacheStarted) {
				sEHCacheStarted = false;
				HibernateEHCacheStore.shutdown();
			}
		} catch (Exception e) {
			trace.error(e);
		}
		try {
			if (sDmzRv != null) {
				sDmzRv.destroy();
			}
		} catch (Exception e) {
			trace.error(e);
		}
		sDmzRv = null;
		try {
			if (sIsBMH) {
				BoCommunicator.sShutdown();
			}
		} catch (Exception e) {
			trace.error(e);
		}
		try {
			InterCompCommunicator.sShutdown();
		} catch (Exception e) {
			trace.error(e);
		}
		try {
			if (boot.mSmartRouteMgr != null) {
				boot.mSmartRouteMgr.dispose();
			}
		} catch (Exception e) {
			trace.error(e);
		}
		try {
			if (boot.mConfigHandle != null) {
				boot.mConfigHandle.close();
			}
			ConfigurationRepository.finz();
		} catch (Exception e) {
			trace.error(e);
		}
		DBLock.setRuntimeLocker(null);
		sUserHook = null;
		sInstance = null;
		sIsInitialized = false;
		trace.info("Gateway runtime shut down.");
	}

	public static boolean sIsInitialized() {
		return sIsInitialized;
	}

	/**
	 * @return the runtime, or null before sInit
	 */
	public static RuntimeBootstrap sGetInstance() {
		return sInstance;
	}

	public IRepository getConfigHandle() {
		return mConfigHandle;
	}

	public ConfigurationRepository getConfigRepository() {
		return mConfigRepository;
	}

	public ISmartRouteClient getSmartRouteMgr() {
		return mSmartRouteMgr;
	}

	public IPublicSmartRouteClient getPublicSmartRouteMgr() {
		return mPublicSmartRouteMgr;
	}

	/**
	 * @return the engine property, or null when unset
	 */
	public String getProperty(String name) {
		return sEngineData.getProperty(name);
	}

	/**
	 * @return the server (BC) property from the repository, or null when unset
	 */
	public String getBCProperty(String name) {
		return PropertyUtil.sGetBCPropertyAsString(name);
	}

	public String getSharedDir() {
		return sEngineData.getProperty(PROP_SERVER_SHARED_DIR);
	}

	public String getLocalTemp() {
		return sEngineData.getProperty(PROP_SERVER_LOCAL_TMP);
	}

	// ---- role flags, read from the engine properties at init

	public static boolean sIsDMZComponent() {
		return sIsDMZ;
	}

	public static boolean sIsMSHComponent() {
		return sIsMSH;
	}

	public static boolean sIsBMHComponent() {
		return sIsBMH;
	}

	public static boolean sIsDMZDecoupled() {
		return sIsDMZDecoupled;
	}

	public static boolean sIsBMHDecoupled() {
		return sIsBMHDecoupled;
	}

	/**
	 * @return true when the protocol is installed in the repository the runtime opened
	 */
	public static boolean sIsProtocolInstalled(String protocol) {
		RuntimeBootstrap boot = sInstance;
		return boot != null && protocol != null && boot.mInstalledProtocols.containsKey(protocol);
	}

	public static boolean isDeleteDMZFileRef() {
		String value = sGetProperty(PROP_DELETE_DMZ_FILE_REF);
		return value == null || Boolean.valueOf(value.trim()).booleanValue();
	}

	public static boolean isIBFileEnabled() {
		return sGetBoolean(PROP_PUBLIC_TR_FILE_IN_ENABLED);
	}

	/**
	 * @return true when the jurisdiction is enforced, so no unlimited strength ciphers may be used
	 */
	public static boolean noUnlimitedJurisdiction() {
		return sGetBoolean(PROP_SERVER_JURISDICTION);
	}

	// ---- settings

	public static String sGetServerName() {
		return sGetProperty(PROP_SERVER_NAME);
	}

	public static String sGetServerPrefix() {
		return sGetProperty(PROP_SERVER_PREFIX);
	}

	/**
	 * @return the engine name property, else the engine's instance name, else the installation
	 *         name
	 */
	public static String getEngineName() {
		String name = sGetProperty(PROP_ENGINE_NAME);
		if (name == null && sEngineData != null) {
			name = sEngineData.getInstanceName();
		}
		return (name == null) ? sGetServerName() : name;
	}

	public static String getFileErrorDir() {
		return sGetProperty(PROP_PUBLIC_TR_FILE_ERROR_ROOT);
	}

	/**
	 * @return the delay, in seconds, before the first FTP poll
	 */
	public static int getFtpStartupDelay() {
		return (sEngineData == null) ? 0 : sEngineData.getInteger(PROP_FTP_STARTUP_DELAY, 0);
	}

	/**
	 * @return the wait, in ms, for the MSH to acknowledge a DMZ message
	 */
	public static int getDmzMshShortWaitDuration() {
		return (sEngineData == null) ? DEFAULT_DMZMSH_SHORT_ACK_WAIT
				: sEngineData.getInteger(PROP_DMZMSH_SHORT_ACK_WAIT_DURATION, DEFAULT_DMZMSH_SHORT_ACK_WAIT);
	}

	/**
	 * Reads the current polling interval of a poller from the server properties, the key being
	 * "bc.[...].name.pollingInterval" (e.g. "resend" gives bc.tx.resend.pollingInterval).
	 * 
	 * @return the interval, or -1 when it is not configured or cannot be read
	 */
	public static long sFetchPollerIntervalInSecs(String pollerName, BCTrace trace) {
		RuntimeBootstrap boot = sInstance;
		if (boot == null || boot.mConfigHandle == null) {
			return -1;
		}
		String suffix = "." + pollerName + ".pollingInterval";
		try {
			IServerProperties props = boot.mConfigHandle.getSystemStore().getServerInfo().getBcProperties();
			Iterator it = props.getProperties().keySet().iterator();
			while (it.hasNext()) {
				String key = String.valueOf(it.next());
				if (key.endsWith(suffix)) {
					Object value = props.getPropertyValue(key);
					return (value == null) ? -1 : Long.parseLong(value.toString().trim());
				}
			}
		} catch (Exception e) {
			trace.warn("Failed to read polling interval of poller " + pollerName + ": " + e.getMessage());
		}
		return -1;
	}

	/**
	 * @return the user hook named by bc.user.hook.classname, or null
	 */
	public static UserHook sGetUserHook() {
		return sUserHook;
	}

	/**
	 * @return the DMZ-to-MSH bus link, or null when this is no DMZ component
	 */
	public static DmzRv getDmzRvTransport() {
		return sDmzRv;
	}

	/**
	 * Peer overrides of an inter-component link, read from the engine properties under the given
	 * keys.
	 */
	public static IRuntimePeerInterceptor getRuntimePeerValues(String serviceKey, String networkKey,
			String daemonKey) {
		return new RuntimePeerInterceptorImpl(sGetProperty(serviceKey), sGetProperty(networkKey),
				sGetProperty(daemonKey));
	}

	private static String sGetProperty(String name) {
		return (sEngineData == null) ? null : sEngineData.getProperty(name);
	}

	private static boolean sGetBoolean(String name) {
		String value = sGetProperty(name);
		return value != null && Boolean.valueOf(value.trim()).booleanValue();
	}
}
