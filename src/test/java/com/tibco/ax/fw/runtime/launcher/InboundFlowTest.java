/*
 * These tests run the one interior server that InteriorServerFixture starts, post to it over real
 * HTTP, and check the status codes, bodies and bus messages that follow. Each test calls server()
 * first, which starts the server on its first call and returns the same running instance after
 * that, so the tests can run in any order. Bus listeners are opened before the posts they watch
 * for, and each queue poll waits up to 20 seconds; a null result means nothing arrived in time.
 */
package com.tibco.ax.fw.runtime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.tibco.tibrv.TibrvMsg;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A partner's HTTP post to the interior server's port, taken by the inbound MSH
 * service, whose context the host hands on to the BMH, is delivered by the inbound BMH service to
 * the private process on the bus as a ResponderRequest with the payload. Posts to a protocol
 * that is not installed, and to none, are refused with the code's error and reported to the
 * private process as LostandFound error advisories.
 */
public class InboundFlowTest {

    /**
     * One folder for the whole class, because the server that keeps its logs and temporary files
     * there lives as long as the JVM.
     */
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    @Test
    public void partnerPostReachesThePrivateProcess() throws Exception {
        // Starts the server or gets the one already running; the folder is only used on the first
        // call.
        InteriorServerFixture.server(sTmp.getRoot());
        BlockingQueue<TibrvMsg> got = InteriorServerFixture.listen("AX.BC.inst1." + InteriorServerFixture.PROTOCOL
            + ".RESPONDER.REQUEST");
        assertEquals(200, InteriorServerFixture.postToLauncher(InteriorServerFixture.PARTNER,
            InteriorServerFixture.PARTNER_PASSWORD).getResponseCode());

        TibrvMsg msg = got.poll(20, TimeUnit.SECONDS);
        assertNotNull("nothing delivered", msg);
        // The fields sit in the nested "^data^" message, the same layout the fixture's send builds
        // for requests.
        TibrvMsg data = (TibrvMsg) msg.get("^data^");
        assertEquals(InteriorServerFixture.PROTOCOL, data.get("standardID"));
        assertEquals(InteriorServerFixture.PARTNER, data.get("fromTp"));
        assertEquals("BC/1.0/Notify", data.get("operationID"));
        assertEquals(new String(InteriorServerFixture.PAYLOAD), data.get("plainRequest"));
    }

    @Test
    public void basicSchemeNameIsTakenInAnyCase() throws Exception {
        // The same post that postToLauncher makes, built by hand so the Authorization scheme can
        // be written in lower case.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:"
            + InteriorServerFixture.server(sTmp.getRoot()).getHttpPort() + "/EDI?fromTp="
            + InteriorServerFixture.PARTNER + "&toTp=" + InteriorServerFixture.HOST).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/xml");
        c.setRequestProperty("Authorization", "basic " + Base64.getEncoder().encodeToString(
            (InteriorServerFixture.PARTNER_USER + ":" + InteriorServerFixture.PARTNER_PASSWORD).getBytes("UTF-8")));
        c.getOutputStream().write(InteriorServerFixture.PAYLOAD);
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void postsToNoInstalledProtocolAreReportedToThePrivateProcess() throws Exception {
        InteriorServerFixture.server(sTmp.getRoot());
        BlockingQueue<TibrvMsg> got = InteriorServerFixture.listen("AX.BC.inst1.LostandFound.ERROR");
        // The empty name posts to "/", with no protocol in the path, so the expected message
        // quotes it as ''.
        for (String protocol : new String[] { "Unknown", "" }) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:"
                + InteriorServerFixture.server(sTmp.getRoot()).getHttpPort() + "/" + protocol).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(InteriorServerFixture.PAYLOAD);
            String error = "Runtime extension for protocol '" + protocol + "' not found."
                + " Please check your outbound Transport URL configuration";
            assertEquals(500, c.getResponseCode());
            // The delimiter "\A" matches only at the start of input, so next() returns the whole
            // error body as one token.
            assertEquals(error, new Scanner(c.getErrorStream(), "UTF-8").useDelimiter("\\A").next());
            // Each pass takes the next advisory from the shared queue and checks its details
            // against this pass's error, so the advisories must arrive in the order of the posts.
            TibrvMsg msg = got.poll(20, TimeUnit.SECONDS);
            assertNotNull("no advisory for /" + protocol, msg);
            TibrvMsg data = (TibrvMsg) msg.get("^data^");
            assertEquals("ErrorNotify", data.get("^class^"));
            assertEquals("LostandFound", data.get("standardID"));
            assertEquals(error, data.get("details"));
        }
    }
}
