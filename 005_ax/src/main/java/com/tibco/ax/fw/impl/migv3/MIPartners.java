package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

/**
 * Creates one MIPartner per "object" element that is not inside a nested "dir".
 */
public class MIPartners extends MISaxBase
{
	public MIPartners(XmlHandlerBase backToHandler)
	{
		super(backToHandler);
		iniz();
	}

	protected void startXmle(String ln, Map atts)
	{
		String id = (String)atts.get("name");
		if ("object".equals(ln)) {
			if (!m_skip) {
				new MIPartner(id, this);
			}
		} else if ("dir".equals(ln)) {
			// m_skip is a flag, not a depth count. The first closing "dir" after it is set clears
			// it.
			m_skip = true;
		}
	}

	protected void endXmle(String ln, String data)
	{
		if ("dir".equals(ln)) {
			if (m_skip) {
				m_skip = false;
			} else {
				reset_dir(ln);
			}
		}
	}

	private void iniz()
	{
		markHost();
	}

	private boolean m_skip;
}
