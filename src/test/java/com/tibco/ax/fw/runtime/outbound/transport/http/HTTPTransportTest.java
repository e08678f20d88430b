/*
 * Starts a partner HTTP receiver, an HTTP proxy and a single SOCKS listener, then an interior
 * server whose repository sends to each of them. Tests drive the server through
 * InteriorServerFixture.request and read the reply's status fields. The receiver records each post
 * in sReceived, and the proxies record what they were asked for in sSeen. Both queues are static
 * and shared, so each test polls exactly the entries it caused, in order. The SOCKS listener uses
 * its first byte to choose between version 4 and 5, so the SOCKS4 and SOCKS5 proxy entries share
 * one port.
 */
package com.tibco.ax.fw.runtime.outbound.transport.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import com.tibco.tibrv.TibrvMsg;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The private process's request to a partner whose transport is HTTP, taken by the interior
 * server through its launcher, is posted to the partner's HTTP receiver, and the private process
 * gets the partner's answer; the post goes directly, or through the HTTP, SOCKS4 or SOCKS5 proxy
 * that the partner's profile prefers; a refused connection is retried as the transport's retry
 * count and interval say, answered once the partner is up, and reported to the private process
 * once the retries are spent.
 */
public class HTTPTransportTest {
    /**
     * As a class rule, the folder exists before startServer and is removed after all tests.
     */
    @ClassRule
    public static TemporaryFolder sTmp = new TemporaryFolder();

    /** The partner's HTTP receiver, and a port on which no partner listens until one comes up late */
    static final int PARTNER_PORT = InteriorServerFixture.freePort();
    /**
     * Nothing listens here until refusedConnectionRetriedUntilPartnerAnswers starts a receiver 300
     * ms into that test.
     */
    static final int LATE_PORT = InteriorServerFixture.freePort();
    /**
     * No receiver is ever started on this port, so each connection to it is refused.
     */
    static final int DOWN_PORT = InteriorServerFixture.freePort();
    /**
     * Filled by the receiver's handler as "METHOD URI body"; the capacity of 10 bounds the posts
     * that can wait unpolled.
     */
    static final BlockingQueue<String> sReceived = new ArrayBlockingQueue<String>(10);
    /** What the proxies see: the HTTP proxy the target, the SOCKS proxy the credentials and destination */
    static final BlockingQueue<String> sSeen = new ArrayBlockingQueue<String>(10);
    static HttpServer sPartner;
    static HttpServer sHttpProxy;
    static ServerSocket sSocks;

    @BeforeClass
    public static void startServer() throws Exception {
        // The receiver is up before the server starts, so the first post finds it.
        sPartner = partner(PARTNER_PORT);
        sHttpProxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A proxy receives the absolute target URI, which is why toURL can open it and why the
        // test sees the full URL.
        sHttpProxy.createContext("/", ex -> {
            sSeen.add(ex.getRequestURI().toString());
            // NO_PROXY makes the forwarded request go straight to the partner instead of looping
            // through a proxy.
            HttpURLConnection c = (HttpURLConnection) ex.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
            c.setRequestMethod(ex.getRequestMethod());
            c.setDoOutput(true);
            // The body is relayed with the same method, and the partner's status and body are
            // copied back unchanged.
            c.getOutputStream().write(readAll(ex.getRequestBody()));
            byte[] body = readAll(c.getInputStream());
            ex.sendResponseHeaders(c.getResponseCode(), body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        sHttpProxy.start();
        sSocks = new ServerSocket(0);
        // The accept loop runs on its own thread and ends when stop closes the socket.
        new Thread(() -> socks(sSocks, sSeen)).start();
        InteriorServerFixture.server(sTmp.newFolder("server"), null, new Properties(), r -> {
            InteriorServerFixture.sendTo(r, "HttpPartner", BCTransportType.HTTP, "http://localhost:" + PARTNER_PORT + "/in");
            InteriorServerFixture.sendTo(r, "RootPartner", BCTransportType.HTTP, "http://localhost:" + PARTNER_PORT);
            IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
            // One row per proxy type: HTTP points at the HTTP proxy, and both SOCKS rows point at
            // the same SOCKS socket.
            for (Object[] proxy : new Object[][] { { BCProxyType.HTTP, sHttpProxy.getAddress().getPort() },
                                                   { BCProxyType.SOCKS4, sSocks.getLocalPort() },
                                                   { BCProxyType.SOCKS5, sSocks.getLocalPort() } }) {
                // Every proxy carries the user gw and password pw; the SOCKS listener records
                // them, and the assertions expect them.
                IProxyInfo pi = si.addProxyInfo("proxy" + proxy[0], (BCProxyType) proxy[0]);
                pi.setHost("localhost");
                pi.setPort(String.valueOf(proxy[1]));
                pi.setUsername("gw");
                pi.setPassword("pw");
                String partner = "Via" + proxy[0];
                InteriorServerFixture.sendTo(r, partner, BCTransportType.HTTP, "http://localhost:" + PARTNER_PORT + "/in");
                IParticipant p = r.getPProfileStore().getProfileByName(partner);
                // Marking the profile as using a proxy and setting its preferred proxy routes the
                // partner's posts through that proxy.
                p.setProxyUsed(true);
                p.setPreferredHttpProxy(pi);
            }
            // Both partners retry twice at an interval of 1; only LatePartner's port ever gets a
            // receiver.
            for (Object[] late : new Object[][] { { "LatePartner", LATE_PORT }, { "DownPartner", DOWN_PORT } }) {
                IHttpTransport t = (IHttpTransport) InteriorServerFixture.sendTo(r, (String) late[0], BCTransportType.HTTP,
                    "http://localhost:" + late[1] + "/in");
                t.setRetryCount(2);
                t.setRetryInterval(1);
            }
        });
    }

    /** The partner's HTTP receiver: takes the post and answers "received". */
    private static HttpServer partner(int port) throws IOException {
        HttpServer partner = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        partner.createContext("/", ex -> {
            // The body is decoded as UTF-8, so bytes that are not valid UTF-8 show up as U+FFFD in
            // the recorded text.
            sReceived.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + new String(readAll(ex.getRequestBody()), "UTF-8"));
            byte[] reply = "received".getBytes("UTF-8");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        partner.start();
        return partner;
    }

    @AfterClass
    public static void stop() throws IOException {
        // The late receiver is stopped by its own test, so only these three are closed here.
        sPartner.stop(0);
        sHttpProxy.stop(0);
        sSocks.close();
    }

    @Test
    public void postsDirectlyToPartner() throws Exception {
        TibrvMsg reply = InteriorServerFixture.request("HttpPartner", "plainRequest", "hello partner");
        // the partner's HTTP status
        assertEquals("200 OK", reply.get("statusCode") + " " + reply.get("statusMsg"));
        // A poll that waits 5 seconds returns null if nothing arrives, which fails the comparison.
        assertEquals("POST /in hello partner", sReceived.poll(5, TimeUnit.SECONDS));
    }

    /** An XML request whose header declares its encoding in single quotes goes out in that encoding: é as the one byte 0xE9, not valid UTF-8 */
    @Test
    public void xmlRequestGoesOutInItsDeclaredEncoding() throws Exception {
        String xml = "<?xml version='1.0' encoding='ISO-8859-1'?><a>\u00e9</a>";
        InteriorServerFixture.request("HttpPartner", "plainRequest", xml);
        // ISO-8859-1 sends é as the single byte 0xE9, which is not valid UTF-8, so the receiver's
        // decode turns it into U+FFFD.
        assertEquals("POST /in " + xml.replace('\u00e9', '\ufffd'), sReceived.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void postsToPartnerUrlWithoutPath() throws Exception {
        TibrvMsg reply = InteriorServerFixture.request("RootPartner", "plainRequest", "hello root");
        assertEquals("200 OK", reply.get("statusCode") + " " + reply.get("statusMsg"));
        // A URL with no path is posted to "/".
        assertEquals("POST / hello root", sReceived.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void postsThroughHttpAndSocksProxies() throws Exception {
        // The proxies are called in this order, so sSeen holds one entry each: HTTP, then SOCKS4,
        // then SOCKS5.
        for (String proxy : new String[] { "HTTP", "SOCKS4", "SOCKS5" }) {
            TibrvMsg reply = InteriorServerFixture.request("Via" + proxy, "plainRequest", "via proxy");
            assertEquals(proxy + ": " + reply.get("statusMsg"), "200", String.valueOf(reply.get("statusCode")));
            assertEquals(proxy, "POST /in via proxy", sReceived.poll(5, TimeUnit.SECONDS));
        }
        // The HTTP proxy records the absolute URI it was asked to fetch.
        assertEquals("http://localhost:" + PARTNER_PORT + "/in", sSeen.poll());
        // SOCKS4 carries only a user id and an IPv4 address, so the entry is "gw" with 127.0.0.1.
        assertEquals("gw 127.0.0.1:" + PARTNER_PORT, sSeen.poll());
        // SOCKS5 carries user and password and the host name unresolved, so the entry is "gw:pw"
        // with localhost.
        assertEquals("gw:pw localhost:" + PARTNER_PORT, sSeen.poll());
    }

    /**
     * A SOCKS proxy: version 4 (user id, IPv4 address) or 5 (RFC 1928/1929: user/password,
     * host name), CONNECT only, then relays; it notes the credentials and destination.
     */
    private static void socks(ServerSocket server, BlockingQueue<String> seen) {
        // accept throws once stop closes the socket, and the loop check then ends the thread.
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                // Each connection is handled on its own thread, so a long relay does not block the
                // next client.
                new Thread(() -> socks(client, seen)).start();
            } catch (IOException e) {
                // the test ends the proxy by closing it
            }
        }
    }

    private static void socks(Socket client, BlockingQueue<String> seen) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String who;
            String host;
            int port;
            // The first byte is the SOCKS version; anything other than 4 is handled as version 5.
            if (in.readUnsignedByte() == 4) {
                // The command byte is skipped; CONNECT is assumed.
                in.readUnsignedByte();
                // The port is read as two bytes in big-endian order, followed by the four address
                // bytes.
                port = in.readUnsignedShort();
                byte[] ip = new byte[4];
                in.readFully(ip);
                StringBuilder user = new StringBuilder();
                // The SOCKS4 user id ends at a zero byte.
                for (int b; (b = in.readUnsignedByte()) != 0;) {
                    user.append((char) b);
                }
                who = user.toString();
                host = java.net.InetAddress.getByAddress(ip).getHostAddress();
                // A SOCKS4 reply with version 0 and status 90 grants the request; the port and
                // address bytes are left at zero.
                out.write(new byte[] { 0, 90, 0, 0, 0, 0, 0, 0 });
            } else {
                // The greeting's method list is read and skipped.
                in.readFully(new byte[in.readUnsignedByte()]);
                // The listener always selects method 2, username and password, and answers the
                // subnegotiation below.
                out.write(new byte[] { 5, 2 });
                in.readUnsignedByte();
                // The subnegotiation sends a length byte before the user name and another before
                // the password.
                byte[] user = new byte[in.readUnsignedByte()];
                in.readFully(user);
                byte[] pass = new byte[in.readUnsignedByte()];
                in.readFully(pass);
                // Version 1 with status 0 accepts the credentials.
                out.write(new byte[] { 1, 0 });
                // Version, command and reserved bytes are skipped.
                in.readFully(new byte[3]);
                // Only address type 3, a domain name with a length byte, is read; for any other
                // type nothing is read as the address.
                byte[] name = new byte[in.readUnsignedByte() == 3 ? in.readUnsignedByte() : 0];
                in.readFully(name);
                port = in.readUnsignedShort();
                who = new String(user) + ":" + new String(pass);
                host = new String(name);
                out.write(new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 });
            }
            seen.add(who + " " + host + ":" + port);
            // The relay connects to the destination the client asked for, which here is the
            // partner receiver.
            Socket t = new Socket(host, port);
            // Each direction runs on its own thread; when pipe(t, client) returns, the
            // try-with-resources closes the client socket.
            new Thread(() -> pipe(client, t)).start();
            pipe(t, client);
        } catch (IOException e) {
            // the connection ended
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            byte[] buf = new byte[4096];
            // The loop copies in 4096-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0;) {
                to.getOutputStream().write(buf, 0, n);
            }
            // Shutting down only the output signals end of stream to the other side while the
            // reverse direction keeps flowing.
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    @Test
    public void refusedConnectionRetriedThenReported() throws Exception {
        long start = System.currentTimeMillis();
        // The call blocks until the server has spent its retries and replied.
        TibrvMsg reply = InteriorServerFixture.request("DownPartner", "plainRequest", "x");
        String msg = String.valueOf(reply.get("statusMsg"));
        assertTrue(msg, msg.contains("Failed to connect to localhost:" + DOWN_PORT));
        // Two retries at an interval of 1 are expected to take at least 2000 ms.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        // A poll with no timeout returns null at once, showing that nothing reached a receiver.
        assertEquals(null, sReceived.poll());
    }

    @Test
    public void refusedConnectionRetriedUntilPartnerAnswers() throws Exception {
        HttpServer[] late = new HttpServer[1];
        // The receiver comes up 300 ms after the first attempt, so an early attempt is refused and
        // a later retry succeeds.
        Thread up = new Thread(() -> {
            try {
                Thread.sleep(300);
                late[0] = partner(LATE_PORT);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        up.start();
        try {
            TibrvMsg reply = InteriorServerFixture.request("LatePartner", "plainRequest", "later");
            assertEquals(String.valueOf(reply.get("statusMsg")), "200", String.valueOf(reply.get("statusCode")));
            assertEquals("POST /in later", sReceived.poll(5, TimeUnit.SECONDS));
        } finally {
            // Joining first guarantees that late[0] has been set before it is stopped.
            up.join();
            late[0].stop(0);
        }
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and returns everything read.
     */
    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
