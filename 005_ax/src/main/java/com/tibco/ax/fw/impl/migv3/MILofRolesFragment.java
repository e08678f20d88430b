/*
 * Adds roles to the role catalog of the repository from the first nesting level of assoc elements,
 * but only when the operation store has a plugin for the given id. The plugin is looked up and
 * locked for edit once in the constructor. startXmle counts assoc depth and adds missing roles,
 * and endXmle lowers the count and passes object closings to reset_object.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IRoleCatalog;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MILofRolesFragment extends MISaxBase {

	public MILofRolesFragment(String id, XmlHandlerBase backToHandler) {
		super(backToHandler);
		IOperationStore os = repo().getOperationStore();
		m_pi = (IPluginInfo)os.lockForEdit(os.getPluginByName(BCUtils.gm2plugin(id)));
	}

	@Override
	protected void startXmle(String ln, Map atts) {
		String id = (String)atts.get("name");
		
		// Without a plugin nothing is added, and endXmle then no longer counts closing assoc
		// elements.
		if(m_pi == null) {
			foundStd = false; // We support only the standard protocols interface
			return;
		}
		
		foundStd = true;
		if("assoc".equals(ln)) {
			++m_cnt;
			// Example: assoc A opens, giving count 1, and role A is added if absent; nested assoc
			// B opens, giving count 2, and is ignored; B and A then close back to 0.
			if(m_cnt == 1) { // We are interested only in the 1st level roles
				IRoleCatalog cat = repo().getPProfileStore().getRoleCatalog();
				if(cat.getRoleByName(id) == null) {
					MIWriteToReport.printHeading1ln(id);
					cat.addRole(id);
				}
			}
		}
	}

	@Override
	protected void endXmle(String ln, String data) {
		if(foundStd == true && "assoc".equals(ln)) {
			--m_cnt;
		} else if("object".equals(ln)) {
			m_g = null;
			reset_object(ln);
		}
	}
	
	private IPluginInfo m_pi;
	private IProtocolGrammar m_g;
	private int m_cnt;
	private boolean foundStd = false;
}
