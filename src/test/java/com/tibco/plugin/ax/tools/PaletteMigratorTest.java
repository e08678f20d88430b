/*
 * Builds two project folders on disk that differ only in the palette version recorded in
 * project.properties. It then runs DesignerApp headless in a child JVM with both paths as
 * arguments, and reads the files back to check the result. project writes a shared resource, two
 * process files at different depths and one schema file; write creates any missing parent folders,
 * and read decodes a file as UTF-8. The child's merged output is read to its end before waitFor,
 * so the child cannot stall on a full pipe; the text is kept for the refusal check and for failure
 * messages.
 */
package com.tibco.plugin.ax.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The designer opens a project saved with a 5.1 palette; the palette's migration gives its shared
 * resource's operations, its activities and process starters the three-part operation names, moves its
 * EZComm schemas into the "Empty" level and points the imports of processes at any depth there, and the project then
 * records the installed palette's version. A project from an unknown palette version is refused with
 * the palette's error and left as it was.
 */
public class PaletteMigratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * PROCESS holds one import of the old two-level schema path and two configs, a send-request
     * activity and a responder-request starter, both naming operation Order/Submit. It is written
     * unchanged to Orders.process, and the deeper copy only gains one more ../ in its import.
     */
    private static final String PROCESS = "<process class=\"com.tibco.ae.tools.palettes.processpalette.ProcessDefinition\">"
        + "<import namespace=\"http://example.org/order\" location=\"../BCSchemas/EZComm/Order/Submit/in.xsd\"/>"
        + "<config class=\"com.tibco.plugin.ax.bc.B2BSendRequestActivityUI\" name=\"Send Order\">"
        + "<sharedB2BConfig>/BC.bcsc</sharedB2BConfig><operationName>Order/Submit</operationName></config>"
        + "<config class=\"com.tibco.plugin.ax.bc.B2BResponderRequestUI\" name=\"Order Received\">"
        + "<sharedB2BConfig>/BC.bcsc</sharedB2BConfig><operationName>Order/Submit</operationName></config></process>";

    private File project(String name, String paletteVersion) throws Exception {
        File dir = tmp.newFolder(name);
        // 5.1.2 is a version the designer migrates; 4.0 is one it refuses.
        write(dir, "project.properties", "ae.palette.B2B.version=" + paletteVersion + "\n");
        write(dir, "BC.bcsc", "<config class=\"com.tibco.plugin.ax.bc.B2BServerSharedUI\"><imported_protocol>EZComm</imported_protocol>"
            + "<protocolInfo><opInfoList><name>Order/Submit</name><inputSchemaList><schemaName>BCSchemas/EZComm/Order/Submit/in.xsd"
            + "</schemaName></inputSchemaList></opInfoList></protocolInfo></config>");
        write(dir, "Orders.process", PROCESS);
        // The quote in the search text anchors the replace at the start of the location attribute,
        // turning ../BCSchemas into ../../BCSchemas for a file two folders down.
        write(dir, "Processes/Invoices/Invoices.process", PROCESS.replace("\"../BCSchemas", "\"../../BCSchemas"));
        write(dir, "BCSchemas/EZComm/Order/Submit/in.xsd", "<xsd:schema xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"/>");
        return dir;
    }

    private static void write(File dir, String path, String text) throws Exception {
        File f = new File(dir, path);
        // Nested paths such as Processes/Invoices need their folders made before Files.write,
        // which does not create parents.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File dir, String path) throws Exception {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), "UTF-8");
    }

    @Test
    public void designerMigratesAnOldProjectOnOpenAndRefusesAnUnknownVersion() throws Exception {
        File old = project("old", "5.1.2");
        File unknown = project("unknown", "4.0");
        // java.awt.headless=true lets the designer run without a display; the child reuses this
        // JVM's java binary and classpath.
        Process designer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), "com.tibco.ae.designerapi.DesignerApp", old.getPath(), unknown.getPath())
            .redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = designer.getInputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            out.write(buf, 0, n);
        }
        // The designer must exit 0 even though it refuses the unknown project. On failure, the
        // message shows everything it printed.
        assertEquals(out.toString("UTF-8"), 0, designer.waitFor());
        String printed = out.toString("UTF-8");

        String process = read(old, "Orders.process");
        // Migration inserts Empty as the middle level, so the old two-part name Order/Submit
        // becomes the three-part Order/Empty/Submit, in both configs.
        assertTrue(process, process.contains("Send Order\"><sharedB2BConfig>/BC.bcsc</sharedB2BConfig><operationName>Order/Empty/Submit<"));
        assertTrue(process, process.contains("Order Received\"><sharedB2BConfig>/BC.bcsc</sharedB2BConfig><operationName>Order/Empty/Submit<"));
        assertTrue(process, process.contains("location=\"../BCSchemas/EZComm/Order/Empty/Submit/in.xsd\""));
        process = read(old, "Processes/Invoices/Invoices.process");
        // The import in the deeper process keeps its own ../../ prefix and only the schema path
        // under it changes.
        assertTrue(process, process.contains("location=\"../../BCSchemas/EZComm/Order/Empty/Submit/in.xsd\""));
        String shared = read(old, "BC.bcsc");
        assertTrue(shared, shared.contains("<name>Order/Empty/Submit</name>"));
        assertTrue(shared, shared.contains("<schemaName>BCSchemas/EZComm/Order/Empty/Submit/in.xsd</schemaName>"));
        assertTrue(new File(old, "BCSchemas/EZComm/Order/Empty/Submit/in.xsd").isFile());
        // The schema is moved rather than copied, so the old Order/Submit folder must be gone.
        assertTrue(!new File(old, "BCSchemas/EZComm/Order/Submit").exists());
        assertTrue(read(old, "project.properties"), read(old, "project.properties").contains("ae.palette.B2B.version=6.2.0"));

        assertTrue(printed, printed.contains("Dialog: BW-BCPLUGIN-101004"));
        // The refused project must be left byte for byte as written: the process file, the
        // recorded version and the schema at its old path.
        assertEquals(PROCESS, read(unknown, "Orders.process"));
        assertEquals("ae.palette.B2B.version=4.0\n", read(unknown, "project.properties"));
        assertTrue(new File(unknown, "BCSchemas/EZComm/Order/Submit/in.xsd").isFile());
    }
}
