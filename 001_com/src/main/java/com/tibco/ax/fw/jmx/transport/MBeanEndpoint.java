/*
 * Starts and stops a JMX remote connector over RMI for the platform MBean server. start opens one
 * server socket, TLS or plain, on the configured port and creates an RMI registry on that same
 * port. It installs a password authenticator and a listener that removes newly registered
 * appserver MBeans, and binds the connector stub as jmxrmi when the connector starts. stop ends
 * the connector, then release removes the listener and unexports the registry. On a start failure
 * the same release runs and the socket is closed.
 */
package com.tibco.ax.fw.jmx.transport;

import com.tibco.ax.fw.jmx.Config;
import com.tibco.ax.fw.jmx.MgmtException;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.AlreadyBoundException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerNotification;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.management.remote.rmi.RMIJRMPServerImpl;
import javax.management.remote.rmi.RMIServerImpl;
import javax.security.auth.Subject;

public class MBeanEndpoint {

	private JMXConnectorServer cs;

	private Registry registry;

	private NotificationListener listener;

	/**
	 * Read once at class load from the system property bc.jmx.tempForcePlain; when true, start
	 * uses plain sockets even if the configuration asks for security.
	 */
	private static boolean forcePlain = false;

	static {
		forcePlain = Boolean.getBoolean("bc.jmx.tempForcePlain");
	}

	public MBeanServer start(final Config cfg) throws MgmtException {

		ServerSocket ss = null;
		try {
			String binder = cfg.getBind() == null ? null : cfg.getBind().getHostAddress();
			RMIClientSocketFactory csf;
			RMIServerSocketFactory ssf;
			if (cfg.isSecure() && !forcePlain) {
				JmxSocketFactory sf = new JmxSocketFactory(cfg);
				ss = sf.createSocket(cfg.getPort(), 100, cfg.getBind());
				csf = new RMICSF(binder, cfg.getPort(), null);
				ssf = new RMISSF(ss);
			} else {
				ss = new ServerSocket(cfg.getPort(), 100, cfg.getBind());
				csf = RMISocketFactory.getSocketFactory();
				// PlainRMISSF hands back this one socket for every export, so the registry and the
				// connector stub share a single listening port.
				ssf = new PlainRMISSF(ss);
			}
			// With no bind address, the local host's canonical name is used. The same name goes
			// into the service URL and java.rmi.server.hostname, so remote stubs point back to it.
			String hostname = cfg.getBind() == null ? InetAddress.getLocalHost().getCanonicalHostName() : cfg.getBind().getHostName();
			final Map<String, Object> env = new HashMap< String, Object>();
			final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			
			mbs.addNotificationListener(new ObjectName("JMImplementation:type=MBeanServerDelegate"), 
					this.listener = new NotificationListener() {
				public void handleNotification(Notification notification, Object handback) {
					// unregister newly registered mbeans of the appserver domain
					if (MBeanServerNotification.REGISTRATION_NOTIFICATION.equals(notification.getType())) {
						MBeanServerNotification n = (MBeanServerNotification) notification;
						ObjectName name = n.getMBeanName();
						// MBeans registered in the appserver domain are removed as soon as they
						// appear, and any error from unregistering is ignored.
						if (name == null || "appserver".equals(name.getDomain())) {
							try {
								mbs.unregisterMBean(name);
							} catch (Exception e) {
								// ignore
							}
						}
					}
				}
			}, null, null);
			
			final JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://" + hostname + ":" + cfg.getPort() + "/jndi/rmi://" + hostname + ":" + cfg.getPort() + "/jmxrmi");
			System.setProperty("java.rmi.server.hostname", hostname);
			// Stored in the field before the connector starts, so release can unexport the
			// registry if a later step fails.
			final Registry registry = this.registry = LocateRegistry.createRegistry(cfg.getPort(), csf, ssf);
			final Map< String, String> users = cfg.getUserMap();
			final boolean ca = cfg.isPwdClientAuth();
			
			env.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
				public Subject authenticate(Object credentials) {
					// With password authentication off, every client is accepted with no subject.
					// Otherwise the credentials are read as a user name and password pair, and the
					// password must equal the map entry for that user.
					if (!ca) return null;
					String[] creds = (String[]) credentials;
					String p = users.get(creds[0]);
					if (p != null && p.equals(creds[1])) {
						return null;
					}
					throw new SecurityException("Invalid client credentials");
				}
			});
			env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, ssf);
			env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, csf);

			// The stub uses the same port and socket factories as the registry.
			final RMIServerImpl stub = new RMIJRMPServerImpl(cfg.getPort(), csf, ssf, env);
			final JMXConnectorServer cs = new RMIConnectorServer(new JMXServiceURL("rmi", hostname, cfg.getPort()), env, stub, mbs) {
				public JMXServiceURL getAddress() { return url; }
				// Binding jmxrmi before starting makes the stub reachable at the URL above; a
				// second start finds the name bound and fails with an IOException that carries the
				// cause.
				public synchronized void start() throws IOException {
					
					try {
						registry.bind("jmxrmi", stub);
					}
					catch (AlreadyBoundException x) {
						IOException io = new IOException(x.getMessage());
						io.initCause(x);
						throw io;
					}

					super.start();
				}
			};
			
			cs.start();
			this.cs = cs;
			return mbs;
			
		} catch (Exception e) {
			// Cleanup undoes whatever was created before the failure, and its own errors are
			// dropped so the caller sees the original failure.
			try { release(); } catch (Exception x) { /* ignore */ }
			if (ss != null) { try { ss.close(); } catch (IOException x) { /* ignore */ } }
			throw new MgmtException(e.getMessage(), e);
		}
	}

	private void release() throws Exception {
		if (listener != null) {
			// Each field is cleared before its removal, so a later release skips it even when that
			// removal threw.
			NotificationListener l = listener;
			listener = null;
			ManagementFactory.getPlatformMBeanServer().removeNotificationListener(new ObjectName("JMImplementation:type=MBeanServerDelegate"), l);
		}
		if (registry != null) {
			Registry r = registry;
			registry = null;
			// Passing true unexports the registry even while calls are still in progress.
			UnicastRemoteObject.unexportObject(r, true);
		}
	}

	public void stop() throws MgmtException {
		try {
			if (cs != null) {cs.stop();};
			release();
		} catch (Exception e) {
			throw new MgmtException(e.getMessage(), e);
		}		
	}
}
