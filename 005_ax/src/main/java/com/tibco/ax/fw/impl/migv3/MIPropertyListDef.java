/*
 * Walks a nested assoc list of property definitions. For the RosettaNet standard, outside
 * requestResponse transactions, it adds roles to the partner-profile role catalog from the
 * enumerated values of two properties. m_cnt counts open assoc elements. Each inner assoc start
 * clears m_flds and stores the assoc's name under the sentinel key. String elements add name/value
 * pairs, and each inner assoc end passes the gathered entry to popOneAssoc.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.opns.IRole;
import com.tibco.ax.fw.cfg.pprofiles.IRoleCatalog;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MIPropertyListDef extends MISaxBase {

	public MIPropertyListDef(String std, String tx, XmlHandlerBase backToHandler) {
		super(backToHandler);
		m_id = std;
		m_tx = tx;
		// Starts at 1 to count the enclosing assoc list, which is already open when this handler
		// is created.
		m_cnt = 1;
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		String v = (String) atts.get("value");
		if ("assoc".equals(ln)) {
			m_cnt++;
			m_flds.clear();
			m_flds.put(HACK, id);
		} else if ("string".equals(ln)) {
			m_flds.put(id, v);
		}
	}

	protected void endXmle(String ln, String data) {
		if ("assoc".equals(ln)) {
			// these means the assoc list is closed
			if (--m_cnt == 0) {
				reset_assoc(ln);
			} else
				popOneAssoc();
		}
	}

	private void popOneAssoc() {
		if (!"RosettaNet".equals(m_id))
			return;

		if ("requestResponse".equals(m_tx))
			return;

		String pn = (String) m_flds.remove(HACK);
		if ("FromRoleClassificationCode".equals(pn)
				|| "FromBusinessServiceCode".equals(pn)) {
			String v = (String) m_flds.get("enumeratedValues");
			if (StringUtils.isEmpty(v))
				return;

			String[] tkns = StringUtils.split(v, "|");
			IRoleCatalog cat = repo().getPProfileStore().getRoleCatalog();
			int i = 0;
			if ("FromRoleClassificationCode".equals(pn)) {
				for (; i < tkns.length; i++) {
					String t = tkns[i];
					IRole r = cat.getRoleByName(t);
					// Roles already in the catalog are not added again.
					if (r == null)
						cat.addRole(t);
				}
			} else {
				for (; i < tkns.length; i++) {
					String t = tkns[i];
					int pos;
					String rn;
					// Example: "Buyer Service" gives role "Buyer"; because the test is > 0, a
					// token starting with " Service" is kept whole.
					if ((pos = t.lastIndexOf(" Service")) > 0) {
						rn = t.substring(0, pos);
					} else
						rn = t;

					IRole r = cat.getRoleByName(rn);
					if (r == null) {
						// The full token is saved as the service only on a newly created role;
						// existing roles keep their service.
						r = cat.addRole(rn);
						r.setService(t);
					}

				}
			}
		}
	}

	private Map m_flds = new HashMap();
	private String m_id;
	private String m_tx;
	private int m_cnt;
	private static final String HACK = "$%@$#%^$!#";
}
