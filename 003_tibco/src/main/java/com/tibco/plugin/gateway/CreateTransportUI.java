package com.tibco.plugin.gateway;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.processapi.ui.javachooser.MethodItem;
import com.tibco.ax.fw.runtime.impl.TransportFactory;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * This class builds then graphical user interface corresponding to the
 * CreateTransport activity in the BusinessWorks designer. This is where you
 * define the panels, tabs, bindable properties and default values that appear
 * when the user drags an CreateTransport activity onto the BW flowchart.
 */

public class CreateTransportUI
                extends GWActivityResourceUI
{
    public final static String RESOURCE_TYPE = "ae.activities.CreateTransportActivity";
    /**
     * Both the designer choices and the run-time lookup in CreateTransportActivity use the
     * declared methods of this class.
     */
    private static Class sTransportClass = TransportFactory.class;

    public String getResourceType()
    {
        return RESOURCE_TYPE;
    }

    /**
     * Here you can define the layout of all the fields in your
     * ConfigPanel_TypeVal. In this case, we add the choice field 'TransportName'.
     *
     * @see com.tibco.plugin.gateway.GWActivityResourceUI#buildConfigurationForm(com.tibco.ae.designerapi.forms.ConfigForm,
     *      com.tibco.ae.designerapi.DesignerDocument)
     */
    public void buildConfigurationForm(ConfigForm form, DesignerDocument dd)
    {
        super.buildConfigurationForm(form, dd);
        ChoiceFormField fld = new ChoiceFormField("TransportName",
                        getPropertyDisplayName("TransportName"), null, null);
        // The chosen display string is stored as TransportName. At run time only the text before
        // "(" is used.
        fld.setChoices(getAllowedTransportTypes());
        form.addField(fld);
        fld.setGVarModeToggleButtonVisible(false);

        fld.setRequired(true);
    }

    /**
     * Return the display names of all methods of the transport factory class.
     */
    private Object[] getAllowedTransportTypes()
    {
        // Every declared method is offered, with no filtering by modifier, unlike the service
        // chooser.
        Method[] methods = sTransportClass.getDeclaredMethods();
        Vector methodNames = new Vector();
        if (methods != null) {
            for (int i = 0; i < methods.length; i++) {
                // Overloads appear as separate entries but resolve to the same name at run time,
                // so the first declared match is the one invoked.
                methodNames.add(new MethodItem(methods[i]).toString());
            }
        }
        return methodNames.toArray();
    }

    public static Class sGetTransportClass()
    {
        return sTransportClass;
    }
}
