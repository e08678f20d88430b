package com.tibco.ax.ebms3.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tibco.ax.ebms3.ebxmltags.AgreementRef;
import com.tibco.ax.ebms3.ebxmltags.CollaborationInfo;
import com.tibco.ax.ebms3.ebxmltags.EBMS3TagDefs;
import com.tibco.ax.ebms3.ebxmltags.From;
import com.tibco.ax.ebms3.ebxmltags.MessageInfo;
import com.tibco.ax.ebms3.ebxmltags.Messaging;
import com.tibco.ax.ebms3.ebxmltags.PartyId;
import com.tibco.ax.ebms3.ebxmltags.PartyInfo;
import com.tibco.ax.ebms3.ebxmltags.Service;
import com.tibco.ax.ebms3.ebxmltags.To;
import com.tibco.ax.ebms3.ebxmltags.UserMessage;
import com.tibco.ax.ebms3.ebxmltags.SignalMessage;
import com.tibco.ax.ebms3.security.EBMS3UserNameToken;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.ITibrvTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.DupDetectionTransactionEntry;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.bowsdl.PPWsdlGenerator;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

/**
 * The interior server, started through its launcher on a repository and runtime logs on
 * MariaDB with the ebMS3 plug-in installed by its installer, exchanges ebMS3 messages with a
 * partner that this test plays: its HTTP receiver takes the server's posts, and it posts its own
 * messages to the launcher's /ebMS3. The private process is played on the server's bus.
 */
public class EBMS3ExchangeTest {

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	private static final int HTTP = freePort(), BUS = freePort(), IC_BUS = freePort(), PARTNER = freePort();
	private static final String OP = "example.org/Orders/1.0/Order";
	private static String sDb;
	private static TibrvRvdTransport sBus;
	/** The private process's messages from the server */
	private static final BlockingQueue<TibrvMsg> sFromServer = new LinkedBlockingQueue<TibrvMsg>();
	/** The server's posts to the partner: their content type and body */
	private static final BlockingQueue<String[]> sPosts = new LinkedBlockingQueue<String[]>();

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = sTmp.getRoot();
		sDb = BmhRuntime.sStartLogDb(dir);
		BmhRuntime.sStartServer(dir, sDb, "ebMS3", () -> { configure(); return null; }, IC_BUS, HTTP, BUS);

		sBus = new TibrvRvdTransport("" + BUS, null, "tcp:" + BUS);
		TibrvQueue q = new TibrvQueue();
		new TibrvListener(q, (l, m) -> sFromServer.add(m), sBus, "AX.BC.inst1.ebMS3.>", null);
		new TibrvDispatcher(q);
		HttpServer partner = HttpServer.create(new InetSocketAddress("localhost", PARTNER), 0);
		partner.createContext("/", ex -> {
			String body = read(ex.getRequestBody());
			sPosts.add(new String[] { ex.getRequestHeaders().getFirst("Content-Type"), body });
			// the SyncOrder operation's receipt comes in the answer, with a digest of no part of the message
			String id = StringUtils.substringBetween(body, "<eb:MessageId>", "</eb:MessageId>");
			byte[] receipt = body.contains(">SyncOrder<") ? ("<S12:Envelope xmlns:S12=\"http://www.w3.org/2003/05/soap-envelope\"><S12:Header>"
					+ receipt(id, "<ds:Reference xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" URI=\"#body\"><ds:DigestMethod "
					+ "Algorithm=\"http://www.w3.org/2000/09/xmldsig#sha1\"/><ds:DigestValue>AAAAAAAAAAAAAAAAAAAAAAAAAAA=</ds:DigestValue></ds:Reference>")
					+ "</S12:Header><S12:Body/></S12:Envelope>").getBytes("UTF-8") : null;
			ex.getResponseHeaders().add("Content-Type", "application/soap+xml; charset=UTF-8");
			ex.sendResponseHeaders(receipt == null ? 204 : 200, receipt == null ? -1 : receipt.length);
			if (receipt != null) {
				ex.getResponseBody().write(receipt);
			}
			ex.close();
		});
		partner.start();
	}

	/**
	 * The README's set-up: a one-way ebMS3 operation, host and partner known by DUNS ids, the
	 * partner's P-mode, an agreement whose host view sends to the partner's receiver, the private
	 * process's bus.
	 */
	private static void configure() throws Exception {
		IRepository r = ConfigurationRepository.dft().openForEdit(null);
		IProtocolGrammar g = r.getOperationStore().getGrammarByName("ebMS3");
		IInterfaceDir d = g.getRootDir();
		for (String n : new String[] { "example.org", "Orders", "1.0" }) {
			d = (d.getDirByName(n) != null) ? d.getDirByName(n) : d.addDir(n);
		}
		// SyncOrder: receipts in the answer to the post
		for (String name : new String[] { "Order", "SyncOrder" }) {
			IOperationInfo o = d.addOperation(g.getTransactionTypesMeta().getTransactionByName("oneWayTransaction"), name);
			String[][] opProps = { { "Service Information.service", "urn:example:orders" },
					{ "Roles.initiatingRole", "Buyer" }, { "Roles.respondingRole", "Seller" } };
			for (String[] kv : opProps) {
				((IPropertyValue) o.getProperties().get(kv[0])).setValue(kv[1]);
			}
			o.getRequestAction().renameActionCode(name);
			if (name.equals("SyncOrder")) {
				((IPropertyValue) o.getRequestAction().getValues().get("receiptReplyPattern")).setValue("response");
				((IPropertyValue) o.getRequestAction().getValues().get("eliminateDuplicateMessage")).setValue("always");
			}
		}
		IParticipant host = party(r, g, r.getPProfileStore().addHostProfile("Host1", true), "123456789");
		IParticipant partner = party(r, g, r.getPProfileStore().addPartnerProfile("Partner1"), "987654321");
		partner.getEnabledProtocolByName("ebMS3").getPropertyByName("specificationID").setValue("urn:example:pmode-1");
		partner.getEnabledProtocolByName("ebMS3").getPropertyByName("agreementRefType").setValue("");
		IBizAgreement ba = r.getPProfileStore().getBizAgreementCatalog().addAgreement(host, partner);
		ba.setValid(true);
		IProtocolBinding binding = ba.addBinding(g);
		binding.setAllowAllOps(true);
		IChannelInfo out = OmUtil.createCI((OmStoreItem) partner, "http", BCTransportType.HTTP, BCFlowDirection.OUTBOUND);
		out.setUrl("http://localhost:" + PARTNER + "/ebMS3");
		binding.getView(host).setPrimaryTransport(out);
		// the partner's user, who pulls the messages left for it
		r.getUACStore().addExternalUser("partner1", partner).setPassword("secret1");
		IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
		si.setDefaultHost(host);
		ITibrvTransport pp = (ITibrvTransport) si.getIntercomponentsInfo().getBmhOutToPrivProc(BCTransportType.TIBRV);
		pp.setService("" + BUS);
		pp.setDaemonPort("" + BUS);
		r.apply();
		r.close();
	}

	private static IParticipant party(IRepository r, IProtocolGrammar g, IParticipant p, String duns) {
		p.setActive(true);
		IEnabledProtocol ep = p.addEnabledProtocol(g);
		ep.setActive(true);
		ep.setDefaultDomainId(p.addDomainId(r.getPProfileStore().getDomainTypeCatalog().getDomainTypeByName("DUNS"), duns));
		return p;
	}

	@AfterClass
	public static void stopLogDb() {
		BmhRuntime.sStopLogDb();
	}

	/** The private process's request, as the palette encodes it, sent on the server's bus */
	private static void request(Map<String, Object> values) throws Exception {
		values.put("standardID", "ebMS3");
		values.put("tpName", "Partner1");
		values.putIfAbsent("operationID", OP);
		TibrvMsg m = EBMS3BoMarshaller.encodeTibrv("InitiatorRequest", values);
		// a message to be pulled, as the private process's schema allows
		if (values.get("toBePulled") != null) {
			((TibrvMsg) m.get("^data^")).add("toBePulled", values.get("toBePulled"));
		}
		m.setSendSubject("AX.BC.inst1.ebMS3.INITIATOR.REQUEST");
		sBus.send(m);
	}

	/** The private process's message goes to the partner, whose receipt reaches the private process */
	@Test
	public void requestGoesToThePartnerWithItsReceipt() throws Exception {
		Map<String, Object> v = new HashMap<String, Object>();
		v.put("request", "<Order>1</Order>");
		v.put("closure", "out-1");
		request(v);
		String[] post = partnerPost("<Order>1</Order>");
		UserMessage sent = messaging(post[1]).getUserMessage().get(0);
		assertEquals("Order", sent.getCollaborationInfo().getAction());
		assertEquals("987654321", sent.getPartyInfo().getTo().getPartyId().get(0).getValue());
		String id = sent.getMessageInfo().getMessageId().replace("<", "&lt;").replace(">", "&gt;");
		assertTrue(post(receipt(id, "<ebbp:MessagePartIdentifier>" + id + "</ebbp:MessagePartIdentifier>"), "").startsWith("2"));
		// the private process hears that its message was sent, then of the receipt
		assertTrue(fromServer("INITIATOR.ACK", "out-1").contains("Partner1"));
		assertTrue(fromServer("ADVISORY.SIGNALS", "out-1").contains("r-"));
		List<String> states = statesOnce("ACK_TO_PP");
		assertTrue(states.toString(), states.containsAll(Arrays.asList("PUSH_MESSAGE_FROM_PP", "MESSAGE_SENT_TO_TP",
				"RECEIPT_FROM_TP", "ACK_TO_PP")));
	}

	/** A receipt in the answer to the post that repeats a digest of no part of the message fails its validation */
	@Test
	public void receiptWithAnotherDigestIsRefused() throws Exception {
		Map<String, Object> v = new HashMap<String, Object>();
		v.put("operationID", "example.org/Orders/1.0/SyncOrder");
		v.put("request", "<Order>4</Order>");
		v.put("closure", "nr-1");
		request(v);
		partnerPost("<Order>4</Order>");
		// InvalidReceipt
		assertTrue(fromServer("ERROR", "nr-1").contains("EBMS3-173125"));
	}

	/** The partner's receipt of the message with the id, holding the non-repudiation information's part */
	private static String receipt(String id, String nrPart) {
		return "<eb:Messaging xmlns:eb=\"" + EBMS3TagDefs.NAMESPACE_EBMS3_URI + "\"><eb:SignalMessage>"
				+ "<eb:MessageInfo><eb:Timestamp>2026-12-17T01:02:03Z</eb:Timestamp><eb:MessageId>r-" + id
				+ "</eb:MessageId><eb:RefToMessageId>" + id + "</eb:RefToMessageId></eb:MessageInfo><eb:Receipt>"
				+ "<ebbp:NonRepudiationInformation xmlns:ebbp=\"http://docs.oasis-open.org/ebxml-bp/ebbp-signals-2.0\">"
				+ "<ebbp:MessagePartNRInformation>" + nrPart + "</ebbp:MessagePartNRInformation></ebbp:NonRepudiationInformation></eb:Receipt>"
				+ "</eb:SignalMessage></eb:Messaging>";
	}

	/** A payload the private process hands over as a file reaches the partner with its line breaks */
	@Test
	public void requestFileKeepsItsLineBreaks() throws Exception {
		File f = sTmp.newFile("order.xml");
		java.nio.file.Files.write(f.toPath(), "<Note>first line\nsecond line</Note>".getBytes("UTF-8"));
		Map<String, Object> v = new HashMap<String, Object>();
		v.put("requestFile", f.getAbsolutePath());
		v.put("closure", "file-1");
		request(v);
		partnerPost("first line\nsecond line</Note>");
	}

	/** The partner's message reaches the private process, and the partner gets its receipt */
	@Test
	public void partnersMessageReachesThePrivateProcessWithItsReceipt() throws Exception {
		assertTrue(post(partnersMessage("in-1@partner", "Order"), "<Order>2</Order>").startsWith("2"));
		String request = fromServer("RESPONDER.REQUEST", "in-1@partner");
		assertTrue(request, request.contains("<Order>2</Order>") && request.contains("Partner1"));
		String[] post = partnerPost("in-1@partner</eb:RefToMessageId>");
		SignalMessage receipt = messaging(post[1]).getSignalMessage().get(0);
		assertEquals("in-1@partner", receipt.getMessageInfo().getRefToMessageId());
		assertNotNull(post[1], receipt.getReceipt());
	}

	/** The receipt answered to the partner's message is stored for its duplicates and read back whole */
	@Test
	public void storedReceiptIsReadBack() throws Exception {
		String first = post(partnersMessage("in-2@partner", "SyncOrder"), "<Order>5</Order>");
		String id = messaging(first.substring(4)).getSignalMessage().get(0).getMessageInfo().getMessageId();
		DupDetectionTransactionEntry entry = DbAccessFactory.createDupDetectTransactionEntry();
		try (Connection c = DriverManager.getConnection(sDb, "root", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT FINGER_PRINT FROM BC_DUP WHERE AUX2 = 'in-2@partner'")) {
			assertTrue(rs.next());
			entry.setTransactionEntryField("FINGER_PRINT", rs.getString(1));
		}
		AuditTransactionContext context = new AuditTransactionContext();
		context.setInstallationName("inst1");
		SyncReply reply = EBMS3DupDetectAccessImpl.getInstance().retrieveReply(context, entry, TracerFactory.dft());
		assertNotNull(reply);
		// the id is written escaped: &lt;...&gt;
		assertTrue(new String(reply.getReplyMsg().getMsgAsBytes(), "UTF-8").contains(id.replaceAll("[<>]", "")));
	}

	/** The partner's (Buyer's) message of the action to the host (Seller) */
	private static Messaging partnersMessage(String id, String action) throws Exception {
		Messaging m = new Messaging();
		UserMessage um = new UserMessage();
		um.setMessageInfo(info(id));
		PartyInfo parties = new PartyInfo();
		From from = new From();
		from.getPartyId().add(partyId("987654321"));
		from.setRole("Buyer");
		parties.setFrom(from);
		To to = new To();
		to.getPartyId().add(partyId("123456789"));
		to.setRole("Seller");
		parties.setTo(to);
		um.setPartyInfo(parties);
		CollaborationInfo collab = new CollaborationInfo();
		AgreementRef ref = new AgreementRef();
		ref.setValue("urn:example:pmode-1");
		collab.setAgreementRef(ref);
		Service service = new Service();
		service.setValue("urn:example:orders");
		collab.setService(service);
		collab.setAction(action);
		collab.setConversationId("conv-" + id);
		um.setCollaborationInfo(collab);
		m.getUserMessage().add(um);
		return m;
	}

	/**
	 * A message the private process leaves for the partner's user on the default partition is
	 * stored, not sent, and is the answer to that user's pull request (with its username token)
	 */
	@Test
	public void waitingMessageIsHandedOutOnThePartnersPull() throws Exception {
		Map<String, Object> v = new HashMap<String, Object>();
		v.put("request", "<Order>3</Order>");
		v.put("closure", "pull-1");
		v.put("toBePulled", Boolean.TRUE);
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("userName", "partner1");
		v.put("authorizationToken", user);
		request(v);
		assertTrue(fromServer("INITIATOR.ACK", "pull-1").contains("Partner1"));
		List<String> states = statesOnce("MESSAGE_STORED");
		assertTrue(states.toString(), states.contains("MESSAGE_STORED"));
		String pull = "<S12:Envelope xmlns:S12=\"http://www.w3.org/2003/05/soap-envelope\"><S12:Header><eb:Messaging xmlns:eb=\""
				+ EBMS3TagDefs.NAMESPACE_EBMS3_URI + "\"><eb:SignalMessage><eb:MessageInfo><eb:Timestamp>2026-12-17T01:02:03Z"
				+ "</eb:Timestamp><eb:MessageId>pull-1@partner</eb:MessageId></eb:MessageInfo><eb:PullRequest/>"
				+ "</eb:SignalMessage></eb:Messaging></S12:Header><S12:Body/></S12:Envelope>";
		ByteArrayOutputStream signed = (ByteArrayOutputStream) new EBMS3UserNameToken().addUsernameToken(
				new ByteArrayInputStream(pull.getBytes("UTF-8")), "partner1", "secret1", "ebms");
		String answer = postRaw(signed.toString("UTF-8"));
		assertTrue(answer, answer.startsWith("200") && answer.contains("<Order>3</Order>"));
		assertEquals("Order", messaging(answer.substring(4)).getUserMessage().get(0).getCollaborationInfo().getAction());
	}

	/**
	 * The private-process WSDL of the plug-in's grammar names the operation with the
	 * grammar's request message
	 */
	@Test
	public void privateProcessWsdlNamesTheOperation() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PPWsdlGenerator(RuntimeBootstrap.sGetInstance().getConfigHandle(), "ebMS3", null, out, null).generate();
		String wsdl = out.toString("UTF-8");
		assertTrue(wsdl, wsdl.contains("Order_ONEWAY") && wsdl.contains("INIT_REQ"));
	}

	/** The next post to the partner that holds the text */
	private static String[] partnerPost(String text) throws Exception {
		for (String[] post; (post = sPosts.poll(60, TimeUnit.SECONDS)) != null;) {
			if (post[1].contains(text)) {
				return post;
			}
		}
		throw new AssertionError("no post with " + text + " " + states());
	}

	/** The next message of the private process's bus with the subject's suffix that holds the text */
	private static String fromServer(String suffix, String text) throws Exception {
		for (TibrvMsg m; (m = sFromServer.poll(60, TimeUnit.SECONDS)) != null;) {
			if (m.getSendSubject().endsWith("." + suffix) && m.toString().contains(text)) {
				return m.toString();
			}
		}
		throw new AssertionError("no " + suffix + " with " + text + " " + states());
	}

	private static PartyId partyId(String duns) {
		PartyId id = new PartyId();
		id.setType("DUNS");
		id.setValue(duns);
		return id;
	}

	/** The ebMS3 header of a SOAP envelope, read by the program's header classes */
	private static Messaging messaging(String soap) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(soap.getBytes("UTF-8")));
		return (Messaging) JAXBContext.newInstance("com.tibco.ax.ebms3.ebxmltags").createUnmarshaller().unmarshal(
				d.getElementsByTagNameNS(EBMS3TagDefs.NAMESPACE_EBMS3_URI, "Messaging").item(0));
	}

	private static MessageInfo info(String id) throws Exception {
		MessageInfo info = new MessageInfo();
		info.setMessageId(id);
		info.setTimestamp(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
		return info;
	}

	/**
	 * Posts the header with the body to the launcher's /ebMS3 as a SOAP 1.2 envelope, as a partner
	 * sends it
	 * @return the status and the body of the server's answer
	 */
	private static String post(Messaging header, String body) throws Exception {
		Marshaller m = JAXBContext.newInstance("com.tibco.ax.ebms3.ebxmltags").createMarshaller();
		m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		StringWriter w = new StringWriter();
		m.marshal(header, w);
		return post(w.toString(), body);
	}

	private static String post(String w, String body) throws Exception {
		return postRaw("<S12:Envelope xmlns:S12=\"http://www.w3.org/2003/05/soap-envelope\"><S12:Header>" + w
				+ "</S12:Header><S12:Body>" + body + "</S12:Body></S12:Envelope>");
	}

	private static String postRaw(String soap) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + HTTP + "/ebMS3").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/soap+xml; charset=UTF-8");
		c.getOutputStream().write(soap.getBytes("UTF-8"));
		int status = c.getResponseCode();
		InputStream in = (status < 400) ? c.getInputStream() : c.getErrorStream();
		return status + " " + (in == null ? "" : read(in));
	}

	/** The messages' states once one of them is the given state (or after 30 s) */
	private static List<String> statesOnce(String state) throws Exception {
		List<String> states = states();
		for (int i = 0; i < 120 && !states.contains(state); i++) {
			Thread.sleep(250);
			states = states();
		}
		return states;
	}

	/** The states the server logged for its messages */
	private static List<String> states() throws Exception {
		List<String> states = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(sDb, "root", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT STATE FROM BC_MESSAGES")) {
			while (rs.next()) {
				states.add(rs.getString(1));
			}
		}
		return states;
	}

	private static String read(InputStream in) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				bos.write(buf, 0, n);
			}
			return bos.toString("UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
