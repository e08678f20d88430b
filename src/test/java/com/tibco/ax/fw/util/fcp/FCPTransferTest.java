/*
 * Each test starts a server on a free loopback port through its command-line main, writes seeded
 * random bytes to a temp file, and drives a client through connect, getFile, deleteFile, logout
 * and disconnect in that order. Two server and client pairs are covered: the plain one and the one
 * in the chunks packages, whose client takes a size and a flag. Fetched bytes are compared with
 * the payload, server-side deletion is polled for up to five seconds, and isRecovered is checked
 * across repeated fetches. The last test puts a file under target, outside java.io.tmpdir, and
 * expects both servers to neither delete nor serve it.
 */
package com.tibco.ax.fw.util.fcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.ax.fw.util.fcp.client.FCPClient;
import com.tibco.ax.fw.util.fcp.server.FCPServerMain;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

/**
 * The FCP server started from its command line (plain and chunked) serves a large file on a
 * loopback port; the client fetches it into a local copy and then deletes it on the server. A file
 * outside the servers' folder (java.io.tmpdir) is neither served nor deleted.
 */
public class FCPTransferTest {

	@Test
	public void clientFetchesStoresAndDeletesAServedFile() throws Exception {
		int port = freePort();
		// -port and -IP bind the server to the loopback address on the port just probed.
		FCPServerMain.main(new String[] { "-port", String.valueOf(port), "-IP", "127.0.0.1" });

		// 3 MiB plus 17 bytes, 3145745 in all, so the size is not a multiple of 1024.
		byte[] payload = new byte[3 * 1024 * 1024 + 17];
		// A fixed seed makes the payload the same on every run.
		new Random(5).nextBytes(payload);
		File remote = File.createTempFile("fcp-remote", ".bin");
		File local = File.createTempFile("fcp-local", ".bin");
		// Only the unique name is kept; the file is removed so the fetch creates it.
		local.delete();
		Files.write(remote.toPath(), payload);

		FCPClient client = new FCPClient();
		client.connect("127.0.0.1", port);
		client.getFile(remote.getAbsolutePath(), local.getAbsolutePath(), 10000);
		client.deleteFile(remote.getAbsolutePath());
		client.logout();
		client.disconnect();

		assertArrayEquals(payload, Files.readAllBytes(local.toPath()));
		// A first fetch into a file that did not exist reports no recovery.
		assertFalse(client.isRecovered());
		// Deletion on the server may finish after the client call returns, so this polls up to 50
		// times at 100 ms, five seconds in all.
		for (int i = 0; i < 50 && remote.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse("served file is deleted", remote.exists());
		local.delete();
	}

	@Test
	public void chunkedClientFetchesAFileInRangesAndDeletesIt() throws Exception {
		int port = freePort();
		com.tibco.ax.fw.util.fcp.chunks.server.FCPServerMain.main(new String[] { "-port", String.valueOf(port), "-IP", "127.0.0.1" });

		// 2500 KiB plus 3 bytes, 2560003 in all, more than twice the 1024 * 1024 passed to the
		// chunked client below.
		byte[] payload = new byte[2500 * 1024 + 3];
		new Random(7).nextBytes(payload);
		File remote = File.createTempFile("fcpc-remote", ".bin");
		File local = File.createTempFile("fcpc-local", ".bin");
		local.delete();
		Files.write(remote.toPath(), payload);

		com.tibco.ax.fw.util.fcp.chunks.client.FCPClient client = new com.tibco.ax.fw.util.fcp.chunks.client.FCPClient(1024 * 1024, true);
		client.connect("127.0.0.1", port);
		client.getFile(remote.getAbsolutePath(), local.getAbsolutePath(), 10000);
		client.deleteFile(remote.getAbsolutePath());
		client.logout();
		client.disconnect();

		assertArrayEquals(payload, Files.readAllBytes(local.toPath()));
		for (int i = 0; i < 50 && remote.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse("served file is deleted", remote.exists());
		local.delete();
	}

	@Test
	public void refetchOverALongerLocalFileLeavesNoStaleBytesAndRecoveryIsPerFile() throws Exception {
		int port = freePort();
		FCPServerMain.main(new String[] { "-port", String.valueOf(port), "-IP", "127.0.0.1" });

		byte[] payload = new byte[1000];
		new Random(3).nextBytes(payload);
		File remote = File.createTempFile("fcp-remote", ".bin");
		File local = File.createTempFile("fcp-local", ".bin");
		File other = File.createTempFile("fcp-other", ".bin");
		// Removed so the third fetch goes to a path that does not exist yet.
		other.delete();
		Files.write(remote.toPath(), payload);
		// 1500 zero bytes, 500 more than the payload, so the equality check below proves the fetch
		// cut the old tail off.
		Files.write(local.toPath(), new byte[1500]);

		FCPClient client = new FCPClient();
		client.connect("127.0.0.1", port);
		// The last argument is the payload's length, 1000.
		client.getFile(remote.getAbsolutePath(), local.getAbsolutePath(), 10000, payload.length);
		assertArrayEquals(payload, Files.readAllBytes(local.toPath()));
		// Fetching again into the same local file reports recovery, while the next fetch to
		// another path reports none, so the flag follows the target file.
		client.getFile(remote.getAbsolutePath(), local.getAbsolutePath(), 10000, payload.length);
		assertTrue(client.isRecovered());
		client.getFile(remote.getAbsolutePath(), other.getAbsolutePath(), 10000, payload.length);
		assertFalse(client.isRecovered());
		client.logout();
		client.disconnect();
		remote.delete();
		local.delete();
		other.delete();
	}

	@Test
	public void chunkedClientReportsAFileTheServerLacks() throws Exception {
		int port = freePort();
		com.tibco.ax.fw.util.fcp.chunks.server.FCPServerMain.main(new String[] { "-port", String.valueOf(port), "-IP", "127.0.0.1" });

		File local = File.createTempFile("fcpc-local", ".bin");
		local.delete();
		com.tibco.ax.fw.util.fcp.chunks.client.FCPClient client = new com.tibco.ax.fw.util.fcp.chunks.client.FCPClient(1024 * 1024, true);
		client.connect("127.0.0.1", port);
		try {
			// The ".missing" path was never created, and getFile must throw IOException; reaching
			// the empty catch is the pass.
			client.getFile(local.getAbsolutePath() + ".missing", local.getAbsolutePath(), 10000);
			fail("a missing remote file counts as fetched");
		} catch (IOException expected) {
		}
		client.disconnect();
	}

	@Test
	public void neitherServerServesNorDeletesAFileOutsideItsFolder() throws Exception {
		int port = freePort();
		FCPServerMain.main(new String[] { "-port", String.valueOf(port), "-IP", "127.0.0.1" });
		int chunksPort = freePort();
		com.tibco.ax.fw.util.fcp.chunks.server.FCPServerMain.main(new String[] { "-port", String.valueOf(chunksPort), "-IP", "127.0.0.1" });

		// the servers keep to java.io.tmpdir; the build's target folder lies outside it
		File outside = File.createTempFile("fcp-outside", ".bin", new File("target"));
		Files.write(outside.toPath(), new byte[100]);
		String local = new File(outside.getPath() + ".copy").getAbsolutePath();
		FCPClient client = new FCPClient();
		client.connect("127.0.0.1", port);
		com.tibco.ax.fw.util.fcp.chunks.client.FCPClient chunksClient = new com.tibco.ax.fw.util.fcp.chunks.client.FCPClient(1024, true);
		chunksClient.connect("127.0.0.1", chunksPort);
		// Delete requests go first; had either server honoured one, outside.delete() at the end
		// would return false and fail the test.
		client.deleteFile(outside.getAbsolutePath());
		chunksClient.deleteFile(outside.getAbsolutePath());
		try {
			client.getFile(outside.getAbsolutePath(), local, 10000);
			fail("the FCP server serves a file outside its folder");
		} catch (IOException expected) {
		}
		try {
			chunksClient.getFile(outside.getAbsolutePath(), local, 10000);
			fail("the chunked FCP server serves a file outside its folder");
		} catch (IOException expected) {
		}
		client.disconnect();
		chunksClient.disconnect();
		// File.delete returns true only if the file still existed.
		assertTrue("a file outside the folder is kept", outside.delete());
		new File(local).delete();
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port, which is released so a server can bind it.
		ServerSocket probe = new ServerSocket(0);
		int port = probe.getLocalPort();
		probe.close();
		return port;
	}
}
