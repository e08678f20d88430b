/*
 * Opens a child parser for each recognised dir element. The class is chosen from the element's
 * name attribute, and the parser is passed this handler as its backToHandler. Closing any dir
 * element calls resetDocumentHandler.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

// starts with dir
public class MIAxFragment extends MISaxBase {

	public MIAxFragment(XmlHandlerBase backToHandler) {
		super(backToHandler);

	}

	protected void startXmle(String ln, Map attributes) {
		String id = (String) attributes.get(NAME);
		// A dir whose name matches none of the constants, and any non-dir element, is ignored.
		if (DIR.equals(ln)) {
			if (DEPLOYMENTS.equals(id)) {
				this.m_d = new MIDeployment(this);
			} else if (GRAMMAR.equals(id)) {
				this.m_g = new MIGrammar(this);
			} else if (INTFS.equals(id)) {
				this.m_i = new MIInterfaces(this);
			} else if (ULFS.equals(id)) {
				this.m_f = new MIUlfiles(this);
			} else if (ROLES.equals(id)) {
				this.m_r = new MIRoles(this);
			} else if (USERS.equals(id)) {
				this.m_u = new MIUsers(this);
			}
		}
	}

	protected void endXmle(String ln, String cdata) {
		if (DIR.equals(ln))
			resetDocumentHandler();
	}

	/**
	 * Each field holds the last child parser created for that dir name; a repeated dir name
	 * replaces the earlier one.
	 */
	private MIDeployment m_d;
	private MIGrammar m_g;
	private MIInterfaces m_i;
	private MIUlfiles m_f;
	private MIRoles m_r;
	private MIUsers m_u;

}
