/*
 * Extends the validator contract with child validators, called filters, and an error list that
 * implementations fill while checking.
 */
package com.tibco.ax.ebxml.util;

import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageValidationError;

import java.util.List;

public interface ComposedObjectValidator extends ObjectValidator {
     public void addFilter(ObjectValidator filter);
     public List<ObjectValidator> getFilters();
     public List<EBXMLMessageValidationError>  getErrors();
     public void addError(EBXMLMessageValidationError error);
}
