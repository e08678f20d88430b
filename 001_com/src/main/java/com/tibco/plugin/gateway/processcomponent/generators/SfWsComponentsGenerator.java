package com.tibco.plugin.gateway.processcomponent.generators;

import com.tibco.ax.fw.cfg.common.ISfWsTransport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Generates the shared HTTP resource and receiver process definition for an
 * SFWS transport.
 */
public class SfWsComponentsGenerator extends SimpleContentGenerator {

	// SSL Id
	public static final String SFWS_ID_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/httpSC.template";

	public static final String SFWS_SSLCERT_EXT = ".id";

	// HTTP Shared Resource
	public static final String SFWS_SR_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/sfws/sfwsSR.template";

	public static final String SFWS_SR_EXT = ".sharedhttp";

	// HTTP receiver PD Template
	public static final String SFWS_PD_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/sfws/sfwsPD.template";

	public static final String SFWS_PD_EXT = ".process";

	public static final String SFWS_PROJ_ROOT = "Gateway/DMZ/From-Partners/HTTP";

	public static final String SFWS_PROJ_RESOURCEDIR = "/Resources/";

	public static final String HTTPSCA_SSL_IDENTITY_LOC = "Gateway/DMZ/From-Partners/HTTP/Resources/sfwsscaCert.id";

	public static final String HTTPS_SSL_IDENTITY_LOC = "Gateway/DMZ/From-Partners/HTTP/Resources/SSLCert1.id";

	/**
	 * Each instance of this class will have an associated SFWS Transport
	 */
	private ISfWsTransport mSfWsTransport;

	private String mCommonFilePrefix;

	/**
	 * Create a list of Template HTTP Pairs
	 */
	protected Iterator getHTTPSRMappings(String identityLocation) {
		List/* <String[]> */mappings = new ArrayList();
		// Always true, so the SSL certificate and client-authentication entries are always added.
		boolean isSSL = true;

		// HTTP
		mappings.add(new String[] { "{{SFWS_SR_USESSL}}", "" + isSSL });

		// HTTP port
		mappings.add(new String[] { "{{SFWS_SR_PORT}}", mSfWsTransport.getPort() });

		// HTTPS
		if (isSSL) {
			// This entry must come after the port entry. Each substitution runs on the output of
			// the ones before it.
			mappings.add(new String[] { "{{HTTP_SR_SSLCERT}}", identityLocation });

			boolean isca = mSfWsTransport.getRequiredClientAuthentication();
			
			mappings.add(new String[] { "{{HTTP_SR_REQCA}}", "" + isca });
		}

		return mappings.iterator();
	}

	/**
	 * Create a list of Template HTTP Pairs
	 * */
	protected Iterator getHTTPPDMappings(String sharedResLocation, String txType) {
		List/* <String[]> */mappings = new ArrayList();

		StringBuffer buf = new StringBuffer();
		// The type is wrapped in escaped quotes, e.g. "SFWS" becomes "&quot;SFWS&quot;".
		buf.append("&quot;").append(txType).append("&quot;");

		// Process name
		mappings.add(new String[] { "{{SFWS_PD_NAME}}", mCommonFilePrefix });
		// Shared Resource
		mappings.add(new String[] { "{{SFWS_PD_SHAREDRESOURCENAME}}", sharedResLocation });
		// Message Transport Type
		mappings.add(new String[] { "{{SFWS_PD_TRANSPORTTYPE}}", buf.toString() });

		return mappings.iterator();
	}

	/**
	 * Constructor
	 * */
	public SfWsComponentsGenerator(ISfWsTransport httpTransport) {
		mSfWsTransport = httpTransport;
		String trType = httpTransport.getFlavor().toString();
		// Generate a common prefix
		mCommonFilePrefix = trType + mSfWsTransport.getHost() + mSfWsTransport.getPort();

	}

	public Vector generateProcessComps() {
		Vector processComponents = new Vector();
		String content = null;

		String resourcePath = SFWS_PROJ_ROOT + SFWS_PROJ_RESOURCEDIR;
		String txType = "SFWS";
		// The HTTPS identity location is always used.
		String identityLocation = HTTPS_SSL_IDENTITY_LOC;

		// Generate Shared Resource
		content = generate(SFWS_SR_TEMPLATE, getHTTPSRMappings(identityLocation));
		ProcessComponent sfwsres = new ProcessComponent(mCommonFilePrefix + SFWS_SR_EXT, resourcePath, content);
		processComponents.add(sfwsres);

		// Only the file name is passed to the process template, not the Resources folder path.
		String sharedRSLocation = sfwsres.getFileName();

		// Generate PD
		content = generate(SFWS_PD_TEMPLATE, getHTTPPDMappings(sharedRSLocation, txType));
		ProcessComponent httppd = new ProcessComponent(mCommonFilePrefix + SFWS_PD_EXT, SFWS_PROJ_ROOT, content);
		processComponents.add(httppd);

		return processComponents;
	}

}
