/*
 * Designer configuration panel for the invoke-operation activity, with two required choice fields:
 * ServiceType and OperationName. While the panel is being inspected, a listener on ServiceType
 * writes the chosen type into the configuration. It then refills the OperationName choices with
 * the public final methods declared by that class and by each of its superclasses that is still an
 * AbstractService. mBusy keeps fieldChanged from reacting to events that this class triggers
 * itself.
 */
package com.tibco.plugin.gateway;

import com.tibco.ae.designerapi.DesignerDocument;
import com.tibco.ae.designerapi.PaletteHelper;
import com.tibco.ae.designerapi.forms.ChoiceFormField;
import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.designerapi.forms.ConfigFormField;
import com.tibco.ae.designerapi.forms.FieldChangeEvent;
import com.tibco.ae.designerapi.forms.FieldChangeListener;
import com.tibco.ae.processapi.ui.javachooser.MethodItem;
import com.tibco.ax.fw.runtime.impl.AbstractService;
import com.tibco.ax.fw.runtime.impl.ServiceFactory;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class InvokeOperationUI
        extends GWActivityResourceUI
        implements FieldChangeListener {

    /**
     * This must match the resource name that the runtime activity uses in its config errors.
     */
    public static final String RESOURCE_TYPE = "ae.activities.InvokeOperationActivity";

    public String getResourceType() {
        return RESOURCE_TYPE;
    }

    public void buildConfigurationForm(ConfigForm form, DesignerDocument doc) {
        super.buildConfigurationForm(form, doc);

        try {
            // Set while fields are added and filled, so any change events fired meanwhile are
            // ignored by fieldChanged.
            mBusy = true;
            ChoiceFormField sType = new ChoiceFormField("ServiceType", getPropertyDisplayName("ServiceType"), null, null);
            form.addField(sType);
            sType.setGVarModeToggleButtonVisible(false);
            sType.setRequired(true);
            sType.setChoices(ServiceFactory.sGetSupportedServiceTypes());

            ChoiceFormField ops = new ChoiceFormField("OperationName", getPropertyDisplayName("OperationName"), null, null);
            form.addField(ops);
            ops.setGVarModeToggleButtonVisible(false);
            ops.setRequired(true);
        } finally {
            mBusy = false;
        }
    }

    String[] getRefreshFields() {
        return new String[]{"ServiceType"};
    }

    public void afterInspect(DesignerDocument doc) {
        super.afterInspect(doc);
        // The listener is only active between afterInspect and afterClose. afterClose clears
        // mFocus and removes the listener in the reverse order.
        addOrRemoveListener("ServiceType", true);
        mFocus = true;
    }

    public void afterClose(DesignerDocument doc) {
        mFocus = false;
        addOrRemoveListener("ServiceType", false);
        super.afterClose(doc);
    }

    protected void addOrRemoveListener(String prop, boolean addOrRemove) {
        ConfigForm form = PaletteHelper.getForm("Configuration", this);
        // If no Configuration form exists yet, no listener is added or removed.
        if (form == null) return;
        if (addOrRemove) {
            form.addFieldChangeListener(prop, this);
        } else {
            form.removeFieldChangeListener(prop, this);
        }
    }

    public void fieldChanged(FieldChangeEvent evt) {
        // Handles an event only while the panel is inspected and no update is already in progress.
        if (mFocus && !mBusy) {
            String propName = evt.getPropertyName();
            try {
                mBusy = true;
                if ("ServiceType".equals(propName)) {
                    Object newValue = evt.getNewValue();
                    if (newValue != null) {
                        XiNode config = getConfiguration();
                        // The new value replaces the ServiceType element in the configuration, or is
                        // appended as one when none exists yet.
                        XiNode existing = XiChild.getChild(config, ExpandedName.makeName("ServiceType"));
                        if (existing != null) {
                            existing.setStringValue(newValue.toString());
                        } else {
                            config.appendElement(ExpandedName.makeName("ServiceType"), newValue.toString());
                        }

                        ConfigForm form = PaletteHelper.getForm("Configuration", this);
                        // If the form or the OperationName field is not found, the configuration
                        // is still updated but the choices are left unchanged.
                        ConfigFormField fld = form != null ? form.getFieldForProperty("OperationName") : null;
                        if (fld instanceof ChoiceFormField) {
                            ((ChoiceFormField) fld).setChoices(getAllowedOps((String) newValue));
                        }
                    }
                }
            } finally {
                mBusy = false;
            }
        }
    }

    /**
     * Resolves the class by name. A missing class prints a stack trace and passes null on, which
     * yields an empty choice list.
     */
    private Object[] getAllowedOps(String serviceName) {
        Class serviceType = null;
        try {
            serviceType = Class.forName(serviceName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        java.util.Vector methodNames = new java.util.Vector();
        return recurseForAllServices(serviceType, methodNames);
    }

    /**
     * Walks up the class chain, collecting the public final methods declared at each level. It
     * stops at the first class that is not an AbstractService. Example: for MyService extends
     * AbstractService, the methods of MyService and AbstractService are collected, and Object ends
     * the recursion. Every level adds to the same Vector.
     */
    private Object[] recurseForAllServices(Class serviceType, java.util.Vector methodNames) {
        if (serviceType != null && AbstractService.class.isAssignableFrom(serviceType)) {
            Method[] methods = serviceType.getDeclaredMethods();
            if (methods != null) {
                for (int i = 0; i < methods.length; i++) {
                    if (Modifier.isFinal(methods[i].getModifiers()) && Modifier.isPublic(methods[i].getModifiers())) {
                        methodNames.add(new MethodItem(methods[i]).toString());
                    }
                }
            }

            recurseForAllServices(serviceType.getSuperclass(), methodNames);
        }
        return methodNames.toArray();
    }
}
