/*
 * Migrates one standard's interface definitions into its protocol grammar while the XML is parsed.
 * The constructor finds the plugin for the standard and locks its grammar for editing. Each dir
 * element then starts a MIIntfDir rooted at the grammar's root directory. When the plugin is
 * missing, a warning is reported and dir tags are only counted.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;
import java.util.Stack;

public class MIStdInterfaces extends MISaxBase {

	public MIStdInterfaces(String std, XmlHandlerBase backToHandler) {
		super(backToHandler);
		// One standard name is replaced by another before the plugin and grammar lookup.
		if ("tibXML".equals(std)) { // todo localize
			std = "EZComm";
		}
		IOperationStore os = repo().getOperationStore();
		IPluginInfo pi = os.getPluginByName(BCUtils.gm2plugin(std));

		if (pi!=null) {
			m_g = (IProtocolGrammar) os.lockForEdit(pi
				.getGrammarByName(std));
			MIWriteToReport.printHeading0("interfaces , " + m_g.getName());/// localize
		}
		else 
			MIWriteToReport.printWarning(std + " is not installed, cannot be migrated. "); // localize
	}

	protected void startXmle(String ln, Map atts) {
		// Without a grammar, nested dir starts are counted so the matching end tags can be
		// balanced in endXmle.
		if (m_g == null) { // unknown grammar
			if ("dir".equals(ln)) // sub folder
				++m_dirCnt;
			return;
		}
		String id = (String) atts.get("name");
		if ("dir".equals(ln)) {
			Stack dirs = new Stack();
			dirs.push(m_g.getRootDir());
			new MIIntfDir(id, this, dirs, m_g);

		}
	}

	protected void endXmle(String ln, String data) {
		if ("dir".equals(ln)) // dec sub folder
			if (--m_dirCnt==0) {
				reset_dir(ln); /// todo fix to use super's default action
			}
	}

	private IProtocolGrammar m_g;

	private String m_id;

	/**
	 * Starting at one, the count reaches zero on the first dir end tag not matched by a start
	 * counted here, and reset_dir is then called.
	 */
	private int m_dirCnt = 1; // to remember sub level of dir tag

}
