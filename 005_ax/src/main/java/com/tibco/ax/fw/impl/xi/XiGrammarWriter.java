/*
 * Exports one protocol grammar as XML. The URL and File overloads open an output stream, pass it
 * to the OutputStream overload and close it in a finally block. Each IOException is wrapped in
 * BCImportExportException. main runs the File export from the command line against the default
 * configuration repository.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.util.IGrammarWriter;
import com.tibco.ax.fw.impl.om.OmProtocolGrammar;
import com.tibco.ax.fw.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.lang.StringUtils;

public class XiGrammarWriter implements BCConstants, IGrammarWriter {

	public void write(IOperationStore os, String standard, URL out) {
		try {
			URLConnection conn = out.openConnection();
			// URLConnection refuses getOutputStream unless output was enabled first.
			conn.setDoOutput(true);
			OutputStream o = conn.getOutputStream();
			try {
				write(os, standard, o);
			} finally {
				o.close();
			}
		} catch (IOException e) {
			throw new BCImportExportException(e);
		}
	}

	public void write(IOperationStore os, String standard, File out) {
		try {
			FileOutputStream fos = new FileOutputStream(out);
			try {
				write(os, standard, fos);
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			throw new BCImportExportException(e);
		}
	}

	/**
	 * BCUtils.gm2plugin gives the name of the plugin that owns the grammar, and the grammar is
	 * then fetched from that plugin by the same name. Null or empty XML writes nothing. The stream
	 * is flushed but not closed, because its owner is the caller or one of the overloads above.
	 */
	public void write(IOperationStore os, String std, OutputStream out) {
		String pn = BCUtils.gm2plugin(std);
		OmProtocolGrammar pg = (OmProtocolGrammar) os.getPluginByName(pn)
				.getGrammarByName(std);
		String s = pg.toXml();
		if (!StringUtils.isEmpty(s)) {
			try {
				out.write(StringUtil.stringToBytes(s));
				out.flush();
			} catch (IOException e) {
				throw new BCImportExportException(e);
			}
		}
	}

	/**
	 * args[0] is the grammar name and args[1] the output file path. The exit code is 0 on success
	 * and -1 on any Throwable, including a missing argument.
	 */
	public static void main(String[] args) {
		int rc = -1;
		try {
			ConfigurationRepository.init();
			IRepository r = ConfigurationRepository.dft().open(null);
			IOperationStore os = r.getOperationStore();
			XiGrammarWriter w = new XiGrammarWriter();
			w.write(os, args[0], new File(args[1]));
			rc = 0;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.exit(rc);
	}
}
