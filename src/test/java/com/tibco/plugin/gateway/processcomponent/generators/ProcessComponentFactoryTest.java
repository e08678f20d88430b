/*
 * setUp installs a test repository into a temporary folder and enables the DMZ HTTP and HTTPS
 * transports on host dmz1, ports 6700 and 6701. It also adds an outbound file poller property to
 * the Tibbr grammar, enables that poller on /data/out, then applies and closes the edit. The test
 * reopens the repository with open and asks ProcessComponentFactory for the HTTP and outbound file
 * poller components. It then parses each component's generated content as XML to check its
 * settings. ConfigurationRepository stays set up for the whole class until tearDown calls finz.
 */
package com.tibco.plugin.gateway.processcomponent.generators;

import static org.junit.Assert.assertEquals;

import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.TestRepository;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.impl.om.OmProtocolGrammar;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Process components generated from the templates for the enabled DMZ HTTP listeners and the
 * enabled outbound file pollers of an installed repository.
 */
public class ProcessComponentFactoryTest {
    /**
     * The rule creates the folder before setUp runs and removes it after the last test of the
     * class.
     */
    @ClassRule
    public static TemporaryFolder sDir = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        TestRepository.install("proccomp", sDir.getRoot().getPath());
        // The changes made below go through objects obtained with lockForEdit and are applied with
        // r.apply() before r.close().
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        ISystemStore ss = r.getSystemStore();
        IServerInfo si = (IServerInfo) ss.lockForEdit(ss.getServerInfo());
        IHttpTransport http = (IHttpTransport) si.getDmzInfo().getTransportByName("HTTP");
        http.setEnabled(true);
        http.setHost("dmz1");
        http.setPort("6700");
        IHttpTransport https = (IHttpTransport) si.getDmzInfo().getTransportByName("HTTPS");
        https.setEnabled(true);
        https.setHost("dmz1");
        https.setPort("6701");
        IOperationStore os = r.getOperationStore();
        OmProtocolGrammar g = (OmProtocolGrammar) os.lockForEdit(os.getGrammarByName("Tibbr"));
        // a protocol whose grammar offers an outbound file poller
        String grm = new String(Files.readAllBytes(Paths.get(ProcessComponentFactoryTest.class
            .getResource("/com/tibco/ax/tibbr/resources/Tibbr.grm.xml").toURI())), "UTF-8");
        // This inserts an outboundFilePollerEnabled BOOLEAN property, defaulting to true, before
        // every closing propertyListDefinition tag of the grammar text, and getOutboundFilePoller
        // below is read from the updated grammar.
        g.updateGrammar(new ByteArrayInputStream(grm.replace("</propertyListDefinition>",
            "<Property _id=\"outboundFilePollerEnabled\"><datatype value=\"BOOLEAN\"/><defaultValue value=\"true\"/></Property></propertyListDefinition>")
            .getBytes("UTF-8")));
        IFileTransport poller = g.getOutboundFilePoller();
        poller.setEnabled(true);
        poller.setDirToMonitor("/data/out");
        // The test checks only the poller's directory, not this interval of 30.
        poller.setPollingInterval(30);
        r.apply();
        r.close();
    }

    @AfterClass
    public static void tearDown() {
        ConfigurationRepository.finz();
    }

    /**
     * Generated content is parsed as UTF-8 XML into a DOM, so output that is not well formed fails
     * the test with a parse exception.
     */
    static Document parse(ProcessComponent pc) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(pc.getGenContent().getBytes("UTF-8")));
    }

    static String text(Document d, String tag) {
        // Returns the text of the first element with that tag anywhere in the document; if no such
        // element exists, item(0) gives null and the call throws NullPointerException.
        return d.getElementsByTagName(tag).item(0).getTextContent();
    }

    @Test
    public void generatesHttpAndFilePollerComponents() throws Exception {
        IRepository r = ConfigurationRepository.dft().open(null);
        try {
            Map<String, ProcessComponent> http = new HashMap<String, ProcessComponent>();
            // Components are keyed by full name, so two components with the same name would
            // collapse into one entry and change the count below.
            for (ProcessComponent pc : ProcessComponentFactory.sGetHTTPProcessComponents(r))
                http.put(pc.getFullName(), pc);
            // Four entries are expected, named from transport, host and port, e.g. HTTPS, dmz1 and
            // 6701 give HTTPSdmz16701.
            assertEquals(4, http.size());
            Document sr = parse(http.get("Gateway/DMZ/From-Partners/HTTP/Resources/HTTPdmz16700.sharedhttp"));
            assertEquals("6700", text(sr, "port"));
            assertEquals("false", text(sr, "useSSL"));
            Document ssl = parse(http.get("Gateway/DMZ/From-Partners/HTTP/Resources/HTTPSdmz16701.sharedhttp"));
            assertEquals("true", text(ssl, "useSSL"));
            assertEquals(HttpComponentsGenerator.HTTPS_SSL_IDENTITY_LOC, text(ssl, "sslIdentity"));
            Document pd = parse(http.get("Gateway/DMZ/From-Partners/HTTP/HTTPSdmz16701.process"));
            // The process's starter names its shared resource by file name only, without the
            // Resources path.
            assertEquals("HTTPSdmz16701.sharedhttp", ((Element) pd.getElementsByTagName("starter").item(0)).getAttribute("sharedResource"));
            // The transport text is a quoted literal, so it includes the double quotes around
            // HTTPS.
            assertEquals("\"HTTPS\"", text(pd, "transport"));

            ProcessComponent[] fp = ProcessComponentFactory.sGetOBFPProcessComponents(r);
            // Only the Tibbr poller enabled in setUp is expected to produce a component.
            assertEquals(1, fp.length);
            assertEquals("Gateway/BMH/Outbound/From-Back-Office/FILE/OBFP-Tibbr.process", fp[0].getFullName());
            assertEquals("/data/out", text(parse(fp[0]), "directory"));
        } finally {
            // Closing in finally releases the repository even when an assertion fails.
            r.close();
        }
    }
}
