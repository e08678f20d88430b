/*
 * Runs the certificates task by parsing the task's file with a new MICertsIndexer.
 */
package com.tibco.ax.fw.impl.migv3;

import java.io.File;
import java.io.InputStream;

public class MITask_Certs extends MITaskBase {
	public MITask_Certs(File cdata) {
		super(cdata);
		
	}

	protected void work(InputStream inp) {
		new MICertsIndexer().parse(inp);
	}

}
