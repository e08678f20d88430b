package com.tibco.ax.fw.runtime.transport.daemons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.runtime.auth.AuthScheme;
import com.tibco.ax.fw.runtime.auth.props.AuthProps;
import com.tibco.ax.fw.runtime.auth.props.TwoFactorAuthProps;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.Action;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.DaemonConfig;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.IDaemon;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.ConfigParam;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.impl.BcEvent;
import com.tibco.ax.fw.runtime.transport.daemons.impl.DirEntryImpl;
import com.tibco.ax.fw.runtime.transport.daemons.impl.DirImpl;
import com.tibco.ax.fw.runtime.transport.daemons.impl.FileImpl;
import com.tibco.ax.fw.runtime.transport.dmzrv.DmzRv;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.webengine.app.AppEnv;
import com.tibco.ax.fw.webengine.app.AppProp;
import com.tibco.ax.fw.webengine.app.IDeploymentInfo;
import com.tibco.ax.fw.webengine.app.IWebRequest;
import com.tibco.ax.fw.webengine.app.WebEngine;
import com.tibco.ax.fw.webengine.ddtp.DDTPListener;
import com.tibco.ax.fw.webengine.dmz.DMZConfig;
import com.tibco.plugin.runtime.om.transport.gateway.OmFileDaemonTransport;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J16: partners log in to the hosted SFTP and FTP daemons that ResourceFactory.createDaemon
 * builds on the DMZ, put and get files of their virtual file system and are refused with a wrong
 * password. The daemons post their events over the DMZ-to-MSH bus; the interior's side is played
 * here by a listener on that subject, which checks the password of the log-on transport, answers
 * look-ups from a map, keeps what is put, and streams gets back through the DDTP tunnel.
 */
public class HostedFileDaemonsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static final String PASSWORD = "s3cret";
	private static final BCTrace TRACE = TracerFactory.getTracer();

	/** The partner's files on the interior: path to content */
	private static final Map<String, byte[]> FILES = new ConcurrentHashMap<String, byte[]>();
	private static final Map<String, Action> ACTIONS = new ConcurrentHashMap<String, Action>();

	private static DmzRv sRv;
	private static DDTPListener sTunnels;
	private static TibrvQueue sQueue;

	/** Answers every getter with an empty value, a proxy for interfaces, or the home directory. */
	private static class Empty implements InvocationHandler {
		public Object invoke(Object proxy, Method m, Object[] args) {
			Class<?> t = m.getReturnType();
			if (t == boolean.class) return false;
			if (t == int.class || t == long.class) return 0;
			if (t == Map.class) return new HashMap<Object, Object>();
			if (t == String.class) return m.getName().endsWith("Dir") ? tmp.getRoot().getPath() : null;
			if (t.isInterface()) return proxy(t, this);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> c, InvocationHandler h) {
		return (T) Proxy.newProxyInstance(HostedFileDaemonsTest.class.getClassLoader(), new Class[] { c }, h);
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		try {
			return s.getLocalPort();
		} finally {
			s.close();
		}
	}

	@BeforeClass
	public static void startDmz() throws Exception {
		final String daemon = "tcp:" + freePort();
		sRv = new DmzRv(proxy(ITibrvTransport.class, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a) {
				return m.getName().equals("getDaemon") ? daemon : null;
			}
		}), "AX.BC.test.DMZMSH");
		// what RuntimeBootstrap.sInit sets up on the DMZ
		Field f = RuntimeBootstrap.class.getDeclaredField("sDmzRv");
		f.setAccessible(true);
		f.set(null, sRv);
		java.lang.reflect.Constructor<RuntimeBootstrap> c = RuntimeBootstrap.class.getDeclaredConstructor();
		c.setAccessible(true);
		f = RuntimeBootstrap.class.getDeclaredField("sInstance");
		f.setAccessible(true);
		f.set(null, c.newInstance());

		FILES.put("/outbox/order.xml", "<order id=\"7\"/>".getBytes("UTF-8"));
		sQueue = new TibrvQueue();
		new TibrvListener(sQueue, new Interior(), sRv.getTransport(), sRv.getDmzMshSubject(null), null);
		new TibrvDispatcher(sQueue);

		IRepository repo = proxy(IRepository.class, new Empty());
		DMZConfig cfg = new DMZConfig(repo, null, sRv, TRACE);
		sTunnels = new DDTPListener(tmp.getRoot().getPath(), TRACE, new AppProp("/ddtp", "ddtp", null, new HashMap<String, String>()));
		cfg.setTunnelProvider(sTunnels);
		AppEnv env = new AppEnv(cfg, proxy(IDeploymentInfo.class, new Empty()), "localhost",
				InetAddress.getLoopbackAddress(), new ArrayList<AppProp>(), TRACE);
		ResourceFactory.setProviderSupport(new WebEngine(env));
	}

	@AfterClass
	public static void stopDmz() {
		sQueue.destroy();
		sRv.destroy();
	}

	private static IDaemon startDaemon(String type, Integer ddtpThresholdKB) throws Exception {
		IDaemon d = ResourceFactory.createDaemon(type);
		DaemonConfig cfg = new DaemonConfig(0, InetAddress.getLoopbackAddress());
		cfg.setTrace(TRACE);
		// uploads under the threshold travel in the event, the others and all downloads through the tunnel
		Map<String, Object> params = new HashMap<String, Object>();
		if (ddtpThresholdKB != null) {
			params.put("Advanced.ddtpThreshold", ddtpThresholdKB);
		}
		cfg.setParamsfromGS(new ConfigParam<Object>(params));
		d.configure(cfg);
		d.start();
		return d;
	}

	private static int port(IDaemon d) throws Exception {
		return (Integer) d.getClass().getMethod("getPort").invoke(d);
	}

	@Test
	public void sftpPartnerPutsAndGetsFilesAndIsRefusedWithWrongPassword() throws Exception {
		IDaemon d = startDaemon("SFTPD", 64);
		try {
			JSch jsch = new JSch();
			Session bad = jsch.getSession("partner1", "127.0.0.1", port(d));
			bad.setPassword("wrong");
			bad.setConfig("StrictHostKeyChecking", "no");
			try {
				bad.connect(10000);
				fail("logged in with a wrong password");
			} catch (JSchException expected) {
				assertTrue(expected.getMessage(), expected.getMessage().contains("Auth fail"));
			}

			Session s = jsch.getSession("partner1", "127.0.0.1", port(d));
			s.setPassword(PASSWORD);
			s.setConfig("StrictHostKeyChecking", "no");
			s.connect(10000);
			ChannelSftp sftp = (ChannelSftp) s.openChannel("sftp");
			sftp.connect(10000);
			byte[] invoice = "invoice 42".getBytes("UTF-8");
			sftp.put(new ByteArrayInputStream(invoice), "/inbox/invoice.txt");
			assertArrayEquals(invoice, FILES.get("/inbox/invoice.txt"));

			ByteArrayOutputStream got = new ByteArrayOutputStream();
			sftp.get("/outbox/order.xml", got);
			assertArrayEquals(FILES.get("/outbox/order.xml"), got.toByteArray());
			try {
				sftp.get("/outbox/none.xml", new ByteArrayOutputStream());
				fail("got a file the interior does not have");
			} catch (SftpException expected) {
			}
			sftp.disconnect();
			s.disconnect();
		} finally {
			d.stop();
		}
	}

	@Test
	public void ftpPartnerPutsAndGetsFilesAndIsRefusedWithWrongPassword() throws Exception {
		IDaemon d = startDaemon("FTPD", null);
		try {
			FTPClient ftp = new FTPClient();
			ftp.connect("127.0.0.1", port(d));
			assertFalse(ftp.login("partner2", "wrong"));
			assertTrue(ftp.login("partner2", PASSWORD));
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			byte[] asn = "ship notice".getBytes("UTF-8");
			assertTrue(ftp.storeFile("/inbox/asn.txt", new ByteArrayInputStream(asn)));
			for (int i = 0; i < 100 && FILES.get("/inbox/asn.txt") == null; i++) {
				Thread.sleep(50);
			}
			assertArrayEquals(asn, FILES.get("/inbox/asn.txt"));

			ByteArrayOutputStream got = new ByteArrayOutputStream();
			assertTrue(ftp.retrieveFile("/outbox/order.xml", got));
			assertArrayEquals(FILES.get("/outbox/order.xml"), got.toByteArray());
			ftp.logout();
			ftp.disconnect();
			for (int i = 0; i < 100 && ACTIONS.get("partner2") != Action.LOGOUT; i++) {
				Thread.sleep(50);
			}
			assertEquals(Action.LOGOUT, ACTIONS.get("partner2"));
		} finally {
			d.stop();
		}
	}

	@Test
	public void daemonsOfOtherModulesAndUnknownNamesAreReported() {
		for (String type : new String[] { "PX", "TCM", "sftpd", null }) {
			try {
				ResourceFactory.createDaemon(type);
				fail(type + " created");
			} catch (DaemonException expected) {
			}
		}
	}

	/** The interior's side of the DMZ-to-MSH bus for the daemons' events. */
	private static class Interior implements TibrvMsgCallback {
		public void onMsg(TibrvListener l, TibrvMsg m) {
			try {
				if (m.get("gatewaytransport") == null) {
					return; // a confirmation
				}
				OmFileDaemonTransport t = (OmFileDaemonTransport) new ObjectInputStream(
						new ByteArrayInputStream((byte[]) m.get("gatewaytransport"))).readObject();
				BcEvent e = t.getEvent();
				ACTIONS.put(e.getUser(), e.getAction());
				SyncReply r = new SyncReply("200", "OK", (String) null, null);
				Object answer = null;
				if (e.getAction() == Action.SSH_LOGON_PWD) {
					AuthProps ap = t.getAuthProps(AuthScheme.AUTH_USERPWD);
					answer = PASSWORD.equals(((TwoFactorAuthProps) ap).getPassword()) ? "session-" + e.getUser() : null;
				} else if (e.getAction() == Action.GETATT) {
					answer = entry((String) e.getParams());
				} else if (e.getAction() == Action.PUT_FILE) {
					FileImpl f = (FileImpl) e.getParams();
					FILES.put(f.getAbsolutePath(), f.getPayload() != null ? (byte[]) f.getPayload() : consume(e.getId()));
				} else if (e.getAction() == Action.GET_FILE) {
					FileImpl f = (FileImpl) e.getParams();
					answer = entry(f.getAbsolutePath());
					produce(e.getId(), FILES.get(f.getAbsolutePath()));
				}
				if (answer == null && e.getAction() != Action.PUT_FILE && e.getAction() != Action.LOGOUT) {
					r = new SyncReply("401", "Not found", (String) null, null);
				} else {
					r.setReplyMsg(new MessageData(answer));
				}
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				ObjectOutputStream o = new ObjectOutputStream(b);
				o.writeObject(r);
				o.close();
				TibrvMsg reply = new TibrvMsg();
				reply.add("syncReply", b.toByteArray());
				reply.setSendSubject(m.getReplySubject());
				sRv.getTransport().send(reply);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}

		private static DirEntryImpl entry(String path) throws DaemonException {
			if (path.equals("/inbox") || path.equals("/outbox")) {
				return new DirImpl(path.substring(1), null, null);
			}
			byte[] content = FILES.get(path);
			if (content == null) {
				return null;
			}
			FileImpl f = new FileImpl(path.substring(path.lastIndexOf('/') + 1), content.length, null, null);
			f.setAbsolutePath(path);
			return f;
		}

		/** Reads an upload from the tunnel as the interior's DDTP client does. */
		private static byte[] consume(String id) throws Exception {
			final ByteArrayOutputStream b = new ByteArrayOutputStream();
			sTunnels.getHeader(request(id, null, new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] a) throws Exception {
					InputStream in = (InputStream) a[3];
					for (int c; (c = in.read()) >= 0;) {
						b.write(c);
					}
					return null;
				}
			}));
			return b.toByteArray();
		}

		private static IWebRequest request(final String id, final byte[] content, final InvocationHandler reply) {
			final Hashtable<String, String> headers = new Hashtable<String, String>();
			return proxy(IWebRequest.class, new InvocationHandler() {
				public Object invoke(Object p, Method m, Object[] a) throws Throwable {
					String n = m.getName();
					if (n.equals("getAppUri")) return "/" + id;
					if (n.equals("getHeaders")) return headers;
					if (n.equals("getInputStream")) return new ByteArrayInputStream(content);
					if (n.equals("getContentLength")) return content == null ? 0L : (long) content.length;
					if (n.equals("sendReply") && a.length == 5 && reply != null) return reply.invoke(p, m, a);
					return m.getReturnType() == boolean.class ? false : null;
				}
			});
		}

		/** Posts the content into the tunnel as the interior's DDTP client does. */
		private static void produce(final String id, final byte[] content) {
			if (content == null) {
				return;
			}
			new Thread() {
				public void run() {
					try {
						while (sTunnels.getTunnel(id) == null) {
							Thread.sleep(10);
						}
						sTunnels.getData(request(id, content, null));
					} catch (Exception x) {
						x.printStackTrace();
					}
				}
			}.start();
		}
	}
}
