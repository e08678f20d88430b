/*
 * Reads one role binding for role m_rn. It takes assocType and description values from any
 * element, and it keeps child handlers for signing and host/partner encryption info in public
 * fields. When an assoc closes, realize looks the role up by name. An unknown role is reported as
 * an error and skipped. Otherwise a role binding is added to ep().
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.pprofiles.IRoleBinding;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MIRoleBinding extends MISaxBase {

	public MIRoleBinding(String rn, XmlHandlerBase backToHandler) {
		super(backToHandler);
		m_rn = rn;
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		// These two checks go by the name attribute alone, whatever the element type.
		if ("assocType".equals(id)) {
			m_partnerType = (String) atts.get("value");
		}

		if ("description".equals(id)) {
			m_desc = (String) atts.get("value");
		}

		if ("assoc".equals(ln)) {
			if ("signingInfo".equals(id)) {
				m_si = new MISigningInfo(this);
			} else if ("hostEncryptionInfo".equals(id)) {
				m_hei = new MIEncryptionInfo(this);
			} else if ("partnerEncryptionInfo".equals(id)) {
				m_pei = new MIEncryptionInfo(this);
			}
		}
	}

	protected void endXmle(String ln, String data) {
		if ("assoc".equals(ln)) {
			realize();
			reset_assoc(ln);
		}
	}

	private void realize() {
		ep().getGrammar();

		IRole r = repo().getPProfileStore().getRoleCatalog().getRoleByName(m_rn);
		if (r == null) {
			String msg = "don't understand this role binding " + m_rn + " it's invalid role";
			MIWriteToReport.printError(msg);
			if (MIWriteToReport.isInternal) {
				// Besides the report entry, the message goes to standard output only when
				// MIWriteToReport.isInternal is set.
				System.out.println(msg);
			}
			return;
		}

		IRoleBinding rb = ep().addRoleBinding(r);

		// Without a description value, the binding is left without one set here.
		if (m_desc != null)
			rb.setDescription(m_desc);

		MIWriteToReport.printHeading2ln(m_rn + ", desc =" + m_desc);
	}

	public MIEncryptionInfo m_hei;
	public MIEncryptionInfo m_pei;
	public MISigningInfo m_si;
	private String m_rn;
	private String m_desc;
	public String m_partnerType;
}
