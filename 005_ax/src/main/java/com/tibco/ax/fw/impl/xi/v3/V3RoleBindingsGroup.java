/*
 * Handles a roleBindings element: each RoleBinding child is resolved to a role in the repository's
 * role catalog, reached through the protocol grammar, and handed to a new V3RoleBinding handler.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.pprofiles.IRoleCatalog;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class V3RoleBindingsGroup extends V3HandlerBase {
	public V3RoleBindingsGroup(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}
	protected void startXmle(String ln, Map atts) {
		if ("RoleBinding".equals(ln)) {
			IProtocolGrammar pg = getProtocol().getGrammar();
			String n = getName(atts);
			IRoleCatalog cat = pg.getItemStore().getRepository().getPProfileStore()
					.getRoleCatalog();
			IRole r = cat.getRoleByName(getName(atts));
			// A name missing from the catalog is added as a new role, so the binding is still
			// imported.
			if (r == null)
				r = cat.addRole(n);

			new V3RoleBinding(r, this);
		}
	}
	protected void endXmle(String ln) {
		if ("roleBindings".equals(ln))
			resetDocumentHandler();
	}
}
