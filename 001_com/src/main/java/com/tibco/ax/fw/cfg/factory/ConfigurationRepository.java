package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.common.IXmlFragGroup;
import com.tibco.ax.fw.cfg.common.StoreUpdateEventListener;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.util.IProtocolPluginInfoBrowser;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;
import com.tibco.ax.fw.crypto.InitCiphers;
import com.tibco.ax.fw.impl.db.cache.CfgCacheFactory;
import com.tibco.ax.fw.impl.om.OmBizAgreement;
import com.tibco.ax.fw.impl.om.OmEnabledProtocol;
import com.tibco.ax.fw.impl.om.OmInterfaceComponent;
import com.tibco.ax.fw.impl.om.OmInterfaceDir;
import com.tibco.ax.fw.impl.om.OmOperationInfo;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.store.SOSession;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.DBConnectionPoolManager;
import com.tibco.ax.fw.util.JMSUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.UUIDHexGenerator;
import com.tibco.ax.fw.util.audit.LogRecord;
import com.tibco.ax.fw.util.audit.UACLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Topic;
import javax.jms.TopicSession;
import javax.naming.NamingException;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This is the main interface to access the configuration repository.
 * 
 * <b>General Use</b><br/>
 * Create an instance of this class on a per-tenant basis, i.e., one instance of
 * this class serves one tenant/one database schema
 * 
 * @See IRepository
 * @See RepositoryException
 */
public class ConfigurationRepository implements BCConstants {
	
	// this interface serves as an extension point to replace the in-memory object model implementations
	public IRepoExtension impl;

	// run-time information--------------------------------------------------

	// session-based listeners
	private TopicSession m_update_alert_receiver_session;
	private TopicSession m_update_alert_sender_session;

	// -- staticvars of this class used during initialization process

	// a default instance
	private static ConfigurationRepository sDft;

	// pre-defined artifacts, it could be a keystore id, or a scp name, etc
	private static IRuntimePeerInterceptor s_runtimePeerValue;
	private static IRuntimePeerInterceptor s_GUIICSPeerValue;

	// help with the init
	private static boolean s_initedOnce;
	private static boolean s_initedOtherMiscOnce;

	// bootstrap props
	private static Properties s_props;

	// protocol plugins, which include prd ids
	private static IXmlFragGroup s_pib;

	// help with the finz
	private static Map s_repos = new HashMap();

	// -- staticvars of this class used during initialization process

	// it is a one-time effort, no synchronization on return value
	public static synchronized void initEnvVarsOnly()
			throws RepositoryException {
		bootstrap();
	}

	public static synchronized void init() throws RepositoryException {
		init(null);
	}

	// when init explicitly, the argument can be null or empty, which means the
	// default instance is created from the file named by a system property;
	// otherwise, only the properties specified in the argument are used.
	public static synchronized void init(Properties p)
			throws RepositoryException {
		// Only the first call creates the default; later calls leave it unchanged, whatever
		// properties they pass.
		if (sDft == null) {
			sDft = (p == null || p.isEmpty()) ? inizDft() : new ConfigurationRepository(
					p);
		}
	}

	public static ConfigurationRepository dft() throws RepositoryException {
		// This unlocked read may see null; inizDft checks again under the class lock.
		return (sDft == null ? inizDft() : sDft);
	}

	public static void regRuntimePeerValues(IRuntimePeerInterceptor peer) {
		s_runtimePeerValue = peer;
		
	}
	
	public static void registerGUIICSPeerValues(IRuntimePeerInterceptor peer) {
		//for GUIICS
		s_GUIICSPeerValue = peer;
	}

	// loads the properties file named by the given system property
	public ConfigurationRepository(String propertyName)  throws RepositoryException {
		// The system property must be set, since new File(null) throws NullPointerException.
		this(new File(System.getProperty(propertyName)));
	}
	
	// forget bootstrap step, now BYO props
	public ConfigurationRepository(Properties props)
			throws RepositoryException {
		__init(props);	// realize bc repository impl
	}

	// --- internals

	// forget bootstrap step, now BYO props file, otherwise, NONE is used.
	// the default is not used.
	public ConfigurationRepository(File bcProps) throws RepositoryException {
		Properties props = new Properties();
		InputStream inp = null;
		try {
			props.load(inp = new FileInputStream(bcProps));
			__init(props);	// realize bc repository impl
		} catch (IOException e) {
			// Only an IOException gets this message; a RepositoryException from __init passes
			// through. The stream is closed either way.
			throw new RepositoryException("Failed to load file: "
					+ bcProps.getAbsolutePath());
		} finally {
			MiscUtil.safeClose(inp);
		}
	}

	// on storage. returns true if it is not empty, false otherwise.
	// you may want to use this method prior to opening for edit to decide
	// whetehr handling mutiple-thread access tot he storage or not.
	// if store is empty, no multi-thread access is needed.
	public boolean isStorageConfigured() throws RepositoryException {
		return impl.isRepoAvailable() && impl.isBCInstalled();
	}

	// clear out connection pools, connections being used is not affected
	public void invalidateConnectionPoolByName(String pooln) {
		DBConnectionPoolManager.getInstance().releasePool(pooln);
	}

	// clear out connection pools, connections being used is not affected
	public void invalidateConnectionPools() {
		DBConnectionPoolManager.getInstance().dropAllPools();
	}

	public int countActiveConnections() {
		return m_ssions.size();
	}

	// all the protocol plugins, only can be obtained after init.
	public Map getProtocolPluginInfos() {
		// Read-only view; s_pib is set only once bootstrap has run.
		return UnmodifiableMap.decorate(s_pib.getFragListByName("Plugins").getFrags());
	}

	// opens a read-write session without the version check and misc init
	public IRepository openForMigrator(IUserAuthContext uac)
			throws RepositoryException {
		return __openOneSession(uac, READWRITE);
	}

	// not the same as openForEdit: no version check and no misc init
	public IRepository openForInstaller(IUserAuthContext uac)
			throws RepositoryException {
		return __openOneSession(uac, READWRITE);
	}

	public IRepository openForEdit(IUserAuthContext uac)
			throws RepositoryException {
		return preCond(uac) ? __open(uac, READWRITE) : null;
	}

	public IRepository open(IUserAuthContext uac) throws RepositoryException {
		return preCond(uac) ? __open(uac, READ) : null;
	}

	// check if connected db is okay
	private boolean preCond(IUserAuthContext uac) throws RepositoryException {
		// The check is skipped only when the property is "false" in any case; an unset property
		// means check.
		if (!("false".equalsIgnoreCase(System
				.getProperty("bc.repoconnect.version.check")))) {

			if (uac != null) {

				String n = uac.getUsername();

				// the GUI system user skips the version check
				if (!"bcgui-sysid=402880e60aab9dcd010aaba023cb03a9".equals(n)) {
					// check db okay
					impl.checkRepoVersion();
				}

			} // uac != null

		} // repoconnect.version.check is not false
		// Always true, so a failed check can only stop opening by throwing; open and openForEdit
		// never get null from here.
		return true;
	}

	public void resyncForPeerUpdate(IRepository rp, String[] vs) throws RepositoryException {
		// Only a one-element array is handled; anything else is ignored.
		if (vs == null || vs.length != 1) {
			return;
		}
		boolean touched = false;
		
		// A blank value is stored back as null in the caller's array, then compared null-safely
		// with the URL recorded at registration.
		vs[0] = StringUtils.isBlank(vs[0])?null:vs[0];
		
		if (!ObjectUtils.equals(m_peerUpdateInfos[0], vs[0])) {
			touched = true;
		}
		
		//register with new values
		if (touched) {
			
			// Unregister first so the held topic is cleared; otherwise registerForPeerChanges
			// would return at once.
			unregisterForPeerChanges();
			registerForPeerChanges(rp);
		}
	}

	// called on first open, via miscInit
	public void registerForPeerChanges(IRepository repo)
			throws RepositoryException {

		// Returns at once while a topic is held, so registration happens once until
		// unregisterForPeerChanges clears the topic. It is also a no-op when no store is
		// installed.
		if ((m_update_alert_topic != null) || (impl == null)
				|| !impl.isBCInstalled()) {
			return;
		}
		
		// Static switch shared by every instance in the JVM; see WantToRegisterPeerChanges.
		if(!m_registerPeerChange) {
			return;
		}

		IUserAuthContext uac = null;
		// Any failure below is only traced; opening goes on without dynamic updates.
		try {
			IServerInfo si = repo.getSystemStore().getServerInfo();
			String subj = (si == null) ? null
					: si.formatMsgSubject("CS.UpdateAlert");

			BCTrace tracer = TracerFactory.dft();
			if (StringUtils.isNotBlank(subj)) {
				// PLEASE DON'T CHANGE INTERCOMPONENT JMS TO REPO JMS
				IJmsTransport iJmsTransport = repo.getSystemStore().getServerInfo().getIntercomponentsInfo().getInterComponentJMS();
				jmsUtil = JMSUtil.getInstance(iJmsTransport);

				if (isWantsPeerUpdates()) {
					tracer.info("Registering for Peer updates using JMS server "
							+ iJmsTransport.getUrl() + "on " + subj);
				}
				// Kept so resyncForPeerUpdate can tell whether the JNDI context URL has changed.
				m_peerUpdateInfos[0] = iJmsTransport.getJndiContextUrl();

				m_subj = subj;

				// register the listeners
				// Need to create top level session and consumer to receive Async
				// updates.
				m_update_alert_receiver_session = jmsUtil.getTopicSession();
				// Two sessions are kept because a JMS session with a message listener may only be
				// used by its delivery thread. Publishing in broadcastAlert therefore goes through
				// the sender session.
				m_update_alert_sender_session = jmsUtil.getTopicSession();

				m_update_alert_topic = jmsUtil.getOrCreateTopic(
						m_update_alert_receiver_session, m_subj);
				// Without peer updates, no consumer is made and the connection is not started
				// here.
				if (ConfigurationRepository.isWantsPeerUpdates()) {
					consumer = m_update_alert_receiver_session
							.createConsumer(m_update_alert_topic);

					AlertTD messageListener = new AlertTD(this);
					consumer.setMessageListener(messageListener);
					(jmsUtil.getTopicConnection()).start();
				}
				else
					if (ConfigurationRepository.isIgnorePeerUpdates()) {
					m_ignorePeerChanges = true;
				}

				// An older checker is told to stop; it exits after its current sleep.
				if (jmsSessionChecker != null) {
					jmsSessionChecker.run = false;
				}

				// The check interval in seconds is taken from the property only when it is an
				// Integer of at least 1. Example: 10 gives 10 s, while 0 or the String "10" leave
				// the default of 5.
				int sleep_secs = 5;
				Object obj = (repo.getSystemStore().getServerInfo().getBcProperties().getPropertyValue("bc.repo.update.jms.session.check.interval"));
				if (obj != null && obj instanceof Integer) {
					final int interval = (Integer)obj;
					if (interval >= 1) {
						sleep_secs = interval;
					}
				}

				jmsSessionChecker = new JMSSessionChecker(this, sleep_secs);
				jmsSessionChecker.start();
			}
			if (ConfigurationRepository.isWantsPeerUpdates())
				TracerFactory.dft().info("Registered for Peer updates");
		} catch (Exception e) {
			TracerFactory.dft().error(
					new StringBuffer()
							.append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n")
							.append("! Failed to register for peer updates, no dynamic updates will occur !!!!\n")
							.append("!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n")
							.toString());
		}

	}

	class JMSSessionChecker extends Thread {

		volatile boolean run = true;
		ConfigurationRepository configurationRepository;
		int sleep_secs = 5;

		JMSSessionChecker(ConfigurationRepository configurationRepository, int sleep_secs) {
			this.configurationRepository = configurationRepository;
			this.sleep_secs = sleep_secs;
		}

		public void run() {
			while (run) {
				try{
					// Interrupts are ignored; only clearing run stops this thread.
					Thread.sleep(sleep_secs * 1000L);
				}
				catch(InterruptedException e) {
				}

				// The timestamp starts at 0, so the first error recorded by jmsUtil triggers a
				// rebuild. After a rebuild it moves to now, so the same error is not handled
				// twice. A failed rebuild leaves it unchanged and is retried at the next interval.
				if (run && jmsUtil.last_error_timestamp > 0 && earliest_session_create_timestamp < jmsUtil.last_error_timestamp) {
					// session has some issues
					try {
						try { m_update_alert_receiver_session.close(); } catch (Exception ce) { }
						try { m_update_alert_sender_session.close(); } catch (Exception ce) { }
						m_update_alert_receiver_session = jmsUtil.getTopicSession();
						m_update_alert_sender_session = jmsUtil.getTopicSession();

						m_update_alert_topic = jmsUtil.getOrCreateTopic(m_update_alert_receiver_session, m_subj);
						if (ConfigurationRepository.isWantsPeerUpdates()) {
							consumer = m_update_alert_receiver_session.createConsumer(m_update_alert_topic);
							AlertTD messageListener = new AlertTD(configurationRepository);
							consumer.setMessageListener(messageListener);
						}
						else
							if (ConfigurationRepository.isIgnorePeerUpdates()) {
							m_ignorePeerChanges = true;
						}
						(jmsUtil.getTopicConnection()).start();
						earliest_session_create_timestamp = System.currentTimeMillis();
					} catch (Exception e) {
						TracerFactory.dft().error("Error recreating JMS sessions");
						TracerFactory.dft().error(e);
					}
				}
			}
		}
	}

	// called on destroy and on resync
	public void unregisterForPeerChanges() {
		try {
			// Does nothing when peer updates are switched off for the JVM.
			if (!isWantsPeerUpdates()) {
				return;
			}
			// Set first so AlertTD drops any message that still arrives during teardown.
			m_ignorePeerChanges = true;
			m_update_alert_topic = null;
			
			// shuts down the shared default JMS instance
			if(jmsUtil != null) {
				JMSUtil.shutdownDefaultInstance();
			}
			
			if (m_alert != null) m_alert.interrupt();
		} finally {
			m_alert = null;
		}
		TracerFactory.dft().info("Unregistered from Peer updates");
	}

	public void startupBanner() {
		IRepository repo = null;
		String out = "";
		try {
			repo = __openOneSession(null, READ);
			// banner must be declared on the extension's own class, since getDeclaredMethod does
			// not find inherited methods. Any failure leaves nothing printed.
			out = (String) impl.getClass()
					.getDeclaredMethod("banner", new Class[] { IRepository.class })
					.invoke(impl, new Object[] { repo });
		} catch (Exception e) {
		} finally {
			BCUtils.safeClose(repo);
		}
		if (StringUtils.isNotEmpty(out)) {
			TracerFactory.dft().info(out);
		}
	}

	// release resource
	public static void finz() {
		if (sDft != null) {
			sDft.destroy();
		}
		sDft = null;
	}

	// shut down 'this' repository object
	public void destroy() {

		// Sessions are closed before peer updates stop and before the extension is finalized.
		closeAllSessions();
		if (jmsSessionChecker != null) {
			jmsSessionChecker.run = false;
			jmsSessionChecker = null;
		}
		unregisterForPeerChanges();

		try {
			impl.finz();
		} catch (Exception e) {
		}
		// After this, calls that use impl fail; dbgLockedItems checks for null.
		impl = null; // gc candiate

		unregister();

		invalidateConnectionPools();

		TracerFactory.dft().info(
				"Configuration Repository: " + m_id + " - shutdown");
	}

	// close all sessions
	private void closeAllSessions() {
		// Works on a copy of the keys, so a session that detaches itself on close cannot break the
		// loop.
		String[] ids = (String[]) m_ssions.keySet().toArray(new String[0]);
		for (int i = 0; i < ids.length; i++) {
			IRepository rp = (IRepository) m_ssions.get(ids[i]);
			try {
				rp.close();
			} catch (Exception e) {
			}
		}
		m_ssions.clear();
	}

	// -- private methods

	//////////////////////////////////////////////////////////////////////////////////////////////
	// none of the obj is ready to use, needs to be initialized first.
	//
	// props -> repo impl -> misc init
	//

	// the main entry to get ready for use
	private IRepository __open(IUserAuthContext uac, Integer rw)
			throws RepositoryException {

		// bootstrap must have completed once in this JVM.
		if (!s_initedOnce) {
			throw new RepositoryException("Library not initialized");
		}
		IRepository repo = __openOneSession(uac, rw);

		// Quick unlocked test; miscInit checks again under the lock.
		if (!m_miscInitedOnce) {
			miscInit(repo);
		}
		return repo;
	}

	// open one new repository session
	private IRepository __openOneSession(IUserAuthContext uac, Integer rw)
			throws RepositoryException {
		IRepository repo = null;
		// A blank or missing user name becomes "anonymous" in the session id, e.g. m_id + uuid +
		// "{anonymous}".
		String uid = (uac == null) ? null : uac.getUsername();
		uid = (StringUtils.isBlank(uid)) ? "anonymous" : uid;

		String sid = m_id + UUIDHexGenerator.newUUID() + "{" + uid + "}";

		// at this point, repo is not available. We need to attach it in time
		// so that it is not lost in between..
		try {
			// The session class is named by a property and must have a constructor taking
			// (ConfigurationRepository, Integer, IUserAuthContext, String).
			String ss = getProperty("bc.repo.impl.session");
			repo = (IRepository) MiscUtil.loadClass(ss, getClass().getClassLoader())
					.getDeclaredConstructor(
							new Class[] { ConfigurationRepository.class,
									Integer.class, IUserAuthContext.class, String.class })
					.newInstance(new Object[] { this, rw, uac, sid });
			// Attached before returning so destroy can close it. Any failure, a missing class
			// included, is wrapped in RepositoryException.
			attach(repo);
			return repo;
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	// initialize this repository
	private void __init(Properties p) throws RepositoryException {

		// clear out connection pools
		invalidateConnectionPools();

		// Order matters: bootstrap fills s_props and register assigns m_id before either is used
		// below.
		bootstrap(); // staticvars
		register(); // tmpvars
		props().putAll(s_props); // tmpvars
		
		// Caller properties go in after the bootstrap ones, so on a shared key the caller's value
		// wins.
		props().putAll(p); // tmpvars
		dbgShowProps(p);

		try {
			// The extension class is named by the merged properties and must take a Properties in
			// its constructor.
			String om = getProperty("bc.repo.impl.om.extension");
			impl = (IRepoExtension) MiscUtil.loadClass(om,
					getClass().getClassLoader())
					.getDeclaredConstructor(new Class[] { Properties.class })
					.newInstance(new Object[] { props() });
		} catch (Exception e) {
			throw new RepositoryException(e);
		}

		// post init()
		TracerFactory.dft().info(
				"Configuration Repository: " + m_id + " - initialized");
	}

	public void attach(IRepository r) {
		if (r != null) {
			m_ssions.put(r.getCookie(), r);
		}
	}

	public void detach(IRepository r) {
		if (r != null) {
			m_ssions.remove(r.getCookie());
		}
	}

	private synchronized void miscInit(IRepository repo)
			throws RepositoryException {
		if (!m_miscInitedOnce) {

			// others
			completeBundleInit(repo);

			// register the responding interfaces for publishing peer updates
			registerForPeerChanges(repo);
		}
		// If completeBundleInit throws, this line is not reached, so the next open tries again.
		m_miscInitedOnce = true;
	}

	// registers the plugins' i18n bundles with the i18n object manager
	private void completeBundleInit(IRepository repo)
			throws RepositoryException {

		if (!impl.isBCInstalled()) {
			return;
		}

		try {
			String intl = getProperty("bc.intl.impl.om");
			// Loaded through the extension's class loader; the class needs a public no-arg
			// constructor and add(String).
			Class c = MiscUtil.loadClass(intl, impl.getClass().getClassLoader());

			// create l18n om
			Object o = c.getConstructor((Class[])null).newInstance((Object[])null);
			Method m = c.getMethod("add", new Class[] { String.class });

			// register the protocol plugins
			Map plgs = repo.getOperationStore().getPlugins();
			Iterator it = plgs.values().iterator();
			while (it.hasNext()) {
				IPluginInfo pi = (IPluginInfo) it.next();
				// add is called once per plugin with that plugin's bundle string.
				Object[] args = new String[] { pi.getI18NBundles() };
				m.invoke(o, args);
			}
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	}

	// expose props consistently

	private String getProperty(String p) {
		return m_props.getProperty(p);
	}

	private Properties props() {
		return m_props;
	}

	// --- managing this obj in unified list

	private void register() {
		m_id = "tibcobc://" + UUIDHexGenerator.newUUID() + "/";
		synchronized (s_repos) {
			s_repos.put(m_id, this);
		}
	}

	private void unregister() {
		List lst = new ArrayList(m_ssions.keySet());
		while (lst.size() > 0) {
			IRepository rp = (IRepository) m_ssions.get(lst.remove(0));
			if (rp != null) {
				rp.close();
			}
		}
		m_ssions.clear();

		synchronized (s_repos) {
			if (m_id != null) {
				s_repos.remove(m_id);
			}
		}
	}

	public IRepoExtension ext() {
		return impl;
	}

	// exposed, friendly
	public String getID() {
		return m_id;
	}

	// called back on receiving peer updates
	public void onPeerChanges(Map<String,String> oids_touched,
			String session, String spacename, boolean ksTouched) {

		// spacename is null when the sender does not use activespace, so the first branch below is
		// then never taken.
		String currentCacheType = CfgCacheFactory.getInstance().getCacheType();		
		String current_spacename = CfgCacheFactory.getInstance().getConnectionName();

		Iterator it = new ArrayList(m_ssions.keySet()).iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if(currentCacheType.equals("activespace") && current_spacename.equals(spacename)) {
				// update the current repo since the
				// space is shared by each of the open sessions.				
				IRepository repo = (IRepository) m_ssions.get(key);
				if (repo != null) repo.onPeerChanges(oids_touched, ksTouched);
			}
			else if (("1".equals(session)) || (!ObjectUtils.equals(session, key))) {
				// update the current repo if it is not the sender of the messages or
				// if the session value is "1" (forced message handling)				
				IRepository repo = (IRepository) m_ssions.get(key);
				if (repo != null) repo.onPeerChanges(oids_touched, ksTouched);
			}
		}
	}

	// update the peers
	// actual broacast if needed.
	public void broadcastAlert(SOSession ss, Map rem, Map mod, boolean ksTouched) {
		// Nothing is published while peer changes are ignored, or before registerForPeerChanges
		// has found a topic.
		if (m_ignorePeerChanges) {
			return;
		}
		if (m_update_alert_topic == null)
			return;
		Map m = new HashMap();
		String cookie = ss.getCookie();
		// Failures are only traced, so callers never learn that peers were not told.
		try {

			// Layout: three header fields plus one byte-array field per moniker, which AlertTD
			// reads back in the same form.
			MapMessage msg = m_update_alert_sender_session.createMapMessage();
			
			msg.setString("session-id", cookie);
			msg.setBoolean("keystore-update", ksTouched);
			
			if (CfgCacheFactory.getInstance().getCacheType().equals("activespace")) {
				msg.setString("space-name", CfgCacheFactory.getInstance().getConnectionName());
			}
			
			// Modified and removed oids land in the same per-moniker maps, so receivers cannot
			// tell them apart.
			inspect(mod, m, cookie);
			inspect(rem, m, cookie);
			
			Iterator it = m.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry me = (Map.Entry) it.next();
				{ 
					// Each moniker map is serialized on its own and stored as bytes under the
					// moniker name.
					ByteArrayOutputStream out = new ByteArrayOutputStream(); 
                    ObjectOutputStream os = new ObjectOutputStream(out);
                    os.writeObject(me.getValue());
                    msg.setObject((String) me.getKey(), out.toByteArray());
                }
			}

			// A producer is created for each alert and closed after one send.
			MessageProducer producer = 
					m_update_alert_sender_session.createProducer(jmsUtil.getOrCreateTopic(m_update_alert_sender_session, m_update_alert_topic.getTopicName()));

			try {
				producer.send(msg);
			} finally {
				producer.close();
			}
			
			TracerFactory.dft().debug(
					"Peer alert published on: " + m_subj
							+ ", originated from: " + cookie);
		} catch (B2BException e) {
			TracerFactory.dft().error(e);
		} catch (NamingException e) {
			TracerFactory.dft().error(e);
		} catch (JMSException e) {
			TracerFactory.dft().error(e);
		} catch (IOException e) {
			TracerFactory.dft().error(e);
		} 

	}

	public String dbgLockedItems() {
		return (impl == null) ? ""
				: impl.dbgLockedItems();
	}

	/**
	 * singleton, for callback purpose
	 */
	private ConfigurationRepository() {
	}

	// -- static methods

	// install persistence helpers, some static data and so forth
	// done once per JVM
	private static synchronized void bootstrap() throws RepositoryException {
		// Runs once per JVM. The flag is set only after every step succeeds, so a failure repeats
		// the whole sequence on the next call.
		if (!s_initedOnce) {
			try {
				ClassLoader cld = new ConfigurationRepository().getClass()
						.getClassLoader();
				Properties p = MiscUtil
						.resource2Properties(
								"com/tibco/ax/fw/impl/resource/cs.properties",
								cld);
				Class[] cs = { Properties.class };
				Object[] os = { p };

				// install the grm binder, so that any reference to an obj can be
				// resolved
				MiscUtil.loadClass(p.getProperty("bc.repo.impl.cfggrm"), cld)
						.getMethod("realize", cs).invoke(null, os);

				// The schema is realized after the binder, and its result feeds the enumeration
				// tables.
				BCEnumeration
						.initEnums((IConfigSchema) MiscUtil
								.loadClass(p.getProperty("bc.repo.impl.cfgxsd"),
										cld).getMethod("realize", cs)
								.invoke(null, os));

				IProtocolPluginInfoBrowser b = UtilFactory.dft().getProtocolPluginInfoBrowser();

				// protocol plugins, as well as prd ids
				s_pib = b.getPPluginInfos();

				// keys
				InitCiphers.init();

				s_props = p; // static impl

			} catch (Exception e) {
				throw new RepositoryException(e);
			}

			s_initedOnce = true;
		}
	}

	// create default, find some properties
	private static synchronized ConfigurationRepository inizDft()
			throws RepositoryException {

		if (sDft == null) {
			String a = System.getProperty("BC.properties");
			String b = System.getProperty("BC.Properties");
			String c = System.getProperty("bc.properties");
			// The first non-null of the three names wins and an empty value is not skipped. So
			// BC.properties="" throws even when bc.properties is set.
			String p = ((a == null) ? ((b == null) ? c : b) : a);
			if (StringUtils.isEmpty(p)) {
				throw new RepositoryException(
						"Failed to locate file for connection properties");
			}
			sDft = new ConfigurationRepository(new File(p));

		}

		return sDft;
	}


	public void registerUpdateEventListener(StoreUpdateEventListener l) {
		// The Hashtable serves as a set: the same listener registered twice keeps one entry, and a
		// null listener throws NullPointerException.
		updateEventListeners.put(l, "");
	}

	public void unregisterUpdateEventListener(StoreUpdateEventListener l) {
		updateEventListeners.remove(l);
	}

	// sorts the changed oids by moniker and adds the matching audit log ids
	private void inspect(Map changes, Map sorted, String cookie)
	throws JMSException, NamingException, B2BException {

		// The cookie must belong to a session attached to this repository. That session's audit
		// log supplies the ids matched below.
		IRepository repo = (IRepository) m_ssions.get(cookie);
		UACLogger log = repo.getUACLogger();
		List<LogRecord> logs = (log == null) ? null : log.getLogs();
		int size =  (log == null) ? 0 : logs.size();

		Iterator it = changes.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,Object> entry = (Map.Entry) it.next();
			String oid = entry.getKey();

			// Every changed key must have the form "moniker?id", with a '?'; without one, indexOf
			// returns -1 and substring throws. Only the first '?' splits, so an id may itself
			// contain '?'.
			int pos = oid.indexOf("?");
			String ud = oid.substring(0, pos);
			String id = oid.substring(pos + 1);

			HashMap m = (HashMap) sorted.get(ud);
			if (m == null) {
				sorted.put(ud, m = new HashMap());
			}

			m.put(id, oid);

			if ( (ud.equals(OmParticipant.getGlobalMoniker())) || (ud.equals(OmBizAgreement.getGlobalMoniker())) || (ud.equals(OmInterfaceComponent.getGlobalMoniker())) ) {


				// match ID with logs Context id
				for (int j = 0; j < size; j++) {

					LogRecord ll =  logs.get(j);     // impacted records in the log file against the oid

					// A record takes part when it has no details map, a non-empty one, or is a
					// delete. The null test must come first so size() is never called on null.
					if ( ll.getDetails() == null || ll.getDetails().size() > 0 || ll.getFieldValue("OPERATION_ACTION").equals("delete") )  {

						// get context Id
						String contextID = (String) ll.getFieldValue("CONTEXT_LEVEL_OID");

						if ( (ud.equals(OmInterfaceComponent.getGlobalMoniker())) && (contextID.startsWith(OmInterfaceComponent.getGlobalMoniker())) ) {

							OmInterfaceComponent intf = (OmInterfaceComponent) entry.getValue();

							if (intf.isDir()) {

								//
								// Compare the context oid against the folder
								// itself before retrospecting inside the folder
								// for other children
								//
								OmInterfaceDir d = (OmInterfaceDir)intf;

								// repsect to the folder itself first
								if (d.getOidAsString().equals(contextID)) {
									String ID = (String) ll.getFieldValue("ID");
									// A later matching record overwrites an earlier one under the
									// same key, so the last match in log order wins.
									m.put(UACLOG + id, ID);
								}

								Map dirs = d.getDirs();
								retrospectInterfaceDir(dirs, contextID, id, m, ll);
							}
							else {

								// inspect the interface component and its parents
								OmInterfaceComponent [] parents = (OmInterfaceComponent [])intf.getParentInterfaceComponents();
								if (parents != null && parents.length > 0) {

									for (int pp=0; pp < parents.length; pp++) {
										OmInterfaceComponent cur = parents[pp];

										if (cur.getOidAsString().equals(contextID)) {
											String ID = (String) ll.getFieldValue("ID");
											m.put(UACLOG + id, ID);
										}
									}
								}
								else if (parents != null && parents.length == 0) {
									// no parents (must be a flat interface component lying in the Master Interface Dir
									if (intf.getOidAsString().equals(contextID)) {
										String ID = (String) ll.getFieldValue("ID");
										m.put(UACLOG + id, ID);
									}
								}
							}
						}
						else if (ud.equals(OmParticipant.getGlobalMoniker())) {

							//	  This case addresses opening
							//	  the General and the Endpoint tabs in the
							//	  Participant context to get the
							//	  changes information.
							String OID = (String) ll.getFieldValue("OID");
							// Enabled protocols found in the participant's log are added to the
							// participant map as extra touched oids, keyed by their own id.
							if (OID.startsWith(OmEnabledProtocol.getGlobalMoniker())) {
								int posa = OID.indexOf("?");
								String a = OID.substring(0, posa);
								String epid = OID.substring(posa + 1);
								m.put(epid, OID);
							}

							if (oid.equals(contextID)) {
								String ID = (String) ll.getFieldValue("ID");
								m.put(UACLOG + id, ID);
							}

						}
						else {
							if (oid.equals(contextID)) {
								String ID = (String) ll.getFieldValue("ID");
								m.put(UACLOG + id, ID);
							}
						}
					} // done with change == true inspection....
				} // end of log records inspection.....
			}
		}
	}

	/**
	 * This method retrospects with in the Interface directory 
	 * and matches the oid of the sent object with the Id 
	 * present in the logs for a change.
	 * 
	 * @param dirs
	 * @param contextID
	 * @param id
	 * @param m
	 * @param ll
	 * @throws JMSException
	 */
	private void retrospectInterfaceDir(Map dirs, String contextID, String id, HashMap m, LogRecord ll) throws JMSException {

		int size = (dirs != null)?dirs.size():0;
		int j = 0;
		// Each inner pass adds one to j per entry, so one full pass over the map ends the outer
		// loop. A null or empty map is not visited at all.
		while(size > j) {

			Iterator diter = dirs.entrySet().iterator();
			while (diter.hasNext()) {

				j++;
				Map.Entry e = (Map.Entry) diter.next();
				Object val = e.getValue();

				if (val instanceof OmInterfaceDir) {

					// respect to the folder itself
					OmInterfaceDir d = (OmInterfaceDir)val;
					if (d.getOidAsString().equals(contextID)) {
						String ID = (String) ll.getFieldValue("ID");
						m.put(UACLOG + id, ID);
					}
					// Leaf folders hold operations and other folders hold subfolders, so the
					// context oid is matched at every depth.
					retrospectInterfaceDir(d.isLeaf() ? d.getOperations() : d.getDirs(), contextID, id, m, ll);
				}
				else if (val instanceof OmOperationInfo ) {
					OmOperationInfo op = (OmOperationInfo)val;

					if (op.getOidAsString().equals(contextID)) {
						String ID = (String) ll.getFieldValue("ID");
						m.put(UACLOG + id, ID);
					}
				}
			}

		} // while ends

	}

	// reads the per-moniker oid maps published by broadcastAlert
	private static ObjectInputStream peerUpdateInput(byte[] data) throws IOException {
		// Only HashMap and String may be resolved while reading; any other class name fails with
		// InvalidClassException before it is loaded. This matches what inspect builds: one HashMap
		// per moniker with String keys and String values. Putting any other value type into those
		// maps makes every receiver reject the message.
		return new ObjectInputStream(new ByteArrayInputStream(data)) {
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String n = desc.getName();
				if (!HashMap.class.getName().equals(n) && !String.class.getName().equals(n)) {
					throw new InvalidClassException(n, "Unexpected class in peer update message");
				}
				return super.resolveClass(desc);
			}
		};
	}


	// inner classes -------------------------------------------------------

	protected class AlertTD implements javax.jms.MessageListener {
		private ConfigurationRepository m_cr;

		public AlertTD(ConfigurationRepository cr) {
			m_cr = cr;
			// Creating a listener re-enables peer handling that unregisterForPeerChanges turned
			// off.
			m_cr.m_ignorePeerChanges = false;
		}

		public void onMessage(Message message) {
			if (ConfigurationRepository.this.m_ignorePeerChanges) {
				return;
			}
			try {
				MapMessage msg = (MapMessage) message;
				Boolean ksTouched = (Boolean)msg.getBoolean("keystore-update");
				String sid = msg.getString("session-id");
				String spacename = msg.getString("space-name");

				Map<String,String> oidTouched = new Hashtable<String,String>();

				for (Enumeration mapNames = msg.getMapNames(); 
				mapNames.hasMoreElements();) {
					String name = (String) mapNames.nextElement();
					// Header fields are skipped case-insensitively, so a moniker named like one of
					// these three in any case would never reach onPeerChanges.
					if(name.equalsIgnoreCase("keystore-update") || name.equalsIgnoreCase("session-id") || name.equalsIgnoreCase("space-name"))
						continue;
					byte[] data = (byte[])msg.getObject(name);
					ObjectInputStream ois = peerUpdateInput(data);
					// Each remaining field holds one serialized HashMap that broadcastAlert wrote
					// for a single moniker.
					HashMap hashMap = (HashMap)ois.readObject();
					for (Object e : hashMap.entrySet()) {
						Map.Entry<String,String> entry = (Map.Entry<String,String>)e;
						// Audit log ids travel in the same map under UACLOG-prefixed keys. They
						// are dropped here, and the rest are turned from id -> oid into oid -> id.
						// Example: {"42"="M?42", "UACLOG-42"="7"} yields {"M?42"="42"}.
						if (entry.getKey().startsWith(UACLOG))
							continue;
						oidTouched.put(entry.getValue(),  entry.getKey());
					}
				}

				ConfigurationRepository.this.onPeerChanges(oidTouched, sid, spacename, ksTouched);

				// Store listeners are told only after all sessions have been updated.
				if(ConfigurationRepository.this.updateEventListeners.size() > 0) {
					Iterator it = ConfigurationRepository.this.updateEventListeners.keySet().iterator();
					while(it.hasNext()) {
						StoreUpdateEventListener suel = (StoreUpdateEventListener)it.next();
						suel.receivedUpdate(sid);
					}
				}

			} catch (JMSException ex) {
				TracerFactory.dft().error(ex);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}

	}

	public static void setWantsPeerUpdates(boolean wantUpdate){
		bWantPeerUpdates = wantUpdate;
	}

	public static boolean isWantsPeerUpdates(){
		return bWantPeerUpdates;
	}

	public static void setIgnorePeerUpdates(boolean ignoreUpdate){
		bIgnorePeerUpdates = ignoreUpdate;
	}

	public static boolean isIgnorePeerUpdates(){
		return bIgnorePeerUpdates;
	}

	public static void setICSForUI(boolean setICS){
		m_useICSForUI = setICS;
	}

public static void setLocalHostProps(String props){
		m_PropsLocalHostUI = props;
	}


public static void WantToRegisterPeerChanges(boolean f) {
	m_registerPeerChange = f;
}

public static boolean DoWantToRegisterPeerChanges() {
	return m_registerPeerChange;
}
	// vars of this class ----------------------------------------------------

	// used internally
	private Properties m_props = new Properties();
	private Map m_ssions = Collections.synchronizedMap(new HashMap());

	private javax.jms.Topic m_update_alert_topic;
	private Topic m_update_alert_url;

	public JMSUtil jmsUtil;
	private String m_subj;
	private MessageConsumer consumer;

	private volatile long earliest_session_create_timestamp = 0;

	private JMSSessionChecker jmsSessionChecker;
	
	// watermark
	private boolean m_ignorePeerChanges;
	private boolean m_miscInitedOnce;
	private static boolean  m_registerPeerChange = true;
	
	private static boolean m_useICSForUI = false;
	
	private static String m_PropsLocalHostUI = "bc.gui.intercomp.use.localhost"; 

	private String m_id; // tibcobc://$UUID/

	private static boolean bWantPeerUpdates = true;
	private static boolean bIgnorePeerUpdates = false;

	// peer update publish info (String) and listen url (Map)
	private String[] m_peerUpdateInfos = new String[4];

	// for subscribing to AlertTD publish
	private Thread m_alert;

	// internals
	private static final Integer READWRITE = new Integer(1);
	private static final Integer READ = new Integer(0);

	private void testAlert() throws JMSException, NamingException,
	B2BException {

		if (m_update_alert_topic == null) { return; }

		MapMessage msg = m_update_alert_sender_session.createMapMessage();
		// "1" makes onPeerChanges deliver the alert to every session, whatever its cookie.
		msg.setString("session-id", "1");
		MessageProducer messageProducer =
				m_update_alert_sender_session.createProducer(jmsUtil.getOrCreateTopic(m_update_alert_sender_session,
						m_update_alert_topic.getTopicName()));
		messageProducer.send(msg);
	}

	// nop
	private void iniz() {
	}

	private void dbgShowProps(Properties props) {
		BCTrace tracer = TracerFactory.dft();
		tracer.info("Configuration Repository: connection properties:");
		tracer.info("bc.repo.db.url=" + props.getProperty("bc.repo.db.url"));
		tracer.info("bc.repo.db.driver="
				+ props.getProperty("bc.repo.db.driver"));
		tracer.info("bc.repo.db.user=" + props.getProperty("bc.repo.db.user"));
		// Only a mask is written, never the password value.
		tracer.info("bc.repo.db.password=****");
	}

	// poor man's test
	public static void main(String[] args) {
		try {
			new ConfigurationRepository().testAlert();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	final String UACLOG = "UACLOG-";
	final String UACLOG_ID = "ID";

	private Map updateEventListeners = new Hashtable();
}
