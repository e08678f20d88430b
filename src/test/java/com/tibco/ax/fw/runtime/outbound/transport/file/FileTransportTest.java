package com.tibco.ax.fw.runtime.outbound.transport.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.BCIOMaskOption;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.transport.ftp.TestRuntime;
import com.tibco.tibrv.TibrvMsg;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The private process's request to a partner whose transport is FILE, taken by the
 * interior server through its launcher, is written into the partner's local directory under the
 * name of the transport's file mask; for a partner whose FILE transport runs a custom script, the
 * script handles the referenced payload through the FILE client, and the private process gets the
 * status the script gives, the file kept as the script's delete flag says.
 */
public class FileTransportTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    static File sOut;
    static File sScripted;

    @BeforeClass
    public static void startServer() throws Exception {
        sOut = sTmp.newFolder("out");
        sScripted = sTmp.newFolder("scripted");
        InteriorServerFixture.server(sTmp.newFolder("server"), null, new Properties(), r -> {
            IFileTransport t = (IFileTransport) InteriorServerFixture.sendTo(r, "FilePartner", BCTransportType.FILE,
                "file://" + sOut.getPath());
            t.setMaskOption(BCIOMaskOption.FILEMASK);
            t.setFileMaskProperties("order.edi");
            // the script copies the referenced payload, keeps it (deleteFileRef given as a string) and
            // reports its own status code
            t = (IFileTransport) InteriorServerFixture.sendTo(r, "ScriptPartner", BCTransportType.FILE,
                "file://" + sScripted.getPath());
            t.setScriptsFile(TestRuntime.sScript(r,
                "var src = new java.io.File(job.get('srcFilePath'), job.get('srcFileName'));\n"
                    + "java.nio.file.Files.copy(src.toPath(), new java.io.File('" + sScripted.getPath()
                    + "', job.get('tpName') + '.edi').toPath());\n"
                    + "job.put('deleteFileRef', 'false');\n"
                    + "job.put('userStatusCode', '201');\n"));
            t.setMaskOption(BCIOMaskOption.SCRIPTS);
        });
    }

    @Test
    public void writesPayloadUnderMaskName() throws Exception {
        TibrvMsg reply = InteriorServerFixture.request("FilePartner", "plainRequest", "ISA*00");
        assertEquals(String.valueOf(reply.get("statusMsg")), "200", String.valueOf(reply.get("statusCode")));
        assertEquals("ISA*00", new String(Files.readAllBytes(new File(sOut, "order.edi").toPath())));
    }

    @Test
    public void scriptStatusAndDeleteFlagTakenFromFileClient() throws Exception {
        File ref = new File(sTmp.getRoot(), "payload.edi");
        Files.write(ref.toPath(), "ISA*01".getBytes());
        TibrvMsg reply = InteriorServerFixture.request("ScriptPartner", "inputFile", ref.getPath());
        assertEquals(String.valueOf(reply.get("statusMsg")), "201", String.valueOf(reply.get("statusCode")));
        assertTrue(ref.exists());
        assertEquals("ISA*01", new String(Files.readAllBytes(new File(sScripted, "ScriptPartner.edi").toPath())));
    }
}
