/*
 * Prints a migration heading when created. It then starts an MILofCerts parser for each dir
 * element, named by its name attribute, and passes every closing element to reset_dir.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class MICerts extends MISaxBase {

	public MICerts(XmlHandlerBase backToHandler) {
		super(backToHandler);
		MIWriteToReport.printHeading0("Migrating Keys/Certs");
	}

	protected void startXmle(String ln, Map attributes) {
		String id = (String) attributes.get(NAME);
		if (OBJECT.equals(ln)) {

		} else if (DIR.equals(ln)) {
			new MILofCerts(id, this);
		}
	}

	protected void endXmle(String ln, String cdata) {
		if (OBJECT.equals(ln))
			;
		reset_dir(ln);
	}

}
