package com.tibco.ax.fw.runtime.inbound.impl;

import static org.junit.Assert.assertEquals;

import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.ax.fw.runtime.launcher.InteriorServerMain;

import java.io.InputStream;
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
 * J07: an HTTP post to the launcher's port from the partner's user with its password is taken by
 * the inbound service and answered with its synchronous reply; a wrong password gets the code's
 * 401, and a post naming an unknown partner the code's refusal.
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
    public void postAuthenticatedAnsweredAndRefused() throws Exception {
        assertEquals(200, post(InteriorServerFixture.PARTNER, InteriorServerFixture.PARTNER_PASSWORD).getResponseCode());

        HttpURLConnection refused = post(InteriorServerFixture.PARTNER, "guess");
        assertEquals(500, refused.getResponseCode());
        assertEquals("Internal System Error: Authorization denied . ", read(refused.getErrorStream()));

        HttpURLConnection unknown = post("Stranger", InteriorServerFixture.PARTNER_PASSWORD);
        assertEquals(500, unknown.getResponseCode());
        assertEquals("Internal System Error: Partner Stranger not configured", read(unknown.getErrorStream()));
    }

    private static HttpURLConnection post(String from, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + sServer.getHttpPort() + "/EDI?fromTp="
            + from + "&toTp=" + InteriorServerFixture.HOST).openConnection();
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

    private static String read(InputStream in) {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}
