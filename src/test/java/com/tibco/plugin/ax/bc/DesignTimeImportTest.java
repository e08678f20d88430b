/*
 * Writes a configuration store into an in-memory HSQLDB database with install(), then drives the
 * designer's forms against it. The static helpers listed and imported build a shared resource step
 * by step: listed fills the four store-connection fields and presses the list button, and imported
 * builds on it by choosing a protocol, importing it, pressing OK and saving the project.
 * ProcessStartersTest.design calls imported too, so both tests get BC.bcsc the same way. install
 * commits, closes and finalises the repository before any form opens. The schema test needs no
 * store, because it hands BCSchemaStore configurations that lack the imported protocol info.
 */
package com.tibco.plugin.ax.bc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ae.designerapi.DesignerApp;
import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.PaletteHelper;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.InstallBC;
import com.tibco.ax.fw.cfg.opns.IInterfaceDir;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.ITransactionTypeMeta;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.bw.store.RepoAgent;
import com.tibco.pe.plugin.ActivityContext;
import com.tibco.pe.plugin.EngineContext;
import com.tibco.pe.plugin.ProcessDefinitionContext;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParserFactory;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmParticle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

/**
 * In the designer, the shared connection resource's form lists the protocols installed in
 * the configuration store and imports one with its operations; the form of the send-request
 * activity then lists them, and the saved configuration gives the activity its input schema
 * from the protocol's AE schema. A wrong store password gives the form's message.
 */
public class DesignTimeImportTest {

    private static final String DRIVER = "org.hsqldb.jdbc.JDBCDriver";
    /**
     * The database lives only in memory inside this JVM, so install and the forms reach the same
     * store just by using the same URL. write_delay=false makes HSQLDB write each change at once,
     * and hsqldb.tx=mvcc selects its MVCC transaction model.
     */
    private static final String URL = "jdbc:hsqldb:mem:designtime;hsqldb.write_delay=false;hsqldb.tx=mvcc";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void chosenOperationGivesTheActivityItsSchema() throws Exception {
        // This must run first, because the forms below list and import protocols from the store
        // that install writes.
        install();
        new DesignerApp();
        File project = tmp.newFolder();
        DesignerDocument doc = new DesignerDocument(new RepoAgent(project, "p", false, null, null), null);
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The form reports store errors by printing a Dialog line, so System.out is captured here;
        // the finally restores the console even if listed throws.
        System.setOut(new PrintStream(printed, true));
        B2BServerSharedUI wrong;
        try {
            // The store user SA was installed with an empty password, so "guess" makes the listing
            // fail.
            wrong = listed(doc, "Wrong.bcsc", DRIVER, URL, "SA", "guess");
        } finally {
            System.setOut(console);
        }
        assertTrue(printed.toString(), printed.toString().contains("Dialog: Error during retrieving information from the Configuration Store"));
        // With the listing failed, the import button stays disabled.
        assertFalse(wrong.getConfigFormGroup().getButton("importProtocolButton").isEnabled());
        // The failed resource is dropped before imported saves the project, so that BC.bcsc is the
        // shared resource left in the saved project.
        doc.getRootFolder().removeResource(wrong);

        // imported always names its resource BC.bcsc, which is why the forms and the activity
        // below point sharedB2BConfig at /BC.bcsc.
        imported(doc, "EDI", DRIVER, URL, "SA", "");

        // the form of a send-request activity offers the imported operations
        B2BSendRequestActivityUI form = new B2BSendRequestActivityUI();
        form.addTo(doc.getRootFolder(), "Send Request");
        form.setValue("sharedB2BConfig", "/BC.bcsc");
        form.open(doc);
        assertNull(form.mConfigError);
        ChoiceFormField opField = (ChoiceFormField) form.getConfigForm().getFieldForProperty("operationName");
        // Each operation install added under the BC/1.0 directory shows as that directory path
        // joined with its name, in the order they were added.
        assertEquals(Arrays.asList("BC/1.0/Notify", "BC/1.0/Order"), Arrays.asList(opField.getValues()));
        // a send-response form needs a responder's response message, which the protocol lacks
        B2BSendResponseActivityUI reply = new B2BSendResponseActivityUI();
        reply.addTo(doc.getRootFolder(), "Send Response");
        reply.setValue("sharedB2BConfig", "/BC.bcsc");
        reply.open(doc);
        opField = (ChoiceFormField) reply.getConfigForm().getFieldForProperty("operationName");
        // When no operation qualifies for a send-response, the choice field still holds one empty
        // entry.
        assertEquals(Arrays.asList(""), Arrays.asList(opField.getValues()));

        // the activity gets its input schema: the protocol's request header and a body
        B2BSendRequestActivity act = new B2BSendRequestActivity();
        act.setName("Send Request", "/Processes/Send.process");
        act.init(new ActivityContext(new EngineContext("engine1", true), false));
        // A second RepoAgent over the same project folder, with true rather than the designer's
        // false, reads the configuration that doc.save wrote.
        act.setConfigParms(xml("<config><sharedB2BConfig>/BC.bcsc</sharedB2BConfig><operationName>BC/1.0/Order</operationName>"
            + "<parsePayload>true</parsePayload></config>"), new RepoAgent(project, "p", true, null, null),
            new ProcessDefinitionContext("Send"));
        assertEquals("SendRequestConfig", act.getConfigClass().getName());
        SmElement in = act.getInputClass();
        assertEquals("SendRequestInput", in.getName());
        List parts = new ArrayList();
        for (Iterator it = in.getType().getContentModel().getParticles(); it.hasNext();) {
            parts.add(((SmElement) ((SmParticle) it.next()).getTerm()).getName());
        }
        // The input element's content is exactly two particles: the protocol's request header
        // element, BCInitiatorRequest, followed by body.
        assertEquals(Arrays.asList("BCInitiatorRequest", "body"), parts);
        assertEquals(Arrays.asList("/tibco/public/class/ae/BC"), Arrays.asList(act.getAEPaths()));
    }

    /** An activity's shared configuration without the protocol's info or AE schema is refused. */
    @Test
    public void aeSchemaNeedsTheImportedProtocolInfo() throws Exception {
        try {
            // Only bc_protocol is given and there is no protocolInfo, which is refused with error
            // code 100003.
            BCSchemaStore.getInstance().loadAESchema(xml("<config><bc_protocol>EDI</bc_protocol></config>"));
            fail("loaded without protocol info");
        } catch (B2BException e) {
            assertEquals("BW-BCPLUGIN-100003", e.getErrorCode());
        }
        try {
            // The protocolInfo lists a schema named for a different protocol than EDI, which is
            // refused with code 100012 rather than loaded.
            BCSchemaStore.getInstance().loadAESchema(xml("<config><bc_protocol>EDI</bc_protocol><protocolInfo><schemaList>"
                + "<name>http://www.tibco.com/bw/ax/bc/ae/schema/guid/Other</name></schemaList></protocolInfo></config>"));
            fail("loaded another protocol's schema");
        } catch (B2BException e) {
            assertEquals("BW-BCPLUGIN-100012", e.getErrorCode());
        }
    }

    /** A new shared resource opened in the designer, the store's connection (driver, URL, user, password) in its form, the list button pressed. */
    public static B2BServerSharedUI listed(DesignerDocument doc, String name, String... store) throws Exception {
        B2BServerSharedUI shared = new B2BServerSharedUI();
        shared.addTo(doc.getRootFolder(), name);
        shared.open(doc);
        // The field names are in the same order as the store varargs (driver, URL, user,
        // password), so store needs at least four entries; fewer would throw
        // ArrayIndexOutOfBoundsException.
        String[] fields = { "discovery_jdbcDriverName", "discovery_jdbcUrlName", "discovery_user", "discovery_password" };
        for (int i = 0; i < fields.length; i++) {
            PaletteHelper.getFormField("BusinessConnect", fields[i], shared).setValue(store[i]);
        }
        shared.getConfigFormGroup().getButton("listProtocolsButton").doClick();
        return shared;
    }

    /** The protocol chosen from the store's list and imported with all its operations, OK pressed, the project saved. */
    public static B2BServerSharedUI imported(DesignerDocument doc, String protocol, String... store) throws Exception {
        B2BServerSharedUI shared = listed(doc, "BC.bcsc", store);
        // The protocol name must be one the store holds, for example EDI as written by install.
        shared.getConfigForm().getFieldForProperty("bc_protocol").setValue(protocol);
        shared.getConfigFormGroup().getButton("importProtocolButton").doClick();
        shared.getConfigFormGroup().pressOK();
        // Saving writes BC.bcsc into the project folder, which the RepoAgent readers and
        // ProcessStartersTest.design read back from disk.
        doc.save();
        return shared;
    }

    /** The product and a protocol plug-in (the program's plain grammar) with its AE schema and two operations. */
    private void install() throws Exception {
        Properties p = new Properties();
        p.put("bc.repo.db.driver", DRIVER);
        p.put("bc.repo.db.url", URL);
        p.put("bc.repo.db.user", "SA");
        p.put("bc.repo.db.password", "");
        p.put("bc.log.dir", tmp.getRoot().getPath());
        new ConfigStoreVersion();
        ConfigurationRepository.init(p);
        // The installation is named inst1 with prefix AX.BC, the same values
        // BCInstallationInfoImplTest reads back after an identical call.
        InstallBC.init(true, DRIVER, URL, "SA", "", tmp.getRoot().getPath(), "inst1", "AX.BC", 6, 2, 0, "v1",
            InstallBC.class.getClassLoader());
        IRepository r = ConfigurationRepository.dft().openForEdit(null);
        // The plug-in and its grammar are both named EDI and both activated; the grammar and AE
        // schema are read as classpath resources under InteriorServerFixture.EZCOMM.
        IPluginInfo pi = r.getOperationStore().addPlugin("EDI");
        pi.setActivated(true);
        IProtocolGrammar g = pi.addGrammar("EDI");
        g.setActivated(true);
        try (InputStream in = getClass().getResourceAsStream(InteriorServerFixture.EZCOMM + "EZComm.grm.xml")) {
            g.saveOrUpdateGrammar(in, false);
        }
        try (InputStream in = getClass().getResourceAsStream(InteriorServerFixture.EZCOMM + "EZComm.aeSchema.xsd")) {
            g.saveAeSchema(in);
        }
        // Both operations are built on the grammar's single notify transaction type, under the
        // directory path BC/1.0.
        ITransactionTypeMeta notify = g.getTransactionTypesMeta().getTransactionByName("notify");
        IInterfaceDir dir = g.getRootDir().addDir("BC").addDir("1.0");
        dir.addOperation(notify, "Notify");
        dir.addOperation(notify, "Order");
        // apply commits the edits, and finz ends the static repository so the forms connect on
        // their own.
        r.apply();
        r.close();
        ConfigurationRepository.finz();
    }

    /**
     * The parsed document's first child is its root element, here the config element.
     */
    private static XiNode xml(String text) throws Exception {
        return XiParserFactory.newInstance().parse(new InputSource(new StringReader(text))).getFirstChild();
    }
}
