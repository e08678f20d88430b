package com.tibco.plugin.ax.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.ui.Palette;
import com.tibco.ae.designerapi.ui.PaletteRegistry;
import com.tibco.ae.tools.palettes.processpalette.ProcessDefinition;
import com.tibco.bw.store.RepoAgent;
import com.tibco.plugin.ax.bc.B2BSendRequestActivityUI;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J37: a project saved with a 5.0/5.1 palette, opened in the designer with a newer palette, gets
 * its activities' operation names migrated to the three-part form; a project from an unknown
 * palette version is refused.
 */
public class PaletteMigratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void migratesOperationNamesOfALegacyProject() throws Exception {
        // the palette the designer has installed, under the name the project records its version by
        PaletteRegistry.getSharedInstance().registerPalette(new Palette() {
            public String getResourceType() {
                return "ae.palette.B2B";
            }

            public String getVersion() {
                return "5.7.0";
            }
        });
        B2BSendRequestActivityUI act = new B2BSendRequestActivityUI();
        act.setName("Send Request");
        act.setValue("operationName", "Order/Submit");
        DesignerDocument doc = project("5.1.2", act);
        PaletteMigrator m = new PaletteMigrator();
        m.initialize(doc);
        assertTrue(PaletteMigrator.needMigrate());
        m.migrate(doc);
        m.dispose();
        assertEquals("Order/Empty/Submit", act.getValue("operationName"));

        B2BSendRequestActivityUI old = new B2BSendRequestActivityUI();
        old.setValue("operationName", "Order/Submit");
        m = new PaletteMigrator();
        m.initialize(project("4.0", old));
        assertFalse(PaletteMigrator.needMigrate());
        assertEquals("BW-BCPLUGIN-101004", PaletteMigrator.errorCode());
        m.dispose();
    }

    private DesignerDocument project(String paletteVersion, B2BSendRequestActivityUI act) throws Exception {
        DesignerDocument doc = new DesignerDocument(new RepoAgent(tmp.newFolder(), "p", false, null, null), null);
        doc.getRootFolder().setProjectProperty("ae.palette.B2B.version", paletteVersion);
        ProcessDefinition pd = new ProcessDefinition();
        pd.setName("Send");
        pd.addResource(act);
        doc.getRootFolder().addResource(pd);
        return doc;
    }
}
