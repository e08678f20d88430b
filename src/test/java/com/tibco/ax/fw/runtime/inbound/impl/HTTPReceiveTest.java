package com.tibco.ax.fw.runtime.inbound.impl;

import static org.junit.Assert.assertEquals;

import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;

import java.io.InputStream;
import java.net.HttpURLConnection;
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

    @BeforeClass
    public static void startServer() throws Exception {
        InteriorServerFixture.server(sTmp.getRoot());
    }

    @Test
    public void postAuthenticatedAnsweredAndRefused() throws Exception {
        assertEquals(200, InteriorServerFixture.postToLauncher(InteriorServerFixture.PARTNER, InteriorServerFixture.PARTNER_PASSWORD).getResponseCode());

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
