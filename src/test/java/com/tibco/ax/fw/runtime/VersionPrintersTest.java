/*
 * Redirects System.out, runs each of six version-printer mains in a fixed order, and compares
 * everything captured with the six expected lines joined by the platform line separator.
 */
package com.tibco.ax.fw.runtime;

import static org.junit.Assert.assertEquals;

import com.tibco.ax.ebxml.BCEBXMLVersion;
import com.tibco.ax.fw.cfg.ConfigStoreVersion;
import com.tibco.ax.fw.util.archive.ArchiveVersion;
import com.tibco.ax.fw.webengine.tunnelbroker.TunnelBrokerVersion;
import com.tibco.plugin.ax.BCPluginVersion;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Each version printer's main prints its one-line banner.
 */
public class VersionPrintersTest {

	@Test
	public void eachPrinterPrintsItsBanner() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream out = System.out;
		// Autoflush and UTF-8 match the decoding used in the final comparison.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			ConfigStoreVersion.main(new String[0]);
			ArchiveVersion.main(new String[0]);
			BCEBXMLVersion.main(new String[0]);
			GatewayVersion.main(new String[0]);
			TunnelBrokerVersion.main(new String[0]);
			BCPluginVersion.main(new String[0]);
		} finally {
			// Restores the real standard output even if a main throws.
			System.setOut(out);
		}
		// println ends lines with the platform separator, so the expected text is built with the
		// same one.
		String n = System.lineSeparator();
		assertEquals("TIBCO Software Inc. BusinessConnect ConfigStore version 6.2.0, build V19, 2014-07-31" + n
				+ "Acme Corp. BusinessConnect Archive version 6.2.0, build V19, 2014-07-31" + n
				+ "TIBCO Software Inc. BusinessConnect ebXML Protocol version 6.1.0, build V19, 2015-08-25" + n
				+ "TIBCO Software Inc. BusinessConnect Runtime version 6.2.0, build V19, 2014-07-31" + n
				+ "TIBCO Software Inc. BusinessConnect TunnelBroker version 6.2.0, build V19, 2014-07-31" + n
				+ "TIBCO Software Inc. BusinessConnect Palette version _TIBCO_RELEASE_VERSION_, build _TIBCO_BUILD_NUM_, _TIBCO_DATE_" + n,
				buf.toString("UTF-8"));
	}
}
