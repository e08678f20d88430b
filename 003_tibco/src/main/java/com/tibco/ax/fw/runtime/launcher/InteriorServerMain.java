package com.tibco.ax.fw.runtime.launcher;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSHService;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.runtime.poller.PollerFactory;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.BufferPoint;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.pe.plugin.Activity;
import com.tibco.pe.plugin.ActivityController;
import com.tibco.pe.plugin.PluginProperties;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.plugin.gateway.CreateMsgContextActivity;
import com.tibco.plugin.gateway.CreateServiceActivity;
import com.tibco.plugin.gateway.CreateTransportActivity;
import com.tibco.plugin.gateway.GatewayBootstrap;
import com.tibco.plugin.gateway.InvokeOperationActivity;
import com.tibco.plugin.gateway.PollerServiceActivity;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiFactoryFactory;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.io.ByteArrayOutputStream;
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
 * runtime), runs the active pollers through PollerServiceActivity, receives inbound HTTP and hands
 * each request through the gateway activities (create transport, message context, service, then
 * the service operations), and shuts down through GatewayBootstrap.
 * <p>
 * Usage: InteriorServerMain engine.properties. Launcher properties: launcher.http.host and
 * launcher.http.port (the inbound HTTP listener; no listener when the port is unset).
 */
public class InteriorServerMain {

	public static final String PROP_HTTP_HOST = "launcher.http.host";
	public static final String PROP_HTTP_PORT = "launcher.http.port";

	/** The inbound service operations, in the order the host's process runs them */
	private static final String[] IB_OPS = { "preProcessor", "processor", "postProcessor" };

	private static long sNextJobId = 1;

	private GatewayBootstrap mBootstrap;
	private HttpServer mHttpServer;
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
		mBootstrap = new GatewayBootstrap();
		mBootstrap.startup();
		startPollers();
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
		Poller[] pollers = PollerFactory.sFetchPollersToStop();
		for (int i = 0; i < pollers.length; i++) {
			pollers[i].cleanup();
		}
		mBootstrap.shutdown();
	}

	// ---- pollers: one job a poller, calling pollEvent until it answers -1

	private void startPollers() throws Exception {
		ProcessContext pc = newJob("PollerStarter");
		Poller[] pollers = PollerFactory.sFetchActivePollers(RuntimeBootstrap.sIsDMZComponent(),
				RuntimeBootstrap.sIsMSHComponent(), RuntimeBootstrap.sIsBMHComponent(), pc.getId(), pc.getName());
		for (int i = 0; i < pollers.length; i++) {
			final Poller poller = pollers[i];
			final PollerServiceActivity act = new PollerServiceActivity();
			act.setConfigParms(sConfig(new String[] { "operation", "pollEvent(java.lang.Long,java.lang.String)" }), null);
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
		XiChild.appendString(td, ExpandedName.makeName("Command"), enc(ex.getRequestMethod()));
		XiChild.appendString(td, ExpandedName.makeName("QueryString"), enc(query == null ? "" : query));
		XiChild.appendString(td, ExpandedName.makeName("HTTPVersion"), enc(version));
		XiChild.appendString(td, ExpandedName.makeName("Header"), header.toString());
		BufferPoint content = new BufferPoint(sReadAll(ex.getRequestBody()));

		CreateTransportActivity ct = new CreateTransportActivity();
		ct.setConfigParms(sConfig(new String[] { "TransportName", "sCreateInboundTransport" }), null);
		ct.getInputClass();
		String token = sFirstToken(eval(ct, pc, sInput(ExpandedName.makeName(
				"www.tibco.com/plugin/gateway/CreateTransportInput", "CreateTransportInputRoot"), new String[] {
				String.class.getName(), "HTTP", Object.class.getName(), pc.checkinObject(raw),
				BufferPoint.class.getName(), pc.checkinObject(content) })));

		CreateMsgContextActivity cm = new CreateMsgContextActivity();
		cm.setConfigParms(sConfig(new String[] { "MsgContextName", "sCreateIBMessageContext" }), null);
		cm.getInputClass();
		token = sFirstToken(eval(cm, pc, sInput(ExpandedName.makeName(
				"www.tibco.com/plugin/gateway/CreateMsgContextInput", "CreateMsgContextInputRoot"), new String[] {
				"com.tibco.ax.fw.runtime.inbound.transport.GatewayTransport", token })));

		CreateServiceActivity cs = new CreateServiceActivity();
		cs.setConfigParms(sConfig(new String[] { "ServiceName", "sCreateIBMSHService" }), null);
		cs.getInputClass();
		XiNode out = XiChild.getFirstChild(eval(cs, pc, sInput(ExpandedName.makeName(
				"www.tibco.com/plugin/gateway/CreateServiceInput", "CreateServiceInputRoot"), new String[] {
				"com.tibco.ax.fw.runtime.inbound.impl.IBMessageContext", token })));
		XiNode svc = XiChild.getFirstChild(out);
		String serviceType = svc.getName().getLocalName();
		token = svc.getStringValue();

		AbstractService service = (AbstractService) pc.getCheckedObject(token);
		try {
			for (int i = 0; i < IB_OPS.length; i++) {
				invoke(pc, serviceType, IB_OPS[i], token);
			}
		} catch (Exception e) {
			invoke(pc, serviceType, "errorProcessor", token);
			throw e;
		} finally {
			invoke(pc, serviceType, "cleanup", token);
		}
		return (service instanceof IBMSHService) ? ((IBMSHService) service).getSyncReply() : null;
	}

	private void invoke(ProcessContext pc, String serviceType, String op, String token) throws Exception {
		InvokeOperationActivity act;
		synchronized (mInvokeActivities) {
			act = (InvokeOperationActivity) mInvokeActivities.get(serviceType + "." + op);
			if (act == null) {
				act = new InvokeOperationActivity();
				act.setConfigParms(sConfig(new String[] { "ServiceType", serviceType, "OperationName", op }), null);
				mInvokeActivities.put(serviceType + "." + op, act);
			}
		}
		eval(act, pc, sInput(ExpandedName.makeName("www.tibco.com/plugin/gateway/InvokeOperationInput",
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

	/** @return the first object token of the activity's output root */
	private static String sFirstToken(XiNode outDoc) {
		return XiChild.getFirstChild(XiChild.getFirstChild(outDoc)).getStringValue();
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
