/*
 * Runs EBXMLSimulator.main on a daemon thread, configured entirely by system properties, and plays
 * the partner on a server socket owned by the test. All ports and the log and document paths are
 * fixed before main starts, because main reads them from the properties. In the first test each
 * message the simulator posts is taken through acceptFromSimulator, which answers it with 204. The
 * initiator's request is replayed byte for byte to the responder port, after which the responder's
 * acknowledgment and response arrive on the partner socket in that order. The second test sends a
 * SOAP message without an ebXML header straight to the responder, and the responder closes the
 * connection without replying. clearProperties removes every property that was set and closes the
 * partner socket.
 */
package com.tibco.ax.ebxml.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLSoapEnv;
import com.tibco.ax.ebxml.mime.EBXMLMimeReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * EBXMLSimulator.main, set up from system properties, runs its initiator and its responder.
 * The test stands between them as the wire: the partner address of the simulator is a socket of
 * the test, which hands the initiator's request on to the responder and catches what the
 * responder sends back to the partner.
 */
public class EBXMLSimulatorTest {

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	/**
	 * One initiator thread sending one message per thread yields the single request the first test
	 * accepts; requireMSHAck set to always is why the request carries AckRequested and the
	 * responder sends back an Acknowledgment.
	 */
	private static final String[][] PROPS = { { "host_partyid", "host-duns" }, { "host_partyid_type", "DUNS" },
			{ "host_role", "Buyer" }, { "host_timeout", "0" }, { "enable_transport", "http" },
			{ "partnerHost", "localhost" }, { "partner_partyid", "partner-duns" },
			{ "partner_partyid_type", "DUNS" }, { "partner_role", "Seller" }, { "trans_cpaid", "cpa-sim" },
			{ "trans_opid", "cxml.org/PunchOut/1.2/PunchOutSetupRequest" },
			{ "trans_svrinfo_service", "urn:org:PunchOut$1.2" }, { "trans_roles_initrole", "Buyer" },
			{ "trans_roles_resprole", "Seller" }, { "reqaction_general_name", "PunchOutSetupRequest" },
			{ "respaction_general_name", "PunchOutSetupResponse" }, { "reqaction_signal_requireMSHAck", "always" },
			{ "reqaction_doc_docname", "PunchOutSetupRequest" }, { "initiator_threads", "1" },
			{ "initiator_msgsPerThread", "1" }, { "initiator_conversationid", "" }, { "initiator_msgid", "" },
			{ "initiator_payload_cid", "payload-1" }, { "responder_payload_cid", "payload-2" } };

	private static ServerSocket sPartner;
	private static int sResponderPort;

	@BeforeClass
	public static void startSimulator() throws Exception {
		// The 20 second accept timeout makes acceptFromSimulator fail instead of hanging when the
		// simulator never posts.
		sPartner = new ServerSocket(0);
		sPartner.setSoTimeout(20000);
		// freePort closes its socket before returning, so the number is only a port that was free
		// a moment ago; the responder binds it later.
		sResponderPort = freePort();
		for (String[] p : PROPS) {
			System.setProperty(p[0], p[1]);
		}
		System.setProperty("partnerPort", String.valueOf(sPartner.getLocalPort()));
		System.setProperty("host_serverport", String.valueOf(sResponderPort));
		System.setProperty("host_quitport", String.valueOf(freePort()));
		System.setProperty("logpath", sTmp.newFile("simulator.log").getPath());
		// The directory that holds SOAP.xml on the test classpath is where the initiator looks for
		// its documents.
		System.setProperty("initiator_docpath",
				new File(EBXMLSimulatorTest.class.getResource("SOAP.xml").toURI()).getParent());
		// main ends waiting on its quit port; the test never connects to it
		Thread t = new Thread() {
			public void run() {
				try {
					EBXMLSimulator.main(new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		// Marked daemon because main stays blocked on its quit port, and a non-daemon thread would
		// keep the JVM running after the tests finish.
		t.setDaemon(true);
		t.start();
	}

	@AfterClass
	public static void clearProperties() throws Exception {
		for (String[] p : PROPS) {
			System.clearProperty(p[0]);
		}
		for (String k : new String[] { "partnerPort", "host_serverport", "host_quitport", "logpath",
				"initiator_docpath" }) {
			System.clearProperty(k);
		}
		sPartner.close();
	}

	@Test
	public void requestIsAcknowledgedAndAnswered() throws Exception {
		// The simulator's posts are taken strictly in arrival order: first the initiator's
		// request, later the acknowledgment and then the response.
		byte[] request = acceptFromSimulator();
		EBXMLMSMessage req = parse(request);
		assertEquals("PunchOutSetupRequest", req.getMessageHeader().getAction());
		assertEquals("host-duns", req.getMessageHeader().getFrom().getPartyId().get(0).getValue());
		assertEquals("partner-duns", req.getMessageHeader().getTo().getPartyId().get(0).getValue());
		assertEquals("cpa-sim", req.getMessageHeader().getCPAId());
		assertNotNull(req.getAckRequested());
		assertEquals("cid:payload-1", req.getManifest().getReference().get(0).getHref());
		assertTrue(new String(request, "UTF-8").contains("<BuyerCookie>sim</BuyerCookie>"));
		String reqId = req.getMessageHeader().getMessageData().getMessageId();
		// an initiator of the payment inquiry sends its request document
		assertTrue(Props.getRequestPayload().get("ifxforum.org/PayService/1.2/Payment Inquiry Request")
				.endsWith("/PaymentInquiryRequest.xml"));

		Socket toResponder = connectResponder();
		// The captured bytes hold the HTTP request line, the headers and the body, so the
		// responder receives exactly what the initiator sent.
		toResponder.getOutputStream().write(request);
		toResponder.getOutputStream().flush();

		// The acknowledgment reaches this socket because the responder's partner address is the
		// same test socket the initiator posted to.
		EBXMLMSMessage ack = parse(acceptFromSimulator());
		assertEquals("Acknowledgment", ack.getMessageHeader().getAction());
		assertNotNull(ack.getAcknowledgment());
		assertEquals(reqId, ack.getMessageHeader().getMessageData().getRefToMessageId());
		assertEquals("urn:oasis:names:tc:ebxml-msg:service", ack.getMessageHeader().getService().getValue());

		byte[] response = acceptFromSimulator();
		EBXMLMSMessage resp = parse(response);
		assertEquals("PunchOutSetupResponse", resp.getMessageHeader().getAction());
		// its own response document, not the request's
		String text = new String(response, "UTF-8");
		// The reply text is the assertion message, so a failure shows the document that was
		// actually returned.
		assertTrue(text, text.contains("<URL>https://shop.invalid/start</URL>") && !text.contains("<BuyerCookie>"));
		assertEquals(reqId, resp.getMessageHeader().getMessageData().getRefToMessageId());
		assertEquals(req.getMessageHeader().getConversationId(), resp.getMessageHeader().getConversationId());
		assertNull(resp.getAckRequested());

		// the responder's own answer on the inbound connection is a bare 204
		String answer = new String(readToEnd(toResponder.getInputStream()), "UTF-8");
		assertTrue(answer.startsWith("HTTP/1.1 204"));
		// one reply, its header block ended by a blank line
		assertEquals(answer, answer.indexOf("\r\n\r\n") + 4, answer.length());
		toResponder.close();
	}

	@Test
	public void messageWithoutEbxmlHeaderGetsNoAnswer() throws Exception {
		String soap = "<SOAP:Envelope xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<SOAP:Header/><SOAP:Body/></SOAP:Envelope>";
		Socket s = connectResponder();
		s.getOutputStream().write(("POST /ebXML HTTP/1.1\r\nContent-Type: text/xml\r\nContent-Length: "
				+ soap.length() + "\r\n\r\n" + soap).getBytes("UTF-8"));
		// Without this timeout the read would block forever if the responder neither replied nor
		// closed the connection.
		s.setSoTimeout(10000);
		// the responder drops the connection without a reply
		assertEquals(0, readToEnd(s.getInputStream()).length);
		s.close();
	}

	/** The responder thread may still be binding its port. */
	private static Socket connectResponder() throws Exception {
		// Up to 51 attempts, 100 ms apart (about 5 seconds in all); after the last failure the
		// ConnectException is rethrown.
		for (int i = 0;; i++) {
			try {
				return new Socket("localhost", sResponderPort);
			} catch (java.net.ConnectException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/**
	 * One message the simulator posts to its partner: the HTTP and MIME headers and the body of
	 * Content-Length bytes. The partner answers 204 and closes.
	 */
	private static byte[] acceptFromSimulator() throws Exception {
		// Each call accepts exactly one connection, so one call must be made for every message the
		// simulator posts.
		Socket s = sPartner.accept();
		s.setSoTimeout(10000);
		InputStream in = s.getInputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		// Reads one byte at a time so that nothing past the blank line ending the headers is taken
		// from the stream before the body is read.
		while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
			head.write(in.read());
		}
		String h = head.toString("UTF-8");
		// 16 is the length of "Content-Length: ", so at points to the first digit of the value.
		int at = h.indexOf("Content-Length: ") + 16;
		int length = Integer.parseInt(h.substring(at, h.indexOf("\r\n", at)));
		byte[] body = new byte[length];
		// A single read may return fewer bytes than requested, so the loop keeps reading until all
		// length bytes have arrived.
		for (int n = 0; n < length;) {
			n += in.read(body, n, length - n);
		}
		OutputStream out = s.getOutputStream();
		// The 204 reply lets the simulator treat the post as delivered before the socket is
		// closed.
		out.write("HTTP/1.1 204 No Content\r\n\r\n".getBytes("UTF-8"));
		out.flush();
		s.close();
		// The headers and the body are returned together, so the same bytes can be replayed to the
		// responder and parsed as a MIME message.
		head.write(body);
		return head.toByteArray();
	}

	private static EBXMLMSMessage parse(byte[] message) throws Exception {
		// The SOAP part is found under HEADER_CONTAINER, and its CONTENT string is parsed into the
		// message object the assertions read.
		HashMap<String, Object> parts = EBXMLMimeReader.parseMIMEMessage(message, null);
		String soap = (String) ((HashMap<?, ?>) parts.get(EBXMLMimeReader.HEADER_CONTAINER))
				.get(EBXMLMimeReader.CONTENT);
		return (EBXMLMSMessage) EBXMLSoapEnv.parseMessage(new ByteArrayInputStream(soap.getBytes("UTF-8")));
	}

	private static byte[] readToEnd(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Blocks until the peer closes the stream or the socket timeout fires, then returns
		// everything read so far.
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toByteArray();
	}
}
