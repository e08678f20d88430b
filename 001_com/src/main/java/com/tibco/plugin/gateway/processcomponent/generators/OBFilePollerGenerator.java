/*
 * Fills the outbound file poller process template with a name, polling interval and monitored
 * directory taken from one file transport, and wraps the result as a single process component.
 */
package com.tibco.plugin.gateway.processcomponent.generators;

import com.tibco.ax.fw.cfg.common.IFileTransport;

import java.util.ArrayList;
import java.util.List;

/**
 * Generates the outbound file poller process definition for a file transport.
 */
public class OBFilePollerGenerator extends SimpleContentGenerator {

	public static final String OBFP_TEMPLATE = "/com/tibco/plugin/gateway/processcomponent/templates/fpobPD.template";

	public static final String OBFP_PD_EXT = ".process";
	
	public static final String OBFP_PROJ_ROOT = "Gateway/BMH/Outbound/From-Back-Office/FILE";

	public static final String OBFP_PD_PREFIX = "OBFP-";
	
	private IFileTransport mTransport;
	
	private String mUniqueName;
	
	public OBFilePollerGenerator( IFileTransport fileTransport, String uniqueName ) {
		mTransport = fileTransport;
		mUniqueName = uniqueName;
	}
	
	public ProcessComponent generateProcessComps() {
		ProcessComponent obfpResult = null;
		String content = null;
		List/* <String[]> */mappings = new ArrayList();
		// The same unique name fills the process-name placeholder and, with the OBFP- prefix, the
		// file name: Orders gives OBFP-Orders.process under the outbound FILE folder.
		mappings.add(new String[] { "{{OBFP_PD_NAME}}", mUniqueName});
		// Concatenation with the empty string turns the interval into its decimal text, e.g. 5000
		// gives "5000".
		mappings.add(new String[] { "{{OBFP_POLL_INTERVAL}}", "" + mTransport.getPollingInterval() });
		mappings.add(new String[] { "{{OBFP_BASE_DIR}}", mTransport.getDirToMonitor()});
		content = generate( OBFP_TEMPLATE, mappings.iterator() );
		
		// Outbound file poller PD
		obfpResult = new ProcessComponent( OBFP_PD_PREFIX + mUniqueName + OBFP_PD_EXT, OBFP_PROJ_ROOT, content );
		return obfpResult;
	}

}
