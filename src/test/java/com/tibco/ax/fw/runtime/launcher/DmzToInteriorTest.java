package com.tibco.ax.fw.runtime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IServerInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J02 to J01: a partner's post to the DMZ gateway server goes over the bus to the interior server
 * started by the launcher, which hands it through the gateway activities to the inbound service
 * (authenticated, from the partner to the host); the service's synchronous reply comes back over
 * the bus as the DMZ's HTTP response, and the DMZ confirms it. The interior runs in this JVM on
 * InteriorServerFixture's store, which a database server shares with the DMZ server's own process.
 */
public class DmzToInteriorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void postToTheDmzAnsweredByTheInterior() throws Exception {
		File dir = tmp.getRoot();
		InteriorServerFixture.server(dir);
		int port = freePort();
		IRepository r = ConfigurationRepository.dft().openForEdit(null);
		IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
		IHttpTransport http = (IHttpTransport) si.getDmzInfo().getTransportByName("HTTP");
		http.setEnabled(true);
		http.setPort(String.valueOf(port));
		r.apply();
		r.close();

		Process dmz = InteriorServerFixture.dmz(dir, new Properties());
		File log = new File(dir, "dmz.log");
		try {
			int code = -1;
			for (int i = 0; i < 120 && code < 0; i++) {
				try {
					code = post(port).getResponseCode();
				} catch (ConnectException notYet) {
					assertTrue("DMZ server ended: " + read(log), dmz.isAlive());
					Thread.sleep(500);
				}
			}
			assertEquals(read(log), 200, code);
		} finally {
			dmz.destroy();
			dmz.waitFor(30, TimeUnit.SECONDS);
		}
	}

	private static HttpURLConnection post(int port) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/dmz/"
				+ InteriorServerFixture.PROTOCOL + "?fromTp=" + InteriorServerFixture.PARTNER + "&toTp="
				+ InteriorServerFixture.HOST).openConnection();
		c.setReadTimeout(30000);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/xml");
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
				(InteriorServerFixture.PARTNER_USER + ":" + InteriorServerFixture.PARTNER_PASSWORD).getBytes("UTF-8")));
		try (OutputStream out = c.getOutputStream()) {
			out.write(InteriorServerFixture.PAYLOAD);
		}
		return c;
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
