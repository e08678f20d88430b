package com.tibco.ax.fw.tools;

import com.tibco.ax.fw.runtime.launcher.InteriorServerFixture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The developer tools (ConvertEncoding, URLUtil, BCClient) run from their command lines, each in its own process since they end
 * with System.exit.
 */
public class DeveloperToolsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs java with the test's class path and the arguments (options, then the main class and its arguments); its output, then "exit" and its status. */
	private static String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		return out.toString("UTF-8") + "exit " + p.waitFor();
	}

	@Test
	public void convertEncodingAndUrlUtilRunOnTheirInput() throws Exception {
		String text = "Gr\u00fc\u00dfe \u20ac 100";
		File in = File.createTempFile("enc-in", ".txt");
		File out = File.createTempFile("enc-out", ".txt");
		Files.write(in.toPath(), text.getBytes("UTF-8"));
		run("com.tibco.ax.fw.tools.ConvertEncoding", in.getPath(), "UTF-8", out.getPath(), "UTF-16BE", "-verify");
		assertArrayEquals(text.getBytes("UTF-16BE"), Files.readAllBytes(out.toPath()));
		in.delete();
		out.delete();

		String printed = run("com.tibco.ax.fw.util.URLUtil", "http://host/p?q=a b&r=x/y");
		assertTrue(printed, printed.contains("Encoded URL: http://host/p?q=a+b&r=x%2Fy"));
		assertTrue(printed, printed.contains("Decoded URL: http://host/p?q=a b&r=x/y"));
	}

	/** BCClient lists the installation of a repository named by its bc.properties file, and its partners; it refuses an installation the repository does not hold. */
	@Test
	public void bcClientListsTheInstallationAndItsPartners() throws Exception {
		File dir = tmp.getRoot();
		String url = "jdbc:hsqldb:file:" + new File(dir, "cs") + ";hsqldb.write_delay=false;hsqldb.tx=mvcc";
		Properties p = InteriorServerFixture.install(url, dir);
		IRepository r = ConfigurationRepository.dft().openForEdit(null);
		r.getPProfileStore().addHostProfile("Host1", true);
		r.getPProfileStore().addPartnerProfile("Partner1").setActive(true);
		r.apply();
		r.close();
		ConfigurationRepository.finz();
		try (Connection c = DriverManager.getConnection(url, "SA", "")) {
			c.createStatement().execute("SHUTDOWN");
		}
		File props = new File(dir, "bc.properties");
		try (FileOutputStream out = new FileOutputStream(props)) {
			p.store(out, null);
		}

		String printed = run("-Dbc.installationName=inst1", "-Dbc.repo.url=" + props, "com.tibco.plugin.ax.client.BCClient");
		assertTrue(printed, printed.contains("List of installations: [inst1]"));
		assertTrue(printed, printed.contains("TP Name = Host1"));
		assertTrue(printed, printed.contains("TP Name = Partner1"));
		assertTrue(printed, printed.contains("Done.") && printed.endsWith("exit 0"));

		printed = run("-Dbc.installationName=inst9", "-Dbc.repo.url=" + props, "com.tibco.plugin.ax.client.BCClient");
		assertTrue(printed, printed.contains("Installation 'inst9' is not in repository") && !printed.contains("TP Name"));
		assertTrue(printed, printed.endsWith("exit 1"));
	}
}
