package com.tibco.ax.ebxml.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J54: the tutorial's command-line initiator (its own process, as it is started) sends the sample
 * PunchOut request over the bus; the responder answers it, and drops a request whose transaction
 * would name a file outside its output directory. The two gateways that carry the
 * exchange between the initiator's and the responder's subjects are stood in for by a relay on the
 * bus.
 */
public class EBXmlTutorialTest {

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	private static final String SUBJ = "AX.bc1.ebXML.";

	private static String sDaemon;
	private static File sData;
	private static File sRespOut;
	private static TibrvRvdTransport sBus;

	/** The responder, as its main starts it, and the relay on the bus */
	@BeforeClass
	public static void startResponder() throws Exception {
		ServerSocket free = new ServerSocket(0);
		sDaemon = "tcp:" + free.getLocalPort();
		free.close();
		sData = new File(EBXmlTutorialTest.class.getResource("/com/tibco/ax/ebxml/simulator/SOAP.xml").toURI())
				.getParentFile();
		sRespOut = sTmp.newFolder("responder");
		String[][] respProps = { { "prefix", "AX" }, { "serverName", "bc1" }, { "cmname", "TUT_EBRCV" },
				{ "daemon", sDaemon }, { "datadir", sData.getPath() }, { "outputdir", sRespOut.getPath() } };
		for (String[] p : respProps) {
			System.setProperty(p[0], p[1]);
		}
		try {
			EBXmlResponderWrapper.main(new String[0]);
		} finally {
			for (String[] p : respProps) {
				System.clearProperty(p[0]);
			}
		}

		sBus = new TibrvRvdTransport(null, null, sDaemon);
		TibrvMsgCallback relay = new TibrvMsgCallback() {
			public void onMsg(TibrvListener listener, TibrvMsg msg) {
				try {
					TibrvMsg copy = new TibrvMsg(msg.getAsBytes());
					copy.setSendSubject(listener.getSubject().endsWith("INITIATOR.REQUEST")
							? SUBJ + "RESPONDER.REQUEST" : SUBJ + "INITIATOR.RESPONSE");
					sBus.send(copy);
				} catch (TibrvException e) {
					e.printStackTrace();
				}
			}
		};
		new TibrvListener(Tibrv.defaultQueue(), relay, sBus, SUBJ + "INITIATOR.REQUEST", null);
		new TibrvListener(Tibrv.defaultQueue(), relay, sBus, SUBJ + "RESPONDER.RESPONSE", null);
	}

	@Test
	public void sampleRequestIsAnsweredByTheResponder() throws Exception {
		File initOut = sTmp.newFolder("initiator");

		// nocm=true makes the initiator send certified and wait for the response
		File log = sTmp.newFile("initiator.log");
		Process initiator = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "-Dprefix=AX", "-DserverName=bc1",
				"-Dcmname=TUT_EBSEND", "-Dtp=Partner", "-Dnocm=true", "-Ddaemon=" + sDaemon,
				"-Ddatadir=" + sData.getPath(), "-Doutputdir=" + initOut.getPath(),
				EBXmlInitiatorWrapper.class.getName()).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = initiator.waitFor(60, TimeUnit.SECONDS);
		String out = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		if (!ended) {
			initiator.destroyForcibly();
		}
		assertTrue(out, ended && initiator.exitValue() == 0);
		assertTrue(out, out.contains("Received response(s) to message(s) sent"));

		assertEquals(read(new File(sData, "PunchOutSetupRequest.xml")),
				read(only(sRespOut, "PunchOutSetupRequest_", "_request.xml")));
		// the file is named after the transaction of the response, which the responder leaves out
		assertEquals(read(new File(sData, "PunchOutSetupResponse.xml")), read(only(initOut, "", "_response.xml")));
	}

	@Test
	public void requestNamedOutsideTheOutputDirIsNotSaved() throws Exception {
		sBus.send(request("../escaped", "bad"));
		sBus.send(request("marker", "good"));
		// handled in order: once the second is saved, the first has been dropped
		for (int i = 0; i < 200 && sRespOut.list((d, n) -> n.startsWith("marker_")).length == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, sRespOut.list((d, n) -> n.startsWith("marker_")).length);
		for (String name : sTmp.getRoot().list()) {
			assertTrue(name, !name.startsWith("escaped"));
		}
	}

	private static TibrvMsg request(String transaction, String closure) throws TibrvException {
		TibrvMsg data = new TibrvMsg();
		data.add("organization", "cxml.org");
		data.add("businessProcess", "PunchOut");
		data.add("businessProcessVersion", "1.2");
		data.add("transactionName", transaction);
		data.add("request", "<PunchOutSetupRequest/>");
		data.add("closure", closure);
		TibrvMsg msg = new TibrvMsg();
		msg.setSendSubject(SUBJ + "RESPONDER.REQUEST");
		msg.add("^data^", data);
		return msg;
	}

	private static File only(File dir, String prefix, String suffix) {
		File[] files = dir.listFiles((d, n) -> n.startsWith(prefix) && n.endsWith(suffix));
		assertEquals(1, files.length);
		return files[0];
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8").trim();
	}
}
