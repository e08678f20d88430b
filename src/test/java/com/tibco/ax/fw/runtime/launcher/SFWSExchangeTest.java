package com.tibco.ax.fw.runtime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The store-and-forward web service of the interior server started by the launcher, its
 * runtime logs on MariaDB. A partner's SOAP uploads over HTTP to /SFWS are stored for the host;
 * the store's poller hands each to the MSH once, and the host's private process gets it on the
 * bus; the partner lists its operations and its uploads. A message of the private process that
 * the host keeps for the partner is noticed to the partner by mail, downloaded and deleted;
 * another is in the partner's inbox until the partner detaches itself from it.
 */
public class SFWSExchangeTest {

	private static final String NS = "http://www.tibco.com/2008/AX/BC/StoreForwardService";

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();
	private static String sLogDb;

	/** The server, its runtime logs, hibernated conversations and stored messages on MariaDB */
	private static synchronized InteriorServerMain server() throws Exception {
		if (sLogDb == null) {
			sLogDb = BmhRuntime.sStartLogDb(sTmp.newFolder());
		}
		return InteriorServerFixture.server(sTmp.getRoot(), null, sLogDb, null);
	}

	@AfterClass
	public static void stopLogDb() {
		BmhRuntime.sStopLogDb();
	}

	@Test
	public void partnerUploadsAreHandedOnOnceAndListed() throws Exception {
		InteriorServerMain server = server();
		final BlockingQueue<TibrvMsg> got = new ArrayBlockingQueue<TibrvMsg>(10);
		Tibrv.open();
		TibrvQueue q = new TibrvQueue();
		TibrvRvdTransport bus = new TibrvRvdTransport(InteriorServerFixture.BUS_SERVICE, null, "tcp:"
				+ InteriorServerFixture.BUS_PORT);
		try {
			new TibrvListener(q, (l, msg) -> got.offer(msg), bus, "AX.BC.inst1." + InteriorServerFixture.PROTOCOL
					+ ".RESPONDER.REQUEST", null);
			new TibrvDispatcher(q);
			String payload = new String(InteriorServerFixture.PAYLOAD, "UTF-8").replace("<", "&lt;");
			for (String id : new String[] { "m-1", "m-2" }) {
				String reply = call(server, "SFUpload", "<sf:SFUploadMessage xmlns:sf='" + NS + "'><sf:messageID>" + id
						+ "</sf:messageID><sf:messageDetails><sf:operationID>BC/1.0/Notify</sf:operationID>"
						+ "<sf:operationType>Notify</sf:operationType></sf:messageDetails><sf:payload><sf:content>" + payload
						+ "</sf:content></sf:payload></sf:SFUploadMessage>");
				assertTrue(reply, reply.contains("Message Upload is successful"));
			}
			for (int i = 0; i < 2; i++) {
				TibrvMsg msg = got.poll(20, TimeUnit.SECONDS);
				assertNotNull("nothing delivered", msg);
				TibrvMsg data = (TibrvMsg) msg.get("^data^");
				assertEquals(InteriorServerFixture.PARTNER, data.get("fromTp"));
				assertEquals("BC/1.0/Notify", data.get("operationID"));
				assertEquals(new String(InteriorServerFixture.PAYLOAD), data.get("plainRequest"));
			}
			// the poller runs every second: later polls hand on nothing again
			assertNull("an upload was handed on twice", got.poll(3, TimeUnit.SECONDS));

			String reply = call(server, "SFRetrieveListOfOperations", "<sf:SFRetrieveListOfOperationsRequest xmlns:sf='" + NS
					+ "'/>");
			assertTrue(reply, reply.contains("BC/1.0/Notify"));
			reply = call(server, "SFRetrieveOutboxMsg", "<sf:SFRetrieveOutboxMsgRequest xmlns:sf='" + NS + "'/>");
			assertTrue(reply, reply.contains(">m-1<") && reply.contains(">m-2<"));
		} finally {
			bus.destroy();
		}
	}

	/**
	 * A message of the private process for the partner on the "Store" operation is kept for the
	 * partner, with a notice mail; the partner finds it in its inbox, downloads it and deletes it.
	 */
	@Test
	public void hostMessageIsNoticedDownloadedAndDeleted() throws Exception {
		InteriorServerMain server = server();
		GreenMail smtp = new GreenMail(new ServerSetup(InteriorServerFixture.SMTP_PORT, "localhost", "smtp"));
		smtp.start();
		try {
			keep(new String(InteriorServerFixture.PAYLOAD, "UTF-8"));
			assertTrue("no notice mail", smtp.waitForIncomingEmail(20000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals(InteriorServerFixture.PARTNER_EMAIL, mail.getRecipients(Message.RecipientType.TO)[0].toString());
			assertTrue(String.valueOf(mail.getContent()).contains("BC/1.0/Store"));

			String inbox = "<sf:SFRetrieveInboxMsgRequest xmlns:sf='" + NS + "'/>";
			String reply = call(server, "SFRetrieveInboxMsg", inbox);
			Matcher m = Pattern.compile("messageID[^>]*>([^<]+)<(?:(?!response>).)*BC/1.0/Store").matcher(reply);
			assertTrue(reply, m.find());
			String id = "<sf:messageID>" + m.group(1) + "</sf:messageID>";
			reply = call(server, "SFRetrieveMessagePayload", "<sf:SFRetrieveMessagePayloadRequest xmlns:sf='" + NS + "'>" + id
					+ "</sf:SFRetrieveMessagePayloadRequest>", "BC/1.0/Store");
			m = Pattern.compile("content-encoding=\"base64\">([^<]+)<").matcher(reply);
			assertTrue(reply, m.find());
			assertEquals(new String(InteriorServerFixture.PAYLOAD, "UTF-8"), new String(Base64.getDecoder().decode(m.group(1)), "UTF-8"));
			reply = call(server, "SFDeleteMessage", "<sf:SFDeleteMessageRequest xmlns:sf='" + NS + "'>" + id
					+ "</sf:SFDeleteMessageRequest>", "BC/1.0/Store");
			assertTrue(reply, reply.contains("deleted successfully"));
			reply = call(server, "SFRetrieveInboxMsg", inbox);
			assertFalse(reply, reply.contains("BC/1.0/Store"));
		} finally {
			smtp.stop();
		}
	}

	/**
	 * A message of the private process that the host keeps for the partner is in the partner's
	 * inbox until the partner detaches itself from it
	 */
	@Test
	public void hostMessageIsListedUntilDetached() throws Exception {
		InteriorServerMain server = server();
		keep("<order id=\"waiting\"/>");
		String inbox = "<sf:SFRetrieveInboxMsgRequest xmlns:sf='" + NS + "'/>";
		Pattern stored = Pattern.compile("storeID[^>]*>([^<]+)<[^>]*>[^<]*<[^>]*messageID[^>]*>([^<]+)<");
		String reply = call(server, "SFRetrieveInboxMsg", inbox, "BC/1.0/Store");
		for (int i = 0; i < 80 && !stored.matcher(reply).find(); i++) {
			Thread.sleep(250);
			reply = call(server, "SFRetrieveInboxMsg", inbox, "BC/1.0/Store");
		}
		Matcher m = stored.matcher(reply);
		assertTrue(reply, m.find());
		reply = call(server, "SFDetachTPFromMessage", "<sf:SFDetachTPFromMessageRequest xmlns:sf='" + NS + "'><sf:request>"
				+ "<sf:storeID>" + m.group(1) + "</sf:storeID><sf:messageID>" + m.group(2) + "</sf:messageID></sf:request>"
				+ "</sf:SFDetachTPFromMessageRequest>", "BC/1.0/Store");
		assertTrue(reply, reply.contains("detached successfully"));
		reply = call(server, "SFRetrieveInboxMsg", inbox, "BC/1.0/Store");
		assertFalse(reply, reply.contains(m.group(1)));
	}

	/** A kept message longer than one read of the store's stream downloads whole */
	@Test
	public void largeHostMessageDownloadsWhole() throws Exception {
		InteriorServerMain server = server();
		StringBuilder order = new StringBuilder("<order id=\"large\">");
		for (int i = 0; i < 300; i++) {
			order.append("<line n=\"").append(i).append("\"/>");
		}
		String payload = order.append("</order>").toString();
		keep(payload);
		String inbox = "<sf:SFRetrieveInboxMsgRequest xmlns:sf='" + NS + "'/>";
		Pattern stored = Pattern.compile("messageID[^>]*>([^<]+)<(?:(?!response>).)*BC/1.0/Store");
		Pattern content = Pattern.compile("content-encoding=\"base64\">([^<]{1000,})<");
		for (int i = 0; i < 80; i++) {
			Matcher m = stored.matcher(call(server, "SFRetrieveInboxMsg", inbox, "BC/1.0/Store"));
			while (m.find()) {
				String id = "<sf:messageID>" + m.group(1) + "</sf:messageID>";
				Matcher c = content.matcher(call(server, "SFRetrieveMessagePayload", "<sf:SFRetrieveMessagePayloadRequest xmlns:sf='"
						+ NS + "'>" + id + "</sf:SFRetrieveMessagePayloadRequest>", "BC/1.0/Store"));
				if (c.find()) {
					call(server, "SFDeleteMessage", "<sf:SFDeleteMessageRequest xmlns:sf='" + NS + "'>" + id
							+ "</sf:SFDeleteMessageRequest>", "BC/1.0/Store");
					assertEquals(payload, new String(Base64.getDecoder().decode(c.group(1)), "UTF-8"));
					return;
				}
			}
			Thread.sleep(250);
		}
		fail("the large message was not in the inbox");
	}

	/**
	 * A kept message that the private process gives as a file downloads whole, and a file of the
	 * same name in the server's working folder stays
	 */
	@Test
	public void hostFileMessageDownloadsAndLeavesWorkingFolder() throws Exception {
		InteriorServerMain server = server();
		String name = "kept-" + System.nanoTime() + ".xml";
		File sent = new File(sTmp.newFolder(), name);
		Files.write(sent.toPath(), "<order id=\"file\"/>".getBytes("UTF-8"));
		File same = new File(name);
		Files.write(same.toPath(), "other".getBytes("UTF-8"));
		try {
			InteriorServerFixture.send(InteriorServerFixture.PARTNER, "BC/1.0/Store", "inputFile", sent.getPath());
			String inbox = "<sf:SFRetrieveInboxMsgRequest xmlns:sf='" + NS + "'/>";
			Pattern stored = Pattern.compile("messageID[^>]*>([^<]+)<(?:(?!response>).)*BC/1.0/Store");
			Pattern content = Pattern.compile("content-encoding=\"base64\">([^<]+)<");
			for (int i = 0; i < 80; i++) {
				Matcher m = stored.matcher(call(server, "SFRetrieveInboxMsg", inbox, "BC/1.0/Store"));
				while (m.find()) {
					String id = "<sf:messageID>" + m.group(1) + "</sf:messageID>";
					Matcher c = content.matcher(call(server, "SFRetrieveMessagePayload", "<sf:SFRetrieveMessagePayloadRequest xmlns:sf='"
							+ NS + "'>" + id + "</sf:SFRetrieveMessagePayloadRequest>", "BC/1.0/Store"));
					if (c.find() && new String(Base64.getDecoder().decode(c.group(1)), "UTF-8").equals("<order id=\"file\"/>")) {
						call(server, "SFDeleteMessage", "<sf:SFDeleteMessageRequest xmlns:sf='" + NS + "'>" + id
								+ "</sf:SFDeleteMessageRequest>", "BC/1.0/Store");
						assertTrue("the working folder's file was deleted", same.exists());
						return;
					}
				}
				Thread.sleep(250);
			}
			fail("the file message was not in the inbox");
		} finally {
			// with any temp file of the reply that a failed run leaves
			for (File f : new File(".").listFiles((d, n) -> n.startsWith(name))) {
				f.delete();
			}
		}
	}

	/** The private process's message to the partner on the "Store" operation, which the host keeps for the partner */
	private static void keep(String payload) throws Exception {
		InteriorServerFixture.send(InteriorServerFixture.PARTNER, "BC/1.0/Store", "plainRequest", payload);
	}

	private static String call(InteriorServerMain server, String action, String body) throws Exception {
		return call(server, action, body, null);
	}

	/**
	 * A SOAP call of the partner's user by HTTP basic, to the host, with the action of the
	 * protocol's operation, about messages of the given operation (BC/1.0/Notify when null)
	 */
	private static String call(InteriorServerMain server, String action, String body, String operationID) throws Exception {
		String[] reply = SoapDispatchAuthTest.call(server, action, "", SoapDispatchAuthTest.basic(InteriorServerFixture.PARTNER_PASSWORD),
				operationID, body);
		assertEquals(reply[1], "200", reply[0]);
		return reply[1];
	}
}
