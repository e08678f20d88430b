package com.tibco.ax.fw.runtime.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IHttpTransport;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.tibrv.TibrvMsg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Files a partner drops below the DMZ gateway server's FILE transport directory, as
 * &lt;protocol&gt;/&lt;partner&gt;/[&lt;operation&gt;/]&lt;file&gt;, are taken by its file poller (only those
 * of its mask) and handed over the bus to the interior server started by the launcher, which
 * delivers each to the private process as the partner's request of the operation; the DMZ then
 * deletes them, as the transport's delete flag says. The interior runs in this JVM on
 * InteriorServerFixture's store, which a database server shares with the DMZ server's own process.
 */
public class DmzFileIntakeTest {
	static final String PARTNER = "FilePartner";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void partnerFilesReachThePrivateProcess() throws Exception {
		File dir = tmp.getRoot();
		File in = new File(dir, "in");
		File partnerDir = new File(in, InteriorServerFixture.PROTOCOL + "/" + PARTNER);
		partnerDir.mkdirs();
		InteriorServerFixture.server(dir, null, new Properties(), r -> {
			// a partner whose files the host takes (the binding's inbound FILE transport starts enabled)
			InteriorServerFixture.bind(r, PARTNER);
			IServerInfo si = (IServerInfo) r.getSystemStore().lockForEdit(r.getSystemStore().getServerInfo());
			IHttpTransport http = (IHttpTransport) si.getDmzInfo().getTransportByName("HTTP");
			http.setEnabled(true);
			http.setPort(String.valueOf(InteriorServerFixture.freePort()));
			IFileTransport files = (IFileTransport) si.getDmzInfo().getTransportByName("FILE");
			files.setEnabled(true);
			files.setDirToMonitor(in.getPath());
			files.setPollingInterval(1);
			files.setFileMaskProperties("*.edi");
			files.setDeleteFlag(true);
		});
		BlockingQueue<TibrvMsg> got = InteriorServerFixture.listen("AX.BC.inst1." + InteriorServerFixture.PROTOCOL
				+ ".RESPONDER.REQUEST");
		File a = write(new File(partnerDir, "a.edi"), "ISA*00*A~");
		// the operation named by the directory below the partner's
		new File(partnerDir, "BC_1.0_Store").mkdir();
		File b = write(new File(partnerDir, "BC_1.0_Store/b.edi"), "ISA*00*B~");
		File other = write(new File(partnerDir, "c.tmp"), "partial");
		File log = new File(dir, "dmz.log");
		Process dmz = InteriorServerFixture.dmz(dir, new Properties());
		try {
			Set<String> payloads = new HashSet<String>();
			for (int i = 0; i < 2; i++) {
				TibrvMsg m = got.poll(90, TimeUnit.SECONDS);
				assertNotNull("DMZ log: " + read(log), m);
				TibrvMsg data = (TibrvMsg) m.get("^data^");
				assertEquals(PARTNER, data.get("fromTp"));
				payloads.add(data.get("operationID") + " " + data.get("plainRequest"));
			}
			assertEquals(new HashSet<String>(java.util.Arrays.asList("BC/1.0/Notify ISA*00*A~",
					"BC/1.0/Store ISA*00*B~")), payloads);
			for (int i = 0; i < 100 && (a.exists() || b.exists()); i++) {
				Thread.sleep(100);
			}
			assertFalse(a.exists() || b.exists());
			assertTrue(other.exists());
		} finally {
			dmz.destroy();
			dmz.waitFor(30, TimeUnit.SECONDS);
		}
	}

	private static File write(File f, String s) throws IOException {
		Files.write(f.toPath(), s.getBytes("UTF-8"));
		return f;
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
