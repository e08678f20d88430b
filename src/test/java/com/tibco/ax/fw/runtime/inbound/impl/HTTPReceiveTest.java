package com.tibco.ax.fw.runtime.inbound.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.launcher.InteriorServerMain;
import com.tibco.tibrv.TibrvMsg;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An HTTP post to the launcher's port from the partner's user with its password is taken by
 * the inbound service and answered with its synchronous reply; its body, handed on in a file
 * (launcher.http.fileSize), reaches the private process as a file it can read; a wrong password
 * gets the code's 401, and a post naming an unknown partner the code's refusal.
 */
public class HTTPReceiveTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        Properties launcher = new Properties();
        launcher.setProperty(InteriorServerMain.PROP_HTTP_FILE_SIZE, "0");
        InteriorServerFixture.server(sTmp.getRoot(), null, launcher);
    }

    @Test
    public void postAuthenticatedAnsweredAndRefused() throws Exception {
        BlockingQueue<TibrvMsg> got = InteriorServerFixture.listen("AX.BC.inst1." + InteriorServerFixture.PROTOCOL
            + ".RESPONDER.REQUEST");
        assertEquals(200, InteriorServerFixture.postToLauncher(InteriorServerFixture.PARTNER, InteriorServerFixture.PARTNER_PASSWORD).getResponseCode());
        TibrvMsg msg = got.poll(20, TimeUnit.SECONDS);
        assertNotNull("nothing delivered", msg);
        // still there once the BMH has cleaned up after delivering it
        Thread.sleep(1000);
        assertEquals(new String(InteriorServerFixture.PAYLOAD), new String(Files.readAllBytes(Paths.get((String) ((TibrvMsg) msg
            .get("^data^")).get("inputFile")))));

        HttpURLConnection refused = InteriorServerFixture.postToLauncher(InteriorServerFixture.PARTNER, "guess");
        assertEquals(401, refused.getResponseCode());
        assertEquals("Basic", refused.getHeaderField("WWW-Authenticate"));

        HttpURLConnection unknown = InteriorServerFixture.postToLauncher("Stranger", InteriorServerFixture.PARTNER_PASSWORD);
        assertEquals(500, unknown.getResponseCode());
        assertEquals("Internal System Error: Partner Stranger not configured", read(unknown.getErrorStream()));
    }

    private static String read(InputStream in) {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}
