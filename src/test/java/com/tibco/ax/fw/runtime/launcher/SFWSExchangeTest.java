package com.tibco.ax.fw.runtime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMessageAccess;
import com.tibco.ax.fw.db.ISFMsgTPInfo;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMessage;
import com.tibco.ax.fw.runtime.sfdb.impl.SFMessageAccess;
import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J17: the store-and-forward web service of the interior server started by the launcher. A
 * partner's SOAP upload over HTTP to /SFWS is stored for the host; the store's poller hands it to
 * the MSH, and the host's private process gets it on the bus. A stored message past its
 * expiration is reported and removed by the store's expiry poller; one that waits for the partner
 * is in its inbox until the partner detaches itself from it.
 */
public class SFWSExchangeTest {

	private static final String NS = "http://www.tibco.com/2008/AX/BC/StoreForwardService";

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	@Test
	public void partnerUploadReachesThePrivateProcess() throws Exception {
		InteriorServerMain server = InteriorServerFixture.server(sTmp.getRoot());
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
			String reply = call(server, "SFUpload", "<sf:SFUploadMessage xmlns:sf='" + NS + "'><sf:messageID>m-1</sf:messageID>"
					+ "<sf:messageDetails><sf:operationID>BC/1.0/Notify</sf:operationID><sf:operationType>Notify</sf:operationType>"
					+ "</sf:messageDetails><sf:payload><sf:content>" + payload
					+ "</sf:content></sf:payload></sf:SFUploadMessage>");
			assertTrue(reply, reply.contains("Message Upload is successful"));

			TibrvMsg msg = got.poll(20, TimeUnit.SECONDS);
			assertNotNull("nothing delivered", msg);
			TibrvMsg data = (TibrvMsg) msg.get("^data^");
			assertEquals(InteriorServerFixture.PARTNER, data.get("fromTp"));
			assertEquals("BC/1.0/Notify", data.get("operationID"));
			assertEquals(new String(InteriorServerFixture.PAYLOAD), data.get("plainRequest"));
		} finally {
			bus.destroy();
		}
	}

	/** A message the host keeps for the partner is in the partner's inbox until the partner detaches itself from it. */
	@Test
	public void hostMessageIsListedUntilAcknowledged() throws Exception {
		InteriorServerMain server = InteriorServerFixture.server(sTmp.getRoot());
		SFMessageAccess.newInstance().addMessage(hostMessage("waiting-1", null));
		String inbox = "<sf:SFRetrieveInboxMsgRequest xmlns:sf='" + NS + "'/>";
		String reply = call(server, "SFRetrieveInboxMsg", inbox);
		assertTrue(reply, reply.contains("waiting-1") && reply.contains("doc-waiting-1"));
		reply = call(server, "SFDetachTPFromMessage", "<sf:SFDetachTPFromMessageRequest xmlns:sf='" + NS + "'><sf:request>"
				+ "<sf:storeID>waiting-1</sf:storeID><sf:messageID>doc-waiting-1</sf:messageID></sf:request>"
				+ "</sf:SFDetachTPFromMessageRequest>");
		assertTrue(reply, reply.contains("detached successfully"));
		reply = call(server, "SFRetrieveInboxMsg", inbox);
		assertTrue(reply, !reply.contains("waiting-1"));
	}

	/** A message the host keeps for the partner, once past its expiration, is reported to the MSH and removed. */
	@Test
	public void expiredMessageIsReportedAndRemoved() throws Exception {
		InteriorServerFixture.server(sTmp.getRoot());
		ISFMessageAccess store = SFMessageAccess.newInstance();
		store.addMessage(hostMessage("expired-1", new Timestamp(System.currentTimeMillis() + 3000L)));
		List<ISFMessage> left = store.getMessagesNoBin(InteriorServerFixture.PARTNER, InteriorServerFixture.HOST, null, null, true);
		assertEquals(1, left.size());
		for (int i = 0; i < 80 && !left.isEmpty(); i++) {
			Thread.sleep(250);
			left = store.getMessagesNoBin(InteriorServerFixture.PARTNER, InteriorServerFixture.HOST, null, null, true);
		}
		assertTrue("expired message still stored", left.isEmpty());
	}

	/** A message from the host to the partner as the store-and-forward transport stores it */
	private static ISFMessage hostMessage(String id, Timestamp expiration) {
		ISFMessage msg = new SFMessage();
		msg.setDirection(true);
		msg.setProtocolName(InteriorServerFixture.PROTOCOL);
		msg.setID(id);
		msg.setUserTransactionID("doc-" + id);
		msg.setOperationID("BC/1.0/Notify");
		ISFMsgTPInfo tp = msg.createNewTPInfo();
		tp.setPartnerName(InteriorServerFixture.PARTNER);
		tp.setHostName(InteriorServerFixture.HOST);
		tp.setExpirationTime(expiration);
		msg.createNewAttachment().setPayload(InteriorServerFixture.PAYLOAD);
		return msg;
	}

	/** A SOAP call of the partner's user, to the host, with the action of the protocol's operation */
	private static String call(InteriorServerMain server, String action, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getHttpPort() + "/SFWS?fromTp="
				+ InteriorServerFixture.PARTNER + "&toTp=" + InteriorServerFixture.HOST).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		c.setRequestProperty("SOAPAction", "/" + InteriorServerFixture.PROTOCOL + "/" + action);
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
				(InteriorServerFixture.PARTNER_USER + ":" + InteriorServerFixture.PARTNER_PASSWORD).getBytes("UTF-8")));
		String envelope = "<soapenv:Envelope xmlns:soapenv='http://schemas.xmlsoap.org/soap/envelope/'><soapenv:Header>"
				+ "<abs:BCSOAPHeaderInfo xmlns:abs='http://www.tibco.com/2008/AX/BC/AbstractWebService'><abs:headerInfo>"
				+ "<abs:partnerInfo><abs:partnerName>" + InteriorServerFixture.HOST + "</abs:partnerName></abs:partnerInfo>"
				+ "</abs:headerInfo></abs:BCSOAPHeaderInfo></soapenv:Header><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>";
		try (OutputStream out = c.getOutputStream()) {
			out.write(envelope.getBytes("UTF-8"));
		}
		String reply = new String(OutboundFlowTest.readAll(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()),
				"UTF-8");
		assertEquals(reply, 200, c.getResponseCode());
		return reply;
	}
}
