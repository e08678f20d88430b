/*
 * Writes configuration objects to XML files with the Xi writers, checks one attribute of each
 * file, and reads a participant and an interface back in with the Xi readers. setUp installs a
 * repository with Host1, Partner1 and an agreement between them, and leaves
 * ConfigurationRepository initialized for all tests until tearDown. The system writer runs through
 * its own main, which needs the repository finalized and a bc.properties system property; the test
 * restores both afterwards. Files are parsed with a default DOM builder and checked through the
 * first element of a given tag.
 */
package com.tibco.ax.fw.impl.xi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallPlugin;
import com.tibco.ax.fw.cfg.factory.TestRepository;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Configuration objects written to XML files by the Xi writers (XiSystemWriter by its main,
 * the others by the steps of theirs), and a participant with its agreement and an interface read
 * back in by the Xi readers.
 */
public class XiToolsTest {
    /**
     * Holds the repository install and every XML file written by the tests.
     */
    @ClassRule
    public static TemporaryFolder sDir = new TemporaryFolder();

    /**
     * Connection properties from the install; they are stored to a file for XiSystemWriter.main
     * and used to re-init afterwards.
     */
    static Properties sProps;

    @BeforeClass
    public static void setUp() throws Exception {
        sProps = TestRepository.install("xitools", sDir.newFolder().getPath());
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        IPProfileStore ps = r.getPProfileStore();
        IParticipant host = ps.addHostProfile("Host1", true);
        IParticipant partner = ps.addPartnerProfile("Partner1");
        // This agreement is what the participant and business-agreement writers find and write
        // out.
        ps.getBizAgreementCatalog().addAgreement(host, partner);
        r.apply();
        r.close();
    }

    @AfterClass
    public static void tearDown() {
        ConfigurationRepository.finz();
    }

    /**
     * The default factory is not namespace-aware, so tags are matched by their literal prefixed
     * names such as "bc:Agreement". When no element matches, this returns null and the caller's
     * getAttribute throws.
     */
    static Element first(File f, String tag) throws Exception {
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
        return (Element) d.getElementsByTagName(tag).item(0);
    }

    @Test
    public void participantWrittenAndReadBack() throws Exception {
        File f = sDir.newFile("partner.xml");
        IRepository r = ConfigurationRepository.dft().open(null);
        new XiParticipantWriter().write(r.getPProfileStore(), "Partner1", f);
        r.close();
        // The partner's file names the host as counterparty of its agreement.
        assertEquals("Host1", first(f, "bc:Agreement").getAttribute("bc:counterParty"));

        r = ConfigurationRepository.dft().openForEdit(null);
        IPProfileStore ps = r.getPProfileStore();
        // The agreement is removed and applied first, then the profile is removed in a second
        // apply, inside the same session.
        ps.getBizAgreementCatalog().removeAgreement(ps.getProfileByName("Host1"), ps.getProfileByName("Partner1"));
        r.apply();
        r.getPProfileStore().removeProfileByName("Partner1");
        r.apply();
        r.close();
        // A fresh edit session confirms the removal was stored before the reader runs.
        r = ConfigurationRepository.dft().openForEdit(null);
        assertNull(r.getPProfileStore().getProfileByName("Partner1"));
        // The reader rebuilds Partner1 and its agreement from the file; apply stores them.
        new XiParticipantReader().read(r.getPProfileStore(), f);
        r.apply();
        r.close();
        r = ConfigurationRepository.dft().open(null);
        try {
            ps = r.getPProfileStore();
            // A non-null agreement between the two profiles shows the agreement came back from the
            // file, not only the profile.
            assertNotNull(ps.getBizAgreementCatalog().getAgreementByParticipants(ps.getProfileByName("Host1"),
                ps.getProfileByName("Partner1")));
        } finally {
            r.close();
        }
    }

    /** A host whose enabled protocol holds a transport of its own is written with that transport. */
    @Test
    public void hostWithProtocolTransportWritten() throws Exception {
        // Installs the ebXML plugin into the same database as the repository, so its grammar can
        // be looked up by name below.
        InstallPlugin.init(true, sProps.getProperty("bc.repo.db.driver"), sProps.getProperty("bc.repo.db.url"), "SA", "",
            sProps.getProperty("bc.log.dir"), "ebXML", 6, 2, 0, "v1", InstallPlugin.class.getClassLoader());
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        IParticipant host = r.getPProfileStore().addHostProfile("Host2", false);
        // The transport is added to the host's enabled ebXML protocol, not to the host itself, and
        // that protocol-level transport is what the writer must include.
        host.addEnabledProtocol(r.getOperationStore().getGrammarByName("ebXML")).addTransport("Out1", BCTransportType.HTTP);
        r.apply();
        r.close();
        File f = sDir.newFile("host.xml");
        r = ConfigurationRepository.dft().open(null);
        try {
            new XiParticipantWriter().write(r.getPProfileStore(), "Host2", f);
        } finally {
            r.close();
        }
        assertEquals("Out1", first(f, "bc:Transport").getAttribute("bc:_id"));
    }

    @Test
    public void otherObjectsWrittenAndInterfaceReadBack() throws Exception {
        // One output file for each writer used below.
        File gf = sDir.newFile("grammar.xml"), inf = sDir.newFile("intf.xml"), ba = sDir.newFile("ba.xml"),
            pp = sDir.newFile("pp.xml"), sys = sDir.newFile("sys.xml");
        IRepository r = ConfigurationRepository.dft().open(null);
        try {
            IOperationStore os = r.getOperationStore();
            new XiGrammarWriter().write(os, "GatewayServerHTTP", gf);
            new XiInterfaceWriter().write(os, "GatewayServerHTTP", "/", inf);
            new XiBizAgreementWriter().write(r.getPProfileStore(), "Host1", ba);
            new XiPProfileWriter().write(r.getPProfileStore(), "Partner1", pp);
        } finally {
            r.close();
        }
        // XiSystemWriter.main as started, on the connection properties file it is pointed at
        File bcProps = sDir.newFile("bc.properties");
        FileOutputStream out = new FileOutputStream(bcProps);
        // Saves the test's connection properties, so the separate entry point connects to the same
        // store.
        sProps.store(out, null);
        out.close();
        // The repository is finalized so that main initializes it from the properties file named
        // by bc.properties.
        ConfigurationRepository.finz();
        System.setProperty("bc.properties", bcProps.getPath());
        try {
            XiSystemWriter.main(new String[] {sys.getPath()});
        } finally {
            // Clearing the property and re-initializing from sProps restores the state that the
            // steps below and later tests expect.
            System.clearProperty("bc.properties");
            ConfigurationRepository.init(sProps);
        }
        assertEquals("GatewayServerHTTP", first(gf, "bc:ProtocolGrammar").getAttribute("bc:_id"));
        assertEquals("Partner1", first(ba, "bc:Agreement").getAttribute("bc:partyB"));
        assertEquals("Partner1", first(pp, "bc:Participant").getAttribute("bc:_id"));
        assertNotNull(first(sys, "bc:Installation"));

        // the steps of XiInterfaceReader.main for "GatewayServerHTTP intf.xml"
        r = ConfigurationRepository.dft().openForEdit(null);
        try {
            IOperationStore os = r.getOperationStore();
            // The interface is read into the plugin that gm2plugin maps the grammar name to; the
            // plugin must be locked for edit before the reader changes it, and apply stores the
            // result.
            IPluginInfo pi = (IPluginInfo) os.lockForEdit(os.getPluginByName(BCUtils.gm2plugin("GatewayServerHTTP")));
            new XiInterfaceReader().read(pi, "GatewayServerHTTP", inf);
            r.apply();
        } finally {
            r.close();
        }
    }
}
