package com.tibco.ax.fw.util.bowsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.TestRepository;
import com.tibco.ax.fw.util.BCRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.wsdl.Definition;
import javax.wsdl.factory.WSDLFactory;
import javax.wsdl.xml.WSDLReader;
import javax.xml.namespace.QName;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * A private-process WSDL generated for an installed protocol and read by a standard WSDL parser.
 */
public class PPWsdlGeneratorTest {
    @ClassRule
    public static TemporaryFolder sDir = new TemporaryFolder();

    @BeforeClass
    public static void setUp() throws Exception {
        TestRepository.install("ppwsdl", sDir.getRoot().getPath());
    }

    @AfterClass
    public static void tearDown() {
        ConfigurationRepository.finz();
    }

    static String generate(String protocol, String[] interfaces) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IRepository r = ConfigurationRepository.dft().open(null);
        try {
            new PPWsdlGenerator(r, protocol, interfaces, out, null).generate();
        } finally {
            r.close();
        }
        return out.toString("UTF-8");
    }

    @Test
    public void generatesWsdlThatAParserReads() throws Exception {
        String wsdl = generate("BCRemote", new String[0]);
        WSDLReader reader = WSDLFactory.newInstance().newWSDLReader();
        reader.setFeature("javax.wsdl.verbose", false);
        Definition d = reader.readWSDL(null, new InputSource(new StringReader(wsdl)));
        assertEquals("http://BusinessConnect/BackOffice", d.getTargetNamespace());
        assertNotNull(d.getService(new QName("http://BusinessConnect/BackOffice", "BusinessConnectService")));
        assertEquals("http://www.tibco.com/ns/ax/bc/BCRemote/aeschema", d.getNamespace("aeInfo"));
    }

    @Test
    public void unknownProtocolOrNoInterfacesRefused() throws Exception {
        try {
            generate("NoSuchProtocol", null);
            fail("unknown protocol accepted");
        } catch (Exception e) {
            assertEquals("Unknown protocol: NoSuchProtocol", e.getMessage());
        }
        try {
            generate("BCRemote", null);
            fail("protocol without interfaces accepted");
        } catch (BCRuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("No interfaces detected for protocol 'BCRemote'"));
        }
    }
}
