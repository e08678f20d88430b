/*
 * Loads protocol grammars for a plugin from a File or a file: URL. Each source is opened as a
 * FileInputStream, passed to the InputStream overload and closed in a finally block with
 * MiscUtil.safeClose. Access failures are rethrown as BCObjectModelException. The overwrite flag
 * is only stored by setOverwrite and returned by canOverwrite.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.util.IGrammarReader;
import com.tibco.ax.fw.impl.om.OmPluginInfo;
import com.tibco.ax.fw.util.MiscUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

public class XiGrammarReader implements IGrammarReader {
	private boolean mOverwrite;

	public IProtocolGrammar read(IPluginInfo pi, File f) {
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				return read(pi, in);
			} finally {
				MiscUtil.safeClose(in);
			}
		} catch (FileNotFoundException e) {
			throw new BCObjectModelException("failed to access file: "
					+ f.getAbsolutePath());
		}
	}

	public IProtocolGrammar read(IPluginInfo pi, URL url) {
		String protocol = url.getProtocol();
		// Only file: URLs are accepted. The URL path is percent-decoded and opened as a file path.
		if (!"file".equalsIgnoreCase(protocol))//$NON-NLS-1$
			throw new BCObjectModelException("not supported protocol: "
					+ protocol);
		try {
			// URLDecoder turns '+' into a space, so it is escaped first to keep it literal:
			// "/a+b.xml" becomes "/a%2Bb.xml" and decodes back to "/a+b.xml".
			FileInputStream in = new FileInputStream(URLDecoder.decode(url.getPath().replace("+", "%2B"), "UTF-8"));
			try {
				return read(pi, in);
			} finally {
				MiscUtil.safeClose(in);
			}
		} catch (IOException e) {
			throw new BCObjectModelException("failed to access URL resource", e);
		}
	}

	public IProtocolGrammar read(IPluginInfo info, InputStream stream) {
		OmPluginInfo pi = (OmPluginInfo) info;
		return null;
	}

	public void setOverwrite(boolean b) {
		mOverwrite = b;
	}

	public boolean canOverwrite() {
		return mOverwrite;
	}
}
