package com.tibco.ax.ebxml.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.PaletteHelper;
import com.tibco.ax.ebxml.simulator.EBXMLSimulator;
import com.tibco.ax.ebxml.tutorial.EBXmlInitiatorWrapper;
import com.tibco.ax.ebxml.tutorial.EBXmlResponderWrapper;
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
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.runtime.impl.BmhRuntime;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.ActivityContext;
import com.tibco.pe.plugin.ActivityController;
import com.tibco.pe.plugin.EngineContext;
import com.tibco.pe.plugin.EventSourceContext;
import com.tibco.pe.plugin.ProcessContext;
import com.tibco.pe.plugin.ProcessDefinitionContext;
import com.tibco.plugin.ax.bc.B2BEventSource;
import com.tibco.plugin.ax.bc.B2BResponderRequestEventSource;
import com.tibco.plugin.ax.bc.B2BSendResponseActivity;
import com.tibco.plugin.ax.bc.B2BServerSharedUI;
import com.tibco.plugin.ax.bc.DesignTimeImportTest;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParserFactory;
import com.tibco.xml.datamodel.helpers.XiChild;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * The interior server, started through its launcher on a repository and runtime logs
 * on MariaDB with the ebXML plug-in installed by its installer, exchanges ebXML messages with the
 * partner simulator (EBXMLSimulator, its own process): the tutorial's initiator (its main, its own
 * process) sends the PunchOut request on the bus and gets the simulator's response; the
 * simulator's request reaches the tutorial's responder, whose response goes back to the simulator,
 * each message acknowledged; its notify of an operation that eliminates duplicates, sent twice
 * with one message id, reaches the responder once. The engine's responder-request starter and
 * send-response activity answer the partner's request. The server is never stopped: this class
 * runs in a JVM of its own.
 */
public class EBXMLExchangeTest {

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	private static final int HTTP = freePort(), BUS = freePort(), IC_BUS = freePort(), PARTNER = freePort();
	private static String sDb;
	private static File sData, sProject;

	@BeforeClass
	public static void startServer() throws Exception {
		File dir = sTmp.getRoot();
		sDb = BmhRuntime.sStartLogDb(dir);
		sData = new File(EBXMLExchangeTest.class.getResource("/com/tibco/ax/ebxml/simulator/SOAP.xml").toURI())
				.getParentFile();
		sProject = sTmp.newFolder("project");
		BmhRuntime.sStartServer(dir, sDb, "ebXML", () -> { configure(); design(); return null; }, IC_BUS, HTTP, BUS);
	}

	/**
	 * What the designer does, before the server starts (its store is the server's): the shared
	 * resource of the engine's PunchOut starter and activity, imported with the design form and
	 * saved; certified under the tutorial responder's name, whose requests the server keeps until
	 * confirmed
	 */
	private static void design() throws Exception {
		DesignerDocument doc = new DesignerDocument(new RepoAgent(sProject, "project", false, null, null), null);
		B2BServerSharedUI shared = DesignTimeImportTest.imported(doc, "ebXML", "com.mysql.cj.jdbc.Driver", sDb, "root", "");
		PaletteHelper.getFormField("Tibrv", "bc_cmName", shared).setValue("TUT_EBRCV");
		PaletteHelper.getFormField("Tibrv", "bc_useProcessBasedLedger", shared).setValue("true");
		shared.getConfigFormGroup().pressOK();
		doc.save();
	}

	/**
	 * The README's set-up: the PunchOut operations (1.3 eliminating duplicate requests), host and partner known by DUNS ids, the CPA id,
	 * an agreement whose host view takes HTTP and sends to the simulator, the private process's bus.
	 */
	private static void configure() throws Exception {
		IRepository r = ConfigurationRepository.dft().openForEdit(null);
		IProtocolGrammar g = r.getOperationStore().getGrammarByName("ebXML");
		operation(g, "PunchOutSetupRequest", "requestResponse", "never");
		operation(g, "PunchOutOrderMessage", "notify", "always");
		IParticipant host = party(r, g, r.getPProfileStore().addHostProfile("Host1", true), "123456789");
		IParticipant partner = party(r, g, r.getPProfileStore().addPartnerProfile("Partner1"), "987654321");
		partner.getEnabledProtocolByName("ebXML").getPropertyByName("specificationID").setValue("cpa-1");
		IBizAgreement ba = r.getPProfileStore().getBizAgreementCatalog().addAgreement(host, partner);
		ba.setValid(true);
		IProtocolBinding binding = ba.addBinding(g);
		binding.setAllowAllOps(true);
		IChannelInfo out = OmUtil.createCI((OmStoreItem) partner, "http", BCTransportType.HTTP, BCFlowDirection.OUTBOUND);
		out.setUrl("http://localhost:" + PARTNER + "/ebXML");
		binding.getView(host).setPrimaryTransport(out);
		IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
		si.setDefaultHost(host);
		ITibrvTransport pp = (ITibrvTransport) si.getIntercomponentsInfo().getBmhOutToPrivProc(BCTransportType.TIBRV);
		pp.setService("" + BUS);
		pp.setDaemonPort("" + BUS);
		r.apply();
		r.close();
	}

	/**
	 * A PunchOut 1.2 operation of the given transaction type, its request's action code the
	 * operation's name, eliminating duplicates as given; the response's action code is
	 * PunchOutSetupResponse
	 */
	private static void operation(IProtocolGrammar g, String name, String type, String dupElimination) {
		IOperationInfo o = dir(dir(dir(g.getRootDir(), "cxml.org"), "PunchOut"), "1.2").addOperation(
				g.getTransactionTypesMeta().getTransactionByName(type), name);
		String[][] opProps = { { "Service Infomation.service", "urn:org:PunchOut$1.2" },
				{ "Service Infomation.serviceType", "" }, { "Roles.initiatingRole", "Buyer" },
				{ "Roles.respondingRole", "Seller" } };
		for (String[] kv : opProps) {
			((IPropertyValue) o.getProperties().get(kv[0])).setValue(kv[1]);
		}
		o.getRequestAction().renameActionCode(name);
		((IPropertyValue) o.getRequestAction().getValues().get("eliminateDuplicateMessage")).setValue(dupElimination);
		if (o.getResponseAction() != null) {
			o.getResponseAction().renameActionCode("PunchOutSetupResponse");
		}
	}

	private static IInterfaceDir dir(IInterfaceDir parent, String name) {
		IInterfaceDir d = parent.getDirByName(name);
		return (d == null) ? parent.addDir(name) : d;
	}

	private static IParticipant party(IRepository r, IProtocolGrammar g, IParticipant p, String duns) {
		p.setActive(true);
		p.addEnabledProtocol(g).setActive(true);
		p.addDomainId(r.getPProfileStore().getDomainTypeCatalog().getDomainTypeByName("DUNS"), duns);
		return p;
	}

	@AfterClass
	public static void stopLogDb() {
		BmhRuntime.sStopLogDb();
	}

	@Test
	public void initiatorGetsThePartnersResponse() throws Exception {
		Process sim = simulator("Seller", "Buyer", 0);
		try {
			File out = sTmp.newFolder("initiator");
			String log = run(out, EBXmlInitiatorWrapper.class, "-Dcmname=TUT_EBSEND", "-Dtp=Partner1");
			assertTrue(log, log.contains("Received response(s) to message(s) sent"));
			assertTrue(log, log.contains("Received message on : AX.BC.inst1.ebXML.INITIATOR.ACK"));
			// the partner's response document, saved beside the server's notices
			boolean found = false;
			for (File f : out.listFiles((d, n) -> n.endsWith("_response.xml"))) {
				found |= read(f).equals(read(new File(sData, "PunchOutSetupResponse.xml")));
			}
			assertTrue(log, found);
			// its transaction, logged with the host and the partner as they are
			assertEquals("[Host1 Partner1 COMPLETED]", query("SELECT HOSTNAME, TPNAME, STATUS FROM BC_TRANSACTIONS"
					+ " WHERE HOST_INITIATES = 'true'").toString());
		} finally {
			sim.destroy();
			sim.waitFor();
		}
	}

	@Test
	public void partnersRequestIsAnsweredByTheResponder() throws Exception {
		File out = sTmp.newFolder("responder");
		List<String> states = exchange(out, 1, "ACK_FROM_TP");
		assertTrue(states.toString(), states.containsAll(Arrays.asList("REQUEST_FROM_TP", "ACK_SENT_TO_TP",
				"REQUEST_SENT_TO_PP", "RESPONSE_FROM_PP", "RESPONSE_SENT_TO_TP", "ACK_FROM_TP")));
		assertEquals(read(new File(sData, "PunchOutSetupRequest.xml")), read(only(out, "_request.xml")));
	}

	/** A notify of an operation that eliminates duplicates, sent twice with one message id */
	@Test
	public void duplicateNotifyReachesTheResponderOnce() throws Exception {
		File out = sTmp.newFolder("notified");
		List<String> states = exchange(out, 2, "DUP_REQUEST_FROM_TP", "-DoperationId=cxml.org/PunchOut/1.2/PunchOutOrderMessage",
				"-Dinitiator_msgid=dup-1@partner", "-Drespaction_general_eliminateDuplicateMsg=always",
				"-Dtrans_opid=cxml.org/PunchOut/1.2/PunchOutOrderMessage", "-Dreqaction_general_name=PunchOutOrderMessage");
		Thread.sleep(2000);
		assertTrue(states.toString(), states.contains("DUP_REQUEST_FROM_TP"));
		assertEquals(states.toString(), 1, states.stream().filter("REQUEST_SENT_TO_PP"::equals).count());
		assertEquals(read(new File(sData, "PunchOutOrderMessage.xml")), read(only(out, "_request.xml")));
	}

	/**
	 * The partner's status request about a message it sent, posted as a partner posts it, is
	 * answered (to the partner's address) with the status the server's message store holds for it
	 */
	@Test
	public void statusRequestIsAnsweredWithTheMessagesStatus() throws Exception {
		exchange(sTmp.newFolder("asked"), 1, "REQUEST_SENT_TO_PP", "-Dinitiator_msgid=asked-1@partner",
				"-Drespaction_general_eliminateDuplicateMsg=always",
				"-Dtrans_opid=cxml.org/PunchOut/1.2/PunchOutOrderMessage", "-Dreqaction_general_name=PunchOutOrderMessage",
				"-DoperationId=cxml.org/PunchOut/1.2/PunchOutOrderMessage");
		BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
		HttpServer partner = partner(posts);
		try {
			post(message("status-1", "urn:oasis:names:tc:ebxml-msg:service", "StatusRequest").replace("<SOAP:Body/>",
					"<SOAP:Body><eb:StatusRequest eb:version=\"2.0\"><eb:RefToMessageId>asked-1@partner</eb:RefToMessageId></eb:StatusRequest></SOAP:Body>"));
			for (String post; (post = posts.poll(60, TimeUnit.SECONDS)) != null;) {
				if (post.contains("<eb:Action>StatusResponse</eb:Action>")) {
					// the status of the message it asks about, and when the server received it
					String status = post.substring(post.indexOf("<eb:StatusResponse"));
					assertTrue(status, status.contains("messageStatus=\"Received\"")
							&& status.contains("<eb:RefToMessageId>asked-1@partner</eb:RefToMessageId>")
							&& status.contains("<eb:Timestamp>") && !status.contains("1970-01-01"));
					return;
				}
			}
			throw new AssertionError("no status response " + states());
		} finally {
			partner.stop(0);
		}
	}

	/**
	 * The partner's PunchOut request starts a job of the engine's responder-request starter on
	 * the shared resource designed; the send-response activity answers the job with a document and
	 * the request's closure; the server sends the document to the partner as the operation's response
	 */
	@Test
	public void partnersRequestIsAnsweredBySendResponseActivity() throws Exception {
		RepoAgent ra = new RepoAgent(sProject, "project", true, null, null);
		EngineContext engine = new EngineContext("engine1", true);
		String config = "<sharedB2BConfig>/BC.bcsc</sharedB2BConfig><operationName>cxml.org/PunchOut/1.2/PunchOutSetupRequest</operationName>";
		B2BSendResponseActivity reply = new B2BSendResponseActivity();
		reply.setName("Respond", "/Respond.process");
		reply.init(new ActivityContext(engine, false));
		reply.setConfigParms(xml("<config>" + config + "</config>"), ra, new ProcessDefinitionContext("Respond"));
		String ns = reply.getInputClass().getNamespace();
		B2BEventSource starter = new B2BResponderRequestEventSource();
		starter.setName("Request", "/Request.process");
		starter.init(new EventSourceContext(engine, false, (data, ec) -> {
			try {
				XiNode in = xml("<SendResponseInput xmlns='" + ns + "'><BCResponderResponse><statusCode>200</statusCode>"
						+ "</BCResponderResponse><body><stringData>&lt;cXML payloadID=\"j34\"/&gt;</stringData></body></SendResponseInput>");
				XiChild.appendString(XiChild.getFirstChild(in), ExpandedName.makeName(ns, "closure"), XiChild.getString(XiChild.getChild(
						XiChild.getFirstChild(data), ExpandedName.makeName(ns, "BCResponderRequest")), ExpandedName.makeName(ns, "closure")));
				ProcessContext job = new ProcessContext(1, "Respond");
				job.setActivityController(new ActivityController(reply, job));
				reply.eval(job, in.getParentNode());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}));
		starter.setConfigParms(xml("<config>" + config + "<parsePayload>true</parsePayload></config>"), ra, new ProcessDefinitionContext("Request"));
		starter.activate();
		BlockingQueue<String> posts = new LinkedBlockingQueue<String>();
		HttpServer partner = partner(posts);
		try {
			post(message("punchout-1", "urn:org:PunchOut$1.2", "PunchOutSetupRequest").replace("</eb:PartyId></eb:From>",
					"</eb:PartyId><eb:Role>Buyer</eb:Role></eb:From>").replace("</eb:PartyId></eb:To>", "</eb:PartyId><eb:Role>Seller</eb:Role></eb:To>")
					.replace("</eb:MessageHeader>", "</eb:MessageHeader><eb:AckRequested eb:version=\"2.0\" SOAP:mustUnderstand=\"1\""
							+ " SOAP:actor=\"urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH\" eb:signed=\"false\"/>"));
			for (String post; (post = posts.poll(60, TimeUnit.SECONDS)) != null;) {
				if (post.contains("<eb:Action>PunchOutSetupResponse</eb:Action>")) {
					assertTrue(post, post.contains("<eb:RefToMessageId>punchout-1@partner<") && post.contains("<cXML payloadID=\"j34\"/>"));
					return;
				}
			}
			throw new AssertionError("no response " + states() + " " + posts + Arrays.toString(starter.getConfigErrors()));
		} finally {
			partner.stop(0);
			starter.destroy();
			reply.destroy();
		}
	}

	/** The partner's receiver at its address, each post it takes queued */
	private static HttpServer partner(BlockingQueue<String> posts) throws Exception {
		HttpServer partner = HttpServer.create(new InetSocketAddress("localhost", PARTNER), 0);
		partner.createContext("/", ex -> {
			posts.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		partner.start();
		return partner;
	}

	/** The partner's message to the host, on the simulator's template */
	private static String message(String id, String service, String action) throws Exception {
		return read(new File(sData, "SOAP.xml")).replace("template-from", "987654321").replace("template-to", "123456789")
				.replace("template-cpa", "cpa-1").replace("template-conversation", id).replace("template-service", service)
				.replace("template-action", action).replace("template-id", id + "@partner");
	}

	/** The message posted to the server as a partner posts it */
	private static void post(String message) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + HTTP + "/ebXML").openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		c.setRequestProperty("SOAPAction", "ebXML");
		c.getOutputStream().write(message.getBytes("UTF-8"));
		assertTrue(c.getResponseCode() < 300);
	}

	private static XiNode xml(String s) throws Exception {
		return XiParserFactory.newInstance().parse(new InputSource(new StringReader(s))).getFirstChild();
	}

	/**
	 * The tutorial's responder (with the given properties) and the simulator as the initiator of
	 * the given number of requests (with the given properties), until the server logs the state
	 * @return the states the server logged meanwhile
	 */
	private static List<String> exchange(File out, int requests, String until, String... props) throws Exception {
		List<String> before = states();
		List<String> responderProps = new ArrayList<String>(Arrays.asList("-Dcmname=TUT_EBRCV"));
		List<String> simProps = new ArrayList<String>();
		for (String p : props) {
			(p.startsWith("-DoperationId") ? responderProps : simProps).add(p);
		}
		Process responder = start(sTmp.newFile(), out, EBXmlResponderWrapper.class, responderProps.toArray(new String[0]));
		Thread.sleep(2000);
		Process sim = simulator("Buyer", "Seller", requests, simProps.toArray(new String[0]));
		try {
			List<String> states = new ArrayList<String>();
			for (int i = 0; i < 120 && !states.contains(until); i++) {
				Thread.sleep(250);
				states = since(before);
			}
			Thread.sleep(1000);
			return since(before);
		} finally {
			sim.destroy();
			responder.destroy();
			sim.waitFor();
		}
	}

	/** The states the server logged since it logged the given ones */
	private static List<String> since(List<String> before) throws Exception {
		List<String> states = states();
		for (String s : before) {
			states.remove(s);
		}
		return states;
	}

	/** The states the server logged for its messages */
	private static List<String> states() throws Exception {
		return query("SELECT STATE FROM BC_MESSAGES");
	}

	/** Each row of the server's logs that the query gives, its columns joined by spaces */
	private static List<String> query(String sql) throws Exception {
		List<String> rows = new ArrayList<String>();
		try (Connection c = DriverManager.getConnection(sDb, "root", "");
				ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder b = new StringBuilder(rs.getString(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					b.append(' ').append(rs.getString(i));
				}
				rows.add(b.toString());
			}
		}
		return rows;
	}

	/** The partner simulator in the given roles, answering at the partner's address */
	private static Process simulator(String role, String partnerRole, int requests, String... more) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList("-Dhost_partyid=987654321", "-Dhost_partyid_type=DUNS",
				"-Dhost_role=" + role, "-Dhost_timeout=0", "-Denable_transport=http", "-Dhost_serverport=" + PARTNER,
				"-Dhost_quitport=" + freePort(), "-DpartnerHost=localhost", "-DpartnerPort=" + HTTP,
				"-Dpartner_partyid=123456789", "-Dpartner_partyid_type=DUNS", "-Dpartner_role=" + partnerRole,
				"-Dtrans_cpaid=cpa-1", "-Dtrans_opid=cxml.org/PunchOut/1.2/PunchOutSetupRequest",
				"-Dtrans_svrinfo_service=urn:org:PunchOut$1.2", "-Dtrans_roles_initrole=Buyer",
				"-Dtrans_roles_resprole=Seller", "-Dreqaction_general_name=PunchOutSetupRequest",
				"-Drespaction_general_name=PunchOutSetupResponse", "-Dreqaction_signal_requireMSHAck=always",
				"-Drespaction_signal_respuireMSHAck=always", "-Dreqaction_doc_docname=PunchOutSetupRequest",
				"-Dinitiator_threads=" + requests, "-Dinitiator_msgid=", "-Dinitiator_conversationid=",
				"-Dinitiator_payload_cid=payload-1", "-Dresponder_payload_cid=payload-2",
				"-Dlogpath=" + new File(sTmp.getRoot(), "simulator-" + role + ".log"), "-Dinitiator_docpath=" + sData));
		cmd.addAll(Arrays.asList(more));
		Process sim = start(new File(sTmp.getRoot(), "simulator-" + role + ".out"), null, EBXMLSimulator.class,
				cmd.toArray(new String[0]));
		// its responder is listening once it takes a connection
		for (int i = 0; i < 100; i++) {
			try (java.net.Socket s = new java.net.Socket("localhost", PARTNER)) {
				break;
			} catch (java.net.ConnectException notYet) {
				Thread.sleep(100);
			}
		}
		return sim;
	}

	/** A tutorial program on the server's private-process bus, as its main is started */
	private static Process start(File log, File out, Class<?> main, String... props) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java")
				.getPath(), "-cp", System.getProperty("java.class.path"), "-Dprefix=AX.BC", "-DserverName=inst1",
				"-Dservice=" + BUS, "-Ddaemon=tcp:" + BUS, "-Ddatadir=" + sData));
		if (out != null) {
			cmd.add("-Doutputdir=" + out);
		}
		cmd.addAll(Arrays.asList(props));
		cmd.add(main.getName());
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
	}

	private static String run(File out, Class<?> main, String... props) throws Exception {
		File log = sTmp.newFile();
		Process p = start(log, out, main, props);
		boolean ended = p.waitFor(90, TimeUnit.SECONDS);
		if (!ended) {
			p.destroyForcibly();
		}
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text, ended && p.exitValue() == 0);
		return text;
	}

	private static File only(File dir, String suffix) {
		File[] f = dir.listFiles((d, n) -> n.endsWith(suffix));
		assertEquals(Arrays.toString(dir.list()), 1, f.length);
		return f[0];
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8").trim();
	}

	private static int freePort() {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
