// Stand-in for the designer's com.tibco.ae.designerapi.PaletteHelper: the configuration forms of a resource.
package com.tibco.ae.designerapi;

import com.tibco.ae.designerapi.forms.ConfigForm;
import com.tibco.ae.designerapi.forms.ConfigFormField;
import com.tibco.ae.designerapi.ui.NamedView;
import com.tibco.ae.processapi.BWResource;

import java.lang.reflect.InvocationTargetException;

public final class PaletteHelper {
    private PaletteHelper() {
    }

    /** The resource's form of the name ("Configuration" is its main form). */
    public static ConfigForm getForm(String name, BWResource res) {
        ConfigForm f = res.getConfigForm();
        if (f != null && name.equals(f.getName())) {
            return f;
        }
        DesignerDocument doc = res.getDesignerDocument();
        NamedView v = doc == null ? null : doc.getReusableView(name);
        return v instanceof ConfigForm ? (ConfigForm) v : null;
    }

    public static ConfigFormField getFormField(String form, String property, BWResource res) {
        ConfigForm f = getForm(form, res);
        return f == null ? null : f.getFieldForProperty(property);
    }

    /** Builds a further form of the resource (its build<name>Form method fills it) and keeps it in the document under its name. */
    public static ConfigForm buildForm(DesignerDocument doc, BWResource res, String name) {
        ConfigForm f = new ConfigForm(name);
        try {
            res.getClass().getMethod("build" + name + "Form", ConfigForm.class, DesignerDocument.class).invoke(res, f, doc);
        } catch (NoSuchMethodException e) {
            res.buildConfigurationForm(f, doc);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Cannot build the form " + name + ": " + e.getCause(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot build the form " + name + ": " + e, e);
        }
        doc.putReusableView(f);
        return f;
    }
}
