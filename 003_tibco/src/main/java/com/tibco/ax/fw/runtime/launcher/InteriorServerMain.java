package com.tibco.ax.fw.runtime.launcher;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;
import com.tibco.ax.fw.runtime.impl.OrphanMsgErrorHandler;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext;
import com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport;
import com.tibco.ax.fw.runtime.outbound.impl.OBMessageContext;
import com.tibco.ax.fw.runtime.outbound.transport.BoTransport;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerFactory;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferPoint;
import com.tibco.ax.fw.util.ILock;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.Activity;
import com.tibco.pe.plugin.ActivityController;
import com.tibco.pe.plugin.EventContext;
import com.tibco.pe.plugin.PluginProperties;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.plugin.gateway.CreateMsgContextActivity;
import com.tibco.plugin.gateway.CreateServiceActivity;
import com.tibco.plugin.gateway.CreateTransportActivity;
import com.tibco.plugin.gateway.FaultToleranceActivity;
import com.tibco.plugin.gateway.GatewayBootstrap;
import com.tibco.plugin.gateway.InvokeOperationActivity;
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The host's part of the interior server, in place of the integration engine that normally loads
 * the gateway plug-in: reads the engine properties, builds GatewayBootstrap (which initialises the
 * runtime), holds the fault tolerance lock when asked to, runs the active pollers through
 * PollerServiceActivity, receives inbound HTTP and the private process's requests from the bus and
 * hands each through the gateway activities (create transport, message context, service, then
 * the service operations; a creation error to the orphan error processor), and shuts down through
 * GatewayBootstrap.
 * <p>
 * Usage: InteriorServerMain engine.properties. Launcher properties: launcher.http.host and
 * launcher.http.port (the inbound HTTP listener; no listener when the port is unset),
 * launcher.bus.daemon and launcher.bus.service (the bus intake; none when the daemon is unset),
 * launcher.ft.expirySeconds and launcher.ft.waitSeconds (the fault tolerance lock; none when the
 * expiry is unset).
 */
public class InteriorServerMain {

	public static final String PROP_HTTP_HOST = "launcher.http.host";
	public static final String PROP_HTTP_PORT = "launcher.http.port";
	/** The bus daemon ("tcp:port") and service on which the private process sends its requests */
	public static final String PROP_BUS_DAEMON = "launcher.bus.daemon";
	public static final String PROP_BUS_SERVICE = "launcher.bus.service";
	/** Lock expiry and retry wait, in seconds, of the fault tolerance process; none when unset */
	public static final String PROP_FT_EXPIRY = "launcher.ft.expirySeconds";
	public static final String PROP_FT_WAIT = "launcher.ft.waitSeconds";

	/** The service operations, in the order the host's process runs them */
	private static final String[] SERVICE_OPS = { "preProcessor", "processor", "postProcessor" };

	private static long sNextJobId = 1;

	private GatewayBootstrap mBootstrap;
	/** The project the activities are configured from: the working directory */
	private RepoAgent mRepo;
	private HttpServer mHttpServer;
	private TibrvRvdTransport mBus;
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
		PluginProperties.setProperties(engineProps);
		mRepo = new RepoAgent(new File("."), "interior", true, engineProps, null);
		mBootstrap = new GatewayBootstrap();
		mBootstrap.startup();
		String expiry = PluginProperties.getProperty(PROP_FT_EXPIRY);
		if (expiry != null) {
			holdLock(expiry.trim(), String.valueOf(PluginProperties.getInt(PROP_FT_WAIT, 10)));
		}
		startPollers();
		String daemon = PluginProperties.getProperty(PROP_BUS_DAEMON);
		if (daemon != null) {
			mBus = new TibrvRvdTransport(PluginProperties.getProperty(PROP_BUS_SERVICE), null, daemon);
			TibrvQueue queue = new TibrvQueue();
			new TibrvListener(queue, new TibrvMsgCallback() {
				public void onMsg(TibrvListener listener, TibrvMsg msg) {
					receive(msg);
				}
			}, mBus, RuntimeBootstrap.sGetServerPrefix() + "." + RuntimeBootstrap.sGetServerName() + ".*.INITIATOR.REQUEST",
					null);
			new TibrvDispatcher(queue);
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
		if (mBus != null) {
			mBus.destroy();
		}
		Poller[] pollers = PollerFactory.sFetchPollersToStop();
		for (int i = 0; i < pollers.length; i++) {
			pollers[i].cleanup();
		}
		mBootstrap.shutdown();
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
				stop();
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

	// ---- inbound HTTP: one job a request

	class InboundHandler implements HttpHandler {
		public void handle(HttpExchange ex) {
			int status = 500;
			byte[] reply = new byte[0];
			try {
				SyncReply sr = receive(ex);
				status = 200;
				if (sr != null) {
					status = Integer.parseInt(sr.getStatusCode());
					Iterator it = sr.getReplyHeaders().entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry e = (Map.Entry) it.next();
						ex.getResponseHeaders().add(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
					}
					if (sr.getReplyMsg() != null) {
						reply = sr.getReplyMsg().getMsgAsBytes();
					}
				}
			} catch (Exception e) {
				TracerFactory.dft().error(e);
				reply = String.valueOf(e.getMessage()).getBytes();
			}
			try {
				ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
				if (reply.length > 0) {
					OutputStream os = ex.getResponseBody();
					os.write(reply);
					os.close();
				}
			} catch (Exception e) {
				TracerFactory.dft().error(e);
			} finally {
				ex.close();
			}
		}
	}

	/**
	 * Hands one request through the gateway activities and the inbound service operations.
	 * 
	 * @return the service's synchronous reply, or null
	 */
	SyncReply receive(HttpExchange ex) throws Exception {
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
		BufferPoint content = new BufferPoint(sReadAll(ex.getRequestBody()));

		AbstractService service = runJob(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_IB,
				header.substring(0, header.indexOf("\r")), "sCreateInboundTransport", new String[] {
						String.class.getName(), "HTTP", Object.class.getName(), pc.checkinObject(raw),
						BufferPoint.class.getName(), pc.checkinObject(content) }, "sCreateIBMessageContext",
				GatewayTransport.class, "sCreateIBMSHService", IBMessageContext.class);
		return (service instanceof IBMSHService) ? ((IBMSHService) service).getSyncReply() : null;
	}

	/**
	 * A request of the private process from the bus, handed through the gateway activities to the
	 * outbound back office service.
	 */
	void receive(TibrvMsg msg) {
		ProcessContext pc = newJob("RVReceiver");
		pc.addEventContext(new EventContext() {
		});
		try {
			runJob(pc, OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_OB, msg.getSendSubject(), "sCreateRVBoTransport",
					new String[] { "boolean", "true", Object.class.getName(), pc.checkinObject(msg.getAsBytes()),
							String.class.getName(), msg.getSendSubject() }, "sCreateOBMessageContext",
					BoTransport.class, "sCreateOBBMHService", OBMessageContext.class);
		} catch (Exception e) {
			TracerFactory.dft().error(e);
		}
	}

	/**
	 * One job of the host's receiving process: the transport, its message context and its service
	 * through the gateway activities, then the service operations. An error that a creating
	 * activity answers goes to the orphan error processor and ends the job.
	 */
	private AbstractService runJob(ProcessContext pc, String dir, String source, String transportOp,
			String[] transportInput, String contextOp, Class transportType, String serviceOp, Class contextType)
			throws Exception {
		// partners' messages come in at the MSH, the private process's at the BMH
		String location = OrphanMsgErrorHandler.ORPHAN_PROP_MSGDIR_IB.equals(dir) ? OrphanMsgErrorHandler.ORPHAN_PROP_SLOC_MSH
				: OrphanMsgErrorHandler.ORPHAN_PROP_SLOC_BMH;
		CreateTransportActivity ct = new CreateTransportActivity();
		ct.setConfigParms(sConfig(new String[] { "TransportName", transportOp }), mRepo);
		ct.getInputClass();
		String token = checked(pc, eval(ct, pc, sInput(ExpandedName.makeName(
				"www.tibco.com/plugin/gateway/CreateTransportInput", "CreateTransportInputRoot"), transportInput)), dir,
				location, OrphanMsgErrorHandler.ORPHAN_PROP_OPLOC_CR_TR, pc.checkinObject(source)).getStringValue();

		CreateMsgContextActivity cm = new CreateMsgContextActivity();
		cm.setConfigParms(sConfig(new String[] { "MsgContextName", contextOp }), mRepo);
		cm.getInputClass();
		String ctxToken = checked(pc, eval(cm, pc, sInput(ExpandedName.makeName(
				"www.tibco.com/plugin/gateway/CreateMsgContextActivityInput", "CreateMsgContextInputRoot"),
				new String[] { transportType.getName(), token })), dir, location,
				OrphanMsgErrorHandler.ORPHAN_PROP_OPLOC_CR_MSGCNTXT, token).getStringValue();

		CreateServiceActivity cs = new CreateServiceActivity();
		cs.setConfigParms(sConfig(new String[] { "ServiceName", serviceOp }), mRepo);
		cs.getInputClass();
		XiNode svc = checked(pc, eval(cs, pc, sInput(ExpandedName.makeName(
				"www.tibco.com/plugin/gateway/CreateServiceActivityInput", "CreateServiceInputRoot"), new String[] {
				contextType.getName(), ctxToken })), dir, location, OrphanMsgErrorHandler.ORPHAN_PROP_OPLOC_CR_SERVICE,
				ctxToken);
		String serviceType = svc.getName().getLocalName();
		token = svc.getStringValue();

		AbstractService service = (AbstractService) pc.getCheckedObject(token);
		try {
			for (int i = 0; i < SERVICE_OPS.length; i++) {
				invoke(pc, serviceType, SERVICE_OPS[i], token);
			}
		} catch (Exception e) {
			invoke(pc, serviceType, "errorProcessor", token);
			throw e;
		} finally {
			invoke(pc, serviceType, "cleanup", token);
		}
		return service;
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

	private void invoke(ProcessContext pc, String serviceType, String op, String token) throws Exception {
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
		eval(act, pc, sInput(ExpandedName.makeName("www.tibco.com/plugin/gateway/InvokeOperationActivityInput",
				"InvokeOperationInputRoot"), new String[] { serviceType, token }));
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
