/*
 * Combines validators so that every filter is checked. Errors from all filters are collected, and
 * null is returned when none were found.
 */
package com.tibco.ax.ebms3.util;

import com.tibco.ax.ebms3.ebxmltags.runtime.EBMS3MessageValidationError;

import java.util.LinkedList;
import java.util.List;

public class LogicalAndObjectValidator implements ComposedObjectValidator {
	List<ObjectValidator> filters = new LinkedList<ObjectValidator>();
	List<EBMS3MessageValidationError> errors = new LinkedList<EBMS3MessageValidationError>();

	public void addFilter(ObjectValidator filter) {
		filters.add(filter);
	}

	public List<ObjectValidator> getFilters() {
		return filters;
	}

	/**
	 * Runs each non-null filter and appends any list it returns. The errors field is never cleared
	 * here, so repeated calls or earlier addError entries accumulate in the result.
	 */
	public List<EBMS3MessageValidationError> complies() {
		for (int i = 0; i < filters.size(); i++) {
			ObjectValidator o = filters.get(i);
			if (null != o) {
				List<EBMS3MessageValidationError> error = o.complies();
				if (error != null) {
					errors.addAll(error);
				}
			}
		}
		return errors.isEmpty() ? null : errors;
	}

	public List<EBMS3MessageValidationError> getErrors() {
		return errors;
	}

	public void addError(EBMS3MessageValidationError error) {
		errors.add(error);

	}

	public Object getObject() {
		return null;
	}

	public void setObject(Object o) {

	}

}
