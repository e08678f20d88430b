/*
 * Validator contract: complies reports errors; in the implementations shown, null means none were
 * found.
 */
package com.tibco.ax.ebxml.util;

import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageValidationError;

import java.util.List;

public interface ObjectValidator {

	public List<EBXMLMessageValidationError> complies();
	
	public Object getObject();
	
	public void setObject(Object o);
	
}
