package com.tibco.ax.fw.webengine.app;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.crypto.Utils;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.ipfilter.FilterException;
import com.tibco.ax.fw.util.ipfilter.FilterQOS;
import com.tibco.ax.fw.util.ipfilter.FilterScope;
import com.tibco.ax.fw.util.ipfilter.IFilterMgr;
import com.tibco.ax.fw.webengine.app.impl.CommonSSFImpl;
import com.tibco.ax.fw.webengine.dmz.DMZConfig;
import com.tibco.ax.fw.webengine.monitor.IRequestProgress;
import com.tibco.ax.fw.webengine.monitor.MonitoredWebStream;
import com.tibco.ax.gs.runtime.JmxServiceManager;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.LifecycleEvent;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleListener;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Manager;
import org.apache.catalina.Session;
import org.apache.catalina.Wrapper;
import org.apache.catalina.cluster.Member;
import org.apache.catalina.cluster.deploy.FarmWarDeployer;
import org.apache.catalina.cluster.mcast.McastService;
import org.apache.catalina.cluster.session.ClusterSessionListener;
import org.apache.catalina.cluster.session.DeltaManager;
import org.apache.catalina.cluster.session.ReplicatedSession;
import org.apache.catalina.cluster.session.SimpleTcpReplicationManager;
import org.apache.catalina.cluster.tcp.ReplicationListener;
import org.apache.catalina.cluster.tcp.ReplicationTransmitter;
import org.apache.catalina.cluster.tcp.ReplicationValve;
import org.apache.catalina.cluster.tcp.SimpleTcpCluster;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.ValveBase;
import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.coyote.ActionHook;
import org.apache.tomcat.util.net.JIoEndpoint;

/**
 * class WebEngine
 *
 * <p>A WebEngine instance creates and initializes the underlying
 * servlet container and manages properties, containers, connectors,
 * sockets and interactions of a group of applications as one entity.
 *
 * <p>The initial application properties are set in {@link AppProp}
 * which are then defined or modified in the container through the engine.
 *
 * <p>The runtime references and relationship between applications and
 * their connectors are captured inside the engine.
 *
 * <p>To modify the application runtime configurations of the engine
 * after it is initialized, reinitialize it with new container properties
 * through {@link #reinit(List)} (which stops an active engine first),
 * and then reactivate it through {@link #activate} to make changes
 * effective.
 *
 * <p>Deletion of the entire engine instance may be accomplished at anytime
 * by calling {@link #dispose()}.
 *
 * <p>Each web application is attached to the engine through an {@link AppListener},
 * which is kept across reinitialization.
 */
public class WebEngine implements WebConstants, RuntimeConstants {

	public static final String APPROOT = "webengine";

	public static final String APPNAME = "appserver";
	
	private static final String PROP_MAXTHREADS = "maxThreads";
	private static final String PROP_CONNBACKLOG = "backlog";
	
	private static final int VAL_BACKLOG = 100;

	/**
	 * Guards only requestMonitorMap. Engine and connector state use activeLock.
	 */
	private Object monitorLock = new Object();
	
	private Map<String,IRequestProgress> requestMonitorMap = new HashMap<String, IRequestProgress>();
	
	private static final String DEFAULTRESOURCESVLT = "com.tibco.ax.fw.webengine.app.DefaultResourceApp";

	private AppEnv env;

	private Tomcat tomcat;

	private Engine engine;

	private Host host;
	
	/**
	 * Used as a set. Values are always "".
	 */
	private Map<String,String> hostAliases = new HashMap<String, String>();

	private boolean engineRunning = false;

	private boolean dead = false;
	
	// Maps connector port to a collection of app names and its secure setting
	private Map<Integer,Map<String,ConnectorDesc>> conn2AppMap = new HashMap<Integer,Map<String,ConnectorDesc>>();
	
	// Maps application name to a collection of connector ports and its secure setting
	private Map<String,Map<Integer,ConnectorDesc>> app2ConnMap = new HashMap<String,Map<Integer,ConnectorDesc>>();
	
	// Maps port to connector object
	private Map<Integer,BcConnector> port2ConnMap = new HashMap<Integer,BcConnector>();

	// Maps application name, implementation, and other mgmt identifiers
	private Map<String,String> name2ImplMap = new HashMap<String, String>();
	private Map<String,String> impl2NameMap = new HashMap<String, String>();
	private Map<String,String> name2DispMap = new HashMap<String, String>();
	
	// Stores self-assigned application configuration properties (AppProp) instances
	private Map<String,AppProp> appProps = new HashMap<String, AppProp>();
	
	// Stores self-assigned application listener (AppListener) instances
	private Map<String,AppListener> appListeners = new HashMap<String,AppListener>();
	
	// Maps alternative references to application names
	
	private Map<String,String> altRefs = new HashMap<String, String>();

	// Available secure, plain ports per configuration - not connector ports
	
	private Map<Integer,PortType> securePorts = new HashMap<Integer,PortType>();
	private Map<Integer,PortType> plainPorts = new HashMap<Integer,PortType>();
	
	private BCTrace mTrace;

	/**
	 * Serialises lifecycle changes, connector moves and the connector maps.
	 */
	private Object activeLock = new Object();
	/**
	 * Creates a servlet engine
	 *
	 */
	public WebEngine(AppEnv evmt) throws WebEngineException {
		this(evmt,null);
	}

	/**
	 * oldAppListeners lets a new engine reuse listeners returned by dispose(). It may be null.
	 */
	public WebEngine(AppEnv evmt, List<AppListener> oldAppListeners) throws WebEngineException {
		doEngineInit(evmt,oldAppListeners);
	}
	
	/**
	 *
	 * Start the engine
	 *
	 * @throws WebEngineException
	 */
	public void activate() throws WebEngineException {
		synchronized (activeLock) {
			try {
				checkDead();
				// Removes the service's default connector before starting, so only the
				// BcConnectors built in createConnectors serve requests.
				tomcat.getService().removeConnector(tomcat.getConnector());
				tomcat.start();
				// When not all connectors start with the engine, they stay unadded (NEW) here.
				// startConn adds them to the service on first activation.
				boolean inactive = !(env.isStartAllConnectors());
				for (BcConnector conn : port2ConnMap.values().toArray(new BcConnector[0])) {
					if (env.isStartAllConnectors()) {
						tomcat.getService().addConnector(conn);
					}
					conn.setReady(true);
				}
				setEngineAlive(true);
				// Runs after start so the endpoint logger exists and can be turned off.
				// activateApp logs that logger's level.
				restrictConnectorTracing();
				mTrace.info("WebEngine running: Connectors " + ( inactive ? "Deactivated":"Activated" ));
			} catch (Exception e) {
				throw new WebEngineException(e);
			}
		}
	}
	
	/**
	 * Reinitialize the engine with the list of application properties provided.
	 * 
	 * <strong>An active engine is stopped and destroyed first.
	 * The engine is assumed dead and unusable on failure to configure or 
	 * reinitialize with new properties.</strong>
	 *
	 * @param apps
	 * @throws WebEngineException
	 */
	public void reinit(List<AppProp> apps) throws WebEngineException {
		synchronized (activeLock) {
			try {
				checkDead();
				if (isEngineAlive()) {
					tomcat.stop();
					tomcat.destroy();
					setEngineAlive(false);
				}
				// Listeners are captured before cleanup() clears appListeners. They are handed to
				// init so the same AppListener objects are reused and rebound to this engine.
				List<AppListener> currListeners = new LinkedList<AppListener>();
				currListeners.addAll(appListeners.values());
				cleanup();
				// init reads its apps from env, so the new properties must be stored first.
				env.setContainerProps(apps);
				env.getTrace().info("Reinitializing the WebEngine...");
				// On failure after cleanup, the maps may be partly rebuilt. Callers must treat the
				// engine as unusable.
				init(env,currListeners);
			} catch (Exception e) {
				throw new WebEngineException(e);
			}
		}
	}

	private void cleanup() {
		hostAliases.clear();
		conn2AppMap.clear();
		app2ConnMap.clear();
		port2ConnMap.clear();
		name2ImplMap.clear();
		impl2NameMap.clear();
		name2DispMap.clear();
		appProps.clear();
		altRefs.clear();
		appListeners.clear();
		securePorts.clear();
		plainPorts.clear();
	}

	/**
	 * Activate all registered application connectors. This is a possibly
	 * faster shortcut to activating all connectors individually.
	 * 
	 * On a failure, the connectors of the failing application that were
	 * changed so far are reverted.
	 *
	 * @param up
	 * @throws WebEngineException
	 */
	public void activateAllApplications(boolean up) throws WebEngineException {
		synchronized (activeLock) {
			// Act on every application, including connectors shared by several applications
			checkDead();
			// Passes forceNonExclusive as true, so connectors shared by several apps are toggled
			// too. A failure stops the loop, and apps handled earlier keep their new state.
			for (String app : app2ConnMap.keySet().toArray(new String[0])) {
				activateApp(app, up, true);
			}
		}
	}

	/**
	 * Activate the application connectors specified.
	 * 
	 * Connectors shared for multiple applications (e.g. plain port shared for dmz) 
	 * cannot be activated or deactivated within this method. Use instead {@link #activateApp(String, boolean, boolean)}
	 * if there is a genuine reason to invoke this operation with intent to disrupt shared services
	 * for other applications.
	 * 
	 * On any single failure, any intermediate connector that was activated
	 * will be deactivated (including for deactivate).
	 * 
	 * @param application
	 * @param up
	 * @throws WebEngineException
	 */
	public void activateApp(String application, boolean up) throws WebEngineException {
		checkDead();
		activateApp(application, up, false);
	}

	/**
	 * Activate application connectors under the condition provided (optional).
	 * 
	 * On any single failure, any intermediate connector that was activated
	 * will be deactivated (including for deactivate).
	 * 
	 * 
	 * @param application
	 * @param up
	 * @param forceNonExclusive
	 * @throws WebEngineException
	 */
	public void activateApp(String application, boolean up, boolean forceNonExclusive) throws WebEngineException {
		if (application == null) {
			throw new WebEngineException("Application name must not be empty");
		}
		synchronized (activeLock) {
			checkDead();
			if (!isEngineAlive()) {
				throw new WebEngineException("WebEngine is not activated");
			}
			Logger l = LogManager.getLogManager().getLogger(JIoEndpoint.class.getName());
			if (l == null) {
				mTrace.debug("Endpoint tracer not available");
			} else {
				mTrace.debug("Endpoint trace level: " + l.getLevel());
			}
			
			// Holds the connectors changed so far, so that a later failure can undo them.
			// Connectors skipped because they were already in the wanted state are not added and
			// are never touched on rollback.
			List<ConnectorDesc> okConns = new Vector<ConnectorDesc>();
			
			// Locate all connector for this application
			Map<Integer,ConnectorDesc> map = app2ConnMap.get(application);
			if (map == null) {
				throw new WebEngineException("No such application: " + application);
			}
			
			for (ConnectorDesc cd : map.values().toArray(new ConnectorDesc[0])) {
				try {
					BcConnector conn = cd.getConnector();
					// Do nothing if settings are already as specified: activate on running connector 
					// and deactivate on stopped or new connector (might not have been started yet)
					if ((up && conn.getState() == LifecycleState.STARTED) ||
							(!up && conn.getState() != LifecycleState.STARTED)) {
						continue;
					}
					// If there's more than one application for the connector, can't act on it,
					// unless forceNonExclusive is requested (possibly dangerous as other services using
					// the connector may go disfunctional)
					if (!forceNonExclusive) {
						// Counts every app registered on the port, not only the apps that are
						// active.
						Map m = conn2AppMap.get(new Integer(conn.getPort()));
						if (m.size() > 1) {
							throw new WebEngineException("Connector for application '" +
									name2DispMap.get(application) + "' on port '" +
									conn.getPort() + "' is not held exclusively. Use " +
									"forceNonExclusive to activate.");
						}
					}
					// Activate or deactivate connector or do nothing for a running connector
					if (up && conn.getState() != LifecycleState.STARTED) {
						if (startConn(conn)) {
							mTrace.debug(MessageFormat.format("Activated connector: [App: {0}] [Host: {1}] [{2} Port: {3}]",
								name2DispMap.get(application),
								(conn.getHostName().startsWith("0") ? "-all-interface-":conn.getHostName()),
								(cd.getPortType() == PortType.PORT_SECURE ? "Secure" :
									(cd.getPortType() == PortType.PORT_SECURE_CA ? "Secure CA":"Plain")),
								Integer.toString(conn.getPort())));
						}
					} else if (!up && conn.getState() == LifecycleState.STARTED) {
						conn.stop();
						mTrace.debug(MessageFormat.format("Deactivated connector: [App: {0}] [Host: {1}] [{2} Port: {3}]",
								name2DispMap.get(application),
								(conn.getHostName().startsWith("0") ? "-all-interface-":conn.getHostName()),
								(cd.getPortType() == PortType.PORT_SECURE ? "Secure" :
									(cd.getPortType() == PortType.PORT_SECURE_CA ? "Secure CA":"Plain")),
								Integer.toString(conn.getPort())));
					}
					okConns.add(cd);
				} catch (Exception e) {
					// Rollback reverses the requested action on the connectors already changed.
					// Errors during rollback are swallowed, so the original failure is what gets
					// reported. The connector that failed is not in the list.
					for (ConnectorDesc cdok : okConns) {
						try {
							if (up) {
								cdok.getConnector().stop();
							} else {
								startConn(cdok.getConnector());
							}
						} catch (Exception e0) {}
					}
					throw new WebEngineException("Failed to start connector on port '"
							+ cd.getConnector().getPort() + "': "+ e.getMessage());
				}
			}
		}
	}

	/**
	 * Ports of zero or below are skipped and reported as false, not as a failure. A NEW connector
	 * is added to the already running service rather than started directly. Any other state is
	 * started directly.
	 */
	private boolean startConn(Connector conn) throws LifecycleException {
		if (conn.getPort() > 0) {
			if (conn.getState() == LifecycleState.NEW) {
				tomcat.getService().addConnector(conn);
			} else {
				conn.start();
			}
			// A connector that did not reach STARTED is reported with its last exception message.
			// Without one, the message uses host/port/type.
			if (conn.getState() != LifecycleState.STARTED) {
				BcConnector bcc = (BcConnector)conn;
				String info = (bcc.getLastException() == null ? 
						bcc.getHostName()+"/"+bcc.getPort()+"/"+bcc.getPortType() :
							bcc.getLastException().getMessage());
				throw new LifecycleException("Connector failed to start: " + info);
			}
			return true;
		}
		return false;
	}

	/**
	 * Enable or disable the connector identified by port for app passed in.
	 * 
	 * @param app
	 * @param port
	 * @param enable
	 * @throws WebEngineException
	 */
	public void enableAppConnector(String app, int port, boolean enable) throws WebEngineException {
		synchronized (activeLock) {
			try {
				checkDead();
				Map<Integer,ConnectorDesc> map = app2ConnMap.get(app);
				ConnectorDesc cd = map.get(port);
				if (cd == null) {
					throw new WebEngineException("Port " + port + " is not held by " + app);
				}
				// Unlike activateApp, a shared port is only warned about here, and the connector
				// is still toggled.
				if (conn2AppMap.get(port).size() > 1 && mTrace.isWarning()) {
					mTrace.warn("More than one application is holding port '" + port);
				}
				Connector conn = cd.getConnector();
				if (conn.getState() == LifecycleState.STARTED && enable) {
					mTrace.debug("Connector for " + name2DispMap.get(app) + " already running on port " + port);
				} else if ((conn.getState() == LifecycleState.STOPPED || conn.getState() == LifecycleState.NEW) && enable) {
					startConn(conn);
					mTrace.debug("Connector for " + name2DispMap.get(app) + " started on port " + port);
				} else if ((conn.getState() == LifecycleState.STOPPED || conn.getState() == LifecycleState.NEW) && !enable) {
					mTrace.debug("Connector for " + name2DispMap.get(app) + " already stopped on port " + port);
				} else if (conn.getState() == LifecycleState.STARTED && !enable) {
					conn.stop();
					mTrace.debug("Connector for " + name2DispMap.get(app) + " stopped on port " + port);
				} else {
					// Any state other than NEW, STARTED or STOPPED (e.g. FAILED) is refused.
					throw new WebEngineException("Connector port " + port + " for app " + name2DispMap.get(app) +
							" is in state: " + conn.getState());
				}
			} catch (WebEngineException webe) {
				throw webe;
			} catch (Exception e) {
				throw new WebEngineException(e);
			} 
		}
	}
	
	/**
	 * Move an application connector from oldPort to newPort.
	 * 
	 * @param app
	 * @param oldPort
	 * @param newPort
	 * @param forceNonExclusive
	 * @throws WebEngineException
	 */
	public void moveConnector(String app, int oldPort, int newPort, boolean forceNonExclusive) throws WebEngineException {
		synchronized (activeLock) {
			try {
				checkDead();
				// Moving to the same port is a no-op with a warning. -1 as the old port is
				// rejected.
				if (oldPort == newPort) {
					mTrace.warn("Skipped moving same connector port for application '" +
							name2DispMap.get(app) + "' ==> " + oldPort);
					return;
				} else if (oldPort == -1) {
					throw new WebEngineException("Illegal port move ?? ==> " + newPort +
							" by '" + name2DispMap.get(app) + "': Old port is not held");
				}
				Integer newi = new Integer(newPort);
				Integer oldi = new Integer(oldPort);
				// The target port must not be registered to any app. Moving onto a port that is
				// already shared is never allowed, even when forced.
				Map<String,ConnectorDesc> m = conn2AppMap.get(newi);
				// Holding the activeLock excludes multiple actors of this engine section for conflict.
				if (m != null) {
					StringBuffer sb = new StringBuffer();
					for (String confl : m.keySet().toArray(new String[0])) {
						sb.append(confl+",");
					}
					throw new WebEngineException("Conflicting ports in the configuration: Moving port " + 
							oldPort + " to " + newPort + " for application '" +
							name2DispMap.get(app) + "' is not allowed as port " + newPort +
							" is used by: " + sb.toString().replaceAll("\\,$", "") + " application(s)");
				}
				String[] allapps;
				if (!forceNonExclusive) {
					if (conn2AppMap.get(oldi) == null) {
						throw new WebEngineException("Connector for application '" +
								name2DispMap.get(app) + "' on port '" + oldPort + "' is not held.");
					}
					if (conn2AppMap.get(oldi).size() > 1) {
						throw new WebEngineException("Connector for application '" +
								name2DispMap.get(app) + "' on port '" +
								oldPort + "' is not held exclusively. Use " +
								"forceNonExclusive to move.");
					}
					allapps = new String[]{app};
				} else {
					// When forced, every app on the old port has its preferred port rewritten, not
					// only the requesting app.
					allapps = conn2AppMap.get(oldi).keySet().toArray(new String[0]);
				}
				BcConnector conn = port2ConnMap.get(oldi);
				// Only a connector that was running is restarted on the new port. A stopped one
				// just gets the new port number.
				boolean restart = false;
				mTrace.debug("Moving connector for: " + name2DispMap.get(app) +  " [" + conn.getPort() + 
						" => " + newPort + "]");
				if (conn.getState() == LifecycleState.STARTED || conn.getState() == LifecycleState.STARTED) {
					restart = true;
					if (conn.getState() == LifecycleState.STARTED) {
						conn.stop();
						mTrace.debug("Stopped old connector for " + name2DispMap.get(app) + " at " + oldPort);
					}
				}
				try {
					conn.setPort(newPort);
					updateAppProps(allapps, newPort, conn.getSecure(), conn.getSecureCa());
					if (restart) {
						if (startConn(conn)) {
							mTrace.debug("Started new connector for " + name2DispMap.get(app) + " at " + newPort);
						}
					}
				} catch (Exception e) {
					// On failure the connector port and app properties go back to the old port.
					// The maps below are rekeyed only after success, so a failed move leaves them
					// unchanged.
					conn.setPort(oldPort);
					updateAppProps(allapps, oldPort, conn.getSecure(), conn.getSecureCa());
					if (restart) {
						try {
							startConn(conn);
						} catch (Exception e0) {}
					}
					throw e;
				}
				// Update internal mgmt data
				for (String a : allapps) {
					ConnectorDesc cd = app2ConnMap.get(a).remove(oldi);
					app2ConnMap.get(a).put(newi,cd);
				}
				Map<String,ConnectorDesc> cdmap = conn2AppMap.remove(oldi);
				conn2AppMap.put(newi, cdmap);
				BcConnector c = port2ConnMap.remove(oldi);
				port2ConnMap.put(newi, c);
			} catch (WebEngineException webe) {
				throw webe;
			} catch (Exception e) {
				throw new WebEngineException(e);
			} 
		}
	}
	
	/**
	 * SECURE_CA takes precedence over SECURE, and anything else is treated as plain. Apps missing
	 * from appProps fail with an exception.
	 */
	private void updateAppProps(String[] apps, int newPort, boolean secure, boolean secureCa) {
		synchronized (activeLock) {
			for (String app : apps) {
				if (secureCa) {
					appProps.get(app).setPrefSecureCaPort(newPort);
				} else if (secure) {
					appProps.get(app).setPrefSecurePort(newPort);
				} else {
					appProps.get(app).setPrefPlainPort(newPort);
				}
			}
		}
	}

	/**
	 * Stop all engine services, including connector.
	 *
	 * @throws WebEngineException
	 */
	public void deactivate() throws WebEngineException {
		// Stops but does not destroy the container, so activate() can start it again.
		synchronized (activeLock) {
			try {
				checkDead();
				tomcat.stop();
				setEngineAlive(false);
				mTrace.info("WebEngine stopped...");
			} catch (Exception e) {
				throw new WebEngineException(e);
			}
		}
	}

	public void updateHost(String host) throws WebEngineException {
		updateEngine(host, true, null, null, null);
	}
	
	private void updateConnectorHost(BcConnector conn) throws WebEngineException {
		String hostName = getAddressForApp(conn.getPort());
		conn.setProperty("address", hostName);
		conn.setHostName(hostName);		
	}

	public void updateKey(IPrivateKeyCredential key, IPrivateKeyCredential keyca) throws WebEngineException {
		updateKey(key, keyca, null);
	}
	
	public void updateKey(IPrivateKeyCredential key, IPrivateKeyCredential keyca, BCHttpsCiphersConstant cipher) throws WebEngineException {
		updateEngine(null, false, key, keyca, cipher);
	}

	public void updateHostAndKey(String host, IPrivateKeyCredential key, IPrivateKeyCredential keyca, BCHttpsCiphersConstant cipher) throws WebEngineException {
		updateEngine(host, true, key, keyca, cipher);
	}
	
	private void updateEngine(String host, boolean updateHost, IPrivateKeyCredential key, IPrivateKeyCredential keyca, BCHttpsCiphersConstant cipher) throws WebEngineException {
		synchronized (activeLock) {
			// Stop the running secure connector with specified ports
			List<Connector> conns = new LinkedList<Connector>();
			// A null host on a host update means binding to all interfaces.
			if (updateHost && host == null) {
				host = "0.0.0.0";
			}
			boolean checkedHost = false;
			boolean hostOnly = updateHost && key == null && keyca == null;
			for (BcConnector conn : port2ConnMap.values()) {
				try {
					// Need to stop any secure and plain services on the same port when
					// updating host
					if ((conn.getSecure() || updateHost) && conn.getState() == LifecycleState.STARTED) {
						// A key change stops only secure connectors. A host change stops every
						// running connector, because the bind address is shared by plain and
						// secure ports.
						conn.stop();
						conns.add(conn);
					}
				} catch (Exception e) {
					mTrace.error("Failed to stop connector on [" + conn.getPort() + "]");
				} finally {
					// Only check the host once, regardless plain or secure
					if (updateHost && !checkedHost) {
						// Runs in finally after the first connector has been stopped, so the test
						// bind in checkEligibleHost is not blocked by that connector. The host is
						// compared and validated only once. When it equals env.getHost(), no
						// connector host is rewritten.
						checkedHost = true;
						if (env.getHost() == null && host == null) {
							updateHost = false;
						} else if (host != null && host.equals(env.getHost())) {
							updateHost = false;
						} else if (env.getHost() != null && env.getHost().equals(host)) {
							updateHost = false;
						}
						if (updateHost) {
							try {
								checkEligibleHost(host, conn.getPort());
							} catch (WebEngineException e) {
								for (BcConnector stopped : conns.toArray(new BcConnector[0])) {
									try {
										startConn(stopped);
									} catch (Exception e0) {}
								}
								throw e;
							}
							env.setHost(host);
						}
					}					
					// Connector host only changes if env.getHost has changed
					if (updateHost) {
						updateConnectorHost(conn);
					}
				}
			}
			// Both keybags are replaced with whatever is passed, unless a host update passes
			// no keys. Only the cipher keeps its previous value when null is given.
			if (!hostOnly) {
				env.setKeybag(key);
				env.setCaKeybag(keyca);
			}
			if (cipher != null) {
				env.setCiphers(cipher);
			}
			// Called after the new keys and cipher are stored in env, and before any stopped
			// connector is restarted.
			CommonSSFImpl.reinit();
			// Restart any connectors and resume secure connections. There is nothing to rollback
			// at this point; failures are only logged.
			for (BcConnector conn : conns.toArray(new BcConnector[0])) {
				// Only connectors stopped above are restarted. Failures are logged and the
				// remaining connectors are still tried.
				try {
					if (startConn(conn)) {
						mTrace.debug(MessageFormat.format("Restarted connector: [Host: {0}] [{1} Port: {2}]",
								(conn.getHostName().startsWith("0") ? "-all-interface-":conn.getHostName()),
								(conn.getSecure() ? "Secure" : "Plain"),
								Integer.toString(conn.getPort())));
					}
				} catch (Exception e) {					
					mTrace.error(MessageFormat.format("Failed to restart connector: [Host: {0}] [{1} Port: {2}]",
							(conn.getHostName().startsWith("0") ? "-all-interface-":conn.getHostName()),
							(conn.getSecure() ? "Secure" : "Plain"),
							Integer.toString(conn.getPort())));
					mTrace.error(e);
				}
			}
		}
	}

	public List<AppListener> dispose() throws WebEngineException {
		// A second dispose returns null rather than throwing.
		if (isDead()) {
			return null;
		}
		List<AppListener> lnrs = new LinkedList<AppListener>();
		synchronized (activeLock) {
			try {
				if (isEngineAlive()) {
					tomcat.stop();
				}
				// The returned listeners can be passed to a new WebEngine to keep them across
				// engines.
				lnrs.addAll(appListeners.values());
				tomcat.destroy();
				cleanup();
				setDead(true);
				// After this, any method that calls checkDead fails. Methods that do not call it
				// read emptied maps.
				env = null;
				setEngineAlive(false);
				mTrace.debug("WebEngine disposed of...");
			} catch (Exception e) {
				throw new WebEngineException(e);
			}
		}
		return lnrs;
	}
	
	//
	//
	// Private operations
	//
	//
	private void init(AppEnv evmt, List<AppListener> oldAppListeners) throws WebEngineException {
		if (evmt == null) {
			throw new WebEngineException("No servlet engine environment");
		}
		try {
			env = evmt;
			mTrace = env.getTrace();
			if (mTrace == null) {
				mTrace = TracerFactory.getTracer();
			}
			// Send custom status messages in the response header
			System.setProperty("org.apache.coyote.USE_CUSTOM_STATUS_MSG_IN_HEADER", "true");
			Utils.disableEntrustJSSE();
			mTrace.info("WebEngine initializing...");
			if (oldAppListeners == null && !env.isStartAllConnectors()) {
				mTrace.debug("Defaulting application port connectors in standby deactivated mode");
			}
			// Engine root is <rootDir>/webengine/<instance>, created with parents if missing.
			String rootpath = env.getRootDir() + "/" + APPROOT
					+ "/" + env.getInstance();
			File f = new File(rootpath);
			boolean engrootok = (f.exists() ? true : f.mkdirs());
			if (!engrootok) {
				throw new WebEngineException("Engine root cannot be created: "
						+ rootpath);
			}

			// Add a Web Context for each application. This sets up application
			// security filter, connector, listener and application property
			// implementation for each web application.
			tomcat = new BcEmbedded();
			tomcat.setBaseDir(rootpath);
			tomcat.setSilent(true);
			host = tomcat.getHost();
			host.setName(env.getHost());
			host.setAppBase(rootpath);
			// Aliases are the resolved IP and canonical name of env.getHost(). Resolution failures
			// are ignored, and the host then matches by name only.
			try {
				InetAddress ia = InetAddress.getByName(env.getHost());
				host.addAlias(ia.getHostAddress());
				host.addAlias(ia.getCanonicalHostName());
				// Remember the aliases for virtual host checks
				for (String alias : host.findAliases()) {
					hostAliases.put(alias,"");
				}
			} catch (Exception e) {}
			// HostValve passes each request straight to its context's pipeline.
			host.getPipeline().addValve(new HostValve()); // 0th
			engine = tomcat.getEngine();
			engine.setName(APPNAME);
			createDefaultServlet(rootpath);
			boolean hasPlain = false;
			boolean hasSecure = false;
			boolean hasSecureCa = false;
			Map<String,AppListener> oldListMap = new HashMap<String,AppListener>();
			if (oldAppListeners != null) {
				for (AppListener al : oldAppListeners) {
					oldListMap.put(al.getName(), al);
				}
			}
			Iterator<AppProp> it = env.getContainerProps().iterator(); 
			while (it.hasNext()) {
				// getRootLocation() must start with a separator, because its first character is
				// dropped. An empty location throws and fails init.
				AppProp p = it.next();
				// Need to leave out beginning / otherwise the connectors will be bad
				String ar = p.getRootLocation().substring(1);
				Context ctx;
				if (!p.isMultiServlet()) {
					f = new File(rootpath + File.separator + ar);
					// Uses mkdir, so the parent must be the engine root. A nested root location
					// whose intermediate folders are missing fails.
					boolean approotok = (f.exists() ? true : f.mkdir());
					if (!approotok) {
						throw new WebEngineException("Application root cannot be created: " + ar);
					}
					// Invoke once before adding the wrapper servlet for each app.
					ctx = tomcat.addContext(p.getUriRef(), rootpath + p.getRootLocation());
				} else {
					// Add from WAR file, if any is specified.
					File fromWarFile = (p.getWarFileAbsolutePath() != null ? new File(
							p.getWarFileAbsolutePath()) : null);
					if (fromWarFile != null && fromWarFile.exists()
							&& fromWarFile.isFile()) {
						File webRoot = new File(rootpath);
						File toWarFolder = new File(webRoot, StringUtils
								.substringBeforeLast(fromWarFile.getName(),
										".war"));
						File toWarFile = new File(webRoot, fromWarFile.getName());
						// The war is copied only when neither the war nor its expanded folder
						// (e.g. "app" for "app.war") exists in the engine root, or when the source
						// war is newer than the copy.
						boolean doReplace = (!toWarFolder.exists() && !toWarFile
								.exists());
						if (toWarFile.exists()
								&& FileUtils.isFileNewer(fromWarFile, toWarFile)) {
							mTrace
									.debug("Newer "
											+ fromWarFile.getName()
											+ " detected: preparing cleanup and replace");
							doReplace = true;
						}
						// The expanded folder is deleted first so the context expands again from
						// the new war.
						if (doReplace) {
							try {
								if (toWarFolder.exists()
										&& toWarFolder.isDirectory()) {
									mTrace.debug("Removing web application folder: "
															+ toWarFolder
																	.getPath());
									FileUtils
											.deleteDirectory(toWarFolder);
								}

								mTrace.debug("Copying war file ["
										+ fromWarFile.getPath()
										+ "] to folder [" + webRoot.getPath()
										+ "]");
								FileUtils.copyFileToDirectory(fromWarFile,
										webRoot);
							} catch (Exception e) {
								// Copy failures are only logged. The webapp is still added from
								// whatever is in the engine root.
								mTrace.error("Failed to copy war file from ["
										+ fromWarFile.getPath() + "] to ["
										+ webRoot.getPath() + "] caused by: "
										+ e.getMessage());
							}
						}
					}
					ctx = tomcat.addWebapp(p.getUriRef(), rootpath + p.getRootLocation());
				}
				ctx.setWrapperClass("com.tibco.ax.fw.webengine.app.AppWrapper");
				p.setContext(ctx.getServletContext());
				ctx.getPipeline().addValve(new AppValve(p)); // First
				String imp = p.getImplementor();
				// user-defined implementation overrides default if any
				imp = (imp == null ? DEFAULTRESOURCESVLT : imp);
				// Duplicate names are detected only after the context for the second app has been
				// added.
				if (name2ImplMap.get(p.getName()) != null) {
					throw new WebEngineException("Conflicting application names: "
							+ p.getName());
				}
				name2ImplMap.put(p.getName(), (imp == null ? "" : imp));
				if (imp != null) {
					impl2NameMap.put(imp, p.getName());
				}				
				name2DispMap.put(p.getName(), p.getDisplayName());
				appProps.put(p.getName(),p);
				if (p.getAlternativeUriRef() != null) {
					altRefs.put(p.getAlternativeUriRef(), p.getName());
				}
				AppListener applistener = null;
				// A previous listener with the same app name is reused. Otherwise a new one is
				// created.
				if (!oldListMap.isEmpty()) {
					applistener = oldListMap.get(p.getName());
					if (applistener != null) {
						applistener.setEngine(this);
					}
				}
				if (applistener == null) {
					applistener = new AppListener(this,p.getName());
				}
				appListeners.put(p.getName(),applistener);
				if (imp != null) {
					Wrapper svt = ctx.createWrapper();
					String name = p.getName();
					svt.setName(name);
					svt.setServletClass(imp);

					// Register an optional custom object representing the implementor for this application
					Object co = p.getCustomObject();
					if (co != null) {
						AppWrapper.addObject(imp, co);
					}
					
					// Add the servlet init parameters...
					// MUST not include the following keys: useRealPath, path,
					// config-file, hierarchical-config
					Map<String, String> params = p.getParams();
					if (params != null) {
						Iterator<String> pit = params.keySet().iterator();
						while (pit.hasNext()) {
							String pname = pit.next();
							String val = params.get(pname);
							if (pname != null && val != null) {
								svt.addInitParameter(pname, val);
							}
						}
					}
					// Loaded at startup and mapped to "/" inside its context, so it receives every
					// request for that context.
					svt.setLoadOnStartup(1);
					ctx.addChild(svt);
					ctx.addServletMapping("/", name);
				}
				ctx.setReloadable(true);
				// Use modes for deciding which ports to use for this engine (bit 1: plain, bit 2: secure)
				hasPlain = hasPlain || ((p.getMode() & 1) > 0);
				hasSecure = hasSecure || ((p.getMode() & 2) > 0);
				int ppp = p.getPrefPlainPort();
				int psp = p.getPrefSecurePort();
				int pscap = p.getPrefSecureCaPort();
				// hasPlain and hasSecure accumulate over all apps seen so far. Once any app has
				// set a mode bit, every later app with a positive preferred port of that kind is
				// registered, even if its own mode lacks the bit.
				try {
					if (hasPlain && ppp > 0) {
						initConnectorAssoc(ppp, p.getName(), PortType.PORT_PLAIN);
					}
					// Same port can only be used for either secure or secure CA,
					// Not both, as connector.secure cannot be set cautiously to allow both client and/or server side in one port.
					if (hasSecure && psp > 0) {
						initConnectorAssoc(psp, p.getName(), PortType.PORT_SECURE);
					}
					if (hasSecure && pscap > 0) {
						// A secure CA port is allowed only when the engine has client
						// authentication enabled. Otherwise init fails.
						if (!env.isClientAuth()) {
							throw new WebEngineException("Application '" + p.getName() + "' requested client " +
									"authentication but the engine is not configured to allow it.");
						}
						initConnectorAssoc(pscap, p.getName(), PortType.PORT_SECURE_CA);
						hasSecureCa = true;
					}
				} catch (Exception e) {
					mTrace.error("+++ Failed to add container: " + p + ": " + e.getMessage());
					throw e;
				}
				// An app without any port is kept and only logged. It is reachable only through
				// other apps' ports, via the default context.
				if (ppp > 0 || psp > 0 || pscap > 0) {
					mTrace.debug("+++ Adding container: " + p);
				} else {
					mTrace.error("+++ Container with no connectors: " + p);
				}
				if (p.isDistributable()) {
					initClusterMember(ctx);
				}
			}
			engine.setDefaultHost(env.getHost());
			
			// Add the common SSL settings and "populate" all current ports to the connector
			if (hasSecure) {
				// SSL settings are initialised once, before the connectors are built, and only if
				// some app requested secure mode.
				CommonSSFImpl.init(this,hasSecureCa);
			}
			createConnectors();
			// Registers the engine under the "<listenerbase>" key for lookups through AppWrapper.
			AppWrapper.addObject("<listenerbase>", this);
			mTrace.info("WebEngine initialization completed.");
		} catch (WebEngineException webe) {
			throw webe;
		} catch (Exception e) {
			throw new WebEngineException(e);
		}
	}

	private void initClusterMember(Context context) {
		// Construct clustering runtime
		IClusterDeploymentInfo cd = env.getDi().getClusterDeploymentInfo();
		engine.setJvmRoute(cd.getJvmRoute());
		// One cluster per host. The first distributable context builds it, and later contexts only
		// add their valve and manager.
		SimpleTcpCluster cluster = (SimpleTcpCluster) host.getCluster();
		if (cluster == null) {
			cluster = new SimpleTcpCluster();
			cluster.setDefaultMode(false);
			cluster.addLifecycleListener(new LifecycleListener() {
				@Override
				public void lifecycleEvent(LifecycleEvent evt) {
					String eType = evt.getType();
					if ("before_start".equals(eType)) {
						mTrace.info("Cluster status: cluster is starting ...");
					} else if ("after_start".equals(eType)) {
						mTrace.info("Cluster status: cluster started successfully");
					} else if ("before_stop".equals(eType)) {
						mTrace.info("Cluster status: cluster is stopping ...");
					} else if ("after_stop".equals(eType)) {
						mTrace.info("Cluster status: cluster stopped successfully");
					} else if ("after_manager_register".equals(eType)) {
						mTrace.debug("Cluster manager: " + 
								((SimpleTcpReplicationManager)evt.getData()).getName() + " registered");
					} else if ("after_manager_unregister".equals(eType)) {
						mTrace.debug("Cluster manager: " + 
								((SimpleTcpReplicationManager)evt.getData()).getName() + " unregistered");
					} else if ("after_member_register".equals(eType)) {
						Member member = (Member)evt.getData();
						mTrace.info("Cluster member: [" + member.getHost() +
								":" + member.getPort() + "] registered");
					} else if ("after_member_unregister".equals(eType)) {
						Member member = (Member)evt.getData();
						mTrace.info("Cluster member: [" + member.getHost() + 
								":" + member.getPort() + "] unregistered");
					}
				}
			});
			host.setCluster(cluster);
			
			ReplicationTransmitter sender = new ReplicationTransmitter();
			sender.setReplicationMode(cd.getReplicationMode());
			sender.setAckTimeout(cd.getAckTimeout());
			sender.setWaitForAck(cd.isWaitForAck());
			cluster.setClusterSender(sender);
			
			ReplicationListener receiver = new ReplicationListener();
			receiver.setTcpListenAddress(cd.getTcpListenAddress());
			receiver.setTcpListenPort(cd.getTcpListenPort());
			receiver.setTcpThreadCount(cd.getTcpThreadCount());
			cluster.setClusterReceiver(receiver);

			McastService mservice = new McastService();
			mservice.setMcastAddr(cd.getMcastAddr());
			mservice.setMcastPort(cd.getMcastPort());
			mservice.setMcastFrequency(cd.getMcastFrequency());
			mservice.setMcastDropTime(cd.getMcastDropTime());
			cluster.setMembershipService(mservice);
			
			// Deployer directories are fixed and the watcher is disabled, so wars are not farmed
			// automatically.
			FarmWarDeployer deployer = new FarmWarDeployer();
			deployer.setTempDir("/tmp/war-temp/");
			deployer.setDeployDir("/tmp/war-deploy/");
			deployer.setWatchDir("/tmp/war-listen/");
			deployer.setWatchEnabled(false);
			cluster.setClusterDeployer(deployer);

			cluster.addClusterListener(new ClusterSessionListener());
			
			mTrace.debug("Cluster member node name: " + engine.getJvmRoute());
			mTrace.debug("Cluster sender replication mode: " + sender.getReplicationMode());
			mTrace.debug("Cluster sender wait for ack? " + (sender.isWaitForAck() ? "Yes":"No"));
			if (sender.isWaitForAck()) {
				mTrace.debug("Cluster sender ack timeout: " + sender.getAckTimeout());
			}
			mTrace.debug("Cluster receiver listen address: " + receiver.getTcpListenAddress());
			mTrace.debug("Cluster receiver listen port: " + receiver.getTcpListenPort());
			mTrace.debug("Cluster receiver thread count: " + receiver.getTcpThreadCount());
			mTrace.debug("Cluster multicast address: " + mservice.getMcastAddr());
			mTrace.debug("Cluster multicast port: " + mservice.getMcastPort());
			mTrace.debug("Cluster multicast frequency: " + mservice.getMcastFrequency());
			mTrace.debug("Cluster multicast drop time: " + mservice.getMcastDropTime());
		}
		// Marks each request with whether its session is primary on this node, under the attribute
		// name below.
		ReplicationValve valve = new ReplicationValve();
		valve.setPrimaryIndicator(true);
		valve.setPrimaryIndicatorName("bc.webengine.isPrimarySession");
		valve.setFilter(cd.getReplicationFilter());
		context.getPipeline().addValve(valve);
		Manager mgr = null;
		// DELTA selects DeltaManager. Any other type uses the manager below, which marks primary
		// sessions itself.
		if (cd.getManagerType() == ReplicationManagerType.DELTA) {
			DeltaManager delta = new DeltaManager();
			delta.setName(context.getName());
			delta.setNotifyListenersOnReplication(true);
			mgr = delta;
		} else {
			SimpleReplicationManager simple = new SimpleReplicationManager();
			simple.setName(context.getName());
			simple.setUseDirtyFlag(false);
			simple.setNotifyListenersOnReplication(true);
			mgr = simple;
		}
		mgr.setContainer(context);
		context.setManager(mgr);
		context.setDistributable(true);
		cluster.addManager(context.getName(), mgr);
	}

	private void createDefaultServlet(String root) {
		// Build a default web context accessible through <localhost:port>/*/*.* or
		// <host/localhost:port componentname>/*/*.* using a singleton instance
		StandardContext context = (StandardContext) tomcat.addContext("", root);
		// Root context "" serves any URI that no app context matches. AppValve then picks the app
		// from the first path segment.
		context.getPipeline().addValve(new AppValve(new AppProp(context.getServletContext()))); // First
		context.addWelcomeFile("index.html");
		Wrapper svt = context.createWrapper();
		svt.setName("default");
		svt.setServletClass(DEFAULTRESOURCESVLT);
		svt.addInitParameter("debug", "0");
		svt.addInitParameter("listings", "false");
		svt.setLoadOnStartup(1);
		context.addChild(svt);
		context.addServletMapping("/", "default");
		context.setReloadable(true);
	}

	public String getAppName(AppBase base) throws WebEngineException {
		checkDead();
		if (base == null) {
			return null;
		}
		// Looks up by implementor class name. Apps sharing an implementor map to whichever was
		// registered last.
		return impl2NameMap.get(base.getClass().getName());
	}

	public AppProp getAppProps(String name) throws WebEngineException {
		checkDead();
		return appProps.get(name);
	}

	public Map<String, AppProp> getAppProps(int port) throws WebEngineException {
		checkDead();
		synchronized (activeLock) {
			try {
				// The result is read-only.
				Map<String, AppProp> ret = new HashMap<String,AppProp>();
				Map apps = conn2AppMap.get(port);
				for (Iterator<String> it = apps.keySet().iterator(); it.hasNext();) {
					String n = it.next();
					ret.put(n, appProps.get(n));
				}
				return UnmodifiableMap.decorate(ret);
			} catch (Exception e) {
			}
		}
		// Any failure, including a port that no app holds, yields an empty map rather than an
		// exception.
		return new HashMap<String,AppProp>();
	}

	/**
	 * Builds connectors only; nothing is started here. With no registered ports this returns at
	 * once and no connector exists.
	 */
	private void createConnectors() throws WebEngineException {
		if (conn2AppMap.isEmpty()) {
			return;
		}
		boolean hostCheck = false;
		for (Integer i : conn2AppMap.keySet().toArray(new Integer[0])) {
			int port = i;
			if (port > 0) {
				// The host is test-bound only once, on the first positive port in map order, not
				// on every port.
				if (!hostCheck) {
					hostCheck = true;
					checkEligibleHost(env.getHost(), port);
				}
				Map appmap = conn2AppMap.get(i);
				if (!appmap.isEmpty()) {
					for (Iterator cdit = appmap.values().iterator(); cdit.hasNext();) {
						ConnectorDesc cd = (ConnectorDesc) cdit.next();
						boolean secure = (cd.getPortType() != PortType.PORT_PLAIN);
						// Create the connector based on port preference (prefPort)
						String hostName = getAddressForApp(i);
						BcConnector conn = new BcConnector();
						conn.setHostName(hostName);
						conn.setPort(port);
						conn.setPortType(cd.getPortType());
						if (secure) {
							conn.setSecure(true);
							conn.setProperty("SSLEnabled", "true");
						}
						// Read per connector. A missing or empty property means 100.
						String maxKeepAliveRequests = System.getProperty("gs.webengine.http.maxKeepAliveRequests");
						if (maxKeepAliveRequests == null || "".equals(maxKeepAliveRequests)){
							maxKeepAliveRequests = "100";
						}
						
						conn.setProperty("maxKeepAliveRequests", maxKeepAliveRequests);
						// Connectors become ready only when all connectors are started with the
						// engine. activate() marks every one ready later anyway.
						conn.setReady(env.isStartAllConnectors());
						if (secure) {
							conn.setAttribute("SSLImplementation","com.tibco.ax.fw.webengine.app.impl.SSLImpl");
						}
						conn.setEnableLookups(false);
						int[] connPrefs = getConnectorPrefs(i);
						String maxThreads = String.valueOf(connPrefs[1]);
						String backLogs = String.valueOf(connPrefs[2]);
						conn.setProperty(PROP_MAXTHREADS, maxThreads);
						conn.setProperty(PROP_CONNBACKLOG, backLogs);
						port2ConnMap.put(i, conn);
						mTrace.debug(MessageFormat.format("+++ Connector added: [{0} Port: {1}] [Max Threads: {2}]",									
							(cd.getPortType() == PortType.PORT_SECURE ? "Secure" :
								(cd.getPortType() == PortType.PORT_SECURE_CA ? "Secure CA":"Plain")),
							Integer.toString(port),maxThreads));

						cd.setConnector(conn);
						// This drains the rest of the iterator, so every ConnectorDesc on the port
						// shares the one connector just built. The enclosing for loop therefore
						// runs only once per port, and each port gets exactly one BcConnector
						// however many apps hold it.
						while (cdit.hasNext()) {
							cd = (ConnectorDesc) cdit.next();
							cd.setConnector(conn);
						}
					}
				}
			}
		}
	}

	/**
	 * Finds host string for connector bind to, or exception if there's conflicting configuration
	 * 
	 * @param port the connector port
	 * @return the host name to bind to
	 * @throws WebEngineException
	 */
	private String getAddressForApp(int port) throws WebEngineException {
		// Find a string representing the local DNS name for all AppProp's
		// that do not have bindAll setting and must bind to the same host
		List<AppProp> apps = new LinkedList<AppProp>();
		Map<String,String> binds = new HashMap<String,String>();
		for (Iterator<String> app = conn2AppMap.get(new Integer(port)).keySet().iterator(); app.hasNext();) {
			AppProp prop = appProps.get(app.next());
			if (!prop.isBindAll()) {
				String bindTo = prop.getBindTo();
				if (bindTo != null) {
					binds.put(bindTo,"");
				} else if (env.getBindingAddress() != null) {
					binds.put(env.getBindingAddress().getHostName(), "");
				} else {
					binds.put(env.getHost(), "");
				}
			} else {
				if (prop.getBindTo() != null) {
					throw new WebEngineException("App " + prop.getName() + 
							" has conflicting interface binding specification for port " + port +
							" (bind all != " + prop.getBindTo() + ")");
				} else if (env.getBindingAddress() != null) {
					binds.put(env.getBindingAddress().getHostName(),"");
				} else {
					binds.put("0.0.0.0","");
				}
			}
			apps.add(prop);
		}
		// There must be just one applicable host for this connector
		if (binds.size() != 1) {
			throw new WebEngineException("Conflicting interface binding requests for port " + port);
		}
		String finalBindAddress = binds.keySet().iterator().next();
		// The chosen address is stored on every app sharing the port.
		for (AppProp prop : apps) {
			prop.setPrevailingBindAddress(finalBindAddress);
		}
		return finalBindAddress;
	}

	public PortType getConnectorType(int port) {
		synchronized (activeLock) {
			return port2ConnMap.get(port).getPortType();
		}
	}

	/**
	 * Combines the thread and backlog settings of every app on the port. Each value takes the
	 * largest over those apps. A zero falls back to env min/max threads, or to a backlog of 100.
	 * Returns {min, max, backlog}.
	 */
	private int[] getConnectorPrefs(int port) {
		int mint = 0;
		int maxt = 0;
		int backlog = 0;
		Iterator<String> app = conn2AppMap.get(new Integer(port)).keySet().iterator();
		for (; app.hasNext();) {
			String name = app.next();
			int min0 = appProps.get(name).getMinThread();
			int max0 = appProps.get(name).getMaxThread();
			int back0 = appProps.get(name).getBackLog();
			min0 = (min0 == 0 ? env.getMinThreads() : min0);
			max0 = (max0 == 0 ? env.getMaxThreads() : max0);
			back0 = (back0 == 0 ? 100 : back0);
			mint = Math.max(min0, mint);
			maxt = Math.max(max0, maxt);
			backlog = Math.max(backlog, back0);
		}
		// Min is clamped to max. If they end up equal, min drops to max-2, or the pair becomes 1/3
		// when max is 2 or less. Example: apps with min 5/25 and max 10/20 give mint 25 and maxt
		// 20. The clamp makes mint 20, and the tie turns it into 18.
		mint = Math.min(mint,maxt);
		if (mint == maxt) {
			if (maxt > 2) {
				mint = maxt-2;
			} else {
				mint = 1;
				maxt = 3;
			}
		}
		return new int[] { mint, maxt, backlog };
	}

	/**
	 * Tests if combination of host and port will work
	 * with BCConnector.
	 * 
	 * Hostname must be resolveable to its IP address.
	 * 
	 * @param host
	 * @param port
	 * @throws WebEngineException
	 */
	private void checkEligibleHost(String host, int port) throws WebEngineException {
		// Wildcard hosts are not tested. Any other host, including null (resolved to loopback), is
		// test-bound on the port with a temporary ServerSocket that is then closed.
		ServerSocket tester = null;
		try {
			// Wildcard addresses bind to all interfaces and need no test
			if (host != null && ("0.0.0.0".equals(host.trim()) || "0".equals(host.trim()))) {
				return;
			}
			tester = new ServerSocket(port, 10, InetAddress.getByName(host));
		} catch (UnknownHostException uhe) {
			throw new WebEngineException("Configured localhost cannot be recognized: " + host);
		} catch (BindException be) {
			WebEngineException e = new WebEngineException(
					"Configured localhost cannot bind to any existing local interface: " +
					host + ":" + port);
			// Marks the failure as a bind problem, e.g. the port is already in use, as opposed to
			// an unknown host.
			e.setBind(true);
			throw e;
		} catch (Exception e) {
			throw new WebEngineException("Server connector cannot be created with host " +
					host + ": " + e.getMessage());
		} finally {
			try {
				if (tester != null) tester.close();
			} catch (Exception e) {}
		}
	}

	private void checkDead() throws WebEngineException {
		if (isDead()) {
			throw new WebEngineException("WebEngine is already destroyed");
		}
	}
	
	/**
	 * Records that an app holds a port. Ports of zero or below and a null name are ignored.
	 * Several apps may share a port of the same type. A plain port cannot also be secure, and
	 * SECURE and SECURE_CA cannot share a port. securePorts holds both secure types. Registering
	 * the same app twice on a port replaces its ConnectorDesc.
	 */
	private void initConnectorAssoc(int port, String implementor, PortType portType)
			throws WebEngineException {
		if (port <= 0 || implementor == null) {
			return;
		}
		PortType ppt = plainPorts.get(new Integer(port));
		PortType spt = securePorts.get(new Integer(port));
		if ((portType == PortType.PORT_PLAIN && spt != null) ||
				(portType == PortType.PORT_SECURE && ppt != null) ||
				(portType == PortType.PORT_SECURE && spt == PortType.PORT_SECURE_CA) ||
				(portType == PortType.PORT_SECURE_CA && ppt != null) ||
				(portType == PortType.PORT_SECURE_CA && spt == PortType.PORT_SECURE)) {
			throw new WebEngineException(portType + " port '" + port + "' already registered as a(n) "
					+ (ppt == null ? spt : ppt) + " port");
		}
		Map<String,ConnectorDesc> imps;
		if ((imps = conn2AppMap.get(new Integer(port))) == null) {
			conn2AppMap.put(new Integer(port), (imps = new HashMap<String,ConnectorDesc>()));
		}
		ConnectorDesc cd = new ConnectorDesc(null, portType);
		imps.put(implementor,cd);
		Map<Integer,ConnectorDesc> apps;
		if ((apps = app2ConnMap.get(implementor)) == null) {
			app2ConnMap.put(implementor, (apps = new HashMap<Integer,ConnectorDesc>()));
		}
		apps.put(new Integer(port),cd);
		Map<Integer,PortType> ports = (portType != PortType.PORT_PLAIN ? securePorts : plainPorts);
		ports.put(new Integer(port),portType);
	}
	
	private void doEngineInit(AppEnv env, List<AppListener> oldAppListeners)
			throws WebEngineException {
		init(env, oldAppListeners);
	}

	public String getAppDisplayName(String app) {
		return name2DispMap.get(app);
	}

	public ISocketListener getListener(String name) {
		return appListeners.get(name);
	}

	public ISocketListener getDefaultListener() {
		// Returns the listener of the app named "tibfx", or null when no such app is configured.
		return appListeners.get("tibfx");
	}

	public AppEnv getEnvironment() {
		return env;
	}

	/**
	 * Returns true if the engine is running
	 *
	 * @return whether the engine is running
	 */
	private boolean isEngineAlive() {
		return engineRunning;
	}

	/**
	 * Sets whether or not the engine is running.
	 *
	 * @param engineRunning
	 */
	private void setEngineAlive(boolean engineRunning) {
		this.engineRunning = engineRunning;
	}

	private boolean isDead() {
		return dead;
	}

	private void setDead(boolean dead) {
		this.dead = dead; 
	}

	//
	// Inner class AppValve implementation
	//
	class AppValve extends ValveBase {
		private AppProp prop;

		AppValve(AppProp p) {
			prop = p;
		}

		public void invoke(Request request, Response response)
				throws IOException, ServletException {
			// Must run before filterIp, which closes the socket stored in "bc.coyote.rootsock"
			// here.
			hook(response);
			// A rejected address ends the request here without calling the next valve.
			if (!filterIp(request,response)) {
				return;
			}
			// Validate the request based on the application properties
			HttpServletRequest req = (HttpServletRequest) request;
			HttpServletResponse resp = (HttpServletResponse) response;
			AppProp effProp = prop;
			// First valve is one for default context (i.e. root context)
			if (prop.isDefault()) {
				// The app is taken from the first path segment. Example: "/foo/bar" yields "foo"
				// and "/foo" yields "foo".
				String uri = req.getRequestURI().substring(1);
				int idx = uri.indexOf("/");
				String appname = uri.substring(0, (idx < 0 ? uri.length() : idx));
				try {
					effProp = getAppProps(appname);
					// If app does not exist, try an alternative reference, then DMZ.
					if (effProp == null) {
						// Fallback order: the app name, then the alternative reference, then the
						// app named "dmz". Only a fallback hit sets "bc.realctx" to the matched
						// app's context.
						String lastEffort = altRefs.get(appname);
						effProp = (lastEffort == null ? getAppProps("dmz") : 
							getAppProps(lastEffort));
						if (effProp == null) {
							String msg = "Illegal service access: " +
									"No registered application for '" + appname + "' on port [" 
									+ request.getConnector().getPort() + "]";
							ServletOutputStream sos = resp.getOutputStream();
							sos.println("<HTML><TITLE>Forbidden: " + StringEscapeUtils.escapeHtml(appname) + "</TITLE>"
									+ "<BODY><FONT face='arial'><B>Error: "
									+ StringEscapeUtils.escapeHtml(msg) + "</B></BODY></HTML>");
							resp.setStatus(403);
							sos.flush();
							return;
						}
						// Plug in the last effort as the aliased context
						req.setAttribute("bc.realctx", effProp.getContext());
					}
				} catch (Exception e) {
					throw new ServletException(e.getMessage());
				}
			// If any other context was accessed by app valve, reset to null for download session
			} else {
				// Non-root contexts clear "bc.realctx" so a value from the root path does not
				// carry over.
				req.setAttribute("bc.realctx", null);
			}
			// Mode bit 2 allows secure requests and bit 1 allows plain ones. Example: mode 1
			// rejects any HTTPS request with 403.
			int m = effProp.getMode();
			// If requested on secure port, must be in secure mode (bit 2), an unsecure on plain (bit 1)
			if (!(req.isSecure() && (m & 2) > 0) &&
					!(!req.isSecure() && (m & 1) > 0)) {
				String type = (req.isSecure() ? "secured" : "unsecured");
				String msg = "Illegal service access: " +
						type + " connections not allowed [" +
						req.getRequestURL() + "]";
				ServletOutputStream sos = resp.getOutputStream();
				sos.println("<HTML><TITLE>Forbidden: " + StringEscapeUtils.escapeHtml(req.getRequestURL().toString()) + "</TITLE>"
						+ "<BODY><FONT face='arial'><B>Error: "
						+ StringEscapeUtils.escapeHtml(msg) + "</B></BODY></HTML>");
				resp.setStatus(403);
				sos.flush();
				return;
			}
			// If requested on secure port it must be right port and incoming conn secure
			int port = request.getConnector().getPort();
			// The request must also arrive on one of the app's own preferred ports. For a secure
			// request either secure port is accepted.
			if ((req.isSecure() && (port == effProp.getPrefSecurePort() || port == effProp.getPrefSecureCaPort())) ||
					(!req.isSecure() && port == effProp.getPrefPlainPort())) {
				getNext().invoke(request, response);
				return;
			} else {
				String msg = "Illegal service access: Connections for '" + effProp.getName() 
						+ "' not allowed on port [" + port + "]";
				ServletOutputStream sos = resp.getOutputStream();
				sos.println("<HTML><TITLE>Forbidden: " + effProp.getName() + "</TITLE>"
						+ "<BODY><FONT face='arial'><B>Error: "
						+ msg + "</B></BODY></HTML>");
				resp.setStatus(403);
				sos.flush();
				return;
			}
		}
	}

	class HostValve extends ValveBase {
		public void invoke(Request request, Response response) throws IOException, ServletException {
			String path = request.getContextPath();
			Context c = request.getContext();
			if (c == null) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN,
					"No application available [" + path + "]");
			} else {
				// Calls the context pipeline directly instead of getNext(), so host valves after
				// this one are not run.
				c.getPipeline().getFirst().invoke(request, response);
			}
		}
	}

	class EngineValve extends ValveBase {
		public void invoke(Request request, Response response)
				throws IOException, ServletException {
			// request.getHost() and actual host header should match
			String cpath = request.getRequestURI();
			Context c = request.getContext();
			String vhost = request.getHeader("host");
			vhost = (vhost == null ? null : vhost.split("\\:")[0]);
			if (vhost != null && !vhost.equals(host.getName())
					&& hostAliases.get(vhost) == null) {
					env.getTrace().error("Virtual host '" + vhost
							+ "' does not exist, falling back to '" 
							+ host.getName() + "'...");
			}
			if (c == null || (c != null && request.getHost() == null)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN,
						"No valid service component found " + cpath);
				return;
			}
			request.getContext().getPipeline().getFirst().invoke(request, response);
		}
	}

	/**
	 * One per (app, port) pair. The connector stays null until createConnectors, and then all
	 * descs for a port share it.
	 */
	private class ConnectorDesc {
		private BcConnector connector;
		private PortType portType;

		private ConnectorDesc(BcConnector conn, PortType secure) {
			this.connector = conn;
			this.portType = secure;
		}

		private BcConnector getConnector() {
			return connector;
		}

		private void setConnector(BcConnector connector) {
			this.connector = connector;
		}

		private PortType getPortType() {
			return portType;
		}
	}

	/**
	 * Wraps the Coyote hook once per response. When the response is reused and the hook is already
	 * an AppActionHook, only readyToAck is reset to false.
	 */
	private void hook(Response resp) {
		((HttpServletRequest)resp.getRequest()).setAttribute("bc.coyote.req", resp);
		ActionHook hook = resp.getCoyoteResponse().getHook();
		// Wrapping again is avoided so hooks do not nest on reused responses.
		if (hook instanceof AppActionHook) {
			((AppActionHook)hook).setReadyToAck(false);
		} else {
			hook = new AppActionHook(hook);
		}
		AppActionHook apphook = (AppActionHook)hook;
		resp.getCoyoteResponse().setHook(hook);
		((HttpServletRequest)resp.getRequest()).setAttribute("bc.coyote.rootsock", apphook.getSocket());
	}

	/**
	 * Session manager that replaces session backup copy replicas
	 * with properly marked attributes for isPrimarySession indicator.
	 */
	private class SimpleReplicationManager extends SimpleTcpReplicationManager {
		@Override
		protected Session readSession(byte[] data, String sessionId) {
			ReplicatedSession rs = (ReplicatedSession) super.readSession(data, sessionId);
			// A session is primary when its id ends with this node's jvmRoute. Example: id
			// "ABC.node1" on route "node1" is primary.
			boolean isPrimary = sessionId.endsWith(engine.getJvmRoute());
			rs.setPrimarySession(isPrimary);
			return rs;
		}
	}
	
	/**
	 * Returns true only when the request may proceed. Every false path returns without a normal
	 * response.
	 */
	private boolean filterIp(Request request, Response response) {
		// count the request
		int port = request.getConnector().getPort();
		TracerFactory.dft();
		// Counts the request for every app whose preferred port is the request port, except an
		// app keyed "PX" (case-insensitive).
		for(String key: appProps.keySet()){
			AppProp ap = appProps.get(key);
			if((ap.getPrefPlainPort() == port || ap.getPrefSecurePort() == port ||
				ap.getPrefSecureCaPort() == port) && !key.equalsIgnoreCase("PX")){
				JmxServiceManager.getInstance().increaseTransportRequest(key, 1L);
			}
		}
		
		DMZConfig config = (DMZConfig)env.getConfigInstance();
		String addr = request.getRemoteAddr(); 
		IFilterMgr mgr = config.getFilterMgr();
		try {
			// A disabled filter admits everyone. With default-pass, text with eight
			// colon-separated groups is treated as IPv6 and admitted.
			if (!mgr.isEnabled()) return true;
			// IPv6 addresses pass when the filter passes by default
			if (mgr.isDefaultPass() && addr.split(":").length == 8) {
				if (mTrace.isDebug()) mTrace.debug("Address type IPv6 PASS: " + addr);
				return true;
			}				
			// Anything else is parsed as dotted IPv4. A non-numeric part is rejected through
			// NumberFormatException.
			int p = 0;		
			String[] addrBytesStr = addr.split("\\.");
			byte[] addrBytes = new byte[4];
			
			for (String s : addrBytesStr) {
				addrBytes[p++] = (byte)(Integer.parseInt(s) & 0xFF); 				
			}
			FilterQOS qos = (request.isSecure() ? FilterQOS.ONLY_SECURE : FilterQOS.ONLY_PLAIN);
			config.getFilterMgr().test(InetAddress.getByAddress(addrBytes), FilterScope.GLOBAL, qos);
			return true;
		} catch (NumberFormatException nfe) {
			if (mTrace.isError()) mTrace.error("Address type rejected: " + addr);				
		} catch (FilterException e) {
			// abort connection
			try {
				// A filter rejection closes the client socket outright instead of answering.
				Socket s = (Socket)request.getAttribute("bc.coyote.rootsock");
				s.getInputStream().close();
				s.getOutputStream().close();
				s.close();
			} catch (Exception ignore) {}
			if (mTrace.isError()) mTrace.error(e.getMessage());
		} catch (Exception e) {
			if (mTrace.isError()) mTrace.error(e);
			// Unexpected errors set status 500 and still refuse the request.
			response.setStatus(500);
		}
		return false;
	}
	
	private void restrictConnectorTracing() {
		try {
			mTrace.info("Restricting endpoint tracing...");
			Logger l = LogManager.getLogManager().getLogger(JIoEndpoint.class.getName());
			if (l != null) {
				l.setLevel(Level.OFF);
			}
		} catch (Throwable e) {
			mTrace.error(e);
		}
	}
	
	/**
	 * Get application server logger.
	 * @return the tracer
	 */
	public BCTrace getTrace()
	{
		return mTrace;
	}
	

	void registerMonitoredStream (MonitoredWebStream stream) throws IllegalStateException {
		synchronized (monitorLock) {
			IRequestProgress rp = stream.getRequestProgress();
			// Streams are keyed by app id, or by stream id when there is no app id. A second
			// stream with the same key is refused.
			String id = (rp.getAppId() == null ? rp.getStreamId() : rp.getAppId());
			if (requestMonitorMap.get(id) != null) {
				throw new IllegalStateException("Monitored stream id already exists: " + id);
			}
			requestMonitorMap.put(id, rp);
		}
	}
	
	IRequestProgress unregisterMonitoredStream (MonitoredWebStream stream) {
		synchronized (monitorLock) {
			// The stream is invalidated even when no entry is found for its key.
			stream.invalidate();
			IRequestProgress rp = stream.getRequestProgress();
			String id = (rp.getAppId() == null ? rp.getStreamId() : rp.getAppId());
			return requestMonitorMap.remove(id);
		}		
	}
	
	public IRequestProgress getMonitoredStream(String id) {
		synchronized (monitorLock) {
			return requestMonitorMap.get(id);
		}		
	}
	
	/**
	 * Get an unmodifiable view of the monitored streams.
	 * @return The map of monitored streams (Key: ID, Val: {@link IRequestProgress}).
	 */
	public Map<String,IRequestProgress> getMonitoredStreams() {
		synchronized (monitorLock) {
			// Returns a live read-only view. Iterating it outside monitorLock is not guarded
			// against concurrent register or unregister.
			return Collections.unmodifiableMap(requestMonitorMap);
		}		
	}
}
