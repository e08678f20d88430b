/*
 * Reads a compressed, Base64-encoded properties blob from the migration XML and applies its values
 * as defaults on the server's BC property definitions. The constructor locks the server info for
 * edit before parsing starts. startXmle records in m_cur whether the open object is named "BC" or
 * "PX". On a closing bytes element inside the BC object, endXmle hands the text to realize.
 * realize loads the blob as java.util.Properties, writes it to the report, and copies each
 * matching value onto the property definition of the same name.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class MIProperties extends MISaxBase {

	public MIProperties(XmlHandlerBase backToHandler) {
		super(backToHandler);
		iniz();
		MIWriteToReport.printHeading0("BC Misc. properties");
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		String v = (String) atts.get("value");
		if ("object".equals(ln)) {
			if ("BC".equals(id)) {
				m_cur = "BC";
			} else if ("PX".equals(id)) {
				m_cur = "PX";
			}
		} else if ("bytes".equals(ln)) {
		}
	}

	protected void endXmle(String ln, String data) {
		if ("bytes".equals(ln)) {
			if ("BC".equals(m_cur)) {
				realize(data);
			}
		} else if ("object".equals(ln)) {
			// Clearing m_cur here means a bytes element after the BC object has closed is not
			// decoded.
			m_cur = null;
		} else {
			reset_dir(ln);
		}
	}

	private void realize(String base64Data) {
		// Whitespace, such as line breaks inside the element text, is removed before decoding.
		byte[] b = Base64.decode(StringUtils.deleteWhitespace(base64Data));
		Properties props = new Properties();
		try {
			props.load(CompressionUtil.getBytesAsStream(b));
		} catch (IOException e) {
			// A load failure ends realize before any default value is changed.
			throw new BCImportExportException(e);
		}

		MIWriteToReport.printHeading0ln(props.toString());

		IServerProperties sp = repo().getSystemStore().getServerInfo()
				.getBcProperties();
		String name = null;
		Object o = null;
		IPropertyDefinition pd = null;
		Map.Entry mEntry = null;
		// The loop runs over the existing definitions, so loaded keys with no matching definition
		// are ignored, and definitions with no loaded value keep their default.
		Iterator iter = sp.getProperties().entrySet().iterator();
		while (iter.hasNext()) {
			mEntry = (Map.Entry) iter.next();
			name = (String) mEntry.getKey();
			pd = (IPropertyDefinition) mEntry.getValue();
			if ((o = props.get(name)) != null) {
				pd.setDefaultValue(o);
			}

		}
	}

	private void iniz() {
		ISystemStore ss = repo().getSystemStore();
		// Server info is locked for edit at construction, before any bytes element can reach
		// realize.
		IServerInfo si = (IServerInfo) ss.lockForEdit(ss.getServerInfo());
		markHost();
	}

	private String m_cur;
}
