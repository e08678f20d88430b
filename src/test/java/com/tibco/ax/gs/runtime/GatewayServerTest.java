package com.tibco.ax.gs.runtime;

import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.ResourceFactory;
import com.tibco.ax.fw.runtime.web.ServletHttpTransport;
import com.tibco.ax.fw.util.ipfilter.IFilterMgr;
import com.tibco.ax.fw.webengine.dmz.DMZConfig;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J02: the DMZ gateway server started on an installed repository listens on the repository's DMZ
 * HTTP and HTTPS ports; a post to /dmz goes through AppBase, DMZGateway and DMZListener onto the
 * bus towards the interior (here a bus listener in the interior host's place), and the interior's
 * reply comes back as the HTTP response; a get on a path of no application is handed on by the
 * root context's DefaultResourceApp to /dmz, which answers it. A request from an address the DMZ
 * filter refuses never reaches the interior. The hosted SFTP and FTP daemons of its enabled SFTPD and
 * FTPSD transports listen; daemons of other modules and unknown names are reported.
 */
public class GatewayServerTest {
	static final String URL = "jdbc:hsqldb:mem:gwserver;hsqldb.write_delay=false;hsqldb.tx=mvcc";

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	private static GatewayServer sServer;
	private static TibrvRvdTransport sInterior;
	private static TibrvQueue sQueue;
	private static int sHttpPort;
	private static int sHttpsPort;
	private static int sSftpPort;
	private static int sFtpPort;
	private static final AtomicInteger sReceived = new AtomicInteger();

	@BeforeClass
	public static void setUp() throws Exception {
		// the product installed as InstallBC.main does it
		File dir = sTmp.getRoot();
		InteriorServerFixture.install(URL, dir);

		// the DMZ's HTTP and HTTPS transports, the latter with a server key
		File p12 = new File(dir, "dmz.p12");
		Process kt = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"dmz", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", p12.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").start();
		assertEquals(0, kt.waitFor());
		IRepository r = ConfigurationRepository.dft().openForEdit(null);
		IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
		IHttpTransport http = (IHttpTransport) si.getDmzInfo().getTransportByName("HTTP");
		http.setEnabled(true);
		http.setPort(String.valueOf(sHttpPort = freePort()));
		IHttpsTransport https = (IHttpsTransport) si.getDmzInfo().getTransportByName("HTTPS");
		try (InputStream in = new FileInputStream(p12)) {
			https.setHostIdentity(si.getDmzInfo().addKey("dmz", in, "changeit"));
		}
		https.setEnabled(true);
		https.setPort(String.valueOf(sHttpsPort = freePort()));
		si.getDmzInfo().getTransportByName("SFTPD").setEnabled(true);
		si.getDmzInfo().getTransportByName("FTPSD").setEnabled(true);
		r.apply();
		r.close();
		ConfigurationRepository.finz();

		int busPort = freePort();
		Properties engine = new Properties();
		engine.setProperty("gatewayProperties/server/installationName", "inst1");
		engine.setProperty("gatewayProperties/server/prefix", "AX.BC");
		engine.setProperty("gatewayProperties/server/bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
		engine.setProperty("gatewayProperties/server/bc.repo.db.url", URL);
		engine.setProperty("gatewayProperties/server/bc.repo.db.user", "SA");
		engine.setProperty("gatewayProperties/server/bc.repo.db.password", "");
		engine.setProperty("gatewayProperties/transports/Intercomponent/dmzmsh/message-ssuffix", "DMZMSH");
		engine.setProperty("gatewayProperties/transports/Intercomponent/dmz/service", "7600");
		engine.setProperty("gatewayProperties/transports/Intercomponent/dmz/daemon", "tcp:" + busPort);
		engine.setProperty(GatewayServer.PROP_HOME, sTmp.newFolder("gs").getPath());
		engine.setProperty("gs.daemon.SFTPD.port", String.valueOf(sSftpPort = freePort()));
		engine.setProperty("gs.daemon.FTPD.port", String.valueOf(sFtpPort = freePort()));
		sServer = new GatewayServer(engine);
		sServer.start();

		// the interior's part: answers each DMZ message with what its transport carried
		sInterior = new TibrvRvdTransport("7600", null, "tcp:" + busPort);
		sQueue = new TibrvQueue();
		new TibrvListener(sQueue, new TibrvMsgCallback() {
			public void onMsg(TibrvListener l, TibrvMsg msg) {
				sReceived.incrementAndGet();
				try {
					ServletHttpTransport t = (ServletHttpTransport) new ObjectInputStream(
							new ByteArrayInputStream((byte[]) msg.get("gatewaytransport"))).readObject();
					SyncReply sr = new SyncReply("200", "OK", (String) msg.get("dmz-closure"), new Hashtable());
					sr.setReplyMsg(t.getType() + " " + t.getBusinessProtocol() + " "
							+ new String(t.getMessage().getMsgAsBytes(), "UTF-8"));
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					ObjectOutputStream oos = new ObjectOutputStream(bos);
					oos.writeObject(sr);
					oos.close();
					TibrvMsg reply = new TibrvMsg();
					reply.add("syncReply", bos.toByteArray());
					reply.setSendSubject(msg.getReplySubject());
					sInterior.send(reply);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, sInterior, "AX.BC.inst1.DMZMSH", null);
		new TibrvDispatcher(sQueue);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (sQueue != null) {
			sQueue.destroy();
		}
		if (sInterior != null) {
			sInterior.destroy();
		}
		if (sServer != null) {
			sServer.stop();
		}
	}

	@Test
	public void hostedDaemonsOfTheEnabledTransportsListen() throws Exception {
		try (java.net.Socket s = new java.net.Socket("localhost", sSftpPort)) {
			String banner = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), "US-ASCII")).readLine();
			assertTrue(banner, banner.startsWith("SSH-2.0-"));
		}
		// the FTP daemon of the DMZ's FTPSD transport
		try (java.net.Socket s = new java.net.Socket("localhost", sFtpPort)) {
			String banner = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), "US-ASCII")).readLine();
			assertTrue(banner, banner.startsWith("220"));
		}
		// the daemons of other modules and unknown names are reported
		for (String type : new String[] { "PX", "TCM", "sftpd", null }) {
			try {
				ResourceFactory.createDaemon(type);
				fail(type + " created");
			} catch (DaemonException expected) {
			}
		}
	}

	@Test
	public void postsOverHttpAndHttpsReachInteriorAndReplyComesBack() throws Exception {
		sReceived.set(0);
		HttpURLConnection c = post("http://localhost:" + sHttpPort, "hello interior");
		assertEquals(200, c.getResponseCode());
		assertEquals("HTTP AS2 hello interior", read(c.getInputStream()));
		// a path of no application: the root context's resource servlet hands it on to /dmz
		c = (HttpURLConnection) new URL("http://localhost:" + sHttpPort + "/index.html").openConnection();
		assertEquals(200, c.getResponseCode());
		String page = read(c.getInputStream());
		assertTrue(page, page.contains("Service requested"));

		SSLContext ssl = SSLContext.getInstance("TLSv1.2");
		ssl.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String host, SSLSession session) {
				return true;
			}
		});
		c = post("https://localhost:" + sHttpsPort, "secured");
		assertEquals(200, c.getResponseCode());
		assertEquals("HTTPS AS2 secured", read(c.getInputStream()));
		assertEquals(2, sReceived.get());
	}

	@Test
	public void filteredAddressRefused() throws Exception {
		sReceived.set(0);
		IFilterMgr filter = ((DMZConfig) sServer.getWebEngine().getEnvironment().getConfigInstance()).getFilterMgr();
		filter.setEnabled(true);
		filter.setDefaultPass(false);
		try {
			assertTrue(post("http://localhost:" + sHttpPort, "from a filtered address").getResponseCode() != 200);
		} catch (IOException refused) {
			// the connection is closed without an answer
		} finally {
			filter.setEnabled(false);
		}
		assertEquals(0, sReceived.get());
	}

	private static HttpURLConnection post(String server, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server + "/dmz/AS2").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/plain");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		return c;
	}

	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			bos.write(buf, 0, n);
		}
		return new String(bos.toByteArray(), "UTF-8");
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}
}
