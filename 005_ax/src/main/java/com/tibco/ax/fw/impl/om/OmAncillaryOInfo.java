/*
 * Gives read-only access to a protocol grammar's ancillary operation settings, each read as a
 * string through getStr. The flags are true only for the exact string "true". getExtension loads
 * the class named in "extension" through the caller's class loader, and toDetailedString dumps
 * every setting except the extension.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.opns.IAncillaryOInfo;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class OmAncillaryOInfo extends OmXsiPGTypeDef implements IAncillaryOInfo {

	public OmAncillaryOInfo(OmProtocolGrammar g, XmlHandlerBase backToHandler, Map m) {
		super(g, backToHandler, m);
	}
	public OmAncillaryOInfo(OmProtocolGrammar g) {
		super(g);
	}

	public String getOutputDTDSchemaURIProp() {
		return this.getStr("outputDTDSchemaURIProp");
	}

	public String getOutputXSDSchemaURIProp() {
		return this.getStr("outputXSDSchemaURIProp");
	}

	public String getOutputRootElementProp() {
		return this.getStr("outputRootElementProp");
	}
	public String getInputDTDSchemaURIProp() {
		return this.getStr("inputDTDSchemaURIProp");
	}

	public String getInputXSDSchemaURIProp() {
		return this.getStr("inputXSDSchemaURIProp");
	}

	public String getInputRootElementProp() {
		return this.getStr("inputRootElementProp");
	}

	public String getResponseTimeoutProp() {
		return this.getStr("responseTimeoutProp");
	}

	public boolean supportsNotify() {
		// Uses "true".equals, so null, "TRUE" or "yes" all give false.
		return "true".equals(this.getStr("supportsNotify"));
	}

	public boolean supportsXSD() {
		return "true".equals(this.getStr("supportsXSD"));
	}
	public boolean supportsDTD() {
		return "true".equals(this.getStr("supportsDTD"));
	}

	public Class getExtension(ClassLoader cl) {
		String c = this.getStr("extension");
		// StringUtils.isEmpty treats both null and "" as empty, and in that case no class load is
		// attempted.
		return StringUtils.isEmpty(c) ? null : MiscUtil.loadClass(c, cl);
	}
	/**
	 * Builds one "name = value" line per setting, separated by tabs and wrapped in brackets. A
	 * missing string setting prints as "null".
	 */
	public String toDetailedString() {
		StringBuffer buf = StringUtil.sb(512);
		buf.append("[\n");
		buf.append("AncillaryOperationInfo: supportsNotify" + "\t\t\t=").append(this.supportsNotify());
		buf.append("\nsupportsDTD" + "\t\t\t=").append(this.supportsDTD());
		buf.append("\nsupportsXSD" + "\t\t\t=").append(this.supportsXSD());
		buf.append("\nresponseTimeoutProp" + "\t\t\t=").append(this.getResponseTimeoutProp());
		buf.append("\noutputDTDSchemaURIProp" + "\t\t\t=").append(this.getOutputDTDSchemaURIProp());
		buf.append("\noutputXSDSchemaURIProp" + "\t\t\t=").append(this.getOutputXSDSchemaURIProp());
		buf.append("\noutputRootElementProp" + "\t\t\t=").append(this.getOutputRootElementProp());
		buf.append("\ninputDTDSchemaURIProp" + "\t\t\t=").append(this.getInputDTDSchemaURIProp());
		buf.append("\ninputXSDSchemaURIProp" + "\t\t\t=").append(this.getInputXSDSchemaURIProp());
		buf.append("\ninputRootElementProp" + "\t\t\t=").append(this.getInputRootElementProp());
		buf.append("\n]\n");
		return buf.toString();
	}
}
