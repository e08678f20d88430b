package com.tibco.ax.fw.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * J56: the developer tools run from their command lines, each in its own process since they end
 * with System.exit.
 */
public class DeveloperToolsTest {

	private static String run(String mainClass, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) != -1;) {
			out.write(buf, 0, n);
		}
		p.waitFor();
		return out.toString("UTF-8");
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
}
