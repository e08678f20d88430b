/*
 * Holds the description of one management operation: its name, description, return type, mode and
 * an ordered array of ParameterModel entries. The parameter views build a new array on each call,
 * while getParams returns the stored array itself. clone copies every parameter, so the copy can
 * be edited without touching the original.
 */
package com.tibco.ax.fw.jmx.model;

import com.tibco.ax.fw.jmx.IOperationModel;
import com.tibco.ax.fw.jmx.IParamModel;

import java.util.LinkedList;
import java.util.List;

public class OpModel implements IOperationModel {
	
	private String name;
	private String description;
	private String type;
	private ParameterModel[] params;
	/**
	 * Set to 2 by the constructor and carried over by clone.
	 */
	private int mode;

   public static class ParameterModel implements IParamModel {
    
    private String name;
    private String type;
    private String description;
    
    public ParameterModel(String name, String type, String desc) {
      this.name = name;
      this.type = type;
      this.description = desc;
    }
    
    public String getName() {
      return this.name;
    }
    
    public String getType() {
      return this.type;
    }
    
    public String getDescription() {
      return description;
    }
    
    public void setDescription(String descr) {
    	description = descr;
    }
    
    public String toString() {
    	return name;
    }

    public Object clone() {
    	return new ParameterModel(this.name,
    			this.type, description);
    }
  }
  
  public String getName() {
    return this.name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public String getDescription() {
    return this.description;
  }
  
  public void setDescription(String description) {
    this.description = description;
  }

  public String[] getParameterNames() {
    List <String> list = new LinkedList < String > ();
    // Iterates the stored array, so params must be non-null here and in the two lookups below.
    for (ParameterModel pm: params) {
      list.add(pm.getName());
    }
    return (String[]) list.toArray(new String[0]);
  }
  
  public IParamModel[] getParameters() {
    List < ParameterModel > list = new LinkedList < ParameterModel > ();
    for (ParameterModel pm: params) {
      list.add(pm);
    }
    // The array is new, but its elements are the stored ParameterModel objects, so setDescription
    // on one of them changes this model.
    return (ParameterModel[]) list.toArray(new ParameterModel[0]);
  }
  
  public IParamModel getParameterByName(String name) {
    for (ParameterModel pm: params) {
      // Returns the first match in array order, compared case-sensitively, or null when no name
      // matches.
      if (pm.getName().equals(name))
        return pm;
    }
    return null;
  }
  
  public String getType() {
    return this.type;
  }
  
  public void setType(String type) {
    this.type = type;
  }
  
  public ParameterModel[] getParams() {
    return params;
  }
  
  public void setParams(ParameterModel[] params) {
    this.params = params;
  }
  
  public int getMode() {
    return mode;
  }
  
  public void setMode(int mode) {
    this.mode = mode;
  }
  
  public String toString() {
    return name;
  }
  
  public OpModel(String name, String desc, String type, ParameterModel[] params) {
    this.name = name;
    this.description = desc;
    this.type = type;
    this.params = params;
    mode = 2;
  }

	public Object clone() {
		// Each parameter is cloned so the copy's parameters can be edited on their own; the name,
		// description and type strings are shared, which is harmless because strings cannot
		// change.
		ParameterModel[] newParams = new ParameterModel[params.length];
		for (int i = 0; i < params.length; i++)
			newParams[i] = (ParameterModel)params[i].clone();
		
		OpModel newModel = new OpModel(this.name,
				this.description, this.type, newParams);
		newModel.mode =  this.mode;
		return newModel;
	}
}
