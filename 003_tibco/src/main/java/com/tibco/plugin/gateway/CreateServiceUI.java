package com.tibco.plugin.gateway;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.processapi.ui.javachooser.MethodItem;
import com.tibco.ax.fw.runtime.impl.ServiceFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

/**
 * This class builds then graphical user interface corresponding to the
 * CreateService activity in the BusinessWorks designer. This is where you define
 * the panels, tabs, bindable properties and default values that appear when the
 * user drags an CreateService activity onto the BW flowchart.
 */

public class CreateServiceUI
                extends GWActivityResourceUI
{
    /**
     * Also used as the resource name in the configuration error for an empty ServiceName field.
     */
    public final static String RESOURCE_TYPE = "ae.activities.CreateServiceActivity";

    /**
     * Both the designer choices and the run-time lookup in CreateServiceActivity use the declared
     * methods of this class.
     */
    private static Class sServiceClass = ServiceFactory.class;

    public String getResourceType()
    {
        return RESOURCE_TYPE;
    }

    /**
     * Here you can define the layout of all the fields in your
     * ConfigPanel_TypeVal. In this case, we add the choice field 'ServiceName'.
     *
     * @see com.tibco.plugin.gateway.GWActivityResourceUI#buildConfigurationForm(com.tibco.ae.designerapi.forms.ConfigForm,
     *      com.tibco.ae.designerapi.DesignerDocument)
     */
    public void buildConfigurationForm(ConfigForm form, DesignerDocument dd)
    {
        super.buildConfigurationForm(form, dd);

        ChoiceFormField fld;

        fld = new ChoiceFormField("ServiceName", getPropertyDisplayName("ServiceName"),
                        null, null);
        // The chosen display string is stored as ServiceName. CreateServiceActivity parses it as a
        // name followed by a bracketed list of parameter types.
        fld.setChoices(getAllowedFlowAPI());
        form.addField(fld);
        fld.setGVarModeToggleButtonVisible(false);

        fld.setRequired(true);
    }

    /**
     * Return the display names of the final methods of the service factory
     * class.
     */
    private Object[] getAllowedFlowAPI()
    {
        // getDeclaredMethods includes non-public methods, so filtering by modifier below decides
        // what is offered.
        Method[] methods = sServiceClass.getDeclaredMethods();
        Vector methodNames = new Vector();
        if (methods != null) {
            for (int i = 0; i < methods.length; i++) {
                // only final methods are offered
                if (Modifier.isFinal(methods[i].getModifiers())) {
                    String s = new MethodItem(methods[i]).toString();
                    methodNames.add(s);
                }
            }
        }

        return (methodNames.toArray());
    }

    public static Class sGetServiceClass()
    {
        return sServiceClass;
    }
}
