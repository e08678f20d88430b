package com.tibco.plugin.ax.bc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.tibco.bw.store.RepoAgent;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParserFactory;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * The naming and correlation rules the palette and the server must agree on: bus subjects built
 * from the shared configuration (global variables expanded, blank parts left out, the smart
 * partner id placed before the protocol), the closure that carries the correlation id, and the
 * hidden fields a process starter leaves out of its event.
 */
public class B2BUtilTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void subjectsFromTheSharedConfiguration() throws Exception {
        Properties vars = new Properties();
        vars.setProperty("Prefix", "AX.BC");
        RepoAgent ra = new RepoAgent(tmp.getRoot(), "p", true, vars, null);
        XiNode cfg = XiParserFactory.newInstance().parse(new InputSource(new StringReader(
            "<config><bc_protocol>EZComm</bc_protocol><bc_prefix>%%Prefix%%</bc_prefix>"
            + "<bc_installationName>inst1</bc_installationName><bcjms_installationName>inst2</bcjms_installationName>"
            + "<protocolInfo><aeInfoList><name>BCResponderRequest</name><subject>RESPONDER.REQUEST</subject></aeInfoList>"
            + "</protocolInfo></config>"))).getFirstChild();

        // the server's destination: prefix.installation.protocol.suffix
        assertEquals("AX.BC.inst1.EZComm.RESPONDER.REQUEST", B2BUtil.formatRvSubject(ra, cfg, "RESPONDER.REQUEST"));
        assertEquals("AX.BC.inst1.*.RESPONDER.REQUEST", B2BUtil.formatGenericRvSubject(ra, cfg, "RESPONDER.REQUEST"));
        // the JMS names have no prefix here: the blank part is left out with its dot
        assertEquals("inst2.RESPONDER.REQUEST", B2BUtil.formatNeutralSubject(ra, cfg, "RESPONDER.REQUEST"));
        assertArrayEquals(new String[] { "A.B.", "P.ord" }, B2BUtil.renderSmartDecoration("A.B.P.", "ord"));

        B2BaeInfo ae = new B2BaeInfo(ra, cfg, B2BUtil.getAeInfo(cfg, "BCResponderRequest"));
        ae.makeSmart("Partner1");
        assertEquals("AX.BC.inst1.Partner1.EZComm.RESPONDER.REQUEST", ae.getSubject());
        assertEquals("AX.BC.inst1.Partner1.*.RESPONDER.REQUEST", ae.getGenericSubject());
    }

    @Test
    public void hiddenFieldsAreLeftOutOfTheEvent() throws Exception {
        XiNode event = XiParserFactory.newInstance().parse(new InputSource(new StringReader(
            "<out xmlns=\"urn:bc\"><header><a><b>1</b><c>2</c></a><d>3</d></header></out>")));
        B2BUtil.filterHidden(event, Arrays.asList("a/b", "d"), "header", "urn:bc");
        XiNode header = XiChild.getChild(XiChild.getFirstChild(event), B2BUtil.toEN("urn:bc", "header"));
        XiNode a = XiChild.getChild(header, B2BUtil.toEN("urn:bc", "a"));
        assertNull(XiChild.getChild(a, B2BUtil.toEN("urn:bc", "b")));
        assertNotNull(XiChild.getChild(a, B2BUtil.toEN("urn:bc", "c")));
        assertNull(XiChild.getChild(header, B2BUtil.toEN("urn:bc", "d")));
    }

    @Test
    public void closureCarriesSystemAndUserParts() {
        String c = B2BUtil.newClosure("T-1", "mine");
        assertEquals("T-1", B2BUtil.getClosure(c, "systemClosure"));
        assertEquals("mine", B2BUtil.getClosure(c, "userClosure"));
        assertNull(B2BUtil.getClosure(B2BUtil.newClosure("T-1", ""), "userClosure"));
        assertNull(B2BUtil.getClosure(null, "systemClosure"));
    }
}
