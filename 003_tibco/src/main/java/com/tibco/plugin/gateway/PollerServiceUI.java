/*
 * Builds the designer form for the poller activity: a required "operation" dropdown with one entry
 * per method declared by the Poller class. PollerServiceActivity reads the chosen text from the
 * same "operation" config element and looks it up on the class from sGetPollerClass, so both sides
 * work from the same set of methods.
 */
package com.tibco.plugin.gateway;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.processapi.ui.javachooser.MethodItem;
import com.tibco.ax.fw.runtime.poller.Poller;

import java.lang.reflect.Method;
import java.util.Vector;


public class PollerServiceUI extends GWActivityResourceUI {
	
	//Resource type
    public static final String RESOURCE_TYPE = "ae.activities.PollerServiceActivity";
    
    //Poller class.
    private static Class sPollerClass = Poller.class;

	public PollerServiceUI(){
		
	}   

	public String getResourceType() {
        return RESOURCE_TYPE;
    }
    

	@Override
	public void buildConfigurationForm(ConfigForm configForm, DesignerDocument doc) {
        super.buildConfigurationForm(configForm, doc);

        ChoiceFormField pollerOpField = new ChoiceFormField("operation",getPropertyDisplayName("operation"), null, null);
        // populate the dropdown list with the methods of the Poller class
        pollerOpField.setChoices(getAllowedFlowAPI() );
        configForm.addField(pollerOpField);
        pollerOpField.setGVarModeToggleButtonVisible( false );
        pollerOpField.setRequired(true);
    }

	private Object[] getAllowedFlowAPI(){
		
		 // getDeclaredMethods skips inherited methods, and
		 // PollerServiceActivity.getPollerOperation makes the same call, so every listed choice
		 // can be resolved there.
		 Method[] methods = sPollerClass.getDeclaredMethods();
		 Vector methodNames = new Vector();
		    if (methods != null) {
		      for (int i = 0; i < methods.length; i++) {
		        String op = new MethodItem(methods[i]).toString(); 
		        methodNames.add(op);
		      }
		    }
		    return methodNames.toArray();
  }
    
    /**
     * Shared with PollerServiceActivity for building schemas and resolving methods at run time.
     */
    public static Class sGetPollerClass(){
    	return sPollerClass;
    }    
}
