/*
 * Declares a server model of named controls, with per-control lookups of attribute, operation and
 * timer names and of controllers, cloning of a control by name, and registration. A dynamic model
 * is loaded from an XML stream, looked up by control name and registered through its own method,
 * apart from register.
 */
package com.tibco.ax.fw.jmx;

import com.tibco.ax.fw.jmx.model.ControllerBase;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * JMX Server Model
 */
public interface IModel {

	String[] getControlNames();
	
	List<IControlModel> getControls();
	
	IControlModel getControlByName(String controlName);
	
	String[] getAttributeNames(String controlName) throws MgmtException;

	String[] getOperationNames(String controlName) throws MgmtException;
	
	String[] getTimerNames(String controlName) throws MgmtException;
	
	ControllerBase getController(String controlName) throws MgmtException;
	
	IControlModel cloneControl(String name, Map opts) throws MgmtException;

	IControlModel cloneControl(String name, Map opts, ControllerBase controller) throws MgmtException;

	void register() throws MgmtException;

	void dynamicModel(InputStream xmlModel) throws MgmtException;
	
	IControlModel getDynamicControlByName(String controlName);

	void registerDynamicModel() throws MgmtException;

}
