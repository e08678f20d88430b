package com.tibco.ax.gs.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.ipfilter.FilterMgrFactory;
import com.tibco.ax.fw.util.ipfilter.IFilterMgr;
import com.tibco.tibrv.TibrvMsg;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DMZ gateway server started by its main, on the store of the interior server started by
 * the launcher, listens on the repository's DMZ HTTP and HTTPS ports (HTTPS with its host key); a
 * partner's post to /dmz over either goes on the bus to the interior MSH, whose answer comes back
 * as the HTTP response; a get on a path of no application is handed on by the root context's
 * DefaultResourceApp to /dmz, which answers it. A post from an address that the repository's DMZ
 * IP filter refuses never reaches the interior.
 */
public class GatewayServerTest {

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	@Test
	public void partnersPostsReachTheInteriorOverHttpAndHttpsUnlessFiltered() throws Exception {
		File dir = sTmp.getRoot();
		File p12 = InteriorServerFixture.dmzKeyStore(dir);
		int httpPort = InteriorServerFixture.freePort(), httpsPort = InteriorServerFixture.freePort();
		InteriorServerFixture.server(dir, null, new Properties(), r -> {
			IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
			IHttpTransport http = (IHttpTransport) si.getDmzInfo().getTransportByName("HTTP");
			http.setEnabled(true);
			http.setPort(String.valueOf(httpPort));
			IHttpsTransport https = (IHttpsTransport) si.getDmzInfo().getTransportByName("HTTPS");
			https.setEnabled(true);
			https.setPort(String.valueOf(httpsPort));
			try (InputStream in = new FileInputStream(p12)) {
				https.setHostIdentity(si.getDmzInfo().addKey("dmz", in, "changeit"));
				// the DMZ lets in this machine's loopback address alone
				IFilterMgr filter = FilterMgrFactory.getFilterMgr(r, TracerFactory.getTracer());
				filter.setEnabled(true);
				filter.setDefaultPass(false);
				filter.addFilterEntry("127.0.0.1", "this machine");
				filter.save();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		BlockingQueue<TibrvMsg> relayed = InteriorServerFixture.listen("AX.BC.inst1." + InteriorServerFixture.DMZMSH_SUFFIX);
		Process dmz = InteriorServerFixture.dmz(dir, new Properties());
		try {
			HttpURLConnection c = null;
			for (int i = 0; c == null; i++) {
				try {
					c = post("http://localhost:" + httpPort);
				} catch (ConnectException notYet) {
					assertTrue("DMZ server ended: " + read(new File(dir, "dmz.log")), dmz.isAlive() && i < 240);
					Thread.sleep(250);
				}
			}
			assertEquals(200, c.getResponseCode());
			assertNotNull("the post goes from the DMZ to the MSH on the bus", relayed.poll(10, TimeUnit.SECONDS));
			// a path of no application: the root context's resource servlet hands it on to /dmz
			c = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/index.html").openConnection();
			assertEquals(200, c.getResponseCode());
			String page = new String(c.getInputStream().readAllBytes(), "UTF-8");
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
			HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
			assertEquals(200, post("https://localhost:" + httpsPort).getResponseCode());
			assertNotNull("the secure post goes to the MSH", relayed.poll(10, TimeUnit.SECONDS));
			// a post sent in chunks carries no Content-Length
			assertEquals(200, post("http://localhost:" + httpPort, true).getResponseCode());
			assertNotNull("the chunked post goes to the MSH", relayed.poll(10, TimeUnit.SECONDS));

			// a post from another loopback address, which the filter refuses
			Socket s = new Socket(InetAddress.getByName("localhost"), httpPort, InetAddress.getByName("127.0.0.2"), 0);
			try {
				s.getOutputStream().write(("POST /dmz/" + InteriorServerFixture.PROTOCOL + " HTTP/1.1\r\nHost: localhost\r\n"
						+ "Content-Length: " + InteriorServerFixture.PAYLOAD.length + "\r\n\r\n").getBytes("UTF-8"));
				s.getOutputStream().write(InteriorServerFixture.PAYLOAD);
				String answer = new String(s.getInputStream().readAllBytes(), "UTF-8");
				assertFalse(answer, answer.startsWith("HTTP/1.1 200"));
			} catch (IOException refused) {
				// the connection is closed without an answer
			} finally {
				s.close();
			}
			assertNull("a filtered post reached the interior", relayed.poll(3, TimeUnit.SECONDS));
		} finally {
			dmz.destroy();
			dmz.waitFor(30, TimeUnit.SECONDS);
		}
	}

	/** A partner's post of the fixture's payload to the server's /dmz application, with its user and password */
	private static HttpURLConnection post(String server) throws Exception {
		return post(server, false);
	}

	private static HttpURLConnection post(String server, boolean chunked) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server + "/dmz/" + InteriorServerFixture.PROTOCOL + "?fromTp="
				+ InteriorServerFixture.PARTNER + "&toTp=" + InteriorServerFixture.HOST).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		if (chunked) {
			c.setChunkedStreamingMode(4);
		}
		c.setRequestProperty("Content-Type", "application/xml");
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((InteriorServerFixture.PARTNER_USER
				+ ":" + InteriorServerFixture.PARTNER_PASSWORD).getBytes("UTF-8")));
		try (OutputStream out = c.getOutputStream()) {
			out.write(InteriorServerFixture.PAYLOAD);
		}
		return c;
	}

	private static String read(File f) throws IOException {
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}
}
