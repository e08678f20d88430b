/*
 * Holds the settings for one side of an operation's message: root element, DTD and XSD support
 * flags, and the matching schema files. OmOInfo builds one per side with its default values.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.opns.IOParamInfo;
import com.tibco.ax.fw.util.StringUtil;

public class OmOParamInfo implements IOParamInfo {

	private IUploadedFile m_xsdFile;
	private IUploadedFile m_dtdFile;
	private String m_rootElement;
	/**
	 * All fields are set only in the constructor and have no setters, so an instance never changes
	 * after creation.
	 */
	private boolean m_dtd;
	private boolean m_xsd;

	public OmOParamInfo(boolean supportsDTD, boolean supportsXSD,
			String rootElement, IUploadedFile dtd, IUploadedFile xsd) {
		m_rootElement = rootElement;
		m_dtd = supportsDTD;
		m_xsd = supportsXSD;
		m_dtdFile = dtd;
		m_xsdFile = xsd;
	}

	public String getRootElement() {
		return m_rootElement;
	}

	public boolean supportsDTD() {
		return m_dtd;
	}

	public boolean supportsXSD() {
		return m_xsd;
	}

	public IUploadedFile getDTD() {
		return m_dtdFile;
	}

	public IUploadedFile getXSD() {
		return m_xsdFile;
	}

	/**
	 * Lists the five values on separate tab-aligned lines, printing each schema file by its URL or
	 * as "null" when absent.
	 */
	public String toDetailedString() {
		StringBuffer buf = StringUtil.sb(512);
		buf.append("[\n");
		buf.append("ParamInfo: rootElement\t\t\t=").append(getRootElement());
		buf.append("\nsupportsDTD\t\t\t=").append(supportsDTD());
		buf.append("\nsupportsXSD\t\t\t=").append(supportsXSD());
		IUploadedFile u = getDTD();
		buf.append("\nDTD\t\t\t=").append(u == null ? "null" : u.getUrl());
		u = getXSD();
		buf.append("\nXSD\t\t\t=").append(u == null ? "null" : u.getUrl());
		buf.append("\n]\n");
		return buf.toString();
	}
}
