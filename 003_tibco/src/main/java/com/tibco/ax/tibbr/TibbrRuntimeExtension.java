package com.tibco.ax.tibbr;

import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.runtime.impl.EngineDataInterface;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;

import java.util.Map;

/**
 * Runtime extension of the "Tibbr" protocol: holds the address of the Tibbr host
 * that partner related errors are posted to.
 */
public class TibbrRuntimeExtension extends RuntimeExtension {

	public static final String PROTOCOL_NAME = "Tibbr";

	protected static String sHostURL = null;

	/**
	 * Reads the host address (property tibbrHostURL) of the installation.
	 */
	public void init(final IProtocolGrammar protocolGrammar,
			final EngineDataInterface engineInterface, final IRepository configHandle) {
		super.init(protocolGrammar, engineInterface, configHandle);
		Map props = configHandle.getReader(PROTOCOL_NAME).getProtocolProperties(PROTOCOL_NAME);
		Object url = (props == null) ? null : props.get("tibbrHostURL");
		if (url instanceof IPropertyDefinition)
			url = ((IPropertyDefinition) url).getDefaultValue();
		if (url instanceof IPropertyValue)
			url = ((IPropertyValue) url).getValue();
		sSetHostURL((url == null) ? null : url.toString().trim());
	}

	protected static void sSetHostURL(String url) {
		sHostURL = (url == null || url.length() == 0) ? null : url;
	}

	/**
	 * @return the host address, or null
	 */
	public static String getHostURL() {
		return sHostURL;
	}

	/**
	 * @return whether a Tibbr host is configured
	 */
	public static boolean isTibbrHostInitiated() {
		return sHostURL != null;
	}
}
