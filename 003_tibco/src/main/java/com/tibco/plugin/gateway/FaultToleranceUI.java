/*
 * Supplies the designer form for the fault tolerance activity, with one required Method choice
 * listing every declared method of FaultTolerance. It also exposes that class so the runtime
 * activity can look up the chosen method by reflection.
 */
package com.tibco.plugin.gateway;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.processapi.ui.javachooser.MethodItem;
import com.tibco.ax.fw.runtime.impl.FaultTolerance;

import java.lang.reflect.Method;
import java.util.Vector;

public class FaultToleranceUI extends GWActivityResourceUI {
	private static Class sFaultToleranceClass = FaultTolerance.class;	
	public static final String RESOURCE_TYPE = "ae.activities.FaultToleranceActivity";
	
	
	public String getResourceType() {
		return RESOURCE_TYPE;
	}
	
	
	/**
	 * Build the config form for  FaultToleranceActivity.
	 */
	public void buildConfigurationForm(ConfigForm form, DesignerDocument doc) {
		super.buildConfigurationForm(form, doc);

		ChoiceFormField fld = new ChoiceFormField("Method", getPropertyDisplayName("Method"), null, null);
		fld.setChoices(getAllowedFlowAPI());
		form.addField(fld);
		// set toggle button visible to false
		fld.setGVarModeToggleButtonVisible(false);
		fld.setRequired(true);
	} 
	
	
	
	/**
	 * get the list of supported flowAPI
	 */
	private Object[] getAllowedFlowAPI() {
		// getDeclaredMethods includes private and static methods and returns them in no fixed
		// order, so the order of the choice list can vary.
		Method[] methods = sFaultToleranceClass.getDeclaredMethods();
		Vector methodNames = new Vector();
		if (methods != null) {
			for (int i = 0; i < methods.length; i++) {
				// The label from MethodItem becomes the stored choice; the activity later keeps
				// only the text before the first parenthesis as the method name.
				methodNames.add(new MethodItem(methods[i]).toString());
			}
		}
		return methodNames.toArray();
	}
    
	
	
    public static Class sGetFaultToleranceClass() {
        return sFaultToleranceClass;
    }	
    
    
    
}
