/*
 * Abstract input stream holding one audit message's content, with a size that subclasses report.
 */
package com.tibco.ax.fw.db.am;

import java.io.InputStream;
import java.io.Serializable;

public abstract class AuditMessage extends InputStream implements Serializable {

	private static final long serialVersionUID = -9108372456970834237L;
	
	public abstract long size();
	
}
