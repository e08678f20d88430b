package com.tibco.ax.fw.jmx.model;

import com.tibco.ax.fw.jmx.MgmtException;

/**
 * 
 * This interface exposes runtime methods for all managed controls framework components.
 *
 */
public interface IControl {

		/**
		 * Implementations may narrow these throws clauses. ControllerBase throws only unchecked
		 * exceptions.
		 */
		Object getAttribute(String name) throws MgmtException;

		void setAttribute(String name, Object value) throws MgmtException;

		double incrementNumericAttribute(String name) throws MgmtException;
		
		double decrementNumericAttribute(String name) throws MgmtException;

		double offsetNumericAttribute(String name, double offset) throws MgmtException;

}
