package com.tibco.ax.fw.runtime.transport.daemons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The DMZ gateway server started by its main, with its hosted SFTP and FTP daemons, and the
 * interior server started by the launcher on one repository (a database server shares the
 * interior's store with the DMZ's process). A partner logs on to each daemon with its user and
 * password; the log-on goes over the bus to the interior, whose gateway server runtime extension
 * checks the password and keeps the session until the partner logs out. Each file it uploads to
 * the outbox of an operation is handed through the interior's MSH to the private process; the
 * host's messages kept for it are listed in its inbox and downloaded once. A wrong password is
 * refused.
 */
public class HostedFileDaemonsTest {

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	private static final String GS_GROUP = "GS1";
	/** The partner's directory of the host's messages on the Store operation */
	private static final String STORE = "/inbox/EDI/BC/1.0/Store";
	private static Process sDmz;
	private static File sLog;
	/** The interior's runtime database */
	private static String sLogDb;
	private static int sSftpPort;
	private static int sFtpPort;
	private static BlockingQueue<TibrvMsg> sDelivered;
	/** The private process's bus */
	private static TibrvRvdTransport sBus;

	@BeforeClass
	public static void startServers() throws Exception {
		File dir = sTmp.getRoot();
		sLogDb = BmhRuntime.sStartLogDb(sTmp.newFolder());
		// the DMZ runs apart from the interior, which fetches uploads through the DMZ's tunnel
		Properties launcher = new Properties();
		launcher.setProperty(RuntimeConstants.PROP_ISDMZ_DECOUPLED, "true");
		InteriorServerFixture.server(dir, null, launcher, r -> {
			// the partner's user may use the hosted daemons
			IUser user = (IUser) r.getUACStore().lockForEdit(r.getUACStore().getExternalUser(InteriorServerFixture.PARTNER_USER));
			user.setRightEnabled("GatewayServerSFTP", "Access", true);
			user.setRightEnabled("GatewayServerFTPS", "Access", true);
			IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
			// the gateway server group that the daemons serve, with their protocols
			IParticipant gs = r.getPProfileStore().addGatewayServerProfile(GS_GROUP);
			gs.setActive(true);
			for (String protocol : new String[] { "GatewayServerSFTP", "GatewayServerFTPS" }) {
				gs.addEnabledProtocol(r.getOperationStore().getGrammarByName(protocol)).setActive(true);
			}
			// the host keeps its messages on the Store operation for the partner, with no notice mail
			si.getBcProperties().setPropertyValueByName("bc.inbox.sendEmail", Boolean.FALSE);
			// the DMZ's SFTP and FTP daemon transports
			si.getDmzInfo().getTransportByName("SFTPD").setEnabled(true);
			si.getDmzInfo().getTransportByName("FTPSD").setEnabled(true);
		}, sLogDb, null);
		sBus = new TibrvRvdTransport(InteriorServerFixture.BUS_SERVICE, null, "tcp:" + InteriorServerFixture.BUS_PORT);
		sDelivered = InteriorServerFixture.listen("AX.BC.inst1." + InteriorServerFixture.PROTOCOL + ".RESPONDER.REQUEST");

		// the DMZ with its daemons for the group
		Properties dmz = new Properties();
		dmz.setProperty("gatewayProperties/server/fcpHostPort", "localhost:" + InteriorServerFixture.freePort());
		dmz.setProperty("gs.daemon.SFTPD.port", String.valueOf(sSftpPort = InteriorServerFixture.freePort()));
		dmz.setProperty("gs.daemon.FTPD.port", String.valueOf(sFtpPort = InteriorServerFixture.freePort()));
		dmz.setProperty("gs.daemon.SFTPD.group", GS_GROUP);
		dmz.setProperty("gs.daemon.FTPD.group", GS_GROUP);
		sDmz = InteriorServerFixture.dmz(dir, dmz);
		sLog = new File(dir, "dmz.log");
		for (int i = 0; !listens(sSftpPort) || !listens(sFtpPort); i++) {
			assertTrue("DMZ server ended: " + read(sLog), sDmz.isAlive() && i < 120);
			Thread.sleep(500);
		}
	}

	@AfterClass
	public static void stopServers() throws Exception {
		if (sDmz != null) {
			sDmz.destroy();
			sDmz.waitFor(30, TimeUnit.SECONDS);
		}
		if (sBus != null) {
			sBus.destroy();
		}
		BmhRuntime.sStopLogDb();
	}

	@Test
	public void partnerUploadsOverSftpAndFtpReachThePrivateProcessAndDownloadsTheHostsMessages() throws Exception {
		// two messages of the private process that the host keeps for the partner
		for (String id : new String[] { "1", "2" }) {
			TibrvMsg data = new TibrvMsg();
			data.add("standardID", InteriorServerFixture.PROTOCOL);
			data.add("fromTp", InteriorServerFixture.HOST);
			data.add("toTp", InteriorServerFixture.PARTNER);
			data.add("operationID", "BC/1.0/Store");
			data.add("plainRequest", "<invoice id=\"" + id + "\"/>");
			TibrvMsg request = new TibrvMsg();
			request.add("^data^", data);
			request.setSendSubject("AX.BC.inst1." + InteriorServerFixture.PROTOCOL + ".INITIATOR.REQUEST");
			sBus.send(request);
		}
		JSch jsch = new JSch();
		Session s = jsch.getSession(InteriorServerFixture.PARTNER_USER, "127.0.0.1", sSftpPort);
		s.setPassword(InteriorServerFixture.PARTNER_PASSWORD);
		s.setConfig("StrictHostKeyChecking", "no");
		s.connect(30000);
		ChannelSftp sftp = (ChannelSftp) s.openChannel("sftp");
		sftp.connect(30000);
		sftp.put(new ByteArrayInputStream("<order id=\"sftp\"/>".getBytes("UTF-8")), "/outbox/EDI/BC/1.0/Notify/o1.xml");
		List<String> kept = new ArrayList<String>();
		for (int i = 0; kept.size() < 2; i++) {
			assertTrue("the host's messages not listed: " + kept, i < 60);
			Thread.sleep(500);
			kept.clear();
			for (Object e : sftp.ls(STORE)) {
				if (!((ChannelSftp.LsEntry) e).getAttrs().isDir()) {
					kept.add(((ChannelSftp.LsEntry) e).getFilename());
				}
			}
		}
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		sftp.get(STORE + "/" + kept.get(0), got);
		String first = new String(got.toByteArray(), "UTF-8");
		assertTrue(first, first.matches("<invoice id=\"[12]\"/>"));
		try {
			sftp.get(STORE + "/none", new ByteArrayOutputStream());
			fail("got a message the host did not keep");
		} catch (SftpException expected) {
		}
		sftp.disconnect();
		s.disconnect();
		assertDelivered("<order id=\"sftp\"/>");

		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", sFtpPort);
		assertTrue(read(sLog), ftp.login(InteriorServerFixture.PARTNER_USER, InteriorServerFixture.PARTNER_PASSWORD));
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		assertTrue(ftp.storeFile("/outbox/EDI/BC/1.0/Notify/o2.xml", new ByteArrayInputStream("<order id=\"ftp\"/>"
				.getBytes("UTF-8"))));
		// the message downloaded over SFTP is no longer kept; the other one is
		String[] names = ftp.listNames(STORE);
		assertEquals(1, names.length);
		got = new ByteArrayOutputStream();
		assertTrue(ftp.retrieveFile(STORE + "/" + names[0].substring(names[0].lastIndexOf('/') + 1), got));
		String second = new String(got.toByteArray(), "UTF-8");
		assertTrue(second, second.matches("<invoice id=\"[12]\"/>") && !second.equals(first));
		// the interior keeps the partner's session until it logs out
		assertEquals(1, sessions("GatewayServerFTPS"));
		ftp.logout();
		ftp.disconnect();
		for (int i = 0; i < 60 && sessions("GatewayServerFTPS") + sessions("GatewayServerSFTP") > 0; i++) {
			Thread.sleep(250);
		}
		assertEquals(0, sessions("GatewayServerFTPS") + sessions("GatewayServerSFTP"));
		assertDelivered("<order id=\"ftp\"/>");
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Session bad = new JSch().getSession(InteriorServerFixture.PARTNER_USER, "127.0.0.1", sSftpPort);
		bad.setPassword("wrong");
		bad.setConfig("StrictHostKeyChecking", "no");
		try {
			bad.connect(30000);
			fail("logged on with a wrong password");
		} catch (JSchException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Auth fail"));
		}
		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", sFtpPort);
		assertFalse(ftp.login(InteriorServerFixture.PARTNER_USER, "wrong"));
		ftp.disconnect();
	}

	private static void assertDelivered(String payload) throws Exception {
		TibrvMsg msg = sDelivered.poll(60, TimeUnit.SECONDS);
		assertNotNull("nothing delivered: " + read(sLog), msg);
		TibrvMsg data = (TibrvMsg) msg.get("^data^");
		assertEquals(InteriorServerFixture.PARTNER, data.get("fromTp"));
		// the uploaded file, handed on in a file of the interior's
		assertEquals(data.toString(), payload, read(new File((String) data.get("inputFile"))));
	}

	/** The partners' sessions of the protocol that the interior keeps in its runtime database */
	private static int sessions(String protocol) throws Exception {
		try (Connection c = DriverManager.getConnection(sLogDb, "root", "");
				PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM BC_HIBERNATION WHERE PROTOCOL = ?")) {
			s.setString(1, protocol);
			try (ResultSet r = s.executeQuery()) {
				r.next();
				return r.getInt(1);
			}
		}
	}

	private static boolean listens(int port) {
		try (Socket s = new Socket("localhost", port)) {
			return true;
		} catch (IOException notYet) {
			return false;
		}
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
