package com.tibco.ax.fw.util.fcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.tibco.ax.fw.util.fcp.client.FCPClient;
import com.tibco.ax.fw.util.fcp.server.FCPServerMain;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Test;

/**
 * J05: the FCP server started from its command line serves a large file on a loopback port; the
 * client fetches it into a local copy and then deletes it on the server.
 */
public class FCPTransferTest {

	@Test
	public void clientFetchesStoresAndDeletesAServedFile() throws Exception {
		int port;
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		FCPServerMain.main(new String[] { "-port", String.valueOf(port), "-IP", "127.0.0.1" });

		byte[] payload = new byte[3 * 1024 * 1024 + 17];
		new Random(5).nextBytes(payload);
		File remote = File.createTempFile("fcp-remote", ".bin");
		File local = File.createTempFile("fcp-local", ".bin");
		local.delete();
		Files.write(remote.toPath(), payload);

		FCPClient client = new FCPClient();
		client.connect("127.0.0.1", port);
		client.getFile(remote.getAbsolutePath(), local.getAbsolutePath(), 10000);
		client.deleteFile(remote.getAbsolutePath());
		client.logout();
		client.disconnect();

		assertArrayEquals(payload, Files.readAllBytes(local.toPath()));
		assertFalse(client.isRecovered());
		for (int i = 0; i < 50 && remote.exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse("served file is deleted", remote.exists());
		local.delete();
	}
}
