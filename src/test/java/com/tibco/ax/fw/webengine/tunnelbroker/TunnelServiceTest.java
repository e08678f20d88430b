package com.tibco.ax.fw.webengine.tunnelbroker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The tunnel service started as an aggregator relays a connection made to its cluster port
 * to the broker member it was given, both ways.
 */
public class TunnelServiceTest {

	@Test
	public void aggregatorRelaysAConnectionToItsBroker() throws Exception {
		// the broker end: answers each byte it receives with the byte plus one
		final ServerSocket broker = new ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
		Thread end = new Thread() {
			public void run() {
				try {
					Socket s = broker.accept();
					InputStream in = s.getInputStream();
					OutputStream out = s.getOutputStream();
					int b;
					while ((b = in.read()) != -1) {
						out.write(b + 1);
						out.flush();
					}
					s.close();
				} catch (Exception e) {
				}
			}
		};
		end.setDaemon(true);
		end.start();
		ServerSocket probe = new ServerSocket(0);
		int front = probe.getLocalPort();
		probe.close();

		TunnelService svc = new TunnelService();
		assertTrue(svc.startup(new String[] { "-svcName", "J03", "-svcType", "aggr", "-trace", "error",
				"-bindHost", "127.0.0.1", "-bindPort", "c1/" + front,
				"-brokers", "c1/127.0.0.1:" + broker.getLocalPort() }));
		try {
			Socket client = new Socket("127.0.0.1", front);
			client.setSoTimeout(10000);
			client.getOutputStream().write(new byte[] { 1, 2, 3 });
			client.getOutputStream().flush();
			byte[] back = new byte[3];
			new DataInputStream(client.getInputStream()).readFully(back);
			assertEquals(2, back[0]);
			assertEquals(3, back[1]);
			assertEquals(4, back[2]);
			client.close();
		} finally {
			svc.stop();
			broker.close();
		}
	}
}
