/*
 * Describes one named control: its attributes, operations and timers, listed as arrays or found by
 * name, plus the controller behind it and its notifier. The clone methods build a new control
 * model from an options map, optionally bound to a given controller, and one variant clones the
 * dynamic form.
 */
package com.tibco.ax.fw.jmx;

import com.tibco.ax.fw.jmx.model.ControllerBase;
import com.tibco.ax.fw.jmx.model.INotifier;

import java.util.Map;

/**
 * Control model
 */
public interface IControlModel {

	String getControlName();

	String[] getAttributeNames() throws MgmtException;

	IAttrModel[] getAttributes() throws MgmtException;

	IAttrModel getAttributeByName(String paramName) throws MgmtException;

	String[] getOperationNames() throws MgmtException;

	IOperationModel[] getOperations() throws MgmtException;

	IOperationModel getOperationByName(String paramName)throws MgmtException;

	ITimerModel[] getTimers() throws MgmtException;

	ITimerModel getTimerByName(String paramName) throws MgmtException;

	ControllerBase getController();
	
	IControlModel cloneControl(Map opts) throws MgmtException;

	IControlModel cloneControl(Map opts, ControllerBase controller) throws MgmtException;

	INotifier getControlNotifier() throws MgmtException;

	IControlModel cloneDynamicControl(Map opts) throws MgmtException;
	
}
