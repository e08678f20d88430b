/*
 * Sends the children of one installation to their own handlers: a system object to MISystem with
 * this installation's id, a localPartner object to MIHost, and the certificates, properties and
 * tradingPartners dirs to MICerts, MIProperties and MIPartners. Other elements are ignored.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIInstallation extends MISaxBase {
	public MIInstallation(String id, XmlHandlerBase backToHandler) {
		super(backToHandler);
		m_id = id;
	}
	
	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		if ("object".equals(ln)) {
			if ("system".equals(id)) {
				new MISystem(m_id,this);
			} else if ("localPartner".equals(id)) {
				new MIHost(this);
			}
		} else if ("dir".equals(ln)) {
			if ("certificates".equals(id)) {
				new MICerts(this);
			} else if ("properties".equals(id)) {
				new MIProperties(this);
			} else if ("tradingPartners".equals(id)) {
				new MIPartners(this);
			}
		}
	}
	
	protected void endXmle(String ln, String data) {

		// Only dir end tags call reset_dir; object ends are ignored here.
		if ("dir".equals(ln)) {
			reset_dir(ln);
		}
	}
	private String m_id;
}
