/*
 * Collects the string and ref entries of one action association, keyed by name, which
 * MIIntfInfo.realize renames and applies. Action-level role and business service codes are held in
 * public fields instead of the props map, and only for request or notify actions. Signal-level
 * codes and codes on other actions are dropped.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

public class MIIntfInfoAction extends MISaxBase {
	public MIIntfInfoAction(String id,XmlHandlerBase backToHandler) {
		super(backToHandler);
		m_id = id;
	}
	/**
	 * Each matched code returns early, so it never reaches m_props, even on actions whose code is
	 * discarded.
	 */
	protected void startXmle(String ln,Map atts) {
		String id = (String)atts.get("name");
		String v = (String)atts.get("value");
		if ("string".equals(ln)) {
			if("Action%2EFromRoleClassificationCode".equals(id)){
				if("request".equals(m_id) || "notify".equals(m_id)){
					fromRole = v;
				}
				return;
			}else if("Action%2EToRoleClassificationCode".equals(id)){
				if("request".equals(m_id) || "notify".equals(m_id)){
					toRole = v;
				}
				return;
			}else if("Action%2EFromBusinessServiceCode".equals(id)){
				if("request".equals(m_id) || "notify".equals(m_id)){
					fromService = v;
				}
				return;
			}else if("Action%2EToBusinessServiceCode".equals(id)){
				if("request".equals(m_id) || "notify".equals(m_id)){
					toService = v;
				}
				return;
			}
			else if("Signal%2EFromRoleClassificationCode".equals(id)){
				return;
			}else if("Signal%2EToRoleClassificationCode".equals(id)){
				return;
			}else if("Signal%2EFromBusinessServiceCode".equals(id)){
				return;
			}else if("Signal%2EToBusinessServiceCode".equals(id)){
				return;
			}
			m_props.put(id,v);
		} else if ("ref".equals(ln)) {
			m_refs.put(id,v);
		}
	}
	/**
	 * Returns the live map, which realize changes in place.
	 */
	public Map props() {
		return m_props;
	}
	public Map refs() {
		return m_refs;
	}

	public String id() {
		return m_id;
	}

	protected void endXmle(String ln,String data) {
		reset_assoc(ln);
	}

	private Map m_props = new HashMap();
	private Map m_refs = new HashMap();
	public String m_id;
	public String fromRole;
	public String toRole;
	public String fromService;
	public String toService;
}
