/*
 * Describes one named operation and its parameters, listed by name, as models or singly.
 */
package com.tibco.ax.fw.jmx;

/**
 * Operation model
 */
public interface IOperationModel {

	String getName();
	
	String getDescription();
	
	void setDescription(String description);
	
	String[] getParameterNames();
	
	IParamModel[] getParameters();
	
	IParamModel getParameterByName(String paramName);
	
}
