package com.tibco.ax.ebxml.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvRvdTransport;

import java.io.File;
import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tutorial's responder (as its main starts it) drops a request whose transaction would
 * name a file outside its output directory and saves the next one. Its exchange with the running
 * server is in EBXMLExchangeTest.
 */
public class EBXmlTutorialTest {

	@ClassRule
	public static TemporaryFolder sTmp = new TemporaryFolder();

	private static final String SUBJ = "AX.bc1.ebXML.";

	private static String sDaemon;
	private static File sData;
	private static File sRespOut;
	private static TibrvRvdTransport sBus;

	/** The responder, as its main starts it, and a bus to reach it */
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
}
