/*
 * Runs the interior MSH in this JVM through the fixture, with isBMH false, and a Partner2 binding
 * that needs HTTP basic authentication. Three child JVMs — the DMZ gateway, a BMH and a DMZ
 * component — are started on an in-memory HSQLDB server and on the fixture's bus. Five posts are
 * sent, three with good credentials and two with a wrong password, and each must reach the MSH on
 * the DMZMSH subject. Only the three accepted posts reach the private process, from two distinct
 * partners. post() retries until a child listens and shows that child's log if it exits, and
 * finally stops every child before the database.
 */
package com.tibco.ax.fw.runtime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.tibrv.TibrvMsg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.hsqldb.server.Server;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Partners' posts to the DMZ gateway server go over the bus to the interior MSH started
 * by the launcher (InteriorServerFixture's server in this JVM, here an MSH only), which checks
 * them and answers the DMZ with its reply, and hands each message on to a separate BMH server,
 * which delivers it to the private process. A partner's post to a launcher that runs as the DMZ
 * component goes the same way through the DMZ service. A wrong password is refused with the
 * inbound service's status. The DMZ, the BMH and the DMZ component run as their own processes on
 * the fixture's store, which a database server shares with them.
 */
public class DmzToInteriorTest {

	/**
	 * A second partner bound in the setup lambda, so that two distinct fromTp values must arrive.
	 */
	private static final String PARTNER2 = "Partner2";
	private static final String PARTNER2_USER = "partner2User";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void postsToTheDmzReachThePrivateProcessThroughMshAndBmh() throws Exception {
		File dir = tmp.getRoot();
		final int dmzPort = InteriorServerFixture.freePort();
		Properties msh = new Properties();
		// isBMH false keeps this in-JVM server to the MSH role; the child with isBMH true does the
		// delivery.
		msh.setProperty("gatewayProperties/server/isBMH", "false");
		InteriorServerFixture.server(dir, null, msh, r -> {
			((IHttpTransport) InteriorServerFixture.bind(r, PARTNER2).getView(InteriorServerFixture.host(r))
					.getInboundTransportByType(BCTransportType.HTTP)).setInboundMessageNeedHTTPBasicAuthentication(true);
			// Partner2's login, using the fixture's partner password, checked because its inbound
			// HTTP now requires basic authentication.
			r.getUACStore().addExternalUser(PARTNER2_USER, r.getPProfileStore().getProfileByName(PARTNER2))
					.setPassword(InteriorServerFixture.PARTNER_PASSWORD);
			IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
			IHttpTransport http = (IHttpTransport) si.getDmzInfo().getTransportByName("HTTP");
			http.setEnabled(true);
			// The DMZ gateway's HTTP listener, on a port chosen here so the test can post to it.
			http.setPort(String.valueOf(dmzPort));
		});
		// Both queues are opened before any child starts, so no bus message is missed.
		BlockingQueue<TibrvMsg> pp = InteriorServerFixture.listen("AX.BC.inst1." + InteriorServerFixture.PROTOCOL
				+ ".RESPONDER.REQUEST");
		BlockingQueue<TibrvMsg> relayed = InteriorServerFixture.listen("AX.BC.inst1."
				+ InteriorServerFixture.DMZMSH_SUFFIX);
		// An HSQLDB server with the in-memory database "interior" on a free localhost port, kept
		// quiet; engine() gives each child its JDBC URL.
		Server db = new Server();
		db.setSilent(true);
		db.setLogWriter(null);
		db.setAddress("localhost");
		db.setPort(InteriorServerFixture.freePort());
		db.setDatabaseName(0, "interior");
		db.setDatabasePath(0, "mem:interior");
		db.start();

		int componentPort = InteriorServerFixture.freePort();
		Properties bmh = engine(dir, db.getPort());
		bmh.setProperty("gatewayProperties/server/isBMH", "true");
		// The suffix the BMH uses on MSH–BMH messages.
		bmh.setProperty(RuntimeConstants.PROP_MSHBMH_MSG_SUFFIX, "MSHBMH");
		Properties component = engine(dir, db.getPort());
		component.setProperty("gatewayProperties/server/isDMZ", "true");
		component.setProperty(InteriorServerMain.PROP_HTTP_PORT, String.valueOf(componentPort));
		// The order matters: index 0 is the DMZ and index 2 the component, as the post calls below
		// use them.
		Process[] servers = { start(dir, "dmz", "com.tibco.ax.gs.runtime.GatewayServer", engine(dir, db.getPort())),
				start(dir, "bmh", InteriorServerMain.class.getName(), bmh),
				start(dir, "component", InteriorServerMain.class.getName(), component) };
		try {
			String dmz = "http://localhost:" + dmzPort + "/dmz/";
			assertEquals(200, post(servers[0], dir, "dmz", dmz, InteriorServerFixture.PARTNER,
					InteriorServerFixture.PARTNER_USER, InteriorServerFixture.PARTNER_PASSWORD));
			assertEquals(200, post(servers[0], dir, "dmz", dmz, PARTNER2, PARTNER2_USER,
					InteriorServerFixture.PARTNER_PASSWORD));
			// A wrong password gets 401 and is not delivered, though it still travels to the MSH.
			assertEquals(401, post(servers[0], dir, "dmz", dmz, InteriorServerFixture.PARTNER,
					InteriorServerFixture.PARTNER_USER, "wrong"));
			String direct = "http://localhost:" + componentPort + "/";
			assertEquals(200, post(servers[2], dir, "component", direct, PARTNER2, PARTNER2_USER,
					InteriorServerFixture.PARTNER_PASSWORD));
			assertEquals(401, post(servers[2], dir, "component", direct, PARTNER2, PARTNER2_USER, "wrong"));

			// All five posts, the two refused ones included, must appear on the DMZ–MSH subject.
			for (int i = 0; i < 5; i++) {
				assertNotNull("each post goes from the DMZ to the MSH on the bus", relayed.poll(10, TimeUnit.SECONDS));
			}
			Set<String> from = new HashSet<String>();
			for (int i = 0; i < 3; i++) {
				TibrvMsg m = pp.poll(60, TimeUnit.SECONDS);
				// On a timeout the failure message is the BMH's log.
				assertNotNull(read(new File(dir, "bmh.log")), m);
				TibrvMsg data = (TibrvMsg) m.get("^data^");
				assertEquals(new String(InteriorServerFixture.PAYLOAD, "UTF-8"), data.get("plainRequest"));
				from.add((String) data.get("fromTp"));
			}
			// Three deliveries from two partners: PARTNER once and Partner2 twice.
			assertEquals(2, from.size());
			assertNull("the refused posts reach no one", pp.poll(3, TimeUnit.SECONDS));
		} finally {
			// Each child is stopped and awaited for up to 30 s, and only then is the database they
			// use stopped.
			for (Process p : servers) {
				p.destroy();
				p.waitFor(30, TimeUnit.SECONDS);
			}
			db.stop();
		}
	}

	/** The engine properties of a server on the shared store, linked by the bus to the MSH */
	private static Properties engine(File dir, int dbPort) {
		Properties engine = new Properties();
		// Installation name and prefix give subjects such as AX.BC.inst1.<suffix>, the ones the
		// test listens on.
		engine.setProperty("gatewayProperties/server/installationName", "inst1");
		engine.setProperty("gatewayProperties/server/prefix", "AX.BC");
		engine.setProperty("gatewayProperties/server/bc.repo.db.driver", "org.hsqldb.jdbc.JDBCDriver");
		// Points the child at the HSQLDB server started in the test, by its port.
		engine.setProperty("gatewayProperties/server/bc.repo.db.url", "jdbc:hsqldb:hsql://localhost:" + dbPort
				+ "/interior");
		engine.setProperty("gatewayProperties/server/bc.repo.db.user", "SA");
		engine.setProperty("gatewayProperties/server/bc.repo.db.password", "");
		engine.setProperty(RuntimeConstants.PROP_SERVER_SHARED_DIR, dir.getPath());
		// DMZ and MSH service and daemon are both set to the fixture's bus, so each child reaches
		// the in-JVM MSH.
		engine.setProperty(RuntimeConstants.PROP_DMZMSH_MSG_SUFFIX, InteriorServerFixture.DMZMSH_SUFFIX);
		engine.setProperty(RuntimeConstants.DMZ_SERVICE, InteriorServerFixture.BUS_SERVICE);
		engine.setProperty(RuntimeConstants.DMZ_DAEMON, "tcp:" + InteriorServerFixture.BUS_PORT);
		engine.setProperty(RuntimeConstants.MSH_SERVICE, InteriorServerFixture.BUS_SERVICE);
		engine.setProperty(RuntimeConstants.MSH_DAEMON, "tcp:" + InteriorServerFixture.BUS_PORT);
		engine.setProperty("gs.home", dir.getPath());
		return engine;
	}

	private static Process start(File dir, String name, String main, Properties engine) throws IOException {
		// Writes the properties to <name>.properties in dir, then starts the same java binary and
		// classpath with the main class and that file's path as its only argument. For "bmh"
		// output and errors both go to bmh.log.
		File props = new File(dir, name + ".properties");
		try (OutputStream out = new FileOutputStream(props)) {
			engine.store(out, null);
		}
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main, props.getPath()).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, name + ".log")).start();
	}

	/**
	 * @return the HTTP status of a partner's post of the fixture's payload to the server's URL, once
	 *         the server listens
	 */
	private static int post(Process server, File dir, String name, String url, String fromTp, String user,
			String password) throws Exception {
		// Up to 240 tries 250 ms apart, about a minute, while the server is not yet listening.
		// Each refused connection first checks that the process is alive, so an early exit fails
		// at once with its log.
		for (int i = 0; i < 240; i++) {
			HttpURLConnection c = (HttpURLConnection) new URL(url + InteriorServerFixture.PROTOCOL + "?fromTp=" + fromTp
					+ "&toTp=" + InteriorServerFixture.HOST).openConnection();
			c.setReadTimeout(60000);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/xml");
			// Basic credentials are the Base64 of "user:password", such as partner2User:wrong.
			c.setRequestProperty("Authorization", "Basic "
					+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
			try (OutputStream out = c.getOutputStream()) {
				out.write(InteriorServerFixture.PAYLOAD);
			} catch (ConnectException notYet) {
				assertTrue(name + " ended: " + read(new File(dir, name + ".log")), server.isAlive());
				Thread.sleep(250);
				continue;
			}
			// The status is returned as is, so a refusal gives 401 rather than an exception.
			return c.getResponseCode();
		}
		// Reached only if all 240 tries were refused.
		throw new AssertionError(name + " never listened: " + read(new File(dir, name + ".log")));
	}

	private static String read(File f) throws IOException {
		// An absent log reads as "", so a failure message can be built before the child has
		// written anything.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}
}
