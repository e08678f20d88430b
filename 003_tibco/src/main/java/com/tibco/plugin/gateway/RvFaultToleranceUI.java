/*
 * Designer-side configuration for the fault tolerance activity. It adds a required "Method" choice
 * whose entries are built by reflection from the methods declared on RvFaultTolerance.
 */
package com.tibco.plugin.gateway;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.processapi.ui.javachooser.MethodItem;
import com.tibco.ax.fw.runtime.impl.RvFaultTolerance;

import java.lang.reflect.Method;
import java.util.Vector;

public class RvFaultToleranceUI extends GWActivityResourceUI
{
    public static final String RESOURCE_TYPE = "ae.activities.RvFaultToleranceActivity";

    /**
     * Static reference to the reflected class, shared by the choice list and by
     * sGetFaultToleranceClass.
     */
    private static Class sFaultToleranceClass = RvFaultTolerance.class;

    public String getResourceType()
    {
        return RESOURCE_TYPE;
    }

    @Override
    public void buildConfigurationForm(ConfigForm form, DesignerDocument doc)
    {
        super.buildConfigurationForm(form, doc);

        ChoiceFormField fld = new ChoiceFormField("Method",
                getPropertyDisplayName("Method"), null, null);
        fld.setChoices(getAllowedFlowAPI());
        form.addField(fld);
        fld.setGVarModeToggleButtonVisible(false);
        fld.setRequired(true);
    }

    /**
     * getDeclaredMethods lists every method the class declares, whatever its access. Each entry is
     * the MethodItem string form of that method, in the order reflection returns them, which is
     * not specified.
     */
    private Object[] getAllowedFlowAPI()
    {
        Method methods[] = sFaultToleranceClass.getDeclaredMethods();
        Vector methodNames = new Vector();

        if (methods != null)
        {
            for (int i = 0; i < methods.length; i++)
                methodNames.add(new MethodItem(methods[i]).toString());
        }
        return methodNames.toArray();
    }

    public static Class sGetFaultToleranceClass()
    {
        return sFaultToleranceClass;
    }
}
