package com.tibco.ax.fw.runtime.launcher;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.systems.IInterCommInfo;
import com.tibco.ax.fw.runtime.impl.Confirmation;
import com.tibco.ax.fw.runtime.impl.ErrorReply;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.OrphanMsgErrorHandler;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBBMHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.impl.IBMsgReplyContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.impl.OBBMHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMSHService;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerFactory;
import com.tibco.ax.fw.runtime.scheduler.Scheduler;
import com.tibco.ax.fw.runtime.scheduler.SchedulerPersist;
import com.tibco.ax.fw.runtime.transport.BoCommFactory;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.util.PropertyUtil;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferPoint;
import com.tibco.ax.fw.util.ILock;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.webengine.dmz.DMZListener;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.Activity;
import com.tibco.pe.plugin.ActivityController;
import com.tibco.pe.plugin.EventContext;
import com.tibco.pe.plugin.PluginProperties;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.plugin.share.attachments.mime.MimeBodyHelper;
import com.tibco.plugin.share.mail.MailDataConstants;
import com.tibco.plugin.gateway.CreateMsgContextActivity;
import com.tibco.plugin.gateway.CreateServiceActivity;
import com.tibco.plugin.gateway.CreateTransportActivity;
import com.tibco.plugin.gateway.FaultToleranceActivity;
import com.tibco.plugin.gateway.GatewayBootstrap;
import com.tibco.plugin.gateway.InvokeOperationActivity;
import com.tibco.plugin.gateway.OpsDataBridge;
import com.tibco.plugin.gateway.OrphanErrorProcessorActivity;
import com.tibco.plugin.gateway.PollerServiceActivity;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Header;
import javax.mail.Store;
import javax.naming.Context;
import javax.naming.InitialContext;

/**
 * The host's part of the interior server, in place of the integration engine that normally loads
 * the gateway plug-in: reads the engine properties, builds GatewayBootstrap (which initialises the
 * runtime), holds the fault tolerance lock when asked to, runs the active pollers through
 * PollerServiceActivity, receives inbound HTTP, the private process's requests from the bus and the
 * files it drops in a protocol's outbound file poller directory and, as an MSH, the DMZ's
 * messages, and hands each through the gateway activities (create transport, message context,
 * service, then the service operations: preProcessor again while it asks to
 * loop, its synchronous reply sent to the partner and confirmed before processor, an error reply
 * sent in its place when an operation fails; an operation that asks to hibernate ends the job
 * through the hibernate processor; a creation error to the orphan error processor). The
 * outbound BMH service's context goes on to the MSH, whose reply goes to its postProcessor; the
 * inbound MSH service's context goes on to the BMH, which hands it through the inbound BMH service
 * to the private process. As an MSH it also hands the messages the BMH relays to their protocol's
 * runtime extension (with its hibernation alerts), and the outbound contexts the BMH hands on to
 * the outbound MSH service, answering with its reply. On its bus intake it also takes the
 * console's requests on scheduled transmissions. As the DMZ component (not an MSH) it hands
 * inbound HTTP through the DMZ service to the MSH. It shuts down through GatewayBootstrap.
 * <p>
 * Usage: InteriorServerMain engine.properties. Launcher properties: launcher.http.host and
 * launcher.http.port (the inbound HTTP listener; no listener when the port is unset) and
 * launcher.http.fileSize (the size from which a post's body is handed on in a file),
 * launcher.bus.daemon and launcher.bus.service (the bus intake; none when the daemon is unset),
 * and, when the repository's private-process channel is JMS, the JMS intake on its settings,
 * launcher.ft.expirySeconds and launcher.ft.waitSeconds (the fault tolerance lock; none when the
 * expiry is unset). The MSH's intake from the DMZ and the BMH is on the repository's DMZ-to-MSH
 * and BMH-to-MSH channels with the engine's MSH peer values, the BMH's intake from the MSH on the
 * MSH-to-BMH channel.
 */
public class InteriorServerMain {

	public static final String PROP_HTTP_HOST = "launcher.http.host";
	public static final String PROP_HTTP_PORT = "launcher.http.port";
	/**
	 * The size in bytes from which an HTTP post's body is handed on in a file, as the HTTP
	 * receiver hands on large bodies; none when unset
	 */
	public static final String PROP_HTTP_FILE_SIZE = "launcher.http.fileSize";
	/** The bus daemon ("tcp:port") and service on which the private process sends its requests */
	public static final String PROP_BUS_DAEMON = "launcher.bus.daemon";
	public static final String PROP_BUS_SERVICE = "launcher.bus.service";
	/**
	 * The host's mail intake: a mailbox (protocol pop3 or imap, host, port, user, password) read
	 * every pollSeconds; none when the host is unset
	 */
	public static final String PROP_MAIL_PROTOCOL = "launcher.mail.protocol";
	public static final String PROP_MAIL_HOST = "launcher.mail.host";
	public static final String PROP_MAIL_PORT = "launcher.mail.port";
	public static final String PROP_MAIL_USER = "launcher.mail.user";
	public static final String PROP_MAIL_PASSWORD = "launcher.mail.password";
	public static final String PROP_MAIL_POLL = "launcher.mail.pollSeconds";
	/** Lock expiry and retry wait, in seconds, of the fault tolerance process; none when unset */
	public static final String PROP_FT_EXPIRY = "launcher.ft.expirySeconds";
	public static final String PROP_FT_WAIT = "launcher.ft.waitSeconds";

	private static long sNextJobId = 1;

	private GatewayBootstrap mBootstrap;
	/** The project the activities are configured from: the working directory */
	private RepoAgent mRepo;
	private HttpServer mHttpServer;
	private TibrvRvdTransport mBus;
	private TibrvRvdTransport mDmzBus;
	private TibrvRvdTransport mRelayBus;
	private TibrvRvdTransport mObBus;
	private TibrvRvdTransport mIbBus;
	private QueueConnection mJms;
	private volatile boolean mStopped = false;
	private final Map mInvokeActivities = new HashMap();

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: InteriorServerMain <engine properties file>");
			System.exit(1);
		}
		final InteriorServerMain server = new InteriorServerMain();
		server.start(sLoad(args[0]));
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
		synchronized (server) {
			while (!server.mStopped) {
				server.wait();
			}
		}
	}

	static Properties sLoad(String file) throws Exception {
		Properties props = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}

	public void start(Properties engineProps) throws Exception {
		// the host registers the tibcobc: URL scheme (runtime.util.tibcobc.Handler) of the key store URLs
		String pkgs = System.getProperty("java.protocol.handler.pkgs");
		System.setProperty("java.protocol.handler.pkgs", (pkgs == null ? "" : pkgs + "|") + "com.tibco.ax.fw.runtime.util");
		PluginProperties.setProperties(engineProps);
		mRepo = new RepoAgent(new File("."), "interior", true, engineProps, null);
		mBootstrap = new GatewayBootstrap();
		mBootstrap.startup();
		String expiry = PluginProperties.getProperty(PROP_FT_EXPIRY);
		if (expiry != null) {
			holdLock(expiry.trim(), String.valueOf(PluginProperties.getInt(PROP_FT_WAIT, 10)));
		}
		startPollers();
		startFileIntake();
		if (PluginProperties.getProperty(PROP_MAIL_HOST) != null) {
			startMailIntake();
		}
		String daemon = PluginProperties.getProperty(PROP_BUS_DAEMON);
		if (daemon != null) {
			mBus = new TibrvRvdTransport(PluginProperties.getProperty(PROP_BUS_SERVICE), null, daemon);
			TibrvQueue queue = new TibrvQueue();
			TibrvMsgCallback cb = new TibrvMsgCallback() {
				public void onMsg(TibrvListener listener, TibrvMsg msg) {
					receive(msg);
				}
			};
			// its requests, and its responses to the partners' requests
			String subject = RuntimeBootstrap.sGetServerPrefix() + "." + RuntimeBootstrap.sGetServerName() + ".*.";
			new TibrvListener(queue, cb, mBus, subject + "INITIATOR.REQUEST", null);
			new TibrvListener(queue, cb, mBus, subject + "RESPONDER.RESPONSE", null);
			// the console's requests on scheduled transmissions (GUISendRvMsg), as a protocol's scheduler process takes them
			new TibrvListener(queue, new TibrvMsgCallback() {
				public void onMsg(TibrvListener listener, TibrvMsg msg) {
					schedule(msg);
				}
			}, mBus, subject + "scheduler", null);
			new TibrvDispatcher(queue);
		}
		IInterCommInfo pp = RuntimeBootstrap.sGetInstance().getConfigHandle().getSystemStore().getServerInfo()
				.getIntercomponentsInfo();
		if (BCTransportType.JMS.equals(pp.getPrivProcType())) {
			// the private process's requests on the queue that JMSBoCommunicator names, with its JNDI settings
			IJmsTransport jms = (IJmsTransport) pp.getBmhOutToPrivProc(BCTransportType.JMS);
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY, jms.getJndiContextFactory());
			env.put(Context.PROVIDER_URL, jms.getJndiContextUrl());
			mJms = ((QueueConnectionFactory) new InitialContext(env).lookup(jms.getQueueConnFactory()))
					.createQueueConnection(jms.getJmsUsername(), jms.getJmsPassword());
			QueueSession session = mJms.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			session.createReceiver(session.createQueue(BoCommFactory.sGetDestinationPrefix() + ".INITIATOR.REQUEST"))
					.setMessageListener(new MessageListener() {
						public void onMessage(Message msg) {
							receive((ObjectMessage) msg);
						}
					});
			mJms.start();
		}
		if (RuntimeBootstrap.sIsMSHComponent()) {
			IInterCommInfo ic = RuntimeBootstrap.sGetInstance().getConfigHandle().getSystemStore().getServerInfo()
					.getIntercomponentsInfo();
			mDmzBus = listen(ic.getDmzIntoMsh(), new String[] { RuntimeConstants.PROP_DMZMSH_MSG_SUFFIX },
					new TibrvMsgCallback() {
						public void onMsg(TibrvListener listener, TibrvMsg msg) {
							receiveFromDmz(msg);
						}
					});
			mRelayBus = listen(ic.getBmhIntoMsh(), new String[] { RuntimeConstants.PROP_MSHBMH_RELAY_SUFFIX,
					RuntimeConstants.PROP_MSHBMH_MISCMSG_SUFFIX, RuntimeConstants.PROP_MSHBMH_HALERT_SUFFIX },
					new TibrvMsgCallback() {
				public void onMsg(TibrvListener listener, TibrvMsg msg) {
					forward(msg);
				}
			});
			mObBus = listen(ic.getBmhIntoMsh(), new String[] { RuntimeConstants.PROP_BMHMSH_MSG_SUFFIX },
					new TibrvMsgCallback() {
						public void onMsg(TibrvListener listener, TibrvMsg msg) {
							receiveFromBmh(msg);
						}
					});
		}
		if (RuntimeBootstrap.sIsBMHComponent()) {
			mIbBus = listen(RuntimeBootstrap.sGetInstance().getConfigHandle().getSystemStore().getServerInfo()
					.getIntercomponentsInfo().getMshIntoBmh(), new String[] { RuntimeConstants.PROP_MSHBMH_MSG_SUFFIX },
					new TibrvMsgCallback() {
						public void onMsg(TibrvListener listener, TibrvMsg msg) {
							receiveFromMsh(msg);
						}
					});
		}
		String port = PluginProperties.getProperty(PROP_HTTP_PORT);
		if (port != null && port.trim().length() > 0) {
			String host = PluginProperties.getProperty(PROP_HTTP_HOST);
			mHttpServer = HttpServer.create(new InetSocketAddress(host == null ? "localhost" : host,
					Integer.parseInt(port.trim())), 0);
			mHttpServer.createContext("/", new InboundHandler());
			mHttpServer.start();
		}
		TracerFactory.dft().info("Interior server started: " + RuntimeBootstrap.sGetServerName());
	}

	/**
	 * @return the port of the inbound HTTP listener, or -1 when there is none
	 */
	public int getHttpPort() {
		return (mHttpServer == null) ? -1 : mHttpServer.getAddress().getPort();
	}

	/**
	 * Stops the listener and the pollers, then the runtime; GatewayBootstrap halts the JVM a few
	 * seconds later.
	 */
	public synchronized void stop() {
		if (mStopped) {
			return;
		}
		mStopped = true;
		notifyAll();
		if (mHttpServer != null) {
			mHttpServer.stop(0);
		}
		if (mJms != null) {
			try {
				mJms.close();
			} catch (Exception e) {
				TracerFactory.dft().error(e);
			}
		}
		TibrvRvdTransport[] buses = { mBus, mDmzBus, mRelayBus, mObBus, mIbBus };
		for (int i = 0; i < buses.length; i++) {
			if (buses[i] != null) {
				buses[i].destroy();
			}
		}
		Poller[] pollers = PollerFactory.sFetchPollersToStop();
		for (int i = 0; i < pollers.length; i++) {
			pollers[i].cleanup();
		}
		mBootstrap.shutdown();
	}

	/**
	 * A transport on the channel, with the engine's MSH peer values, listening on the subjects of
	 * the given suffix properties.
	 */
	private TibrvRvdTransport listen(ITibrvTransport info, String[] suffixProps, TibrvMsgCallback cb)
			throws Exception {
		RuntimeBootstrap.applyPeerValues(info, RuntimeBootstrap.getRuntimePeerValues(RuntimeConstants.MSH_SERVICE,
				RuntimeConstants.MSH_NETWORK, RuntimeConstants.MSH_DAEMON));
		TibrvRvdTransport bus = new TibrvRvdTransport(info.getService(), info.getNetwork(), info.getDaemon());
		TibrvQueue queue = new TibrvQueue();
		for (int i = 0; i < suffixProps.length; i++) {
			new TibrvListener(queue, cb, bus, RuntimeBootstrap.sGetServerPrefix() + "." + RuntimeBootstrap.sGetServerName()
					+ "." + RuntimeBootstrap.sGetInstance().getProperty(suffixProps[i]), null);
		}
		new TibrvDispatcher(queue);
		return bus;
	}

	// ---- fault tolerance: the lock is held before any work starts

	/**
	 * Waits for the fault tolerance lock, then renews it on its own job; when a renewal fails the
	 * server stops, so that another one can take over.
	 */
	private void holdLock(String expiry, String wait) throws Exception {
		final ProcessContext pc = newJob("FaultTolerance");
		FaultToleranceActivity acquire = new FaultToleranceActivity();
		acquire.setConfigParms(sConfig(new String[] { "Method", "sAcquireLock" }), mRepo);
		acquire.getInputClass();
		ExpandedName root = ExpandedName.makeName("www.tibco.com/plugin/gateway/FaultToleranceActivityInput",
				"FaultToleranceInputRoot");
		XiNode lock = XiChild.getFirstChild(XiChild.getFirstChild(eval(acquire, pc, sInput(root, new String[] {
				"expiryTime", expiry, "waitSeconds", wait }))));
		if (lock == null) {
			throw new GtwyRuntimeException("Fault tolerance lock not acquired");
		}
		final FaultToleranceActivity renew = new FaultToleranceActivity();
		renew.setConfigParms(sConfig(new String[] { "Method", "sRenewLock" }), mRepo);
		renew.getInputClass();
		final XiNode in = sInput(root, new String[] { "expiryTime", expiry, "waitSeconds", wait,
				ILock.class.getName(), lock.getStringValue() });
		Thread t = new Thread("FaultTolerance") {
			public void run() {
				try {
					eval(renew, pc, in);
				} catch (Exception e) {
					TracerFactory.dft().error(e);
				}
				InteriorServerMain.this.stop();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	// ---- pollers: one job a poller, calling pollEvent until it answers -1

	private void startPollers() throws Exception {
		ProcessContext pc = newJob("PollerStarter");
		Poller[] pollers = PollerFactory.sFetchActivePollers(RuntimeBootstrap.sIsDMZComponent(),
				RuntimeBootstrap.sIsMSHComponent(), RuntimeBootstrap.sIsBMHComponent(), pc.getId(), pc.getName());
		for (int i = 0; i < pollers.length; i++) {
			final Poller poller = pollers[i];
			final PollerServiceActivity act = new PollerServiceActivity();
			act.setConfigParms(sConfig(new String[] { "operation", "pollEvent(java.lang.Long,java.lang.String)" }),
					mRepo);
			act.getInputClass();
			Thread t = new Thread("Poller:" + poller.getClass().getName()) {
				public void run() {
					runPoller(act, poller);
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	private void runPoller(PollerServiceActivity act, Poller poller) {
		ProcessContext pc = newJob("Poller");
		String token = pc.checkinObject(poller);
		while (!mStopped) {
			XiNode in = sInput(ExpandedName.makeName("www.tibco.com/plugin/gateway/PollerServiceActivityInput",
					"PollerServiceInputRoot"), new String[] { Poller.class.getName(), token, Long.class.getName(), "-1",
					String.class.getName(), "" });
			long wait;
			try {
				XiNode out = eval(act, pc, in);
				wait = XiChild.getLong(XiChild.getFirstChild(out), ExpandedName.makeName("waitDuration"));
			} catch (Exception e) {
				TracerFactory.dft().error(e);
				wait = Poller.DEFAULT_POLL_INTERVAL * 1000;
			}
			if (wait < 0) {
				return;
			}
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	// ---- the private process's file drops: one job a file, as the engine's file poller starts it

	/**
	 * Polls the directory of each protocol's enabled outbound file poller, and the directories
	 * below it, at the poller's interval in seconds; a file is taken when it is found where the
	 * poll before found none.
	 */
	private void startFileIntake() {
		Iterator grammars = RuntimeBootstrap.sGetInstance().getConfigHandle().getOperationStore()
				.getCompleteSetOfGrammars().values().iterator();
		while (grammars.hasNext()) {
			final IFileTransport fp = ((IProtocolGrammar) grammars.next()).getOutboundFilePoller();
			if (fp == null || !fp.isEnabled()) {
				continue;
			}
			Thread t = new Thread("FilePoller:" + fp.getDirToMonitor()) {
				public void run() {
					Set seen = new HashSet();
					while (!mStopped) {
						Set found = new HashSet();
						poll(fp.getDirToMonitor(), new File(fp.getDirToMonitor()), seen, found);
						seen = found;
						try {
							Thread.sleep(Math.max(1, fp.getPollingInterval()) * 1000);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	private void poll(String root, File dir, Set seen, Set found) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].isDirectory()) {
				poll(root, files[i], seen, found);
			} else if (found.add(files[i].getPath()) && !seen.contains(files[i].getPath())) {
				receive(root, files[i]);
			}
		}
	}

	/**
	 * A file of the private process, given as the file poller's creation event, handed through
	 * the gateway activities to the outbound back office service.
	 */
	void receive(String root, File file) {
		ProcessContext pc = newJob("FilePoller");
		pc.addEventContext(new EventContext() {
		});
		try {
			XiNode event = XiFactoryFactory.newInstance().createDocument().appendElement(
					ExpandedName.makeName("FilePoller"));
			XiNode out = event.appendElement(ExpandedName.makeName("http://www.tibco.com/namespaces/tnt/plugins/file",
					"EventSourceOuputNoContentClass"));
			XiChild.appendString(out, ExpandedName.makeName("action"), "create");
			XiNode info = out.appendElement(ExpandedName.makeName("fileInfo"));
			String[] nv = { "fullName", file.getPath(), "fileName", file.getName(), "location", file.getParent(),
					"configuredFileName", root, "size", String.valueOf(file.length()) };
			for (int i = 0; i < nv.length; i += 2) {
				XiChild.appendString(info, ExpandedName.makeName(nv[i]), nv[i + 1]);
			}
			String transport = createTransport(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_OB, file.getPath(),
					"sCreateBoTransport", new String[] { String.class.getName(), "FILE", "boolean", "true",
							Object.class.getName(), pc.checkinObject(event) });
			runJob(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_OB, transport, "sCreateOBMessageContext",
					BoTransport.class, "sCreateOBBMHService", OBMessageContext.class, null);
		} catch (Exception e) {
			TracerFactory.dft().error(e);
		}
	}

	// ---- the host's mail intake: one job a mail, as the engine's mail receiver starts it

	private void startMailIntake() {
		final Properties props = new Properties();
		final String protocol = (PluginProperties.getProperty(PROP_MAIL_PROTOCOL) == null) ? "pop3" : PluginProperties
				.getProperty(PROP_MAIL_PROTOCOL);
		props.setProperty("mail." + protocol + ".port", String.valueOf(PluginProperties.getInt(PROP_MAIL_PORT, 110)));
		Thread t = new Thread("MailIntake") {
			public void run() {
				while (!mStopped) {
					Store store = null;
					Folder inbox = null;
					try {
						store = javax.mail.Session.getInstance(props).getStore(protocol);
						store.connect(PluginProperties.getProperty(PROP_MAIL_HOST), PluginProperties
								.getProperty(PROP_MAIL_USER), PluginProperties.getProperty(PROP_MAIL_PASSWORD));
						inbox = store.getFolder("INBOX");
						inbox.open(Folder.READ_WRITE);
						javax.mail.Message[] mails = inbox.getMessages();
						for (int i = 0; i < mails.length; i++) {
							receive(mails[i]);
							mails[i].setFlag(Flags.Flag.DELETED, true);
						}
						inbox.close(true);
						store.close();
					} catch (Exception e) {
						TracerFactory.dft().error(e);
					} finally {
						try {
							if (inbox != null && inbox.isOpen()) {
								inbox.close(false);
							}
						} catch (Exception e) {
							TracerFactory.dft().error(e);
						}
						try {
							if (store != null && store.isConnected()) {
								store.close();
							}
						} catch (Exception e) {
							TracerFactory.dft().error(e);
						}
					}
					try {
						Thread.sleep(PluginProperties.getInt(PROP_MAIL_POLL, 10) * 1000L);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * A mail from the host's mailbox, given as the mail receiver's output (sender, recipient,
	 * subject, headers and the file holding the mail), handed through the gateway activities to the
	 * inbound MSH service.
	 */
	void receive(javax.mail.Message mail) {
		ProcessContext pc = newJob("MailReceiver");
		pc.addEventContext(new EventContext() {
		});
		try {
			XiNode out = XiFactoryFactory.newInstance().createDocument().appendElement(
					ExpandedName.makeName("http://www.tibco.com/namespaces/tnt/plugins/mail", "outputClass"));
			XiChild.appendString(out, MailDataConstants.MAIL_FROM_EN, mail.getFrom()[0].toString());
			XiChild.appendString(out, MailDataConstants.MAIL_TO_EN, mail.getAllRecipients()[0].toString());
			XiChild.appendString(out, MailDataConstants.MAIL_SUBJECT_EN, String.valueOf(mail.getSubject()));
			XiNode headers = out.appendElement(MailDataConstants.XHEADERS);
			for (Enumeration e = mail.getAllHeaders(); e.hasMoreElements();) {
				Header h = (Header) e.nextElement();
				XiChild.appendString(headers, ExpandedName.makeName(h.getName()), h.getValue());
			}
			// the mail written to a file, as the receiver hands on large mails: the file outlives the hand-over to the BMH
			File raw = File.createTempFile("mail", ".eml", new File(PropertyUtil.sGetBCSharedTempDir()));
			OutputStream os = new FileOutputStream(raw);
			try {
				mail.writeTo(os);
			} finally {
				os.close();
			}
			XiChild.appendString(out, MimeBodyHelper.BODY_FILE_NAME_EN, raw.getPath());
			String transport = createTransport(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_IB, mail.getSubject(),
					"sCreateInboundTransport", new String[] { String.class.getName(), "EMAIL", Object.class.getName(),
							pc.checkinObject(out.getParentNode()) });
			runJob(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_IB, transport, "sCreateIBMessageContext",
					GatewayTransport.class, "sCreateIBMSHService", IBMessageContext.class, null);
		} catch (Exception e) {
			TracerFactory.dft().error(e);
		}
	}

	// ---- inbound HTTP: one job a request

	class InboundHandler implements HttpHandler {
		public void handle(final HttpExchange ex) {
			Replier replier = new Replier() {
				String reply(ProcessContext pc, SyncReply sr) throws Exception {
					// an error reply without a message tells its status message, which the DMZ sends as the reason
					byte[] body = (sr.getReplyMsg() != null) ? sr.getReplyMsg().getMsgAsBytes()
							: (sr instanceof ErrorReply) ? String.valueOf(sr.getStatusMsg()).getBytes("UTF-8") : new byte[0];
					respond(ex, Integer.parseInt(sr.getStatusCode()), sr.getReplyHeaders(), body);
					// a reply file marked to be deleted once sent is released, as the host does
					if (sr.getReplyMsg() != null && sr.getReplyMsg().deleteMsgFile())
						new File(sr.getReplyMsg().getMsgReference()).delete();
					return pc.checkinObject(new Confirmation(Confirmation.MSG_CODE_SUCCESS, Confirmation.MSG_INFO_SUCCESS));
				}
			};
			try {
				receive(ex, replier);
				if (!replier.mReplied) {
					respond(ex, 200, new HashMap(), new byte[0]);
				}
			} catch (Exception e) {
				TracerFactory.dft().error(e);
				try {
					if (!replier.mReplied) {
						// the code and message the gateway gives the failure, below the activity's wrapping
						int status = 500;
						String msg = e.getMessage();
						for (Throwable t = e; t != null; t = t.getCause()) {
							String code = (t instanceof GtwyRuntimeException) ? ((GtwyRuntimeException) t).getErrorCode() : null;
							if (code != null && code.matches("[1-5]\\d\\d")) {
								status = Integer.parseInt(code);
								msg = t.getMessage();
							}
						}
						respond(ex, status, new HashMap(), String.valueOf(msg).getBytes());
					}
				} catch (Exception e2) {
					TracerFactory.dft().error(e2);
				}
			} finally {
				ex.close();
			}
		}
	}

	private static void respond(HttpExchange ex, int status, Map headers, byte[] body) throws Exception {
		Iterator it = headers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry e = (Map.Entry) it.next();
			ex.getResponseHeaders().add(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}

	/**
	 * What answers the sender of a job's message with the service's synchronous or error reply.
	 */
	abstract static class Replier {
		boolean mReplied = false;

		/**
		 * @return the token of the sender's confirmation, or null when none came
		 */
		abstract String reply(ProcessContext pc, SyncReply sr) throws Exception;

		String send(ProcessContext pc, SyncReply sr) throws Exception {
			mReplied = true;
			return reply(pc, sr);
		}
	}

	/**
	 * Hands one request through the gateway activities and the inbound service operations; the
	 * replier sends the service's reply as the HTTP response.
	 */
	void receive(HttpExchange ex, Replier replier) throws Exception {
		ProcessContext pc = newJob("HTTPReceiver");
		pc.addEventContext(new EventContext() {
		});
		String version = ex.getProtocol();
		StringBuffer header = new StringBuffer(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + " "
				+ version + "\r\n");
		Headers hs = ex.getRequestHeaders();
		for (Iterator it = hs.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			for (Iterator v = ((List) e.getValue()).iterator(); v.hasNext();) {
				header.append(e.getKey()).append(": ").append(v.next()).append("\r\n");
			}
		}
		XiNode raw = XiFactoryFactory.newInstance().createDocument().appendElement(ExpandedName.makeName("HTTPReceiver"));
		XiNode td = raw.appendElement(ExpandedName.makeName("TransportData"));
		String query = ex.getRequestURI().getRawQuery();
		XiChild.appendString(td, ExpandedName.makeName("RequestURI"), enc(ex.getRequestURI().getRawPath()));
		XiChild.appendString(td, ExpandedName.makeName("Command"), enc(ex.getRequestURI().getRawPath()));
		XiChild.appendString(td, ExpandedName.makeName("QueryString"), enc(query == null ? "" : query));
		XiChild.appendString(td, ExpandedName.makeName("HTTPVersion"), enc(version));
		XiChild.appendString(td, ExpandedName.makeName("Header"), header.toString());
		// a path that ends in /SFWS calls the store-and-forward web service, as on the DMZ
		String path = ex.getRequestURI().getPath();
		String type = path.substring(path.lastIndexOf('/') + 1).equalsIgnoreCase("SFWS") ? "SFWS" : "HTTP";
		byte[] body = sReadAll(ex.getRequestBody());
		String[] input = { String.class.getName(), type, Object.class.getName(), pc.checkinObject(raw) };
		if ("HTTP".equals(type) && body.length >= PluginProperties.getInt(PROP_HTTP_FILE_SIZE, Integer.MAX_VALUE)) {
			// a large body written to a file, as the HTTP receiver hands it on: the handlers store
			// what they take from it in files too, which outlive the hand-over to the BMH
			File file = File.createTempFile("http", ".tmp", new File(PropertyUtil.sGetBCSharedTempDir()));
			OutputStream os = new FileOutputStream(file);
			try {
				os.write(body);
			} finally {
				os.close();
			}
			XiChild.appendString(td, ExpandedName.makeName("FileName"), file.getPath());
		} else {
			input = new String[] { input[0], input[1], input[2], input[3], BufferPoint.class.getName(),
					pc.checkinObject(new BufferPoint(body)) };
		}

		String transport = createTransport(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_IB,
				header.substring(0, header.indexOf("\r")), "sCreateInboundTransport", input);
		if (RuntimeBootstrap.sIsDMZComponent() && !RuntimeBootstrap.sIsMSHComponent()) {
			relayToMsh(pc, transport, replier);
			return;
		}
		runJob(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_IB, transport, "sCreateIBMessageContext",
				GatewayTransport.class, "sCreateIBMSHService", IBMessageContext.class, replier);
	}

	/**
	 * The DMZ component's process of a partner's request: the DMZ service, created through the
	 * gateway activity on the transport, names the closure under which the request goes on the bus
	 * to the MSH; the MSH's reply goes to the service's postProcessor and to the partner, and the
	 * service's confirmation back to the MSH, as the DMZ's listener does. When an operation fails,
	 * the error processor's reply goes to the partner.
	 */
	private void relayToMsh(ProcessContext pc, String transport, Replier replier) throws Exception {
		CreateServiceActivity cs = new CreateServiceActivity();
		cs.setConfigParms(sConfig(new String[] { "ServiceName",
				"sCreateDMZService(" + GatewayTransport.class.getName() + ")" }), mRepo);
		cs.getInputClass();
		XiNode svc = checked(pc, eval(cs, pc, sInput(ExpandedName.makeName(
				"www.tibco.com/plugin/gateway/CreateServiceActivityInput", "CreateServiceInputRoot"), new String[] {
				GatewayTransport.class.getName(), transport })), OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_IB,
				OrphanMsgErrorHandler.ORPHAN_PROP_SLOC_DMZ, OrphanMsgErrorHandler.ORPHAN_PROP_OPLOC_CR_SERVICE, transport);
		String serviceType = svc.getName().getLocalName();
		String token = svc.getStringValue();
		try {
			XiNode out = invoke(pc, serviceType, "preProcessor", token, null, null);
			TibrvMsg msg = new TibrvMsg();
			msg.add(DMZListener.DMZ_CLOSURE, XiChild.getString(out, ExpandedName.makeName(DMZListener.DMZ_CLOSURE)));
			msg.add(DMZListener.GATEWAY_TRANSPORT, RuntimeUtils.sGetBytesFromObject((Serializable) pc
					.getCheckedObject(transport)));
			msg.setSendSubject(RuntimeBootstrap.getDmzRvTransport().getDmzMshSubject(null));
			TibrvMsg reply = RuntimeBootstrap.getDmzRvTransport().getTransport().sendRequest(msg,
					PluginProperties.getInt(RuntimeConstants.PROP_MSHBMH_WAIT_DURATION, 60000) / 1000.0);
			if (reply == null) {
				throw new GtwyRuntimeException("500", "No reply from the MSH");
			}
			SyncReply sr = (SyncReply) RuntimeUtils.sGetObjectFromBytes((byte[]) reply.get(DMZListener.SYNC_REPLY));
			invoke(pc, serviceType, "processor", token, null, null);
			out = invoke(pc, serviceType, "postProcessor", token, SyncReply.class.getName(), pc.checkinObject(sr));
			replier.send(pc, sr);
			TibrvMsg conf = new TibrvMsg();
			conf.add(DMZListener.DMZ_CONFIRMATION_CLOSURE, XiChild.getString(out, ExpandedName
					.makeName("confirmation-closure")));
			conf.add(DMZListener.DMZ_CONFIRMATION, RuntimeUtils.sGetBytesFromObject((Serializable) pc
					.getCheckedObject(XiChild.getString(out, ExpandedName.makeName(Confirmation.class.getName())))));
			conf.setSendSubject(reply.getReplySubject());
			RuntimeBootstrap.getDmzRvTransport().getTransport().send(conf);
		} catch (Exception e) {
			String err = XiChild.getString(invoke(pc, serviceType, "errorProcessor", token, null, null), ExpandedName
					.makeName(SyncReply.class.getName()));
			if (!replier.mReplied && err != null) {
				replier.send(pc, (SyncReply) pc.getCheckedObject(err));
			}
			throw e;
		} finally {
			invoke(pc, serviceType, "cleanup", token, null, null);
		}
	}

	/**
	 * A partner's message that the DMZ took in (or that an MSH poller passes as the DMZ's), handed
	 * through the gateway activities to the inbound MSH service. A DMZ that waits gets the
	 * service's reply, or an error, and confirms it; a sender that only asks for an
	 * acknowledgement gets it on receipt.
	 */
	void receiveFromDmz(final TibrvMsg msg) {
		ProcessContext pc = newJob("DMZReceiver");
		pc.addEventContext(new EventContext() {
		});
		Replier replier = null;
		try {
			if (InterCompCommunicator.IC_MSGATT_RESPOND.equals(msg.get(InterCompCommunicator.IC_MSGATT_RESPONDHINT))) {
				TibrvMsg ack = new TibrvMsg();
				ack.add(InterCompCommunicator.IC_MSGATT_RESPONSE, InterCompCommunicator.IC_MSGATT_RESPONSE_OK);
				ack.setSendSubject(msg.getReplySubject());
				mDmzBus.send(ack);
			} else if (msg.getReplySubject() != null) {
				replier = new Replier() {
					String reply(ProcessContext pc, SyncReply sr) throws Exception {
						TibrvMsg m = new TibrvMsg();
						m.add(InterCompCommunicator.IC_MSGATT_SYNCREPLY, RuntimeUtils.sGetBytesFromObject(sr));
						m.setSendSubject(msg.getReplySubject());
						TibrvMsg conf = mDmzBus.sendRequest(m, RuntimeBootstrap.getDmzMshShortWaitDuration() / 1000.0);
						return (conf == null) ? null : pc.checkinObject(RuntimeUtils.sGetObjectFromBytes((byte[]) conf
								.get(DMZListener.DMZ_CONFIRMATION)));
					}
				};
			}
			String transport = pc.checkinObject(RuntimeUtils.sGetObjectFromBytes((byte[]) msg
					.get(InterCompCommunicator.IC_MSGATT_GTWYTRNSPT)));
			runJob(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_IB, transport, "sCreateIBMessageContext",
					GatewayTransport.class, "sCreateIBMSHService", IBMessageContext.class, replier);
		} catch (Exception e) {
			TracerFactory.dft().error(e);
			try {
				if (replier != null && !replier.mReplied) {
					replier.send(pc, new SyncReply("500", String.valueOf(e.getMessage()), (String) msg
							.get(InterCompCommunicator.IC_MSGATT_DMZCLOSURE), new Hashtable()));
				}
			} catch (Exception e2) {
				TracerFactory.dft().error(e2);
			}
		}
	}

	/**
	 * A message that the BMH relays to the MSH, handed to its protocol's runtime extension; the BMH
	 * gets the status.
	 */
	void forward(TibrvMsg msg) {
		ProcessContext pc = newJob("RelayReceiver");
		TibrvMsg reply = new TibrvMsg();
		try {
			try {
				InterCompCommunicator.sForwardMsg((String) msg.get(InterCompCommunicator.IC_MSGATT_STDID), (String) msg
						.get(InterCompCommunicator.IC_MSGATT_MSGTYPE), (Serializable) RuntimeUtils
						.sGetObjectFromBytes((byte[]) msg.get(InterCompCommunicator.IC_MSGATT_DATA)), pc.getId(), pc
						.getName());
				reply.add(InterCompCommunicator.IC_MSGATT_STCODE, Confirmation.MSG_CODE_SUCCESS);
				reply.add(InterCompCommunicator.IC_MSGATT_STMSG, Confirmation.MSG_INFO_SUCCESS);
			} catch (Exception e) {
				TracerFactory.dft().error(e);
				reply.add(InterCompCommunicator.IC_MSGATT_STCODE, "500");
				reply.add(InterCompCommunicator.IC_MSGATT_STMSG, String.valueOf(e.getMessage()));
			}
			if (msg.getReplySubject() != null) {
				reply.setSendSubject(msg.getReplySubject());
				mRelayBus.send(reply);
			}
		} catch (Exception e) {
			TracerFactory.dft().error(e);
		}
	}

	/**
	 * A console's request on a scheduled transmission (GUISendRvMsg): cancel marks it cancelled,
	 * submit puts it back on the schedule, pending for the scheduler poller; the console gets the
	 * number of transmissions changed.
	 */
	void schedule(TibrvMsg msg) {
		try {
			int changed = SchedulerPersist.getInstance().updateSchdTransmissionStatus((String) msg.get("jobID"),
					Boolean.TRUE.equals(msg.get("cancel")) ? Scheduler.SCHD_TASK_CANCELED : Scheduler.SCHD_TASK_PENDING);
			if (msg.getReplySubject() != null) {
				TibrvMsg reply = new TibrvMsg();
				reply.add("changed", Integer.valueOf(changed));
				reply.setSendSubject(msg.getReplySubject());
				mBus.send(reply);
			}
		} catch (Exception e) {
			TracerFactory.dft().error(e);
		}
	}

	/**
	 * An outbound message context that the BMH hands on, handed through the gateway activities to
	 * the outbound MSH service, which sends it to the partner; the BMH gets the service's reply, or
	 * an error, or none when the service ended the message without one (it failed before it was
	 * sent, and its error went to the private process).
	 */
	void receiveFromBmh(final TibrvMsg msg) {
		ProcessContext pc = newJob("BMHReceiver");
		pc.addEventContext(new EventContext() {
		});
		Replier replier = new Replier() {
			String reply(ProcessContext pc, SyncReply sr) throws Exception {
				TibrvMsg m = new TibrvMsg();
				m.add(InterCompCommunicator.IC_MSGATT_SYNCREPLY, RuntimeUtils.sGetBytesFromObject(sr));
				m.setSendSubject(msg.getReplySubject());
				mObBus.send(m);
				return null;
			}
		};
		try {
			String ctx = pc.checkinObject(RuntimeUtils.sGetObjectFromBytes((byte[]) msg
					.get(InterCompCommunicator.IC_MSGATT_OBMSGCNTXT)));
			runService(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_OB, OrphanMsgErrorHandler.ORPHAN_PROP_SLOC_MSH, ctx,
					"sCreateOBMSHService", OBMessageContext.class, replier);
			if (!replier.mReplied) {
				replier.send(pc, null);
			}
		} catch (Exception e) {
			TracerFactory.dft().error(e);
			try {
				if (!replier.mReplied) {
					replier.send(pc, new SyncReply("500", String.valueOf(e.getMessage()), (String) null, new Hashtable()));
				}
			} catch (Exception e2) {
				TracerFactory.dft().error(e2);
			}
		}
	}

	/**
	 * An inbound message context that the MSH hands on, handed through the gateway activities to
	 * the inbound BMH service, which delivers it to the private process.
	 */
	void receiveFromMsh(TibrvMsg msg) {
		ProcessContext pc = newJob("MSHReceiver");
		pc.addEventContext(new EventContext() {
		});
		try {
			String ctx = pc.checkinObject(RuntimeUtils.sGetObjectFromBytes((byte[]) msg
					.get(InterCompCommunicator.IC_MSGATT_IBMSGCNTXT)));
			runService(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_IB, OrphanMsgErrorHandler.ORPHAN_PROP_SLOC_BMH, ctx,
					"sCreateIBBMHService", IBMessageContext.class, null);
		} catch (Exception e) {
			TracerFactory.dft().error(e);
		}
	}

	/**
	 * A request of the private process from the bus, or its response to a partner's request,
	 * handed through the gateway activities to the outbound back office service.
	 */
	void receive(TibrvMsg msg) {
		ProcessContext pc = newJob("RVReceiver");
		pc.addEventContext(new EventContext() {
		});
		try {
			String transport = createTransport(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_OB, msg.getSendSubject(),
					"sCreateRVBoTransport", new String[] { "boolean",
							String.valueOf(!msg.getSendSubject().endsWith(".RESPONDER.RESPONSE")), Object.class.getName(),
							pc.checkinObject(msg.getAsBytes()), String.class.getName(), msg.getSendSubject() });
			runJob(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_OB, transport, "sCreateOBMessageContext",
					BoTransport.class, "sCreateOBBMHService", OBMessageContext.class, null);
		} catch (Exception e) {
			TracerFactory.dft().error(e);
		}
	}

	/**
	 * A request of the private process from its JMS queue, given as the engine's JMS receiver
	 * output (headers and the message's properties) with the message's object, handed through the
	 * gateway activities to the outbound back office service.
	 */
	void receive(ObjectMessage msg) {
		ProcessContext pc = newJob("JMSReceiver");
		pc.addEventContext(new EventContext() {
		});
		try {
			String ns = "http://www.tibco.com/namespaces/tnt/plugins/jms";
			XiNode doc = XiFactoryFactory.newInstance().createDocument();
			XiNode headers = doc.appendElement(ExpandedName.makeName(ns, "ActivityOutput")).appendElement(
					ExpandedName.makeName("JMSHeaders"));
			XiChild.appendString(headers, ExpandedName.makeName("JMSCorrelationID"), msg.getJMSCorrelationID());
			XiChild.appendString(headers, ExpandedName.makeName("JMSType"), msg.getJMSType());
			XiChild.appendString(headers, ExpandedName.makeName("JMSDeliveryMode"),
					(msg.getJMSDeliveryMode() == DeliveryMode.PERSISTENT) ? "PERSISTENT" : "NON_PERSISTENT");
			String[] props = { "operationID", "smartID", "originalMessage" };
			for (int i = 0; i < props.length; i++) {
				if (msg.getStringProperty(props[i]) != null) {
					XiChild.appendString(headers, ExpandedName.makeName(ns, props[i]), msg.getStringProperty(props[i]));
				}
			}
			String transport = createTransport(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_OB, msg.getJMSMessageID(),
					"sCreateJMSBoTransport", new String[] { "boolean", "true", Object.class.getName(),
							pc.checkinObject(doc), Serializable.class.getName(), pc.checkinObject(msg.getObject()) });
			runJob(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_OB, transport, "sCreateOBMessageContext",
					BoTransport.class, "sCreateOBBMHService", OBMessageContext.class, null);
		} catch (Exception e) {
			TracerFactory.dft().error(e);
		}
	}

	/**
	 * The transport of one job of the host's receiving process, through the gateway activity; an
	 * error that it answers goes to the orphan error processor and ends the job.
	 * 
	 * @return the transport's token
	 */
	private String createTransport(ProcessContext pc, String dir, String source, String transportOp,
			String[] transportInput) throws Exception {
		CreateTransportActivity ct = new CreateTransportActivity();
		ct.setConfigParms(sConfig(new String[] { "TransportName", transportOp }), mRepo);
		ct.getInputClass();
		return checked(pc, eval(ct, pc, sInput(ExpandedName.makeName(
				"www.tibco.com/plugin/gateway/CreateTransportInput", "CreateTransportInputRoot"), transportInput)), dir,
				sLocation(dir), OrphanMsgErrorHandler.ORPHAN_PROP_OPLOC_CR_TR, pc.checkinObject(source)).getStringValue();
	}

	/**
	 * The rest of the job: the transport's message context and its service through the gateway
	 * activities, then the service operations: preProcessor until it no longer asks to loop; when
	 * it asks for a synchronous acknowledgement, its reply goes out through the replier and the
	 * sender's confirmation on to processor; then postProcessor. When an operation fails, the
	 * error processor's reply goes out in place of one not sent yet. An error that a creating
	 * activity answers goes to the orphan error processor and ends the job.
	 */
	private void runJob(ProcessContext pc, String dir, String token, String contextOp, Class transportType,
			String serviceOp, Class contextType, Replier replier) throws Exception {
		String location = sLocation(dir);
		CreateMsgContextActivity cm = new CreateMsgContextActivity();
		cm.setConfigParms(sConfig(new String[] { "MsgContextName", contextOp }), mRepo);
		cm.getInputClass();
		String ctxToken = checked(pc, eval(cm, pc, sInput(ExpandedName.makeName(
				"www.tibco.com/plugin/gateway/CreateMsgContextActivityInput", "CreateMsgContextInputRoot"),
				new String[] { transportType.getName(), token })), dir, location,
				OrphanMsgErrorHandler.ORPHAN_PROP_OPLOC_CR_MSGCNTXT, token).getStringValue();
		runService(pc, dir, location, ctxToken, serviceOp, contextType, replier);
	}

	/**
	 * The service of a message context through the gateway activity, then its operations, as
	 * runJob says; the outbound BMH service's context goes to the MSH after processor, and the
	 * MSH's reply to postProcessor, which runs again while it asks to loop; the reply it gives
	 * goes out through the replier. The inbound MSH service's context goes to the BMH after
	 * postProcessor, unless an operation ended the message; the outbound MSH service's
	 * postProcessor runs only for a message that it did not end.
	 */
	private void runService(ProcessContext pc, String dir, String location, String ctxToken, String serviceOp,
			Class contextType, Replier replier) throws Exception {
		CreateServiceActivity cs = new CreateServiceActivity();
		// the operation as the activity's form names it, with its parameter types
		cs.setConfigParms(sConfig(new String[] { "ServiceName", serviceOp + "(" + contextType.getName() + ","
				+ Long.class.getName() + "," + String.class.getName() + ")" }), mRepo);
		cs.getInputClass();
		XiNode svc = checked(pc, eval(cs, pc, sInput(ExpandedName.makeName(
				"www.tibco.com/plugin/gateway/CreateServiceActivityInput", "CreateServiceInputRoot"), new String[] {
				contextType.getName(), ctxToken })), dir, location, OrphanMsgErrorHandler.ORPHAN_PROP_OPLOC_CR_SERVICE,
				ctxToken);
		String serviceType = svc.getName().getLocalName();
		String token = svc.getStringValue();

		try {
			XiNode out;
			do {
				out = invoke(pc, serviceType, "preProcessor", token, null, null);
			} while (XiChild.getBoolean(out, ExpandedName.makeName(OpsDataBridge.HINT_LOOP), false));
			if (hibernated(pc, serviceType, token, out)) {
				return;
			}
			String conf = null;
			if (replier != null && XiChild.getBoolean(out, ExpandedName.makeName(OpsDataBridge.HINT_SYNC_ACK), false)) {
				conf = replier.send(pc, (SyncReply) pc.getCheckedObject(XiChild.getString(out, ExpandedName
						.makeName(SyncReply.class.getName()))));
			}
			boolean end = XiChild.getBoolean(out, ExpandedName.makeName(OpsDataBridge.HINT_END), false);
			// a message that preProcessor ends (a duplicate that is eliminated) goes no further
			out = end ? out : invoke(pc, serviceType, "processor", token, Confirmation.class.getName(), conf);
			if (hibernated(pc, serviceType, token, out)) {
				return;
			}
			end |= XiChild.getBoolean(out, ExpandedName.makeName(OpsDataBridge.HINT_END), false);
			String ack = XiChild.getString(out, ExpandedName.makeName(IBMsgReplyContext.class.getName()));
			if (IBMSHService.class.getName().equals(serviceType) && ack != null
					&& XiChild.getBoolean(out, ExpandedName.makeName(OpsDataBridge.HINT_ASYNC_ACK), false)) {
				// the acknowledgment that the partner asked for (an MDN), sent through the outbound MSH service
				try {
					runService(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_OB, OrphanMsgErrorHandler.ORPHAN_PROP_SLOC_MSH,
							ack, "sCreateOBMSHService", OBMessageContext.class, null);
				} catch (Exception e) {
					TracerFactory.dft().error(e);
				}
			}
			if (IBBMHService.class.getName().equals(serviceType) && ack != null
					&& XiChild.getBoolean(out, ExpandedName.makeName(OpsDataBridge.HINT_ASYNC_ACK), false)) {
				// the BMH's own answer to the partner's message (a status response), sent by the MSH
				InterCompCommunicator.sSimulateBMHToMSHMessage((OBMessageContext) pc.getCheckedObject(ack));
			}
			String reply = null;
			if (OBBMHService.class.getName().equals(serviceType) && !end) {
				SyncReply sr = InterCompCommunicator.sSimulateBMHToMSHMessage((OBMessageContext) pc
						.getCheckedObject(ctxToken));
				reply = (sr == null) ? null : pc.checkinObject(sr);
			}
			// the outbound MSH's postProcessor takes the partner's answer to a send that an ended message never had
			boolean post = !end || !OBMSHService.class.getName().equals(serviceType);
			while (post) {
				out = invoke(pc, serviceType, "postProcessor", token, SyncReply.class.getName(), reply);
				post = XiChild.getBoolean(out, ExpandedName.makeName(OpsDataBridge.HINT_LOOP), false);
			}
			if (hibernated(pc, serviceType, token, out)) {
				return;
			}
			reply = XiChild.getString(out, ExpandedName.makeName(SyncReply.class.getName()));
			if (IBMSHService.class.getName().equals(serviceType) && !end
					&& !XiChild.getBoolean(out, ExpandedName.makeName(OpsDataBridge.HINT_END), false)) {
				InterCompCommunicator.sSimulateMSHToBMHMessage((IBMessageContext) pc.getCheckedObject(ctxToken));
			}
			if (replier != null && !replier.mReplied && reply != null) {
				replier.send(pc, (SyncReply) pc.getCheckedObject(reply));
			}
		} catch (Exception e) {
			// the error reply, under its own name or, for the outbound services, as the reply
			XiNode err = invoke(pc, serviceType, "errorProcessor", token, null, null);
			String reply = XiChild.getString(err, ExpandedName.makeName(ErrorReply.class.getName()));
			if (reply == null) {
				reply = XiChild.getString(err, ExpandedName.makeName(SyncReply.class.getName()));
			}
			if (replier != null && !replier.mReplied && reply != null) {
				replier.send(pc, (SyncReply) pc.getCheckedObject(reply));
			}
			throw e;
		} finally {
			invoke(pc, serviceType, "cleanup", token, null, null);
		}
	}

	/**
	 * When the operation's output asks to hibernate, the service's hibernate processor keeps the
	 * conversation for its reply and the job ends.
	 */
	private boolean hibernated(ProcessContext pc, String serviceType, String token, XiNode out) throws Exception {
		if (!XiChild.getBoolean(out, ExpandedName.makeName(OpsDataBridge.HINT_HYBERNATE), false)) {
			return false;
		}
		invoke(pc, serviceType, "hybernateProcessor", token, null, null);
		return true;
	}

	/** Partners' messages come in at the MSH, the private process's at the BMH */
	private static String sLocation(String dir) {
		return OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_IB.equals(dir) ? OrphanMsgErrorHandler.ORPHAN_PROP_SLOC_MSH
				: OrphanMsgErrorHandler.ORPHAN_PROP_SLOC_BMH;
	}

	/**
	 * @return the object element of the activity's output; an error output is handed to the orphan
	 *         error processor with the object the activity was given, and thrown
	 */
	private XiNode checked(ProcessContext pc, XiNode outDoc, String dir, String location, String opLocation,
			String dataToken) throws Exception {
		XiNode root = XiChild.getFirstChild(outDoc);
		String code = XiChild.getString(root, ExpandedName.makeName("errorCode"));
		if (code == null) {
			return XiChild.getFirstChild(root);
		}
		String msg = XiChild.getString(root, ExpandedName.makeName("errorMsg"));
		OrphanErrorProcessorActivity orphan = new OrphanErrorProcessorActivity();
		orphan.setConfigParms(sConfig(new String[] { "MsgDirection", dir, "ServiceLocation", location, "OpLocation",
				opLocation }), mRepo);
		orphan.getInputClass();
		eval(orphan, pc, sInput(ExpandedName.makeName("www.tibco.com/plugin/gateway/OrphanErrorProcessorActivityInput",
				"OrphanErrorProcessorInputRoot"), new String[] { "DATA", dataToken, "errorCode", code, "errorMsg", msg }));
		throw new GtwyRuntimeException(code, msg);
	}

	/**
	 * @param refName the element of an object the operation takes: the sender's confirmation for
	 *            processor, the reply for postProcessor
	 * @param ref the object's token; or null
	 * @return the root of the operation's output
	 */
	private XiNode invoke(ProcessContext pc, String serviceType, String op, String token, String refName, String ref)
			throws Exception {
		InvokeOperationActivity act;
		synchronized (mInvokeActivities) {
			act = (InvokeOperationActivity) mInvokeActivities.get(serviceType + "." + op);
			if (act == null) {
				act = new InvokeOperationActivity();
				act.setConfigParms(sConfig(new String[] { "ServiceType", serviceType, "OperationName", op }), mRepo);
				act.getInputClass();
				mInvokeActivities.put(serviceType + "." + op, act);
			}
		}
		return XiChild.getFirstChild(eval(act, pc, sInput(ExpandedName.makeName(
				"www.tibco.com/plugin/gateway/InvokeOperationActivityInput", "InvokeOperationInputRoot"),
				(ref == null) ? new String[] { serviceType, token } : new String[] { serviceType, token, refName, ref })));
	}

	// ---- what the engine does around every activity

	private static synchronized ProcessContext newJob(String name) {
		return new ProcessContext(sNextJobId++, name);
	}

	/**
	 * Runs the activity for the job; a pending activity is waited for, as the engine does.
	 */
	private static XiNode eval(Activity act, ProcessContext pc, XiNode input) throws Exception {
		ActivityController ac = new ActivityController(act, pc);
		pc.setActivityController(ac);
		XiNode out = act.eval(pc, input);
		if (ac.isPending()) {
			out = ac.waitForOutput(input);
		}
		return out;
	}

	private static XiNode sConfig(String[] nameValues) {
		return XiChild.getFirstChild(sInput(ExpandedName.makeName("config"), nameValues));
	}

	/** A document whose root holds one element per name/value pair */
	private static XiNode sInput(ExpandedName root, String[] nameValues) {
		XiNode doc = XiFactoryFactory.newInstance().createDocument();
		XiNode r = doc.appendElement(root);
		for (int i = 0; i < nameValues.length; i += 2) {
			XiChild.appendString(r, ExpandedName.makeName(nameValues[i]), nameValues[i + 1]);
		}
		return doc;
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private static byte[] sReadAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
