package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

/**
 * This class contains various util methods used in various places
 */
public class BCUtils implements BCConstants {
	/**
	 * @param repoPath
	 * @return The actual oid after the prefix "tibcobc://"
	 */
	public static String splitOidFromRepoPath(String repoPath) {
		int pos = repoPath.indexOf("tibcobc://");
		if (pos >= 0) {
			repoPath = repoPath
					.substring(pos + "tibcobc://".length());
		}
		return repoPath;
	}


	/**
	 * the connection point id
	 * 
	 * @param gm
	 *            general model entry
	 * @return the plugin name
	 */
	public static String gm2plugin(String gm) {
		String plugin = gm;

		if (gm != null) {

			// Only the keys are consulted; the null values are never read.
			if (tibEDIProtocols == null) {
				HashMap<String, String> edi = new HashMap<String, String>();

				edi.put("X12", null);
				edi.put("EDIFACT", null);
				edi.put("TRADACOMS", null);
				edi.put("TEXT", null);

				edi.put("SERVICE", null);
				edi.put("GATEWAY", null);
				tibEDIProtocols = edi;
			}

			if (B2BPLUGINProtocols == null) {
				HashMap<String, String> b2b = new HashMap<String, String>();

				b2b.put("B2B-X12", null);
				b2b.put("B2B-EDIFACT", null);
				b2b.put("B2B-TRADACOMS", null);
				b2b.put("B2B-TEXT", null);

				b2b.put("B2B-SERVICE", null);
				b2b.put("B2B-GATEWAY", null);
				B2BPLUGINProtocols = b2b;
			}

			// Checks run in this order and the first match wins. The EDI- prefix is tested
			// ignoring case. Then exact upper-cased names are matched, so "x12" gives tibEDI and
			// "b2b-x12" gives B2BPlugin. Then come case-sensitive prefixes. Anything unmatched is
			// returned as given.
			if (gm.toUpperCase().startsWith("EDI-")) {
				plugin = "EDI";
			} else if (tibEDIProtocols.containsKey(gm.toUpperCase())) {
				plugin = "tibEDI";
			} else if (B2BPLUGINProtocols.containsKey(gm.toUpperCase())) {
				plugin = "B2BPlugin";
			} else if (gm.startsWith("PartnerSelfService") || gm.startsWith("PartnerSelfWebService")) {
				plugin = "GS-TCM";
			} else if (gm.startsWith("MFT") || gm.startsWith("mft") || "EZComm_Batch".equals(gm)) {
				plugin = "MFT";
			} else if (gm.startsWith("GatewayServer")) {
				HashMap<String, String> gsMap = new HashMap<String, String>();
				gsMap.put("GatewayServerHTTP", "GS-HTTP");
				gsMap.put("GatewayServerFile", "GS-FILE");
				gsMap.put("GatewayServerManagement", "GS-MGMT");
				gsMap.put("GatewayServerSession", "GS-MGMT");
				gsMap.put("GatewayServerTCM", "GS-TCM");
				plugin = gsMap.get(gm);
				// Names not in gsMap fall back to prefix replacement, so GatewayServerFoo becomes
				// GS-Foo.
				if (StringUtils.isEmpty(plugin)) {
					plugin = StringUtils.replace(gm, "GatewayServer", "GS-");
				}
			} else if (gm.startsWith("B2B-")) {
				plugin = "B2BPlugin";
			}
			else if (gm.startsWith("ebXML") || gm.startsWith("ebMS3")) {
				plugin = "ebXML";
			}

		}

		return plugin;
	}

	public static void safeUndo(IRepository repo) {
		if (repo != null)
			repo.undo();
	}

	public static void safeClose(IRepository repo) {
		if (repo != null)
			repo.close();
	}

	public static void safeClose(ConfigurationRepository repo) {
		if (repo != null)
			repo.destroy();
	}

	public static Throwable rootCause(Throwable root) {

		// Follows getCause to the deepest non-null throwable. A throwable with no cause returns
		// itself, and null returns null.
		for (Throwable t = root == null ? null : root.getCause(); t != null; t = t.getCause()) {
			root = t;
		}
		return root;
	}

	public static String rootCauseMessage(Throwable root) {
		Throwable e = rootCause(root);

		// Gives a message such as "java.io.IOException: disk full", or "Internal Error" when root
		// is null.
		return e == null ? "Internal Error"
				: "" + e.getClass().getName() + ": " + e.getMessage();
	}

	private static volatile HashMap<String, String> tibEDIProtocols = null;
	private static volatile HashMap<String, String> B2BPLUGINProtocols = null;

}
