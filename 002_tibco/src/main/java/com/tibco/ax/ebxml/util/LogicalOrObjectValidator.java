/*
 * Runs child validators in order and stops at the first one that reports a non-empty error list.
 * That list is added to the shared errors, and the shared list is returned. When no filter fails,
 * the result is null.
 */
package com.tibco.ax.ebxml.util;

import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessageValidationError;

import java.util.LinkedList;
import java.util.List;

public class LogicalOrObjectValidator implements ComposedObjectValidator {
	
	

	List<ObjectValidator> filters ;
	List<EBXMLMessageValidationError> errors;

	public LogicalOrObjectValidator() {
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
		for(int i =0 ;i < filters.size();i++){
			ObjectValidator o = filters.get(i);
			if(null!=o){
				List<EBXMLMessageValidationError> error = o.complies();
				// A null or empty result counts as passing, so checking goes on with the next
				// filter.
				if(error !=null && error.size()>0){
					errors.addAll(error) ;
					return errors;
				}
			}
		}
		// Returns null when no filter fails, even if addError has already put entries in the
		// errors list.
		return null;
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
