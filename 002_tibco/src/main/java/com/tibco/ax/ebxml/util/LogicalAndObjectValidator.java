/*
 * Runs every non-null child validator in order and gathers all reported errors into one shared
 * list. It returns null when that list is empty, and otherwise returns the list itself.
 */
package com.tibco.ax.ebxml.util;

import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageValidationError;

import java.util.LinkedList;
import java.util.List;

public class LogicalAndObjectValidator implements ComposedObjectValidator {
	
	List<ObjectValidator> filters ;
	List<EBXMLMessageValidationError> errors;

	public LogicalAndObjectValidator() {
		filters = new LinkedList<ObjectValidator>();
		errors = new LinkedList<EBXMLMessageValidationError>();

	}

	public void addFilter(ObjectValidator filter) {
		filters.add(filter);

	}

	public List<ObjectValidator> getFilters() {
		return filters;
	}

	public List<EBXMLMessageValidationError> complies() {
		// Each filter runs, even after an earlier one has failed.
		for(int i =0 ;i < filters.size();i++){
			ObjectValidator o = filters.get(i);
			if(null!=o){
				List<EBXMLMessageValidationError> error = o.complies();
				if(error !=null ) errors.addAll(error) ;
			}
		}
		// Errors are never cleared, so a second call appends the same errors again, and entries
		// from addError alone make the result non-null.
		return errors.isEmpty() ? null : errors;
	}

	public List<EBXMLMessageValidationError> getErrors() {
		
		return errors;
	}

	public void addError(EBXMLMessageValidationError error) {
		errors.add(error);
	}

	/**
	 * No object is held; getObject always returns null and setObject ignores its argument.
	 */
	public Object getObject() {
		
		return null;
	}

	public void setObject(Object o) {
		
	}

}
