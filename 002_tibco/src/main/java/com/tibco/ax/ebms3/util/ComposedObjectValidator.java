/*
 * Declares an ObjectValidator made of further ObjectValidator filters, plus a list of EBMS3
 * message validation errors added through addError.
 */
package com.tibco.ax.ebms3.util;

import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageValidationError;

import java.util.List;

public interface ComposedObjectValidator extends ObjectValidator {

	public void addFilter(ObjectValidator f);

	public List<ObjectValidator> getFilters();

	public List<EBMS3MessageValidationError> getErrors();

	public void addError(EBMS3MessageValidationError e);
}
