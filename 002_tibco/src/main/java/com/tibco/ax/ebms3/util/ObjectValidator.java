package com.tibco.ax.ebms3.util;

import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageValidationError;

import java.util.List;

public interface ObjectValidator {
	/**
	 * If the object complies then return null, else return an errorList
	 */
	List<EBMS3MessageValidationError> complies();

	Object getObject();

	void setObject(Object o);

}
