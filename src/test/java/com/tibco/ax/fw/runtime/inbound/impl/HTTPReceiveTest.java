package com.tibco.ax.fw.runtime.inbound.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.launcher.InteriorServerMain;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J07: an HTTP post to the protocol's URL, as the host's HTTP receiver hands it on, is turned
 * into an inbound transport and message context; the inbound service authenticates the partner
 * user its query and header name, takes the message from the partner to the host, answers it
 * synchronously and passes its payload on. Posted to the launcher's port, the service's
 * synchronous reply is the HTTP response; a bad password is refused.
 */
public class HTTPReceiveTest {
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    private static InteriorServerMain sServer;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = InteriorServerFixture.server(sTmp.getRoot());
    }

    @Test
    public void postRoutedFromPartnerToHost() throws Exception {
        IBMSHService ib = InteriorServerFixture.receive(InteriorServerFixture.post(InteriorServerFixture.PARTNER_PASSWORD));
        IBMessageContext ctx = (IBMessageContext) ib.getMessageContext();
        assertEquals(IBHTTPHandler.class, ib.mMSHHandler.getClass());
        assertEquals(RuntimeConstants.HINT_SYNC_ACK, ib.getHintsForOp("preProcessor"));
        assertEquals("200", ib.getSyncReply().getStatusCode());
        assertEquals(RuntimeConstants.HINT_CONTINUE, ib.getHintsForOp("processor"));
        assertEquals(InteriorServerFixture.PROTOCOL, ctx.getProtocolName());
        assertEquals("BC/1.0/Notify", ctx.getOperationID());
        assertEquals(InteriorServerFixture.PARTNER, ctx.getFromParticipant().getName());
        assertEquals(InteriorServerFixture.HOST, ctx.getToParticipant().getName());
        assertArrayEquals(InteriorServerFixture.PAYLOAD, ctx.getBusinessMsg().getMessage().getMsgAsBytes(null));
    }

    @Test
    public void postToTheLaunchersPortAnsweredSynchronously() throws Exception {
        assertEquals(200, post(InteriorServerFixture.PARTNER_PASSWORD).getResponseCode());
        HttpURLConnection refused = post("guess");
        assertEquals(500, refused.getResponseCode());
        assertEquals("User " + InteriorServerFixture.PARTNER_USER + " failed to authenticate",
            new Scanner(refused.getErrorStream(), "UTF-8").useDelimiter("\\A").next());
    }

    private static HttpURLConnection post(String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + sServer.getHttpPort() + "/EDI?fromTp="
            + InteriorServerFixture.PARTNER + "&toTp=" + InteriorServerFixture.HOST).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/xml");
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
            (InteriorServerFixture.PARTNER_USER + ":" + password).getBytes("UTF-8")));
        try (OutputStream out = c.getOutputStream()) {
            out.write(InteriorServerFixture.PAYLOAD);
        }
        return c;
    }
}
